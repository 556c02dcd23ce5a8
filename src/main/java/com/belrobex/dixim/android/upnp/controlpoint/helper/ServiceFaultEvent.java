/*
 * Read-only event that carries a code and an ErrorType for a service fault, and it has no default
 * type.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class ServiceFaultEvent extends EventObject {

	private ErrorType errorType;
	/**
	 * Whatever int is supplied is stored as given, with no range check.
	 */
	private int code;
	private static final long serialVersionUID = -1934835425753491739L;

	public ServiceFaultEvent(Object source, int code, ErrorType errorType) {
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
