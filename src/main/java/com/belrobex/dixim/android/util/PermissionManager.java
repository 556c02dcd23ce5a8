/*
 * Checks a set of runtime permissions and takes the user through framework dialog fragments for
 * any not yet granted: a notice that explains why, the system request, then either a denied
 * message or a prompt to open app settings. The outcome goes to one RequestPermissionCallback per
 * request. That callback is cleared once granted() or denied() is called, or once it is handed to
 * a follow-up dialog. Dialog text comes from a single static PermissionMessageProvider, which is
 * checked once to supply every key in MESSAGE_KEYS. checkMultiPermissionsAndRequest starts a
 * request, and the owner activity must pass its onRequestPermissionsResult here for the flow to
 * finish.
 */
package com.belrobex.dixim.android.util;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;

import androidx.annotation.RequiresApi;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * パーミッション許可のマネージャクラス
 * 
 */
public class PermissionManager {
	// 型定義
	/**
	 * 処理結果のコールバック用
	 */
	public interface RequestPermissionCallback {
		/** 許可状態時に呼ばれる */
		void granted();

		/** 未許可状態時に呼ばれる */
		void denied();
	}

	/**
	 * Base for the dialogs here that reads text from the static provider, so a PermissionManager
	 * must have been constructed first or sMessageProvider is still null.
	 */
	public static class PermissionMessageDialogFragment extends DialogFragment {
		protected String getMessage(String key) {
			return sMessageProvider.getPermissionMessage(key);
		}
	}

	@RequiresApi(api = android.os.Build.VERSION_CODES.M)
	public static class NoticePermissionDialogFragment extends PermissionMessageDialogFragment {
		public String[] permissions;
		public RequestPermissionCallback requestPermissionCallback;

		/**
		 * Builds one line per known permission, adds the header only when at least one line was
		 * added, and always appends the footer. Example: {WRITE_EXTERNAL_STORAGE,
		 * READ_EXTERNAL_STORAGE, ACCESS_FINE_LOCATION} gives header, storage, location and footer,
		 * while {CAMERA} gives the footer alone.
		 */
		private String createMessage() {
			String msg = "";

			for (String p : this.permissions) {
				// WRITE_EXTERNAL_STORAGEとREAD_EXTERNAL_STORAGEが両方ある場合は、ストレージの説明を一度だけ表記
				if (p.equals(Manifest.permission.READ_EXTERNAL_STORAGE)
						&& Arrays.asList(this.permissions).contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
					continue;
				}

				// Permissions not matched below add no line.
				if (p.equals(Manifest.permission.WRITE_EXTERNAL_STORAGE) || p.equals(Manifest.permission.READ_EXTERNAL_STORAGE)) {
					msg += getMessage("noticeDescStorage") + "\n";
				} else if (p.equals(Manifest.permission.ACCESS_FINE_LOCATION)) {
					msg += getMessage("noticeDescLocation") + "\n";
				} else if (p.equals(Manifest.permission.NEARBY_WIFI_DEVICES)) {
					msg += getMessage("noticeDescNearbyWifiDevices") + "\n";
				} else if (p.equals(Manifest.permission.POST_NOTIFICATIONS)) {
					msg += getMessage("noticeDescNotification") + "\n";
				}
				
			}

			if (msg != null && !msg.equals("")) {
				msg = getMessage("noticeDescHeader") + "\n" + msg;
			}

			msg += getMessage("noticeDescFooter");

			return msg;
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Backing out of the notice reports denied without asking the system.
			if (this.requestPermissionCallback != null)
				this.requestPermissionCallback.denied();

			super.onCancel(dialog);
		}

