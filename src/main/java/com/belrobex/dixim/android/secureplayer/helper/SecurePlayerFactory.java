/*
 * Builds SecurePlayerJni instances for one Context. newInstance wraps the context, and each
 * createSecurePlayer call creates a new SecurePlayerNativeCodec loader with the low-latency choice
 * and passes it to SecurePlayerJni.
 */
package com.belrobex.dixim.android.secureplayer.helper;

import android.content.Context;
import android.os.Build;

import androidx.annotation.NonNull;

import java.util.Arrays;

public class SecurePlayerFactory {

	@NonNull
	private final Context context;

	private SecurePlayerFactory(@NonNull Context context) {
		this.context = context;
	}

	@NonNull
	private SecurePlayerLoader createLoader() {
		boolean lowLatencyTrack = useLowLatencyTrack();
		return new SecurePlayerNativeCodec(context, lowLatencyTrack, 0);
	}

	@NonNull
	public static SecurePlayerFactory newInstance(final Context context) {
		return new SecurePlayerFactory(context);
	}

	private static boolean useLowLatencyTrack() {
		// Returns true below Android M, or for any device other than SGP611 or SGP612. It returns
		// false only on those two devices at M or later.
		if ((Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
				|| !Arrays.asList("SGP611", "SGP612").contains(Build.DEVICE))
			return true;

		return false;
	}

	@NonNull
	public SecurePlayerJni createSecurePlayer() {
		// Every call builds a new loader and a new player; no instance is cached.
		return new SecurePlayerJni(context, createLoader());
	}
}
