/*
 * Fixed build constants: release build type, debug off, and the application id.
 */
package com.belrobex.dixim.android.dmp;

public final class BuildConfig2 {
  public static final boolean DEBUG = false;
  public static final String APPLICATION_ID = "com.belrobex.dixim.android.dmp";
  public static final String BUILD_TYPE = "release";
}
