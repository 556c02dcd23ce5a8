package com.belrobex.dixim.android.secureplayer.helper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioSystem;

/**
 * Stand-in for the phone's primary audio output (android.media.AudioSystem natives), as a
 * Robolectric shadow that extends the default one: AudioManager.getProperty then reports the
 * output sample rate and frames per buffer that SecurePlayerNativeCodec reads.
 */
@Implements(className = "android.media.AudioSystem", isInAndroidSdk = false)
public class ShadowAudioOutput extends ShadowAudioSystem {

	@Implementation
	protected static int getPrimaryOutputSamplingRate() {
		return 48000;
	}

	@Implementation
	protected static int getPrimaryOutputFrameCount() {
		return 256;
	}
}
