/*
 * Screen that drives Wi-Fi Direct discovery and connection through one WifiDirectHelper. The
 * helper is registered in onCreate and unregistered in onDestroy. Between onResume and onPause,
 * the helper's receiver holds this activity so P2P broadcasts can update the
 * WiFiDirectListFragment. That fragment's user actions arrive through DeviceActionListener and are
 * passed to the helper with listeners that ignore the outcome. Device events come back through
 * DeviceListener, and nearby Wi-Fi permissions are checked on every resume.
 */
package com.belrobex.dixim.android.dmp;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pManager.ActionListener;
import android.net.wifi.p2p.WifiP2pManager.ChannelListener;
import android.os.Bundle;

import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.dmp.WiFiDirectListFragment.DeviceActionListener;
import com.belrobex.dixim.android.dmp.WifiDirectHelper.DeviceListener;
import com.belrobex.dixim.android.util.PermissionCheckActivity;

public class WiFiDirectActivity extends PermissionCheckActivity implements ChannelListener, DeviceActionListener, DeviceListener {

	private WifiDirectHelper p2pHelper = new WifiDirectHelper();
	/**
	 * This is set on the first channel loss and never cleared, so the channel is re-initialized at
	 * most once per activity instance.
	 */
	private boolean channelRecovering = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.n0);

		p2pHelper.register(this);
		p2pHelper.setListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The activity is attached before requestPeerList because that call does nothing while the
		// receiver's activity is null.
		p2pHelper.getReceiver().setActivity(this);
		p2pHelper.getReceiver().requestPeerList();
		// The local device reaches the fragment here only if the helper already knows it.
		// Otherwise onThisDeviceChanged delivers it later.
		WifiP2pDevice thisDevice = p2pHelper.getThisDevice();
		if (thisDevice != null) {
			WiFiDirectListFragment fragmentList = (WiFiDirectListFragment) getSupportFragmentManager().findFragmentById(R.id.M1);
			fragmentList.setConnectedDevice(thisDevice);
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// With the activity detached, the receiver's handlers skip fragment updates while paused.
		p2pHelper.getReceiver().setActivity(null);
	}

	@Override
	protected void onDestroy() {
		p2pHelper.unregister(this);
		super.onDestroy();
	}

	/**
	 * Remove all peers from the list.
	 */
	public void clearDeviceList() {
		WiFiDirectListFragment fragmentList = (WiFiDirectListFragment) getSupportFragmentManager().findFragmentById(R.id.M1);
		if (fragmentList != null) {
			fragmentList.clearPeers();
		}
	}

	/**
	 * This always returns true. If P2P is disabled it does nothing. Otherwise it shows the
	 * fragment's progress dialog and asks the helper to discover peers, ignoring the outcome. The
	 * dialog later closes through onPeersAvailable, its button or the one-minute timeout.
	 */
	public boolean stopPeerDiscovery() {
		if (!p2pHelper.isEnabled()) {
			return true;
		}

		WiFiDirectListFragment fragmentList = (WiFiDirectListFragment) getSupportFragmentManager().findFragmentById(R.id.M1);
		fragmentList.showProgressDialog();

		p2pHelper.discoverPeers(new ActionListener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reasonCode) {
			}
		});
		return true;
	}

	@Override
	public void connectToDevice(WifiP2pConfig config) {
		p2pHelper.connect(config, new ActionListener() {

			@Override
			public void onSuccess() {
			}

			@Override
			public void onFailure(int reason) {
			}
		});
	}

	@Override
	public void disconnect() {
		p2pHelper.removeGroup(new ActionListener() {

			@Override
			public void onFailure(int reasonCode) {
			}

			@Override
			public void onSuccess() {
			}

		});
	}

	@Override
	public void onChannelDisconnected() {
		// we will try once more
		if (p2pHelper != null && !channelRecovering) {
			// The list is cleared first. The helper's channel is then rebuilt on the main looper
			// with this activity as its channel listener again.
			clearDeviceList();
			channelRecovering = true;
			p2pHelper.initialize2(this, getMainLooper(), this);
		}
	}

	@Override
	protected String[] getCheckPermissionsOnResume() {
		return PermissionRequests.nearbyWifiPermissions();
	}

	@Override
	public void onDeviceStateChanged() {
		if (p2pHelper != null) {
			WiFiDirectListFragment fragmentList = (WiFiDirectListFragment) getSupportFragmentManager().findFragmentById(R.id.M1);
			// No known device, or a connected one, leads to removing the group. An available or
			// invited device cancels the pending connect. Failed and unavailable states do
			// nothing.
			if (fragmentList.getConnectedDevice() == null || fragmentList.getConnectedDevice().status == WifiP2pDevice.CONNECTED) {
				disconnect();
			} else if (fragmentList.getConnectedDevice().status == WifiP2pDevice.AVAILABLE || fragmentList.getConnectedDevice().status == WifiP2pDevice.INVITED) {

				p2pHelper.cancelConnect(new ActionListener() {

					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure(int reasonCode) {
					}
				});
			}
		}
	}

	@Override
	public void onThisDeviceChanged(WifiP2pDevice device) {
		WiFiDirectListFragment fragmentList = (WiFiDirectListFragment) getSupportFragmentManager().findFragmentById(R.id.M1);
		fragmentList.setConnectedDevice(device);
	}
}
