/*
 * Read-only event that carries a numeric code and an ErrorType for a control error, with the
 * source held by EventObject.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class ControlErrorEvent extends EventObject {

	private static final long serialVersionUID = 2858242572312827433L;
	/**
	 * The constructor always replaces this default, so a null argument is stored as null.
	 */
	private ErrorType errorType = ErrorType.NONE;
	private int code;
	
	public ControlErrorEvent(Object source, int code, ErrorType errorType) {
		super(source);
		this.code = code;
		this.errorType = errorType;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public int getCode() {
		return code;
	}
	
}
