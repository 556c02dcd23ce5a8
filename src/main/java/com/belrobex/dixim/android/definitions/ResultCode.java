/*
 * Result values, each mapped to a fixed integer code from 2 to 5, read through getCode().
 */
package com.belrobex.dixim.android.definitions;

public enum ResultCode {
	RESULT_SWITCH(2),

	RESULT_BACK(3),

	RESULT_BAD(4),

	RESULT_COMPLETE(5)
	;

	private final int code;

	ResultCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return this.code;
	}
}
