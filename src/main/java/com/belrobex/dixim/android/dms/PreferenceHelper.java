/*
 * Reads and writes the media server's auto-stop timer and upload directory choices in one private
 * preferences file, and falls back to FeatureSettings defaults when a key is unset. Every accessor
 * opens the file through getDmsSharedPreferences, so all of them share one store. The setter
 * writes the enabled flag and the delay in one edit, so a single call keeps the two consistent.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.SharedPreferences;

import com.belrobex.dixim.android.dms.customize.FeatureSettings;

/**
 * The server's settings in the preferences file {@link FeatureSettings#dmsPreferenceName}: the
 * auto-stop delay (0 = off) and the upload dir indexes that the upload dir screen stores.
 */
public class PreferenceHelper {
	/**
	 * The enabled flag is stored apart from the delay; setAutoStopDelayMinutes derives the flag
	 * from the delay.
	 */
	private static final String KEY_AUTO_STOP_ENABLED = "auto_stop_enabled";
	private static final String KEY_AUTO_STOP_DELAY_MINUTE = "auto_stop_delay_minute";
	private static final String KEY_UPLOAD_DIR_SECURE = "preference_upload_dir_setting_secure";
	private static final String KEY_UPLOAD_DIR_NON_SECURE = "preference_upload_dir_setting_non_secure";

	public static SharedPreferences getDmsSharedPreferences(Context context) {
		return context.getSharedPreferences(FeatureSettings.dmsPreferenceName, Context.MODE_PRIVATE);
	}

	public static boolean isAutoStopEnabled(Context context) {
		return getDmsSharedPreferences(context).getBoolean(KEY_AUTO_STOP_ENABLED,
				FeatureSettings.isAutoStopTimerEnabled);
	}

	public static int getAutoStopDelayMinutes(Context context) {
		return getDmsSharedPreferences(context).getInt(KEY_AUTO_STOP_DELAY_MINUTE,
				FeatureSettings.defaultAutoStopDelayMinutes);
	}

	/**
	 * 0 turns auto stop off.
	 */
	public static void setAutoStopDelayMinutes(Context context, int minutes) {
		// Both keys go through one editor and one apply. For example, 15 stores enabled=true with
		// 15, while 0 or a negative value stores enabled=false with that value. apply writes
		// asynchronously.
		getDmsSharedPreferences(context).edit()
				.putBoolean(KEY_AUTO_STOP_ENABLED, minutes > 0)
				.putInt(KEY_AUTO_STOP_DELAY_MINUTE, minutes)
				.apply();
	}

	/**
	 * The stored string, "0" when unset, is turned into a position by the secure upload-dir
	 * setting's getValueIndex.
	 */
	public static int getIndexOfCurrentUploadDirSecure(Context context) {
		return FeatureSettings.getUploadDirSettingSecure(context).getValueIndex(
				getDmsSharedPreferences(context).getString(KEY_UPLOAD_DIR_SECURE, "0"));
	}

	public static int getIndexOfCurrentUploadDirNonSecure(Context context) {
		return FeatureSettings.getUploadDirSettingNonSecure(context).getValueIndex(
				getDmsSharedPreferences(context).getString(KEY_UPLOAD_DIR_NON_SECURE, "0"));
	}
}
