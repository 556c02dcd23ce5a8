/*
 * Builds class names by joining the fixed dmp package with simple names, and action strings by
 * joining the app package name from FeatureFlags with ".ACTION" and a suffix. It then declares
 * many aliases that hold exactly those same strings. Class names and action prefixes come from
 * different sources, so the two packages can differ.
 */
package com.belrobex.dixim.android.definitions;

public class DmpConstants {
    private static final String PACKAGE = "com.belrobex.dixim.android.dmp";
    /**
     * Built from the fixed PACKAGE, not from APP_PACKAGE_NAME, so these names do not change with
     * FeatureFlags.packageName.
     */
    public static final String LOCAL_PLAYER_TRANSLUCENT_ACTIVITY = PACKAGE + ".LocalPlayerTranslucentActivity";
    public static final String RELAY_ACTIVITY = PACKAGE + ".RelayActivity";
    public static final String DIDL_OBJECT_VIEWER = PACKAGE + ".DidlObjectViewer";
    public static final String DMP_SERVICE = PACKAGE + ".DmpService";

    // Boot up splash Activity
    public static final String BOOTUP_SPLASH_ACTIVITY = PACKAGE + ".BootupSplashActivity";
    public static final String DOWNLOAD_PROGRESS_ACTIVITY = PACKAGE + ".DownloadProgressActivity";
    public static final String UPLOAD_PROGRESS_ACTIVITY = PACKAGE + ".UploadProgressActivity";
    public static final String SECURE_DOWNLOAD_PROGRESS_ACTIVITY = PACKAGE + ".SecureDownloadProgressActivity";
    public static final String DOWNLOAD_SERVICE = PACKAGE + ".DownloadService";
    public static final String UPLOAD_SERVICE = PACKAGE + ".UploadService";

    public static final String APP_PACKAGE_NAME = FeatureFlags.packageName;

    /**
     * These initializers read APP_PACKAGE_NAME, so they must stay declared after it; for an app
     * package com.example.app this gives com.example.app.ACTION.pause.
     */
    public static final String ACTION_PAUSE = APP_PACKAGE_NAME + ".ACTION" + ".pause";
    public static final String ACTION_UPDATE_UPLOAD = APP_PACKAGE_NAME + ".ACTION" + ".updateUpload";
    public static final String ACTION_UPDATE_DOWNLOAD = APP_PACKAGE_NAME + ".ACTION" + ".updateDownload";
    public static final String ACTION_UPDATE_SECURE_DOWNLOAD = APP_PACKAGE_NAME + ".ACTION" + ".updateSecureDownload";

    // Other names callers use for the app package and for the actions above.
    public static final String PACKAGE_NAME = APP_PACKAGE_NAME, packageName = APP_PACKAGE_NAME,
            dmpPackage = APP_PACKAGE_NAME, dmpPackageName = APP_PACKAGE_NAME, DMP_PACKAGE_NAME = APP_PACKAGE_NAME,
            CLASS_PACKAGE_NAME = APP_PACKAGE_NAME, SECURE_DOWNLOADER_PACKAGE = APP_PACKAGE_NAME,
            FILTER_NAME = APP_PACKAGE_NAME, UPLOAD_FILTER_NAME = APP_PACKAGE_NAME, preferencePrefix = APP_PACKAGE_NAME;
    /**
     * Each alias is the very same String as its source, so equals gives the same result with
     * either; ACTION_PAUSE_MUSIC is the pause action, and the package-name aliases above hold the
     * package name itself, not an action.
     */
    public static final String UPDATE_ACTION = ACTION_UPDATE_DOWNLOAD, DOWNLOAD_UPDATE_ACTION = ACTION_UPDATE_DOWNLOAD,
            UPLOAD_UPDATE_ACTION = ACTION_UPDATE_UPLOAD, ACTION_SECURE_DOWNLOAD_UPDATE = ACTION_UPDATE_SECURE_DOWNLOAD,
            SECURE_DOWNLOAD_UPDATE_ACTION = ACTION_UPDATE_SECURE_DOWNLOAD, ACTION_PAUSE_MUSIC = ACTION_PAUSE;
}
