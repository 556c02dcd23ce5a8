/*
 * Read-only event that reports a device's status. It holds a code, an ErrorType and a message, a
 * retry count, a position given as currentIndex out of totalCount, and the RemoteDeviceInfo2
 * concerned. The constructor sets every value once, and EventObject holds the source.
 */
package com.belrobex.dixim.android.upnp.controlpoint.helper;

import com.belrobex.dixim.android.util.ErrorType;

import java.util.EventObject;

public class DeviceStatusEvent extends EventObject {

	private int totalCount;
	private int currentIndex;
	private RemoteDeviceInfo2 device;
	private String message;
	private static final long serialVersionUID = -1386767979544082218L;
	private ErrorType errorType;
	private int retryCount;
	private int code;
	
	/**
	 * Of the eight arguments, four are ints (code, retryCount, totalCount, currentIndex), so
	 * passing them in the wrong order still compiles.
	 */
	public DeviceStatusEvent(Object source, int code, ErrorType errorType, String message, int retryCount, int totalCount, int currentIndex, RemoteDeviceInfo2 device) {
		super(source);
		this.code = code;
		this.errorType = errorType;
		this.message = message;
		this.retryCount = retryCount;
		this.totalCount = totalCount;
		this.currentIndex = currentIndex;
		this.device = device;
	}
	/**
	 * Static accessor that returns the serialization id without needing an instance.
	 */
	public static long getSerialversion() {
		return serialVersionUID;
	}
	public ErrorType getErrorType() {
		return errorType;
	}
	public int getRetryCount() {
		return retryCount;
	}
	public int getCode() {
		return code;
	}
	public RemoteDeviceInfo2 getDevice() {
		return device;
	}
	public int getTotalCount() {
		return totalCount;
	}
	public int getCurrentIndex() {
		return currentIndex;
	}
	public String getMessage() {
		return message;
	}
	
	
}
