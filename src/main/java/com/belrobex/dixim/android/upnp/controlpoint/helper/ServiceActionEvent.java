/*
 * Read-only event that carries a name, a value and a URL together with a code and an ErrorType.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class ServiceActionEvent extends EventObject {

	private ErrorType errorType;
	private int code;
	private String url;
	private String name;
	private String value;
	private static final long serialVersionUID = 2130266262907905408L;

	/**
	 * Arguments come as name, value, url after the code and type, which differs from the field
	 * order, and all three are Strings.
	 */
	public ServiceActionEvent(Object source, int code, ErrorType errorType, String name, String value, String url) {
		super(source);
		this.code = code;
		this.errorType = errorType;
		this.name = name;
		this.value = value;
		this.url = url;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public int getCode() {
		return code;
	}

	public String getUrl() {
		return url;
	}

	public String getName() {
		return name;
	}

	public String getValue() {
		return value;
	}
	
}
