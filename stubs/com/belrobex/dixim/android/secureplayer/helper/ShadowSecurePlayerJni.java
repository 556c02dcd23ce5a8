package com.belrobex.dixim.android.secureplayer.helper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the native secure player behind SecurePlayerJni (library
 * dixim_secureplayer_helper_jni), as a Robolectric shadow. DTCP-IP decryption and decoding cannot
 * be had: DTCP init refuses (no device key), and so does open of a DTCP source (an AKE host given).
 * Another stream is taken as plain: open fetches the head of the resource (over HTTP with
 * the additional headers, or from the file) and fails when it cannot be read; play, pause, seek
 * and stop keep a position clock.
 */
@Implements(SecurePlayerJni.class)
public class ShadowSecurePlayerJni {
	public static final int STATE_IDLE = 0, STATE_OPENED = 1, STATE_PLAYING = 2, STATE_PAUSED = 3;

	private Map<String, String> didl;
	private final Map<String, String> headers = new HashMap<String, String>();
	private int state = STATE_IDLE;
	private int positionMsec;
	private long playingSince;

	@Implementation
	protected static boolean nativeClassInit() {
		return true;
	}

	@Implementation
	protected boolean nativeSetup(Object weakThis, long handle) {
		return handle != 0;
	}

	@Implementation
	protected void nativeSetAudioLatency(long latencyTimeUs) {
	}

	@Implementation
	protected void nativeSetAdditionalHeaders(String[] keys, String[] values) {
		for (int i = 0; i < keys.length; i++) {
			headers.put(keys[i], values[i]);
		}
	}

	@Implementation
	protected int setVideoSurface() {
		return 0;
	}

	@Implementation
	protected int unsetVideoSurface() {
		return 0;
	}

	@Implementation
	protected int nativeSuspendView() {
		return 0;
	}

	@Implementation
	protected int nativeOpen(String path, int preloadBuffer, int bufferingTimeSec, String akeHost,
			int akePort, boolean useRA, Map<String, String> didl) {
		this.didl = didl;
		if (akeHost != null || !readable(path)) { // a DTCP source needs DTCP init first, which never succeeds here
			return 1;
		}
		state = STATE_OPENED;
		return 0;
	}

	private boolean readable(String path) {
		try {
			if (path.startsWith("file:")) {
				return new File(new URI(path).getPath()).canRead();
			}
			HttpURLConnection connection = (HttpURLConnection) new URL(path).openConnection();
			connection.setConnectTimeout(5000);
			connection.setReadTimeout(5000);
			for (Map.Entry<String, String> header : headers.entrySet()) {
				connection.setRequestProperty(header.getKey(), header.getValue());
			}
			try (InputStream in = connection.getInputStream()) {
				return in.read() != -1;
			} finally {
				connection.disconnect();
			}
		} catch (Exception e) {
			return false;
		}
	}

	@Implementation
	protected boolean nativeIsSupportedSeek() {
		return didl != null && ("true".equals(didl.get("isSupportedByteSeek"))
				|| "true".equals(didl.get("isSupportedTimeSeek")));
	}

	@Implementation
	protected int nativeSeekTo(int msec) {
		positionMsec = msec;
		if (state == STATE_PLAYING) {
			playingSince = System.currentTimeMillis();
		}
		return 0;
	}

	@Implementation
	protected int nativePlay() {
		if (state == STATE_IDLE) {
			return 1;
		}
		state = STATE_PLAYING;
		playingSince = System.currentTimeMillis();
		return 0;
	}

	@Implementation
	protected int nativeResume() {
		return nativePlay();
	}

	@Implementation
	protected int nativePause() {
		positionMsec = getCurrentPosition();
		state = STATE_PAUSED;
		return 0;
	}

	@Implementation
	protected int nativeStop() {
		positionMsec = 0;
		state = state == STATE_IDLE ? STATE_IDLE : STATE_OPENED;
		return 0;
	}

	@Implementation
	protected void nativeTerm() {
		state = STATE_IDLE;
	}

	/**
	 * DTCP-IP initialisation reads the device key from the folder given; no stand-in has one, so it always refuses
	 * and the DTCP functions below answer as uninitialised.
	 */
	@Implementation
	protected int nativeDTCPInit(String privateDataHome) {
		return -1;
	}

	@Implementation
	protected static byte[] nativeGetDeviceIdHash() {
		return null;
	}

	@Implementation
	protected static int nativeRaRegister(String uuid, int port, int timeoutSec) {
		return com.belrobex.dixim.android.remoteaccess.DragCPErrorCode.RATUN_MANAGER_ERROR_CODE_NOT_INITIALIZED;
	}

	@Implementation
	protected int getCurrentPosition() {
		if (state == STATE_PLAYING) {
			return positionMsec + (int) (System.currentTimeMillis() - playingSince);
		}
		return positionMsec;
	}

	@Implementation
	protected int getState() {
		return state;
	}

	@Implementation
	protected int getVideoAspectRatio() {
		return 0;
	}
}
