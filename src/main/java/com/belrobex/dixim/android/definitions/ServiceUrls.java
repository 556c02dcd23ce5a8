package com.belrobex.dixim.android.definitions;

/**
 * Base of the service pages (howto, privacy terms); ends with "/".
 */
public class ServiceUrls {
	public static String getBaseUrl() {
		return DiximUrls.getDiximBaseUrl();
	}
}
