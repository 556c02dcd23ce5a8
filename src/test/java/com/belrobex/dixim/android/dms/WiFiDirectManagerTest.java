package com.belrobex.dixim.android.dms;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.List;

/** Job 30: the server tells Wi-Fi Direct clients (the group owner's /24) from the others. */
@RunWith(RobolectricTestRunner.class)
public class WiFiDirectManagerTest {

	@Test
	public void aFormedGroupMakesItsSubnetWiFiDirect() throws Exception {
		List<Boolean> states = new ArrayList<>();
		WiFiDirectManager manager = new WiFiDirectManager(RuntimeEnvironment.getApplication(), states::add);
		manager.register();
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = true;
		info.groupOwnerAddress = InetAddress.getByName("192.168.49.1");
		RuntimeEnvironment.getApplication().sendBroadcast(
				new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION).putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info));
		shadowOf(Looper.getMainLooper()).idle();

		assertEquals(List.of(true), states);
		assertTrue(manager.isWifiDirectConnection("192.168.49.23"));
		assertFalse(manager.isWifiDirectConnection("192.168.1.23"));
		manager.unregister();
	}
}
