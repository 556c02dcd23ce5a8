/*
 * Shows two shared dialogs: an About box with the app version and a touchable license link, and a
 * network box with the device's local IP address. Both build an AlertDialog in the given Context
 * from AppResourceIds resources.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.widget.TextView;

import com.belrobex.dixim.android.dmp.LicenseViewActivity;
import com.belrobex.dixim.android.util.NetworkUtil;

public class CommonDialogs {
	/**
	 * Aboutダイアログを表示する
	 * @param context
	 */
	public static void showAboutDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);

		builder.setTitle(AppResourceIds.string.about_dialog_title);
		builder.setIcon(AppResourceIds.drawable.ic_lancher_dms);

		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Inflated with no parent because the AlertDialog supplies the container through setView.
		View view = inflater.inflate(AppResourceIds.layout.about_dailog, null);

		TextView versionTextView = (TextView) view
				.findViewById(AppResourceIds.id.version_name);
		TextView licenseLink = (TextView) view
				.findViewById(AppResourceIds.id.license_link);

		TextViewOnTouchListener licenseListener = new TextViewOnTouchListener();
		licenseLink.setOnTouchListener(licenseListener);

		// The version comes from this app's own package entry. If the lookup fails, the field is
		// left blank instead of failing the dialog.
		PackageManager packegeManager = context.getPackageManager();
		PackageInfo info;
		try {
			info = packegeManager.getPackageInfo(context.getPackageName(), 0);
			versionTextView.setText(info.versionName);
		} catch (NameNotFoundException e) {
			versionTextView.setText("");
		}

		builder.setView(view);

		builder.show();
	}
	
	/**
	 * ネットワーク情報ダイアログを表示する
	 * @param context
	 */
	public static void showNetworkInfoDialog(Context context) {
        AlertDialog.Builder dialog = new AlertDialog.Builder(context);
        dialog.setTitle(AppResourceIds.string.network_info);
        String ipAdr = NetworkUtil.getLocalIPAddress(context);
        // The message is the localized label, a newline, a tab, then the address from NetworkUtil.
        dialog.setMessage(context.getText(AppResourceIds.string.ip_address) + "\n\t" + ipAdr);
        // A null listener means the button only dismisses the dialog.
        dialog.setNegativeButton(AppResourceIds.string.back, null);

        dialog.create();
        dialog.show();
    }

	/**
	 * ライセンス表示用のリスナー
	 *
	 */
	private static class TextViewOnTouchListener implements OnTouchListener {
		@Override
		public boolean onTouch(View view, MotionEvent motionEvent) {
			// Highlights the link in cyan on press. On release, it clears the highlight and opens
			// LicenseViewActivity from the view's own Context.
			switch (motionEvent.getAction()) {
			case MotionEvent.ACTION_DOWN:
				((TextView) view).setBackgroundColor(Color.CYAN);
				break;
			case MotionEvent.ACTION_UP:
				((TextView) view).setBackgroundColor(Color.TRANSPARENT);
				Intent intent = new Intent(view.getContext(),
						LicenseViewActivity.class);
				view.getContext().startActivity(intent);
				break;
			}
			// Returning true consumes every touch event, so the view's click listeners never
			// receive them.
			return true;
		}
	}

}
