/*
 * Holds the fixed DMS service and activity class names, a preference key, and two action strings
 * built as the app package name plus ".DmsService.action." and a suffix, plus aliases for the
 * package and both actions.
 */
package com.belrobex.dixim.android.definitions;

public class DmsConstants {
    public static final String DMS_SERVICE_CLASS = "com.belrobex.dixim.android.dms.DmsService";
    public static final String DMS_ACTIVITY_CLASS = "com.belrobex.dixim.android.dms.DmsActivity";

    public static final String KEY_AUTOSTART_ENABLED = "isAutostartEnabled";

    public static final String APP_PACKAGE_NAME = FeatureFlags.packageName;
    private static final String DMS_SERVICE_PREFIX = APP_PACKAGE_NAME + ".DmsService";

    /**
     * For an app package com.example.app this is com.example.app.DmsService.action.STATE_CHANGED.
     */
    public static final String ACTION_STATE_CHANGED = DMS_SERVICE_PREFIX + ".action.STATE_CHANGED";

    public static final String ACTION_SUSPEND_CONTROL_SETTING_CHANGED = DMS_SERVICE_PREFIX + ".action.SUSPEND_CONTROL_SETTING_CHANGED";

    // Other names callers use: DmsService is in this app's package.
    public static final String PACKAGE_NAME = APP_PACKAGE_NAME, dmsPackage = APP_PACKAGE_NAME;
    /**
     * ACTION_SECONDARY equals the suspend-control-setting action, not a separate value.
     */
    public static final String ACTION_DMS_STATE_CHANGED = ACTION_STATE_CHANGED,
            ACTION_SECONDARY = ACTION_SUSPEND_CONTROL_SETTING_CHANGED;
}
