/*
 * Runs the UPnP control point against a local MediaServerStandIn and MediaRendererStandIn under
 * Robolectric. setUp starts both devices and registers a receiver for DeviceManagerService's join
 * and leave broadcasts. It then creates the AndroidHost, which brings that service up, and waits
 * until both devices have joined. Tests call the static DmpHelper to browse, drive the renderer
 * and upload to the server, waiting for listener callbacks with host.idleUntil. tearDown destroys
 * the service and then stops both devices, so each test starts with new ones.
 */
package com.belrobex.dixim.android.upnp.controlpoint;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.belrobex.dixim.android.host.AndroidHost;
import com.belrobex.dixim.android.host.MediaRendererStandIn;
import com.belrobex.dixim.android.host.MediaServerStandIn;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ConnectionErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MediaChangeEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.MetadataEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.PositionEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceActionEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceErrorEvent;
import com.belrobex.dixim.android.upnp.controlpoint.helper.ServiceEventListener;
import com.belrobex.dixim.android.upnp.controlpoint.helper.TransferListener;
import com.belrobex.dixim.android.util.BrowseRequestInfo;
import com.belrobex.dixim.android.util.BrowseResponseEvent;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.ErrorType;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;

@RunWith(RobolectricTestRunner.class)
public class DeviceManagerServiceTest {
	@Rule
	public TemporaryFolder folder = new TemporaryFolder();
	private MediaServerStandIn server;
	private MediaRendererStandIn renderer;
	private AndroidHost host;
	/**
	 * These are sets, so a device announced more than once is recorded once. Being copy-on-write,
	 * they can be read by polling lambdas while entries are added.
	 */
	private final Set<String> joined = new CopyOnWriteArraySet<>();
	private final Set<String> left = new CopyOnWriteArraySet<>();

	@Before
	public void setUp() throws Exception {
		server = new MediaServerStandIn(folder.newFolder("media"));
		server.start();
		renderer = new MediaRendererStandIn();
		renderer.start();
		IntentFilter filter = new IntentFilter(DeviceManagerService.ACTION_JOIN);
		filter.addAction(DeviceManagerService.ACTION_LEAVE);
		// The action alone picks the set: anything other than JOIN counts as a leave, and the
		// filter admits only ACTION_LEAVE besides it.
		RuntimeEnvironment.getApplication().registerReceiver(new BroadcastReceiver() { // before discovery starts
			@Override
			public void onReceive(Context context, Intent intent) {
				(intent.getAction().equals(DeviceManagerService.ACTION_JOIN) ? joined : left).add(intent.getStringExtra(DeviceManagerService.EXTRA_UDN));
			}
		}, filter);
		host = new AndroidHost(); // creates DeviceManagerService as Android would on bind
		// Waits up to 10 s for both UDNs, so no test body runs before DmpHelper knows both
		// devices.
		assertTrue(host.idleUntil(() -> joined.contains(server.udn) && joined.contains(renderer.udn), 10000));
	}

	@After
	public void tearDown() {
		// Ends the service the host created; setUp builds a new host, service and devices for
		// every test.
		host.service(DeviceManagerService.class).onDestroy();
		server.stop();
		renderer.stop();
	}

	@Test
	public void standInServerAndRendererJoinAndLeave() throws Exception {
		// Discovery has written a capability.xml into the app's files directory.
		assertTrue(host.app.getFileStreamPath("capability.xml").isFile());
		assertTrue(DmpHelper.isDms(server.udn));
		assertTrue(DmpHelper.isDmr(renderer.udn));
		// Device info comes from the server's description, and includes a vendor field looked up
		// under its namespace prefix.
		assertEquals("Panasonic", DmpHelper.getDeviceInfo(server.udn).get("manufacturer"));
		assertNotNull(DmpHelper.getDeviceInfo(server.udn).get("pcatvstb:X_DMSCAP"));
		// Stopping the server must lead to a LEAVE broadcast and must drop its friendly name from
		// DmpHelper.
		server.stop();
		assertTrue(host.idleUntil(() -> left.contains(server.udn), 5000));
		assertTrue(!DmpHelper.hasFriendlyName(server.udn));
	}

	/**
	 * Browses up to 10 children from index 0, with filter * and an empty sort; a request id of 0
	 * means the request was not accepted. Returns the first response, which arrives through the
	 * listener while the host idles.
	 */
	private BrowseResponseEvent browse(String objectId) throws Exception {
		List<BrowseResponseEvent> events = new CopyOnWriteArrayList<>();
		int id = DmpHelper.browse(new BrowseRequestInfo(server.udn, objectId, "*", 0, 10, ""), events::add, new ArrayList<>());
		assertTrue(id != 0);
		assertTrue(host.idleUntil(() -> !events.isEmpty(), 5000));
		return events.get(0);
	}

	/**
	 * Builds a DidlObjectInfo for the i-th object of a browse answer, passing the index twice and
	 * looking up vendor flags by the answering server's UDN.
	 */
	private static DidlObjectInfo info(BrowseResponseEvent e, int i) {
		String udn = e.getRequestedInfo().getUdn();
		return new DidlObjectInfo(udn, e.getXml(), i, i, DmpHelper.getContentSummary(e.getXml(), i), DmpHelper.hasVendorCapability(udn),
				DmpHelper.hasModelPrefixC01AS(udn));
	}

