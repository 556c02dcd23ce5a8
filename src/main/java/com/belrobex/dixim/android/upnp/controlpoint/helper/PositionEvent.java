package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class PositionEvent extends EventObject {

	private static final long serialVersionUID = -6229730775919439155L;
	private ErrorType errorType;
	private int code;
	private int actions;
	
	/**
	 * The arguments come in the order code, errorType, actions, so the two ints are easy to swap
	 * by mistake.
	 */
	public PositionEvent(Object source, int code, ErrorType errorType, int actions) {
		super(source);
		this.code = code;
		this.errorType = errorType;
		this.actions = actions;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public int getActions() {
		return actions;
	}

	public int getCode() {
		return code;
	}

}
