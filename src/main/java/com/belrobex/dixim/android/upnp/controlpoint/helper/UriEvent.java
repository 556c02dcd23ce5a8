/*
 * Event that carries a single URI string, set once at construction and never changed.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class UriEvent extends EventObject {

	private static final long serialVersionUID = 7838934549584272165L;
	private String uri;
	
	public UriEvent(Object source, String uri) {
		super(source);
		this.uri = uri;
	}
	public String getUri() {
		return uri;
	}
	
}
