/*
 * Runs the media server as an Android Service. On creation it installs or refreshes configuration
 * files unpacked from a raw zip resource, creates locks, receivers and listeners, and returns from
 * onBind a binder through which clients start, stop and free the server and manage access control
 * and upload directories. The server's lifecycle lives in one static state value that only
 * setState writes, and each setState call broadcasts ACTION_STATE_CHANGED. startDms initializes
 * lazily through initDmsNoSync, probes the ports, starts the helper, then takes the foreground
 * notification and the wake, Wi-Fi and multicast locks, which stopDms releases after freeing.
 * Transfer callbacks from DmsHelper are posted to the main Handler, where request counters choose
 * the notification. Storage, shutdown and auto-stop broadcasts, the security lock observer and a
 * Timer task all lead into the same stopDms, freeDms and startDms calls.
 */
package com.belrobex.dixim.android.dms;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.PowerManager;
import android.os.RemoteException;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.DmsConstants;
import com.belrobex.dixim.android.definitions.FeatureFlags;
import com.belrobex.dixim.android.dms.customize.FeatureSettings;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.InstalledApkChecker;
import com.belrobex.dixim.android.util.Storage;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.ServerSocket;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.xml.namespace.NamespaceContext;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;
import org.xmlpull.v1.XmlPullParserException;

/**
 * DMS を管理するサービス.<br>
 * <p>
 * DMS の初期化／終了制御，状態の取得を行います.<br>
 */
public class DmsService extends Service {
	/**
	 * Name of the one-line file that writeVersionCode places in the conf directory and in the
	 * external-storage server directory, and that readVersionCode parses so verifyCompatibility
	 * can decide whether those trees are kept or deleted.
	 */
	public static final String VERSION_CODE_FILE_NAME = "version_code";
	/**
	 * These prefix and URN pairs are registered in SimpleNamespaceContext for the XPath in
	 * createHdrlStorageParams; the custom prefix is also the fallback in createHdrlStorageElement
	 * when the document binds no prefix of its own to that URN.
	 */
	private static final String UPNP_NAMESPACE_PREFIX = "upnp";
	private static final String DLNA_NAMESPAEC_PREFIX = "dlna";
	private static final String BELROBEX_NAMESPACE_PREFIX = "dixim";
	private static final String UPNP_NAMESPACE_URN = "urn:schemas-upnp-org:device-1-0";
	private static final String DLNA_NAMESPACE_URN = "urn:schemas-dlna-org:device-1-0";
	private static final String BELROBEX_NAMESPACE_URN = "urn:schemas-belrobex-com:device-1-0";
	/**
	 * These four paths are filled in onCreate from getExternalFilesDir(null), each ending in a
	 * slash so file names are appended directly; when external storage is unavailable SDCARD_PATH
	 * is just the separator. receiverExternalStorage compares SDCARD_DMS_PATH against mount-point
	 * paths.
	 */
	public String SDCARD_PATH;
	public String SDCARD_DMS_PATH;
	public String SDCARD_CONF_PATH;
	public String SDCARD_CONF_DB_PATH;
	/** UI に状態変化を通知するためのインテントの値. <br> */
	static final String ACTION_STATE_CHANGED = DmsConstants.ACTION_STATE_CHANGED;
	static final String ACTION_SUSPEND_CONTROL_SETTING_CHANGED = DmsConstants.ACTION_SUSPEND_CONTROL_SETTING_CHANGED;
	/**
	 * Action given to AutoStopScheduler and registered for autoStopAlarmReceiver, so when the
	 * scheduler fires it the receiver calls stopDms; it is prefixed with the package name from
	 * FeatureFlags.
	 */
	static final String ACTION_AUTO_STOP_SCHEDULED = FeatureFlags.packageName + ".DmsService.action.AUTO_STOP_SCHEDULED";

	// セキュリティタイプ定義
	/** セキュリティ無し. */
	public static final int SECURITY_NONE = 0;
	/** WEPでの認証. */
	public static final int SECURITY_WEP = 1;
	/** WPA/WPA2-パスフレーズでの認証. */
	public static final int SECURITY_PSK = 2;
	/** Enterpriseでの認証. */
	public static final int SECURITY_EAP = 3;

	/** 初期化されていない状態. */
	public static final int DMS_STATE_UNINITIALIZED = 0;
	/** 開始中の状態. */
	public static final int DMS_STATE_START_IN_PROGRESS = 1;
	/** 停止中の状態. */
	public static final int DMS_STATE_STOP_IN_PROGRESS = 2;
	/** 実行中の状態. */
	public static final int DMS_STATE_RUNNING = 3;
	/** 停止した状態. */
	public static final int DMS_STATE_STOPPED = 4;
	/** 起動時のエラー状態 - SDCard が利用不可. */
	public static final int DMS_STATE_ERROR_SDCARD_UNUSABLE = 5;
	/** 起動時のエラー状態 - アクチベーションが必要. */
	public static final int DMS_STATE_ERROR_NEED_ACTIVATION = 6;
	/** 起動時のエラー状態 - UPnP または AKE のポートが使われている. */
	public static final int DMS_STATE_UPNP_PORT_IN_USE = 7;
	
	/** サスペンド制御を有効にするまでの遅延時間（ミリ秒単位） */
	private static final int ENABLE_SUSPEND_CONTROL_DELAY_MSEC = 6 * 60 * 60 * 1000;
	/**
	 * DMS の状態
	 */
	private static int state = DMS_STATE_UNINITIALIZED;
	/**
	 * Also used as the tag of the multicast and Wi-Fi locks and as part of the wake-lock tag in
	 * onCreate.
	 */
	private static final String LOG_TAG = "DmsService";
	// AccessControl 用定数定義
	private static final String PERMISSION_ALLOW = "allow";
	/**
	 * PERMISSION_ALLOW and this string are what acSetDefaultPermission receives;
	 * getDefaultAccessPermission treats any value other than the allow string, null included, as
	 * denied.
	 */
	private static final String PERMISSION_DENY = "deny";
	/**
	 * Both locks are made non-reference-counted in onCreate, so the single release in stopDms
	 * drops each lock however many acquire calls came before it.
	 */
	private WifiManager.WifiLock wifiLock;
	private WifiManager.MulticastLock multicastLock;
	/**
	 * Created on the thread that constructs the service, its main thread; transfer callbacks and
	 * the storage listener post to it so the request counters and notifications are changed from
	 * that one thread.
	 */
	private Handler handler = new Handler();
	/**
	 * Set by suspendDms before stopping and cleared by resumeDms; resumeDms restarts only when it
	 * is set, so a resume event after an ordinary stop does nothing.
	 */
	private boolean suspendInProgress;
	/**
	 * Created in onCreate only if suspend control was already enabled then; the Timer task and the
	 * listener read it, and it stays null otherwise.
	 */
	private SecurityLockObserver securityLockOberver = null;
	private static ConnectivityManager connectivityManager;
	private static WifiManager wifiManager;
	private DmsHelper helper;
	/**
	 * The daemon Timer made in onCreate runs enableSuspendControlTimerTask; the field keeps the
	 * pending task so cancelEnableSuspendControlTimerTask can cancel it, and the task clears the
	 * field itself when it runs.
	 */
	private TimerTask enableSuspendControlTimerTask;
	private Timer timer;
	/** 通知のインクリメントカウンタ */
	private int notificationIdCounter = 10001;
	/**
	 * getRequestNum and postRequestNum count GET and POST transfers between the preTransport and
	 * postTransport callbacks; only the Runnables posted to handler change them, and a nonzero
	 * POST count takes priority when choosing the notification icon.
	 */
	private int getRequestNum = 0;
	private int postRequestNum= 0;
	/**
	 * Uses default reference counting, so acquire and release must pair; startDms returns before
	 * acquiring when already running and stopDms returns before releasing when not running,
	 * keeping them one to one.
	 */
	private PowerManager.WakeLock wakelock;
	private NotificationManager notificationManager;
	/**
	 * Built in onCreate from an XML resource; postTransport passes each upload title through it
	 * before putting it in a notification.
	 */
	private AribExternalCharConverter aribExternalCharConverter;

	/**
	 * Index last accepted by DmsHelper for each upload directory kind; the select methods update
	 * them only on helper success, so they can differ from the stored preference, which the
	 * storage listener in onCreate reconciles.
	 */
	private int uploadDirIndexSecure = 0;
	private int uploadDirIndexNonSecure = 0;
	/**
	 * Created and registered near the end of onCreate; wifiDirectChecker answers false while it is
	 * null.
	 */
	private WiFiDirectManager wifiDirectmanager;
	// see: PackageManager#getPackageInfo
	private static int versionCode;
	/**
	 * Static, so it keeps its value across service instances in the same process; onCreate builds
	 * the lock observer only if it is already true, and setEnabledSuspendControl is its only
	 * writer.
	 */
	private static boolean enabledSuspendControl = false;

	/** DMS自動停止スケジューラ */
	private AutoStopScheduler autoStopScheduler;
	/** DMS自動停止設定値変更リスナー */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceChangeListener;

	/** ファイルをコピーする. */
	private static void copyFile(File src, File dst) throws IOException {
		// Copies with a single FileChannel.transferTo call from position 0 for the source's size.
		// Both channels are closed in finally; a failing close throws its IOException from there,
		// replacing any exception from the copy, and if both closes fail the output channel's
		// error is the one thrown.
		FileChannel inChannel = null;
		FileChannel outChannel = null;
		IOException thrown = null;
		try {
			inChannel = new FileInputStream(src).getChannel();
			outChannel = new FileOutputStream(dst).getChannel();
			inChannel.transferTo(0, inChannel.size(), outChannel);
		} finally {
			try {
				if (inChannel != null) {
					inChannel.close();
				}
			} catch (IOException e) {
				thrown = e;
			}
			try {
				if (outChannel != null) {
					outChannel.close();
				}
			} catch (IOException e) {
				thrown = e;
			}
			if (thrown != null)
				throw thrown;
		}
		Log.i(LOG_TAG, "Succeeded to copy file: " + dst.getPath());
	}

	/**
	 * ターゲットが存在しない場合だけファイルをコピーする.<br>
	 *
	 * @param srcPath 取得元のパス
	 * @param dstPath 送信先のパス
	 * @return 存在する、または、コピーに成功した場合は、 true.
	 */
	private static boolean copyFileIfNotExist(String srcPath, String dstPath) {
		// A missing source returns false. An existing destination with the same byte length is
		// kept without comparing contents, e.g. a 4096-byte source and a 4096-byte destination
		// return true with no copy; any other existing destination is deleted and recopied, and a
		// failed copy deletes the partial file.
		File srcFile = new File(srcPath);
		if (!srcFile.exists()) {
			return false;
		}
		File dstFile = new File(dstPath);
		if (dstFile.exists()) {
			if (dstFile.length() == srcFile.length()) {
				Log.i(LOG_TAG, "The target file already exists." + dstFile.getPath());
				return true;
			}
			dstFile.delete();
		}
		try {
			copyFile(srcFile, dstFile);
		} catch (IOException e) {
			dstFile.delete();
			return false;
		}
		return true;
	}

