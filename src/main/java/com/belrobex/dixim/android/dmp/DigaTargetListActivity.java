/*
 * Lists devices from which a target can be chosen, and returns the chosen device's UDN to the
 * caller under EXTRA_DIGA_TARGET with RESULT_OK.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DigaIPPLTVDeviceInfo;

public class DigaTargetListActivity extends DeviceListActivity {
	public static final String EXTRA_DIGA_TARGET="digatarget";

	@Override
	public DmpDeviceItem createDeviceItem(DeviceInfo d) {
		// Only DMS devices are listed; returning null drops a device from the list.
		if ( !(DmpHelper.isDms(d.getUdn())) ){
			return null;
		}
		// Devices whose description yields no IPPLTV device info are also dropped.
		if ( !(isIppltvDevice(d.getUdn())) ) {
			return null;
		}

		return new DtcpDeviceItem( d.getUdn() );
	}

	@Override
	protected void onItemActivated(AdapterView<?> parent, View view, int position,
			long id) {

		// Taps on items that accept rejects are ignored, and the list stays open.
		if (!accept(getDeviceItem(position))) {
			return;
		}

		String udn = getDeviceItem(position).getUdn();
		// The caller's own intent is reused as the result carrier.
		Intent intent = getIntent().putExtra(EXTRA_DIGA_TARGET, udn);
		setResult(RESULT_OK, intent);
		finish();
	}

	@Override
	protected int getBackgroundRes(){
		return AppResources.drawable.a4;
	}

	boolean isIppltvDevice( String udn ){
		return (DigaIPPLTVDeviceInfo.getIPPLTVDeviceInfo( DmpHelper.getDeviceDescription(  udn ) )) != null;
	}

	@Override
	protected String getScreenTitle( ) {
		String as = getResources().getString( AppResources.string.e1 );
		return as ;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}
}
