/*
 * Supplies the version VersionCheck compares against, taken from the rating level stored in
 * PinCodeRatingPreferences.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.content.Context;

import com.belrobex.dixim.android.dmp.PinCodeRatingPreferences;

public class DefaultVersionProvider implements VersionCheck.VersionProvider {

	@Override
	public int getVersion(Context context) {
		return PinCodeRatingPreferences.getRatingLevel();
	}

}
