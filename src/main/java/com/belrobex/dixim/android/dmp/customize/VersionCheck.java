/*
 * Compares a numeric version string with the level reported by a lazily created
 * DefaultVersionProvider.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.content.Context;

public class VersionCheck {

	public interface VersionProvider {
		int getVersion(Context context);
	}

	private static VersionProvider versionProvider;

	public static VersionProvider getProvider() {
		if(versionProvider == null) {
			versionProvider = new DefaultVersionProvider();
		}
		return versionProvider;
	}

	public static boolean isBelowVersion(Context context, String version) {
		int v;
		try {
			// A non-numeric version, such as 1.2, counts as not below.
			v = Integer.parseInt(version);
		} catch (NumberFormatException e) {
			return false;
		}
		int myVersion = getProvider().getVersion(context);
		// 17 is treated as "no limit"
		if(myVersion != 17 && myVersion < v) {
			return true;
		}
		return false;

	}



}
