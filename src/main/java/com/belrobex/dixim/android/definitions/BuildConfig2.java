/*
 * Fixed build flags: debug off, a release build type and an application id string.
 */
package com.belrobex.dixim.android.definitions;

public final class BuildConfig2 {
    public static final boolean DEBUG = false;
    public static final String APPLICATION_ID = "com.belrobex.dixim.android.definitions";
    public static final String BUILD_TYPE = "release";
}
