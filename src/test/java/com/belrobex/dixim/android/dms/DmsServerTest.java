/*
 * Reaches the server settings the way a user does: past the welcome, through the server list's
 * drawer, then through the app's settings. It checks what the server screen shows once it opens.
 * Before counting dialogs, the test waits out the server's later state broadcasts, so a duplicated
 * alert would be counted. It then confirms the alert and takes the finished activity through the
 * rest of its lifecycle.
 */
package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.CheckBoxPreference;
import android.preference.PreferenceFragment;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs 27 and 28: the server settings, opened from the app's settings, start the server, which activation stops. */
@RunWith(RobolectricTestRunner.class)
public class DmsServerTest {
	private HostRun run;

	@After
	public void stopHost() throws InterruptedException {
		run.stop();
	}

	@Test
	public void oneActivationAlertAndItsOkClosesTheServerSettings() throws Exception {
		run = new HostRun();
		shadowOf(run.host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		Activity servers = run.pastWelcome();
		HostRun.tapRow(servers.findViewById(AppResources.id.drawer_list), AppResources.id.menu_settings);
		Activity settings = run.next(servers, 10000);
		PreferenceFragment prefs = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
		HostRun.tapRow(prefs.getView().findViewById(android.R.id.list), prefs.findPreference("prefrence_dms_setting"));
		Activity server = run.next(settings, 10000);
		PreferenceFragment screen = (PreferenceFragment) server.getFragmentManager().findFragmentById(android.R.id.content);

		assertTrue(run.until(() -> HostRun.dialog() != null, 10000));
		// The condition never holds, so the whole second passes.
		run.until(() -> false, 1000); // the start's later state broadcasts
		// Only showing dialogs whose context belongs to this app are counted, and exactly one must
		// remain.
		assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(d -> d.isShowing() && d.getContext().getApplicationContext() == run.host.app).count());
		AlertDialog alert = (AlertDialog) HostRun.dialog();
		assertEquals(server.getString(AppResourceIds.string.activation_alert_dialog_message), shadowOf(alert).getMessage().toString());
		// The server's start/stop switch stays unchecked while the activation alert is up.
		assertFalse(((CheckBoxPreference) screen.findPreference("start_stop_dms_control")).isChecked());

		alert.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// After OK the activity must start finishing. The test then drives pause, stop and destroy
		// through the controller Robolectric keeps in a private shadow field, reached by
		// reflection.
		assertTrue(run.until(server::isFinishing, 5000));
		// the phone then takes the finished screen down
		((ActivityController<?>) ReflectionHelpers.getField(shadowOf(server), "controller")).pause().stop().destroy();
	}
}
