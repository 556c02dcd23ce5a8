/*
 * Hosts a screen whose action bar shows the state of the DMS service with a start/stop button, and
 * turns a menu resource into a navigation drawer. On each setContentView, onContentChanged builds
 * the drawer menu (createDrawerMenu, then the subclass hook customizeMenu), binds its visible
 * items to the drawer list and installs the custom action bar view; onPostCreate then syncs the
 * drawer toggle. A receiver registered in onCreate and unregistered in onDestroy reacts to DMS
 * state broadcasts by refreshing the status, starting the service, queuing a warning or showing an
 * error dialog. Drawer clicks and options-menu selections share handleMenuItem before falling back
 * to MenuActionHandler, and starting the service passes through a notification-permission request.
 */
package com.belrobex.dixim.android.dmp;

import android.app.ActionBar;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.RemoteException;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.legacy.app.ActionBarDrawerToggle;

import com.belrobex.dixim.android.definitions.DmsConstants;
import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.EnvironmentUtil;
import com.belrobex.dixim.android.util.MessageDialogFragment;
import com.belrobex.dixim.android.util.PermissionManager;
import com.belrobex.dixim.android.util.SafetyRunnable;
import com.belrobex.dixim.android.util.menu.SimpleMenu;

import java.util.ArrayList;

/**
 * Subclasses supply the content layout; the drawer and status bar are built from whatever views
 * that layout contains, and each layout id looked up here is treated as optional.
 */
public class ActionBarHostActivity extends WithDiximServiceActivity {

    /**
     * ドロワー処理を行うリスナ。
     */
    private class DrawerToggleListener implements DrawerLayout.DrawerListener {

        /**
         * Forwards to the toggle, then sets each of the five layouts back to VISIBLE only if its
         * flag shows it was not GONE when the drawer opened. A layout that was INVISIBLE before
         * opening therefore comes back VISIBLE, since the flags record only "not GONE".
         */
        @Override
        public void onDrawerClosed(View drawerView) {
            drawerToggle.onDrawerClosed(drawerView);
            if (savedTopViewVisible) {
                View topLayout = findViewById(AppResources.id.top_layout);
                if (topLayout != null) {
                    topLayout.setVisibility(View.VISIBLE);
                }
            }
            if (savedIconViewVisible) {
                View iconLayout = findViewById(AppResources.id.icon_layout);
                if (iconLayout != null) {
                    iconLayout.setVisibility(View.VISIBLE);
                }
            }
            if (savedSideViewVisible) {
                View sideLayout = findViewById(AppResources.id.side_layout);
                if (sideLayout != null) {
                    sideLayout.setVisibility(View.VISIBLE);
                }
            }
            if (savedBarViewVisible) {
                View barLayout = findViewById(AppResources.id.bar_layout);
                if (barLayout != null) {
                    barLayout.setVisibility(View.VISIBLE);
                }
            }
            if (savedExtraViewVisible) {
                View extraLayout = findViewById(AppResources.id.extra_layout);
                if (extraLayout != null) {
                    extraLayout.setVisibility(View.VISIBLE);
                }
            }
        }

        /**
         * Moves focus into the drawer, then hides the five content layouts, first recording
         * whether each was not GONE so onDrawerClosed can restore it. A layout missing from the
         * current content leaves its flag at the value from the previous opening.
         */
        @Override
        public void onDrawerOpened(View drawerView) {
            drawerView.requestFocus();
            View topLayout = findViewById(AppResources.id.top_layout);
            if (topLayout != null) {
                savedTopViewVisible = topLayout.getVisibility() != View.GONE;
                topLayout.setVisibility(View.GONE);
            }
            View iconLayout = findViewById(AppResources.id.icon_layout);
            if (iconLayout != null) {
                savedIconViewVisible = iconLayout.getVisibility() != View.GONE;
                iconLayout.setVisibility(View.GONE);
            }
            View sideLayout = findViewById(AppResources.id.side_layout);
            if (sideLayout != null) {
                savedSideViewVisible = sideLayout.getVisibility() != View.GONE;
                sideLayout.setVisibility(View.GONE);
            }
            View barLayout = findViewById(AppResources.id.bar_layout);
            if (barLayout != null) {
                savedBarViewVisible = barLayout.getVisibility() != View.GONE;
                barLayout.setVisibility(View.GONE);
            }
            View extraLayout = findViewById(AppResources.id.extra_layout);
            if (extraLayout != null) {
                savedExtraViewVisible = extraLayout.getVisibility() != View.GONE;
                extraLayout.setVisibility(View.GONE);
            }
            drawerToggle.onDrawerOpened(drawerView);
        }

