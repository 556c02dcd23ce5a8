/*
 * Version provider reporting 0, below every positive version in VersionCheck.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.content.Context;

public class ZeroVersionProvider implements VersionCheck.VersionProvider {

	@Override
	public int getVersion(Context context) {
		return 0;
	}

}
