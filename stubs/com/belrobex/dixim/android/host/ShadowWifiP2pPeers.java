package com.belrobex.dixim.android.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiP2pManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.InetAddress;
import java.net.UnknownHostException;

/**
 * Stand-in for Wi-Fi Direct on the phone and the peer in its range (a TV): Robolectric's Wi-Fi P2P shadow, plus the
 * part of the platform it leaves out. discoverPeers succeeds and, as Android does once it has found the peer,
 * broadcasts WIFI_P2P_PEERS_CHANGED_ACTION; requestPeers answers the peers found so far. connect to the peer forms a
 * group that this phone owns (192.168.49.1, Android's group owner address): the peer's status goes to CONNECTED and,
 * as the platform does, WIFI_P2P_PEERS_CHANGED_ACTION and WIFI_P2P_CONNECTION_CHANGED_ACTION (EXTRA_NETWORK_INFO,
 * EXTRA_WIFI_P2P_INFO, EXTRA_WIFI_P2P_GROUP) go out; removeGroup undoes it and says so the same way. The phone's
 * own device (its name Build.MODEL, CONNECTED while its group is formed) goes out in the sticky
 * WIFI_P2P_THIS_DEVICE_CHANGED_ACTION once Wi-Fi P2P is up (before the first channel), and again on each change, so a
 * receiver registered later gets it. Every answer comes on the main looper. A new run (a new Application) starts with
 * nothing found and no group.
 */
@Implements(WifiP2pManager.class)
public class ShadowWifiP2pPeers extends ShadowWifiP2pManager {
	private static final String PEER_ADDRESS = "02:00:00:00:00:01";
	private static Run run;

	/** Wi-Fi Direct in one run (one Application): what discovery found, whether the group is formed. */
	private static final class Run {
		final Context app = RuntimeEnvironment.getApplication();
		boolean found;
		boolean connected;
	}

	private static Run run() {
		if (run == null || run.app != RuntimeEnvironment.getApplication()) {
			run = new Run();
			thisDeviceChanged();
		}
		return run;
	}

	/** The platform's sticky broadcast of the phone's own device. */
	@SuppressWarnings("deprecation")
	private static void thisDeviceChanged() {
		WifiP2pDevice phone = new WifiP2pDevice();
		phone.deviceName = Build.MODEL;
		phone.deviceAddress = "02:00:00:00:00:00"; // the address the platform shows an app for its own device
		phone.primaryDeviceType = "10-0050F204-5"; // a phone
		phone.status = run().connected ? WifiP2pDevice.CONNECTED : WifiP2pDevice.AVAILABLE;
		run().app.sendStickyBroadcast(new Intent(WifiP2pManager.WIFI_P2P_THIS_DEVICE_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_DEVICE, phone));
	}

	private static WifiP2pDevice peer() {
		WifiP2pDevice tv = new WifiP2pDevice();
		tv.deviceName = "Living room TV";
		tv.deviceAddress = PEER_ADDRESS;
		tv.primaryDeviceType = "7-0050F204-1"; // a display
		tv.status = run().connected ? WifiP2pDevice.CONNECTED : WifiP2pDevice.AVAILABLE;
		return tv;
	}

	private static WifiP2pDeviceList peerList() {
		WifiP2pDeviceList list = new WifiP2pDeviceList();
		if (run().found) {
			ReflectionHelpers.callInstanceMethod(list, "update", ClassParameter.from(WifiP2pDevice.class, peer()));
		}
		return list;
	}

	private static WifiP2pInfo info() {
		boolean connected = run().connected;
		WifiP2pInfo info = new WifiP2pInfo();
		info.groupFormed = connected;
		info.isGroupOwner = connected;
		try {
			info.groupOwnerAddress = connected ? InetAddress.getByName("192.168.49.1") : null;
		} catch (UnknownHostException e) {
			throw new IllegalStateException(e);
		}
		return info;
	}

	/** The platform's broadcasts after the group formed or went. */
	private static void groupChanged() {
		boolean connected = run().connected;
		WifiP2pGroup group = null;
		if (connected) {
			group = new WifiP2pGroup();
			shadowOf(group).setNetworkName("DIRECT-dm-Phone");
			shadowOf(group).setInterface("p2p-wlan0-0");
			shadowOf(group).setIsGroupOwner(true);
			ReflectionHelpers.callInstanceMethod(group, "addClient", ClassParameter.from(WifiP2pDevice.class, peer()));
		}
		NetworkInfo network = ShadowNetworkInfo.newInstance(
				connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
				ConnectivityManager.TYPE_WIFI_P2P, 0, true,
				connected ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED);
		thisDeviceChanged();
		peersChanged();
		run().app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_CONNECTION_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_NETWORK_INFO, network)
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_INFO, info())
				.putExtra(WifiP2pManager.EXTRA_WIFI_P2P_GROUP, group));
	}

	private static void peersChanged() {
		run().app.sendBroadcast(new Intent(WifiP2pManager.WIFI_P2P_PEERS_CHANGED_ACTION)
				.putExtra(WifiP2pManager.EXTRA_P2P_DEVICE_LIST, peerList()));
	}

	private static void post(Runnable r) {
		new Handler(Looper.getMainLooper()).post(r);
	}

	private static void succeed(WifiP2pManager.ActionListener listener) {
		if (listener != null) {
			listener.onSuccess();
		}
	}

	@Implementation
	@Override
	protected WifiP2pManager.Channel initialize(Context context, Looper looper, WifiP2pManager.ChannelListener listener) {
		run(); // Wi-Fi P2P is up: its sticky broadcast is there
		return super.initialize(context, looper, listener);
	}

	@Implementation
	protected void discoverPeers(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		post(() -> {
			succeed(listener);
			run().found = true;
			peersChanged();
		});
	}

	@Implementation
	protected void requestPeers(WifiP2pManager.Channel channel, WifiP2pManager.PeerListListener listener) {
		WifiP2pDeviceList list = peerList();
		post(() -> listener.onPeersAvailable(list));
	}

	@Implementation
	protected void connect(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
		post(() -> {
			if (!run().found || !PEER_ADDRESS.equals(config.deviceAddress)) {
				listener.onFailure(WifiP2pManager.ERROR); // no such peer in range
				return;
			}
			succeed(listener);
			run().connected = true;
			groupChanged();
		});
	}

	@Implementation
	protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		post(() -> {
			succeed(listener);
			if (run().connected) {
				run().connected = false;
				groupChanged();
			}
		});
	}

	@Implementation
	protected void requestConnectionInfo(WifiP2pManager.Channel channel, WifiP2pManager.ConnectionInfoListener listener) {
		WifiP2pInfo info = info();
		post(() -> listener.onConnectionInfoAvailable(info));
	}

	@Implementation
	protected void cancelConnect(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
		post(() -> succeed(listener));
	}
}
