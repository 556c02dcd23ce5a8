/*
 * Fragment that inflates a fixed layout and serves as the ConnectionInfoListener that the
 * broadcast receiver passes to the helper once a connection is up. Its only reaction to connection
 * info is to dismiss progressDialog when that field is set and showing.
 */
package com.belrobex.dixim.android.dmp;

import android.app.ProgressDialog;
import android.net.wifi.p2p.WifiP2pInfo;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

/**
 * A fragment that dismisses its progress dialog once the connection info of a
 * peer is available.
 */
public class WiFiDirectDetailFragment extends Fragment implements WifiP2pManager.ConnectionInfoListener {

	ProgressDialog progressDialog = null;
	private View contentView = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// The layout is inflated with a null parent, so the container does not supply the root's
		// layout parameters.
		contentView = inflater.inflate(R.layout.o0, null);

		return contentView;
	}

	@Override
	public void onConnectionInfoAvailable(final WifiP2pInfo info) {
		if (progressDialog != null && progressDialog.isShowing()) {
			progressDialog.dismiss();
		}
	}
}
