/*
 * Event holding three URIs, previous, current and next, each set once at construction.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class MediaChangeEvent extends EventObject {

	private static final long serialVersionUID = 9147756112961651469L;
	private String previousUri;
	private String currentUri;
	private String nextUri; 
	/**
	 * All three parameters are Strings in the order previous, current, next, and none of them is
	 * checked for null.
	 */
	public MediaChangeEvent(Object source, String previousUri, String currentUri, String nextUri) {
		super(source);
		this.previousUri = previousUri;
		this.currentUri = currentUri;
		this.nextUri = nextUri;
	}
	public String getNextUri() {
		return nextUri;
	}
	public String getCurrentUri() {
		return currentUri;
	}
	public String getPreviousUri() {
		return previousUri;
	}
}
