/*
 * Android permission name arrays, with methods that choose by API level. From 33 upward they
 * return the newer runtime permission; below that they return a fallback.
 */
package com.belrobex.dixim.android.definitions;

import android.os.Build;

public class PermissionRequests {
	public final static String[] writeStoragePermissions = {"android.permission.WRITE_EXTERNAL_STORAGE"};
	public final static String[] readStoragePermissions = {"android.permission.READ_EXTERNAL_STORAGE"};
	public final static String[] locationPermissions = {"android.permission.ACCESS_FINE_LOCATION"};
	/**
	 * This is the same array object as writeStoragePermissions, not a copy, whereas
	 * writeStorageCopy is a separate array with equal contents.
	 */
	public final static String[] writeStorageAlias = writeStoragePermissions;
	public final static String[] writeStorageCopy = {"android.permission.WRITE_EXTERNAL_STORAGE"};
	public final static String[] readStorageAlias = {"android.permission.READ_EXTERNAL_STORAGE"};

	public static String[] notificationPermissions() {
		// On API 33 and above this returns a fresh single-element array. Below that it returns the
		// shared, public writeStorageAlias array itself, so callers must not modify it.
		return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.POST_NOTIFICATIONS"} : writeStorageAlias;
	}
	public static String[] notificationPermissionsOrEmpty() {
		// Below API 33 the array holds one empty string rather than being empty, so a length check
		// sees one element.
		return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.POST_NOTIFICATIONS"} : new String[]{""};
	}

	public static String[] nearbyWifiPermissions() {
		// Below API 33 this returns the shared locationPermissions array, not a copy.
		return Build.VERSION.SDK_INT >= 33 ? new String[]{"android.permission.NEARBY_WIFI_DEVICES"} : locationPermissions;
	}
}
