/*
 * Read-only event that reports a mute setting as a boolean, with a code and an ErrorType.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class MuteEvent extends EventObject {

	private static final long serialVersionUID = 6542759653685568419L;
	private ErrorType errorType = ErrorType.NONE;
	private boolean enabled;
	private int code;
	
	public MuteEvent(Object source, int code, ErrorType errorType, boolean enabled) {
		super(source);
		this.code = code;
		this.errorType = errorType;
		this.enabled = enabled;
	}

	/**
	 * Returns the boolean passed as enabled to the constructor, unchanged.
	 */
	public boolean isEnabled() {
		return enabled;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public int getCode() {
		return code;
	}

}
