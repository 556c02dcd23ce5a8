package com.belrobex.dixim.android.definitions;

import static org.junit.Assert.assertEquals;

import android.preference.PreferenceManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DmpConstantsTest {
	@Test
	public void settingsScreenFileIsTheDefaultPreferencesFile() {
		// SettingsActivity writes "<preferencePrefix>_preferences"; other readers use the default file
		assertEquals(PreferenceManager.getDefaultSharedPreferencesName(RuntimeEnvironment.getApplication()),
				DmpConstants.preferencePrefix + "_preferences");
	}
}
