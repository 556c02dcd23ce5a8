/*
 * Drives three download-related screens in the app under test. A protected tune's Download entry
 * leads to the activation screen, and a refused activation leaves the secure download queue empty.
 * The download-folder setting, with a single storage, hides both folder preferences and shows no
 * dialog. The moved-contents list opens on its uploads container, shows a notice and finishes once
 * the notice is confirmed. The first test runs its own server and stops it in a finally block, so
 * a failing assertion still releases it.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.AbsListView;

import com.belrobex.dixim.android.activation.ActivationActivity;
import com.belrobex.dixim.android.activation.ActivationResultCode;
import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.host.MediaServerStandIn;
import com.belrobex.dixim.android.securedownloader.SecureDownloadService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import org.junit.Test;
import org.w3c.dom.Element;

import java.nio.file.Files;

/** Secure download (move) up to the licence refusal, the download-folder setting and the moved-contents list. */
public class DownloadScreensTest extends AppTestBase {
	/** A server whose sample tune is offered as a DTCP move (a protected item). */
	static class ProtectedServer extends MediaServerStandIn {
		/**
		 * Each instance serves its content from its own newly created temporary folder.
		 */
		ProtectedServer() throws Exception {
			super(Files.createTempDirectory("stand-in-protected").toFile());
		}

		@Override
		protected synchronized String[] action(String service, String action, Element args) throws Exception {
			String[] r = super.action(service, action, args);
			// The length test keeps r[1] in range for replies with fewer than two entries.
			if (r.length > 1 && r[0].equals("Result")) {
				// Rewrites the plain WAV protocol info into a DTCP move with a different flags
				// value, so the same tune is listed as protected. Replies without that exact text
				// pass through unchanged.
				r[1] = r[1].replace("audio/wav:DLNA.ORG_OP=01;DLNA.ORG_FLAGS=015", "application/x-dtcp1;CONTENTFORMAT=audio/wav:"
						+ "DLNA.ORG_PN=DTCP_MPEG_TS_JP_AAC_T;DLNA.ORG_OP=01;DLNA.ORG_FLAGS=017");
			}
			return r;
		}
	}

	@Test
	public void aProtectedItemFromTheWheelAsksForActivationAndTheRefusalQueuesNothing() throws Exception {
		ProtectedServer server = new ProtectedServer();
		server.start();
		try {
			// Waits up to 15 s until the control point knows the new device as a media server,
			// because browsing it before then would find no device.
			assertTrue(run.until(() -> DmpHelper.isDms(server.udn), 15000));
			shadowOf(run.host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
			// Opens the Music container "1" of this server directly, without going through the
			// server list.
			Activity music = open(DmpModeDidlObjectListActivity.class,
					new Intent().putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, server.udn).putExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID, "1"), 1);
			// the action wheel of the tune, chosen with the keys (held Enter shows it focusable)
			AbsListView list = HostRun.list(music);
			music.onKeyDown(KeyEvent.KEYCODE_ENTER, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			// A true return means the long press was consumed, and the wheel is expected next.
			assertTrue(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0));
			assertTrue(run.until(() -> HostRun.dialog() != null, 5000));
			// The Download entry is looked up by its drawable resource id, which the wheel uses as
			// the entry's view id.
			android.view.View download = HostRun.dialog().findViewById(AppResources.drawable.ic_download_multi);
			download.requestFocus();
			download.performClick();

			// A one-element array lets the lambda store the intent it polls for, since a lambda
			// can only capture effectively final locals.
			Intent[] next = new Intent[1];
			// getNextStartedActivity removes the entry it returns, so the assignment keeps the
			// intent for the checks that follow.
			assertTrue(run.until(() -> (next[0] = shadowOf(music).getNextStartedActivity()) != null, 5000));
			assertEquals(ActivationActivity.class.getName(), next[0].getComponent().getClassName());
			// what the activation screen answers when the licence server refuses (see ActivationTest)
			shadowOf(music).receiveResult(next[0], ActivationResultCode.ACTIVATION_ERROR, null);
			// The condition never holds, so this only lets 500 ms pass while the result is
			// handled.
			run.until(() -> false, 500);
			// The refusal must leave no item in the secure download queue.
			assertEquals(0, run.host.service(SecureDownloadService.class).getProgressItemListSize());
			// No further screen may be started after the refusal.
			assertNull(shadowOf(music).getNextStartedActivity());
			assertNull(HostRun.dialog()); // no resource chooser
		} finally {
			server.stop();
		}
	}

	@Test
	public void withOneStorageTheFolderSettingOffersNoChoiceAndNoError() throws Exception {
		shadowOf(run.host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		Activity setting = run.host.launch(new Intent(run.host.app, DownloadDirSettingActivity.class));
		DownloadDirSettingActivity.DownloadDirSettingPreferenceFragment fragment = (DownloadDirSettingActivity.DownloadDirSettingPreferenceFragment)
				setting.getFragmentManager().findFragmentById(android.R.id.content);
		// A null lookup for both keys means the fragment removed both folder choices when it found
		// only one storage.
		assertNull(fragment.findPreference(DownloadDirPreferences.PREFERENCE_DOWNLOAD_DIR_SETTING_NON_SECURE));
		assertNull(fragment.findPreference(DownloadDirPreferences.PREFERENCE_DOWNLOAD_DIR_SETTING_SECURE));
		// No error dialog may appear either.
		assertNull(HostRun.dialog());
	}

	@Test
	public void theMovedContentsListOpensOnTheUploadsAndEndsWhenTheLocalServerHasNoDeviceKey() throws Exception {
		Activity moved = run.host.launch(new Intent(run.host.app, MoveContentsListActivity.class));
		// The activity's own intent already names the uploads container as its bookmark container.
		assertEquals(MoveContentsListActivity.uploadedContainerId, moved.getIntent().getStringExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID));
		assertTrue(run.until(() -> HostRun.dialog() != null, 5000));
		AlertDialog notice = (AlertDialog) HostRun.dialog();
		assertEquals(moved.getString(PAppResources.string.I), shadowOf(notice).getMessage().toString());
		assertEquals(6, ((MoveContentsListActivity) moved).getDmsState()); // stopped: not started without a key
		// Confirming the notice is what ends the screen, checked after a 500 ms pause.
		notice.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		run.until(() -> false, 500);
		assertTrue(moved.isFinishing());
	}
}
