/*
 * Read-only event that carries a level value along with a code and an ErrorType.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class LevelEvent extends EventObject {

	private static final long serialVersionUID = -5779614926980729828L;
	private ErrorType errorType = ErrorType.NONE;
	private int level;
	private int code;
	
	/**
	 * code and level are both ints and sit at either end of the argument list, so mixing them up
	 * is not caught at compile time.
	 */
	public LevelEvent(Object source, int code, ErrorType errorType, int level) {
		super(source);
		this.code = code;
		this.errorType = errorType;
		this.level = level;
	}

	public int getLevel() {
		return level;
	}

	public ErrorType getErrorType() {
		return errorType;
	}

	public int getCode() {
		return code;
	}

}
