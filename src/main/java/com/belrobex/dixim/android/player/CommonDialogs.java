/*
 * Builds two dialog fragments: an about dialog with the app version, a clickable base URL and a
 * license link, and a dialog showing the device's local IP address. Each static show method
 * creates a new fragment and shows it through the activity's fragment manager. The dialog content
 * is built later, when the framework calls onCreateDialog.
 */
package com.belrobex.dixim.android.player;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.belrobex.dixim.android.definitions.DiximUrls;
import com.belrobex.dixim.android.dmp.LicenseViewActivity;
import com.belrobex.dixim.android.util.NetworkUtil;

/**
 * Common Dialogs
 */
public class CommonDialogs {
	public static void showAboutDialog(Activity activity) {
		AboutDialogFragment dialog = new AboutDialogFragment();

		// The fragment class name is the tag, so a shown instance can be looked up by that tag in
		// the fragment manager.
		dialog.show(activity.getFragmentManager(), AboutDialogFragment.class.getName());
	}

	public static class AboutDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(AppResourceIds.string.about_dialog_title);
			builder.setIcon(AppResourceIds.drawable.ic_launcher_dixim);
			LayoutInflater inflater = (LayoutInflater) this.getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = inflater.inflate(AppResourceIds.layout.about_dialog, null);
			
		    final TextView versionNameView = v.findViewById(AppResourceIds.id.version_name);
		    final TextView licenseLinkView = v.findViewById(AppResourceIds.id.license_link);
		    TextView urlView = v.findViewById(AppResourceIds.id.TextView01);
		    
		    urlView.setText(DiximUrls.getBaseUrl());
		    urlView.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					// The URL is read again at click time rather than reusing the text placed in
					// the view.
					Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(DiximUrls.getBaseUrl()));
					startActivity(it);
				}
			});

			// Touch is handled by hand so the link highlights on press: ACTION_DOWN paints it
			// cyan, and ACTION_UP clears the color and opens the license screen.
			licenseLinkView.setOnTouchListener(new View.OnTouchListener() {
				public boolean onTouch(View v, MotionEvent event) {
					int action = event.getAction();
					switch (action) {
						case MotionEvent.ACTION_DOWN:
							v.setBackgroundColor(Color.CYAN);
							break;
						case MotionEvent.ACTION_UP:
							v.setBackgroundColor(Color.TRANSPARENT);
							Intent intent = new Intent(v.getContext(), LicenseViewActivity.class);
							v.getContext().startActivity(intent);
							break;
					}
					// If the event is consumed, it does not get passed on to any other view.
					return true;
				}
			});
			
		    PackageManager packageManager = getActivity().getPackageManager();
		    try {
				// Flags of 0 ask for basic package info only, which is enough for versionName.
				PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);
				versionNameView.setText(packageInfo.versionName);
				
			} catch (NameNotFoundException e) {
				// If the package cannot be found, the version field is left empty rather than
				// failing dialog creation.
				versionNameView.setText("");
			}
		    
			builder.setView(v);
			return builder.create();
		}
	}

	public static void showNetworkInfoDialog(Activity activity) {
		NetworkInfoDialogFragment dialog = new NetworkInfoDialogFragment();

		dialog.show(activity.getFragmentManager(), NetworkInfoDialogFragment.class.getName());
	}

	public static class NetworkInfoDialogFragment extends DialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			Context context = this.getActivity();
			AlertDialog.Builder builder = new AlertDialog.Builder(context);
			builder.setTitle(AppResourceIds.string.menu_network_info);
			String hostIpAddress = NetworkUtil.getLocalIPAddress(context);

			// The message is the IP address label, then a newline and a tab before the address.
			builder.setMessage(
				context.getText(AppResourceIds.string.ip_address) + "\n"
					+ "\t" + hostIpAddress);
			// With a null listener the back button only dismisses the dialog.
			builder.setNegativeButton(AppResourceIds.string.back, null);
			return builder.create();
		}
	}
}
