/*
 * Base Activity that builds a PermissionManager from the Application in onCreate and routes
 * permission requests and their results through it. Subclasses opt in to an automatic check by
 * returning a non-empty array from getCheckPermissionsOnResume. onResume then asks for those
 * permissions once per visible period, and the Activity finishes if they are denied. Overriding
 * needPermissionManager to return false means no manager is built, and every entry point then does
 * nothing or returns false.
 */
package com.belrobex.dixim.android.util;

import android.app.Activity;
import android.app.Application;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;

/**
 * 端末の権限チェック機能を保持しているActivityの基底クラスです. 
 */
public abstract class PlatformPermissionCheckActivity extends Activity  {

	protected PermissionManager permissionManager = null;


	/**
	 * Set when onResume runs the automatic check and cleared in onStop. The check therefore
	 * repeats after the Activity comes back from the background, but not on every pause and resume
	 * pair.
	 */
	private boolean wasCheckedOnResume = false;

	/**
	 * Returns false when no manager exists; otherwise both the result and the callback come from
	 * PermissionManager.
	 */
	public boolean checkMultiPermissionsAndRequest(String[] permissions, PermissionManager.RequestPermissionCallback requestPermissionCallback) {
		if (needPermissionManager()) {
			if (permissionManager != null) {
				return permissionManager.checkMultiPermissionsAndRequest(permissions, requestPermissionCallback);
			}
		}
		return false;
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		ConfigChangedUtil.configChangedMeasures(newConfig, this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application application = getApplication();
		// The Application must supply the permission messages. With any other Application class,
		// onCreate throws and no Activity of this kind can start.
		if (application instanceof PermissionMessageProvider) {
			PermissionMessageProvider permissionMessageProvider = (PermissionMessageProvider) application;
			this.permissionManager = needPermissionManager() ? new PermissionManager(this, permissionMessageProvider) : null;
			wasCheckedOnResume = false;
		} else {
			throw new IllegalStateException("Application class must implements PermissionMessageProvider interface");
		}
	}

	/**
	 * 権限設定結果をPermissionManagerに通知するメソッドです.
	 * @see PermissionManager
	 */
	@RequiresApi(api = Build.VERSION_CODES.M)
	@Override
	public void onRequestPermissionsResult( int requestCode, String[] permissions, int[] grantResults) {
		if (needPermissionManager()) {
			if (permissionManager != null) {
				permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
			}
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// A null or empty array from getCheckPermissionsOnResume turns the automatic check off.
		if (isPermissionsCheckWhenOnResume()) {
			if (!wasCheckedOnResume) {
				wasCheckedOnResume = true;
				checkPermissionsOnResume();
			}
		}
	}

	@Override
	protected void onStop() {
		super.onStop();
		wasCheckedOnResume = false;
	}


	private boolean isPermissionsCheckWhenOnResume() {
		return getCheckPermissionsOnResume() != null && getCheckPermissionsOnResume().length > 0;
	}

	private void checkPermissionsOnResume() {
		String[] permissions = getCheckPermissionsOnResume();
		boolean isPermissionsCheckWhenOnResume = isPermissionsCheckWhenOnResume();
		if (isPermissionsCheckWhenOnResume) {
			checkMultiPermissionsAndRequest(permissions, new PermissionManager.RequestPermissionCallback() {
				@Override
				public void granted() {

				}

				@Override
				public void denied() {
					// A refused permission closes the Activity; granting needs no action because
					// the screen simply continues.
					finish();
				}
			});
		}
	}

	protected String[] getCheckPermissionsOnResume() {
		return null;
	}

	protected boolean needPermissionManager() {
		return true;
	}
}