	/**
	 * dir_list ファイルを作成する.
	 *
	 * @param baseDir
	 */
	private void createDirListConfigurationFile(File baseDir) {
		// Writes one storage path per line, in StorageUtil index order, to a temp file beside
		// dir_list, syncs it to disk, then deletes the old dir_list and renames the temp file onto
		// it. The finally deletes the temp name, which after a successful rename no longer exists;
		// I/O errors are printed and leave dir_list unchanged or absent.
		File dstFile = new File(baseDir, "dms/sync/dir_list");
		StorageUtil storageUtil = StorageUtil.getInstance(this);
		BufferedWriter writer = null;
		File tempFile = null;
		try {
			// The temp file is made in dir_list's own directory so renameTo stays within one file
			// system; that directory must already exist from the unpacked zip, otherwise this
			// throws and is only printed.
			tempFile = File.createTempFile(
					dstFile.getName(),
					".tmp",
					dstFile.getParentFile());
			FileOutputStream os = new FileOutputStream(tempFile);
			writer = new BufferedWriter(new OutputStreamWriter(os));
			for (int i = 0; i < storageUtil.getStorageCount(); i++) {
				writer.write(storageUtil.getStorage(i).getStoragePath());
				writer.newLine();
			}
			writer.flush();
			os.getFD().sync();
			writer.close();
			writer = null;
			dstFile.delete();
			tempFile.renameTo(dstFile);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (writer != null) {
				try {
					writer.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
			if (tempFile != null) {
				tempFile.delete();
			}
		}
	}

	/**
	 * Builds an X_param element with X_name and X_value children for one storage index. The prefix
	 * reuses whatever the document already binds to the custom URN. For index 0 with caption
	 * "Internal", X_name is "hdrl_storage-Internal" and X_value is "path-dtcp:<secure dir
	 * 0>,path-nondtcp:<non-secure dir 0>,container_id_dtcp:HDRL-0".
	 */
	private Element createHdrlStorageElement(Document doc, int index) {
		String name = doc.lookupPrefix(BELROBEX_NAMESPACE_URN);
		if (name == null) {
			name = BELROBEX_NAMESPACE_PREFIX;
		}
		Element x_name = doc.createElementNS(BELROBEX_NAMESPACE_URN, name + ":X_name");
		x_name.setTextContent(makeHdrlStorageNameValue(index));
		Element x_param_value = doc.createElementNS(BELROBEX_NAMESPACE_URN, name + ":X_value");
		x_param_value.setTextContent(makeHdrlStoragaValue(index));
		Element el = (Element)doc.createElementNS(BELROBEX_NAMESPACE_URN, name + ":X_param");
		el.appendChild(x_name);
		el.appendChild(x_param_value);
		return el;
	}


	/**
	 * dms.xml にダウンロード先の情報を書き込む.
	 *
	 * @param dmsXmlPath
	 */
	private void createHdrlStorageParams(File dmsXmlPath) {
		// Finds X_paramList under the ContentDirectory service with XPath, appends one X_param per
		// StorageUtil storage, and writes the document back to the same file. If the node is
		// missing the file is left untouched; every failure is printed and swallowed, so
		// prepareDmsConfFilesAtData carries on regardless.
		XPath xpath = XPathFactory.newInstance().newXPath();
		SimpleNamespaceContext namespaces = new SimpleNamespaceContext();
		namespaces.addNamespaceMapping(UPNP_NAMESPACE_PREFIX, UPNP_NAMESPACE_URN);
		namespaces.addNamespaceMapping(DLNA_NAMESPAEC_PREFIX, DLNA_NAMESPACE_URN);
		namespaces.addNamespaceMapping(BELROBEX_NAMESPACE_PREFIX, BELROBEX_NAMESPACE_URN);
		xpath.setNamespaceContext(namespaces);
		try {
			Document document = XmlUtil.openXmlDocument(dmsXmlPath, true);
			// starts-with on serviceType matches any ContentDirectory version suffix; the upnp and
			// dixim prefixes here resolve through SimpleNamespaceContext, not through prefixes
			// declared in the file.
			Node x_param_list = (Node)xpath.evaluate(
					"/upnp:root/upnp:device/upnp:serviceList/upnp:service[starts-with(upnp:serviceType, 'urn:schemas-upnp-org:service:ContentDirectory:')]/dixim:X_paramList",
					document,
					XPathConstants.NODE);
			if (x_param_list == null) {
				Log.e(LOG_TAG, "parse dms.xml failed.");
				return;
			}
			StorageUtil storageUtil = StorageUtil.getInstance(this);
			for (int i = 0; i < storageUtil.getStorageCount(); i++) {
				x_param_list.appendChild(createHdrlStorageElement(document, i));
			}
			XmlUtil.outputXmlFile(document, dmsXmlPath);
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		}
	}

	/**
	 * ファイルを消去する.
	 *
	 * @param file 消去するパス
	 * @return
	 */
	private static boolean deleteFile(File file) {
		// Deletes depth-first and stops at the first failure with false, so some children may
		// already be gone; a path that does not exist counts as success.
		if (! file.exists()) {
			return true;
		}
		if (file.isFile()) {
			if (! file.delete()) {
				return false;
			}
		} else if (file.isDirectory()) {
			File[] files = file.listFiles();
			for (int i = 0; i < files.length; i++) {
				if (! deleteFile(files[i])) {
					return false;
				}
			}
			if (! file.delete()) {
				return false;
			}
		}
		return true;
	}

	/**
	 * disableAutoStop and enableAutoStop pause and re-arm the scheduler around a transfer; both do
	 * nothing when the scheduler was never created or the auto-stop preference is off.
	 */
	private void disableAutoStop() {
		if (! isAutoStopEnabled()) {
			return;
		}
		autoStopScheduler.disable();
	}
	private void enableAutoStop() {
		if (! isAutoStopEnabled()) {
			return;
		}
		autoStopScheduler.enable();
	}

	/**
	 * DMS を無効化する.<br>
	 * <p>
	 * DmsService は onDestroy() の度に DMS を無効化します.<br>
	 */
	private synchronized void freeDms() {
		// Frees only from states isInitialized accepts, so a second call, or a call after a
		// failure that left the state at UNINITIALIZED, SD-card error or port-in-use, does
		// nothing.
		if (! isInitialized()) {
			return;
		}
		helper.free();
		setState(DMS_STATE_UNINITIALIZED);
		Log.i(LOG_TAG, "DMS was freed.");
	}

	/**
	 * CONF ディレクトリのパスを取得する.
	 *
	 * @return
	 */
	private String getConfDirPath() {
		// The conf directory is a sibling of getFilesDir(), with a trailing slash; for a files dir
		// of /data/data/pkg/files it yields /data/data/pkg/conf/.
		return getFilesDir().getParent() + "/conf/";
	}

	/**
	 * versionCode を取得する.
	 *
	 * @return versionCode
	 * @throws Exception
	 */
	private int getPackageVersionCode() throws Exception {
		// Throws when the package manager cannot find the package; onCreate then stops its setup
		// before preparing any files.
		return getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
	}

	/**
	 * DMS の状態を取得する.
	 *
	 * @return DMS の状態
	 */
	public static int getState() {
		return state;
	}

	/**
	 * 設定ファイルから ake port の読み出し
	 * @param device_conf ファイル
	 * @return 読み出し結果のポート番号。失敗時は 0。
	 */
	private int readAkePortDeviceConfFile(File device_conf) {
		// Scans every placeholder element's children for a key whose first child's text is
		// [[AKE_PORT]], then parses the first later value sibling in that placeholder. For
		// <placeholder><key>[[AKE_PORT]]</key><value>8999</value></placeholder> it returns 8999;
		// no match, or a caught parse or I/O error, returns 0.
		Document document;
		try {
			document = XmlUtil.openXmlDocument(device_conf);

			NodeList placeholder_list = document.getElementsByTagName("placeholder");
			for (int i = 0; i < placeholder_list.getLength(); i++) {
				Element placeholder_ele = (Element)placeholder_list.item(i);
				NodeList placeholder_child = placeholder_ele.getChildNodes();
				for (int j = 0; j < placeholder_child.getLength(); j++) {
					Node node = placeholder_child.item(j);
					// Whitespace between elements appears as text nodes named "#text", which fail
					// both name comparisons and are skipped.
					String name = node.getNodeName();
					if (name == null) {
						continue;
					}
					if (name.equals("key")) {
						Node key_txt = node.getFirstChild();
						if (key_txt == null) continue;
						String str_key = key_txt.getNodeValue();
						if (str_key != null && str_key.equals("[[AKE_PORT]]")) {
							// Search value node
							for (j ++; j < placeholder_child.getLength(); j++) {
								node = placeholder_child.item(j);
								name = node.getNodeName();
								if (name == null) {
									continue;
								}
								if (name.equals("value")) {
									Node value_txt = node.getFirstChild();
									if (value_txt == null) continue;
									String str_value = value_txt.getNodeValue();
									return Integer.parseInt(str_value);
								}
							}
						}
					}
				}
			}

		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		}
		return 0;
	}

	/**
	 * 設定ファイルから upnp port の読み出し
	 * @param device_conf ファイル
	 * @return 読み出し結果のポート番号。失敗時は 0。
	 */
	private int readUpnpPortDeviceConf(File device_conf) {
		// Evaluating to a string gives an empty result when /root/port is absent, which leaves
		// port at 0; checkUpnpPortInUse treats 0 as a port in use.
		Document document;
		XPath xpath = XPathFactory.newInstance().newXPath();
		int port = 0;
		try {
			document = XmlUtil.openXmlDocument(device_conf);
			String port_str = (String)xpath.evaluate("/root/port", document);
			if (port_str != null && !port_str.isEmpty()) {
				port = Integer.parseInt(port_str);
			}
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (DOMException e) {
			e.printStackTrace();
		} catch (XPathExpressionException e) {
			e.printStackTrace();
		}
		return port;
	}

	/**
	 * ファイルから versionCode を読み取る.
	 *
	 * @param dirPath 読み込み先のディレクトリパス
	 * @return versionCode
	 * @throws Exception
	 */
	private int readVersionCode(File dirPath) throws Exception {
		// Parses the first line of version_code. Any error, such as a missing file or an empty
		// file where readLine gives null and parseInt throws, is stored and rethrown from finally
		// after both readers are closed; verifyCompatibility turns it into false, so a tree
		// without a readable version_code is deleted.
		FileReader fileReader = null;
		BufferedReader bufferedReader = null;
		Exception thrown = null;
		try {
			fileReader = new FileReader(new File(dirPath, VERSION_CODE_FILE_NAME));
			bufferedReader = new BufferedReader(fileReader);
			int versionCode = Integer.parseInt(bufferedReader.readLine());
			return versionCode;
		} catch (Exception e) {
			thrown = e;
		} finally {
			try {
				if (bufferedReader != null) {
					bufferedReader.close();
				}
			} catch (Exception e) {
				thrown = e;
			}
			try {
				if (fileReader != null) {
					fileReader.close();
				}
			} catch (Exception e) {
				thrown = e;
			}
			if (thrown != null) {
				throw thrown;
			}
		}
		return 0;
	}

	/**
	 * 拡張子がdbのファイルは置換しない.<br>
	 *
	 * @param filepath 置換対象ファイル名
	 * @return 置換ありの場合true、置換なしの場合false
	 */
	private static boolean isReplaceTargetFile(String filepath){
        // Chooses which unpacked files get placeholder substitution: no dot gives true; db, jpeg,
        // jpg, png and bak in any case give false; xml gives true only for paths ending in
        // device_conf.xml; any other extension gives true. So conf/dms/device_conf.xml is
        // rewritten, dms.xml and a.DB are not.
        String[] ignore_exts = {"db", "jpeg", "jpg", "png", "bak"};
		if(filepath == null){
			return false;
		}
		int index = filepath.lastIndexOf(".");
		if(index == -1){
			return true;
		}
		String substring = filepath.substring(index + 1);

		for(String var :ignore_exts){
			if(substring.equalsIgnoreCase(var)){
				return false;
			}
		}
		if(substring.equalsIgnoreCase("xml")){
			if(filepath.endsWith("device_conf.xml")){ // パス区切り文字の厳密なチェックは省略
				return true;
			}
			return false;
		}
		return true;
	}

	/**
	 * 初期化済みか否か.<br>
	 *
	 * @return
	 */
	public static boolean isInitialized() {
		// UNINITIALIZED, ERROR_SDCARD_UNUSABLE and UPNP_PORT_IN_USE count as not initialized, so
		// startDms runs initDmsNoSync again from any of them.
		return (state == DMS_STATE_START_IN_PROGRESS
				|| state == DMS_STATE_STOP_IN_PROGRESS
				|| state == DMS_STATE_RUNNING
				|| state == DMS_STATE_STOPPED
				|| state == DMS_STATE_ERROR_NEED_ACTIVATION);
	}

	/**
	 * 実行中か否か.<br>
	 *
	 * @return
	 */
	public static boolean isRunning() {
		return (state == DMS_STATE_RUNNING);
	}
	
	/**
	 * sdcard のチェックを行う.<br>
	 *
	 * @return trueではsdcardが利用可、falseでは利用不可
	 */
	private boolean isUsableSdcard() {
		// getExternalFilesDir(null) is null while shared storage is unavailable; canWrite then
		// checks that the app directory there can be written.
		File sdcard_path = getExternalFilesDir(null);
		if(sdcard_path == null){
			Log.e(LOG_TAG, "The external storage is null.");
			return false;
		}
		if(!sdcard_path.canWrite()){
			Log.e(LOG_TAG, "The external storage is unwritable.");
			return false;
		}
		return true;
	}

	/**
	 * access_control.dbに登録されている全てのIPアドレスのAccess_CONTROL_Permissionを削除する.
	 *
	 * @return 削除成功はtrue、削除失敗はfalseを返す。
	 */
	private boolean removeAllAccessPermissionDms() {
		// Joins every allowed entry and then every denied entry into one comma-separated string
		// without spaces and removes them in a single acRemoveEntry call, which counts as success
		// only when it returns 1. With allow [a, b] and deny [c] the argument is "a,b,c".
		ArrayList<String> list_allow = DmsHelper.acGetAllowList();
		ArrayList<String> list_deny = DmsHelper.acGetDenyList();
		if ((list_allow == null) || (list_deny == null)) {
			Log.e(LOG_TAG, "removeAllAccessPermissionDms: list is null");
			return false;
		}

		String delete_ip_port = new String();
		for (int count = 0; count < list_allow.size(); count++) {
			if (delete_ip_port.length() != 0) {
				delete_ip_port += ",";
			}
			delete_ip_port += list_allow.get(count);
		}
		for (int count = 0; count < list_deny.size(); count++) {
			if (delete_ip_port.length() != 0) {
				delete_ip_port += ",";
			}
			delete_ip_port += list_deny.get(count);
		}
		if (DmsHelper.acRemoveEntry(delete_ip_port) == 1) {
			return true;
		}
		return false;
	}

	/**
	 * onDestroy calls this only when helper is non-null, and onCreate assigns helper just before
	 * registering these two receivers with no return in between, so both are registered by then.
	 */
	private void removeBroadcastReceiver() {
		removeExternalStorageBroadcastReceiver();
		removeShutdownBroadcastReceiver();
	}

	/**
	 * 外部記憶装置へのイベントの Broadcast Receiver を外す.
	 */
	private void removeExternalStorageBroadcastReceiver() {
		unregisterReceiver(receiverExternalStorage);
	}

	/**
	 * シャットダウン時のイベントの Broadcast Receiver を外す.
	 */
	private void removeShutdownBroadcastReceiver() {
		unregisterReceiver(receiverShutdown);
	}

	/**
	 * 置き換え後、既に同じ名前のファイルが存在する場合は消してから名前をを変える.<br>
	 */
	private static void replace(String path, String before, String after){
		// Copies the file line by line into path + ".tmp", replacing every literal occurrence,
		// then renames the copy over the original. Each line is written with "\n", so CR-LF
		// endings become LF and a missing final newline is added. I/O errors are only printed; a
		// failed rename throws an unchecked RuntimeException, which the callers' IOException
		// handlers do not catch.
		final File file1 = new File(path);
		final File file2 = new File(path +".tmp");
		BufferedReader reader = null;
		FileOutputStream file_output = null;
		OutputStreamWriter out = null;
		try {
			reader = new BufferedReader(new FileReader(file1));
			file_output = new FileOutputStream(file2);
			out = new OutputStreamWriter(file_output);
			String line = null;
			while ((line = reader.readLine()) != null) {
				String tmp = line.replace(before,after);           
				out.write(tmp + "\n");
			}
			out.flush();
			file_output.getFD().sync();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			if(reader != null){
				try {
					reader.close();
				} catch (IOException e2) {
					e2.printStackTrace();
				}
			}
			if(out != null){
				try {
					out.close();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
			}
			if(file_output != null){
				try {
					file_output.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		if (false == file2.renameTo(file1)) {
			throw new RuntimeException("Could Not rename");
		}
	}

	/**
	 * 一時停止中の DMS を再開する.<br>
	 */
	private void resumeDms() {
		// The flag is cleared before the restart, so if startDms fails a later resume event will
		// not try again.
		if (!suspendInProgress) {
			return;
		}
		suspendInProgress = false;
		if (! startDms()) {
			Log.e(LOG_TAG, "Failed to resume DMS.");
		}
	}

	/**
	 * The delay is re-read from preferences on each call, so every cdsRequest and every relevant
	 * preference change restarts the countdown with the current value.
	 */
	private void scheduleAutoStop() {
		if (! isAutoStopEnabled()) {
			return;
		}
		autoStopScheduler.setStopDelayMinutes(PreferenceHelper.getAutoStopDelayMinutes(this));
		autoStopScheduler.schedule();
	}

	/**
	 * Set all broadcast receiver for DMS.
	 */
	private void setBroadcastReceiver() {
		setExternalStorageBroadcastReceiver();
		setShutdownBroadcastReceiver();
	}

	/**
	 * Replaces any pending task with one that re-enables suspend control after 6 × 60 × 60 × 1000
	 * = 21,600,000 ms, six hours, and then suspends the server if the observer is reporting state
	 * 1 at that moment.
	 */
	private void setEnableSuspendControlTimerTask() {
		cancelEnableSuspendControlTimerTask();
		enableSuspendControlTimerTask = new TimerTask() {
			@Override
			public void run() {
				// Clearing the field first means the cancelEnableSuspendControlTimerTask call
				// inside setEnabledSuspendControl(true) finds nothing to cancel.
				enableSuspendControlTimerTask = null;
				// This runs on the Timer thread. The DMS is suspended only when a lock observer
				// exists and reports a suspend request.
				setEnabledSuspendControl(true);
				// 状態 1 はサスペンド要求
				if (securityLockOberver != null
						&& securityLockOberver.getState() == 1) {
					suspendDms();
				}
			}
		};
		timer.schedule(enableSuspendControlTimerTask, ENABLE_SUSPEND_CONTROL_DELAY_MSEC);
	}

	/**
	 * An unchanged value returns at once, so there is no duplicate broadcast or timer. Disabling
	 * arms the six-hour task, which turns control back on: disabling at time T re-enables it at T
	 * plus six hours, with a broadcast at each change. Enabling cancels any pending task.
	 */
	private void setEnabledSuspendControl(boolean enabled) {
		if (enabled == enabledSuspendControl) {
			return;
		}
		enabledSuspendControl = enabled;

		// 設定が変更されたことを通知する
		BroadcastIntentUtil.sendBroadcastNotExported(this, new Intent(ACTION_SUSPEND_CONTROL_SETTING_CHANGED));

		if (enabledSuspendControl) {
			cancelEnableSuspendControlTimerTask();
		}
		else {
			setEnableSuspendControlTimerTask();
		}
	}

	/**
	 * 外部記憶装置へのイベントを受け取る Broadcast Receiver を登録する.
	 */
	private void setExternalStorageBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_MEDIA_MOUNTED);
		filter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);
		filter.addAction(Intent.ACTION_MEDIA_EJECT);
		filter.addAction(Intent.ACTION_MEDIA_REMOVED);
		filter.addAction(Intent.ACTION_MEDIA_SHARED);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTABLE);
		filter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);
		// Media broadcasts carry a file: URI of the mount point, so the filter needs this scheme
		// to match, and receiverExternalStorage reads that path through getData().
		filter.addDataScheme("file");
		BroadcastIntentUtil.registerReceiverSystem(this, this.receiverExternalStorage, filter);
	}

	/**
	 * 端末シャットダウン時のイベントを Broadcast Receiver を登録する.
	 */
	@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
	private void setShutdownBroadcastReceiver() {
		IntentFilter filter = new IntentFilter();
		filter.addAction(Intent.ACTION_SHUTDOWN);
		// Switching away from this user is handled like a shutdown: receiverShutdown stops and
		// frees the server.
		filter.addAction(Intent.ACTION_USER_BACKGROUND);
		BroadcastIntentUtil.registerReceiverSystem(this, this.receiverShutdown, filter);
	}

	/**
	 * 状態変化を通知する.<br>
	 * UI に状態変化を Broadcast で送信します.<br>
	 * <p>
	 * <ul>
	 *   <li>状態が変化すると，
	 *       {@link #ACTION_STATE_CHANGED} intent が発行されます.</li>
	 * </ul>
	 *
	 * @param state_
	 */
	private void setState(int state_) {
		// Every call broadcasts, even when the value has not changed; the intent carries no
		// extras, so receivers read the value through getState.
		state = state_;
		BroadcastIntentUtil.sendBroadcastNotExported(this, new Intent(ACTION_STATE_CHANGED));
	}

	/**
	 * The three notification helpers post with id 10000, the id startForeground uses, so they
	 * replace the running service notification rather than adding one; the GET variant changes
	 * only the icon, the POST variant also changes the text.
	 */
	private void showGetTransportNotification() {
		showNotification(AppResourceIds.drawable.ic_stat_sys_dms_get_transporting);
	}

	private void showNotification(int icon) {
		showNotification(icon, AppResourceIds.string.dms_is_running);
	}

	private void showPostTransportNotification() {
		showNotification(AppResourceIds.drawable.ic_stat_sys_dms_post_transporting,
				AppResourceIds.string.dms_is_post_transporting);
	}

	/**
	 * DMS を開始する.<br>
	 * <p>
	 * 初期化されていない場合は初期化してから開始します.<br>
	 * <p>
	 * <ul>
	 *   <li>状態が変化すると，
	 *       {@link #ACTION_STATE_CHANGED} intent が発行されます.</li>
	 * </ul>
	 *
	 * @return 既に実行中、または、開始に成功した場合、 true.
	 */
	private synchronized boolean startDms() {
		// An already running server is reported as success with no further effect.
		if (isRunning()) {
			return true;
		}

		// アクティベーション未済でエラー状態になってる場合
		if(state == DMS_STATE_ERROR_NEED_ACTIVATION){
			// stopDms returns at once here because the state is not RUNNING; freeDms does run,
			// since NEED_ACTIVATION counts as initialized, and drops the state to UNINITIALIZED so
			// the check below initializes again.
			stopDms();
			freeDms();
		}

		if(!DmsService.isInitialized()){
			Log.w(LOG_TAG, "DMS isn't initialized yet.");
			// The unsynchronized variant is used because this method already holds the service's
			// monitor.
			if(!initDmsNoSync()){
				return false;
			}
		}

		// Upload directories are repaired before any state change, so a failure here returns false
		// with the state left as it was.
		if (!checkAndModifyUploadDir()) {
			return false;
		}

		// START_IN_PROGRESS is broadcast before the port probes, so a conflict moves the UI from
		// in-progress to UPNP_PORT_IN_USE; an AKE conflict reports that same state value.
		setState(DMS_STATE_START_IN_PROGRESS);

		if (checkUpnpPortInUse()) {
			setState(DMS_STATE_UPNP_PORT_IN_USE);
			Log.e(LOG_TAG, "Failed to starting DMS. (upnp port in use)");
			return false;
		}

		if (checkAkePortInUse()) {
			setState(DMS_STATE_UPNP_PORT_IN_USE);
			Log.e(LOG_TAG, "Failed to starting DMS. (ake port in use)");
			return false;
		}

		// helper.start returns 0 on failure; isDeviceKeyNotFound returning 1 selects
		// NEED_ACTIVATION, any other value selects STOPPED.
		if (helper.start(this) == 0) {
			// デバイスキーが見つからない場合はアクティベーションが必要
			int devicekeyState = DmsHelper.isDeviceKeyNotFound();
			if(devicekeyState == 1){
				setState(DMS_STATE_ERROR_NEED_ACTIVATION);
			}else{
				setState(DMS_STATE_STOPPED);
			}
			Log.e(LOG_TAG, "Failed to starting DMS.");
			return false;
		}
		// The foreground notification is posted before RUNNING is broadcast, and the locks are
		// taken only after a successful start, matching the releases in stopDms.
		startForeground(10000, makeNotification(AppResourceIds.drawable.ic_stat_sys_dms, AppResourceIds.string.dms_is_running));
		setState(DMS_STATE_RUNNING);
		if (wakelock != null) {
			wakelock.acquire();
		}
		if (wifiLock != null) {
			wifiLock.acquire();
		}
		multicastLock.acquire();
		// Each successful start begins a new auto-stop countdown when auto-stop is enabled.
		scheduleAutoStop();
		Log.i(LOG_TAG, "DMS was started.");
		return true;
	}

	/**
	 * Cancels auto-stop, then the state goes RUNNING → STOP_IN_PROGRESS → STOPPED and, through
	 * freeDms, → UNINITIALIZED, each step broadcast. The foreground notification is removed and
	 * the locks released last, so the next start repeats initDmsNoSync including the
	 * external-storage preparation.
	 */
	private synchronized void stopDms() {
		if (! isRunning()) {
			return;
		}
		cancelAutoStop();
		setState(DMS_STATE_STOP_IN_PROGRESS);
		stopForeground(true);
		helper.stop();
		setState(DMS_STATE_STOPPED);
		
		// 停止後に DMS を解放する
		freeDms();
		if (wakelock != null) {
			wakelock.release();
		}
		if (wifiLock != null) {
			wifiLock.release();
		}
		multicastLock.release();
		Log.i(LOG_TAG, "DMS was stopped.");
	}

	/**
	 * DMS を一時停止する.<br>
	 */
	private void suspendDms() {
		// Only a running server is suspended; the flag lets resumeDms restart it, and it can be
		// reached from the observer listener and from the Timer thread.
		if (! isRunning()) {
			return;
		}
		
		suspendInProgress = true;
		stopDms();
	}

	/**
	 * unzip and replace text bytes.<br>
	 *
	 * @param inputId 展開する zip のリソース ID
	 * @param parent_path
	 * @param path
	 * @return
	 */
	private boolean unzipAndReplaceText(
			int inputId, String parent_path, String path, Context context) {
		// Unpacks the raw zip into parent_path, the app data directory, while path is the conf
		// directory removed when an IOException interrupts the unpacking.
		try {
			unzipAndReplaceText(
					getResources().openRawResource(inputId),
					parent_path, context);
		} catch (IOException e) {
			deleteFile(new File(path));
			Log.e(LOG_TAG, "Failed to unzip: " + path);
			return false;
		}
		Log.i(LOG_TAG, "Succeeded to unzip: " + path);
		return true;
	}

	/**
	 * ディレクトリのバージョン情報が min_version 以上で、且つ、 versionCode 以下か否か.<br>
	 *
	 * @param dirPath 判定するディレクトリパス
	 * @param minVersion 許容するバージョン
	 * @return
	 */
	private boolean verifyCompatibility(File dirPath, int minVersion) {
		// Accepts only minVersion ≤ stored ≤ running versionCode. With minVersion 5 and app
		// version 9, a stored 7 passes, a stored 10 fails because it exceeds the running package,
		// and any read error fails.
		try {
			int version = readVersionCode(dirPath);
			if (version < minVersion) {
				return false;
			}
			if (DmsService.versionCode < version) {
				return false;
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	private boolean writeOut(int inputId, String path) {
		InputStream is = getResources().openRawResource(inputId);
		byte buf[] = new byte[1024];
		int len;
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(path);
			while((len = is.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			out.flush();
			out.getFD().sync();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if(out != null){
				try {
					out.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return true;
	}

	/**
	 * version_code ファイルを保存する.
	 *
	 * @param dirPath 情報を書き込むディレクトリのパスを指定する
	 * @throws Exception
	 */
	private void writeVersionCode(File dirPath) throws Exception {
		// An existing file is left alone, so a kept tree keeps its old number and only a newly
		// created file gets the current static versionCode, written as decimal text without a
		// newline. Write errors propagate, and a failing close is rethrown from finally in their
		// place.
		File targetFile = new File(dirPath, VERSION_CODE_FILE_NAME);
		if (targetFile.exists()) {
			return;
		}

		FileOutputStream fos = null;
		OutputStreamWriter writer = null;
		Exception thrown = null;
		try {
			fos = new FileOutputStream(targetFile);
			writer = new OutputStreamWriter(fos);
			writer.write(Integer.valueOf(versionCode).toString());
			writer.flush();
			fos.getFD().sync();
		} finally {
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (Exception e) {
				thrown = e;
			}
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (Exception e) {
				thrown = e;
			}
			if (thrown != null) {
				throw thrown;
			}
		}
	}

	/**
	 * DMS service を外部から利用する様に公開する.<br>
	 *
	 * AIDL 経由でのプロセス間通信が必要な場合に利用する.<br>
	 *
	 */
	class IDmsServiceImpl extends IDmsService.Stub {
		/** {@inheritDoc} */
		@Override
		public void free() {
			// Binder calls arrive on binder threads; free, start and stop go through synchronized
			// methods, so they are serialized with each other and with the receivers that call the
			// same methods.
			freeDms();
		}

		/** {@inheritDoc} */
		@Override
		public List<String> getAccessPermissionAllowedList() throws RemoteException {
			return DmsHelper.acGetAllowList();
		}

		/** {@inheritDoc} */
		@Override
		public List<String> getAccessPermissionDeniedList() throws RemoteException {
			return DmsHelper.acGetDenyList();
		}

		/** {@inheritDoc} */
		@Override
		public boolean getDefaultAccessPermission() throws RemoteException {
			// Any default permission value other than the allow string, null included, reads as
			// false.
			return DmsService.PERMISSION_ALLOW.equals(DmsHelper.acGetDefaultPermission());
		}

		/** {@inheritDoc} */
		@Override
		public String getDeviceDescriptionUrl() throws RemoteException {
			// The description URL and UDN are given only while the state is RUNNING; otherwise
			// null is returned.
			if(!DmsService.isRunning()){
				return null;
			}
			return DmsHelper.getDeviceDescriptionUrl();
		}

		/** {@inheritDoc} */
		@Override
		public String getPrivateDataHome() throws RemoteException {
			return DmsHelper.getPrivateDataHome();
		}

		/** {@inheritDoc} */
		@Override
		public int getState() throws RemoteException {
			return DmsService.getState();
		}

		/** {@inheritDoc} */
		@Override
		public String getUdn() throws RemoteException {
			if(!DmsService.isRunning()){
				return null;
			}
			return DmsHelper.getUdn();
		}

		/** {@inheritDoc} */
		@Override
		public boolean removeAllAccessPermission() throws RemoteException {
			return removeAllAccessPermissionDms();
		}

		/** {@inheritDoc} */
		@Override
		public boolean setDefaultAccessPermission(boolean permission) throws RemoteException {
			// acSetDefaultPermission signals success with 0, while acRemoveEntry counts 1 as
			// success and the upload-dir selectors treat 0 as failure, so each helper call's
			// return value must be read by its own rule.
			int ret = DmsHelper.acSetDefaultPermission(permission ? PERMISSION_ALLOW : PERMISSION_DENY);
			if (ret == 0) {
				return true;
			}
			return false;
		}

		/** {@inheritDoc} */
		@Override
		public void setEnabledSuspendControl(boolean enabled) {
			DmsService.this.setEnabledSuspendControl(enabled);
		}

		/** {@inheritDoc} */
		@Override
		public boolean start() {
			return startDms();
		}

		@Override
		public int getCurrentIndexUploadDirSecure() {
			// The upload-directory calls go straight to the service's select methods without the
			// mount check in checkAndModifyUploadDir.
			return DmsService.this.getCurrentIndexUploadDirSecure();
		}

		@Override
		public boolean selectUploadDirSecure(int index) {
			return DmsService.this.selectUploadDirSecure(index);
		}

		@Override
		public int getCurrentIndexUploadDirNonSecure() {
			return DmsService.this.getCurrentIndexUploadDirNonSecure();
		}

		@Override
		public boolean selectUploadDirNonSecure(int index) {
			return DmsService.this.selectUploadDirNonSecure(index);
		}

		/** {@inheritDoc} */
		@Override
		public void stop() {
			stopDms();
		}
	}

	/** 転送イベントのリスナー.<br> */
	private DmsHelper.TransportEventListener transportEventListener = new DmsHelper.TransportEventListener() {
		@Override
		public void cdsRequest(String request) {
			// Each cdsRequest restarts the auto-stop countdown directly on the calling thread,
			// unlike the transfer callbacks below, which post to handler.
			scheduleAutoStop();
		}

		@Override
		public void preTransport(String method, String didlXml, String filePath) {
			Log.d(LOG_TAG, "xml : " + didlXml);

			// Pauses auto-stop for the transfer. A GET is counted and shows the GET icon only when
			// no POST is active; a POST is counted and always shows the POST notification. Other
			// method strings only pause auto-stop.
			handler.post(new Runnable() {
				@Override
				public void run() {
					disableAutoStop();
					if(method.equals("GET")){
						getRequestNum++;
						// POST 転送中でなければ GET 転送中の通知を表示する
						if(postRequestNum == 0){
							showGetTransportNotification();
						}
					}else if(method.equals("POST")){
						postRequestNum++;
						showPostTransportNotification();

					}
				}
			});
		}

		@TargetApi(Build.VERSION_CODES.JELLY_BEAN)
		@Override
		public void postTransport(final String method, final String didlXml, final String filePath, final String dcdTitle, final boolean isWriteError) {
			Log.d(LOG_TAG, "file : " + filePath);
			handler.post(new Runnable() {
				@Override
				public void run() {
					// Re-arms auto-stop and decrements the matching counter. While running, no
					// transfers left restores the plain icon and only GETs left show the GET icon;
					// a remaining POST leaves the notification as it is. E.g. one POST and two
					// GETs active, the POST ends: counts 0 and 2, so the GET icon is shown.
					enableAutoStop();
					if(method.equals("GET")){
						getRequestNum--;
					}else if(method.equals("POST")){
						postRequestNum--;
					}
					if(isRunning()){

						if(postRequestNum == 0 && getRequestNum == 0){
							showNotification();
						}else if(postRequestNum == 0 && getRequestNum != 0){
							showGetTransportNotification();
						}
					}
					// Only POST completions go on to post a per-upload notification.
					if(!method.equals("POST")){
						return;
					}
					if(isWriteError){
						// A write error posts an auto-cancelling notification on the "others"
						// channel that opens DmsActivity, titled with the converted upload title;
						// FLAG_IMMUTABLE is added only on API 23 and later.
						Intent intent = new Intent(DmsService.this, DmsActivity.class);
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						int flag = PendingIntent.FLAG_UPDATE_CURRENT;
						if (Build.VERSION.SDK_INT >= 23) {
							flag |= PendingIntent.FLAG_IMMUTABLE;
						}
						PendingIntent pendingIntent = PendingIntent.getActivity(DmsService.this, 0, intent, flag);
						Notification notification = new NotificationCompat.Builder(DmsService.this, "others")
							.setSmallIcon(AppResourceIds.drawable.ic_stat_sys_dms_post_transport_error)
							.setWhen(0)
							.setAutoCancel(true)
							.setContentIntent(pendingIntent)
							.setContentTitle(aribExternalCharConverter.convert(dcdTitle))
							.setContentText(getText(AppResourceIds.string.post_upload_error))
							.build();
						notificationManager.notify(notificationIdCounter, notification);
						// Upload notification ids cycle through 10001 to 11001 inclusive, 1001
						// ids, before wrapping: after 11001 the next id is 10001, replacing
						// whatever notification held it. Id 10000 stays with the service
						// notification.
						if(notificationIdCounter == 11001){
							notificationIdCounter = 10001;
						}else{
							notificationIdCounter++;
						}
					}else{
						Intent dmpIntent = new Intent(Intent.ACTION_MAIN);

						// On success the notification opens a viewer activity in the package named
						// by FeatureSettings.postUploadIntentPackageName, passing the uploaded
						// file as the data URI and the DIDL XML and current UDN as extras.
						dmpIntent.setData(Uri.fromFile(new File(filePath)));
						dmpIntent.setClassName(
								FeatureSettings.postUploadIntentPackageName,
								"com.belrobex.dixim.android.dmp.DidlObjectViewer");
						dmpIntent.putExtra("didlXml", didlXml);
						dmpIntent.putExtra("udn", DmsHelper.getUdn());
						dmpIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

						int flag = PendingIntent.FLAG_UPDATE_CURRENT;
						if(Build.VERSION.SDK_INT >= 23){
							flag |= PendingIntent.FLAG_IMMUTABLE;
						}
						PendingIntent pendingIntent = PendingIntent.getActivity(DmsService.this, 0, dmpIntent, flag);
						Notification notification = new NotificationCompat.Builder(DmsService.this, "others")
								.setSmallIcon(AppResourceIds.drawable.ic_stat_sys_dms_post_transport_completed)
								.setWhen(0)
								.setAutoCancel(true)
								.setContentIntent(pendingIntent)
								.setContentTitle(aribExternalCharConverter.convert(dcdTitle))
								.setContentText(getText(AppResourceIds.string.post_upload))
								.build();

						notificationManager.notify(notificationIdCounter, notification);
						if(notificationIdCounter == 11001){
							notificationIdCounter = 10001;
						}else{
							notificationIdCounter++;
						}
					}
				}});
		}

	};

	private DmsHelper.WifiDirectChecker wifiDirectChecker = new DmsHelper.WifiDirectChecker() {
		@Override
		public boolean isWifiDirectConection(String ipaddress) {

			// Answers false while the Wi-Fi Direct manager is absent, e.g. before onCreate reaches
			// its creation.
			if (null == wifiDirectmanager) {
				// 未生成の場合
				return false;
			}
			return wifiDirectmanager.isWifiDirectConnection(ipaddress);
		}

	};

	/**
	 * Checks only that the scheduler exists, not the preference, so the preference listener can
	 * cancel the countdown right after auto-stop is switched off.
	 */
	private void cancelAutoStop() {
		if (null == autoStopScheduler) {
			return;
		}
		autoStopScheduler.cancel();
	}

	private void cancelEnableSuspendControlTimerTask() {
		if (null == enableSuspendControlTimerTask) {
			return;
		}
		enableSuspendControlTimerTask.cancel();
		enableSuspendControlTimerTask = null;
	}

	/**
	 * アップロードディレクトリの設定を修正する。<br>
	 *
	 * 既存の設定がマウントされていない状態のパスを設定されていた場合は、<br>
	 * アップロード可能なディレクトリを検索し、設定する。<br>
	 *
	 * @return 成否
	 */
	private boolean checkAndModifyUploadDir() {
		// Keeps each current index if its directory is mounted, otherwise switches to
		// getAvailableUploadDirIndex, negative meaning none, first for secure and then non-secure.
		// It returns false at the first failure, so a secure change already made stays in place
		// when the non-secure step fails.
		int uploadDirIndex = getCurrentIndexUploadDirSecure();

		if (!FeatureSettings.getUploadDirSettingSecure(this).isUploadDirMounted(uploadDirIndex)) {
			Log.e(LOG_TAG, "Invalid secure upload dir path. index=" + uploadDirIndex);
			
			// マウントされている段数を確認
			uploadDirIndex = FeatureSettings.getUploadDirSettingSecure(this).getAvailableUploadDirIndex();
			if (uploadDirIndex < 0) {
				Log.e(LOG_TAG, "No valid secure upload dir path.");
				return false;
			} else {
				if (!selectUploadDirSecure(uploadDirIndex)) {
					Log.e(LOG_TAG, "Failed select secure upload dir.");
					return false;
				}
			}
		}
		
		uploadDirIndex = getCurrentIndexUploadDirNonSecure();

		if (!FeatureSettings.getUploadDirSettingNonSecure(this).isUploadDirMounted(uploadDirIndex)) {
			Log.e(LOG_TAG, "Invalid upload dir path. index=" + uploadDirIndex);
			
			// マウントされている段数を確認
			uploadDirIndex = FeatureSettings.getUploadDirSettingNonSecure(this).getAvailableUploadDirIndex();
			if (uploadDirIndex < 0) {
				Log.e(LOG_TAG, "No valid upload dir path.");
				return false;
			} else {
				if (!selectUploadDirNonSecure(uploadDirIndex)) {
					Log.e(LOG_TAG, "Failed select upload dir.");
					return false;
				}
			}
		}
		return true;
	}

	/**
	 * @return port In Use? 使っている場合 true
	 */
	private boolean checkUpnpPortInUse() {
		// The port is probed by binding a ServerSocket and closing it at once; a bind failure,
		// such as another process listening there, counts as in use. A port of 0 is rejected
		// before binding because ServerSocket(0) would bind any free port and always succeed.
		int upnpport = readUpnpPortDeviceConf(
				new File(getConfDirPath(), "dms/device_conf.xml"));
		if (upnpport == 0) {
			Log.e(LOG_TAG, "fail read upnp_port.");
			return true;	// return true on exception
		}

		try {
			ServerSocket ssoc = new ServerSocket(upnpport);
			ssoc.close();
		} catch (IOException ioe) {
			return true;
		}
		return false;
	}

	/**
	 * Same probe as checkUpnpPortInUse, for the port read from the [[AKE_PORT]] placeholder of the
	 * same device_conf.xml.
	 */
	private boolean checkAkePortInUse() {
		int akeport = readAkePortDeviceConfFile(
				new File(getConfDirPath(), "dms/device_conf.xml"));
		if (akeport == 0) {
			Log.e(LOG_TAG, "fail read ake port.");
			return true;	// return true on exception
		}

		try {
			ServerSocket ssoc = new ServerSocket(akeport);
			ssoc.close();
		} catch (IOException ioe) {
			return true;
		}
		return false;
	}
	/**
	 * 現在選択されているセキュアアップロードディレクトリのインデックスを取得する。<br>
	 *
	 * @return 0から(アップロード可能ディレクトリの数 - 1)までのいずれかの値。
	 */
	public int getCurrentIndexUploadDirSecure() {
		return uploadDirIndexSecure;
	}

	/**
	 * 現在選択されているアップロードディレクトリのインデックスを取得する。<br>
	 *
	 * @return 0から(アップロード可能ディレクトリの数 - 1)までのいずれかの値。
	 */
	public int getCurrentIndexUploadDirNonSecure() {
		return uploadDirIndexNonSecure;
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new stub, but all stubs act on this service and the static state.
		return new IDmsServiceImpl();
	}

	/**
	 * Each setup stage may return early, leaving later fields null; onDestroy undoes only what is
	 * non-null. versionCode must be set before prepareDmsApplication, since verifyCompatibility
	 * and writeVersionCode read it.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		File externalFilesDir = getExternalFilesDir(null);
		// For an external files dir of /x, SDCARD_DMS_PATH is /x/ plus the fixed folder name and a
		// slash, and SDCARD_CONF_DB_PATH adds conf/dms/database/ to that.
		SDCARD_PATH = (externalFilesDir != null ? externalFilesDir.getAbsolutePath() : "") + File.separator;
		SDCARD_DMS_PATH = SDCARD_PATH + ".DiXiMCATVServer/";
		SDCARD_CONF_PATH = SDCARD_DMS_PATH + "conf/";
		SDCARD_CONF_DB_PATH = SDCARD_CONF_PATH + "dms/database/";

		// Check install Dmp.
		if (! InstalledApkChecker.isApk(this, DmpConstants.PACKAGE_NAME)) {
			// Dmp not installed.
			stopSelf();
			// stopSelf only schedules destruction, so onDestroy later runs with almost every field
			// still null.
			return;
		}
		DeveloperOption.initialize(this);

		// フォアグラウンド状態を解除する
		this.stopForeground(true);

		// On other products setup ends here, before the state is reset or any files prepared.
		if (! FeatureSettings.isTargetProduct()) {
			return;
		}

		try {
			versionCode = getPackageVersionCode();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Failed to get package version code.");
			return;
		}

		setState(DMS_STATE_UNINITIALIZED);

		// Only the data-directory conf tree is prepared here; the external-storage files are
		// prepared by initDmsNoSync on every initialization.
		if (! prepareDmsApplication()) {
			return;
		}

		wifiManager = (WifiManager)getSystemService(WIFI_SERVICE);
		connectivityManager = (ConnectivityManager)getSystemService(CONNECTIVITY_SERVICE);
		helper = new DmsHelper(this);
		// A daemon Timer, so its thread does not keep the process alive; onDestroy cancels it.
		timer = new Timer(true);

		// 通知用マネージャ用意
		notificationManager = (NotificationManager)getSystemService(NOTIFICATION_SERVICE);
		
		setBroadcastReceiver();

        WifiManager wm = (WifiManager)getSystemService(Context.WIFI_SERVICE);
		multicastLock = wm.createMulticastLock(LOG_TAG);
		multicastLock.setReferenceCounted(false);

		PowerManager pm = (PowerManager)getSystemService(Context.POWER_SERVICE);
		wakelock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "dixim-play:" + LOG_TAG);

		wifiLock = wm.createWifiLock(LOG_TAG);
		wifiLock.setReferenceCounted(false);


		// Each storage change posts a reconciliation 1000 ms later on handler, skipped unless
		// initialized. If the stored preference differs from the current index, the preference is
		// selected only when mounted; if they match but the directory is unmounted, the first
		// available index is chosen, -1 meaning none. E.g. preference 1, current 0, storage 1
		// mounts: index 1 is selected.
		StorageUtil.getInstance(this).setStorageStateListener(
				new StorageUtil.StorageStateListener() {

		    		@Override
		    		public void onStorageStateChanged(Storage storage) {
						// マウント状態などが変化したので、設定値とDMSの現在の状態を比較して不整合が
						// ある場合は変更する。
						handler.postDelayed(new Runnable() {

							@Override
							public void run() {
								if (! isInitialized()) {
									return;
								}
								
								/* セキュアアップロード設定の調整 */
								// 設定値確認
								int selectedDirIndex =
										PreferenceHelper.getIndexOfCurrentUploadDirSecure(DmsService.this);

								int currentIndex = getCurrentIndexUploadDirSecure();
								
								// 設定値が実際の状態とずれている場合は修正する
								if (currentIndex != selectedDirIndex) {
									// 設定値がマウントされている場合は設定値をアップロードディレクトリに設定する
									if (FeatureSettings.getUploadDirSettingSecure(DmsService.this).isUploadDirMounted(selectedDirIndex)) {
										// A failed secure selection returns before the non-secure
										// half runs.
										if (!selectUploadDirSecure(selectedDirIndex)) {
											Log.e(LOG_TAG, "Failed select secure upload dir.");
											return;
										}
									}
								} else {
									//　設定値の場合も、マウント状態を確認して利用可能であるか判定する
									selectedDirIndex = currentIndex;
									// マウントされていなければ選択可能なものを設定する
									if (!FeatureSettings.getUploadDirSettingSecure(DmsService.this).isUploadDirMounted(selectedDirIndex)) {
										selectedDirIndex =
												FeatureSettings.getUploadDirSettingSecure(DmsService.this).getAvailableUploadDirIndex();
										// 選択できるアップロードディレクトリがある場合のみ設定し直す。
										if (selectedDirIndex != -1) {
											if (!selectUploadDirSecure(selectedDirIndex)) {
												Log.e(LOG_TAG, "Failed select secure upload dir.");
												return;
											}
										}
									}
								}
								
								/* 非セキュアアップロード設定の調整 */
								// 設定値確認
								selectedDirIndex =
										PreferenceHelper.getIndexOfCurrentUploadDirNonSecure(DmsService.this);

								// The non-secure directory follows the same rules, using its own
								// preference and helper call.
								currentIndex = getCurrentIndexUploadDirNonSecure();
								
								// 設定値が実際の状態とずれている場合は修正する
								if (currentIndex != selectedDirIndex) {
									// 設定値がマウントされている場合は設定値をアップロードディレクトリに設定する
									if (FeatureSettings.getUploadDirSettingNonSecure(DmsService.this).isUploadDirMounted(selectedDirIndex)) {
										if (!selectUploadDirNonSecure(selectedDirIndex)) {
											Log.e(LOG_TAG, "Failed select non secure upload dir.");
											return;
										}
									}
								} else {
									//　設定値の場合も、マウント状態を確認して利用可能であるか判定する
									selectedDirIndex = currentIndex;
									// マウントされていなければ選択可能なものを設定する
									if (!FeatureSettings.getUploadDirSettingNonSecure(DmsService.this).isUploadDirMounted(selectedDirIndex)) {
										selectedDirIndex = FeatureSettings.getUploadDirSettingNonSecure(DmsService.this).getAvailableUploadDirIndex();
										// 選択できるアップロードディレクトリがある場合のみ設定し直す。
										if (selectedDirIndex != -1) {
											if (!selectUploadDirNonSecure(selectedDirIndex)) {
												Log.e(LOG_TAG, "Failed select non secure upload dir.");
												return;
											}
										}
									}
								}
							}
						} , 1000);
		    		}
				});

		// 設定項目 : DMSサスペンド制御
		if (DmsService.enabledSuspendControl) {
			// The listener re-checks enabledSuspendControl on every event, so turning control off
			// later silences it without removing it.
			securityLockOberver = new SecurityLockObserver(this);
			securityLockOberver.setEventListener(new SecurityLockObserverEventListener() {

				@Override
				public void onStateChange(SecurityLockStateChangeEvent event) {
					if (! enabledSuspendControl) {
						return;
					}

					// 1 はサスペンド要求、2 はレジューム要求
					int state = event.getState();
					// This local state holds the observer's event value and shadows the static DMS
					// state field.
					if (state == 1) {
						suspendDms();
					} else if (state == 2) {
						resumeDms();
					}
				}
			});
		}

		// The transfer listener is handed to DmsHelper statically and drives the request counters
		// and notifications above.
		DmsHelper.setTransportListener(transportEventListener);

		try {
			// If the converter cannot be built, onCreate returns here, so Wi-Fi Direct, auto-stop
			// and the preference listener are never set up; onDestroy's null checks cover that.
			aribExternalCharConverter = new AribExternalCharConverter(getResources().getXml(AppResourceIds.xml.aribword));
		} catch (Resources.NotFoundException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return;
		} catch (XmlPullParserException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return;
		} catch (IOException e) {
			Log.e(LOG_TAG, e.getLocalizedMessage());
			return;
		}

		wifiDirectmanager = new WiFiDirectManager(DmsService.this, new WiFiDirectManager.ConectionStateListener() {

			@Override
			public void stateChange(boolean isConnected) {
				// Each Wi-Fi Direct connection change is passed on to
				// DmsHelper.invalidateWepCheck.
				DmsHelper.invalidateWepCheck(isConnected);
			}

		});
		wifiDirectmanager.register();
		DmsHelper.setWifiDirectChecker(wifiDirectChecker);

		// The receiver is registered just before the scheduler is created with no return in
		// between, so onDestroy uses a non-null scheduler as proof that the receiver is
		// registered.
		BroadcastIntentUtil.registerReceiverNotExported(this, autoStopAlarmReceiver, new IntentFilter(ACTION_AUTO_STOP_SCHEDULED));
		autoStopScheduler = new AutoStopScheduler(this, new Intent(ACTION_AUTO_STOP_SCHEDULED));

		// DMS設定値変更イベントを受け取るリスナ
		SharedPreferences pref = PreferenceHelper.getDmsSharedPreferences(this);

		// Reacts only while running and only to the two auto-stop keys: when enabled the countdown
		// restarts with the new delay, when disabled it is cancelled.
		preferenceChangeListener = new SharedPreferences.OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(
					SharedPreferences sharedPreferences, String key) {
				// DMS実行中以外は何もしない
				if (! isRunning()) {
					return;
				}
				if ("auto_stop_enabled".equals(key) || "auto_stop_delay_minute".equals(key)) {
					if (isAutoStopEnabled()) {
						scheduleAutoStop();
					} else {
						cancelAutoStop();
					}
				}
			}
		};

		if (pref != null) {
			pref.registerOnSharedPreferenceChangeListener(preferenceChangeListener);
		}
	}

	@Override
	public void onDestroy() {
		// stopDms does nothing unless running and freeDms nothing unless initialized, so the
		// helper block is harmless when the server is already stopped; cancelling the timer drops
		// any pending suspend-control task.
		super.onDestroy();

		// onCreate may have returned early: only what it got to is undone.
		if (null != autoStopScheduler) {
			unregisterReceiver(autoStopAlarmReceiver);
		}

		// DMS設定値変更イベントを受け取るリスナを解除
		if (null != preferenceChangeListener) {
			SharedPreferences pref = PreferenceHelper.getDmsSharedPreferences(this);
			if (pref != null) {
				pref.unregisterOnSharedPreferenceChangeListener(preferenceChangeListener);
			}
			preferenceChangeListener = null;
		}
		
		if (null != helper) {
			stopDms();
			freeDms();
			removeBroadcastReceiver();
		}
		
		// 設定項目 : DMSサスペンド制御
		if (null != securityLockOberver) {
			securityLockOberver.removeEventListener();
		}

		if (null != timer) {
			timer.cancel();
		}

		// AutoStopScheduler
		autoStopScheduler = null;
		if (null != wifiDirectmanager) {
			wifiDirectmanager.unregister();
		}
	}

	/**
	 * セキュア指定のアップロード用ディレクトリを選択する。<br>
	 *
	 * このメソッドを実行中に {@link #stopDms()}、{@link #suspendDms()} を実行しないでください。
	 *
	 * @param index
	 * @return 成否
	 */
	public boolean selectUploadDirSecure(int index) {
		// selectSecureUploadDir returns 0 on failure; the index is stored only on success and no
		// range check happens here.
		if (DmsHelper.selectSecureUploadDir(index) == 0) {
			Log.e(LOG_TAG, "Failed select secure upload dir. index=" + index);
			return false;
		}
		this.uploadDirIndexSecure = index;
		return true;
	}

	/**
	 * アップロード用ディレクトリを選択する。<br>
	 *
	 * このメソッドを実行中に {@link #stopDms()}、{@link #suspendDms()} を実行しないでください。
	 *
	 * @param index
	 * @return 成否
	 */
	public boolean selectUploadDirNonSecure(int index) {
		if (DmsHelper.selectNonSecureUploadDir(index) == 0) {
			Log.e(LOG_TAG, "Failed select upload dir. index=" + index);
			return false;
		}
		this.uploadDirIndexNonSecure = index;
		return true;
	}
	
	/**
	 * 通知を表示する
	 * @param icon 通知アイコン
	 * @param textID テキス（拡張ステータスバー上に表示）
	 */
	private void showNotification(int icon, int textID) {
		// Uses id 10000, the foreground id, so it replaces the running service notification.
		Notification notification =  makeNotification(icon, textID);
		notificationManager.notify(10000, notification);
	}

	private Notification makeNotification(int icon, int textID) {
		// Builds the ongoing service notification on the "service" channel, stamped with the
		// current time; tapping it opens DmsActivity in a new task, with FLAG_IMMUTABLE added from
		// API 23.
		Intent intent = new Intent(this, DmsActivity.class);
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		int flag = PendingIntent.FLAG_UPDATE_CURRENT;
		if(Build.VERSION.SDK_INT >= 23){
			flag |= PendingIntent.FLAG_IMMUTABLE;
		}
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, flag);

		Notification notification = new NotificationCompat.Builder(this, "service")
			.setSmallIcon(icon)
			.setWhen(System.currentTimeMillis())
			.setOngoing(true)
			.setContentIntent(pendingIntent)
			.setContentTitle(getText(AppResourceIds.string.dms_app_name))
			.setContentText(getText(textID))
			.build();
		return notification;
	}