        @Override
        public void onDrawerSlide(View drawerView, float slideOffset) {
            drawerToggle.onDrawerSlide(drawerView, slideOffset);
        }

        /**
         * Whenever the drawer starts moving (any non-idle state) while still closed, the menu is
         * run through customizeMenu again and the drawer is rebuilt, so item visibility changed by
         * a subclass since the last build is shown before the drawer opens. The rebuild also
         * installs a new listener and toggle each time.
         */
        @Override
        public void onDrawerStateChanged(int newState) {
            if ((newState != DrawerLayout.STATE_IDLE) && !drawerLayout.isDrawerOpen(drawerList)) {
                currentMenu = customizeMenu(currentMenu);
                setupDrawer();
            }
            drawerToggle.onDrawerStateChanged(newState);
        }
    }

    /**
     * 「今後は表示しない」の設定キー。
     */
    private static final String doNotShowKey = "do_not_show_next_dms";

    /**
     * DMSの状態変化をBroadcastするActionの文字列。
     */
    public static final String stateChangeAction = DmsConstants.ACTION_STATE_CHANGED;

    /**
     * Public alias of DmsConstants.ACTION_SECONDARY, kept next to stateChangeAction.
     */
    public static final String secondaryAction = DmsConstants.ACTION_SECONDARY;

