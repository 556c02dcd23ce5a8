/*
 * Holds the fully qualified class name of one download service, formed by concatenating a package
 * prefix.
 */
package com.belrobex.dixim.android.definitions;

public class SecureDownloadComponents {
	private final static String secureDownloaderPackage = "com.belrobex.dixim.android.securedownloader";
	public final static String secureDownloadServiceName = secureDownloaderPackage + ".SecureDownloadService";
}
