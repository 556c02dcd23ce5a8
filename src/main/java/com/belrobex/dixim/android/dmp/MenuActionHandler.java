/*
 * Handles the app's menu items by id. Two items open the about screens directly. Two others first
 * run a permission check through the host activity and launch a screen once it is granted.
 * onOptionsItemSelected forwards to handleMenuItem, and inflateMenu fills a menu from a resource.
 */
package com.belrobex.dixim.android.dmp;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.util.PermissionManager;

/**
 * メニューのためのヘルパーアクションを行うクラス。
 */
public class MenuActionHandler {

	/**
	 * Returns true for the four known ids even when the context is not an ActionBarHostActivity
	 * and nothing launches. Any other id returns false so the caller can handle it.
	 */
	public boolean handleMenuItem(final Context context, final int itemId) {
		if (itemId == PAppResources.id.S2) {
			AboutDialogs.showLocalIpDialog(context);
			return true; // ここで処理してしまう

		} else if (itemId == PAppResources.id.T) {
			AboutDialogs.openAboutBox(context);
			return true; // ここで処理してしまう

		} else if (itemId == PAppResources.id.y1) {
			if (context instanceof ActionBarHostActivity) {
				final ActionBarHostActivity actionBarHost = (ActionBarHostActivity) context;
				// From API 33 (TIRAMISU) notification permissions are requested; older versions
				// ask for write-storage ones. Denial does nothing.
				actionBarHost.checkMultiPermissionsAndRequest(
						Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU ?
							PermissionRequests.notificationPermissionsOrEmpty() : PermissionRequests.writeStoragePermissions,
						new PermissionManager.RequestPermissionCallback() {
					@Override
					public void granted() {
						launchDigaDialog(actionBarHost);
					}
					@Override
					public void denied() { }
				});
			}
			return true;

		} else if (itemId == PAppResources.id.O2) {
			if (context instanceof ActionBarHostActivity) {
				final ActionBarHostActivity actionBarHost = (ActionBarHostActivity) context;
				// The Wi-Fi Direct screen opens only after the nearby-Wi-Fi permissions are
				// granted.
				actionBarHost.checkMultiPermissionsAndRequest(PermissionRequests.nearbyWifiPermissions(),
						new PermissionManager.RequestPermissionCallback() {
					@Override
					public void granted() {
						launchWiFiDirect(actionBarHost);
					}
					@Override
					public void denied() { }
				});
			}
			return true;
		}
		return false;
	}

	/**
	 * Always returns true, which onCreateOptionsMenu needs for the menu to be shown.
	 */
	public boolean inflateMenu(Activity activity, Menu menu, int menuRes) {
		MenuInflater inflater = activity.getMenuInflater();
		inflater.inflate(menuRes, menu);
        return true;
	}

    public boolean onOptionsItemSelected(Context context, MenuItem item) {
        return handleMenuItem(context, item.getItemId());
	}

	public void launchDigaDialog(Context context) {
		Intent loadDigaSettings = new Intent(Intent.ACTION_VIEW);
		loadDigaSettings.setClass(context, DigaDialogActivity.class);

		context.startActivity(loadDigaSettings);
	}

	public void launchWiFiDirect(Context context) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setClass(context, WiFiDirectActivity.class);
		context.startActivity(intent);
	}
}
