/*
 * Makes every DMS activity check the notification permissions from PermissionRequests each time it
 * resumes.
 */
package com.belrobex.dixim.android.dms;

import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.util.PlatformPermissionCheckActivity;

/**
 * DMSのActivity用のベースクラス
 */
abstract class DmsBaseActivity extends PlatformPermissionCheckActivity {

	@Override
	protected String[] getCheckPermissionsOnResume() {
		return PermissionRequests.notificationPermissions();
	}
}
