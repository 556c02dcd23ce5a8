package com.belrobex.dixim.android.host;

import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the Wi-Fi Direct peers around the device: Robolectric's Wi-Fi P2P shadow, plus the peer discovery it
 * leaves out. The host names the peers in range with {@link #setPeers}; discoverPeers succeeds and, as Android does
 * once it has found them, broadcasts WIFI_P2P_PEERS_CHANGED_ACTION; requestPeers and cancelConnect answer on the
 * channel's (main) looper.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {
	private static final List<WifiP2pDevice> peers = new ArrayList<>();

	public static void setPeers(WifiP2pDevice... devices) {
		synchronized (peers) {
			peers.clear();
			peers.addAll(java.util.Arrays.asList(devices));
		}
	}

	private static WifiP2pDeviceList peerList() {
		WifiP2pDeviceList list = new WifiP2pDeviceList();
		synchronized (peers) {
			for (WifiP2pDevice device : peers) {
				ReflectionHelpers.callInstanceMethod(list, "update",
						ReflectionHelpers.ClassParameter.from(WifiP2pDevice.class, new WifiP2pDevice(device)));
			}
		}
		return list;
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		post(() -> {
			if (listener != null) {
				listener.onSuccess();
			}
			Context app = RuntimeEnvironment.getApplication();
			app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
					.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peerList()));
		});
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		WifiP2pDeviceList list = peerList();
		post(() -> listener.onPeersAvailable(list));
	}

	@Implementation
	protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		post(() -> {
			if (listener != null) {
				listener.onSuccess();
			}
		});
	}
}
