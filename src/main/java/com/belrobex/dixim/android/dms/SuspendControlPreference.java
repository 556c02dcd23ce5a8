/*
 * Shows a checkbox preference whose checked state means DMS suspend control is off, the inverse of
 * DmsService.isEnabledSuspendControl(). onResume reads the setting and registers a receiver that
 * re-reads it on each change broadcast, and onPause unregisters it, so the two must be called in
 * pairs. User changes go through callChangeListener, which writes the new setting through the
 * binder given to setDms; while that binder is null, every change is rejected.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.util.Log;

import com.belrobex.dixim.android.util.BroadcastIntentUtil;

/**
 * Class for suspend control setting.
 * 
 */
public class SuspendControlPreference extends CheckBoxPreference {
	/**
	 * Log tag.
	 */
	private static final String TAG = "SuspendControlPreferenc";
	
	/**
	 * DMS binder.
	 */
	private IDmsService dms = null;
	
	/**
	 * Application's Context.
	 */
	private Context context;
	
	/**
	 * BroadcastReceiver for communicating with DMS.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			Log.i(TAG, "Action name: " + intent.getAction());
			
			// Alternately checked the preferences of DMS.
			if (intent.getAction().equals(
					DmsService.ACTION_SUSPEND_CONTROL_SETTING_CHANGED)) {
				// Checked is the inverse of the service flag, so enabled suspend control leaves
				// the box unchecked.
				setChecked(!DmsService.isEnabledSuspendControl());
			}
		}
	};
	
	/**
	 * Constructor.
	 * @param context Application's Context.
	 */
	public SuspendControlPreference(Context context) {
		super(context);
		this.context = context;
		
		setPreferenceParameter();
	}
	
	/**
	 * Set preference.
	 */
	private void setPreferenceParameter() {
		setTitle(AppResourceIds.string.suspend_control);
		setSummary(AppResourceIds.string.suspend_control_description);
	}
	
	/**
	 * Dialog for comfirmation for disable.
	 */
	@Override
	protected boolean callChangeListener(Object newValue) {
		// Boolean(String) is true only for the text "true" in any letter case, so true here means
		// the box is being checked, which disables suspend control.
		boolean boolVal = new Boolean(newValue.toString());
		if (boolVal) {
			// Disabled suspend control.
			AlertDialog.Builder dlgBuilder =
				new AlertDialog.Builder(context);
			dlgBuilder.setIcon(AppResourceIds.drawable.ic_dialog_alert);
			dlgBuilder.setTitle(AppResourceIds.string.suspend_control);
			dlgBuilder.setMessage(
					AppResourceIds.string.disable_suspend_control_message);
			dlgBuilder.setPositiveButton(
					AppResourceIds.string.alert_dialog_ok,
					new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					try {
						if (dms == null) return;
						dms.setEnabledSuspendControl(false);
					} catch (RemoteException e) {
						e.printStackTrace();
						return;
					}
					setChecked(true);
				}
			});
			dlgBuilder.setNegativeButton(
					AppResourceIds.string.alert_dialog_cancel, null);
			dlgBuilder.show();
			// False keeps the box unchecked while the dialog is open; only the OK handler checks
			// it, after the remote call succeeds, so cancel, a null binder or a RemoteException
			// keep the old state.
			return false;
		} else {
			// Enable suspend control.
			try {
				if (dms == null) return false;
				dms.setEnabledSuspendControl(true);
			} catch (RemoteException e) {
				e.printStackTrace();
				return false;
			}
			// Unchecking takes effect at once, but only after the remote call succeeds.
			return true;
		}
	}
	
	/**
	 * unregister BroadcastReceiver.
	 */
	public void onPause() {
		// Android throws IllegalArgumentException for a receiver that is not registered, so this
		// must follow a matching onResume.
		context.unregisterReceiver(receiver);
	}
	
	/**
	 * register BroadcastReceiver.
	 */
	public void onResume() {
		// get setting of DMS
		setChecked(!DmsService.isEnabledSuspendControl());
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction(
				DmsService.ACTION_SUSPEND_CONTROL_SETTING_CHANGED);
		BroadcastIntentUtil.registerReceiverNotExported(
				context, receiver, intentFilter);
	}
	
	/**
	 * Setter of DMS binder.
	 * @param dms DMS binder.
	 */
	public void setDms(IDmsService dms) {
		this.dms = dms;
	}
}
