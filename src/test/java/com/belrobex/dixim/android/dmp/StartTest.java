package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrobex.dixim.android.host.HostRun;

import org.junit.Test;

/** Jobs 1 and 7: the launcher start, the welcome dialog, the server list and the last server's content. */
public class StartTest extends AppTestBase {
	@Test
	public void welcomeThenServerListThenContent() throws Exception {
		Activity splash = run.launchApp();
		assertTrue(run.until(() -> HostRun.dialog() != null, 20000));
		((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		DmsListActivity list = (DmsListActivity) next(splash);
		assertTrue(run.until(() -> HostRun.rows(list) == 1, 20000));
		assertEquals(run.server.udn, ((DmpDeviceItem) list.getItems().get(0)).getUdn());

		HostRun.tap(list, 0);
		Activity content = next(list);
		assertTrue(content instanceof DmpModeDidlObjectListActivity);
		assertEquals(run.server.udn, DmpProviderHelper.getUdnByName(content.getContentResolver(), "LAST_DMS"));
		assertTrue(run.until(() -> HostRun.rows(content) == 3, 20000)); // Music, Photos, Uploads
	}

	@Test
	public void lastServerOpensAtOnce() throws Exception {
		ContentResolver resolver = run.host.app.getContentResolver();
		DmpProviderHelper.saveUdnForName(resolver, "LAST_DMS", run.server.udn);
		DmpProviderHelper.saveSettingValue(resolver, BootupSplashActivity.DO_NOT_SHOW_WELCOME_MESSAGE, "true");
		Activity splash = run.launchApp();
		Intent[] next = new Intent[1];
		assertTrue(run.until(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, 20000));
		assertEquals(DmpModeDidlObjectListActivity.class.getName(), next[0].getComponent().getClassName());
		assertEquals(run.server.udn, next[0].getStringExtra(DidlObjectListActivity.EXTRA_UDN));
	}
}
