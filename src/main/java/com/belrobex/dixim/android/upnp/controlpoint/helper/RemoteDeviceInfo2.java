/*
 * Serializable record describing a remote device by uuid, name, model, address, port, request
 * timeout and description. Every field is set in a constructor and exposed only through getters.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import java.io.Serializable;

public class RemoteDeviceInfo2 implements Serializable {
	/**
	 * The id is fixed, so changing the fields changes the serialized form without any id mismatch
	 * being detected.
	 */
	private static final long serialVersionUID = 1L;
	private String address;
	private String name;
	private int requestTimeout;
	private String uuid;
	private String model;
	private int port;
	private String description;
	
	public RemoteDeviceInfo2(String uuid, String name, String model, String address, int port, int requestTimeout, String description) {
		this.uuid = uuid;
		this.name = name;
		this.model = model;
		this.address = address;
		this.port = port;
		
		this.requestTimeout = requestTimeout;
		this.description = description;
	}
	/**
	 * The short form leaves port and requestTimeout at 0 and sets description to an empty string
	 * rather than null.
	 */
	public RemoteDeviceInfo2(String uuid, String name, String model, String address) {
		this.uuid = uuid;
		this.name = name;
		this.model = model;
		this.address = address;
		
		this.port = 0;
		this.requestTimeout = 0;
		this.description = "";
	}
	public String getAddress() {
		return address;
	}
	public String getName() {
		return name;
	}
	public int getRequestTimeout() {
		return requestTimeout;
	}
	public String getModel() {
		return model;
	}
	public String getDescription() {
		return description;
	}
	public int getPort() {
		return port;
	}
	public String getUuid() {
		return uuid;
	}
	
}
