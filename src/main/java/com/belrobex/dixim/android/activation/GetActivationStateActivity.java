/*
 * Answers the activation state without showing any layout. onCreate queries the helper for the
 * intent's device key and finishes at once: RESULT_OK when activated, RESULT_CANCELED when not,
 * INVALID_INTENT_PARAM when the key is missing or empty.
 */
package com.belrobex.dixim.android.activation;

import android.content.Intent;
import android.os.Bundle;

import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.activation.helper.ActivationHelper;
import com.belrobex.dixim.android.util.DeveloperOption;

public class GetActivationStateActivity extends FragmentActivity {
	private String deviceKey;
	private ActivationHelper helper;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		DeveloperOption.initialize(this);
		
		Intent intent = getIntent();
		deviceKey = intent.getStringExtra(ActivationActivity.EXTRA_DEVICE_KEY);
		
		if ((null == deviceKey) || (deviceKey.isEmpty())) {
			setResult(ActivationResultCode.INVALID_INTENT_PARAM, intent);
			finish();
			return;
		} 
		
		helper = new ActivationHelper(this, deviceKey);
		setResult((helper.activationState(deviceKey)) ? RESULT_OK : RESULT_CANCELED);
		finish();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != helper) {
			// Runs only if onCreate got far enough to create the helper.
			helper.term();
		}
	}
}
