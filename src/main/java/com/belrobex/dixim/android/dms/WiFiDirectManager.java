/*
 * Tracks whether this device belongs to a Wi-Fi Direct group and the group owner's address,
 * reporting connect and disconnect to a listener. register() subscribes a receiver to four P2P
 * broadcasts and also asks the manager once for the current connection info. Connection broadcasts
 * set or clear hostAddress and notify the listener, and a disabled-P2P broadcast clears it too.
 * isWifiDirectConnection then compares a client address against that owner address, and
 * unregister() undoes the registration.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;

import com.belrobex.dixim.android.util.BroadcastIntentUtil;

public class WiFiDirectManager {
	public static final String TAG = "wifidirect";

	private WifiP2pManager manager = null;

	private final IntentFilter intentFilter = new IntentFilter();
	private WifiP2pManager.Channel channel = null;
	private Context context = null;
	private WiFiDirectReceiver receiver = null;

	private String hostAddress;

	/**
	 * Only state and connection changes act here; the peer and device callbacks do nothing.
	 */
	private WiFiDirectReceiver wifiReceiver = new WiFiDirectReceiver() {
		@Override
		public void onPeersChanged() {
		}

		@Override
		public void onStateChanged(int state) {
			if (state == WifiP2pManager.WIFI_P2P_STATE_DISABLED) {
				hostAddress = null;
				listener.stateChange(false);
			}
		}

		@Override
		public void onThisDeviceChanged(WifiP2pDevice device) {
		}

		@Override
		public void onConnectionChanged(WifiP2pInfo info) {
			// A formed group with a known owner address counts as connected; anything else clears
			// the address and reports disconnected.
			if (info.groupFormed && info.groupOwnerAddress != null) {
				hostAddress = info.groupOwnerAddress.getHostAddress();
				listener.stateChange(true);
			} else {
				hostAddress = null;
				listener.stateChange(false);
			}
		}

		@Override
		public void onPeersAvailable(WifiP2pDeviceList peers) {
		}
	};

	private ConectionStateListener listener;

	public WiFiDirectManager(Context context, ConectionStateListener listener) {
		this.context = context;
		this.listener = listener;

		// Indicates a change in the Wi-Fi P2P status.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);

		// Indicates a change in the list of available peers.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);

		// Indicates the state of Wi-Fi P2P connectivity has changed.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);

		// Indicates this device's details have changed.
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// The channel is bound to the main looper, so connection-info callbacks are delivered on
		// the main thread.
		channel = manager.initialize(context, context.getMainLooper(), null);
	}
	/**
	 * {@code BroadcastReceiver} が対象となる {@code Intent} をブロードキャストした時にコールされるメソッドを登録する.
	 * @param wifiReceiver 受信するレシーバ
	 */
	private void register(WiFiDirectReceiver wifiReceiver) {
		// Kept so unregister() knows whether a receiver was registered.
		this.receiver = wifiReceiver;

		// レシーバを登録
		BroadcastIntentUtil.registerReceiverExported(context, wifiReceiver, intentFilter);
	}

	/**
	 * Wi-Fi Direct の接続情報要求
	 * @param listener 接続情報取得時のリスナ
	 */
	private void requestConnectionInfo(WifiP2pManager.ConnectionInfoListener listener) {
		this.manager.requestConnectionInfo(this.channel, listener);
	}

	public boolean isWifiDirectConnection(String client) {
		// Without a group owner address nothing counts as a Wi-Fi Direct connection.
		if (this.hostAddress == null) {
			return false;
		}

		// A null client is treated as connected whenever a group owner address is known.
		if (client == null && this.hostAddress != null) {
			return true;
		}

		// MEMO クラスCネットワークの場合を想定（最後のオクテットを除いて比較）
		String hostSubnet = this.hostAddress.substring(0, this.hostAddress.lastIndexOf('.'));
		String clientSubnet = client.substring(0, client.lastIndexOf('.'));
		if (hostSubnet.equals(clientSubnet)) {
			return true;
		}
		return false;
	}

	public void unregister() {
		// Does nothing when register() was never called on this instance.
		if (receiver != null) {
			context.unregisterReceiver(receiver);
		}
	}

	public void register() {
		register(wifiReceiver);
		requestConnectionInfo(new WifiP2pManager.ConnectionInfoListener() {
			/**
			 * Wi-Fi Direct の接続情報取得時のコールバック.
			 * @param info 接続情報
			 */
			@Override
			public void onConnectionInfoAvailable(WifiP2pInfo info) {
				// Unlike the broadcast path, this initial query only sets the address; it neither
				// checks groupFormed nor notifies the listener.
				if (info.groupOwnerAddress != null) {
			        hostAddress = info.groupOwnerAddress.getHostAddress();
			    }
			}
		});
	}

	public interface ConectionStateListener {
		public void stateChange(boolean isConnect);
	}
}
