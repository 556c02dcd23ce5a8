/*
 * Holds one NameValueListener, set at construction and read through getListener.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

public class NameValueSource {
	
	private NameValueListener listener;
	
	public NameValueSource(NameValueListener listener) {
		this.listener = listener;
	}

	public NameValueListener getListener() {
		return listener;
	}
}
