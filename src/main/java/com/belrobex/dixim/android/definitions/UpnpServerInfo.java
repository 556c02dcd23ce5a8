/*
 * Holds one fixed string used as a server header value.
 */
package com.belrobex.dixim.android.definitions;

public class UpnpServerInfo {
	public final static String serverHeader = "UPnP/1.0 JLABSDOC/1.0";
}
