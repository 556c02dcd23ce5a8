/*
 * Starts the app as a user would and follows each route out of the splash screen, either to the
 * server list or straight to content, using the HostRun from AppTestBase. Each test first sets its
 * starting state, such as a stored last server, the welcome flag or a boot marker file. It then
 * waits with run.until for discovery and activity starts, which happen asynchronously.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;

import com.belrobex.dixim.android.host.HostRun;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** Jobs 1 and 7: the launcher start, the welcome dialog and its Wi-Fi hand-off, the abnormal-end notice, the server list
 * with refresh and reset, and the last server's content. */
public class StartTest extends AppTestBase {
	@Test
	public void welcomeThenServerListThenContent() throws Exception {
		DmsListActivity list = (DmsListActivity) run.pastWelcome();
		// Discovery is asynchronous, so up to 20000 is allowed for the single server's row to
		// appear.
		assertTrue(run.until(() -> HostRun.rows(list) == 1, 20000));
		assertEquals(run.server.udn, ((DmpDeviceItem) list.getItems().get(0)).getUdn());
		list.findViewById(AppResources.id.A).performClick(); // refresh: the server stays
		assertTrue(run.until(() -> HostRun.rows(list) == 1, 5000));
		shadowOf(list).clickMenuItem(AppResources.id.i1); // reset: the stored devices go, discovery brings the server back
		assertEquals(0, HostRun.rows(list));
		// After the reset, the provider holds no record of the server's UDN until discovery stores
		// it again.
		assertNull(DmpProviderHelper.getDevice(list.getContentResolver(), run.server.udn));
		assertTrue(run.until(() -> HostRun.rows(list) == 1, 20000));

		HostRun.tap(list, 0);
		Activity content = next(list);
		assertTrue(content instanceof DmpModeDidlObjectListActivity);
		// Opening a server records its UDN under LAST_DMS, the value lastServerOpensAtOnce stores
		// directly.
		assertEquals(run.server.udn, DmpProviderHelper.getUdnByName(content.getContentResolver(), "LAST_DMS"));
		assertTrue(run.until(() -> HostRun.rows(content) == 4, 20000)); // Music, Photos, Uploads, Videos
	}

	@Test
	public void lastServerOpensAtOnce() throws Exception {
		ContentResolver resolver = run.host.app.getContentResolver();
		DmpProviderHelper.saveUdnForName(resolver, "LAST_DMS", run.server.udn);
		DmpProviderHelper.saveSettingValue(resolver, BootupSplashActivity.DO_NOT_SHOW_WELCOME_MESSAGE, "true");
		// The marker file is present at start, and that is what leads to the abnormal-end toast
		// checked below.
		new File(run.host.app.getDir("boot", 0), "oncreate").createNewFile(); // the last run ended without onDestroy
		Activity splash = run.launchApp();
		assertEquals(splash.getString(R.string.abnormal_termination_notice), ShadowToast.getTextOfLatestToast());
		// A one-slot array lets the lambda keep the intent it found, because a lambda cannot
		// assign to a local variable.
		Intent[] next = new Intent[1];
		assertTrue(run.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000));
		assertEquals(DmpModeDidlObjectListActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(run.server.udn, next[0].getStringExtra(DidlObjectListActivity.EXTRA_UDN));
	}

	@Test
	public void wifiSettingsThenSplashWithoutWelcome() throws Exception {
		Activity splash = run.launchApp();
		assertTrue(run.until(() -> HostRun.dialog() != null, 20000));
		((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // Wi-Fi is off
		Activity wifi = next(splash);
		Intent settings = shadowOf(wifi).getNextStartedActivity();
		assertEquals(Settings.ACTION_WIFI_SETTINGS, settings.getAction());
		// A cancelled result from the system Wi-Fi screen still brings the app back, relaunching
		// the splash with the welcome left out.
		shadowOf(wifi).receiveResult(settings, Activity.RESULT_CANCELED, null);
		Activity again = next(wifi);
		assertTrue(again.getIntent().getBooleanExtra(BootupSplashActivity.OMIT_WELCOME_MESSAGE, false));
		// Without the welcome, the relaunched splash goes straight to the server list.
		assertTrue(next(again) instanceof DmsListActivity);
	}
}
