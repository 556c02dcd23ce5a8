package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;

import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.host.AndroidHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 27 and 28: the phone's media server, its start behind activation and its settings. */
@RunWith(RobolectricTestRunner.class)
public class DmsServerTest {
	private AndroidHost host;

	private PreferenceFragment openServerScreen(boolean autostart) throws Exception {
		Activity activity = host.launch(new Intent(host.app, DmsActivity.class).putExtra("isAutostartEnabled", autostart));
		return (PreferenceFragment) activity.getFragmentManager().findFragmentById(android.R.id.content);
	}

	private void change(PreferenceFragment screen, String key, Object value) {
		Preference pref = screen.findPreference(key);
		pref.getOnPreferenceChangeListener().onPreferenceChange(pref, value);
	}

	@Test
	public void startIsRefusedForWantOfTheDeviceKeyAndActivationIsAsked() throws Exception {
		host = new AndroidHost();
		PreferenceFragment screen = openServerScreen(true);
		assertTrue(host.idleUntil(() -> DmsService.getState() == DmsService.DMS_STATE_ERROR_NEED_ACTIVATION, 10000));
		host.idle();

		assertEquals(screen.getString(AppResourceIds.string.activation_alert_dialog_message),
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertFalse(((CheckBoxPreference) screen.findPreference("start_stop_dms_control")).isChecked());
	}

	@Test
	public void eachSettingIsStoredAndShownAgain() throws Exception {
		host = new AndroidHost();
		PreferenceFragment screen = openServerScreen(true);
		host.idleUntil(() -> DmsService.getState() == DmsService.DMS_STATE_ERROR_NEED_ACTIVATION, 10000);

		change(screen, "edit_friendly_name", "Living room \uD83D\uDE00");
		assertTrue(host.idleUntil(() -> "Living room ".equals(String.valueOf(
				screen.findPreference("edit_friendly_name").getSummary())), 5000));
		change(screen, "access_control_settings", false);
		assertTrue(host.idleUntil(() -> !((CheckBoxPreference) screen.findPreference("access_control_settings")).isChecked(), 5000));
		change(screen, "prefrence_auto_stop_setting", "30");

		assertEquals("Living room ", DmsHelper.getFriendlyName());
		assertEquals("deny", DmsHelper.acGetDefaultPermission());
		PreferenceFragment again = openServerScreen(false);
		assertFalse(((CheckBoxPreference) again.findPreference("access_control_settings")).isChecked());
		assertEquals("30 minutes", again.findPreference("prefrence_auto_stop_setting").getSummary().toString());
		assertEquals(30, PreferenceHelper.getAutoStopDelayMinutes(host.app));
	}
}