	@Test
	@Config(sdk = 25) // below API 33 only the app itself keeps its broadcasts in
	public void joinsAreBroadcastToThisAppAloneOnOlderPhones() {
		int joins = 0;
		for (Intent sent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
			if (DeviceManagerService.ACTION_JOIN.equals(sent.getAction())) {
				// Every JOIN intent must be limited to this app's package.
				assertEquals(RuntimeEnvironment.getApplication().getPackageName(), sent.getPackage());
				joins++;
			}
		}
		// At least two JOINs, because both devices joined in setUp.
		assertTrue(joins >= 2);
	}

	@Test
	public void browseOfTheRootAnswersItsObjectsThroughTheListener() throws Exception {
		BrowseResponseEvent e = browse("0");
		assertEquals(ErrorType.NONE, e.getErrorType());
		// The server's root holds four containers, and the one at index 2 is a plain
		// object.container.
		assertEquals(4, e.getNumberReturned());
		assertEquals("Music", info(e, 0).getTitle());
		assertEquals("object.container", info(e, 2).getUpnpClass());
		// Container 1 holds the tune, whose resource is served under /media.
		DidlObjectInfo tune = info(browse("1"), 0);
		assertEquals("Sample tune", tune.getTitle());
		assertTrue(tune.getResourceUrl().endsWith("/media/tune.wav"));
		assertEquals("audio/wav", tune.getContentFormat());
	}

	@Test
	public void browseOfAMissingObjectAnswersASoapError() throws Exception {
		// An unknown object id comes back as a SOAP fault, not as a connection error.
		assertEquals(ErrorType.SOAP, browse("no-such-object").getErrorType());
	}

	@Test
	public void playOnTheRendererChangesItsTransportState() throws Exception {
		List<Object> answers = new CopyOnWriteArrayList<>();
		// Each callback records only an error type, so the size of answers counts how many actions
		// have been answered.
		ServiceEventListener listener = new ServiceEventListener() {
			public void onConnectionError(ConnectionErrorEvent e) { answers.add(e.getErrorType()); }
			public void onServiceError(ServiceErrorEvent e) { answers.add(e.getErrorType()); }
			public void onServiceAction(ServiceActionEvent e) { answers.add(e.getErrorType()); }
			public void onPositionEvent(PositionEvent e) { answers.add(e.getErrorType()); }
			public void onMetadataEvent(MetadataEvent e) { answers.add(e.getErrorType()); }
		};
		List<String> states = new CopyOnWriteArrayList<>();
		// This listener gets the renderer's AVT events, and their text carries the transport
		// state.
		DmpHelper.addListener(e -> states.add(e.getText()));
		BrowseResponseEvent music = browse("1");
		// The renderer is chosen and its AVT events subscribed before setMedia. setMedia and then
		// play are each awaited, so the two actions reach the renderer in that order.
		assertTrue(DmpHelper.setDmr(renderer.udn));
		assertTrue(DmpHelper.subscribeAvtEvent());
		assertTrue(DmpHelper.isSupported(renderer.udn, music.getXml(), 0));
		assertTrue(DmpHelper.setMedia(music.getXml(), 0, listener) != 0);
		assertTrue(host.idleUntil(() -> answers.size() == 1, 5000));
		assertTrue(DmpHelper.play(listener) != 0);
		assertTrue(host.idleUntil(() -> answers.size() == 2, 5000));
		assertEquals(List.of(ErrorType.NONE, ErrorType.NONE), answers);
		assertEquals("PLAYING", renderer.transportState());
		assertTrue(renderer.currentUri().endsWith("/media/tune.wav"));
		assertTrue(host.idleUntil(() -> states.contains("PLAYING"), 5000)); // the renderer's AVT event
	}

	@Test
	public void uploadToTheServerCompletesAndTheServerListsTheFile() throws Exception {
		List<MediaChangeEvent> changes = new CopyOnWriteArrayList<>();
		DmpHelper.setCdsEventListener(changes::add);
		assertTrue(DmpHelper.subscribeCdsEvents(server.udn));
		File photo = folder.newFile("upload.png");
		Files.write(photo.toPath(), new byte[] { (byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10 });
		List<TransferListener.TransferState> states = new CopyOnWriteArrayList<>();
		long[] sent = { 0 };
		assertTrue(DmpHelper.setDmsOnUploader(server.udn) != 0);
		// States go to one listener and byte progress to another; sent keeps the last byte count,
		// which must equal the eight bytes written.
		int id = DmpHelper.upload(photo.getPath(), "PNG_LRG", states::add, (bytes, total) -> sent[0] = bytes);
		assertTrue(id != 0);
		assertTrue(host.idleUntil(() -> states.contains(TransferListener.TransferState.COMPLETED), 5000));
		assertEquals(8, sent[0]);
		assertEquals("upload.png", info(browse("3"), 0).getTitle());
		// Waits for a change event that has a previous URI. The last event must then hold the
		// server's UDN as its current URI and the server's systemUpdateId, as text, as its next
		// URI.
		assertTrue(host.idleUntil(() -> changes.stream().anyMatch(c -> c.getPreviousUri() != null), 5000));
		assertEquals(server.udn, changes.get(changes.size() - 1).getCurrentUri());
		assertEquals(String.valueOf(server.systemUpdateId()), changes.get(changes.size() - 1).getNextUri());
		// Frees the upload request by its id once the checks are done.
		DmpHelper.clearUploadRequest(id);
	}
}
