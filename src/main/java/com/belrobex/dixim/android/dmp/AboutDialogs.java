/*
 * Helpers for two info screens. openAboutBox starts AboutBoxActivity through an explicit intent on
 * the given context. showLocalIpDialog shows an alert with the device's local IP address under a
 * label, with one negative button and no listener.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;

import com.belrobex.dixim.android.util.NetworkUtil;

public class AboutDialogs {

	public static void openAboutBox(Context context){
		Intent aboutBox = new Intent(Intent.ACTION_VIEW);
		aboutBox.setClass(context, AboutBoxActivity.class);
		context.startActivity(aboutBox);
	}

	public static void showLocalIpDialog(Context context) {
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(PAppResources.string.Q3);

		StringBuilder messageBuilder = new StringBuilder();
		String localIp = NetworkUtil.getLocalIPAddress(context);
		messageBuilder.append(context.getText(PAppResources.string.x3))
                .append('\n').append('\t').append(localIp);
		builder.setMessage(messageBuilder.toString());

		builder.setNegativeButton(PAppResources.string.e0, null);
		
		builder.create();
		builder.show();
	}
}
