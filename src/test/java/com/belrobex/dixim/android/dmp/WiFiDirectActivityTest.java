package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.host.HostRun;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 30: the Wi-Fi Direct screen, opened from the server list, finds the peer in range and connects to it. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectActivityTest {
	private HostRun run;

	@After
	public void stopHost() throws InterruptedException {
		run.stop();
	}

	/** From the app's start: the welcome dialog, the server list, its drawer's Wi-Fi Direct item, then a search. */
	public static ListView searchFromTheStart(HostRun run) throws Exception {
		shadowOf(run.host.app).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		Activity servers = run.pastWelcome();
		HostRun.tapRow(servers.findViewById(AppResources.id.drawer_list), PAppResources.id.O2);
		Activity screen = run.next(servers, 10000);
		ListView peers = screen.findViewById(android.R.id.list);
		assertTrue(run.until(() -> true, 100) && peers.getAdapter().isEmpty());
		screen.findViewById(R.id.A1).performClick();
		assertTrue(run.until(() -> peers.getAdapter().getCount() == 1, 5000));
		return peers;
	}

	/** The status label of the peer's row. */
	public static String status(ListView peers) {
		View row = peers.getAdapter().getView(0, null, peers);
		return ((TextView) row.findViewById(R.id.o1)).getText().toString();
	}

	@Test
	public void theFoundPeerIsListedAndATapConnectsIt() throws Exception {
		run = new HostRun();
		ListView peers = searchFromTheStart(run);
		assertEquals(Build.MODEL, ((TextView) peers.getRootView().findViewById(R.id.R2)).getText().toString()); // the phone's own
		TextView name = peers.getAdapter().getView(0, null, peers).findViewById(R.id.p1);
		assertEquals("Living room TV", name.getText().toString());
		assertEquals(peers.getContext().getString(R.string.b), status(peers));

		peers.performItemClick(null, 0, 0);
		assertTrue(run.until(() -> peers.getContext().getString(R.string.d).equals(status(peers)), 5000));
	}
}
