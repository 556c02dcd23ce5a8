/*
 * Event that carries a single text string, set once at construction.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventObject;

public class TextEvent extends EventObject {

	private static final long serialVersionUID = 3033246495786335464L;
	private String text;
	
	public TextEvent(Object source, String text) {
		super(source);
		this.text = text;
	}
	public String getText() {
		return text;
	}
	
}
