package com.belrobex.dixim.android.dmp;

import android.app.Activity;

/**
 * Media Controller
 */
public interface MediaController {
	/**
	 * 開始
	 */
	public void start();
	/**
	 * 停止
	 */
	public void stop();

	/**
	 * Activity設定
	 */
	public void setActivity(Activity activity);
}
