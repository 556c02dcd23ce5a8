/*
 * Fully qualified service class names under one package, plus a content provider authority made by
 * appending a suffix to the app package name.
 */
package com.belrobex.dixim.android.definitions;

public class RemoteAccessComponents {
	private final static String remoteAccessPackage = "com.belrobex.dixim.android.remoteaccess";
	public final static String gatewayServiceName = remoteAccessPackage + ".RemoteAccessGatewayService";
	public final static String localRegistrationServiceName = remoteAccessPackage + ".LocalRegistrationService";
	public final static String dtcpRegisterServiceName = remoteAccessPackage + ".DtcpRemoteAccessRegisterService";

	public static final String appPackage = FeatureFlags.packageName;
	/**
	 * SecurePlayerComponents.appPackage also comes from FeatureFlags.packageName, so both
	 * constants hold the same string.
	 */
	public static final String appPackageAlt = SecurePlayerComponents.appPackage;
	/**
	 * For package "x.y" this is "x.y.RemoteAccessProvider".
	 */
	public static final String remoteAccessProviderAuthority = appPackage + ".RemoteAccessProvider";
}
