/*
 * Static presence checks: two probe whether a class can be loaded by name in this process, and two
 * ask the PackageManager whether another package is installed and whether it shares this app's
 * sharedUserId.
 */
package com.belrobex.dixim.android.util;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class InstalledApkChecker {

	/**
	 * 指定したシークラスが存在するかチェックする
	 *
	 * @return 存在すれば true
	 */
	public static boolean existDmsClass() {
		try {
			Class.forName("com.belrobex.dixim.android.dms.DmsService");
			// Only a class loadable by this class's loader counts. A ClassNotFoundException lands
			// in the catch and yields false.
			return true;
		} catch (Exception e) {
			// 何もしない
		}
		return false;
	}

	/**
	 * 指定したシークラスが存在するかチェックする
	 *
	 * @return 存在すれば true
	 */
	public static boolean existRagClass() {
		try {
			Class.forName("com.belrobex.dixim.android.remoteaccess.RemoteAccessGatewayService");
			return true;
		} catch (Exception e) {
			// 何もしない
		}
		return false;
	}

	/**
	 * 指定したパッケージ名のＡＰＫが存在するかチェックする
	 *
	 * @param packageName　パッケージ名
	 * @return 結果
	 */
	public static boolean isApk(Context context, String packageName) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = null;
		try {
			info = manager.getApplicationInfo(packageName, PackageManager.GET_META_DATA);
		} catch (PackageManager.NameNotFoundException e) {
		}
		// NameNotFoundException leaves info null, so an uninstalled package returns false.
		return (info != null);
	}

    /**
     * 指定したパッケージ名のＡＰＫが同一のSharedUserIDを持っているかチェックする
     *
     * @param packageName　パッケージ名
     * @return 結果
     */
    public static boolean equalsSharedUserId(Context context, String packageName) {
        PackageManager manager = context.getPackageManager();

        try {
            PackageInfo ownInfo = manager.getPackageInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            PackageInfo targetInfo = manager.getPackageInfo(
                    packageName, PackageManager.GET_META_DATA);
            // Both ids must be non-null, non-empty and equal. If either package is missing, the
            // catch below also gives false, so false covers both "not installed" and "not shared".
            if (ownInfo.sharedUserId != null
                    && !ownInfo.sharedUserId.equals("")
                    && targetInfo.sharedUserId != null
                    && !targetInfo.sharedUserId.equals("")
                    && ownInfo.sharedUserId.equals(targetInfo.sharedUserId)) {
                return true;
            }
        } catch (PackageManager.NameNotFoundException e) {
        }
        return false;
    }

}
