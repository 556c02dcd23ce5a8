/*
 * Extends BrowseItem with a check of the pxnIppltvEnable entry in the inherited summary map.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.util.BrowseRequestInfo;

public class PxnIpptvDevice extends BrowseItem {
	private static final long serialVersionUID = 5529341313947172523L;

	public boolean isIpptvEnabled() {
		String s = summary.get("pxnIppltvEnable");
		if (s == null) {
			return false;
		}
		// Only the exact string "1" counts as enabled. A missing entry or any other value gives
		// false.
		return s.equals("1") ? true : false;
	}

	public PxnIpptvDevice(BrowseItem parent, String name, int index, BrowseRequestInfo browseRequestInfo, boolean useCache)
			throws IllegalArgumentException {
		super(parent, name, index, browseRequestInfo, useCache);
	}
}
