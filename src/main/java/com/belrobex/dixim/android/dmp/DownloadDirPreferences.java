/*
 * Defines preference keys for download settings and reads the stored download-directory choices as
 * indexes. Both getters read a stored string and pass it to the matching storage list from
 * StoragePaths, which turns it into an index. They return 0 when preferences are unavailable or no
 * value is stored.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrobex.dixim.android.dmp.customize.StoragePaths;

/**
 * ダウンロード先ディレクトリ設定の格納キーなどの定義
 *
 */
public class DownloadDirPreferences {

	public static final String ROOT = "root";
	public static final String PREFERENCE_DOWNLOAD = "preference_download";
	public static final String PREFERENCE_DOWNLOAD_DIR = "preference_download_dir";
	public static final String PREFERENCE_DOWNLOAD_DIR_SETTING_SECURE = "preference_download_dir_setting_secure";
	public static final String PREFERENCE_DOWNLOAD_DIR_SETTING_NON_SECURE = "preference_download_dir_setting_non_secure";
	public static final String PREFERENCE_SET_HIGH_PRIORITY_TO_LOW_DEFINITION = "preference_set_high_priority_to_low_definition";


	/**
	 * The stored value is an entry index ("0", "1"). Returns 0 when preferences are unavailable,
	 * nothing is stored, or the stored index is not in the current list from getDownloadStorages.
	 */
	public static int getNonSecureDownloadDirIndex(Context context) {
		SharedPreferences preferences = SettingsActivity.getPreferences(context);
		if( preferences == null ) {
			return 0;
		}
		String key = preferences.getString(PREFERENCE_DOWNLOAD_DIR_SETTING_NON_SECURE, null);
		if( key == null ) {
			return 0;
		}
		return StoragePaths.getDownloadStorages(context).parseIndex(key);
	}


	/**
	 * Follows the same steps as getNonSecureDownloadDirIndex, but reads the secure key and
	 * resolves it against the secure-contents storage list.
	 */
	public static int getSecureDownloadDirIndex(Context context) {
		SharedPreferences preferences = SettingsActivity.getPreferences(context);
		if( preferences == null ) {
			return 0;
		}
		String key = preferences.getString(PREFERENCE_DOWNLOAD_DIR_SETTING_SECURE, null);
		if( key == null ) {
			return 0;
		}
		return StoragePaths.getSecureContentsStorages(context).parseIndex(key);
	}
}
