/*
 * Holds fixed build constants: debugging off, the release build type and the application id
 * string.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

public final class BuildConfig2 { @SuppressWarnings("ConstantName") public static final boolean DEBUG = false; @SuppressWarnings("ConstantName") public static final String APPLICATION_ID = "com.belrobex.dixim.android.upnp.controlpoint"; @SuppressWarnings("ConstantName") public static final String BUILD_TYPE = "release";}
