/*
 * Shows the media server's settings screen and drives the server through a bound service
 * interface. The activity only hosts the preference fragment, which in onCreate loads two
 * preference XML files into a named preference file, wires each preference, then starts and binds
 * the service; the connection callback stores the binder and launches a start/stop task. Binder
 * calls run in AsyncTasks whose onPostExecute updates summaries and checks from DmsService's
 * static state, while a receiver mirrors server state broadcasts and opens alert dialogs. A static
 * list of shown dialog ids keeps the same alert from opening twice, and several alerts finish the
 * activity when dismissed.
 */
package com.belrobex.dixim.android.dms;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Insets;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.EditTextPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowInsets;
import android.widget.CheckBox;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.dms.customize.FeatureSettings;
import com.belrobex.dixim.android.dms.helper.DmsHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.InstalledApkChecker;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Hosts DmsPreferenceFragment as its whole content; all preference handling, binding and dialogs
 * live in the fragment.
 */
public class DmsActivity extends DmsBaseActivity {
    private static final String LOG_TAG = "DmsActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Display the fragment as the main content.
        getFragmentManager().beginTransaction().replace(android.R.id
                .content, new DmsPreferenceFragment()).commit();
    }

    /**
     * Settings screen for the server. Its lifecycle pairs up: onCreate starts and binds the
     * service, onResume refreshes the screen and registers two receivers that onPause unregisters,
     * and onDestroy unbinds.
     */
    public static class DmsPreferenceFragment extends PreferenceFragment {

        /**
         * Ids passed to showDialog and createDialog; createDialog returns null for any other
         * value, and showDialog then only logs an error.
         */
        private static final int ALERT_DIALOG_ID_SDCARD_UNUSABLE = 1;

        private static final int ALERT_DIALOG_ID_SCREEN_DIM_WAKE_LOCK = 2;

        private static final int ALERT_DIALOG_ID_UPNP_PORT_IN_USE = 3;

        private static final int ALERT_DIALOG_ID_ACCESS_CONTROL = 4;

        /**
         * Ids of alerts currently on screen. It is static, so every instance of the fragment
         * shares it; onCreate clears it, and the dismiss listeners built in createDialog remove an
         * id again so its alert can show once more.
         */
        private static List<Integer> shownDialogID = new ArrayList<Integer>();

        private static final String PREFERENCE_KEY_START_STOP_DMS_CONTROL =
                "start_stop_dms_control";

        private static final String PREFERENCE_KEY_EDIT_FRIENDLY_NAME = "edit_friendly_name";

        private static final String PREFERENCE_KEY_TRANSITION_TO_WIFI_SETTINGS =
                "transition_to_wifi_settings";

        private static final String PREFERENCE_KEY_AUTO_STOP_SETTINGS =
                "prefrence_auto_stop_setting";

        private static final String PREFERENCE_KEY_SET_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING =
                "set_screen_dim_wake_lock_dialog_show_setting";

        /**
         * Stored values of the show/not-show list preference for the wake-lock alert;
         * isShowPreferenceScreenDimWakeLock and setShowPreferenceScreenDimWakeLock read and write
         * exactly these strings.
         */
        private static final String preference_screen_dim_wake_lock_show =
                "preference_screen_dim_wake_lock_show";

        private static final String preference_screen_dim_wake_lock_not_show =
                "preference_screen_dim_wake_lock_not_show";

        /**
         * Binder proxy for the service, null until onServiceConnected and again after
         * onServiceDisconnected. Tasks copy it when they are built, so a task created while it is
         * null reports failure without calling the service.
         */
        private IDmsService dms = null;

        /**
         * Receives the binder for the bindService call made in onCreate.
         */
        private class DmsServiceConnection implements ServiceConnection {

            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
                setDms(IDmsService.Stub.asInterface(service));
                // The launching intent may ask for the server to be started as soon as the binder
                // arrives; without that extra the default is false.
                boolean isAutostartEnabled = getActivity()
                        .getIntent()
                        .getBooleanExtra(
                                "isAutostartEnabled",
                                false);
                if (isAutostartEnabled) {
                    new StartStopDmsControlTask(dms, true).execute();
                } else {
                    // Without the extra, the task asks the service for the state it is already in:
                    // start when DmsService.isRunning is true, stop otherwise, which also brings
                    // the checkbox and its summary in line with the service.
                    new StartStopDmsControlTask(
                            dms, DmsService.isRunning()).execute();
                }
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
                // Clearing the field makes later start/stop and access-control tasks take their
                // dms == null failure branch.
                setDms(null);
            }
        };

        private DmsServiceConnection conn = new DmsServiceConnection();

        /**
         * Guards onDestroy so unbindService is called only after the bind in onCreate was made;
         * the early finish path in onCreate leaves it false.
         */
        private boolean serviceBound = false;

        /**
         * Receives the binder through setDms and the resume/pause calls, each only when it is not
         * null.
         */
        private SuspendControlPreference suspendControlPref = null;

        private Handler handler = new Handler(); // 別スレッドからのActivity操作用

        /**
         * Set once the activation alert has been posted so that repeated state-6 broadcasts do not
         * post another; nothing in this fragment resets it.
         */
        private boolean activationAlertShown = false;

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // The screen only runs for the target product with the package named by DmpConstants
            // installed; otherwise the activity finishes and the return skips loading preferences
            // and binding, leaving serviceBound false.
            if (!FeatureSettings.isTargetProduct()
                || !InstalledApkChecker.isApk(
                              getActivity(),
                              DmpConstants.PACKAGE_NAME)) {
                getActivity().finish();
                return;
            }
            // Because the list is static, ids left by an earlier instance whose dialogs were never
            // dismissed would otherwise block those alerts on this screen.
            shownDialogID.clear();

            // Must come before addPreferencesFromResource so the loaded preferences read and write
            // this named preferences file instead of the default one.
            getPreferenceManager().setSharedPreferencesName(
                    FeatureSettings.dmsPreferenceName);
            addPreferencesFromResource(AppResourceIds.xml.preferences);
            addPreferencesFromResource(
                    AppResourceIds.xml.auto_stop_preferences);
            // initPreference calls findPreference on keys from both XML files, so it has to run
            // after both are added.
            initPreference();
            Intent intent = new Intent(getActivity(), DmsService.class);
            // Starting the service before binding keeps it running after unbindService in
            // onDestroy; BIND_AUTO_CREATE creates it if needed, and the binder arrives later in
            // onServiceConnected.
            getActivity().startService(intent);
            getActivity().bindService(intent, conn, Context.BIND_AUTO_CREATE);
            serviceBound = true;

            // Makes the framework call onCreateOptionsMenu and onOptionsItemSelected below.
            setHasOptionsMenu(true);
        }

        /**
         * Single place that changes the binder field, so the optional suspend-control preference
         * holds the same proxy as the fragment.
         */
        private void setDms(IDmsService dms) {
            this.dms = dms;
            if (suspendControlPref != null) {
                suspendControlPref.setDms(dms);
            }
        }

        /**
         * Starts or stops the server off the main thread. The preference is disabled while the
         * call runs; the returned Boolean is not used for the UI, which reads DmsService.isRunning
         * instead, so a failed start still shows the state the service reports.
         */
        private class StartStopDmsControlTask
                extends AsyncTask<Void, Integer, Boolean> {

            private boolean toStarted;

            private CheckBoxPreference pref;

            private IDmsService dms;

            /**
             * The binder is passed in rather than read from the field, so the task keeps the proxy
             * it was built with even if the connection changes meanwhile.
             */
            public StartStopDmsControlTask(IDmsService dms, boolean toStarted) {
                this.dms = dms;
                // Looked up when the task is built, so a task can only be created once the
                // preferences are loaded.
                this.pref = (CheckBoxPreference)findPreference(
                        PREFERENCE_KEY_START_STOP_DMS_CONTROL);
                this.toStarted = toStarted;
            }

            @Override
            protected void onPreExecute() {
                if (toStarted) {
                    pref.setSummary(AppResourceIds.string.start_dms_in_progress);
                } else {
                    pref.setSummary(AppResourceIds.string.stop_dms_in_progress);
                }
                pref.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // No binder yet, or the connection was lost: report failure without touching the
                // service.
                if (dms == null) {
                    return false;
                }
                try {
                    if (toStarted) {
                        if (!dms.start()) {
                            // 登録失敗
                            return false;
                        }
                    } else {
                        // The result of stop is not checked; only a RemoteException counts as
                        // failure when stopping.
                        dms.stop();
                    }
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return false;
                }
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // Once running, the friendly name is read back by an EditFriendlyNameTask with a
                // null name, which only refreshes the summary.
                if (DmsService.isRunning()) {
                    pref.setSummary(AppResourceIds.string.stop_dms);
                    // Set FriendlyName
                    new EditFriendlyNameTask(null).execute();
                } else {
                    pref.setSummary(AppResourceIds.string.start_dms);
                }
                // The checked state follows the service rather than toStarted, so a failed start
                // leaves the box unchecked.
                pref.setChecked(DmsService.isRunning());
                pref.setEnabled(true);
            }

        }

        /**
         * Applies an optional new friendly name and then reads back the one in effect. A null name
         * skips the write, so the task only refreshes the summary; the preference is disabled
         * until it finishes.
         */
        private class EditFriendlyNameTask extends
                AsyncTask<Void, Integer, Boolean> {

            private EditTextPreference pref;

            private String newFriendlyName;

            public EditFriendlyNameTask(String newFriendlyName) {
                this.pref = (EditTextPreference)findPreference(
                        PREFERENCE_KEY_EDIT_FRIENDLY_NAME);
                this.newFriendlyName = newFriendlyName;
            }

            @Override
            protected void onPreExecute() {
                pref.setEnabled(false);
            }

            @Override
            protected Boolean doInBackground(Void... params) {
                // setFriendlyName returning 0 is treated as failure; the name is set to null so
                // onPostExecute keeps the old summary.
                if (newFriendlyName != null) {
                    if (DmsHelper.setFriendlyName(newFriendlyName) == 0) {
                        // 設定失敗
                        newFriendlyName = null;
                        return false;
                    }
                }
                // 設定済のFriendlyNameを取得し直す
                newFriendlyName = DmsHelper.getFriendlyName();
                return true;
            }

            @Override
            protected void onPostExecute(Boolean result) {
                // A null name, after a failed write or when getFriendlyName yields null, leaves
                // the summary as it was.
                if (newFriendlyName != null) {
                    pref.setSummary(newFriendlyName);
                }
                pref.setEnabled(true);
            }

        }

        /**
         * Non-cancelable dialog shown by AccessControlTask while its binder calls run; the task
         * dismisses it in onPostExecute.
         */
        private Dialog createAccessControlProgressDialog(Context context) {
            Dialog progressDialog = new Dialog(context);
            progressDialog.setContentView(
                    AppResourceIds.layout.progress_dialog);
            progressDialog.setCancelable(false);
            progressDialog.setTitle(AppResourceIds.string.dms_app_name);
            return progressDialog;
        }

        /**
         * Shows the alert for id at most once at a time: a second call while the id is in
         * shownDialogID builds the dialog but only logs. The id leaves the list in the dismiss
         * listener that createDialog sets.
         */
        private void showDialog(final int id) {

            Dialog dialog = createDialog(id);
            if (dialog != null) {
                if (!shownDialogID.contains(id)) {
                    shownDialogID.add(id);
                    dialog.show();
                } else {
                    Log.d(
                            DmsPreferenceFragment.class.getSimpleName(),
                            "!! dialog duplicated id=" + id);
                }
            } else {
                Log.e(
                        DmsPreferenceFragment.class.getSimpleName(),
                        "!! not show Dialog. id=" + id);
            }
        }

        /**
         * Wires every preference's listeners. initUploadDirSettingsPreference runs first because
         * it may remove the upload entry, which is why the lookup of upload_dir_setting below is
         * null-checked.
         */
        private void initPreference() {
            initStartStopDmsControlPreference();
            initEditFriendlyNamePreference();
            initUploadDirSettingsPreference();
            initAccessControlPreference();

            Preference syncDirSettingPreference = findPreference(
                    "sync_dir_setting");
            syncDirSettingPreference
                    .setOnPreferenceClickListener(new Preference
                                                          .OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference
                                                                 preference) {
                            Intent intent = new Intent(
                                    getActivity(),
                                    SyncDirSettingActivity.class);
                            // The cast requires FeatureSettings to return an ArrayList of
                            // Parcelable items; any other List type fails the cast at run time.
                            intent.putParcelableArrayListExtra(
                                    "syncRootDirList",
                                    (ArrayList) FeatureSettings
                                            .getSyncRootDirList(
                                            getActivity()));
                            getActivity().startActivity(intent);
                            return true;
                        }
                    });

            Preference uploadDirSettingPreference = findPreference(
                    "upload_dir_setting");
            if (uploadDirSettingPreference != null) {
                uploadDirSettingPreference.setOnPreferenceClickListener(
                        new Preference.OnPreferenceClickListener() {
                            @Override
                            public boolean onPreferenceClick(Preference pref) {
                                Intent intent = new Intent(
                                        getActivity(),
                                        UploadDirSettingActivity.class);
                                getActivity().startActivity(intent);
                                return true;
                            }

                        });
            }

            // The stored value of this list decides whether both the wake-lock alert and the
            // access-control alert appear.
            final ListPreference screenDimWakeLockDialogSetting =
                    (ListPreference)findPreference(
                            PREFERENCE_KEY_SET_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING);
            String wakeLockSetting = screenDimWakeLockDialogSetting.getValue();
            // Any value other than "not show" is normalized to "show".
            if (!preference_screen_dim_wake_lock_not_show.equals(
                    wakeLockSetting)) {
                screenDimWakeLockDialogSetting.setValue(
                        preference_screen_dim_wake_lock_show);
            }
            // After the normalization above getValue is non-null, which
            // isShowPreferenceScreenDimWakeLock relies on. The listener keeps the checkbox of an
            // open wake-lock alert in step with the list: checked when the new value matches the
            // not-show resource string.
            screenDimWakeLockDialogSetting.setOnPreferenceChangeListener(
                    new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference pref, Object value) {
                            String strVal = (String)value;
                            // The checkbox field is only set once the wake-lock alert has been
                            // built, so it is null before that.
                            if (screenDimWakeLockDialogCheckBox != null) {
                                screenDimWakeLockDialogCheckBox.setChecked(
                                        strVal.equals(getResources().getString(
                                                AppResourceIds.string.preference_screen_dim_wake_lock_not_show)));
                            }
                            return true;
                        }

                    });

            // Auto-stop delay in minutes; a disabled auto-stop is stored as 0, and the summary is
            // then shown for the value "0".
            Preference autoStopPref = findPreference(
                    PREFERENCE_KEY_AUTO_STOP_SETTINGS);
            if (autoStopPref != null) {
                int setValue = PreferenceHelper.getAutoStopDelayMinutes(getActivity());
                if (!PreferenceHelper.isAutoStopEnabled(getActivity())) {
                    setValue = 0;
                }
                PreferenceHelper.setAutoStopDelayMinutes(getActivity(), setValue);

                autoStopPref.setOnPreferenceChangeListener(
                        new Preference.OnPreferenceChangeListener() {
                            @Override
                            public boolean onPreferenceChange(Preference pref, Object newValue) {
                                String strNewValue = (String)newValue;
                                // The list hands its value over as a string; Integer.parseInt
                                // requires every entry value of the list to be an integer.
                                PreferenceHelper.setAutoStopDelayMinutes(
                                        getActivity(),
                                        Integer.parseInt(strNewValue));
                                updatePreferenceAutoStopSettingsSummary(strNewValue);
                                return true;
                            }
                        });
                updatePreferenceAutoStopSettingsSummary(
                        String.valueOf(setValue));
            }
        }

        /**
         * Shows the label for a stored value: the index of stringVal in the entry-value array
         * picks the same index in the entry array. For example, if the values were 0, 15 and 30
         * and stringVal is "15", index 1 selects the second label. A value missing from the array
         * gives index -1, and get(-1) throws IndexOutOfBoundsException.
         */
        private void updatePreferenceAutoStopSettingsSummary(String stringVal) {
            //Change the summary of auto stop preference from entry value to entry
            ListPreference pref = (ListPreference)findPreference(
                    PREFERENCE_KEY_AUTO_STOP_SETTINGS);
            if (pref != null) {
                List<String> entryValue = Arrays.asList(getResources()
                        .getStringArray(AppResourceIds.array
                                                .preference_auto_stop_entry_values));
                List<String> entry = Arrays.asList(getResources()
                        .getStringArray(
                                AppResourceIds.array.preference_auto_stop_entries));
                pref.setSummary(entry.get(entryValue.indexOf(stringVal)));
            }
        }

        /**
         * Drops every UTF-16 surrogate code unit (U+D800 to U+DFFF), so any character outside the
         * Basic Multilingual Plane disappears entirely while all other characters are kept in
         * order. For example, "TV" followed by a surrogate pair becomes "TV"; an empty string
         * gives an empty string.
         */
        private String removeUnusableChars(String newFriendlyName) {
            final int CHAR_MIN = '\ud800';
            final int CHAR_MAX = '\udfff';
            StringBuffer sb = new StringBuffer();
            final int length = newFriendlyName.length();
            for (int i = 0; i < length; i++) {
                final char c = newFriendlyName.charAt(i);
                if (!(CHAR_MIN <= c && c <= CHAR_MAX)) {
                    // 変換不能な文字は フレンドリー名に含まれないようにフィルターする
                    sb.append(c);
                }
            }
            return new String(sb);
        }

        /**
         * A click seeds the edit box with the current summary; a change cleans the text and hands
         * it to EditFriendlyNameTask.
         */
        private void initEditFriendlyNamePreference() {
            Preference pref = findPreference(PREFERENCE_KEY_EDIT_FRIENDLY_NAME);
            pref.setOnPreferenceClickListener(new Preference
                                                      .OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference pref) {
                    EditTextPreference editTextPref = (EditTextPreference)pref;
                    editTextPref.getEditText().setText(pref.getSummary());
                    return true;
                }

            });
            pref.setOnPreferenceChangeListener(new Preference
                    .OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    String newFriendlyName = removeUnusableChars(newValue.toString());

                    // The comparison happens after cleaning, so input that differs only by removed
                    // surrogates counts as unchanged and starts no task.
                    if (newFriendlyName.equals(pref.getSummary())) {
                        Log.i(getClass().getSimpleName(),
                              "New friendlyName is the same as current value.");
                        return false;
                    }

                    // The summary is updated from the read-back name when the task finishes, not
                    // from this value.
                    new EditFriendlyNameTask(newFriendlyName).execute();
                    return false; // 設定結果はここでは記録させない
                }

            });
        }

        /**
         * True only when Wi-Fi network info exists and reports connected; a device without Wi-Fi
         * info gives false.
         */
        private boolean isWifiEnable() {
            ConnectivityManager connectivityManager =
                    (ConnectivityManager)getActivity().getSystemService(
                            Context.CONNECTIVITY_SERVICE);
            NetworkInfo wifiInfo =
                    connectivityManager.getNetworkInfo(
                            ConnectivityManager.TYPE_WIFI);
            return (wifiInfo == null ? false : wifiInfo.isConnected());
        }

        /**
         * Refreshes the Wi-Fi summary on the system's Wi-Fi state broadcasts; registered in
         * onResume and unregistered in onPause.
         */
        private BroadcastReceiver receiverNetworkStateChanged =
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        String actionName = intent.getAction();
                        Log.i(LOG_TAG, "Action name: " + actionName);
                        if (actionName.equals(
                                WifiManager.NETWORK_STATE_CHANGED_ACTION)) {
                            updateWifiSettingsPreference();
                        }
                    }
                };

        /**
         * Follows server state broadcasts, reading the state from DmsService.getState rather than
         * from the intent. Registered not exported in onResume, so only broadcasts from this app
         * reach it.
         */
        private BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String actionName = intent.getAction();
                Log.i(LOG_TAG, "Action name: " + actionName);
                if (actionName.equals(DmsService.ACTION_STATE_CHANGED)) {
                    int newState = DmsService.getState();
                    switch (newState) {
                    case 1: // starting in progress
                        // The starting state shows the wake-lock alert when enabled, then still
                        // breaks out to update the checkbox below.
                        if (isShowPreferenceScreenDimWakeLock()) {
                            showDialog(ALERT_DIALOG_ID_SCREEN_DIM_WAKE_LOCK);
                        }
                        break;
                    // Cases 5 and 7 return before the checkbox update; their alerts finish the
                    // activity when dismissed.
                    case 5: // SD card unusable
                        showDialog(ALERT_DIALOG_ID_SDCARD_UNUSABLE);
                        return;
                    case 6: // device key not usable
                        // Result 3 restarts the server through the binder so the copied key is
                        // picked up. Result 1 does nothing more. Any other result shows
                        // ActivationAlertDialog once (each state broadcast of a start reads this
                        // state), whose OK button or view teardown finishes the activity. Every
                        // result skips setDmsControlPreferenceState.
                        int result =
                                EnvironmentDMSUtil.copyDeviceKeyFromOtherApkCMWork(
                                getActivity());
                        if (result == 3) {
                            try {
                                // The three calls run in order on the receiving thread; a
                                // RemoteException from any of them skips the rest and is only
                                // printed.
                                dms.stop();
                                dms.free();
                                dms.start();
                            } catch (RemoteException e) {
                                e.printStackTrace();
                            }
                        } else if (result
                                == 1) {
                        } else if (!activationAlertShown) {
                            activationAlertShown = true;
                            // The dialog is shown from a Runnable posted to the handler, which was
                            // created with the fragment, rather than directly inside onReceive.
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    ActivationAlertDialog dialog =
                                            new ActivationAlertDialog();
                                    dialog.mPositiveEvent =
                                                    new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            getActivity().finish();
                                                        }
                                                    };
                                    dialog.mDismissEvent =
                                                    new Runnable() {

                                                        @Override
                                                        public void run() {
                                                            getActivity().finish();
                                                        }
                                                    };
                                    // Inside the Runnable, this refers to the anonymous Runnable,
                                    // so the fragment tag is that class's name.
                                    dialog
                                            .show(
                                                    getFragmentManager(), this.getClass().getName());

                                }

                            });
                        }
                        return;

                    case 7: // UPnP port in use
                        showDialog(ALERT_DIALOG_ID_UPNP_PORT_IN_USE);
                        return;
                    default:
                        Log.i(LOG_TAG, "State: " + newState);
                        break;
                    }
                    setDmsControlPreferenceState(newState);
                }

            }

        };

        /**
         * Maps states 1 to 4 to summaries; any other state keeps the current summary. The checked
         * state always comes from DmsService.isRunning, not from the state number.
         */
        private void setDmsControlPreferenceState(int newDmsState) {
            CheckBoxPreference preference = (CheckBoxPreference)
                    findPreference(PREFERENCE_KEY_START_STOP_DMS_CONTROL);
            switch (newDmsState) {

            case 1: // starting in progress
                preference.setSummary(
                        AppResourceIds.string.start_dms_in_progress);
                break;
            case 2: // stopping in progress
                preference.setSummary(
                        AppResourceIds.string.stop_dms_in_progress);
                break;
            case 3: // started
                preference.setSummary(AppResourceIds.string.stop_dms);
                break;
            case 4: // stopped
                preference.setSummary(AppResourceIds.string.start_dms);
                break;
            }
            preference.setChecked(DmsService.isRunning());
        }

        @Override
        public void onResume() {
            super.onResume();
            // Broadcasts are not received while paused, so the screen is brought up to date from
            // the current state before the receivers are registered again.
            setDmsControlPreferenceState(DmsService.getState());
            // Update DMS friendly name
            if (DmsService.getState() == 3) {
                // The friendly name is only read back while the state is 3, started.
                Preference editFriendlyNamePref = findPreference(
                        PREFERENCE_KEY_EDIT_FRIENDLY_NAME);
                editFriendlyNamePref.setSummary(DmsHelper.getFriendlyName());
            }

            if (suspendControlPref != null) {
                suspendControlPref.onResume();
            }
            updateWifiSettingsPreference();
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
            // The Wi-Fi action comes from the system, so this receiver is registered exported; the
            // server state receiver below is not.
            BroadcastIntentUtil.registerReceiverExported(
                    getActivity(),
                    receiverNetworkStateChanged,
                    intentFilter);

            intentFilter = new IntentFilter();
            intentFilter.addAction(DmsService.ACTION_STATE_CHANGED);
            BroadcastIntentUtil.registerReceiverNotExported(
                    getActivity(), receiver, intentFilter);

            // An SD card failure reported while paused would be missed by the receiver, so state 5
            // is checked here as well; showDialog keeps a second call from stacking another alert.
            if (DmsService.getState() == 5) {
                showDialog(ALERT_DIALOG_ID_SDCARD_UNUSABLE);
            }

        }

        /**
         * The new checkbox value is ignored: the task's direction comes from DmsService.isRunning,
         * and returning false leaves the box to be set by the task's onPostExecute.
         */
        private void initStartStopDmsControlPreference() {
            Preference pref = findPreference(
                    PREFERENCE_KEY_START_STOP_DMS_CONTROL);
            pref.setOnPreferenceChangeListener(new Preference
                                                       .OnPreferenceChangeListener() {
                @Override
                public boolean onPreferenceChange(Preference pref, Object newValue) {
                    final boolean toStarted = !DmsService.isRunning();
                    new StartStopDmsControlTask(
                            dms, toStarted).execute();
                    return false; // 設定結果はここでは記録させない
                }

            });

        }

        /**
         * Called from onResume and from the Wi-Fi receiver.
         */
        private void updateWifiSettingsPreference() {
            Preference pref = findPreference(
                    PREFERENCE_KEY_TRANSITION_TO_WIFI_SETTINGS);
            if (isWifiEnable()) {
                pref.setSummary(AppResourceIds.string.wifi_settings_connected);
            } else {
                pref.setSummary(
                        AppResourceIds.string.wifi_settings_disconnected);
            }
        }

        /**
         * Unregisters both receivers that onResume registered; each unregister must match an
         * earlier register, so this pairing with onResume has to be kept.
         */
        @Override
        public void onPause() {
            super.onPause();
            if (suspendControlPref != null) {
                suspendControlPref.onPause();
            }
            getActivity().unregisterReceiver(receiverNetworkStateChanged);
            getActivity().unregisterReceiver(receiver);

        }

        /**
         * Returning false leaves the checkbox unchanged, so AccessControlTask reads the old state
         * and sets the new one itself: a checked box turns default access off and ends unchecked,
         * an unchecked one turns it on and ends checked. The access-control alert shares the
         * wake-lock list's show setting.
         */
        private void initAccessControlPreference() {
            final CheckBoxPreference pref = (CheckBoxPreference)findPreference(
                    "access_control_settings");
            pref.setOnPreferenceChangeListener(new Preference
                                                       .OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    if (isShowPreferenceScreenDimWakeLock()) {
                        showDialog(ALERT_DIALOG_ID_ACCESS_CONTROL);
                    }
                    new AccessControlTask(
                            createAccessControlProgressDialog(getActivity()),
                            pref,
                            dms).execute();
                    return false;
                }
            });
        }

        /**
         * The upload settings entry is removed when neither the secure nor the non-secure upload
         * setting lists more than one directory; with two or more in either list it stays.
         * Removing it here makes findPreference return null for it later in initPreference.
         */
        private void initUploadDirSettingsPreference() {
            // アップロード設定画面へ遷移するボタンは、遷移先画面が有効でない場合に消す
            PreferenceScreen ps = (PreferenceScreen)findPreference("root");
            Preference pref = findPreference(
                    "upload_dir_setting");
            UploadDirSetting secureSetting = FeatureSettings
                    .getUploadDirSettingSecure(getActivity());
            UploadDirSetting nonSecureSetting = FeatureSettings
                    .getUploadDirSettingNonSecure(getActivity());
            if (secureSetting.getUploadDirList().size() <= 1
                && nonSecureSetting.getUploadDirList().size() <= 1) {
                ps.removePreference(pref);
            }
        }

        /**
         * Builds the alert for id, or null for an unknown id. The SD card and UPnP alerts finish
         * the activity on dismiss, the wake-lock alert only frees its id, and the access-control
         * alert sets no dismiss listener. Positive buttons have null listeners, so pressing them
         * just dismisses.
         */
        private Dialog createDialog(final int id) {
            Dialog dialog = null;
            final AlertDialog.Builder builder =
                    new AlertDialog.Builder(DmsPreferenceFragment.this
                            .getActivity());
            DialogInterface.OnDismissListener dismissListener = null;

            switch (id) {
            case ALERT_DIALOG_ID_SDCARD_UNUSABLE:
                builder.setIcon(AppResourceIds.drawable.ic_dialog_alert);
                builder.setTitle(AppResourceIds.string.dms_app_name);
                builder.setMessage(AppResourceIds.string.sdcard_unusable_message);
                builder.setPositiveButton(
                        AppResourceIds.string.alert_dialog_ok, null);
                dismissListener = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shownDialogID.remove(Integer.valueOf(id));
                        getActivity().finish();
                    }

                };
                break;
            case ALERT_DIALOG_ID_SCREEN_DIM_WAKE_LOCK:
                builder.setIcon(AppResourceIds.drawable.ic_dialog_alert);
                builder.setTitle(AppResourceIds.string.dms_app_name);
                final LayoutInflater layoutInflater =
                        (LayoutInflater)getActivity()
                                .getSystemService(
                                        Context.LAYOUT_INFLATER_SERVICE);
                final View layout = layoutInflater
                        .inflate(AppResourceIds.layout.wake_lock_alert_dialog,
                                 null);

                // Kept in a field so the list preference's change listener can update the checkbox
                // while this alert is open. A checked box means do not show next time.
                screenDimWakeLockDialogCheckBox =
                        (CheckBox)layout.findViewById(AppResourceIds.id.confirm_to_show_after_next);
                screenDimWakeLockDialogCheckBox.setChecked(false);
                screenDimWakeLockDialogCheckBox
                        .setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                CheckBox checkBox = (CheckBox)v;
                                // Checked stores the not-show value, unchecked the show value; see
                                // setShowPreferenceScreenDimWakeLock.
                                setShowPreferenceScreenDimWakeLock(checkBox
                                                                           .isChecked());
                            }

                        });
                dismissListener = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shownDialogID.remove(Integer.valueOf(id));
                    }

                };
                builder.setView(layout);
                builder.setPositiveButton(
                        AppResourceIds.string.alert_dialog_ok, null);
                break;
            case ALERT_DIALOG_ID_UPNP_PORT_IN_USE:
                builder.setIcon(AppResourceIds.drawable.ic_dialog_alert);
                builder.setTitle(AppResourceIds.string.dms_app_name);
                builder.setMessage(
                        AppResourceIds.string.upnp_port_in_use_message);
                builder.setPositiveButton(
                        AppResourceIds.string.alert_dialog_ok, null);
                dismissListener = new DialogInterface.OnDismissListener() {

                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        shownDialogID.remove(Integer.valueOf(id));
                        getActivity().finish();
                    }
                };
                break;
            case ALERT_DIALOG_ID_ACCESS_CONTROL:
                builder.setIconAttribute(
                        android.R.attr.alertDialogIcon);
                builder.setTitle(AppResourceIds.string.dms_app_name);

                builder.setMessage(AppResourceIds.string.access_control_message);
                builder.setPositiveButton(android.R.string.ok, null);
                break;
            default:
                return null;
            }
            dialog = builder.create();
            // A listener is attached only for ids whose case set one.
            if (dialog != null && dismissListener != null) {
                dialog.setOnDismissListener(dismissListener);
            }
            return dialog;
        }

        /**
         * True when the stored list value is the show value; relies on initPreference having
         * stored a non-null value.
         */
        private boolean isShowPreferenceScreenDimWakeLock() {
            ListPreference screenDimWakeLockDialogSetting =
                    (ListPreference)findPreference(
                            PREFERENCE_KEY_SET_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING);
            return screenDimWakeLockDialogSetting.getValue().equals(
                    preference_screen_dim_wake_lock_show);
        }

        /**
         * setValue is true for do not show, matching the checkbox's meaning, so true stores
         * not-show and false stores show.
         */
        private void setShowPreferenceScreenDimWakeLock(boolean setValue) {
            ListPreference screenDimWakeLockDialogSetting =
                    (ListPreference)findPreference(
                            PREFERENCE_KEY_SET_SCREEN_DIM_WAKE_LOCK_DIALOG_SHOW_SETTING);

            final String stringVal;
            if (setValue) {
                stringVal = preference_screen_dim_wake_lock_not_show;
            } else {
                stringVal = preference_screen_dim_wake_lock_show;
            }
            screenDimWakeLockDialogSetting.setValue(stringVal);
        }

        private CheckBox screenDimWakeLockDialogCheckBox;

        /**
         * On API 35 and above the layout extends under the system bars, and the fragment view is
         * padded by the bar insets so content stays clear of them. The listener returns the insets
         * unchanged so other views still receive them.
         */
        @Override
        public void onViewCreated(@NonNull View view,  Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);

            //android 15以上の場合のみ適用
            if (Build.VERSION.SDK_INT >= 35) {
                //レイアウトをシステムバーの下まで広げる
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                        | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);

                // セーフエリアの適用
                view.setOnApplyWindowInsetsListener((view1, insets) -> {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                        final Insets barInsets =
                                insets.getInsets(WindowInsets.Type.systemBars());
                        view1.setPadding(
                                barInsets.left,
                                barInsets.top,
                                barInsets.right,
                                barInsets.bottom);
                    } else {
                        view1.setPadding(
                                insets.getSystemWindowInsetLeft(),
                                insets.getSystemWindowInsetTop(),
                                insets.getSystemWindowInsetRight(),
                                insets.getSystemWindowInsetBottom());
                    }
                    return insets;
                });
            }

        }

        /**
         * Unbinds at most once; the flag stops a second unbind and skips it when onCreate finished
         * early without binding. The service was also started, so it keeps running after this.
         */
        @Override
        public void onDestroy() {
            super.onDestroy();
            if (serviceBound) {
                serviceBound = false;
                getActivity().unbindService(conn);
            }
        }

        @Override
        public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
            inflater.inflate(AppResourceIds.menu.main_menu, menu);
        }

        /**
         * Returns false for any other item so the framework can pass it to other handlers.
         */
        @Override
        public boolean onOptionsItemSelected(MenuItem menuItem) {
            int itemId = menuItem.getItemId();
            if (itemId == AppResourceIds.id.network_info) {
                CommonDialogs.showNetworkInfoDialog(getActivity());
            } else if (itemId == AppResourceIds.id.about) {
                CommonDialogs.showAboutDialog(getActivity());
            } else {
                Log.e(
                        this.getClass().getSimpleName(),
                        "Unknown options menu item is pushed.");
                return false;
            }
            return true;
        }

        /**
         * Every result is handled the same whatever the request code: RESULT_OK starts the server,
         * anything else closes the activity.
         */
        @Override
        public void onActivityResult(int requestCode, int resultCode, Intent data) {
            super.onActivityResult(requestCode, resultCode, data);
            if (resultCode == Activity.RESULT_OK) {
                new StartStopDmsControlTask(dms, true).execute();
            } else {
                getActivity().finish();
            }
        }

    }

    /**
     * Applies access control through the binder in the background while the given dialog is shown.
     * Being static, it holds only the dialog, preference and binder passed to it.
     */
    private static class AccessControlTask extends
            AsyncTask<Void, Void, Integer> {
        /**
         * Result codes passed from doInBackground to onPostExecute.
         */
        private static final int CONTROL_FAILED = -1;

        private static final int CONTROL_DENY = 0;

        private static final int CONTROL_ALLOW = 1;

        private Dialog dialog;

        private CheckBoxPreference pref;

        private IDmsService dms;

        public AccessControlTask(
                Dialog dialog,
                CheckBoxPreference pref,
                IDmsService dms) {
            // The dialog is shown in onPreExecute and dismissed in onPostExecute; pref is read in
            // the background and changed on the main thread.
            this.dialog = dialog;
            this.pref = pref;
            this.dms = dms;
        }

        @Override
        protected void onPreExecute() {
            dialog.show();
        }

        @Override
        protected Integer doInBackground(Void... params) {
            // Both branches clear all per-client permissions after setting the default; only the
            // default and the result code differ.
            if (pref.isChecked()) {
                if (dms == null) {
                    return CONTROL_FAILED;
                }
                try {
                    dms.setDefaultAccessPermission(false);
                    dms.removeAllAccessPermission();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return CONTROL_FAILED;
                }
                return CONTROL_DENY;
            } else {
                if (dms == null) {
                    return CONTROL_FAILED;
                }
                try {
                    dms.setDefaultAccessPermission(true);
                    dms.removeAllAccessPermission();
                } catch (RemoteException e) {
                    e.printStackTrace();
                    return CONTROL_FAILED;
                }
                return CONTROL_ALLOW;
            }
        }

        @Override
        protected void onPostExecute(Integer result) {
            dialog.dismiss();
            // On failure the checkbox keeps its state and a toast is shown, using the dialog's
            // context since this static class has no fragment to ask.
            switch (result) {
            case CONTROL_ALLOW:
                pref.setChecked(true);
                break;
            case CONTROL_DENY:
                pref.setChecked(false);
                break;
            case CONTROL_FAILED:
                Toast.makeText(
                        dialog.getContext(),
                        AppResourceIds.string.access_control_failed_message,
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
            }

        }

    }

    /**
     * Alert shown when the device key cannot be used. Its callbacks are public fields set by the
     * creator before show; both are null-checked, so an instance made through the no-argument
     * constructor alone runs none.
     */
    public static class ActivationAlertDialog extends DialogFragment {

        public Runnable mPositiveEvent = null;

        public Runnable mDismissEvent = null;

        public ActivationAlertDialog() {
            super();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setTitle(AppResourceIds.string.dms_app_name)
                    .setMessage(AppResourceIds.string.activation_alert_dialog_message)
                    .setPositiveButton(
                            android.R.string.ok,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (mPositiveEvent != null) {
                                        mPositiveEvent.run();
                                    }
                                }
                            }).create();
        }

        @Override
        public void onDestroyView() {
            super.onDestroyView();
            if (mDismissEvent != null) {
                mDismissEvent.run();
            }
        }
    }
}
