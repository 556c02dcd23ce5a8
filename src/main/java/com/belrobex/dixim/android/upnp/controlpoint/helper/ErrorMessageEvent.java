/*
 * Event that carries an ErrorType together with a message and a detail string.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class ErrorMessageEvent extends EventObject {

	/**
	 * These fields are package-private rather than private, so other classes in this package can
	 * read or change them directly, bypassing the getters.
	 */
	ErrorType errorType = ErrorType.NONE;
	String message;
	String detail;
	private static final long serialVersionUID = -5515327448905281710L;
	
	String cachedMessage = null;
	
	public ErrorMessageEvent(Object source, ErrorType errorType, String message, String detail) {
		super(source);
		this.errorType = errorType;
		this.message = message;
		this.detail = detail;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public String getDetail() {
		return detail;
	}

	public String getMessage() {
		return message;
	}
	
}
