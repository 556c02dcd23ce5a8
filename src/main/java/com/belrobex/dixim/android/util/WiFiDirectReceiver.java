/*
 * Turns Wi-Fi P2P broadcast intents into calls on abstract callbacks that a subclass implements.
 * The platform calls onReceive, which matches the action against four WifiP2pManager actions,
 * reads that action's extra and passes it to the matching callback. Any other action is ignored.
 * Because the class also implements PeerListListener, a subclass can pass itself when it requests
 * peers and get the list through onPeersAvailable. initialize stores a checker, channel and
 * context for subclasses to use.
 */
package com.belrobex.dixim.android.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;

public abstract class WiFiDirectReceiver extends BroadcastReceiver implements WifiP2pManager.PeerListListener {
	/**
	 * These three fields are set only by initialize and stay null until then; onReceive itself
	 * never reads them.
	 */
	protected Context context = null;
	protected WifiP2pManager.Channel channel = null;
	protected WiFiDirectConnectionChecker checker = null;

	abstract public void onConnectionChanged(NetworkInfo networkInfo);
	abstract public void onPeersAvailable(WifiP2pDeviceList peers);
	abstract public void onPeersChanged();
	abstract public void onStateChanged(int wifiP2pState);
	abstract public void onThisDeviceChanged(WifiP2pDevice wifiP2pDevice);

	public WiFiDirectReceiver() {
		super();
	}

	public void initialize(WiFiDirectConnectionChecker checker, WifiP2pManager.Channel channel, Context context) {
		this.checker = checker;
		this.channel = channel;
		this.context = context;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();

		//Monitor the change of Wi-Fi is Enabled
		if(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION.equals(action)) {
			// -1 is returned when the extra is missing, so onStateChanged must allow for a value
			// that is not a WifiP2pManager state constant.
			int state = intent.getIntExtra(WifiP2pManager.EXTRA_WIFI_STATE, -1);
			this.onStateChanged(state);
		}

		//Monitor the changes of peers
		else if(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION.equals(action)) {
			// No extra is read for this action; the peer list reaches onPeersAvailable only
			// through a separate peer request made with this object as listener.
			this.onPeersChanged();
		}

		//Monitor the change of the status of a connection
		else if(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION.equals(action)) {
			// getParcelableExtra returns null when the extra is absent, so onConnectionChanged can
			// receive null.
			NetworkInfo networkInfo = (NetworkInfo) intent.getParcelableExtra(WifiP2pManager.EXTRA_NETWORK_INFO);
			this.onConnectionChanged(networkInfo);
		}
		//Monitor the change of this device's state
		else if(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION.equals(action)) {
			// As above, a missing extra gives onThisDeviceChanged a null device.
			WifiP2pDevice wifiP2pDevice = (WifiP2pDevice) intent.getParcelableExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE);
			this.onThisDeviceChanged(wifiP2pDevice);
		}
	}
}