	private void showNotification() {
		showNotification(AppResourceIds.drawable.ic_stat_sys_dms);
	}

	/**
	 * zip を展開し、展開したファイル内の置換対象文字列を置き換える.<br>
	 *
	 * @param is zip の入力ストリーム
	 * @param parentPath 展開先のディレクトリパス
	 * @param context
	 * @throws IOException
	 */
	public static void unzipAndReplaceText(InputStream is, String parentPath, Context context) throws IOException {
		// For each entry, the resolved file must lie under parentDir after canonicalization,
		// otherwise a SecurityException aborts the whole unpack. Directories get mkdir, which
		// creates one level, so a file whose directory has no earlier entry fails to open. Files
		// are copied and synced, then eligible text files pass through replace once per
		// placeholder, four rewrites each.
		ZipInputStream zis = new ZipInputStream(is);
		File parentDir = new File(parentPath);
		try {
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				try {
					File outFile = new File(parentDir, entry.getName());
					// 展開先ディレクトリの外に書き込まないことを確認する
					if (!outFile.getCanonicalPath().startsWith(parentDir.getCanonicalPath())) {
						throw new SecurityException();
					}
					if (entry.isDirectory()) {
						outFile.mkdir();
					} else {
						byte[] buf = new byte[1024];
						FileOutputStream out = new FileOutputStream(outFile);
						try {
							int len;
							while ((len = zis.read(buf)) != -1) {
								out.write(buf, 0, len);
							}
							out.flush();
							out.getFD().sync();
						} finally {
							out.close();
						}
						// entryPath is built by concatenation, so parentPath must end with a
						// separator to name the same file as outFile; the caller passes
						// getParent() plus the separator.
						String entryPath = parentPath + entry.getName();
						if (isReplaceTargetFile(entryPath)) {
							replace(entryPath, "{{APP_TARGET_DIR}}", parentPath);
							replace(entryPath, "{{ENV_EXTERNAL_STORAGE_DIR}}",
									context.getExternalFilesDir(null).getAbsolutePath());
							replace(entryPath, "{{SDCARD_FOLDER_NAME}}", ".DiXiMCATVServer");
							replace(entryPath, "{{PRIVATE_DATA_HOME_DIR}}",
									EnvironmentDMSUtil.getDeviceKeyPath(context));
						}
					}
				} finally {
					zis.closeEntry();
				}
			}
		} finally {
			zis.close();
		}
	}

	/**
	 * Wi-Fi のセキュリティタイプを取得する.<br>
	 * 常に {@link #SECURITY_WEP} を返す.
	 */
	public static int getWifiSecurity(String ssid) {
		// The ssid argument is not read.
		return SECURITY_WEP;
	}

	/**
	 * オブジェクトに名前空間を追加する.
	 */
	private static class SimpleNamespaceContext implements NamespaceContext {
		/**
		 * Prefix-to-URI lookups come from the map, with an unmapped prefix giving the empty URI;
		 * the reverse lookups throw UnsupportedOperationException.
		 */
		private final Map<String, String> namespaceMap;
		public SimpleNamespaceContext() {
			namespaceMap = new HashMap<String, String>();
			// xml プレフィクスの URN は空文字列とする.
			addNamespaceMapping("xml", "");
		}
		public void addNamespaceMapping(String prefix, String namespaceUri) {
			namespaceMap.put(prefix, namespaceUri);
		}
		@Override
		public String getNamespaceURI(String prefix) {
			if (prefix == null) {
				throw new NullPointerException();
			}
			String ret = namespaceMap.get(prefix);
			if (ret != null) {
				return ret;
			} else {
				return "";
			}
		}
		@Override
		public String getPrefix(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
		@Override
		public Iterator<String> getPrefixes(String namespaceURI) {
			throw new UnsupportedOperationException();
		}
	}

	private BroadcastReceiver receiverExternalStorage = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// True when the mount point is a prefix of the server directory, e.g. mount
			// /storage/emulated/0 with the server directory under it. Mounting that volume only
			// resets the state to UNINITIALIZED so the UI notices; any other action stops, frees
			// and reports SDCARD_UNUSABLE.
			if (SDCARD_DMS_PATH.startsWith(intent.getData().getPath())) { // SDカード内DMS領域のマウントイベント
				Log.d(LOG_TAG, "receiverExternalStorage: Action name: " + intent.getAction());
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// マウントの場合
					setState(DMS_STATE_UNINITIALIZED); // sdcard状態変化を検知させる．
				} else {
					// アンマウントの場合
					stopDms();
					freeDms();
					setState(DMS_STATE_ERROR_SDCARD_UNUSABLE); // sdcard状態変化を検知させる．
				}
			} else { // 他領域
				// For other volumes, mounting, unmounting or ejecting restarts a running server so
				// initDmsNoSync rebuilds the upload directory lists; a stopped server is left
				// alone.
				if (intent.getAction().equals(Intent.ACTION_MEDIA_MOUNTED)) {
					// マウントの場合
					if (DmsService.isRunning()) {
						stopDms();
						freeDms();
						startDms();
					}
				} else if (intent.getAction().equals(Intent.ACTION_MEDIA_UNMOUNTED)){
					// アンマウントの場合
					if (DmsService.isRunning()) {
						stopDms();
						freeDms();
						startDms();
					}
				} else if (intent.getAction().equals(Intent.ACTION_MEDIA_EJECT)) {
					if (DmsService.isRunning()) {
						stopDms();
						freeDms();
						startDms();
					}
				}
			}
			// Every media event, whichever branch ran, is forwarded to StorageUtil, which feeds
			// the storage listener set up in onCreate.
			StorageUtil.getInstance(context)
					.onActionMediaReceive(context, intent);
		}
	};

	private BroadcastReceiver receiverShutdown = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Shutdown and user-background events stop and free the server.
			Log.d(LOG_TAG, "receiverShutdown: Action name: " + intent.getAction());
			stopDms();
			freeDms();
		}
	};

	/** AutoStopAlarm用のレシーバ */
	private final BroadcastReceiver autoStopAlarmReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Fired by the scheduler's broadcast; stopDms does nothing if the server is not
			// running.
			stopDms();
		}
	};

	private String makeHdrlStorageNameValue(int index) {
		StorageUtil storageUtil = StorageUtil.getInstance(this);
		// Name is "hdrl_storage-" plus the storage caption for that index.
		return  "hdrl_storage-" + storageUtil.getStorage(index).getCaption();
	}

	private String makeHdrlStoragaValue(int index) {

		// Both upload lists are indexed by storage index, so each needs at least as many entries
		// as StorageUtil has storages, or get throws IndexOutOfBoundsException.
		String securePath = FeatureSettings.getUploadDirSettingSecure(this).getUploadDirList().get(index);
		String path = FeatureSettings.getUploadDirSettingNonSecure(this).getUploadDirList().get(index);
		String containerId = "HDRL-" + index;

		StringBuilder builder = new StringBuilder();
		builder.append("path-dtcp:").append(securePath).append(",");
		builder.append("path-nondtcp:").append(path).append(",");
		builder.append("container_id_dtcp:").append(containerId);

		return builder.toString();
	}

	/**
	 * 動作に必要なリソースのインストールならびに最新化を行う.<br>
	 *
	 * @return 処理が完了した場合、 true.
	 */
	private boolean prepareDmsApplication() {
		// Only the data-directory stage runs here; the external-storage stage runs at
		// initialization.
		return prepareDmsConfFilesAtData();
	}

	/**
	 * アプリケーション内のデータ領域に配置した設定ファイル群のインストールならびに最新化を行う.<br>
	 *
	 * @return 処理が完了した場合、 true.
	 */
	private boolean prepareDmsConfFilesAtData() {
		// An incompatible conf tree has dms.xml and the access-control databases backed up to a
		// private temp directory, then is deleted. A missing tree is unpacked from the raw zip,
		// given storage params, dir_list and version_code, and then gets the backups restored.
		File confPath = new File(getConfDirPath());
		File dstXmlFile = new File(confPath, "dms/root/dms/doc/desc/dms.xml");
		File dstAccessControlFile = new File(confPath, "dms/database/access_control.db");
		File dstAccessControlBakFile = new File(confPath, "dms/database/access_control.db.bak");

		File tempDataDir =  getDir("dms_conf_backup_temp", Context.MODE_PRIVATE);
		File temDstXmlFile = new File(tempDataDir, "dms.xml");
		File tempDstAccessControlFile = new File(tempDataDir, "access_control.db");
		File tempDstAccessControlBakFile = new File(tempDataDir, "access_control.db.bak");

		if(confPath.exists() && ! verifyCompatibility(confPath,
				getResources().getInteger(AppResourceIds.integer.compatible_version_code_for_conf))){

			// バージョンが異なるためインストール先のディレクトリを削除するが、
			// 設定内容のみ一時ディレクトリに保存してディレクトリ削除後に復元する
			try {
				// The three copies share one try, so a missing dms.xml raises
				// FileNotFoundException and the two database copies are not attempted.
				copyFile(dstXmlFile, temDstXmlFile);
				copyFile(dstAccessControlFile, tempDstAccessControlFile);
				copyFile(dstAccessControlBakFile, tempDstAccessControlBakFile);
			} catch (IOException e) {
				// コピーに失敗しても処理は継続する。
			}

			Log.d(LOG_TAG, "delete");
			deleteFile(confPath);
		}

		// Also true when the tree was absent from the start; any backup files already in the temp
		// directory are restored below in that case too.
		if (!(new File(getConfDirPath())).exists()) {
			Log.d(LOG_TAG, "unzipAndReplaceText");
			if (!unzipAndReplaceText(
					AppResourceIds.raw.conf,
					getFilesDir().getParent()+File.separator,
					getConfDirPath(),
					this)) {
				// Returning here or after a failed version write leaves the backups in the temp
				// directory.
				return false;
			}
			createHdrlStorageParams(dstXmlFile);
			createDirListConfigurationFile(new File(getConfDirPath()));
			try {
				writeVersionCode(new File(getConfDirPath()));
			} catch (Exception e) {
				e.printStackTrace();
				return false;
			}

			// temporaryフォルダにコピーされていたらルートフォルダへ戻す。
			if(temDstXmlFile.exists()){
				// The saved dms.xml goes through XmlUtil.importDmsDescParameters with the new file
				// instead of being copied over it, unlike the databases below.
				XmlUtil.importDmsDescParameters(temDstXmlFile, dstXmlFile);
				temDstXmlFile.delete();
			}
			try{
				if(tempDstAccessControlFile.exists()){
					copyFile(tempDstAccessControlFile, dstAccessControlFile);
					tempDstAccessControlFile.delete();
				}
				if(tempDstAccessControlBakFile.exists()){
					copyFile(tempDstAccessControlBakFile, dstAccessControlBakFile);
					tempDstAccessControlBakFile.delete();
				}
			}catch(IOException e){
				// コピーに失敗しても処理は継続する。
			}
		}

		// 一時領域を削除する
		tempDataDir.delete();
	
		return true;
	}

	/**
	 * SDCard 内の独自アプリケーション領域に配置した設定ファイル群のインストールを行う.<br>
	 *
	 * @return 処理が完了した場合、 true.
	 */
	private boolean prepareDmsConfFilesAtSdcard() {
		
		// Check usable sdcard.
		if(!isUsableSdcard()){
			return false;
		}

		// Check compatibility.
		File dmsDir = new File(SDCARD_DMS_PATH);
		// An incompatible server directory on external storage is deleted so the database seeds
		// below are copied afresh.
		if (dmsDir.exists()) {
			if (!verifyCompatibility(dmsDir,
					getResources().getInteger(AppResourceIds.integer.compatible_version_code_for_sdcard))) {
				deleteFile(dmsDir);
			}
		}

		File confDir = new File(SDCARD_CONF_DB_PATH);
		if (!confDir.exists() && !confDir.mkdirs()) {
			Log.e(LOG_TAG, "Failed to mkdirs: " + confDir.getPath());
			return false;
		}

		// Backup dms.lmt.db  or  dms.db
		if (new File(getConfDirPath() + "dms/database/dms.lmt.db.bak").exists()) {
			if (! copyFileIfNotExist(
					getConfDirPath() + "dms/database/dms.lmt.db.bak",
					SDCARD_CONF_DB_PATH + "dms.lmt.db.bak")) {
				return false;
			}
		} else {
			if (! copyFileIfNotExist(
					getConfDirPath() + "dms/database/dms.db.bak",
					SDCARD_CONF_DB_PATH + "dms.db.bak")) {
				return false;
			}
		}

		if (! copyFileIfNotExist(
				getConfDirPath() + "dms/database/metadata.xml",
				SDCARD_CONF_DB_PATH + "metadata.xml")) {
			return false;
		}
		if (! copyFileIfNotExist(
				getConfDirPath() + "dms/database/cache.db.bak",
				SDCARD_CONF_DB_PATH + "cache.db.bak")) {
			return false;
		}
		try {
			writeVersionCode(new File(SDCARD_DMS_PATH));
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * DMS を初期化する.<br>
	 * <p>
	 * 初期化済みの場合は何もしません.<br>
	 * DmsService は一度初期化すれば，再度 {@link #freeDms()} をしない限り
	 * 初期化済みの状態が維持されます.<br>
	 * <p>
	 * <ul>
	 *   <li>状態が変化すると，
	 *       {@link #ACTION_STATE_CHANGED} intent が発行されます.</li>
	 * </ul>
	 *
	 * @return 初期化済み、または、初期化に成功した場合、 true.
	 */
	private synchronized boolean initDms() {
		return initDmsNoSync();
	}

	/**
	 * Already initialized returns true. Otherwise prepares external storage, builds the upload
	 * directory lists, calls helper.init, selects both upload directories and ends in STOPPED,
	 * which counts as initialized; a failure before that returns false without STOPPED.
	 */
	private boolean initDmsNoSync() {
		if (isInitialized()) {
			return true;
		}
		if(!prepareDmsConfFilesAtSdcard()){
			setState(DMS_STATE_ERROR_SDCARD_UNUSABLE);
			return false;
		}
		
		// Copies, so the fixed directories appended below do not change FeatureSettings' own
		// lists.
		ArrayList<String> nonSecureList = new ArrayList<String>(FeatureSettings.getUploadDirSettingNonSecure(this).getUploadDirList());
		ArrayList<String> secureList = new ArrayList<String>(FeatureSettings.getUploadDirSettingSecure(this).getUploadDirList());
		
		// 書き込み可能なディレクトリを追加
		if(new File(Environment.getExternalStorageDirectory()+FeatureSettings.NON_SECURE_DIR).canWrite()){
			// The directory is added only when canWrite holds and creating a probe file named test
			// does not throw; the probe is then deleted.
			File testfile = new File(Environment.getExternalStorageDirectory()+FeatureSettings.NON_SECURE_DIR+"/test");
			try {
				testfile.createNewFile();
				nonSecureList.add(Environment.getExternalStorageDirectory()+FeatureSettings.NON_SECURE_DIR);
				testfile.delete();
			} catch (IOException e) {
	
			}
		}
		if(new File(Environment.getExternalStorageDirectory()+FeatureSettings.SECURE_DIR).canWrite()){
			File testfile = new File(Environment.getExternalStorageDirectory()+FeatureSettings.SECURE_DIR+"/test");
			try {
				testfile.createNewFile();
				secureList.add(Environment.getExternalStorageDirectory()+FeatureSettings.SECURE_DIR);
				testfile.delete();
			} catch (IOException e) {
	
			}
		}

		Iterator<String> nonSecureItr = nonSecureList.iterator();
		while (nonSecureItr.hasNext()) {
			Log.d(LOG_TAG,"non secure : " + nonSecureItr.next());
		}
		Iterator<String> secureItr = secureList.iterator();
		while (secureItr.hasNext()) {
			Log.d(LOG_TAG,"secure : " + secureItr.next());
		}

		// dmsMode is 1 when FeatureSettings.isSupportedAvctsjpaact() holds, otherwise 0.
		int dmsMode = (FeatureSettings.isSupportedAvctsjpaact() ? 1 : 0);
		if (helper.init(getConfDirPath(), SDCARD_CONF_PATH, this,
				nonSecureList, secureList, dmsMode) == 0) {
			Log.e(LOG_TAG, "Failed DMS initialize.");
			// helper.init returns 0 on failure, leaving the state as it was, so isInitialized
			// stays false.
			return false;
		}

		// アップロード先を設定画面で選択されている値に設定する。
		// マウントされていない場合は利用可能なものを選択する。
		int selectedDirIndex =
				PreferenceHelper.getIndexOfCurrentUploadDirSecure(this);
		
		// The stored preference index is used when mounted; otherwise the first available index,
		// and a negative one ends initialization with false.
		if (!FeatureSettings.getUploadDirSettingSecure(this)
				.isUploadDirMounted(selectedDirIndex)) {
			Log.e(LOG_TAG, "Invalid secure upload dir path. index=" + selectedDirIndex);
			
			// マウントされている段数を確認
			selectedDirIndex =
					FeatureSettings.getUploadDirSettingSecure(this).getAvailableUploadDirIndex();
			if (selectedDirIndex < 0) {
				Log.e(LOG_TAG, "No valid secure upload dir path.");
				return false;
			}
		}
		
		if (!selectUploadDirSecure(selectedDirIndex)) {
			Log.e(LOG_TAG, "Failed select secure upload dir.");
			return false;
		}

		selectedDirIndex = 
				PreferenceHelper.getIndexOfCurrentUploadDirNonSecure(this);
		
		if (!FeatureSettings.getUploadDirSettingNonSecure(this)
				.isUploadDirMounted(selectedDirIndex)) {
			Log.e(LOG_TAG, "Invalid upload dir path. index=" + selectedDirIndex);
			
			// マウントされている段数を確認
			selectedDirIndex =
					FeatureSettings.getUploadDirSettingNonSecure(this).getAvailableUploadDirIndex();
			if (selectedDirIndex < 0) {
				Log.e(LOG_TAG, "No valid upload dir path.");
				return false;
			}
		}
		
		if (!selectUploadDirNonSecure(selectedDirIndex)) {
			Log.e(LOG_TAG, "Failed select upload dir.");
			return false;
		}
		// STOPPED marks the server as initialized but not running, which startDms expects before
		// starting the helper.
		setState(DMS_STATE_STOPPED);
		Log.i(LOG_TAG, "DMS was initialized.");
		return true;
	}

	/**
	 * False until onCreate creates the scheduler and after onDestroy clears it; otherwise the
	 * stored preference decides.
	 */
	private boolean isAutoStopEnabled() {
		if (null == autoStopScheduler) {
			return false;
		}
		return PreferenceHelper.isAutoStopEnabled(this);
	}

	/**
	 * Static read of the flag, usable after the ACTION_SUSPEND_CONTROL_SETTING_CHANGED broadcast
	 * announces a change.
	 */
	public static boolean isEnabledSuspendControl() {
		return enabledSuspendControl;
	}

}
