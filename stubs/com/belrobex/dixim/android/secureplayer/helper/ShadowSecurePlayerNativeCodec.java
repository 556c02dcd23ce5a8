package com.belrobex.dixim.android.secureplayer.helper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the native codec player factory behind SecurePlayerNativeCodec (library
 * dixim_secureplayer_native), as a Robolectric shadow. The class initializer, which loads the
 * library and probes for an MPEG-2 decoder, is skipped: the host has no such decoder, so MPEG-2
 * stays unavailable. Handles are plain numbers that ShadowSecurePlayerJni accepts.
 */
@Implements(SecurePlayerNativeCodec.class)
public class ShadowSecurePlayerNativeCodec {
	private static long nextHandle = 1;

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected static synchronized long nativeCreateSecurePlayer(boolean useMPEG2,
			boolean requestLowLatencyTrack, int optimalSampleRate, int optimalFramesPerBuffer,
			int variableSpeedMode) {
		return nextHandle++;
	}
}
