/*
 * Represents a media server in the device list with a media-server icon. After setAvailable(false)
 * is called, its sub icon becomes an unavailable badge.
 */
package com.belrobex.dixim.android.dmp;

import java.io.Serializable;

public class MediaServerItem extends DmpDeviceItem implements Serializable {
	private static final long serialVersionUID = 6704913885429237496L;
	private boolean available = true;

	public MediaServerItem(DeviceInfo deviceInfo) {
		super(deviceInfo);
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	@Override
	public int getDefaultIconResourceId() {
		return AppResources.drawable.ic_media_server;
	}

	@Override
	public int getSubIconId() {
		// 0 means no badge. Items start out available.
		return available ? 0 : AppResources.drawable.ic_server_unavailable;
	}

	public MediaServerItem(String udn) {
		super(udn);
	}
}
