/*
 * Read-only event that carries a numeric code and an ErrorType for a transport error.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class TransportErrorEvent extends EventObject {

	private static final long serialVersionUID = 6325304758786698353L;
	/**
	 * The constructor always overwrites this default, so a null argument is stored as null.
	 */
	private ErrorType errorType = ErrorType.NONE;
	private int code;
	
	public TransportErrorEvent(Object source, int code, ErrorType errorType) {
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
