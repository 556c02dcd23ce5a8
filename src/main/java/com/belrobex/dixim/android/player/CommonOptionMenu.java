package com.belrobex.dixim.android.player;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Dispatch function for option menu.
 */
public class CommonOptionMenu {
	/**
	 * Returns false for IDs not handled here, so the caller can fall back to its default handling.
	 */
	private boolean dispatchMenuItem(Activity activity, int itemId) {
		if (itemId == AppResourceIds.id.NetworkInfo) {
			CommonDialogs.showNetworkInfoDialog(activity);
			return true;
		} else if (itemId == AppResourceIds.id.About) {
			CommonDialogs.showAboutDialog(activity);
			return true;
		}
		return false;
	}

	/**
     * Inflates the menu.
     * @param activity the caller activity.
     * @param menu the menu to be inflated.
     * @param menuId  the menu resource id specified to inflater.
     * @return {@code true}.
     */
	public boolean onCreateOptionsMenu(Activity activity, Menu menu, int menuId) {
		MenuInflater inflater = activity.getMenuInflater();

		inflater.inflate(menuId, menu);
		// Per the Activity contract, returning true makes the menu displayed.
		return true;
	}

	/**
     * Handles the selected option menu item.
     * @param activity	the caller activity.
     * @param menuItem	menu item selected.
     * @return true if option menu item handled.
     */
	public boolean onOptionsItemSelected(Activity activity, MenuItem menuItem) {
		return dispatchMenuItem(activity, menuItem.getItemId());
	}
}
