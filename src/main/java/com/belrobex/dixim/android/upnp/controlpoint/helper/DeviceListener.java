/*
 * Single-method callback that delivers DeviceStatusEvent objects to whoever watches device status.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.util.EventListener;

public interface DeviceListener extends EventListener {
	void onDeviceStatus(DeviceStatusEvent event);
}
