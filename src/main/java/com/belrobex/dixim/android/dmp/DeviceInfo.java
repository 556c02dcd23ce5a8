/*
 * Holds the identity and display data of one UPnP device: UDN, device type, host key, friendly
 * name, IP address, icon URL, a string property map and a discovered flag. It is passed between
 * Android components as a Parcelable. The property map belongs to the instance and is filled by
 * copying entries in. writeToParcel and the Parcel constructor must keep the same field order,
 * because the Parcel holds values without field names.
 */
package com.belrobex.dixim.android.dmp;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class DeviceInfo implements Parcelable {
	/**
	 * Android uses this to rebuild instances from a Parcel through the private Parcel constructor.
	 */
	public static final Parcelable.Creator<DeviceInfo> CREATOR = new Parcelable.Creator<DeviceInfo>() {
		public DeviceInfo createFromParcel(Parcel in) {
			return new DeviceInfo(in);
		}

		public DeviceInfo[] newArray(int size) {
			return new DeviceInfo[size];
		}
	};

	/**
	 * These prefixes carry no version number, so isMediaServer and isMediaRenderer match any
	 * version, e.g. "urn:schemas-upnp-org:device:MediaServer:1" as well as ":4".
	 */
	private static final String MEDIA_SERVER_URN = "urn:schemas-upnp-org:device:MediaServer:";
	private static final String MEDIA_RENDERER_URN = "urn:schemas-upnp-org:device:MediaRenderer:";

	private String udn = null;
	private String deviceType = null;
	private String hostKey = null;
	private String friendlyName = null;
	private String ipAddress = null;
	private String iconUrl = null;
	/**
	 * Never reassigned. setProperties clears and refills it, so each instance keeps its own map
	 * even when it is built from another instance's map.
	 */
	private Map<String, String> properties = new HashMap<String, String>();
	private boolean discovered = false;

	@Override
	public DeviceInfo clone() {
		// Goes through the full constructor, whose setProperties call copies the entries into the
		// new object's own map. Changing the clone's properties therefore leaves this object's map
		// untouched.
		return new DeviceInfo(udn, deviceType, hostKey, friendlyName, ipAddress, iconUrl, properties, discovered);
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getProperty(String key) {
		return properties.get(key);
	}

	public String getIpAddress() {
		return ipAddress;
	}

	public String getHostKey() {
		return hostKey;
	}

	public String getFriendlyName() {
		return friendlyName;
	}

	public String getDeviceType() {
		return deviceType;
	}

	public String getUdn() {
		return udn;
	}

	public boolean isDiscovered() {
		return discovered;
	}

	public boolean isMediaRenderer() {
		return deviceType.startsWith(MEDIA_RENDERER_URN);
	}

	public boolean isMediaServer() {
		return deviceType.startsWith(MEDIA_SERVER_URN);
	}

	public void setDiscovered(boolean discovered) {
		this.discovered = discovered;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public void putProperty(String key, String value) {
		properties.put(key, value);
	}

	/**
	 * Replaces the map rather than merging into it: existing entries are removed first, and a null
	 * argument leaves the map empty.
	 */
	public void setProperties(Map<String, String> properties) {
		this.properties.clear();
		if (properties == null) {
			return;
		}
		Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			this.properties.put(e.getKey(), e.getValue());
		}
	}

	public void setIpAddress(String ipAddress) {
		this.ipAddress = ipAddress;
	}

	public void setHostKey(String hostKey) {
		this.hostKey = hostKey;
	}

	public void setFriendlyName(String friendlyName) {
		this.friendlyName = friendlyName;
	}

	public void setDeviceType(String deviceType) {
		this.deviceType = deviceType;
	}

	public void setUdn(String udn) {
		this.udn = udn;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeString(udn);
		out.writeString(deviceType);
		out.writeString(hostKey);
		out.writeString(friendlyName);
		out.writeString(ipAddress);
		out.writeString(iconUrl);
		// Keys and values are written as two parallel lists filled in one pass over the entries,
		// so index i in each list belongs to the same entry. The Parcel constructor relies on this
		// pairing.
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		Iterator<Map.Entry<String, String>> it = properties.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String, String> e = it.next();
			keys.add(e.getKey());
			values.add(e.getValue());
		}
		out.writeStringList(keys);
		out.writeStringList(values);
		// Written as a one-element array. The reader must supply an array of the same length.
		out.writeBooleanArray(new boolean[] { discovered });
	}

	public DeviceInfo(String udn, String deviceType, String hostKey, String friendlyName, String ipAddress, String iconUrl, Map<String, String> properties,
			boolean discovered) {
		super();
		this.udn = udn;
		this.deviceType = deviceType;
		this.hostKey = hostKey;
		this.friendlyName = friendlyName;
		this.ipAddress = ipAddress;
		this.iconUrl = iconUrl;
		setProperties(properties);
		this.discovered = discovered;
	}

	/**
	 * Leaves ipAddress and iconUrl null, the property map empty and discovered false.
	 * createOfflineDevice sets the flag afterwards.
	 */
	public DeviceInfo(String udn, String deviceType, String hostKey, String friendlyName) {
		super();
		this.udn = udn;
		this.deviceType = deviceType;
		this.hostKey = hostKey;
		this.friendlyName = friendlyName;
	}

	/**
	 * Reads the fields in exactly the order writeToParcel wrote them: six strings, the key list,
	 * the value list, then the boolean array.
	 */
	private DeviceInfo(Parcel in) {
		super();
		udn = in.readString();
		deviceType = in.readString();
		hostKey = in.readString();
		friendlyName = in.readString();
		ipAddress = in.readString();
		iconUrl = in.readString();
		List<String> keys = new ArrayList<String>();
		List<String> values = new ArrayList<String>();
		in.readStringList(keys);
		in.readStringList(values);
		properties.clear();
		Iterator<String> kit = keys.iterator();
		Iterator<String> it = values.iterator();
		// Walks both lists in step. With keys [a, b] and values [1, 2] written by writeToParcel,
		// this rebuilds {a=1, b=2}.
		while (kit.hasNext()) {
			String key = kit.next();
			String value = it.next();
			properties.put(key, value);
		}
		// Length 1 matches the array written by writeToParcel. The false is only a placeholder
		// that the read overwrites.
		boolean[] discoverdState = new boolean[] { false };
		in.readBooleanArray(discoverdState);
		discovered = discoverdState[0];
	}

	@Override
	public int describeContents() {
		return 0;
	}
}
