package com.belrobex.dixim.android.definitions;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import dalvik.system.DexClassLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class DeviceProductIdLoader {
	private static final String devicePackage = "com.belrobex.dixim.android.device";
	private static final String deviceJarPath = "/system/framework/" + devicePackage + ".jar";
	private static final String productIdMethod = "getProductID";
	private static final String deviceInfoClass = devicePackage + ".DeviceInfo";
	private static boolean checked = false;
	private static boolean cachedResult = false;

	/**
	 * Returns null when the jar, class or method is missing or the call fails. getProductID must
	 * be static, because it is invoked with a null receiver.
	 */
	private static String loadProductId(Context context) {
		try {
			// Mode 0 is MODE_PRIVATE, so the optimized dex is written to app-private storage.
			ClassLoader classloader = new DexClassLoader(
					deviceJarPath,                             // jar (dex) path
					context.getDir("dex", 0).getAbsolutePath(), // optimized dex directory (application-internal storage)
					null,                                      // library search path
					ClassLoader.getSystemClassLoader()         // parent classloader
			);
			Class<?> dicaClass = classloader.loadClass(deviceInfoClass);
			Method productId = dicaClass.getMethod(productIdMethod);
			return (String)productId.invoke(null);
		} catch (SecurityException | NoSuchMethodException |
				IllegalArgumentException | IllegalAccessException |
				InvocationTargetException | ClassNotFoundException ignored) {
			return null;
		}
	}

	/**
	 * Checks if the application is debuggable {@link ApplicationInfo#FLAG_DEBUGGABLE}
	 *
	 * @param context valid app context
	 * @return true if debuggable
	 */
	private static boolean isDebuggable(Context context) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info = new ApplicationInfo();
		try {
			info = manager.getApplicationInfo(context.getPackageName(), 0);
		} catch(PackageManager.NameNotFoundException ignored) {
			// Default flags: reported as not debuggable
		}
		return ((info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE);
	}

	/**
	 * Checks whether the device is allowed; the result is computed once and cached.
	 *
	 * @param context valid app context
	 * @return true if the device is allowed to be used with this app
	 */
	public static boolean isAllowed(Context context) {
		if (checked) {
			return cachedResult;
		} else {
			checked = true;
			cachedResult = computeAllowed(context);
			return cachedResult;
		}
	}

	/**
	 * Returns true for every context, so isAllowed always yields true.
	 */
	private static boolean computeAllowed(Context context) {
		return true;
	}
}