    /**
     * Confirmation shown before starting the service; it assumes its host activity is an
     * ActionBarHostActivity, as the cast in getHostActivity requires.
     */
    public static class DoNotShowAgainDialogFragment extends MessageDialogFragment {
        private ActionBarHostActivity getHostActivity() {
            return (ActionBarHostActivity) getActivity();
        }

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            // The content view, button labels and positive action are all assigned before
            // super.onCreateDialog runs further down.
            mContentView = getHostActivity().getLayoutInflater().inflate(AppResources.layout.dialog_do_not_show, null, false);
            CheckBox cb = mContentView.findViewById(AppResources.id.do_not_show_check);
            cb.setChecked(getHostActivity().isDoNotShowEnabled());
            cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Each checkbox change is written straight to the provider, so the choice is
                    // kept even if the user then presses the negative button.
                    getHostActivity().setDoNotShowNextDms(isChecked);
                }
            });

            mPositive = getString(AppResources.string.button_positive);
            mNegative = getString(AppResources.string.button_negative);
            mPositiveEvent = new Runnable() {

                @Override
                public void run() {
                    // The positive button goes through startServiceWithPermission, which requests
                    // notification permissions again before the background start.
                    getHostActivity().startServiceWithPermission();
                }
            };

            // The cast relies on MessageDialogFragment returning an AlertDialog; only the icon is
            // added here.
            AlertDialog result = (AlertDialog) (super.onCreateDialog(savedInstanceState));
            result.setIcon(android.R.drawable.ic_dialog_alert);
            return result;
        }
    }

    /**
     * Fixed error dialog shown by showErrorDialog2; the positive button has no listener, so
     * pressing it only dismisses the dialog.
     */
    public static class AlertDialogFragment extends DialogFragment {

        @Override
        public Dialog onCreateDialog(Bundle savedInstanceState) {
            return new AlertDialog.Builder(getActivity())
                    .setIcon(android.R.drawable.ic_dialog_alert)
                    .setTitle(AppResources.string.title_warning)
                    .setMessage(AppResources.string.msg_dms_error)
                    .setPositiveButton(AppResources.string.button_positive, null)
                    .create();
        }
    }

    /**
     * ドロワー処理。
     */
    private ActionBarDrawerToggle drawerToggle;

    /**
     * ドロワーレイアウト用のリソース。
     */
    private DrawerLayout drawerLayout;

    /**
     * ドロワーリスト用のリソース。
     */
    private ListView drawerList;

    /**
     * Menu behind the drawer list; replaced by the result of customizeMenu whenever the drawer
     * starts to open from the closed state.
     */
    private Menu currentMenu;
    /**
     * These five flags hold, for each content layout, whether it was not GONE when the drawer
     * opened; they start false, so a layout never recorded is not made visible on close.
     */
    private boolean savedTopViewVisible;
    private boolean savedIconViewVisible;
    private boolean savedSideViewVisible;
    private boolean savedBarViewVisible;
    private boolean savedExtraViewVisible;

    /**
     * メニューのドロワー化処理。
     */
    private void initDrawer() {
        // The base menu is built once here, and customizeMenu is applied on top of it before the
        // list is filled.
        currentMenu = createDrawerMenu();
        currentMenu = customizeMenu(currentMenu);
        setupDrawer();
    }

    /**
     * menuItemに応じた処理。
     *
     * @param menuItemId アイテムID
     * @return 処理した場合はtrue
     */
    private boolean handleMenuItem(int menuItemId) {
        // Plain id comparisons; returning false for an unknown id lets both callers fall back to
        // MenuActionHandler.
        if (menuItemId == AppResources.id.L2) {
            openDmsList(this);
            return true;
        }
        if (menuItemId == AppResources.id.D2) {
            openBookmarks(this);
            return true;
        }
        if (menuItemId == AppResources.id.H2) {
            openPlaybackHistory(this);
            return true;
        }
        if (menuItemId == AppResources.id.I2) {
            // True is returned as soon as the permission request is issued, so the drawer closes
            // even if the permission is later denied, in which case nothing opens.
            checkMultiPermissionsAndRequest(PermissionRequests.notificationPermissions(), new PermissionManager
                    .RequestPermissionCallback() {
                @Override
                public void granted() {
                    openMoveContents(ActionBarHostActivity.this);
                }

                @Override
                public void denied() {

                }
            });
            return true;
        }
        if (menuItemId == AppResources.id.menu_settings) {
            openSettings(this);
            return true;
        }
        if (menuItemId == AppResources.id.menu_remote_devices) {
            openRemoteDevices(this);
            return true;
        }
        if (menuItemId == AppResources.id.menu_about) {
            openAbout(this);
            return true;
        }
        if (menuItemId == AppResources.id.menu_remote_help) {
            openRemoteHelp(this);
            return true;
        }
        if (menuItemId == AppResources.id.menu_data_usage) {
            showDataUsage(this);
            return true;
        }
        return false;
    }

    /**
     * State 1 makes the status text use dms_status_busy and makes the status button ignore clicks.
     */
    private boolean isStateOne() {
        return (getDmsState() == 1);
    }

    /**
     * State 3 makes the status text use dms_status_running and makes the status button stop the
     * service.
     */
    private boolean isStateThree() {
        return (getDmsState() == 3);
    }

    /**
     * Returns the cached flag; it is refreshed from the provider by loadDoNotShowSetting on every
     * refreshActionBar.
     */
    private boolean isDoNotShowEnabled() {
        return doNotShowNextDms;
    }

    /**
     * Shows a toast instead when the DMS service is not bound. When the "do not show" setting is
     * on, nothing is shown; the button's click path checks that setting first and starts the
     * service directly.
     */
    private void showDoNotShowDialog() {
        if (getDmsService() == null) {
            Toast.makeText(this, AppResources.string.msg_service_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!isDoNotShowEnabled()) {
            DoNotShowAgainDialogFragment df = new DoNotShowAgainDialogFragment();
            df.show(getSupportFragmentManager());
        }
    }

    /**
     * The start call runs on an AsyncTask so the remote service call is kept off the main thread.
     * A RemoteException is only printed; the caller gets no result.
     */
    private void startServiceAsync() {
        if (getDmsService() == null) {
            Toast.makeText(this, AppResources.string.msg_service_not_connected, Toast.LENGTH_SHORT).show();
            return;
        }
        AsyncTask<Void, Integer, Void> t = new AsyncTask<Void, Integer, Void>() {
            @Override
            protected Void doInBackground(Void... params) {
                try {
                    getDmsService().start();
                } catch (RemoteException e) {
                    e.printStackTrace();
                }
                return null;
            }
        };
        t.execute();
    }

    /**
     * Held only while the options menu is shown, so onPause can close it; onOptionsMenuClosed
     * clears it.
     */
    private Menu optionsMenu = null;

    /**
     * 「今後、表示しない」の選択状態。
     */
    private boolean doNotShowNextDms = false;

    /**
     * Created during construction of the activity, so posted runnables run on the thread that
     * built it.
     */
    private Handler handler = new Handler();

    /**
     * Stored as the string "true" or "false"; loadDoNotShowSetting treats any other or missing
     * value as false.
     */
    private void setDoNotShowNextDms(boolean enable) {
        DmpProviderHelper.saveSettingValue(getContentResolver(), doNotShowKey, String.valueOf(enable));
        doNotShowNextDms = enable;
    }

    /**
     * 障害の警告処理。
     */
    private void scheduleWarning() {
        // warningPending lets repeated state-7 broadcasts queue at most one warning. The flag is
        // cleared only by the dialog's button, and the dialog is not cancelable, so the back key
        // cannot leave it set with no dialog showing.
        if (warningPending) {
            return;
        }
        warningPending = true;
        // The warning appears 1000 ms after the first triggering broadcast.
        handler.postDelayed(warningRunnable, 1000);
    }

    private boolean warningPending = false;

    private SafetyRunnable warningRunnable = new SafetyRunnable(this) {
        @Override
        public void main() {
            new AlertDialog.Builder(ActionBarHostActivity.this)
                    .setTitle(getString(AppResources.string.title_warning))
                    .setCancelable(false)
                    .setMessage(getString(AppResources.string.msg_dms_warning))
                    .setPositiveButton(AppResources.string.warning_positive_button, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            warningPending = false;
                        }
                    })
                    .show();
        }
    };

    /**
     * With the DMS package installed, the status text follows the state (for example state 3 gives
     * dms_status_running), the button is shown and the unavailable view hidden. Without it, the
     * text is left as is, the button is hidden and the unavailable view shown.
     */
    private void updateActionBarView(ActionBar result, boolean serviceInstalled) {
        if (serviceInstalled) {
            TextView statusView = ((TextView) result.getCustomView().findViewById(AppResources.id.dms_status_text));
            if (isStateOne()) {
                statusView.setText(AppResources.string.dms_status_busy);
            } else if (isStateThree()) {
                statusView.setText(AppResources.string.dms_status_running);
            } else {
                statusView.setText(AppResources.string.dms_status_stopped);
            }
        }
        result.getCustomView().findViewById(AppResources.id.dms_status_button).setVisibility(serviceInstalled ? View.VISIBLE : View.GONE);
        result.getCustomView().findViewById(AppResources.id.dms_unavailable_view).setVisibility(serviceInstalled ? View.GONE : View.VISIBLE);
    }

    /**
     * Public switch read by onKeyDown; while true, DPAD left from ordinary content moves focus to
     * the status button.
     */
    public boolean keyNavigationEnabled = true;

    /**
     * Bookmarkメニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void openBookmarks(Context from) {
        Intent intent = new Intent(from, BookmarkListActivity.class);
        from.startActivity(intent);
    }

    /**
     * データ転送量の設定ダイアログを開く。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void showDataUsage(Context from) {
        // When the menu warning has not been hidden, the dialog is shown under its own setting
        // name; otherwise the wireless settings open directly.
        if (!DataUsageDialog.isMenuWarningHidden(this)) {
            DataUsageDialog dialog = new DataUsageDialog();
            dialog.settingName = "DoNotShowDataUsageMsgDialogMenu";
            dialog.show(getSupportFragmentManager());
        } else {
            DataUsageDialog.openWirelessSettings(this);
        }
    }

    private void startServiceWithPermission() {
        // Both the status button and state-6 broadcasts start the service through here; denial
        // does nothing.
        checkMultiPermissionsAndRequest(PermissionRequests.notificationPermissions(),
                new PermissionManager.RequestPermissionCallback() {
                    @Override
                    public void granted() {
                        startServiceAsync();
                    }

                    @Override
                    public void denied() {

                    }
                });
    }

    /**
     * MoveContentsメニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void openMoveContents(Context from) {
        Intent intent = new Intent(from, MoveContentsListActivity.class);
        from.startActivity(intent);
    }

    /**
     * remote deviceメニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void openRemoteDevices(Context from) {
        Intent intent = new Intent(from, RemoteDeviceListActivity.class);
        from.startActivity(intent);
    }

    /**
     * DmsListメニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void openDmsList(Context from) {
        Intent intent = new Intent(from, DmsListActivity.class);
        // CLEAR_TOP with SINGLE_TOP brings an existing DmsListActivity in the task to the front
        // and finishes the activities above it, instead of stacking a new copy.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        from.startActivity(intent);
    }

    /**
     * 再生履歴メニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void openPlaybackHistory(Context from) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(from, PlaybackHistoryTabHostActivity.class);
        from.startActivity(intent);
    }

    /**
     * Aboutメニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void openAbout(Context from) {
        // Delegates entirely to AboutBoxActivity.openCatvSite.
        AboutBoxActivity.openCatvSite(from);
    }

    /**
     * remote helpメニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    protected void openRemoteHelp(Context from) {
        // Protected, unlike the other openers, so subclasses can replace the remote help target.
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(from, RemoteHelpActivity.class);
        from.startActivity(intent);
    }

    /**
     * Settingsメニューの処理。
     *
     * @param from 呼び出し元コンテキスト
     */
    private void openSettings(Context from) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setClass(from, SettingsActivity.class);
        from.startActivity(intent);
    }

    /**
     * Unlike the start path, stop runs synchronously on the calling thread, which is the main
     * thread when it comes from the status button. It is skipped when the service is not bound,
     * and a RemoteException is only printed.
     */
    private void stopService() {
        try {
            if (getDmsService() != null) {
                getDmsService().stop();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reloads the "do not show" flag first so the cached value matches the provider whenever the
     * status is redrawn; nothing happens if there is no action bar.
     */
    private void refreshActionBar() {
        ActionBar actionBar = getActionBar();
        if (actionBar == null) {
            return;
        }
        loadDoNotShowSetting();
        updateActionBarView(actionBar, SettingsActivity.isDmsPackageInstalled(this));
    }

    /**
     * 「今後は表示しない」の設定値を読み込む。
     */
    private void loadDoNotShowSetting() {
        String doNotShowSetting = DmpProviderHelper.getSettingValue(getContentResolver(), doNotShowKey);
        // Only the exact string "true" enables the flag; null, empty or any other value gives
        // false.
        doNotShowNextDms = ((doNotShowSetting != null) && doNotShowSetting.equals(String.valueOf(true)));
    }

    /**
     * メニューのドロワー化処理。
     */
    private void setupDrawer() {
        // Nothing is built for a null or empty menu, leaving drawerLayout, drawerList and
        // drawerToggle as they were, which is null on the first call. Otherwise only visible items
        // reach the adapter; for example, a five-item menu with two hidden items gives a three-row
        // list.
        if ((currentMenu != null) && (currentMenu.size() > 0)) {
            // Create an adapter that knows which data to use to fill a list view.
            ArrayList<MenuItem> items = new ArrayList<MenuItem>();
            for (int i = 0; i < currentMenu.size(); i++) {
                MenuItem item = currentMenu.getItem(i);
                if (item.isVisible()) {
                    items.add(item);
                }
            }
            drawerLayout = (DrawerLayout) findViewById(AppResources.id.drawer_layout);
            drawerList = (ListView) findViewById(AppResources.id.drawer_list);
            // Each call installs a fresh listener and toggle and rebinds the adapter, so
            // rebuilding from onDrawerStateChanged replaces the earlier instances.
            drawerLayout.setDrawerListener(new DrawerToggleListener());
            drawerLayout.setDrawerShadow(AppResources.drawable.drawer_shadow, Gravity.START);
            drawerToggle = new ActionBarDrawerToggle(this,
                    drawerLayout,
                    AppResources.drawable.ic_drawer,
                    AppResources.string.drawer_open,
                    AppResources.string.drawer_close);

            drawerList.setAdapter(new MenuItemAdapter(this, AppResources.layout.drawer_list_item, items));

            // Set the list's click listener
            drawerList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    ActionBarHostActivity self = ActionBarHostActivity.this;
                    MenuItem item = (MenuItem) parent.getItemAtPosition(position);
                    // A disabled item closes the drawer without acting. An item handled by neither
                    // handleMenuItem nor menuHandler leaves the drawer open.
                    if (!item.isEnabled()) {
                        drawerLayout.closeDrawers();
                        return;
                    }
                    if (handleMenuItem(item.getItemId())) {
                        drawerLayout.closeDrawers();
                        return;
                    }
                    if (menuHandler.handleMenuItem(self, item.getItemId())) {
                        drawerLayout.closeDrawers();
                    }
                }
            });
        }

    }

    /**
     * Protected so subclasses can supply their own handler for ids not handled by handleMenuItem.
     */
    protected MenuActionHandler menuHandler = new MenuActionHandler();

    /**
     * @return DeviceManagerServiceを使用する場合はtrue
     */
    @Override
    protected final boolean usesDeviceManagerService() {
        // These three final overrides make every subclass bind the device manager, DMS and remote
        // access services through WithDiximServiceActivity.
        return true;
    }

    /**
     * @return DmsServiceを使用する場合はtrue
     */
    @Override
    protected final boolean usesDmsService() {
        return true;
    }

    /**
     * @return RemoteAccessServiceを使用する場合はtrue
     */
    @Override
    protected final boolean usesRemoteAccessService() {
        return true;
    }

    /**
     * drawerメニューをカスタマイズする。サブクラスでオーバーライドする。
     *
     * @param the_drawerMenu デフォルトメニュー
     * @return カスタマイズしたメニュー
     */
    protected Menu customizeMenu(Menu the_drawerMenu) {
        // Default hook: returns the menu unchanged. Overrides may hide or change items; the result
        // becomes currentMenu.
        return the_drawerMenu;
    }

    /**
     * drawerメニュー用のメニューを作成、カスタマイズする。
     *
     * @return drawerメニュー
     */
    protected Menu createDrawerMenu() {
        // SimpleMenu gives a Menu not attached to any UI, so the menu resource can be inflated
        // just to drive the drawer list.
        Menu baseMenu = new SimpleMenu(this);
        getMenuInflater().inflate(AppResources.menu.drawer_menu, baseMenu);
        // The I2 item is hidden when the DMS package is not installed.
        if (!SettingsActivity.isDmsPackageInstalled(this)) {
            MenuItem item = baseMenu.findItem(AppResources.id.I2);
            if (item != null) {
                item.setVisible(false);
            }
        }
        // When isSettingEnabled reports false, the remote devices, remote help and data usage
        // items are hidden.
        if (!isSettingEnabled()) {
            MenuItem item = baseMenu.findItem(AppResources.id.menu_remote_devices);
            if (item != null) {
                item.setVisible(false);
            }
            item = baseMenu.findItem(AppResources.id.menu_remote_help);
            if (item != null) {
                item.setVisible(false);
            }
            item = baseMenu.findItem(AppResources.id.menu_data_usage);
            if (item != null) {
                item.setVisible(false);
            }
        }
        return baseMenu;
    }

    protected void showErrorDialog2() {
        // Uses the class name as the fragment tag.
        new AlertDialogFragment()
                .show(getSupportFragmentManager(), AlertDialogFragment.class.getName());
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Keeps the toggle's drawer icon in step with the new configuration.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public void onContentChanged() {
        // The framework calls this after setContentView, so the drawer views from the subclass
        // layout can be found here. Because it runs on every setContentView, both the drawer and
        // the action bar are set up again each time.
        super.onContentChanged();
        initDrawer();
        ActionBar result = getActionBar();
        if (result == null) {
            return;
        }
        result.setDisplayHomeAsUpEnabled(true);
        result.setHomeButtonEnabled(true);
        result.setDisplayShowTitleEnabled(false);
        result.setDisplayShowCustomEnabled(true);
        result.setCustomView(AppResources.layout.action_bar_dms_status);
        updateActionBarView(result, SettingsActivity.isDmsPackageInstalled(this));

        // The click listener is attached to the button inside the freshly set custom view.
        result.getCustomView().findViewById(AppResources.id.dms_status_button).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                {
                    // State 1 ignores the click and state 3 stops the service. Any other state
                    // first requests notification permissions, then starts directly if "do not
                    // show" is on, or otherwise shows the confirmation dialog.
                    if (isStateOne()) {
                        return;
                    }
                    if (isStateThree()) {
                        stopService();
                        return;
                    }
                    checkMultiPermissionsAndRequest(PermissionRequests.notificationPermissions(), new PermissionManager
                            .RequestPermissionCallback() {
                        @Override
                        public void granted() {
                            boolean temp = isDoNotShowEnabled();
                            if (temp) {
                                startServiceWithPermission();
                            } else {
                                showDoNotShowDialog();
                            }
                        }

                        @Override
                        public void denied() {
                        }
                    });
                }
            }
        });

    }

    @Override
    protected void onCreate(Bundle the_savedInstanceState) {
        // The receiver is registered through BroadcastIntentUtil's not-exported path and paired
        // with the unregisterReceiver in onDestroy.
        super.onCreate(the_savedInstanceState);
        IntentFilter filter = new IntentFilter();
        filter.addAction(stateChangeAction);
        BroadcastIntentUtil.registerReceiverNotExported(this, stateReceiver, filter);
    }

    /**
     * Runs on the main thread for each state-change broadcast; it reads the current state from
     * getDmsState, not from the intent extras.
     */
    private BroadcastReceiver stateReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context c, Intent intent) {
            if (!(intent.getAction().equals(stateChangeAction))) {
                return;
            }
            // The receiving context is the registering activity, so a MoveContentsListActivity
            // host only refreshes the action bar and skips the state dialogs below.
            if (c instanceof MoveContentsListActivity) {
                refreshActionBar();
                return;
            }
            switch (getDmsState()) {
                // State 6 is handled only while this window has focus. If activation is needed the
                // service is started; otherwise a message dialog is posted to the handler so it is
                // shown after onReceive returns.
                case 6:
                    if (hasWindowFocus()) {
                        if (needsActivation(EnvironmentUtil.ACTIVATE_DATA_HOME.DMS)) {
                            startServiceWithPermission();
                        } else {
                            handler.post(new Runnable() {

                                @Override
                                public void run() {
                                    DialogFragmentFactory.createMessageDialog(ActionBarHostActivity.this).show(getSupportFragmentManager());
                                }
                            });
                        }
                    }
                    break;
                // State 7 queues the delayed warning through scheduleWarning, which shows it only
                // once until dismissed.
                case 7:
                    scheduleWarning();
                    break;
            }
            // The status is redrawn for every state, including those the switch ignores.
            refreshActionBar();
            // The error dialog for state 5 is skipped while isPausing() reports true, so no dialog
            // fragment is shown while the activity is pausing.
            if (getDmsState() == 5) {
                if (!isPausing()) {
                    showErrorDialog2();
                }
            }
        }
    };

    @Override
    protected void onDestroy() {
        // Unregistered before super.onDestroy, matching the registration in onCreate.
        unregisterReceiver(stateReceiver);
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // With no focused view, or with focus on one of the seven listed layouts, the key is
        // passed on untouched.
        View view = getCurrentFocus();
        if (view == null) {
            return super.onKeyDown(keyCode, event);
        }
        if ((view.getId() == AppResources.id.bar_layout)
                || (view.getId() == AppResources.id.extra_layout)
                || (view.getId() == AppResources.id.focus_exempt_view)
                || (view.getId() == AppResources.id.focus_exempt_panel)
                || (view.getId() == AppResources.id.top_layout)
                || (view.getId() == AppResources.id.icon_layout)
                || (view.getId() == AppResources.id.side_layout)) {
            return super.onKeyDown(keyCode, event);
        }
        // For example, DPAD left from a focused list row moves focus to the status button; the
        // event is still passed to super afterwards.
        if (keyNavigationEnabled && (keyCode == KeyEvent.KEYCODE_DPAD_LEFT)) {
            View start = findViewById(AppResources.id.dms_status_button);
            if (start != null) {
                start.requestFocus();
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Kept so onPause can close the menu if the activity pauses while it is open.
        optionsMenu = menu;
        getMenuInflater().inflate(AppResources.menu.options_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The action bar home/up action should open or close the drawer.
        // ActionBarDrawerToggle will take care of this.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }
        if (handleMenuItem(item.getItemId())) {
            return true;
        }
        if (menuHandler.onOptionsItemSelected(this, item)) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onOptionsMenuClosed(Menu menu) {
        // Cleared so onPause does not try to close a menu that is already closed.
        optionsMenu = null;
        super.onOptionsMenuClosed(menu);
    }

    @Override
    protected void onPause() {
        // Closes an open options menu before pausing and forgets it.
        if (optionsMenu != null) {
            optionsMenu.close();
            optionsMenu = null;
        }
        super.onPause();
    }

    @Override
    protected void onPostCreate(Bundle the_savedInstanceState) {
        // Relies on drawerToggle having been created by onContentChanged during setContentView in
        // the subclass onCreate.
        super.onPostCreate(the_savedInstanceState);
        // Sync the toggle state after SetContentView() has been called so we show 'hamburger' icon
        drawerToggle.syncState();
    }

    @Override
    protected void onResumeWithServiceConnected() {
        super.onResumeWithServiceConnected();
        // Each resume with the services bound redraws the status and reloads the "do not show"
        // flag.
        refreshActionBar();
    }

    /**
     * The start, connect and disconnect callbacks are left empty; this activity reacts to the
     * service only through resume and broadcasts.
     */
    @Override
    protected void onStartWithServiceConnected() {
    }

    @Override
    protected void onWithServiceConnected() {
    }

    @Override
    protected void onWithServiceDisconnected(ComponentName the_name) {
    }
}
