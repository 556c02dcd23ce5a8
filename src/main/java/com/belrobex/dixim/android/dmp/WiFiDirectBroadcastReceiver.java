package com.belrobex.dixim.android.dmp;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;

/**
 * A BroadcastReceiver that notifies of important wifi p2p events.
 */
public class WiFiDirectBroadcastReceiver extends BroadcastReceiver {

	private WiFiDirectActivity activity;
	private WifiDirectHelper p2pHelper;

	/**
	 * @param p2pHelper
	 *            helper that receives the wifi p2p state
	 * @param channel
	 *            Wifi p2p channel
	 */
	public WiFiDirectBroadcastReceiver(WifiDirectHelper p2pHelper, WifiP2pManager.Channel channel) {
		this.p2pHelper = p2pHelper;
	}

	/**
	 * The R.id.M1 fragment must implement PeerListListener. Nothing is requested while no activity
	 * is attached.
	 */
	public void requestPeerList() {
		if (activity != null) {
			WifiP2pManager.PeerListListener peerListListener = (WifiP2pManager.PeerListListener) activity.getSupportFragmentManager().findFragmentById(R.id.M1);
			p2pHelper.requestPeers(peerListListener);
		}
	}

	/**
	 * @param wiFiDirectActivity
	 *            the activity to set
	 */
	void setActivity(WiFiDirectActivity wiFiDirectActivity) {
		this.activity = wiFiDirectActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {

		String action = intent.getAction();

		if (WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// Check to see if Wi-Fi is enabled and notify appropriate activity
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			if (state == WifiP2pManager.WIFI_P2P_STATE_ENABLED) {
				// Wifi P2P is enabled
				p2pHelper.setEnabled(true);
			} else {
				// Wi-Fi P2P is not enabled
				p2pHelper.setEnabled(false);
				if (activity != null) {
					activity.clearDeviceList();
				}
			}

		} else if (WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// request available peers from the wifi p2p manager. This is an
			// asynchronous call and the calling activity is notified with a
			// callback on PeerListListener.onPeersAvailable()
			if (p2pHelper != null) {
				requestPeerList();
			}
		} else if (WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			// Respond to new connection or disconnections
			if (p2pHelper == null) {
				return;
			}
			if (activity == null) {
				return;
			}
			// The connection broadcast is assumed to carry network info. A missing extra would
			// throw here.
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);

			if (networkInfo.isConnected()) {

				// we are connected with the other device, request connection
				// info

				WiFiDirectDetailFragment fragment = (WiFiDirectDetailFragment) activity.getSupportFragmentManager().findFragmentById(R.id.L1);
				p2pHelper.requestConnectionInfo(fragment);
			} else {
				// It's a disconnect
				activity.clearDeviceList();
			}
		} else if (WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// Stored on the helper even while paused, so onResume can still show it in the list
			// fragment.
			p2pHelper.setThisDevice((WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE));

		}
	}
}
