package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TextView;

import com.belrobex.dixim.android.activation.ActivationActivity;
import com.belrobex.dixim.android.activation.ActivationResultCode;
import com.belrobex.dixim.android.definitions.DlnaMetadataKeys;
import com.belrobex.dixim.android.digaservice.ITunerService;
import com.belrobex.dixim.android.digaservice.TunerService;
import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.LicenceServerStandIn;
import com.belrobex.dixim.android.host.RecorderStandIn;
import com.belrobex.dixim.android.host.Upnp;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecorderTest {
	private RecorderStandIn recorder;
	private HostRun run;

	@Before
	public void start() throws Exception {
		recorder = new RecorderStandIn(Files.createTempDirectory("stand-in-recorder").toFile());
		recorder.start();
		run = new HostRun();
		// Both devices must be known, because the tests choose between them or expect both in the
		// lists.
		assertTrue(run.until(() -> DmpHelper.getFriendlyName(recorder.udn) != null && DmpHelper.getFriendlyName(run.server.udn) != null, 120000));
	}

	@After
	public void stop() throws InterruptedException {
		run.stop();
		recorder.stop();
	}

	@Test
	public void onlyTheRecorderIsOfferedAsTargetAndTappingItReturnsIt() throws Exception {
		// Only the recorder may appear as a target. The tapped row's UDN comes back in the result
		// intent with RESULT_OK.
		Activity list = run.host.launch(new Intent(run.host.app, DigaTargetListActivity.class));
		assertTrue(run.until(() -> HostRun.rows(list) > 0, 60000));
		assertEquals(1, HostRun.rows(list));
		HostRun.tap(list, 0);
		assertEquals(Activity.RESULT_OK, shadowOf(list).getResultCode());
		assertEquals(recorder.udn, shadowOf(list).getResultIntent().getStringExtra(DigaTargetListActivity.EXTRA_DIGA_TARGET));
	}

	@Test
	public void aTunerChannelPlaysTheRecordingItsScheduleMakes() throws Exception {
		DmsListActivity servers = (DmsListActivity) run.pastWelcome();
		assertTrue(run.until(() -> HostRun.rows(servers) == 2, 20000));
		// Picks the recorder's row whatever the discovery order: row 0 if the first item's UDN is
		// the recorder's, otherwise row 1.
		HostRun.tap(servers, ((DmpDeviceItem) servers.getItems().get(0)).getUdn().equals(recorder.udn) ? 0 : 1);
		Activity root = run.next(servers, 5000);
		// The second root item must also be loaded, since it is tapped after the Export check.
		assertTrue(run.until(() -> HostRun.rows(root) == 2 && HostRun.list(root).getAdapter().getItem(1) != null, 60000));
		HostRun.tap(root, 0); // Export
		Activity export = run.next(root, 5000);
		assertTrue(run.until(() -> HostRun.rows(export) == 2 && HostRun.list(export).getChildAt(0) != null, 60000));
		// The first exported row is shown with its channel label.
		assertEquals("[BS] BS 101", ((TextView) HostRun.list(export).getChildAt(0).findViewById(AppResources.id.r2)).getText().toString());
		// The tap goes to the root screen again, which is still present after Export was opened
		// from it.
		HostRun.tap(root, 1); // TB0
		Activity tuner = run.next(root, 5000);
		assertTrue(String.valueOf(tuner), tuner instanceof DigaTunerListActivity);
		assertTrue(run.until(() -> HostRun.rows(tuner) == 1 && HostRun.list(tuner).getAdapter().getItem(0) != null, 60000));
		HostRun.tap(tuner, 0);

		Intent[] play = new Intent[1];
		// Starting the channel must create a schedule on the recorder and lead to the video
		// player.
		assertTrue(run.until(() -> (play[0] = shadowOf(tuner).getNextStartedActivity()) != null, 60000));
		String[] schedule = recorder.schedules().values().iterator().next();
		assertEquals(RecorderStandIn.CHANNEL, schedule[0]);
		assertEquals("MHD", schedule[1]);
		assertEquals("com.belrobex.dixim.android.player.VideoPlayerActivity", play[0].getComponent().getClassName());
		assertEquals(recorder.base() + "/media/live.ts", play[0].getStringExtra(DlnaMetadataKeys.keyResourceUrl));

		List<ShadowMediaPlayer> players = new ArrayList<>();
		// The create listener is set before the player screen starts, so the shadow of its player
		// is captured.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
		run.host.launch(play[0]);
		assertTrue("playing", run.until(() -> !players.isEmpty() && players.get(0).getState() == ShadowMediaPlayer.State.STARTED, 10000));
		run.until(() -> false, 3000); // live: no end while the tuner streams
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		assertNull(HostRun.dialog());
	}

	@Test
	public void easyTransferToTheTargetStopsAtTheLicenceRefusal() throws Exception {
		LicenceServerStandIn licence = new LicenceServerStandIn();
		licence.start();
		try {
			// Storing the recorder under "DIGA_TARGET" gives the transfer screen a target without
			// the picker.
			DmpProviderHelper.saveUdnForName(run.host.app.getContentResolver(), "DIGA_TARGET", recorder.udn);
			Activity transfer = run.host.launch(new Intent(run.host.app, DigaDialogActivity.class));
			Intent[] next = new Intent[1];
			assertTrue(run.until(() -> (next[0] = shadowOf(transfer).getNextStartedActivity()) != null, 10000));
			// The activation screen is launched by hand from the intent the transfer screen asked
			// for.
			Activity activation = run.host.launch(next[0]);
			assertTrue(activation instanceof ActivationActivity);
			assertTrue(run.until(() -> HostRun.dialog() != null, 5000));
			((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
			assertTrue(run.until(() -> shadowOf(activation).getResultCode() == ActivationResultCode.ACTIVATION_ERROR, 120000));
			assertEquals(1, licence.requests());

			// Delivers that refusal back to the transfer screen as if returning from activation.
			shadowOf(transfer).receiveResult(next[0], ActivationResultCode.ACTIVATION_ERROR, null);
			run.until(() -> false, 500);
			// The transfer screen must stay open after the refusal.
			assertFalse(transfer.isFinishing());
			assertNull(((DigaDialogActivity) transfer).transferTask); // no wait for the transfer service began
		} finally {
			licence.stop();
		}
	}

	@Test
	public void cancellingDeletesTheSchedulesTheTunerMadeAndOneTheRecorderLostIsForgotten() throws Exception {
		ITunerService tuner = ITunerService.Stub.asInterface(run.host.service(TunerService.class).onBind(new Intent()));
		// The tuner starts from a capability file path in the app's files folder.
		assertTrue(tuner.start(run.host.app.getFileStreamPath("capability.xml").getAbsolutePath()));
		// Creates two schedules. One is deleted behind the tuner's back, and the other must map to
		// the recorded object "REC2".
		String lost = tuner.createRecordSchedule(recorder.udn, RecorderStandIn.CHANNEL, "MS", 1);
		String kept = tuner.createRecordSchedule(recorder.udn, RecorderStandIn.CHANNEL, "MVGA", 1);
		assertEquals("REC2", tuner.browseRecordTasks(recorder.udn, kept).getRecordedCDSObjectID());
		// The schedule is removed straight on the recorder, so the tuner still holds it.
		Upnp.soap(recorder.base() + "/ctl/ScheduledRecording", RecorderStandIn.SRS, "DeleteRecordSchedule", "RecordScheduleID", lost); // deleted elsewhere
		assertNull(tuner.browseRecordTasks(recorder.udn, lost)); // answered 704: the tuner forgets it
		Thread.sleep(300); // the error reaches the tuner on another thread
		// Deleting must succeed for the remaining schedule and leave the recorder with no
		// schedules.
		assertTrue(tuner.deleteRecordSchedule(recorder.udn));
		assertTrue(recorder.schedules().isEmpty());
	}
}
