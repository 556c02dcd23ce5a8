/*
 * Read-only event that carries a name and value pair along with a code and an ErrorType.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class NameValueEvent extends EventObject {

	private static final long serialVersionUID = 8814280903647324652L;
	private ErrorType errorType;
	private String value;
	private int code;
	private String name;
	
	/**
	 * Arguments come as code, errorType, name, value. name and value are both Strings, so swapping
	 * them compiles unnoticed.
	 */
	public NameValueEvent(Object source, int code, ErrorType errorType, String name, String value) {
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
