package com.belrobex.dixim.android.util;

/**
 * A browse request that has been sent, kept with the listener its answer goes to.
 */
public class BrowseRequest {
	private BrowseRequestInfo info;
	private BrowseResponseListener listener;

	public BrowseRequest(BrowseRequestInfo info, BrowseResponseListener listener) {
		this.info = info;
		this.listener = listener;
	}

	public BrowseRequestInfo getInfo() {
		return info;
	}
	public BrowseResponseListener getListener() {
		return listener;
	}
}
