/*
 * Shows the splash screen and then picks the first real screen of the player, opening the
 * remembered media server (DMS) straight away when it is available. onCreate checks the device,
 * leaves a flag file that reveals an abnormal end, and calls initViews to work out which server
 * UDN to look for and to register for device broadcasts. When the service connects,
 * onWithServiceConnected matches the service's device list against that UDN, runs the superuser
 * checks, and either shows an error dialog or schedules a delayed startup. The delayed runnable
 * shows the welcome dialog or calls startNextScreen directly. Device added and removed broadcasts
 * update selectedSource until then.
 */
package com.belrobex.dixim.android.dmp;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.RemoteException;
import android.text.Html;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.DeviceProductIdLoader;
import com.belrobex.dixim.android.definitions.DiximUrls;
import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DigaIPPLTVDeviceInfo;
import com.belrobex.dixim.android.util.InstalledApkChecker;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.SafetyRunnable;

import java.io.File;
import java.io.IOException;

public class BootupSplashActivity extends WithDiximServiceActivity {

    /**
     * Boolean intent extra; when true, scheduleStartup skips the welcome dialog for this launch
     * only.
     */
    public static final String OMIT_WELCOME_MESSAGE = "OmitWelcomMessage";

    /**
     * Settings key; a stored value of "true" hides the welcome dialog on every later launch. The
     * dismiss handler writes it when the checkbox is ticked.
     */
    public static final String DO_NOT_SHOW_WELCOME_MESSAGE = "DoNotShowWelcomeMessage";

    /**
     * create flag Directory name for detect aplication abnormal end.
     */
    private static final String BOOT_DIR = "boot";

    /**
     * flag file name for detect aplication abnormal end.
     */
    private static final String ON_CREATE_FLAG_FILE = "oncreate";

    /**
     * Set and registered in initViews and unregistered in onDestroy; it stays null if onCreate
     * finished before initViews ran.
     */
    private DeviceEventReceiver deviceReceiver = null;

    /**
     * Keeps selectedSource up to date while the splash waits. An added device with the remembered
     * UDN becomes the source, and removing that device clears it.
     */
    private class DeviceEventReceiver extends BroadcastReceiver {
        private void handleDeviceAdded(Intent intent) {
            String udn = intent.getStringExtra("udn");
            selectDevice(udn);
        }

        private void handleDeviceRemoved(Intent intent) {
            String udn = intent.getStringExtra("udn");
            clearSelectedDevice(udn);
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Only these two actions are registered in initViews, so any other action is ignored.
            if (intent.getAction().equals(DmpService.DEVICE_ADDED)) {
                handleDeviceAdded(intent);
            } else if (intent.getAction().equals(DmpService.DEVICE_REMOVED)) {
                handleDeviceRemoved(intent);
            }
        }
    }

    /**
     * Welcome dialog whose dismiss handler either finishes the activity, opens Wi-Fi settings, or
     * continues to startNextScreen.
     */
    public static class WelcomeDialogFragment extends MessageDialogFragment {
        /**
         * Set when the service link is tapped; a later dismiss then finishes the activity instead
         * of moving on.
         */
        private boolean welcomeShown = false;

        private boolean doNotShowAgain = false;

