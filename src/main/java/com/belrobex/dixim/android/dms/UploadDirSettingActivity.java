/*
 * Settings screen for choosing the secure upload directory: the activity hosts a preference
 * fragment that binds to DmsService and builds its list only once the binder arrives. A choice is
 * pushed to the service first as the secure directory, then as the non-secure one, and the stored
 * secure index is restored in the service if the second step fails. On success the non-secure
 * preference is set to the same index. The screen finishes whenever the service is not running,
 * and an alert appears when the service's current secure index differs from the stored one or a
 * selection is refused.
 */
package com.belrobex.dixim.android.dms;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.dms.customize.FeatureSettings;

public class UploadDirSettingActivity extends DmsBaseActivity {
	private UploadDirSettingPreferenceFragment preferenceFragment = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// 最初のみ初期化
		if (savedInstanceState == null) {
			this.preferenceFragment = new UploadDirSettingPreferenceFragment();
			getFragmentManager().beginTransaction()
					.replace(android.R.id.content, this.preferenceFragment).commit();
		}
	}


	public static class UploadDirSettingPreferenceFragment extends PreferenceFragment {
		private static final int ALERT_DIALOG_ID_INVALID_UPLOADDIR = 1; // アップロードディレクトリの設定が不正

		/**
		 * Set on connect and cleared on disconnect; the change listener checks it for null before
		 * any remote call.
		 */
		private IDmsService dms = null;
		private DmsServiceConnection conn = new DmsServiceConnection();
		/**
		 * Holds bindService's result; onDestroy unbinds only while it is true.
		 */
		private boolean bound = false;

		// 表示するプリファレンス
		private ListPreference nonSecurePreference = null;		// アップロードディレクトリ（セキュア／非セキュア共用）
		private ListPreference securePreference = null;			// アップロードディレクトリ（セキュア）

		// アップロードディレクトリ設定
		private UploadDirSetting secureSetting = null; // セキュア
		private UploadDirSetting nonSecureSetting = null; // 共用

		/**
		 * ダイアログオブジェクト生成
		 */
		private Dialog createDialog(int id) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

			switch (id) {
			case ALERT_DIALOG_ID_INVALID_UPLOADDIR: // アップロードディレクトリの設定が不正
				builder.setIcon(AppResourceIds.drawable.ic_dialog_alert);
				builder.setTitle(AppResourceIds.string.dms_app_name);
				builder.setMessage(AppResourceIds.string.invalid_upload_dir);
				builder.setPositiveButton(AppResourceIds.string.alert_dialog_ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int button) {
						// NOP
					}
				});
				return builder.create();
			default:
				break;
			}

			return null;
		}

		/**
		 * プリファレンスの初期化
		 */
		private void initPreference(ListPreference preference, UploadDirSetting uploadDirSetting, String summary) {
			preference.setEntries(uploadDirSetting.getEntries());
			preference.setEntryValues(uploadDirSetting.getEntryValues());
			// The first value, "0", becomes the default, so an unset preference points at the
			// first directory.
			preference.setDefaultValue(uploadDirSetting.getEntryValues()[0].toString());
			preference.setSummary(summary);
		}

		/**
		 * アップロードディレクトリ設定関連の項目を初期化する
		 */
		private void initUploadDirSetting() {
			// The shared-preferences file name must be set before the XML is inflated so the lists
			// read and write that file.
			getPreferenceManager().setSharedPreferencesName(FeatureSettings.dmsPreferenceName);
			addPreferencesFromResource(AppResourceIds.xml.upload_dir_setting);

			securePreference = (ListPreference)findPreference("preference_upload_dir_setting_secure");
			nonSecurePreference = (ListPreference)findPreference("preference_upload_dir_setting_non_secure");
			secureSetting = FeatureSettings.getUploadDirSettingSecure(getActivity());
			nonSecureSetting = FeatureSettings.getUploadDirSettingNonSecure(getActivity());
			final PreferenceScreen root = (PreferenceScreen)findPreference("root");

			// リストが１つだけなら表示しない
			if (secureSetting.getUploadDirList().size() <= 1) {
				root.removePreference(securePreference);
			} else {
				// 初期表示を設定（summmryを代入）
				initPreference(securePreference, secureSetting, secureSetting.getEntries()[PreferenceHelper.getIndexOfCurrentUploadDirSecure(getActivity())].toString());
				securePreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
					@Override
					public boolean onPreferenceChange(
							Preference preference, Object newValue) {
						// 指定のvalueが指す値（=index）を取得
						int index = secureSetting.getValueIndex((String)newValue);

						// Before the service connects, or after it disconnects, the change is
						// refused; returning false keeps the previously stored value.
						if (dms == null) {
							return false;
						}

						try {
							// 選択中のセキュアを選ぶ（失敗時はダイアログ表示）
							if (!dms.selectUploadDirSecure(index)) {
								showDialog(ALERT_DIALOG_ID_INVALID_UPLOADDIR);
								return false;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							return false;
						}

						// 非セキュアを選択
						try {
							// The non-secure directory follows the same index; if that fails, the
							// secure choice already made above is rolled back so the service
							// matches the stored preference again.
							if (!dms.selectUploadDirNonSecure(index)) {
								restoreUploadDirSecure();
								return false;
							}
						} catch (RemoteException e) {
							e.printStackTrace();
							restoreUploadDirSecure();
							return false;
						}

						// 非セキュア表示を同じように合わせる
						nonSecurePreference.setValueIndex(index);
						nonSecurePreference.getEditor().apply();
						securePreference.setSummary(secureSetting.getEntries()[index]);

						// Returning true lets the ListPreference persist the new value, only after
						// the service accepted both selections.
						return true;
					}
				});
			}

			// The non-secure list is never shown; it stays as an object only so the change
			// listener can write its value.
			root.removePreference(nonSecurePreference);
		}

		/**
		 * Puts the service's secure selection back to the stored index.
		 */
		private void restoreUploadDirSecure() {
			try {
				// The persisted index still holds the old choice here, because the listener has
				// not yet returned true.
				dms.selectUploadDirSecure(PreferenceHelper.getIndexOfCurrentUploadDirSecure(getActivity()));
			} catch (RemoteException e) {
				e.printStackTrace();
			}
		}

		/**
		 * ダイアログの表示
		 * @param id ID（アクティビティ内で固有）
		 */
		private void showDialog(int id) {
			Dialog dialog = createDialog(id);
			if (dialog != null) {
				dialog.show();
			}
			else {
				Log.e(UploadDirSettingPreferenceFragment.class.getSimpleName(), "!! not show Dialog. id=" + id);
			}
		}

		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);

			// Without a running service there is nothing to configure, so the screen closes before
			// binding.
			if (!DmsService.isRunning()) {
				getActivity().finish();
				return;
			}

			// DmsServiceを起動してバインドする
			Intent dmsIntent = new Intent(getActivity(), DmsService.class);
			// Starting before binding means later unbinding does not by itself stop the service.
			getActivity().startService(dmsIntent);
			bound = getActivity().bindService(dmsIntent, conn, Context.BIND_AUTO_CREATE);
		}

		@Override
		public void onDestroy() {
			super.onDestroy();

			// Unbinding happens whenever the bind succeeded, whether or not currently connected.
			if (this.bound) {
				this.bound = false;
				getActivity().unbindService(conn);
			}
		}

		@Override
		public void onResume() {
			super.onResume();
			// Rechecked each time the screen returns to the foreground, since the service may have
			// stopped while it was hidden.
			if (!DmsService.isRunning()) {
				getActivity().finish();
				return;
			}
		}

		private class DmsServiceConnection implements ServiceConnection {
			@Override
			public void onServiceConnected(ComponentName className, IBinder service) {
				UploadDirSettingPreferenceFragment.this.dms = IDmsService.Stub.asInterface(service);

				// Preferences are built only here, so the screen stays empty until the binder
				// arrives.
				UploadDirSettingPreferenceFragment.this.initUploadDirSetting();

				// 設定インデックスとDmsService側のインデックスが一致しているかチェックしておく。
				int index = PreferenceHelper.getIndexOfCurrentUploadDirSecure(getActivity());
				// If the remote call throws, dmsIndex stays -1, so the alert appears unless the
				// stored index is also -1.
				int dmsIndex = -1;
				try {
					dmsIndex = dms.getCurrentIndexUploadDirSecure();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
				if (index != dmsIndex) {
					showDialog(ALERT_DIALOG_ID_INVALID_UPLOADDIR);
				}
			}

			@Override
			public void onServiceDisconnected(ComponentName className) {
				// Later preference changes are refused until a new connection sets this again.
				UploadDirSettingPreferenceFragment.this.dms = null;
			}
		}

		@Override
		public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
			super.onViewCreated(view, savedInstanceState);

			// On API 35 and later the content is laid out behind the system bars, and the insets
			// listener pads the root view by the bar insets so preferences are not drawn
			// underneath them.
			if (Build.VERSION.SDK_INT >= 35) {
				// Android 15+ (SDK35+)
				Window window = getActivity().getWindow();
				View decorView = window.getDecorView();
				decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);

				view.setOnApplyWindowInsetsListener((v, insets) -> {
					if (Build.VERSION.SDK_INT >= 30) {
						// Android 11 (SDK30)+
						Insets statusBars = insets.getInsets(WindowInsets.Type.systemBars());
						v.setPadding(statusBars.left, statusBars.top, statusBars.right, statusBars.bottom);
					} else {
						v.setPadding(insets.getSystemWindowInsetLeft(), insets.getSystemWindowInsetTop(), insets.getSystemWindowInsetRight(), insets.getSystemWindowInsetBottom());
					}
					// Insets are returned unconsumed so child views still receive them.
					return insets;
				});
			}
		}
	}
}
