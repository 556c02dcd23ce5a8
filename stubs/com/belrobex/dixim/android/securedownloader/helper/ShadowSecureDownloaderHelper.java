package com.belrobex.dixim.android.securedownloader.helper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.io.File;

/**
 * Stand-in for the native secure downloader (library dixim_securedownloader_helper_jni), as a
 * Robolectric shadow. The library does a DTCP-IP move, which needs a DTCP device key and a DTCP
 * source: neither exists on this machine. So the library is not loaded, the lifecycle calls do
 * nothing, a move is never started (_downloadMove gives 0), and isActivated answers the same test
 * as EnvironmentUtil.copyDeviceKeyFromOtherCMWork: whether the data home holds db_post. Nothing
 * here creates a key.
 */
@Implements(Helper.class)
public class ShadowSecureDownloaderHelper {

	@Implementation
	protected static void __staticInitializer__() {
	}

	@Implementation
	protected boolean isActivated(String dataHome) {
		return dataHome != null && new File(dataHome, "db_post").exists();
	}

	@Implementation
	protected int init(String dataHome, String secureContentDir, boolean debug, boolean skipWifiCheck) {
		return 1;
	}

	@Implementation
	protected int start() {
		return 1;
	}

	@Implementation
	protected void stop() {
	}

	@Implementation
	protected void free() {
	}

	@Implementation
	protected static boolean setAndroidLogHandler() {
		return true;
	}

	@Implementation
	protected static void setLogLevel(int level) {
	}

	@Implementation
	protected static void setSkipWifiCheck(boolean skip) {
	}

	@Implementation
	protected static int _downloadMove(String uri, String didlXml, int index, String udn, String controlUrl,
			String saveToDir) {
		return 0;
	}

	@Implementation
	protected static long _getDownloadLength() {
		return 0;
	}

	@Implementation
	protected static long _getDownloadProgress() {
		return 0;
	}

	@Implementation
	protected static int _cancelDownload() {
		return 1;
	}

	@Implementation
	protected static String getDownloadedFilePath() {
		return null;
	}
}
