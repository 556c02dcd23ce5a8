/*
 * Builds an AlertDialog listing the items of the array resource held in selectedIndex, with
 * selectedChoice pre-checked. Tapping a row stores its position, runs onChoiceSelected if one is
 * set, and then dismisses. The single button only dismisses.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.belrobex.dixim.android.util.MessageDialogFragment;

public class SingleChoiceDialogFragment extends MessageDialogFragment {

	public int selectedIndex = 0;
	public Runnable onChoiceSelected = null;
	public int selectedChoice = 0;

	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = preCreateDialog();

		if (!this.mblStyleNoTitle) {
			// A null or blank title falls back to the application label.
			String str = this.mTitle == null ? "" : this.mTitle.trim();
			if (str.length() <= 0) {
				PackageManager pm = getActivity().getPackageManager();
				ApplicationInfo appInfo = getActivity().getApplicationInfo();
				str = (String) appInfo.loadLabel(pm);
			}
			builder.setTitle(str);
		}

		// @warning: the string index is injected from out this class.
		builder.setSingleChoiceItems(selectedIndex, selectedChoice, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// selectedChoice is updated before the callback runs, so the callback reads the
				// tapped position.
				selectedChoice = which;
				if (onChoiceSelected != null) {
					onChoiceSelected.run();
				}
				dismiss();
			}
		});

		// Blank button text falls back to the system cancel label. This button never runs the
		// callback.
		String str = this.mPositive == null ? "" : this.mPositive.trim();
		if (str.length() <= 0) {
			str = getString(android.R.string.cancel);
		}

		builder.setPositiveButton(str, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dismiss();
			}
		});

		return builder.create();
	}
}
