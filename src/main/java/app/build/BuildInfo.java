/*
 * Holds compile-time constants for this build: application identifier, build type, version name
 * and code, and a debug flag.
 */
package app.build;

public final class BuildInfo {
    public static final String APPLICATION_ID = "com.belrobex.dixim.android.dmp.panasonic.catv";
    public static final String BUILD_TYPE = "release";
    public static final String VERSION_NAME = "5.6.3DL(203102)";
    public static final int VERSION_CODE = 203102;
    public static final boolean DEBUG = false;
}