        /**
         * Returns true only when the stored value equals "true"; a missing value or any other
         * value gives false.
         */
        public static boolean isWelcomeMessageHidden(final Context ctx) {
            String value =
                    DmpProviderHelper.getSettingValue(ctx.getContentResolver(), DO_NOT_SHOW_WELCOME_MESSAGE);
            if ((value != null) && (value.equals(String.valueOf(true)))) {
                return true;
            }
            return false;
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            mblStyleNoTitle = true;

            LayoutInflater inflater = LayoutInflater.from(getActivity());
            // The layout and positive label depend on whether remote access is available. In both
            // cases a negative button (open Wi-Fi settings) is added only when neither Wi-Fi nor
            // Ethernet is connected; otherwise mNegative is never set.
            if (SettingsActivity.isRemoteAccessAvailable(getActivity())) {
                mContentView = inflater.inflate(R.layout.layout_dialog_welcome, null);
                mPositive = getString(R.string.welcome_positive_button);
                if (!isWifiConnected(getActivity()) && !(getBootupActivity().isEthernetConnected()))  {
                    mNegative = getString(R.string.open_wifi_settings);
                }
            } else {
                mContentView = inflater.inflate(R.layout.layout_dialog_welcome_without_ra, null);
                mPositive = getString(android.R.string.ok);
                if (!isWifiConnected(getActivity()) && !(getBootupActivity().isEthernetConnected()))  {
                    mNegative = getString(R.string.open_wifi_settings);
                }
            }

            // mContentView, mPositive and mNegative are all assigned before this call.
            Dialog dlg = super.onCreateDialog(savedInstanceState);

            // Only some layouts contain the link, so a null result just skips the link setup.
            View diximLinkView = mContentView.findViewById(R.id.layout_dialog_welcome_dixim_linktext);
            if (diximLinkView != null) {
                final TextView diximLinkTextView = (TextView) diximLinkView;

                final String diximBaseUrl = DiximUrls.getDiximBaseUrl();
                diximLinkTextView.setText(Html.fromHtml(getString(R.string.welcome_service_link)));
                diximLinkTextView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        welcomeShown = true;

                        // The target URL is the base URL from DiximUrls with "sp/service/"
                        // appended.
                        Intent intent =
                                new Intent(Intent.ACTION_VIEW, Uri.parse(diximBaseUrl + "sp/service/"));
                        v.getContext().startActivity(intent);
                    }
                });
            }

            // Both layouts are expected to contain the checkbox; the cast result is used without a
            // null check.
            CheckBox doNotShowAgainCheckBox =
                    (CheckBox) mContentView.findViewById(R.id.layout_dialog_welcome_checkbox);
            doNotShowAgainCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    doNotShowAgain = isChecked;
                }
            });

            // The error text is hidden when Wi-Fi or Ethernet is connected and stays visible only
            // when neither is.
            final View errorMessageTextView =
                    mContentView.findViewById(R.id.layout_dialog_welcome_notwifi_errormessage);
            if (isWifiConnected(getActivity())) {
                if (errorMessageTextView != null) {
                    errorMessageTextView.setVisibility(View.GONE);
                }
            } else {
                if (getBootupActivity().isEthernetConnected()) {
                    if (errorMessageTextView != null) {
                        errorMessageTextView.setVisibility(View.GONE);
                    }
                }
            }

            // Checks run in order: link tapped or dialog cancelled finishes without saving the
            // checkbox. Otherwise the checkbox choice is saved, the negative button opens Wi-Fi
            // settings, and anything else continues to the next screen.
            mDismissEvent = new SafetyRunnable(getActivity()) {

                @Override
                public void main() {
                    if (welcomeShown) {
                        WelcomeDialogFragment.this.getActivity().finish();
                        return;
                    }

                    if (isCancel()) {
                        WelcomeDialogFragment.this.getActivity().finish();
                        return;
                    }

                    if (doNotShowAgain) {
                        DmpProviderHelper.saveSettingValue(WelcomeDialogFragment.this.getActivity().getContentResolver(),
                                DO_NOT_SHOW_WELCOME_MESSAGE, String.valueOf(true));
                    }

                    if (isNegative()) {
                        Intent launchWiFiSettingsIntent =
                                new Intent(WelcomeDialogFragment.this.getActivity(), LaunchWiFiSettingsActivity.class);
                        // The UDN, model code and title extras from the launching intent are
                        // passed on, so the Wi-Fi settings screen receives the same target.
                        String id = WelcomeDialogFragment.this.getActivity().getIntent()
                                .getStringExtra(DidlObjectListActivity.EXTRA_UDN);
                        if (id != null) {
                            launchWiFiSettingsIntent.putExtra(DidlObjectListActivity.EXTRA_UDN, id);
                        }
                        String parentId = WelcomeDialogFragment.this.getActivity().getIntent()
                                .getStringExtra(DidlObjectListActivity.EXTRA_MODEL_CODE);
                        if (parentId != null) {
                            launchWiFiSettingsIntent.putExtra(DidlObjectListActivity.EXTRA_MODEL_CODE, parentId);
                        }
                        String title = WelcomeDialogFragment.this.getActivity().getIntent().getStringExtra("title");
                        if (title != null) {
                            launchWiFiSettingsIntent.putExtra("title", title);
                        }
                        // The new activity starts in a new task.
                        launchWiFiSettingsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(launchWiFiSettingsIntent);

                        WelcomeDialogFragment.this.getActivity().finish();
                        return;
                    }

                    // Moves on only when isPausing() reports false; otherwise the splash simply
                    // stays.
                    if (!getBootupActivity().isPausing()) {
                        getBootupActivity().startNextScreen();
                    }
                }

            };

            return dlg;
        }

        /**
         * Assumes the host activity is a BootupSplashActivity.
         */
        public BootupSplashActivity getBootupActivity() {
            return (BootupSplashActivity) getActivity();
        }
    }

    /**
     * UDN of the server to reopen. It comes from the intent when the intent also carries a model
     * code; otherwise it is the stored "LAST_DMS" entry.
     */
    private String lastDmsUdn = null;
    /**
     * True only when the stored last server is used and the settings say the last connection was
     * remote.
     */
    private boolean wifiSetupNeeded = false;
    /**
     * Model code from the launching intent; it is only read when the intent also carries a UDN.
     */
    private String modelCode = null;

    @Override
    protected boolean usesDeviceManagerService() {
        return true;
    }

    @Override
    protected boolean usesDmsService() {
        return true;
    }

    @Override
    protected boolean usesRemoteAccessService() {
        return false;
    }

    /**
     * Set by selectDevice only for a DMS whose UDN matches lastDmsUdn; null means no match yet.
     */
    protected DmpDeviceItem selectedSource = null;

    /**
     * Set by any back key event, down or up. From then on startNextScreen returns at once, so the
     * splash never opens a screen after the user pressed back.
     */
    private boolean backKeyPressed = false;

    @SuppressLint("RestrictedApi")
	@Override
    public boolean dispatchKeyEvent(final KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            backKeyPressed = true;
        }
        return super.dispatchKeyEvent(event);
    }

    /**
     * Chooses the next activity and finishes the splash. The remote shortcut finishes the splash
     * itself; the back-key check returns without finishing.
     */
    private void startNextScreen() {
        if (backKeyPressed) {
            return;
        }

        // Applies only when the RAG class is installed and the launch had no model code. If the
        // active connected network is neither Ethernet nor Wi-Fi and the last connection was
        // remote, the user goes to the remote device list.
        if (InstalledApkChecker.existRagClass() && (modelCode == null)) {
            ConnectivityManager connManager =
                    (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo activeNetSetting = connManager.getActiveNetworkInfo();
            if (activeNetSetting != null && activeNetSetting.isConnected())
            {
                if (wifiSetupNeeded) {
                    if ((activeNetSetting.getType() != ConnectivityManager.TYPE_ETHERNET)
                        && (activeNetSetting.getType() != ConnectivityManager.TYPE_WIFI)) {

                       Intent remoteListIntent = new Intent(this, RemoteDeviceListActivity.class);
                       Intent dmsListIntent = new Intent(this, DmsListActivity.class);

                       // startActivities stacks the intents in array order, so the remote list is
                       // on top and the server list sits beneath it for back navigation.
                       Intent[] ary = { dmsListIntent, remoteListIntent };
                       startActivities(ary);
                       finish();
                       return;
                   }
                }
            }
        }

        if (selectedSource != null) {
            Intent startIntent = null;

            // With a model code, DigaTunerListActivity is chosen only when the last server's
            // description reports IPPLTV support and the code is one of the four listed. Every
            // other case falls through to DmpModeDidlObjectListActivity.
            if (modelCode != null) {
                DigaIPPLTVDeviceInfo deviceInfo =
                        DigaIPPLTVDeviceInfo.getIPPLTVDeviceInfo(DmpHelper.getDeviceDescription(lastDmsUdn));
                if ((deviceInfo != null) && deviceInfo.isSupportedIPPLTV()) {
                    if (modelCode.equals("TB0") ||
                            modelCode.equals("BS0") ||
                            modelCode.equals("CS0") ||
                            modelCode.equals("JC0")) {
                        startIntent = new Intent(this, DigaTunerListActivity.class);
                    }
                }
            }

            if (startIntent == null) {
                startIntent = new Intent(this, DmpModeDidlObjectListActivity.class);
            }

            startIntent.putExtra(DidlObjectListActivity.EXTRA_UDN, selectedSource.getUdn());
            startIntent.putExtra(DidlObjectListActivity.EXTRA_FROM_BOOTUP, true);

            if (modelCode != null) {
                // CLEAR_TOP removes activities above an existing instance of the target in the
                // task. The title extra falls back to "" when the intent has none.
                startIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

                startIntent.putExtra(DidlObjectListActivity.EXTRA_MODEL_CODE, modelCode);
                String title = getIntent().getStringExtra("title");
                startIntent.putExtra("title", title == null ? "" : title);
            }

            startActivity(startIntent);
        } else {
            // With no matched server, the server list opens; EXTRA_HAS_LAST_DMS tells it a server
            // was remembered but not found.
            Intent startIntent = new Intent(this, DmsListActivity.class);
            if (lastDmsUdn != null) {
                startIntent.putExtra(DmsListActivity.EXTRA_HAS_LAST_DMS, true);
            }
            startActivity(startIntent);
        }
        finish();
    }

    /**
     * Reads the Wi-Fi network directly, whichever network is active; false when the device reports
     * no Wi-Fi info.
     */
    public static boolean isWifiConnected(Context context) {
        final ConnectivityManager connManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        final NetworkInfo activeNetSetting = connManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        if (activeNetSetting == null) {
            return false;
        }

        return activeNetSetting.isConnected();
    }

    /**
     * Both OK and cancel share the same runnable, so either one finishes the activity. The code
     * "000" is formatted into the message.
     */
    private void showErrorDialog() {
        MessageDialogFragment dialog = new MessageDialogFragment();
        dialog.mTitle = getString(R.string.error_dialog_title);
        dialog.mMessage = getString(R.string.error_message_with_code, "000");
        dialog.mPositive = getString(android.R.string.ok);
        dialog.mPositiveEvent = new SafetyRunnable(this) {

            @Override
            protected void main() {
                BootupSplashActivity.this.finish();
            }

        };
        dialog.mCancelEvent = dialog.mPositiveEvent;
        dialog.show(getSupportFragmentManager());
    }

    private void checkInitialSettings() {

        // When no player is installed, the player setting is fixed through
        // SettingsActivity.fixPlayerSettingRemote.
        if (!DmpHelper2.isPlayerInstalled()) {
            SettingsActivity.fixPlayerSettingRemote(this);
        }
    }

    /**
     * The flag file lives in the app-private "boot" directory from onCreate until onDestroy
     * deletes it. Finding it at the next onCreate means an earlier instance never reached
     * onDestroy. Returns true if the file was created or already exists.
     */
    private boolean createBootFlagFile() {
        File bootDir = getDir(BOOT_DIR, Context.MODE_PRIVATE);
        File f = new File(bootDir, ON_CREATE_FLAG_FILE);
        try {
            if (f.createNewFile()) {
                return true;
            }
            if (f.exists()) {
                return true;
            }
            Log.e(BootupSplashActivity.class.getSimpleName(), "create failed boot file");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Returns true when the file is absent or was deleted.
     */
    private boolean deleteBootFlagFile() {
        File bootDir = getDir(BOOT_DIR, Context.MODE_PRIVATE);
        File f = new File(bootDir, ON_CREATE_FLAG_FILE);
        if (f.exists()) {
            return f.delete();
        }
        return true;
    }

    /**
     * Returns true as soon as any of the three fixed paths exists.
     */
    private boolean hasSuBinaryFile() {
        File[] files = new File[] {
                new File("/system/bin/su"), new File("/system/xbin/su"), new File("/sbin/su")
        };

        for (int i = 0; i < files.length; i++) {
            File f = files[i];
            if (f.exists()) {
                return true;
            }
        }
        return false;
    }

    private boolean bootFlagExists() {
        File bootDir = getDir(BOOT_DIR, Context.MODE_PRIVATE);
        File file = new File(bootDir, ON_CREATE_FLAG_FILE);
        return file.exists();
    }

    /**
     * After 1800 ms on the activity handler, and only if the activity is not pausing, either shows
     * the welcome dialog or calls startNextScreen directly. The direct path is taken when the
     * saved setting or the intent extra hides the dialog.
     */
    protected void scheduleStartup() {
        final BootupSplashActivity bootupSplashActivity = this;
        getHandler().postDelayed(new SafetyRunnable(this) {

            private void showWelcomeDialog() {
                WelcomeDialogFragment dialog = new WelcomeDialogFragment();
                dialog.show(bootupSplashActivity.getSupportFragmentManager());
            }

            @Override
            public void main() {
                if (bootupSplashActivity.isPausing())
                    return;

                boolean welcomeMessageHidden = WelcomeDialogFragment.isWelcomeMessageHidden(bootupSplashActivity);
                boolean omitWelcome = bootupSplashActivity.getIntent().getBooleanExtra(OMIT_WELCOME_MESSAGE, false);
                if (welcomeMessageHidden || omitWelcome) {
                    bootupSplashActivity.startNextScreen();
                } else {
                    showWelcomeDialog();
                }
            }
        }, 1800);
    }

    /**
     * Returns true at the first hit. Checks, in order: either listed package is installed
     * (getApplicationInfo throws if not), an "su" process can be started, or an su binary exists
     * at a known path.
     */
    protected boolean hasSuperUserApp(Context context) {
        final String[] PACKAGE_NAMES =
                new String[] { "com.noshufou.android.su", "eu.chainfire.supersu" };
        for (String packageName : PACKAGE_NAMES) {
            try {
                context.getPackageManager().getApplicationInfo(packageName, 0);
                return true;
            } catch (Exception e) {
            }
        }

        try {
            // exec throws when no runnable "su" is found; a started process is destroyed
            // immediately.
            Runtime.getRuntime().exec("su").destroy();
            return true;
        } catch (Exception e) {
        }

        return hasSuBinaryFile();
    }

    /**
     * Reads the Ethernet network directly, whichever network is active.
     */
    protected boolean isEthernetConnected() {
        ConnectivityManager connManager =
                (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetSetting = connManager.getNetworkInfo(ConnectivityManager.TYPE_ETHERNET);
        if ((activeNetSetting != null) &&
                (activeNetSetting.isConnected())) {
            return true;
        }
        return false;
    }

    protected void initViews() {
        setContentView(R.layout.activity_split_splash);

        View content = findViewById(android.R.id.content);
        // Hides the navigation bar on the splash content view.
        content.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);

        lastDmsUdn = getIntent().getStringExtra(DidlObjectListActivity.EXTRA_UDN);

        wifiSetupNeeded = false;
        // A UDN arriving without a model code is dropped, so the stored last server is used
        // instead.
        if (lastDmsUdn != null) {
            modelCode = getIntent().getStringExtra(DidlObjectListActivity.EXTRA_MODEL_CODE);

            if (modelCode == null) {
                lastDmsUdn = null;
            }
        }

        if (lastDmsUdn == null) {
            lastDmsUdn =
                    DmpProviderHelper.getUdnByName(getContentResolver(), "LAST_DMS");
            wifiSetupNeeded = SettingsActivity.isLastConnectionRemote(this);
        }

        deviceReceiver = new DeviceEventReceiver();
        // One receiver is registered under two filters; the single unregisterReceiver in onDestroy
        // removes both registrations.
        BroadcastIntentUtil.registerReceiverNotExported(this, deviceReceiver,
                new IntentFilter(DmpService.DEVICE_ADDED));
        BroadcastIntentUtil.registerReceiverNotExported(this, deviceReceiver,
                new IntentFilter(DmpService.DEVICE_REMOVED));
    }

    /**
     * Only removal of the remembered server clears the source.
     */
    protected void clearSelectedDevice(String udn) {
        if (udn.equals(lastDmsUdn)) {
            selectedSource = null;
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Sets the splash layout again so that it is inflated with resources for the new
        // configuration.
        setContentView(R.layout.activity_split_splash);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // On a device that is not allowed, the activity finishes before the flag file or the
        // receiver is set up; onDestroy handles both being absent.
        if (!DeviceProductIdLoader.isAllowed(this)) {
            finish();
            return;
        }

        // A leftover flag only triggers the notice; the existing file is kept, and this instance's
        // onDestroy deletes it.
        if (bootFlagExists()) {
            Toast.makeText(this, R.string.abnormal_termination_notice, Toast.LENGTH_LONG).show();
        } else {
            createBootFlagFile();
        }
        checkInitialSettings();
        initViews();
    }

    @Override
    protected Runnable runnableServiceConnectionTimeOut() {
        // Runs when the service connection times out: shows a notice and closes the splash.
        return new SafetyRunnable(this) {
            @Override
            protected void main() {
                Toast.makeText(BootupSplashActivity.this, R.string.service_connection_timeout, Toast.LENGTH_LONG).show();
                BootupSplashActivity.this.finish();
            }
        };
    }

    /**
     * Wraps the UDN in a DtcpDeviceItem only if it is the remembered UDN and DmpHelper reports a
     * DMS. Returns whether it was selected. Called for each device in the service list and for
     * each added broadcast.
     */
    protected boolean selectDevice(String udn) {
        if (udn.equals(lastDmsUdn)) {
            if (DmpHelper.isDms(udn)) {
                selectedSource = new DtcpDeviceItem(udn);
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDestroy() {
        // Null when initViews never ran, for example when onCreate finished early.
        if (deviceReceiver != null) {
            unregisterReceiver(deviceReceiver);
            deviceReceiver = null;
        }
        if (!deleteBootFlagFile()) {
            Log.e(BootupSplashActivity.class.getSimpleName(), "deleteBootOnCreateFile fail.");
        }
        super.onDestroy();
    }

    @Override
    protected void onResumeWithServiceConnected() {
    }

    @Override
    protected void onStartWithServiceConnected() {
    }

    @Override
    protected void onWithServiceConnected() {
        DmpHelper2.openSettings(this);
        // Cleared before rescanning, so the source reflects only devices known now; a
        // RemoteException leaves any match found before the failure.
        selectedSource = null;
        try {
            for (String udn : getDmpService().getDeviceList()) {
                selectDevice(udn);
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        // Startup goes ahead only when no superuser app, su command or su binary is found.
        if (!hasSuperUserApp(this)) {
            scheduleStartup();
        } else {
            showErrorDialog();
        }
    }

    @Override
    protected void onWithServiceDisconnected(ComponentName name) {
    }

}
