/*
 * Read-only event that carries a numeric code and an ErrorType for a service error.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class ServiceErrorEvent extends EventObject {

	/**
	 * The constructor always overwrites this default, so a null argument stays null.
	 */
	private ErrorType errorType = ErrorType.NONE;
	private int code;
	private static final long serialVersionUID = 2960473862437743114L;

	public ServiceErrorEvent(Object source, int code, ErrorType errorType) {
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
