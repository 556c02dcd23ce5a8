/*
 * Connects Java callers to a native secure-download library, which the static initializer loads
 * before installing its log handler. Callers construct a Helper, which stores the context
 * statically, then call initWithListener to pass the API key, host and a RunningChecker to native
 * init, and then start a transfer with startDownload. Each successful start registers its listener
 * under a new id in a shared synchronized map. downloaderStatusChangeHandler converts integer
 * status codes to DownloadStatus and sends them to every listener in that map. Length, progress,
 * cancel and the downloaded file path come straight from native static methods, and removeCallback
 * drops a listener by the id startDownload returned.
 */
package com.belrobex.dixim.android.securedownloader.helper;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.securedownloader.helper.DownloadStatusListener.DownloadStatus;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.EnvironmentUtil;

import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class Helper {

	public interface RunningChecker {
		public boolean isRunning();
	}
	/**
	 * Shared by all instances; it is replaced on each initWithListener call and read only through
	 * isRunningDms.
	 */
	private static RunningChecker statusListener = null;
	
	static {
		// This runs once when the class loads, so the native library is present before any native
		// method is called, including setAndroidLogHandler on the next line.
		System.loadLibrary("dixim_securedownloader_helper_jni");
		setAndroidLogHandler();
	}
	
	/**
	 * Static, so getMacAddress uses the context of whichever instance was constructed most
	 * recently.
	 */
	private static Context context = null;
	/**
	 * Keyed by the id that startDownload returns. The map is synchronized, but iteration and the
	 * increment-and-put in startDownload still lock on it explicitly.
	 */
	@SuppressLint("UseSparseArrays")
	private static Map<Integer, DownloadStatusListener> callbacks = Collections
			.synchronizedMap(new HashMap<Integer, DownloadStatusListener>());

	/**
	 * Incremented before use, so the first id handed out is 2; a return of 0 from startDownload
	 * means the start failed.
	 */
	private static int requestId = 1;

	// DownloadStatus状態に対応するステータス値を定義
	private static final int DOWNLOADER_STATUS_UNKNOWN = 0;
	private static final int DOWNLOADER_STATUS_DOWNLOADING = 1;
	private static final int DOWNLOADER_STATUS_COMPLETED = 2;
	private static final int DOWNLOADER_STATUS_CANCELED = 3;
	private static final int DOWNLOADER_STATUS_ERRORED = 4;

	public Helper(Context ctx) {
		// The native log level is set to 4 only when this developer option check passes; otherwise
		// the native default stays.
		if (DeveloperOption
				.permission(DeveloperOptionDefinitions.Option.NATIVE)) {
			setLogLevel(4);
		}

		context = ctx;
	}

	public final native boolean isActivated(String requiredContentsId);

	/**
	 * @param rc
	 *            動作可否チェッククラス
	 */
	public int initWithListener(String apiKey, String hostname, boolean debug,
			boolean fakeWiFiCheck, RunningChecker rc) {
		statusListener = rc;
		// The checker is stored before native init runs, so it is already in place when init
		// starts.
		return init(apiKey, hostname, debug, fakeWiFiCheck);
	}

	private static boolean isRunningDms() {
		// With no checker registered, the service is reported as not running.
		if (statusListener == null) {
			return false;
		}
		return statusListener.isRunning();
	}

	public native void stop();

	public native int start();

	public native void free();

	public static boolean cancelDownload() {

		// Any nonzero native result counts as a successful cancel.
		return _cancelDownload() != 0;
	}

	public static int startDownload(String uri, String bookExtractPath,
			int maxNetErrorCount, String basic_user, String basic_pass,
			String proxyHostName, DownloadStatusListener statusListener) {
		// A zero result means the download did not start; then no listener is registered and 0 is
		// returned.
		boolean done = _downloadMove(uri, bookExtractPath, maxNetErrorCount,
				basic_user, basic_pass, proxyHostName) != 0;

		if (!done) {
			return 0;
		} else {
			synchronized (callbacks) {
				++requestId;
				callbacks.put(requestId, statusListener);
			}

		}
		// Registration happens first, so the new listener also receives this DOWNLOADING broadcast
		// along with every listener already in the map.
		downloaderStatusChangeHandler(DOWNLOADER_STATUS_DOWNLOADING);
		return requestId;

	}

	public static long getDownloadLength() {
		return _getDownloadLength();
	}

	public static long getDownloadProgress() {
		return _getDownloadProgress();
	}

	public static native String getDownloadedFilePath();
	
	public static void removeCallback(int callbackId) {
		synchronized (callbacks) {
			callbacks.remove(callbackId);
		}
	}

	/**
	 * Codes outside 0 to 4, for example 7 or -1, fall to the default branch and map to UNKNOWN.
	 */
	private static DownloadStatus toDownloadStatus(int statusCode) {
		switch (statusCode) {
		case DOWNLOADER_STATUS_UNKNOWN:
			return DownloadStatus.UNKNOWN;
		case DOWNLOADER_STATUS_DOWNLOADING:
			return DownloadStatus.DOWNLOADING;
		case DOWNLOADER_STATUS_COMPLETED:
			return DownloadStatus.COMPLETED;
		case DOWNLOADER_STATUS_CANCELED:
			return DownloadStatus.CANCELED;
		case DOWNLOADER_STATUS_ERRORED:
			return DownloadStatus.ERRORED;
		default:
			return DownloadStatus.UNKNOWN;
		}

	}

	/**
	 * ダウンロード状態の変化を登録済みの全リスナーへ通知する
	 * 
	 * @param status ダウンロード状態のステータス値
	 */
	protected static void downloaderStatusChangeHandler(int status) {
		Log.i("downloaderStatusChangeH", "" + status);
		// Collections.synchronizedMap needs manual locking while iterating its key set, and
		// holding the lock also stops startDownload and removeCallback on other threads from
		// changing the map mid-loop.
		synchronized (callbacks) {
			Iterator<Integer> it = callbacks.keySet().iterator();
			while (it.hasNext()) {
				DownloadStatusListener cb = callbacks.get(it.next());
				// A null listener passed to startDownload is stored as is, so null entries are
				// skipped here.
				if (cb == null) {
					continue;
				} else {
					cb.onStatusChanged(toDownloadStatus(status));
				}
			}
		}
	}

	/**
	 * 通信前のwifi接続チェック部分の定義
	 * @param uri 通信先のURL
	 * @return true: wifi接続可否
	 */
	private static boolean checkWifiSecurity(String uri) {
		return true;
	}

	private static native int _cancelDownload();
	private static native int _downloadMove(String uri, String dest, int maxNetErrorCount,
			String basic_user, String basic_pass, String proxyHostName);
	private static native long _getDownloadLength();
	private static native long _getDownloadProgress();

	private native int init(String apiKey, String hostname, boolean debug, boolean fakeWiFiCheck);

	public static native boolean setAndroidLogHandler();

	public static native void setLogLevel(int level);

	public static native void setSkipWifiCheck(boolean fakeWiFiCheck);
	
	/**
	 * Macアドレス取得
	 * 
	 * @return Macアドレス文字列
	 */
	private String getMacAddress() {
		// Depends on context having been set by a constructor call.
		return EnvironmentUtil.getMacAddress(context, EnvironmentUtil.ACTIVATE_DATA_HOME.DMP);
	}
	

}
