/*
 * Shows discovered Wi-Fi Direct peers and the local device, and sends user choices to the host
 * activity through DeviceActionListener. onPeersAvailable replaces the peers list that
 * PeerListAdapter reads directly, and clearPeers empties it. A progress dialog shown while
 * discovering or connecting closes on the next peer result, on its button, or after a 60-second
 * Handler timeout. Tapping a connected or invited peer offers to disconnect, and tapping any other
 * peer starts a push-button connection. Below API 33 the scan button needs an enabled location
 * provider.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.net.wifi.WpsInfo;
import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pDeviceList;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.ListFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * A ListFragment that displays available peers on discovery and requests the
 * parent activity to handle user interaction events
 */
public class WiFiDirectListFragment extends ListFragment implements WifiP2pManager.PeerListListener {

	/**
	 * The host activity implements this, and the fragment reaches it by casting getActivity(). A
	 * host without it fails with ClassCastException on the first tap.
	 */
	public interface DeviceActionListener {
		void onDeviceStateChanged();

		void disconnect();

		void connectToDevice(WifiP2pConfig config);
	}

	/**
	 * Only one dialog is kept: each new one first dismisses a showing predecessor. The timeout and
	 * the cancel button null it, but onPeersAvailable only dismisses it.
	 */
	ProgressDialog progressDialog = null;
	View rootView = null;
	/**
	 * The adapter receives this same list instance, so refilling or clearing it and then calling
	 * notifyDataSetChanged refreshes the rows.
	 */
	private List<WifiP2pDevice> peers = new ArrayList<WifiP2pDevice>();
	/**
	 * The activity sets this to the local device. onDeviceStateChanged reads it to choose between
	 * removing the group and cancelling a connect.
	 */
	private WifiP2pDevice connectedDevice;
	/**
	 * The Handler is bound to the looper of the thread that constructs the fragment, and it runs
	 * progressTimeout.
	 */
	private Handler handler = new Handler();
	private Runnable progressTimeout = new Runnable() {
		public void run() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
		}
	};

	/**
	 * getter on handler
	 * 
	 * @return Handler
	 */
	private Handler getHandler() {
		return this.handler;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The adapter exists only from here on, so clearPeers and onPeersAvailable, which cast
		// getListAdapter(), need this step to have run.
		setListAdapter(new PeerListAdapter(getActivity(), R.layout.f0, peers));
	}

	/**
	 * Array adapter for ListFragment that maintains WifiP2pDevice list.
	 */
	private class PeerListAdapter extends ArrayAdapter<WifiP2pDevice> {

		private List<WifiP2pDevice> peers;

		public PeerListAdapter(Context context, int textViewResourceId, List<WifiP2pDevice> objects) {
			super(context, textViewResourceId, objects);
			peers = objects;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// convertView is reused when given. Each row shows the name, a status description, a
			// status label and a status icon, and skips any view the layout lacks.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.f0, null);
			}
			WifiP2pDevice device = peers.get(position);
			if (device != null) {
				TextView top = (TextView) v.findViewById(R.id.p1);
				TextView middle = (TextView) v.findViewById(R.id.n1);
				TextView bottom = (TextView) v.findViewById(R.id.o1);
				ImageView left = (ImageView) v.findViewById(R.id.R1);

				if (top != null) {
					top.setText(device.deviceName);
				}

				if (middle != null) {
					middle.setText(getStatusDescription(device.status));
				}

				if (bottom != null) {
					bottom.setText(getStatusLabel(device.status));
				}

				if (left != null) {
					left.setImageResource(getDeviceIcon(device.status));
				}
			}

			return v;

		}
	}

	/**
	 * Initiate a connection with the peer, or offer to disconnect from it.
	 */
	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		WifiP2pDevice device = (WifiP2pDevice) getListAdapter().getItem(position);
		if (device.status == WifiP2pDevice.CONNECTED || device.status == WifiP2pDevice.INVITED) {
			String message = String.format(getActivity().getResources().getString(R.string.A0), device.deviceName);

			new AlertDialog.Builder(getActivity()).setTitle(R.string.K1).setCancelable(true).setMessage(message).setPositiveButton(R.string.f4, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((DeviceActionListener) getActivity()).disconnect();
				}
			}).setNegativeButton(R.string.P3, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			}).show();
		} else {
			// Push-button WPS connection to the tapped peer's address. A showing dialog is
			// replaced, and its message is the resource text followed directly by the device name.
			WifiP2pConfig config = new WifiP2pConfig();
			config.deviceAddress = device.deviceAddress;
			config.wps.setup = WpsInfo.PBC;
			if (progressDialog != null && progressDialog.isShowing()) {
				progressDialog.dismiss();
			}
			progressDialog = new ProgressDialog(getActivity());
			progressDialog.setTitle(R.string.K1);
			progressDialog.setMessage(getActivity().getResources().getText(R.string.e) + device.deviceName);
			progressDialog.show();

			((DeviceActionListener) getActivity()).connectToDevice(config);
		}

	}

	public void clearPeers() {
		peers.clear();
		((PeerListAdapter) getListAdapter()).notifyDataSetChanged();
	}

	public void showProgressDialog() {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		String progressText = getResources().getString(R.string.d3);

		progressDialog = new ProgressDialog(getActivity());
		progressDialog.setTitle(R.string.K1);
		progressDialog.setMessage(progressText);
		progressDialog.setCancelable(false);
		// This button only removes the pending timeout and drops the reference. As a dialog
		// button, it also dismisses the dialog.
		progressDialog.setButton(DialogInterface.BUTTON_POSITIVE, getResources().getString(R.string.P3), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				getHandler().removeCallbacks(progressTimeout);
				progressDialog = null;
			}
		});
		progressDialog.show();

		// timeout
		getHandler().postDelayed(progressTimeout, 60000);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		rootView = inflater.inflate(R.layout.p0, null);

		rootView.findViewById(R.id.A1).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				WiFiDirectActivity activity = (WiFiDirectActivity) getActivity();
				if (activity == null) {
					return;
				}
				// From API 33 discovery starts at once. Below that, getProviders(true) lists only
				// enabled providers, and an empty list shows the location settings dialog instead.
				if (Build.VERSION.SDK_INT >= 33) {
					activity.stopPeerDiscovery();
				} else {
					LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
					if (locationManager == null) {
						return;
					}
					if (locationManager.getProviders(true).isEmpty()) {
						showLocationSettingsDialog();
					} else {
						activity.stopPeerDiscovery();
					}
				}
			}
		});

		return rootView;
	}

	private void showLocationSettingsDialog() {
		// This returns null while the fragment is not attached, in which case no dialog is shown.
		FragmentManager fragmentManager = getFragmentManager();
		if (fragmentManager == null) {
			return;
		}
		LocationSettingsDialog dialog = new LocationSettingsDialog();
		dialog.show(fragmentManager, LocationSettingsDialog.class.getName());
	}

	/**
	 * The class is public and static so the framework can recreate it. OK opens the system
	 * location source settings, and Cancel only closes the dialog.
	 */
	public static class LocationSettingsDialog extends DialogFragment {
		@NonNull
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			return new AlertDialog.Builder(getActivity()).setTitle(R.string.K1).setMessage(R.string.N8).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Intent intent = new Intent();
					intent.setAction(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
					startActivity(intent);
				}
			}).setNegativeButton(android.R.string.cancel, null).create();
		}
	}

	@Override
	public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// From API 35 the window is laid out edge to edge, and the insets listener turns the
		// system bar sizes into padding.
		if (Build.VERSION.SDK_INT >= 35/* Build.VERSION_CODES.VANILLA_ICE_CREAM */) {
			getActivity().getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
			view.setOnApplyWindowInsetsListener((v, insets) -> applyWindowInsets(v, insets));
		}
	}

	private static WindowInsets applyWindowInsets(View v, WindowInsets insets) {
		// From API 30, system bar insets are read through WindowInsets.Type, and older releases
		// use the system window inset getters. The insets are returned unconsumed, so child views
		// still receive them.
		if (Build.VERSION.SDK_INT >= 30/* Build.VERSION_CODES.R */) {
			android.graphics.Insets systemBarInsets = insets.getInsets(WindowInsets.Type.systemBars());
			v.setPadding(systemBarInsets.left, systemBarInsets.top, systemBarInsets.right, systemBarInsets.bottom);
		} else {
			v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
		}
		return insets;
	}

	/**
	 * The five known statuses map to fixed icons, and any other value gets the default icon.
	 */
	private int getDeviceIcon(int deviceStatus) {
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			return R.drawable.G4;
		case WifiP2pDevice.CONNECTED:
			return R.drawable.H4;
		case WifiP2pDevice.FAILED:
			return R.drawable.I4;
		case WifiP2pDevice.INVITED:
			return R.drawable.J4;
		case WifiP2pDevice.UNAVAILABLE:
			return R.drawable.K4;
		default:
			return R.drawable.L4;
		}
	}

	/**
	 * @param deviceStatus
	 * @return status label
	 */
	private String getStatusLabel(int deviceStatus) {
		// This covers the same statuses as getDeviceIcon and falls back to a default text. The row
		// shows this label in its bottom view.
		int labelTextId;
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			labelTextId = R.string.b;
			break;
		case WifiP2pDevice.CONNECTED:
			labelTextId = R.string.d;
			break;
		case WifiP2pDevice.FAILED:
			labelTextId = R.string.h;
			break;
		case WifiP2pDevice.INVITED:
			labelTextId = R.string.j;
			break;
		case WifiP2pDevice.UNAVAILABLE:
			labelTextId = R.string.l;
			break;
		default:
			labelTextId = R.string.n;
			break;
		}
		return getResources().getString(labelTextId);
	}

	/**
	 * @param deviceStatus
	 * @return status description
	 */
	private String getStatusDescription(int deviceStatus) {
		// This parallels getStatusLabel, and the row shows the result in its middle view.
		int descriptionTextId;
		switch (deviceStatus) {
		case WifiP2pDevice.AVAILABLE:
			descriptionTextId = R.string.a;
			break;
		case WifiP2pDevice.CONNECTED:
			descriptionTextId = R.string.c;
			break;
		case WifiP2pDevice.FAILED:
			descriptionTextId = R.string.g;
			break;
		case WifiP2pDevice.INVITED:
			descriptionTextId = R.string.i;
			break;
		case WifiP2pDevice.UNAVAILABLE:
			descriptionTextId = R.string.k;
			break;
		default:
			descriptionTextId = R.string.m;
			break;
		}
		return getResources().getString(descriptionTextId);
	}

	@Override
	public void onPeersAvailable(WifiP2pDeviceList peerList) {
		// This dismisses and removes any posted timeout. The field keeps the reference.
		getHandler().removeCallbacks(progressTimeout);
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		// The list is replaced wholesale, so a peer no longer reported disappears from the view.
		peers.clear();
		peers.addAll(peerList.getDeviceList());
		((PeerListAdapter) getListAdapter()).notifyDataSetChanged();
	}

	public boolean isPeerListEmpty() {
		return peers.isEmpty();
	}

	public void setConnectedDevice(WifiP2pDevice thisDevice) {
		this.connectedDevice = thisDevice;
		// Both thisDevice and rootView are dereferenced, so this must be called with a non-null
		// device after onCreateView.
		TextView textName = (TextView) rootView.findViewById(com.belrobex.dixim.android.dmp.R.id.R2);
		textName.setText(thisDevice.deviceName);
	}

	public WifiP2pDevice getConnectedDevice() {
		return connectedDevice;
	}
}
