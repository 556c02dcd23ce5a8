/*
 * Builds DeviceInfo records for UPnP devices. createDevice gets the friendly name, an 88x88 PNG
 * icon URL and the MAC address from DmpHelper, using the UDN and the resolved host of the location
 * URL, and marks the result discovered. createOfflineDevice builds a record from stored fields
 * alone and marks it not discovered.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;

import java.net.InetAddress;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.util.Map;

public class DeviceFactory {

	public static DeviceInfo createDevice(String udn, String deviceType, String location, Map<String, String> userDefinedExtensions) {

		String friendlyName = DmpHelper.getFriendlyName(udn);
		String iconUrl = DmpHelper.getDeviceIconUrl(udn, "image/png", 88, 88);

		// The IP address comes from the host of the location URL. A malformed URL or an
		// unresolvable host name makes the method return null instead of a device, so callers must
		// handle null.
		URI deviceUri = null;
		try {
			deviceUri = new URI(location);
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		String hostName = deviceUri.getHost();
		InetAddress address = null;
		try {
			address = InetAddress.getByName(hostName);
		} catch (UnknownHostException e) {
			e.printStackTrace();
			return null;
		}
		String ipAddress = address.getHostAddress();
		String macAddress = DmpHelper.getMacAddress(ipAddress);
		return new DeviceInfo(udn, deviceType, macAddress, friendlyName, ipAddress, iconUrl, userDefinedExtensions, true);
	}

	public static DeviceInfo createOfflineDevice(String udn, String deviceType, String hostKey, String friendlyName) {
		DeviceInfo deviceInfo = new DeviceInfo(udn, deviceType, hostKey, friendlyName);
		deviceInfo.setDiscovered(false);
		return deviceInfo;
	}
}
