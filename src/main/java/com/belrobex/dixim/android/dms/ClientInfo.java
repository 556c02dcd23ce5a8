package com.belrobex.dixim.android.dms;

/**
 * Holds one client's addresses, friendly name and allow flag. The MAC address is fixed at
 * construction and has no setter.
 */
public class ClientInfo {
	/**
	 * MACアドレス
	 */
	private String macAddress;
	/**
	 * IPアドレス
	 */
	private String ipAddress;
	
	/**
	 * フレンドリ名
	 */
	private String friendlyName;
	
	/**
	 * 許可の有無
	 */
	private boolean allowed;
	
	/**
	 * コンストラクタ
	 * @param macAddress
	 * @param friendlyName
	 * @param ipAddress
	 * @param allowed
	 */
	public ClientInfo(String macAddress, String friendlyName, String ipAddress, boolean allowed){
		// In the parameter order, the friendly name comes before the IP address.
		this.macAddress = macAddress;
		this.ipAddress = ipAddress;
		this.friendlyName = friendlyName;
		this.allowed = allowed;
	}

	/**
	 * フレンドリ名を返す
	 * @return フレンドリ名
	 */
	public String getFriendlyName() {
		return friendlyName;
	}

	/**
	 * IPアドレスを返す
	 * @return IPアドレス
	 */
	public String getIpAddress() {
		return ipAddress;
	}

	/**
	 * MACアドレスを返す
	 * @return
	 */
	public String getMacAddress() {
		return macAddress;
	}
	
	/**
	 * 許可の有無を返す
	 * @return trueで許可
	 */
	public boolean getAllowed() {
		return allowed;
	}
	
	/**
	 * フレンドリ名を設定する
	 * @param value
	 */
	public void setFriendlyName(String value) {
		friendlyName = value;
	}
	
	/**
	 * IP　アドレス設定する
	 * @param value
	 */
	public void setIpAddress(String value) {
		ipAddress = value;
	}
	
	/**
	 * 許可の有無を設定する
	 * @param value
	 */
	public void setAllowed(boolean value) {
		allowed = value;
	}

}
