/*
 * Compile-time logging switches and defaults; with both flags false, any code guarded by them can
 * be dropped.
 */
package com.belrobex.dixim.android.definitions;

import java.util.logging.Level;

public class LogSettings {
	public final static boolean loggingEnabled = false;

	public final static boolean tracingEnabled = false;

	public static final int defaultState = 0;
	public static final int defaultMode = 0;
	public static final Level logLevel = Level.ALL;
}
