/*
 * Registers the developer options in a fixed order and tracks which of them are on. The static
 * block fills an ordered map and a display list and gives each option a minimum developer level;
 * check-box options also get a preference key. readPreferenceState recomputes the enabled set from
 * the default shared preferences, and permission answers lookups from that set. Both lock the map,
 * so a lookup never sees a half-built set. Call initialize before relying on permission or
 * DebugLog, and call readPreferenceState again after the level or the check boxes change.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.util.Log;

import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions.Option;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The developer options: which exist, from which developer level each shows, and which are on.
 * The check boxes are stored by the settings screen; the level by DeveloperModeUtil.
 */
public class DeveloperOption {
	public static class OptionParam {
		/**
		 * This is the minimum developer level at which the option shows and can be on; it is
		 * compared against the stored level.
		 */
		public int level;
	}

	public static class OptionParamCheckBox extends OptionParam {
		public String key;
		public String title;
		/**
		 * checkBox never sets this field, so every registered check box counts as off while its
		 * key is unset.
		 */
		public boolean defaultValue;
	}

	public static class OptionParamPreference extends OptionParam {
		public String title;
		public Preference.OnPreferenceClickListener listener;
	}

	/**
	 * A LinkedHashMap keeps registration order, so readPreferenceState walks the options in the
	 * same order as paramArray.
	 */
	public static final Map<Option, OptionParam> optionMap = new LinkedHashMap<Option, OptionParam>();
	/** The options in the order the developer screen shows them. */
	public static final List<OptionParam> paramArray = new ArrayList<OptionParam>();

	/**
	 * The set starts empty, so every option is off until initialize runs, and readPreferenceState
	 * rebuilds it each time.
	 */
	private static final Set<Option> enabled = EnumSet.noneOf(Option.class);

	static {
		// The order of these calls fixes the screen order. DEBUG_LOG and TECHNICAL_INFO need only
		// modeEnabled; the rest need modeAdvanced.
		checkBox(Option.DEBUG_LOG, DeveloperOptionDefinitions.modeEnabled, "Debug log");
		preference(Option.TECHNICAL_INFO, DeveloperOptionDefinitions.modeEnabled, "Technical Information");
		checkBox(Option.PRIVATE_DEBUG_LOG, DeveloperOptionDefinitions.modeAdvanced, "Private debug log");
		checkBox(Option.NATIVE, DeveloperOptionDefinitions.modeAdvanced, "Native log");
		checkBox(Option.DMSLIST, DeveloperOptionDefinitions.modeAdvanced, "Server list log");
		checkBox(Option.DMRLIST, DeveloperOptionDefinitions.modeAdvanced, "Renderer list log");
		checkBox(Option.BROWSE, DeveloperOptionDefinitions.modeAdvanced, "Browse log");
		checkBox(Option.DMC, DeveloperOptionDefinitions.modeAdvanced, "Renderer control log");
		checkBox(Option.PLAYER, DeveloperOptionDefinitions.modeAdvanced, "Player log");
	}

	private static void checkBox(Option option, int level, String title) {
		OptionParamCheckBox param = new OptionParamCheckBox();
		param.level = level;
		// The key is derived from the enum name, so DEBUG_LOG becomes
		// preference_developer_debug_log, and renaming a constant leaves its stored value behind.
		param.key = "preference_developer_" + option.name().toLowerCase();
		param.title = title;
		add(option, param);
	}

	private static void preference(Option option, int level, String title) {
		OptionParamPreference param = new OptionParamPreference();
		param.level = level;
		param.title = title;
		add(option, param);
	}

	/**
	 * Adding the same option twice replaces its map entry but appends a second list entry.
	 */
	private static void add(Option option, OptionParam param) {
		optionMap.put(option, param);
		paramArray.add(param);
	}

	public static void initialize(Context context) {
		readPreferenceState(context);
	}

	/** Reads the level and the check boxes again; an option above the level is off. */
	public static void readPreferenceState(Context context) {
		SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
		// When no level is stored, the level defaults to modeDisabled.
		int level = preferences.getInt(DeveloperOptionDefinitions.levelPrefKey, DeveloperOptionDefinitions.modeDisabled);
		synchronized (optionMap) {
			enabled.clear();
			for (Map.Entry<Option, OptionParam> entry : optionMap.entrySet()) {
				OptionParam param = entry.getValue();
				// An option whose level exceeds the stored level stays off whatever its check box
				// says; for example, PLAYER at modeAdvanced stays off while the stored level is
				// lower.
				if (param.level > level) {
					continue;
				}
				if (param instanceof OptionParamCheckBox) {
					OptionParamCheckBox checkBox = (OptionParamCheckBox) param;
					if (preferences.getBoolean(checkBox.key, checkBox.defaultValue)) {
						enabled.add(entry.getKey());
					}
				} else {
					// Entries that are not check boxes, such as TECHNICAL_INFO, count as on as
					// soon as their level is reached.
					enabled.add(entry.getKey());
				}
			}
		}
	}

	public static boolean permission(Option option) {
		synchronized (optionMap) {
			return enabled.contains(option);
		}
	}

	/**
	 * Logs at debug level only while DEBUG_LOG is enabled, so nothing is written before initialize
	 * has run.
	 */
	public static void DebugLog(String tag, String message) {
		if (permission(Option.DEBUG_LOG)) {
			Log.d(tag, message);
		}
	}
}
