/*
 * Holds one UpdateListener, fixed at construction and returned by getListener.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

public class UpdateSource {
	
	private UpdateListener listener;
	
	public UpdateSource(UpdateListener listener) {
		this.listener = listener;
	}

	public UpdateListener getListener() {
		return listener;
	}
}
