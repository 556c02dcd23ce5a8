/*
 * Builds full activity class names by joining the fixed activation package with each simple class
 * name, and holds two key strings, two small int values and the app package name.
 */
package com.belrobex.dixim.android.definitions;

public class ActivityNames {
    private static final String ACTIVATION_PACKAGE = "com.belrobex.dixim.android.activation";
    /**
     * Full class names, e.g. com.belrobex.dixim.android.activation.ActivationStateActivity; renaming
     * that activity means changing this string too.
     */
    public static final String ACTIVATION_STATE_ACTIVITY = ACTIVATION_PACKAGE + ".ActivationStateActivity";
    public static final String GET_ACTIVATION_STATE_ACTIVITY = ACTIVATION_PACKAGE + ".GetActivationStateActivity";
    public static final String ACTIVATION_ACTIVITY = ACTIVATION_PACKAGE + ".ActivationActivity";
    /**
     * Plain key strings; a value stored under one of these is found only by reading it back with
     * exactly the same string.
     */
    public static final String EXTRA_DEVICE_KEY = "deviceKey";
    public static final String EXTRA_ORIENTATION = "orientation";

    public static final int VALUE_TWO = 2;

    public static final int VALUE_THREE = 3;

    /**
     * Copied from FeatureFlags.packageName when this class initializes; packageName is a second
     * name for the same string.
     */
    public static final String APP_PACKAGE_NAME = FeatureFlags.packageName;
    public static final String packageName = APP_PACKAGE_NAME;
}
