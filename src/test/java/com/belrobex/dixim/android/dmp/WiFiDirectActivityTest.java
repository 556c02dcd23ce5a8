package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.net.wifi.p2p.WifiP2pDevice;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.belrobex.dixim.android.host.ShadowWifiP2pPeers;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 30: the Wi-Fi Direct screen lists the peers that discovery finds. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectActivityTest {

	@Test
	public void discoveryListsThePeersInRange() {
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.NEARBY_WIFI_DEVICES);
		WiFiDirectActivity activity = Robolectric.buildActivity(WiFiDirectActivity.class).setup().get();
		shadowOf(Looper.getMainLooper()).idle();
		ListView list = activity.findViewById(android.R.id.list);
		assertEquals(0, list.getAdapter().getCount());

		WifiP2pDevice tv = new WifiP2pDevice();
		tv.deviceName = "Living room TV";
		tv.deviceAddress = "02:00:00:00:00:01";
		tv.status = WifiP2pDevice.AVAILABLE;
		ShadowWifiP2pPeers.setPeers(tv);
		activity.findViewById(R.id.A1).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(1, list.getAdapter().getCount());
		TextView name = list.getAdapter().getView(0, null, list).findViewById(R.id.p1);
		assertEquals("Living room TV", name.getText().toString());
	}
}
