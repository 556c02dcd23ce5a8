/*
 * Drives DTCP registration end to end under Robolectric. It binds the remote-access register
 * service through AndroidHost and checks that dtcpInit is refused, then runs a RegistrationTask
 * until it finishes. The task's result is then handed to RegistrationDialogs.createDialog to check
 * the error dialog. The static request counter on LocalRegistrationService links the task to the
 * server side, so it is reset before the task runs.
 */
package com.belrobex.dixim.android.remoteaccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.dmp.dtcpplus.RegistrationDialogs;
import com.belrobex.dixim.android.dmp.dtcpplus.RegistrationTask;
import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.util.MessageDialogFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DtcpRegistrationTest {
	@Test
	public void registrationStopsAtTheRefusedDtcpInitAndExplainsIt() throws Exception {
		AndroidHost host = new AndroidHost();
		IDtcpRemoteAccessRegister register = IDtcpRemoteAccessRegister.Stub.asInterface(
				host.service(DtcpRemoteAccessRegisterService.class).onBind(new Intent()));
		assertFalse(register.dtcpInit()); // no device key: refused, and again on a second try
		assertFalse(register.dtcpInit());

		// The counter is static, so it keeps counts from earlier runs in the same JVM; without
		// this reset the check of exactly one request below could fail.
		LocalRegistrationService.requests = 0;
		RegistrationTask task = RegistrationTask.createRegisterTask(host.app, "app", "key", "user", "phone", 1);
		task.execute();
		// idleUntil lets the host process queued work until the status reaches FINISHED or 15000
		// ms pass, so the task.get() that follows already has its result.
		host.idleUntil(() -> task.getStatus() == AsyncTask.Status.FINISHED, 15000);
		RegistrationTask.RegistrationResult result = task.get();
		assertEquals(RegistrationTask.RegistrationResult.STATUS_INIT_FAILED, result.status);
		assertEquals(1, LocalRegistrationService.requests); // prepared on the registration server, never registered

		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		// The dialog takes its title from the third argument, puts the error line in view P2 and
		// puts the hint in view J1.
		MessageDialogFragment dialog = RegistrationDialogs.createDialog(activity, result, "DTCP+");
		assertEquals("DTCP+", dialog.mTitle);
		assertEquals("Secure playback could not start (LR3)",
				((TextView) dialog.mContentView.findViewById(AppResources.id.P2)).getText().toString());
		assertEquals(activity.getString(AppResources.string.registration_init_error_hint),
				((TextView) dialog.mContentView.findViewById(AppResources.id.J1)).getText().toString());
	}
}
