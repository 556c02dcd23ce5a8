/*
 * Wraps EnvironmentUtil calls so they always use the DMS data home, giving DMS code a fixed area
 * for device-key and CMWork operations.
 */
package com.belrobex.dixim.android.dms;

import android.content.Context;

import com.belrobex.dixim.android.util.EnvironmentUtil;

public class EnvironmentDMSUtil {
	
	/**
	 * 他のアプリケーションのCMWorkからDeviceKeyをコピーする
	 * @param context
	 * @return
	 */
	public static int copyDeviceKeyFromOtherApkCMWork(Context context) {
		return EnvironmentUtil.copyDeviceKeyFromOtherCMWork(context, EnvironmentUtil.ACTIVATE_DATA_HOME.DMS);
	}
	
	/**
	 * DeviceKeyのパスを取得する
	 * @param context
	 * @return
	 */
	public static String getDeviceKeyPath(Context context) {
		try {
			 // Any exception is printed and turned into a null return, so callers must handle
			 // null.
			 return EnvironmentUtil.getPrivateDataHome(context, EnvironmentUtil.ACTIVATE_DATA_HOME.DMS);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}
	
	/**
	 * CMWorkのデバイスキーに含まれるMacAddressの取得
	 * @param context アプリケーションコンテキスト
	 * @return デバイスキーに含まれるMACアドレス
	 */
	public static String getMacAddress(Context context) {
		return EnvironmentUtil.getMacAddress(context, EnvironmentUtil.ACTIVATE_DATA_HOME.DMS);
	}

	/**
	 * CMWorkのMountedをチェックする
	 * @param context アプリケーションコンテキスト
	 */
	public static boolean isRWCMWorkDir(Context context) {		
		// A null context returns false instead of reaching EnvironmentUtil.
		if(context == null) {
			return false;
		}
		return EnvironmentUtil.isRWCMWorkDir(context, EnvironmentUtil.ACTIVATE_DATA_HOME.DMS);
	}
}
