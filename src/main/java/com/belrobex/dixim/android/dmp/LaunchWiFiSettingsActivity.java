/*
 * Opens the system Wi-Fi settings screen as soon as it is created and, when the user returns from
 * it with any result code, starts BootupSplashActivity in a new task and finishes itself. The
 * device UDN, bookmark container ID and title extras it was launched with are forwarded when
 * present, together with a flag that skips the welcome message.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

public class LaunchWiFiSettingsActivity extends FragmentActivity {
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		Intent intent = new Intent(this, BootupSplashActivity.class);
		intent.putExtra("OmitWelcomMessage", true);
		String udn = getIntent().getStringExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN);
		if(udn!=null)
			intent.putExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN, udn);
		udn = getIntent().getStringExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID);
		if(udn!=null)
			intent.putExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID, udn);
		String title = getIntent().getStringExtra("title");
		if(title!=null)
			intent.putExtra("title", title);
		
		intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		startActivity(intent);
		finish();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		startActivityForResult(new Intent(Settings.ACTION_WIFI_SETTINGS), 0);
	}
}
