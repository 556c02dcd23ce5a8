/*
 * Gathers a WifiP2pManager, its channel and a broadcast receiver for the four Wi-Fi P2P actions,
 * so callers can run discovery, connection and group calls without holding the channel themselves.
 * register fetches the manager, opens a channel on the main looper and registers the receiver;
 * each pass-through method then forwards to the manager with whatever channel is stored at that
 * moment. setThisDevice records the local device and pushes it to an optional DeviceListener.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.IntentFilter;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.Channel;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.net.wifi.p2p.WifiP2pManager.ConnectionInfoListener;
import android.net.wifi.p2p.WifiP2pManager.PeerListListener;
import android.os.Looper;

import com.belrobex.dixim.android.util.BroadcastIntentUtil;

/**
 * Wraps WifiP2pManager around one channel, created in register (initialize2 replaces it). Every pass-through method
 * needs register to have run first; otherwise manager is null and the call throws
 * NullPointerException.
 */
public class WifiDirectHelper {
	
	/**
	 * Receives every value passed to setThisDevice, null included, on whichever thread calls
	 * setThisDevice.
	 */
	public 	interface	DeviceListener {
		public	void	onThisDeviceChanged(	WifiP2pDevice		device		);
	}

	/**
	 * Filled by register; each call adds the same four actions to this one filter again.
	 */
	private final	IntentFilter						intentFilter	=	new	IntentFilter();
	/**
	 * Starts true and changes only through setEnabled.
	 */
	private			boolean								enabled			=	true;
	private 		WifiP2pManager						manager			=	null;
	private 		Channel								channel			=	null;
	private 		WiFiDirectBroadcastReceiver			receiver		=	null;
	private 		WifiP2pDevice						thisDevice		=	null;
	private			DeviceListener						listener		=	null;
				
	public void cancelConnect(ActionListener listener) {
		manager.cancelConnect(channel, listener);
	}
	public void connect(WifiP2pConfig config, ActionListener listener) {
		manager.connect(channel, config, listener);
	}

	public void register( Context context ) {
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION);
		intentFilter.addAction(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION);

		manager = (WifiP2pManager) context.getSystemService(Context.WIFI_P2P_SERVICE);
		// No ChannelListener is passed here; initialize2 is how a caller attaches one and picks a
		// different looper.
		channel = manager.initialize(context, context.getMainLooper(), null);
		// The receiver is built with this helper and the channel as it stands now, before any
		// initialize2 call.
		receiver = new WiFiDirectBroadcastReceiver( this, channel);
		BroadcastIntentUtil.registerReceiverExported(context, receiver, intentFilter);
	}
	public void unregister(Context context ) {
		// Android's unregisterReceiver throws IllegalArgumentException when the receiver is not
		// registered with this context, so call this once per register on the same context.
		context.unregisterReceiver( receiver );
	}
	public void discoverPeers(ActionListener listener) {
		manager.discoverPeers(channel, listener);
	}
	public Channel getChannel() {
		return channel;
	}
	public WiFiDirectBroadcastReceiver getReceiver() {
		return receiver;
	}
	public WifiP2pDevice getThisDevice() {
		return thisDevice;
	}
	/**
	 * Replaces the channel from register with a new one, which the other methods use from then on.
	 */
	public Channel initialize2(Context context, Looper looper,	ChannelListener listener) {
		// Needs manager from register; a call before it throws NullPointerException.
		channel = manager.initialize(context, looper, listener);
		return channel;
	}
	public boolean isEnabled() {
		return enabled;
	}
	public void removeGroup(ActionListener listener) {
		manager.removeGroup(channel, listener);
	}
	public void requestConnectionInfo(ConnectionInfoListener listener) {
		manager.requestConnectionInfo(channel, listener);
	}
	public void requestPeers(PeerListListener listener) {
		manager.requestPeers(channel, listener);
	}
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	public void setListener( DeviceListener listener ) {
		this.listener = listener;
	}
	public void setThisDevice(WifiP2pDevice thisDevice) {
		this.thisDevice = thisDevice;
		// Fires on every call, even when the device is unchanged or null.
		if ( null != this.listener )
			listener.onThisDeviceChanged( thisDevice );
	}
}
