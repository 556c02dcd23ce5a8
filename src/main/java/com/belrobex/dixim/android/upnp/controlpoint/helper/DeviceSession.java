package com.belrobex.dixim.android.upnp.controlpoint.helper;

/**
 * Pairs a RemoteDeviceInfo2 with the DeviceListener for it. Both are fixed at construction and can
 * only be read afterwards.
 */
public class DeviceSession {
	private RemoteDeviceInfo2 info;
	private DeviceListener listener;
	
	public DeviceSession(RemoteDeviceInfo2 info, DeviceListener listener) {
		this.info = info;
		this.listener = listener;
	}
	
	public RemoteDeviceInfo2 getInfo() {
		return info;
	}
	public DeviceListener getListener() {
		return listener;
	}
	
}
