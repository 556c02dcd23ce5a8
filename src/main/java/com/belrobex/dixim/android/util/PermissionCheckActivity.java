/*
 * Base activity that, on resume, requests the permissions a subclass returns from
 * getCheckPermissionsOnResume() and finishes itself if they are denied. onCreate requires the
 * Application to implement PermissionMessageProvider and builds a PermissionManager from it.
 * onRequestPermissionsResult forwards system results to that manager, which reports back through
 * the callback. A flag set in onResume and cleared in onStop limits the check to once each time
 * the activity becomes visible. Requested permissions are filtered first, dropping blank entries
 * and the storage permissions the code does not ask for.
 */
package com.belrobex.dixim.android.util;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.CallSuper;
import androidx.annotation.NonNull;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;
import java.util.List;

/**
 * 画面表示時にパーミッション設定の確認を行う 、パーミッションの取得 を表示するアクティビティ基底クラス
 * 
 */
public abstract class PermissionCheckActivity extends FragmentActivity {

	// 変数
	/** パーミッション許可のマネージャー */
	protected PermissionManager permissionManager = null;

	/** onResume()直後の条件確認処理のフラグ */
	private boolean wasCheckedOnResume = false;

	/** 画面表示時に確認するパーミッション(空のaryStringが返るとパーミッションを確認しない。) */
	protected String[] getCheckPermissionsOnResume() {
		// The default null turns the resume check off, and a subclass overrides this to return the
		// permissions it needs.
		return null;
	};

	/** true:パーミッション確認をおこなう。 */
	protected boolean needPermissionManager() {
		// Returning false makes onCreate leave permissionManager null, so requests for any
		// non-empty filtered list then return false.
		return true;
	}

	// メソッド

	/**
	 * 画面訪れるたびにパーミッション確認を行う(決定を仰ぐ)
	 * 
	 */
	private void checkPermissionsOnResume() {

		final String[] permissions = getCheckPermissionsOnResume();
		if (isPermissionsCheckWhenOnResume()) {
			this.checkMultiPermissionsAndRequest(permissions, new PermissionManager.RequestPermissionCallback() {
				@Override
				public void granted() {
					// 許可
					// 画面訪れるたびにパーミッション確認するのでいらない
				}

				// A denial during the resume check closes the activity.
				@Override
				public void denied() {
					// 拒否された場合は画面を閉じる
					finish();
				}
			});
		}
	}

	/**
	 * 使用するパーミッション確認に必要な権限を取得
	 * 
	 * @param permissions
	 *            パーミッションを取得するアプリで必要な権限
	 * @return
	 */
	private String[] filterPermissions(String[] permissions) {
		List<String> permissionList = new ArrayList<String>();

		// Example: {"", READ_EXTERNAL_STORAGE, CAMERA} filters to {CAMERA}, and
		// WRITE_EXTERNAL_STORAGE is kept only below API 33.
		for (String permission : permissions) {

			// 空白を弾く
			if (permission.isEmpty()) {
				continue;
			}

			// Android 13以降はWRITE_EXTERNAL_STORAGEを除外し、READ_EXTERNAL_STORAGEは常に除外する
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU 
					&& permission.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				continue;
			}
			if (permission.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
				continue;
			}

			permissionList.add(permission);
		}

		String[] permissionArray = new String[permissionList.size()];
		permissionList.toArray(permissionArray);

		return permissionArray;
	}

	/**
	 * 現在の画面表示中にパーミッション確認をしているかを判定
	 * 
	 * @return true : 画面表示中にパーミッション確認をする
	 */
	private boolean isPermissionsCheckWhenOnResume() {
		// A null or zero-length array means there is no resume check.
		return getCheckPermissionsOnResume() != null && getCheckPermissionsOnResume().length > 0;
	}

	/**
	 * 複数パーミッションを 一括 確認し、なければ許可を求める
	 * 
	 * @param permissions
	 *            許可を求めるパーミッション
	 * @param callback
	 *            コールバック
	 * @return true : すべてのパーミッションが許可 false : パーミッションが許可されていない
	 */
	public boolean checkMultiPermissionsAndRequest(String[] permissions, PermissionManager.RequestPermissionCallback callback) {

		String[] _permissions = filterPermissions(permissions);

		// When filtering leaves nothing, granted() runs at once and the manager is never
		// consulted.
		if (_permissions.length <= 0) {
			callback.granted();
			return true;
		}

		// Without a manager this returns false, and the callback gets neither granted() nor
		// denied().
		if (needPermissionManager() && this.permissionManager != null) {
			return this.permissionManager.checkMultiPermissionsAndRequest(_permissions, callback);
		} else {
			return false;
		}
	}

	@Override
	@CallSuper
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Marked @CallSuper, so subclasses that override this must call through.
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onConfigurationChanged(@NonNull Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// Passes the new configuration and this activity to ConfigChangedUtil after the framework
		// has handled it.
		ConfigChangedUtil.configChangedMeasures(newConfig, this);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Application application = this.getApplication();
		// Fails fast because PermissionManager needs a message provider for all of its dialog
		// text.
		if (!(application instanceof PermissionMessageProvider))
			throw new IllegalStateException("Application class must implements PermissionMessageProvider interface");

		PermissionMessageProvider messageProvider = (PermissionMessageProvider) application;

		// The PermissionManager constructor also registers messageProvider as the shared static
		// provider.
		this.permissionManager = this.needPermissionManager() ? new PermissionManager(this, messageProvider) : null;

		// 画面訪れるたびにパーミッション確認するので、フラグ初期化
		this.wasCheckedOnResume = false;
	}

	@Override
	@RequiresApi(api = android.os.Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);

		if (this.needPermissionManager() && this.permissionManager != null) {
			// Without this forwarding the manager never learns the outcome of a request, and the
			// callback is never told.
			this.permissionManager.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();

		// 画面訪れるたびにパーミッション確認を行う。
		if (isPermissionsCheckWhenOnResume() && !wasCheckedOnResume) {
			// Set before the check so a pause and resume without onStop does not start another
			// request. onStop clears it for the next visit.
			wasCheckedOnResume = true;
			checkPermissionsOnResume();
		}
	}

	@Override
	protected void onStop() {
		super.onStop();

		// 画面訪れるたびにパーミッション確認を行う。
		this.wasCheckedOnResume = false;
	}
}
