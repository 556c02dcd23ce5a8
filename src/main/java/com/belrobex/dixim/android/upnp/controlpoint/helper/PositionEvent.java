package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class PositionEvent extends EventObject {

	private static final long serialVersionUID = -6229730775919439155L;
	private ErrorType errorType;
	private int position;
	private int duration;
	
	/**
	 * The arguments come in the order position, errorType, duration, so the two ints are easy to
	 * swap by mistake.
	 */
	public PositionEvent(Object source, int position, ErrorType errorType, int duration) {
		super(source);
		this.position = position;
		this.errorType = errorType;
		this.duration = duration;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public int getDuration() {
		return duration;
	}

	public int getPosition() {
		return position;
	}

}
