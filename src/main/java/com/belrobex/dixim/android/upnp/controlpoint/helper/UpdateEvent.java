/*
 * Read-only event that carries a named value with a code and an ErrorType. It has the same shape
 * as NameValueEvent but is a separate type.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class UpdateEvent extends EventObject {

	private static final long serialVersionUID = 8814280903647324651L;
	private ErrorType errorType;
	private String value;
	private int code;
	private String name;
	
	/**
	 * name and value are both Strings, so passing them in reverse order still compiles.
	 */
	public UpdateEvent(Object source, int code, ErrorType errorType, String name, String value) {
		super(source);
		this.code = code;
		this.errorType = errorType;
		this.name = name;
		this.value = value;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public int getCode() {
		return code;
	}

	public String getValue() {
		return value;
	}

	public String getName() {
		return name;
	}
}
