/*
 * Dispatches the four Wi-Fi P2P broadcasts to abstract hooks that a subclass implements: state,
 * peer, connection and this-device changes each get their own hook. Because the class is also a
 * PeerListListener, a subclass can pass itself when it requests peers, and the list then arrives
 * in onPeersAvailable. It must be registered for those four WifiP2pManager actions to receive
 * anything.
 */
package com.belrobex.dixim.android.dms;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * Routes the four Wi-Fi P2P broadcasts to the abstract hooks; a connection change hands on the
 * group's WifiP2pInfo.
 */
public abstract class WiFiDirectReceiver extends BroadcastReceiver implements WifiP2pManager.PeerListListener {

	abstract public void onConnectionChanged(WifiP2pInfo info);
	abstract public void onPeersChanged();
	abstract public void onStateChanged(int wifiP2pState);
	abstract public void onThisDeviceChanged(WifiP2pDevice wifiP2pDevice);

	@Override
	abstract public void onPeersAvailable(WifiP2pDeviceList peers);

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// When the intent lacks the state extra, -1 is passed on, so implementations must cope
			// with a value that is neither enabled nor disabled.
			this.onStateChanged(intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1));
		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			this.onPeersChanged();
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			WifiP2pInfo info = (WifiP2pInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO);
			// A connection broadcast without the info extra is dropped rather than passed on as
			// null.
			if (info != null) {
				this.onConnectionChanged(info);
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// Unlike the connection case, the device extra is passed on without a null check.
			this.onThisDeviceChanged((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));
		}
	}
}
