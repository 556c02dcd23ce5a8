package com.belrobex.dixim.android.util;

/**
 * Receives the answer to one browse request.
 */
public interface BrowseResponseListener {
	public void onBrowseResponse(BrowseResponseEvent event);
}
