package com.belrobex.dixim.android.util;

/**
 * Outcome of a UPnP request. The order follows the native error codes 0 to 6
 * (DmpHelper.toErrorType).
 */
public enum ErrorType {
	NONE,
	SOCKET,
	SOAP,
	HTTP,
	CANCELED,
	INVALID_ACTION,
	OTHER
}
