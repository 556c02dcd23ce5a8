/*
 * Polls the service state once a second and re-posts itself on the activity's handler until it
 * reaches an outcome. The outcomes are connecting to the service's device, showing one of the
 * activity's dialogs, or giving up after three start attempts. Each instance keeps its own attempt
 * count. If the service reference is null, nothing is posted and polling stops.
 */
package com.belrobex.dixim.android.dmp;

import android.os.RemoteException;

import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.util.EnvironmentUtil;

class ServiceStatePoller implements Runnable
{
	MoveContentsListActivity activity;
	/**
	 * Increases only when start() is called. A state that needs no start never increases it, so
	 * polling continues for as long as that state lasts.
	 */
	private int startAttempts;

	ServiceStatePoller(MoveContentsListActivity activity) {
		this.activity = activity;
		startAttempts = 0;
	}

	@Override
	public void run()
	{
		IDmsService dmsService = activity.getDmsService();
		if (dmsService != null) {
			try {
				if (dmsService.getState() == 3) {
					String udn = dmsService.getUdn();
					// If the connection fails, control falls through to the retry scheduling
					// below.
					if (activity.connectDevice(udn) == true) {
						return;
					}
				} else if (dmsService.getState() == 6) {
					if (!activity.needsActivation(EnvironmentUtil.ACTIVATE_DATA_HOME.DMS)) {
						activity.getHandler().post(new ShowFinishDialogRunnable(this));
						return;
					}
					try {
						// The count is increased before start(), so a start that throws still
						// counts as an attempt.
						startAttempts++;
						dmsService.start();
					} catch (RemoteException e) {
						e.printStackTrace();
					}
				} else if (dmsService.getState() == 7) {
					activity.scheduleWarning();
					return;
				} else if (activity.getDmsState() == 5) {
					activity.showErrorDialog2();
					return;
				} else {
					if (dmsService.getState() != 1) {
						startAttempts++;
						dmsService.start();
					}
				}
			} catch (Exception e){
					e.printStackTrace();
			}
			// 起動試行が3回に達するまで1秒ごとに再確認し、達したらエラー表示して終了
			if (startAttempts < 3) {
				activity.getHandler().postDelayed(this, 1000);
			} else {
				activity.showErrorAndFinish();
			}
		}
	}
}
