/*
 * Shows a data usage message with a do-not-show-again checkbox and buttons leading to system
 * settings or the data usage settings dialog. Static checks read a "true" flag for the play and
 * menu warnings from the setting store through DmpProviderHelper. The checkbox only records the
 * choice in memory. The dismiss handler then writes the flag under settingName, which is what
 * later makes the static checks return true.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.belrobex.dixim.android.util.MessageDialogFragment;

public class DataUsageDialog extends MessageDialogFragment {
	
	public static final String PREF_SKIP_PLAY_WARNING = "DoNotShowDataUsageMsgDialogPlay";
	public static final String PREF_SKIP_MENU_WARNING = "DoNotShowDataUsageMsgDialogMenu";
	
	/**
	 * Key the dismissal writes to; null means the checkbox choice is never stored. The two Hidden
	 * checks only see the flag when this holds PREF_SKIP_PLAY_WARNING or PREF_SKIP_MENU_WARNING.
	 */
	public String settingName = null;
	
	private boolean doNotShowAgain = false;
	
	public static boolean isMenuWarningHidden(Context context) {
		String value = 
				DmpProviderHelper.getSettingValue(
						context.getContentResolver(),
						PREF_SKIP_MENU_WARNING);
		
		// True only when the stored text is exactly "true", as written by the dismiss handler; a
		// missing setting or any other text gives false.
		return (value != null && value.equals(String.valueOf(true)));
	}
	
	public static boolean isPlayWarningHidden(Context context) {
		String value = 
				DmpProviderHelper.getSettingValue(
						context.getContentResolver(),
						PREF_SKIP_PLAY_WARNING);
		
		// Same rule as isMenuWarningHidden, applied to the play warning key.
		return (value != null && value.equals(String.valueOf(true)));
	}
	
	public static void openWirelessSettings(Context context) {
		// Opens the general system settings screen rather than a wireless-specific page.
		Intent intent = new Intent(android.provider.Settings.ACTION_SETTINGS);
		context.startActivity(intent);
	}
	
	@Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
		mContentView = LayoutInflater.from(getActivity()).inflate(R.layout.data_usage_dialog, null);
		mNegative = getString(R.string.open_settings);
		mNeutral = getString(R.string.data_usage_settings); 
    	Dialog result = super.onCreateDialog(savedInstanceState);
    	
    	CheckBox checkbox = (CheckBox)mContentView.findViewById(R.id.do_not_show_again);
    	// Ticking only updates doNotShowAgain; nothing is saved until mDismissEvent runs, so
    	// unticking before dismissal stores nothing.
    	checkbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton buttonView,
					boolean isChecked) {
				doNotShowAgain = isChecked;
			}
		});
        
        mCancelEvent = new Runnable() {
			@Override
			public void run() {
				// cancelled, do nothing
			}
		};
		mNegativeEvent = new Runnable() {
			@Override
			public void run() {
				// take to the system settings
				openWirelessSettings(getActivity());
			}
		};
		mNeutralEvent = new Runnable() {
			@Override
			public void run() {
				new DataUsageSettingDialogFragment().show(getFragmentManager());
			}
		};
		mDismissEvent = new Runnable() {
			@Override
			public void run() {
				// When the box is unticked or no key is set, any earlier stored value stays as it
				// was; this handler only ever writes true and never clears the flag.
				if (doNotShowAgain && settingName != null) {
					DmpProviderHelper.saveSettingValue(
							getActivity().getContentResolver(),
							settingName,
							String.valueOf(true)
							);
				}
			}
		};
        
        return result;
	}
}
