/*
 * Checks DeviceDescriptionUtil's readers against a UPnP device description that has a nested tuner
 * device and two vendor-namespace flags. The first test reads each root-device field from text
 * that ends in a NUL character. The second removes the vendor elements and expects null or false,
 * also for null input and for an unclosed document.
 */
package com.belrobex.dixim.android.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DeviceDescriptionUtilTest {
	/**
	 * modelName begins with C01AS, and both X_RemoteDevice and X_DTCPPlus are 1 in the v:
	 * namespace.
	 */
	private static final String DESCRIPTION = "<?xml version=\"1.0\"?>"
			+ "<root xmlns=\"urn:schemas-upnp-org:device-1-0\" xmlns:v=\"urn:schemas-belrobex-com:device-1-0\">"
			+ "<device><friendlyName>Living room server</friendlyName><manufacturer>Maker</manufacturer>"
			+ "<modelName>C01AS-100</modelName><v:X_RemoteDevice>1</v:X_RemoteDevice><v:X_DTCPPlus>1</v:X_DTCPPlus>"
			+ "<deviceList><device><friendlyName>Tuner</friendlyName></device></deviceList></device></root>";

	@Test
	public void readsTheRootDeviceFieldsPastATrailingNul() {
		String desc = DESCRIPTION + '\0';
		assertEquals("Living room server", DeviceDescriptionUtil.getfriendlyName(desc));
		assertEquals("Maker", DeviceDescriptionUtil.getManufacturer(desc));
		assertEquals("C01AS-100", DeviceDescriptionUtil.getModelName(desc));
		assertEquals(Integer.valueOf(1), DeviceDescriptionUtil.getIsRemoteDeviceValue(desc));
		assertTrue(DeviceDescriptionUtil.isSupportedDtcpPlus(desc));
	}

	@Test
	public void absentFieldsAndBadInputGiveNullOrFalse() {
		// The regex removes each v:X_ element, from its opening tag through its closing tag, which
		// strips both vendor flags and leaves everything else.
		String plain = DESCRIPTION.replaceAll("<v:X_[^/]*/v:X_\\w+>", "");
		assertNull(DeviceDescriptionUtil.getIsRemoteDeviceValue(plain));
		assertNull(DeviceDescriptionUtil.getModelDescription(plain));
		assertFalse(DeviceDescriptionUtil.isSupportedDtcpPlus(plain));
		assertFalse(DeviceDescriptionUtil.isSupportedDtcpPlus(null));
		// An unclosed document gives null rather than an exception.
		assertNull(DeviceDescriptionUtil.getModelName("<root><device>"));
	}
}
