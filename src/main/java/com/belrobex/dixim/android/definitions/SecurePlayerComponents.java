/*
 * Names for a player activity and its option extras, built by appending suffixes to the activity
 * name, plus MIME type strings and the app package name.
 */
package com.belrobex.dixim.android.definitions;

public class SecurePlayerComponents {
	private final static String securePlayerPackage = "com.belrobex.dixim.android.secureplayer";
	public final static String videoPlayerActivity = securePlayerPackage + ".VideoPlayerActivity";
	/**
	 * The suffix begins with a dot, giving the activity class name followed by
	 * ".OPTION_USER_AGENT".
	 */
	public final static String userAgentOption = videoPlayerActivity+ ".OPTION_USER_AGENT";
	public final static String ratingOption = videoPlayerActivity + ".OPTION_RATING";
	public final static String dtcpMimeType = "application/x-dtcp1";
	public final static String encryptedMimeType = "application/x-dixim-encrypted";
	public final static String encryptedDownloadMimeType = "application/x-dixim-encrypted-dl-data";
	private final static String dmpPackage = "com.belrobex.dixim.android.dmp";

	public final static String appPackage = FeatureFlags.packageName;
}
