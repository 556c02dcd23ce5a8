/*
 * Shows whether the device key from the launching intent is already activated, and finishes with
 * INVALID_INTENT_PARAM when the key is missing or empty. The helper created in onCreate answers
 * the query and is released in onDestroy.
 */
package com.belrobex.dixim.android.activation;

import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import com.belrobex.dixim.android.activation.helper.ActivationHelper;
import com.belrobex.dixim.android.util.DeveloperOption;

public class ActivationStateActivity extends FragmentActivity {
	private String deviceKey;
	private ActivationHelper helper;
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.activation_state);

		DeveloperOption.initialize(this);
		
		Intent intent = getIntent();
		deviceKey = intent.getStringExtra(ActivationActivity.EXTRA_DEVICE_KEY);
		
		if ((null == deviceKey) || (deviceKey.isEmpty())) {
			setResult(ActivationResultCode.INVALID_INTENT_PARAM, intent);
			finish();
			return;
		} 
		
		helper = new ActivationHelper(this, deviceKey);
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (null != helper) {
			helper.term();
		}
	}
	
	/**
	 * Queried on every resume, so the text reflects the current state after the user returns from
	 * another screen.
	 */
	@Override 
	protected void onResume() {
		super.onResume();
		boolean state = helper.activationState(deviceKey);
		TextView textView = (TextView)this.findViewById(R.id.activation_state);
		textView.setText((state) ? R.string.is_already_activation : R.string.not_activation);
	}
}
