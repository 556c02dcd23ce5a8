package com.belrobex.dixim.android.util;

/**
 * Every key listed below must yield non-null. Otherwise the first PermissionManager constructor
 * throws IllegalArgumentException.
 */
public interface PermissionMessageProvider {
	/**
	 * パーミッション説明のメッセージを取得する。
	 * 
	 * @param name
	 *            キー名。値は、 appName, noticeTitle, noticeDescHeader, noticeDescLocation,
	 *            noticeDescNearbyWifiDevices, noticeDescStorage, noticeDescNotification,
	 *            noticeDescFooter, deniedMsg, restartMsg, resetMsg のいずれか。
	 * @return 対応した値。取得できない場合は null。
	 */
	String getPermissionMessage(String name);
}
