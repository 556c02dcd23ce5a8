/*
 * FeatureCheck that reports enabled for every context, ignoring its argument.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

public class AlwaysEnabledCheck implements FeatureCheck {

	@Override
	public boolean isEnabled(Context context) {
		return true;
	}
}
