/*
 * JNI bridge between the app and a native server library. Loading the class loads three native
 * libraries; the constructor stores the context in a static field and installs the native log
 * handler. Native code calls back into the private and protected methods marked for JNI, which
 * read MAC addresses, mount state and Wi-Fi Direct status, or forward transfer and
 * content-directory events to one static listener. The listener and checker are registered through
 * static synchronized setters, and the dispatch methods are synchronized on the same class lock,
 * so a callback sees either the old or the new object. Callbacks that arrive with nothing
 * registered are dropped, not queued.
 */
package com.belrobex.dixim.android.dms.helper;

import android.content.Context;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.dms.EnvironmentDMSUtil;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.Fstab;

import java.util.ArrayList;
import java.util.EventListener;

public class DmsHelper {

    private static final String LIBICONV = "iconv-com.belrobex.android-2.5.1";
    private static final String LIBEXIF = "exif-com.belrobex.android-12.3.3";

    private static Context context;
    private static TransportEventListener listener;
    private static WifiDirectChecker wifiDirectChecker;

    static {
        System.loadLibrary(LIBICONV);
        System.loadLibrary(LIBEXIF);
        System.loadLibrary("dixim_dms_helper_jni");
    }

    /**
     * The context goes into a static field, so the most recently constructed instance decides
     * which context every callback uses. Verbose native logging (level 4) is switched on only when
     * the developer option allows it.
     */
    public DmsHelper(Context aContext) {
        if (DeveloperOption.permission(DeveloperOptionDefinitions.Option.NATIVE)) {
            setLogLevel(4);
        }
        context = aContext;
        setAndroidLogHandler();
    }

    /**
     * MACアドレスを取得する。
     * 
     * @return MACアドレス
     */
    @SuppressWarnings("unused")
    // For JNI.
    private String getMacAddress() {
        // An instance method, so a constructor has already run and the static context is set.
        return EnvironmentDMSUtil.getMacAddress(context);
    }

    /**
     * 指定のディレクトリがマウントされているかをFstabライブラリを使って、調べる。
     * 
     * @param dir
     *            調べたいディレクトリのパス
     * @return ディレクトリがマウントされているかどうか
     */
    @SuppressWarnings("unused")
    // For JNI.
    private static boolean isMountedDirForNative(String dir) {
        // A null path gives false without asking Fstab.
        Fstab fstab = Fstab.getInstance();
        if (dir == null) {
            return false;
        }
        return fstab.isMountedDir(dir);
    }

    /**
     * 接続がWifiDirectで確立されているか否かを返す。
     * 
     * @param ipAddress
     * @return 接続がWifiDirectで確立されているときtrue,それ以外false
     */
    @SuppressWarnings("unused")
    // For JNI.
    private static synchronized boolean isWifiDirect(String ipAddress) {
        // Returns false until a non-null checker has been registered.
        if (null == wifiDirectChecker) {
            return false;
        }
        return wifiDirectChecker.isWifiDirectConection(ipAddress);
    }

    /**
     * 転送過程の通知を行う。
     * 
     * @param hashValue
     * @param guid
     * @param destIp
     * @param endStatus
     * @param status
     *            転送状態（0以外のときtrueとして通知する）
     */
    @SuppressWarnings("unused")
    // For JNI.
    protected static synchronized void postTransportEventListener(
            String hashValue, String guid, String destIp, String endStatus,
            int status) {
        // Events that arrive before a listener is set are discarded.
        if (null == listener) {
            return;
        }
        listener.postTransport(hashValue, guid, destIp, endStatus, status != 0);
    }

    /**
     * 転送過程の通知を行う。
     * 
     * @param hash
     * @param guid
     * @param destIp
     */
    @SuppressWarnings("unused")
    // For JNI.
    protected static synchronized void preTransportEventListener(String hash,
            String guid, String destIp) {
        // With no listener, the pre-transfer event is dropped silently.
        if (null == listener) {
            return;
        }
        listener.preTransport(hash, guid, destIp);
    }

    /**
     * 転送イベントのリスナーをセットする。
     * 
     * @param aListener
     */
    public static synchronized void setTransportListener(
            TransportEventListener aListener) {
        // Passing null unregisters, after which transfer and content-directory callbacks do
        // nothing.
        listener = aListener;
    }

    /**
     * Wi-Fi Directで接続しているかのチェッカーを設定する。
     * 
     * @param aChecker
     *            Wi-Fi Direct接続のチェッカー
     */
    public static synchronized void setWifiDirectChecker(
            WifiDirectChecker aChecker) {
        // Passing null makes every later Wi-Fi Direct query answer false.
        wifiDirectChecker = aChecker;
    }

    /**
     * cdsリクエストの通知を行う。
     * 
     * @param guid
     */
    @SuppressWarnings("unused")
    // ForJNI
    private static synchronized void cdsUserRequestListener(String guid) {
        // Requests that arrive with no listener are ignored.
        if (null == listener) {
            return;
        }

        listener.cdsRequest(guid);
    }

    /**
     * Wi-Fi Directの接続確認のリスナー
     */
    public interface WifiDirectChecker {
        /**
         * 接続がWifiDirectで確立されているか否かを返す。
         * 
         * @param ipAddress
         * @return 接続がWifiDirectで確立されているときtrue,それ以外false
         */
        boolean isWifiDirectConection(String ipAddress);
    }

    /**
     * TransportEventListener
     */
    public interface TransportEventListener extends EventListener {
        /**
         * ファイル転送時の通知
         * 
         * @param hashValue
         * @param guid
         * @param destIp
         */
        public void preTransport(String hashValue, String guid, String destIp);

        /**
         * ファイル転送時の通知
         * 
         * @param hashValue
         * @param guid
         * @param destIp
         * @param endStatus
         * @param status
         */
        public void postTransport(String hashValue, String guid, String destIp,
                String endStatus, boolean status);

        /**
         * cdsリスナー
         * 
         * @param guid
         */
        public void cdsRequest(String guid);
    }

    public native int init(String dataHomePath, String friendlyName,
            Context context, ArrayList<String> shareDirs,
            ArrayList<String> uploadDirs, int enableLocalIP);

    public native int start(Context androidAplicationContext);

    public native void stop();

    public native void free();

    public static native String getFriendlyName();

    public static native int setFriendlyName(String friendlyName);

    public static native String getDeviceDescriptionUrl();

    public static native String getUdn();

    public static native int share(String sharePath);

    public static native int unshare(String sharePath);

    /**
     * Also called by the constructor with level 4 when native developer logging is permitted.
     */
    public static native void setLogLevel(int level);

    public static native boolean setAndroidLogHandler();

    public static native void invalidateWepCheck(boolean v);

    public static native ArrayList<String> getSyncDirList();

    public static native int isDeviceKeyNotFound();

    public static native int syncDtcpContents();

    public static native int applySyncDirList();

    public static native int selectSecureUploadDir(int index);

    public static native int selectNonSecureUploadDir(int index);

    public static native ArrayList<String> acGetAllowList();

    public static native int acSetDefaultPermission(String level);

    public static native ArrayList<String> acGetDenyList();

    public static native int acGetPermissionsUpdateId();

    public static native String acGetDefaultPermission();

    public static native int acRemoveEntry(String udn);

    public static native String getPrivateDataHome();
}
