/*
 * Manages hidden developer levels, stored as an integer in the default shared preferences. Callers
 * feed taps through onFirstTap and onSecondTap, optionally call advanceStage, and then call
 * tryUnlockDeveloperMode, which checks the static counters, switches the level and resets the
 * counters. refreshDeveloperPreferences then rebuilds a nested developer screen from
 * DeveloperOption.paramArray, filtered by the stored level. The static initializer hooks the
 * technical-info entry to a dialog that lists feature flags.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.ApplicationDefinitions;
import com.belrobex.dixim.android.definitions.DeveloperOptionDefinitions;
import com.belrobex.dixim.android.util.DeveloperOption;

/**
 * Set,get developer options from preference fragments.
 */
public class DeveloperModeUtil {
	static {
		// Runs once when the class loads. The listener is attached only if the TECHNICAL_INFO
		// entry exists and is a plain preference entry. Returning false leaves the click
		// unconsumed.
		synchronized (DeveloperOption.optionMap) {
			DeveloperOption.OptionParam entry = DeveloperOption.optionMap
					.get(DeveloperOptionDefinitions.Option.TECHNICAL_INFO);

			if (entry instanceof DeveloperOption.OptionParamPreference) {
				((DeveloperOption.OptionParamPreference) entry).listener = new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						showTechnicalInfo(preference.getContext());
						return false;
					}
				};
			}
		}
	}

	/**
	 * The normal unlock needs exactly 3 first taps followed by 6 second taps. The private unlock
	 * needs stage 4 plus 8 strictly alternating tap pairs.
	 */
	private final static int FIRST_TAP_COUNT = 3;
	private final static int SECOND_TAP_COUNT = 6;
	private final static int PRIVATE_STAGE = 4;
	private final static int PRIVATE_TAP_COUNT = 8;
	/**
	 * Challenge state is static, so it is shared by every caller in the process until it is reset.
	 */
	private static int firstTapCount = 0;
	private static int secondTapCount = 0;
	private static int stage = 0;
	/**
	 * Set only when the normal challenge raises the level from 0 to 1. It gates the private
	 * stages.
	 */
	private static boolean developerModeEnabled = false;

	private static void addDeveloperPreferences(PreferenceFragment fragment) {
		DeveloperOption.DebugLog("DeveloperOption", "addDeveloperPreference");
		int developerLevel = DeveloperModeUtil.getDeveloperLevel(fragment.getActivity());
		if (developerLevel <= 0) {
			return;
		}

		PreferenceGroup preferenceGroup = fragment.getPreferenceScreen();
		PreferenceScreen root = fragment.getPreferenceManager().createPreferenceScreen(fragment.getActivity());
		root.setTitle("Developer Settings");
		root.setKey("preference_developer_key");

		for (DeveloperOption.OptionParam optionParam : DeveloperOption.paramArray) {
			// Options above the stored level are skipped. For example, at level 1 only entries
			// with level 1 or lower are shown.
			if (optionParam.level > developerLevel) {
				continue;
			}

			if (optionParam instanceof DeveloperOption.OptionParamCheckBox) {
				DeveloperOption.OptionParamCheckBox entry = (DeveloperOption.OptionParamCheckBox) optionParam;
				// Check boxes without a key are skipped, because the preference stores its value
				// under that key.
				if (entry.key != null && !entry.key.isEmpty()) {
					CheckBoxPreference preference = new CheckBoxPreference(fragment.getActivity());
					preference.setTitle(entry.title);
					preference.setDefaultValue(entry.defaultValue);
					preference.setKey(entry.key);
					root.addPreference(preference);
				}
			} else if (optionParam instanceof DeveloperOption.OptionParamPreference) {
				DeveloperOption.OptionParamPreference entry = (DeveloperOption.OptionParamPreference) optionParam;
				Preference preference = new Preference(fragment.getActivity());
				preference.setTitle(entry.title);
				preference.setOnPreferenceClickListener(entry.listener);
				root.addPreference(preference);
			}
		}

		preferenceGroup.addPreference(root);
	}

	public static boolean tryUnlockDeveloperMode(Context context) {
		// Private path: after four advanceStage calls and eight alternating pairs, the level
		// becomes 2 whatever its current value.
		if (developerModeEnabled && stage == PRIVATE_STAGE && firstTapCount == PRIVATE_TAP_COUNT
				&& secondTapCount == PRIVATE_TAP_COUNT) {
			setDeveloperLevel(context, 2);
			DeveloperOption.readPreferenceState(context);
			Toast.makeText(context, "switched to private developers mode.", Toast.LENGTH_LONG).show();
			firstTapCount = 0;
			secondTapCount = 0;
			stage = 0;
			return true;
		} else if (firstTapCount == FIRST_TAP_COUNT && secondTapCount == SECOND_TAP_COUNT) {
			DeveloperOption.DebugLog("DeveloperOption", "challengeDeveloperMode succeeded");
			int developerLevel = 0;
			if (getDeveloperLevel(context) == 0) {
				developerLevel = 1;
				developerModeEnabled = true;
			}
			DeveloperModeUtil.setDeveloperLevel(context, developerLevel);
			DeveloperOption.readPreferenceState(context);
			Toast.makeText(context, developerLevel >= 1 ? "switched to developers mode." : "switched to users mode.",
					Toast.LENGTH_LONG).show();
			firstTapCount = 0;
			secondTapCount = 0;
			stage = 0;
			return true;
		} else {
			return false;
		}
	}

	public static void resetChallenge() {
		firstTapCount = 0;
		secondTapCount = 0;
		stage = 0;
		developerModeEnabled = false;
	}

	public static void onFirstTap() {
		// In the private stage, each first tap must make firstTapCount exactly one more than
		// secondTapCount. For example, after three pairs the counts are 3 and 3, so the next first
		// tap must give 4. A mismatch moves stage to 5, and advanceStage never brings it back to
		// 4, so the private attempt fails until the stage is reset to 0.
		if (developerModeEnabled && stage == PRIVATE_STAGE) {
			firstTapCount++;
			if (firstTapCount != secondTapCount + 1) {
				firstTapCount = 0;
				secondTapCount = 1;
				stage = PRIVATE_STAGE + 1;
			}
		} else {
			// Outside the private stage, every first tap clears secondTapCount, so second taps
			// count only after an unbroken run of first taps.
			firstTapCount++;
			secondTapCount = 0;
			DeveloperOption.DebugLog("DeveloperOption", "firstDeveloperCount=" + firstTapCount);
		}
	}

	public static void onSecondTap() {
		if (developerModeEnabled && stage == PRIVATE_STAGE) {
			secondTapCount++;
			if (firstTapCount != secondTapCount) {
				firstTapCount = 0;
				secondTapCount = 1;
				stage = PRIVATE_STAGE + 1;
			}
		} else {
			// Second taps count only while exactly 3 first taps have been made. A 4th first tap
			// therefore spoils the normal sequence.
			if (firstTapCount == FIRST_TAP_COUNT) {
				secondTapCount++;
			}
			DeveloperOption.DebugLog("DeveloperOption", "secondDeveloperCount=" + secondTapCount);
		}
	}

	public static void advanceStage() {
		// Stages advance only after the normal unlock has set developerModeEnabled. Each step
		// clears the tap counts.
		if (!developerModeEnabled) {
			return;
		}
		stage++;
		firstTapCount = 0;
		secondTapCount = 0;
	}

	public static int getDeveloperLevel(Context context) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		// Returns 0 when no level has been stored.
		return sharedPref.getInt("preference_developer_level", 0);
	}

	private static String makeOption(String title, boolean enabled, int level) {
		String option = new String();
		// Enabled rows always appear; disabled rows appear only at level 2 or above. For example,
		// ("SPRL", false, 1) yields an empty string.
		if (enabled) {
			option += title + ": " + "Enabled" + "\n";
		} else {
			if (level >= 2) {
				option += title + ": " + "Disabled" + "\n";
			}
		}
		return option;
	}

	private static void removeDeveloperPreferences(PreferenceFragment fragment) {
		Preference preference = fragment.findPreference("preference_developer_key");
		if (preference == null) {
			return;
		}

		// The parent is looked up by the key root; if no developer group is present, the method
		// has already returned early.
		PreferenceScreen root = (PreferenceScreen) fragment.findPreference("root");
		root.removePreference(preference);
	}

	public static void setDeveloperLevel(Context context, int level) {
		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.putInt("preference_developer_level", level);
		// commit writes synchronously, so the level is stored before callers reread the preference
		// state.
		editor.commit();
	}

	private static void showTechnicalInfo(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle("Technical Information");

		int developerLevel = DeveloperModeUtil.getDeveloperLevel(context);

		String message = new String();
		message += "Package name:" + ApplicationDefinitions.packageName + "\n";
		message += "Use Device lib: false\n";
		message += makeOption("JLABS", true, developerLevel);
		message += makeOption("SPRL", false, developerLevel);
		message += makeOption("Rating", true, developerLevel);
		message += makeOption("DIGA Chapter", true, developerLevel);
		message += makeOption("DIGA Multires", true, developerLevel);
		message += makeOption("DIGA Live", true, developerLevel);
		message += makeOption("DIGA Download", true, developerLevel);
		message += makeOption("Secure Download", true, developerLevel);
		if (developerLevel >= 2) {
			message += makeOption("Browse resume state", false, developerLevel);
			message += makeOption("Chgeck DRAG_CP Auth info Will be expired", true,
					developerLevel);
			message += makeOption("Use Activation Client", true, developerLevel);
			message += makeOption("TestMode Use external storage for private data home", false, developerLevel);
		}
		message += makeOption("Trickplay", true, developerLevel);
		message += makeOption("Use DLNA Mode Player", false, developerLevel);
		message += makeOption("VideoPlayer Caption", false, developerLevel);
		message += makeOption("Download DTCP_MPEG_TS_JP_T", false,
				developerLevel);
		message += makeOption("Request DiXiM DAS Streaming Config Video Profile Main",
				true, developerLevel);
		message += makeOption("Check DiXiM scanMethod Interlace", true,
				developerLevel);

		builder.setMessage(message);
		builder.create().show();
	}

	public static void refreshDeveloperPreferences(PreferenceFragment fragment) {
		// Removing first keeps a refresh from stacking a second developer group. When the level
		// drops to 0, the removal is the only effect.
		removeDeveloperPreferences(fragment);
		addDeveloperPreferences(fragment);
	}
}
