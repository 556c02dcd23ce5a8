/*
 * Shows a single-choice dialog for the data usage setting. It pre-checks an entry based on the
 * stored auto-select state and saves the picked entry's value back through SettingsActivity.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Dialog;
import android.os.Bundle;
import android.util.Log;

import java.util.Arrays;
import java.util.List;

public class DataUsageSettingDialogFragment extends SingleChoiceDialogFragment {

	private void applyChoice(int position) {
		// The tapped position indexes this values array, so it must line up with the entries array
		// the dialog displays.
		String[] strgs = getResources().getStringArray(R.array.data_usage_setting_values);

		List<String> list = Arrays.asList(strgs);
		Log.i("DataUsageSettingDialogF", "Choice value=" + list.get(position));
		SettingsActivity.setAutoSelectRes(getActivity(), list.get(position));
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		selectedIndex = R.array.data_usage_setting_entries;
		mTitle = getString(R.string.data_usage_setting_title);

		// Entry 1 is pre-checked when auto-select is off; otherwise the inherited default of 0
		// stays checked.
		if (!SettingsActivity.isAutoSelectRes(getActivity())) {
			selectedChoice = 1;
		}

		Dialog dialog = super.onCreateDialog(savedInstanceState);

		// This is assigned after the dialog is built. That still works because the row click
		// listener reads the field only when a row is tapped.
		onChoiceSelected = new Runnable() {
			@Override
			public void run() {
				if (selectedChoice == 0) {
					applyChoice(0);
				} else if (selectedChoice == 1) {
					applyChoice(1);
				}
			}
		};
		return dialog;
	}
}
