/*
 * Runs one upload end to end without AppTestBase. Each test starts its own media server in a
 * temporary folder and its own AndroidHost, then waits until the control point knows the server as
 * a DMS. The test walks the share activity, the server picker, the UploadService queue and the
 * progress screen. It then confirms the file with a Browse of the server's container "3". tearDown
 * destroys the device manager service first and stops the server after it.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.host.MediaServerStandIn;
import com.belrobex.dixim.android.upnp.controlpoint.DeviceManagerService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Job 31: a file shared in through the share sheet is uploaded to the stand-in server, step by step. */
@RunWith(RobolectricTestRunner.class)
public class UploadTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MediaServerStandIn server;
	private AndroidHost host;

	@Before
	public void setUp() throws Exception {
		server = new MediaServerStandIn(folder.newFolder("server"));
		server.start();
		host = new AndroidHost();
		// Tests browse and pick this server, so the host must know it as a DMS first; the wait
		// allows up to 10000.
		assertTrue(host.idleUntil(() -> DmpHelper.isDms(server.udn), 10000));
	}

	@After
	public void tearDown() {
		// The service is destroyed before the server is stopped, and each test builds a new pair
		// in setUp.
		host.service(DeviceManagerService.class).onDestroy();
		server.stop();
	}

	/** The server's "Uploads" container, as the app's control point browses it. */
	private String uploads() throws Exception {
		// Browse results arrive through a callback, so they are collected in a thread-safe list.
		List<BrowseResponseEvent> events = new CopyOnWriteArrayList<>();
		// Browses container "3" with filter "*", from index 0, for up to 10 entries; only the
		// first response's XML is returned.
		DmpHelper.browse(new BrowseRequestInfo(server.udn, "3", "*", 0, 10, ""), events::add, new ArrayList<>());
		assertTrue(host.idleUntil(() -> !events.isEmpty(), 5000));
		return events.get(0).getXml();
	}

	@Test
	public void aSharedFileIsUploadedThroughTheChosenServer() throws Exception {
		File photo = folder.newFile("shared.png");
		// The copy comes from photo.png in the server's folder, so the upload sends a real image's
		// bytes.
		Files.copy(new File(folder.getRoot(), "server/photo.png").toPath(), photo.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
		Intent send = new Intent(Intent.ACTION_SEND).setClass(host.app, ShareReceiveUploadActivity.class).setType("image/png")
				.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		Activity share = host.launch(send);
		ShadowActivity.IntentForResult pick = shadowOf(share).getNextStartedActivityForResult();
		assertNotNull(pick); // no saved target server: the user picks one
		UploadDmsListActivity list = (UploadDmsListActivity) host.launch(pick.intent);
		assertTrue(host.idleUntil(() -> list.getItems().size() == 1, 5000));
		// Activating position 0 picks the only listed server. Its result is then passed back to
		// the share activity by hand, because Robolectric does not route results between
		// activities.
		list.onItemActivated(null, null, 0, 0);
		shadowOf(share).receiveResult(pick.intent, shadowOf(list).getResultCode(), shadowOf(list).getResultIntent());

		UploadService service = host.service(UploadService.class);
		assertEquals(1, service.getProgressItemListSize());
		UploadProgressActivity progress = (UploadProgressActivity) host.launch(new Intent(host.app, UploadProgressActivity.class));
		assertEquals(0, progress.items3.get(0).getProgressPercent());
		// the bytes go on a worker thread; the item leaves the list only when the main thread runs the task's end
		for (int i = 0; i < 400 && service.getProgressItem(0).getCurrentSize() < photo.length(); i++) {
			// Sleeps 50 ms per round, for at most 400 rounds (about 20 seconds), until the item's
			// transferred size reaches the file's length.
			Thread.sleep(50);
		}
		// Called directly rather than left to its timer, so the percentage is read as soon as the
		// bytes are done.
		progress.refreshActiveItem(); // the list's one-second refresh
		assertEquals(100, progress.items3.get(0).getProgressPercent());
		assertTrue(host.idleUntil(() -> service.getProgressItemListSize() == 0, 5000));
		host.idle();
		assertEquals(0, progress.getItems().size()); // the update broadcast reloaded the list
		assertTrue(uploads().contains("shared.png"));
	}
}
