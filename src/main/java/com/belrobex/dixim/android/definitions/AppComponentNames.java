/*
 * Constant class names of player activities, each built by joining one package string and a class
 * name, plus an extras key and the running app's package name.
 */
package com.belrobex.dixim.android.definitions;

public class AppComponentNames {
	private final static String playerPackage = "com.belrobex.dixim.android.player";
	public final static String imageViewerActivity = playerPackage + ".ImageViewerActivity";
	public final static String musicPlayerActivity = playerPackage + ".MusicPlayerActivity";
	public final static String videoPlayerActivity = playerPackage + ".VideoPlayerActivity";

	public static final String keyLocalDmsUdn = "localDmsUdn";
	private static final String dmpPackage = "com.belrobex.dixim.android.dmp";
	/**
	 * Copied from FeatureFlags.packageName, so it is fixed once when FeatureFlags initializes and
	 * never refreshed.
	 */
	public static final String appPackage = FeatureFlags.packageName;
}
