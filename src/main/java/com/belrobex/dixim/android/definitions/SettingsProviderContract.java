/*
 * Column names and a content URI for player settings. The URI is parsed once in the static
 * initializer from DmpConstants.dmpPackage.
 */
package com.belrobex.dixim.android.definitions;

import android.net.Uri;

public class SettingsProviderContract {
	public static final String columnName = "name";
	public static final String columnData = "data";
	public static final Uri playerSettingsUri;

	private static final String contentScheme = "content://";

	static {
		playerSettingsUri = Uri.parse(contentScheme + DmpConstants.dmpPackage + ".SettingProvider/player_settings");
	}
}
