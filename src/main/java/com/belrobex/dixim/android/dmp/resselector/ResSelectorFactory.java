/*
 * Maps an integer selector type to a new selector built over the given resources, so callers
 * choose a playback method by constant.
 */
package com.belrobex.dixim.android.dmp.resselector;

import com.belrobex.dixim.android.util.ResInfo;

import java.util.List;

public class ResSelectorFactory {
	public static final int SELECTOR_SECURE_DOWNLOAD = 0;
	public static final int SELECTOR_HTTP_GET = 1;
	public static final int SELECTOR_FILE = 2;
	
	public BaseResSelector createSelector(int type, List<ResInfo> resources) {
		BaseResSelector selector = null;
		
		if (type == SELECTOR_SECURE_DOWNLOAD) {
			selector = new SecureDownloadResSelector(resources);
		}
		else if (type == SELECTOR_HTTP_GET) {
			selector = new HttpGetResSelector(resources);
		}
		else if (type == SELECTOR_FILE) {
			selector = new FileResSelector(resources);
		}
		
		// Any type other than the three constants yields null.
		return selector;
	}
}