		@Override
		public void onSaveInstanceState(Bundle outState) {
			super.onSaveInstanceState(outState);
			// The permission list survives re-creation, and onCreateDialog reads it back when the
			// field is null.
			outState.putStringArray("permissions", this.permissions);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			if (this.permissions == null && savedInstanceState != null)
				this.permissions = savedInstanceState.getStringArray("permissions");
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

			builder.setTitle(getMessage("noticeTitle"));
			builder.setMessage(createMessage());
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Uses request code 1, and the result arrives in the activity's
					// onRequestPermissionsResult, which has to forward it to this class.
					NoticePermissionDialogFragment.this.getActivity().requestPermissions(
							NoticePermissionDialogFragment.this.permissions, 1);
				}
			});

			return builder.create();
		}
	}

	public static class ResetPermissionsDialogFragment extends PermissionMessageDialogFragment {
		public RequestPermissionCallback requestPermissionCallback;

		/**
		 * 「設定」画面を表示
		 */
		private void openSettings() {

			Intent intent = new Intent();
			// Opens this app's details page in system settings, then reports denied right away
			// without waiting for the user to return.
			intent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
			Uri uri = Uri.fromParts("package", ResetPermissionsDialogFragment.this.getActivity().getPackageName(),
					null);
			intent.setData(uri);
			startActivity(intent);

			if (this.requestPermissionCallback != null)
				this.requestPermissionCallback.denied();
		}

		/**
		 * 権限取得「否「メッセージを表示
		 */
		private void showDeniedDialogFragment() {

			// パーミッション取得否認メッセージ表示
			PermissionDeniedDialogFragment permissionDeniedDialogFragment = new PermissionDeniedDialogFragment();
			// The callback is passed on, so the denied dialog is what finally reports denied().
			permissionDeniedDialogFragment.requestPermissionCallback = this.requestPermissionCallback;
			permissionDeniedDialogFragment.show(this.getActivity().getFragmentManager(),
					PermissionDeniedDialogFragment.class.getName());
		}

		@Override
		public void onCancel(DialogInterface dialog) {
			// Only a cancel reaches here. The Cancel button has its own listener, and both paths
			// lead to the denied dialog.
			super.onCancel(dialog);

			// 設定画面に遷移されずにキャンセルされた場合
			this.showDeniedDialogFragment();
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());
			builder.setTitle(getMessage("noticeTitle"));
			builder.setMessage(getMessage("resetMsg"));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					ResetPermissionsDialogFragment.this.openSettings();
				}
			});

			builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					// 設定画面に遷移されずにキャンセルボタンが押下された場合の処理
					ResetPermissionsDialogFragment.this.showDeniedDialogFragment();
				}
			});

			return builder.create();
		}
	}

	public static class PermissionDeniedDialogFragment extends PermissionMessageDialogFragment {
		public RequestPermissionCallback requestPermissionCallback;

		@Override
		public void onCancel(DialogInterface dialog) {
			// OK and cancel both report denied, and a button click dismisses rather than cancels,
			// so the callback hears from this dialog once.
			if (this.requestPermissionCallback != null)
				this.requestPermissionCallback.denied();

			super.onCancel(dialog);
		}

		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

			builder.setTitle(getMessage("appName"));
			builder.setMessage(getMessage("deniedMsg"));
			builder.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					if (PermissionDeniedDialogFragment.this.requestPermissionCallback != null)
						PermissionDeniedDialogFragment.this.requestPermissionCallback.denied();
				}
			});

			return builder.create();
		}
	}

	public static class RestartDeniedDialogFragment extends PermissionMessageDialogFragment {
		@Override
		public Dialog onCreateDialog(Bundle savedInstanceState) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this.getActivity());

			builder.setTitle(getMessage("appName"));
			builder.setMessage(getMessage("restartMsg"));
			// Information only, with a null button listener and no callback held.
			builder.setPositiveButton(android.R.string.ok, null);

			return builder.create();
		}
	}

	private static final String KEY_APP_NAME = "appName";
	private static final String KEY_NOTICE_TITLE = "noticeTitle";
	private static final String KEY_NOTICE_DESC_HEADER = "noticeDescHeader";
	private static final String KEY_NOTICE_DESC_LOCATION = "noticeDescLocation";
	private static final String KEY_NOTICE_DESC_NOTIFICATION = "noticeDescNotification";
	private static final String KEY_NOTICE_DESC_NEARBY_WIFI_DEVICES = "noticeDescNearbyWifiDevices";
	private static final String KEY_NOTICE_DESC_STORAGE = "noticeDescStorage";
	private static final String KEY_NOTICE_DESC_FOOTER = "noticeDescFooter";
	private static final String KEY_DENIED_MSG = "deniedMsg";
	private static final String KEY_RESTART_MSG = "restartMsg";

	private static final String KEY_RESET_MSG = "resetMsg";

	/**
	 * Each key here must map to non-null text, which isValidMsg checks when the provider is first
	 * set.
	 */
	private static final String[] MESSAGE_KEYS = { KEY_APP_NAME, KEY_NOTICE_TITLE, KEY_NOTICE_DESC_HEADER, KEY_NOTICE_DESC_LOCATION,
			KEY_NOTICE_DESC_NEARBY_WIFI_DEVICES, KEY_NOTICE_DESC_STORAGE, KEY_NOTICE_DESC_NOTIFICATION, KEY_NOTICE_DESC_FOOTER,
			KEY_DENIED_MSG, KEY_RESTART_MSG, KEY_RESET_MSG, };

	/**
	 * Static and set once, so the first provider given to any constructor is the one all later
	 * managers and dialogs use.
	 */
	private static PermissionMessageProvider sMessageProvider = null;

	// メンバ変数
	private Activity ownerActivity = null;
	private RequestPermissionCallback requestPermissionCallback = null;

	// コンストラクタ

	public PermissionManager(Activity activity, PermissionMessageProvider messageProvider) {
		PermissionManager.setMessageProvider(messageProvider);

		// アクティビティの紐付け
		this.ownerActivity = activity;
	}

	// メソッド
	private static boolean isValidMsg(PermissionMessageProvider messageProvider) {
		for (String key : MESSAGE_KEYS) {
			String message = messageProvider.getPermissionMessage(key);
			if (message == null)
				return false;
		}
		return true;
	}

	private static void setMessageProvider(PermissionMessageProvider messageProvider) {
		// Returns before the null check, so once a provider is set, even a null argument is
		// ignored.
		if (sMessageProvider != null)
			return;

		if (messageProvider == null)
			throw new IllegalArgumentException("messageProvider is null.");
		if (!isValidMsg(messageProvider))
			throw new IllegalArgumentException("Invalid message.");
		sMessageProvider = messageProvider;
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
	public boolean checkMultiPermissionsAndRequest(String[] permissions, RequestPermissionCallback callback) {
		// コールバック設定
		this.requestPermissionCallback = callback;

		// パーミッションチェック
		List<String> permissionList = new ArrayList<String>();
		for (String permission : permissions) {
			// Only permissions not yet granted go into the request list.
			int checkResult = ContextCompat.checkSelfPermission(this.ownerActivity, permission);
			if (checkResult != PackageManager.PERMISSION_GRANTED) {
				// 許可されていない場合、リクエストリストに入れる
				permissionList.add(permission);
			}
		}

		if (permissionList.size() > 0) {
			// パーミッション許可を求める際の説明

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

				// On API 23 and above, the notice is shown first and false is returned. The
				// outcome arrives later through onRequestPermissionsResult, so the callback is
				// kept.
				NoticePermissionDialogFragment permissionDialogFragment = new NoticePermissionDialogFragment();
				permissionDialogFragment.permissions = permissionList.toArray(new String[permissionList.size()]);
				permissionDialogFragment.requestPermissionCallback = this.requestPermissionCallback;
				permissionDialogFragment.show(ownerActivity.getFragmentManager(),
						NoticePermissionDialogFragment.class.getName());
				return false;
			} else {
				// Below API 23 there is no runtime request, so a missing permission is reported as
				// denied at once.
				if (this.requestPermissionCallback != null) {
					// 否認
					requestPermissionCallback.denied();
					this.requestPermissionCallback = null;
				}
				return false;
			}
		} else {
			if (this.requestPermissionCallback != null) {
				// 許可済み
				this.requestPermissionCallback.granted();
				this.requestPermissionCallback = null;
			}
			// パーミッションは許可済み
			return true;
		}
	}

	@RequiresApi(api = android.os.Build.VERSION_CODES.M)
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		if (this.requestPermissionCallback != null) {
			// Starts true only for a non-empty array. The first non-granted entry sets it false
			// and stops the loop, so results {GRANTED, DENIED} stop at index 1 and show a dialog
			// for permissions[1].
			boolean granted = grantResults.length > 0;
			// An empty result array counts as not granted, so the callback receives denied().
			for (int i = 0; i < grantResults.length; i++) {
				// int型の許可結果を確認
				if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {

					// A false rationale after a denial is taken as the user having blocked further
					// prompts, so the settings prompt is shown, and otherwise the plain denied
					// message.
					if (!this.ownerActivity.shouldShowRequestPermissionRationale(permissions[i])) {
						granted = false;
						ResetPermissionsDialogFragment resetPermissionsDialogFragment = new ResetPermissionsDialogFragment();
						resetPermissionsDialogFragment.requestPermissionCallback = requestPermissionCallback;
						resetPermissionsDialogFragment.show(this.ownerActivity.getFragmentManager(),
								ResetPermissionsDialogFragment.class.getName());
					} else {
						granted = false;
						PermissionDeniedDialogFragment permissionDeniedDialogFragment = new PermissionDeniedDialogFragment();
						permissionDeniedDialogFragment.requestPermissionCallback = requestPermissionCallback;
						permissionDeniedDialogFragment.show(this.ownerActivity.getFragmentManager(),
								PermissionDeniedDialogFragment.class.getName());
					}
					// The dialog now owns the callback, and clearing it here keeps this class from
					// calling granted() or denied() a second time.
					this.requestPermissionCallback = null;
					break;
				}
			}
			if (granted) {
				this.requestPermissionCallback.granted();
				this.requestPermissionCallback = null;
			} else if (grantResults.length == 0) {
				this.requestPermissionCallback.denied();
				this.requestPermissionCallback = null;
			}
		}
	}
}
