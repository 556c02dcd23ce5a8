/*
 * Robolectric tests of the activation screens. Each test launches an activity whose device key is
 * the private data directory, drives the agreement and wait dialogs, and checks the result code
 * against a LicenceServerStandIn that is started before and stopped after each test. Main-looper
 * idling lets results the activity posts be applied, and Thread.sleep gives the request time to
 * reach the server and come back.
 */
package com.belrobex.dixim.android.activation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.provider.Settings;
import android.widget.TextView;

import com.belrobex.dixim.android.host.LicenceServerStandIn;
import com.belrobex.dixim.android.util.EnvironmentUtil;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ActivationTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * The directory passed as EXTRA_DEVICE_KEY; the first test looks under it for a db_post file
	 * to confirm nothing was written.
	 */
	private final String home = EnvironmentUtil.getPrivateDataHome(app, EnvironmentUtil.ACTIVATE_DATA_HOME.DMP);
	private final LicenceServerStandIn server = new LicenceServerStandIn();

	@Before
	public void start() throws Exception {
		// a phone has an Android ID, from which the request's HWID is made
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "5a3c9e1f00b27d64");
		// Started before every test, so each one begins with a server that has counted no
		// requests.
		server.start();
	}

	@After
	public void stop() {
		server.stop();
	}

	private Intent withKey(Class<? extends Activity> screen) {
		// Every screen gets the same intent shape; only the target class differs.
		return new Intent(app, screen).putExtra(ActivationActivity.EXTRA_DEVICE_KEY, home);
	}

	@Test
	public void agreeingAsksTheLicenceServerWhichRefusesAndNoKeyIsMade() throws Exception {
		ActivationActivity activity = Robolectric.buildActivity(ActivationActivity.class, withKey(ActivationActivity.class)).setup().get();
		// 100 ms of main-looper time lets the agreement dialog appear before it is read as the
		// latest dialog.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// Polls for up to 300 × 50 ms = 15 s, idling the main looper each round so that the result
		// posted after the server's answer is applied.
		for (int i = 0; i < 300 && shadowOf(activity).getResultCode() != ActivationResultCode.ACTIVATION_ERROR; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(ActivationResultCode.ACTIVATION_ERROR, shadowOf(activity).getResultCode());
		assertEquals(1, server.requests());
		TextView detail = ShadowDialog.getLatestDialog().findViewById(R.id.text_detail_exceeded_activation_dialog);
		// The detail text carries the server's refusal code in hex as Integer.toHexString prints
		// it, in lower case with no 0x prefix.
		assertTrue(detail.getText().toString().contains("Error code: " + Integer.toHexString(LicenceServerStandIn.REFUSAL)));
		// A refused activation leaves no db_post file in the key directory.
		assertFalse(new File(home, "db_post").exists());
	}

	@Test
	public void cancellingTheWaitClosesTheScreenAndItsLateResultIsDropped() throws Exception {
		ActivityController<ActivationActivity> controller = Robolectric.buildActivity(ActivationActivity.class, withKey(ActivationActivity.class)).setup();
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Idling first lets the wait dialog open, so the dialog cancelled next is the wait and not
		// the agreement.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowDialog.getLatestDialog().cancel(); // back on the wait
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(controller.get().isFinishing());
		controller.pause().stop();

		// Waits until the request has reached the server, so the refusal is really on its way when
		// the checks below start.
		for (int i = 0; i < 300 && server.requests() == 0; i++) {
			Thread.sleep(50);
		}
		for (int i = 0; i < 60; i++) { // the refusal comes back to the closed screen
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
			// The check runs every round for 3 s, so a late result set at any point is caught;
			// RESULT_CANCELED is the default an activity keeps when nothing sets another code.
			assertEquals(Activity.RESULT_CANCELED, shadowOf(controller.get()).getResultCode());
		}
	}

	@Test
	public void theStateScreensReportNotActivated() {
		Activity state = Robolectric.buildActivity(ActivationStateActivity.class, withKey(ActivationStateActivity.class)).setup().get();
		assertEquals(app.getString(R.string.not_activation),
				((TextView) state.findViewById(R.id.activation_state)).getText().toString());

		Activity query = Robolectric.buildActivity(GetActivationStateActivity.class, withKey(GetActivationStateActivity.class)).setup().get();
		// With no activation on record, the query screen finishes during setup and reports
		// RESULT_CANCELED.
		assertEquals(Activity.RESULT_CANCELED, shadowOf(query).getResultCode());
		assertTrue(query.isFinishing());
	}
}
