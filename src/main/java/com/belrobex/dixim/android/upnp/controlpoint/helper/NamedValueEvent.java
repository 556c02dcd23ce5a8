/*
 * Event that carries an ErrorType, a name, a value and a separate source string, with no numeric
 * code.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class NamedValueEvent extends EventObject {

	private static final long serialVersionUID = 3164904317114850577L;
	private ErrorType errorType = ErrorType.NONE;
	private String value;
	private String name;
	/**
	 * This private String hides EventObject's own source field, so the two hold different things.
	 */
	private String source;
	
	public NamedValueEvent(Object source, ErrorType errorType, String name, String src, String value) {
		super(source);
		this.errorType = errorType;
		this.name = name;
		this.source = src;
		this.value = value;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public String getValue() {
		return value;
	}
	/**
	 * Returns the src string, not the object given to the constructor. That object stays only in
	 * EventObject's field.
	 */
	@Override
	public String getSource() {
		return source;
	}

	public String getName() {
		return name;
	}
	
	
}
