/*
 * Provides the player's settings screen and the static accessors that other code uses to read and
 * write the same settings. Most values live in a SharedPreferences file named
 * DmpConstants.preferencePrefix plus "_preferences". Target selection, the last DMR, the upload
 * DMS and the DiGA target go instead through DmpProviderHelper's content resolver calls. The
 * activity only hosts SettingsPreferenceFragment. That fragment inflates the settings XML into the
 * same named file, removes entries whose packages or options are absent, and refreshes summaries
 * from change listeners and again on every onResume. It binds to the DMS service in onCreate and
 * unbinds in onDestroy, so the upload chooser can pass that service's UDN.
 */
package com.belrobex.dixim.android.dmp;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceGroup;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.util.Log;
import android.view.View;
import android.view.WindowInsets;
import android.widget.Toast;

import androidx.annotation.NonNull;

import com.belrobex.dixim.android.definitions.DmpConstants;
import com.belrobex.dixim.android.definitions.DmsConstants;
import com.belrobex.dixim.android.definitions.PermissionRequests;
import com.belrobex.dixim.android.definitions.RemoteAccessComponents;
import com.belrobex.dixim.android.dmp.customize.StoragePaths;
import com.belrobex.dixim.android.dms.IDmsService;
import com.belrobex.dixim.android.upnp.controlpoint.helper.DmpHelper;
import com.belrobex.dixim.android.util.DeveloperOption;
import com.belrobex.dixim.android.util.EnvironmentUtil;
import com.belrobex.dixim.android.util.PermissionManager;
import com.belrobex.dixim.android.util.PlatformPermissionCheckActivity;

import java.util.Arrays;
import java.util.List;

/**
 * settingsの表示クラス
 *
 */
public class SettingsActivity extends PlatformPermissionCheckActivity {

	/**
	 * Keys of the activation group, its status entry and the reset-message entry. The fragment
	 * finds them with findPreference, so they must match keys in the settings XML.
	 */
	public static final String activationPref = "preference_activation";
	public static final String activationCheckPref = "preference_activation_check";
	public static final String resetMessagePref = "preference_reset_message";
	/* remote access用の再生設定 */
    public static final String recPlaybackSettingPref = "preference_rec_program_playback_setting";
    /* remote access コネクション状態 */
    public static final String lastConnectionRemotePref = "preference_last_connection_is_remote";
    /* dms設定 * */
    private static final String dmsSettingCategoryPref = "prefrence_dms_setting_category";
    /**
     * Key of the entry that opens the DMS app's activity. When the DMS package is not installed,
     * the fragment removes the category above it from the root screen instead of wiring this
     * entry.
     */
    private static final String dmsSettingPref = "prefrence_dms_setting";
    /* ダウンロード設定　**/
	public static final String secureDownloadPref = "preference_secure_download";

	/* DiGA転送 **/
	public static final String digaTransferredPref = "prefrence_diga_transferred";
	/**
	 * DiGA target and term entries. Clicking the target entry starts DigaTargetListActivity for a
	 * result. The term entry is enabled only while a stored target UDN has a friendly name from
	 * DmpHelper.
	 */
	public static final String digaTargetPref = "prefrence_diga_target";
	public static final String digaTermPref = "prefrence_diga_term";

	public static final String aDayValue = "aday";
	public static final String threeDaysValue = "threedays";
	public static final String aWeekValue = "aweek";
	public static final String allValue  = "all";

	/**
	 * Same text as autoValue. The auto-select change listener compares against this constant while
	 * isAutoSelectRes compares against autoValue, so the two must keep the same string.
	 */
	public static final String autoSelectValue  = "auto";
	/**
	 * The two values stored under confirmLrPref. isConfirmLrDisplay treats every value other than
	 * displayValue as "do not display".
	 */
	public static final String displayValue = "display";
	public static final String doNotDisplayValue = "donotdisplay";

	/**
	 * Private defaults used when a key is absent: "high" for the local resolution style and
	 * "remote_low" for the remote style. They hold the same text as the public highResValue and
	 * remoteLowValue.
	 */
	private static final String highStyleValue = "high";
	private static final String remoteLowDefault = "remote_low";
	private static final String zeroValue = "0";

	/**
	 * Process-wide flag, set only by fixPlayerSettingRemote and never cleared in this class. It is
	 * read once per fragment creation to disable targetPlayerList, so a settings screen already
	 * open keeps its list enabled until it is recreated.
	 */
	private static boolean playerSettingFixed = false;

	/* 再生機器選択 **/
	public static final String targetPlayerPref = "prefrence_target_player";
	/**
	 * Key of the DMR entry. It opens DmrListActivity and is enabled only while the target
	 * selection is not selectEachValue.
	 */
	public static final String targetDmrPref = "prefrence_target_dmr";

	/**
	 * Key of the upload-DMS entry, which starts UploadDmsListActivity for a result handled under
	 * requestUploadDms.
	 */
	public static final String uploadTargetDmsPref="prefrence_upload_target_dms";



	/**
	 * Values of targetPlayerPref. localValue is the default when nothing is stored, and
	 * fixPlayerSettingRemote writes remoteValue.
	 */
	public static final String localValue = "local";
	public static final String remoteValue = "remote";

	/* 解像度の自動選択 **/
	public static final String autoSelectResPref = "prefrence_auto_select_res";
	public static final String autoValue = "auto";
	/**
	 * Values of selectResStylePref. isHighRes matches highResValue and isOriginalRes matches
	 * originalValue.
	 */
	public static final String selectResStylePref = "prefrence_select_res_style";
	public static final String highResValue = "high";

	public static final String originalValue = "original";
	/**
	 * Values of remoteSelectResStylePref. When the key is absent, remoteLowDefault applies, so
	 * neither isRemoteHighRes nor isRemoteMediumRes reports true.
	 */
	public static final String remoteSelectResStylePref = "prefrence_remote_select_res_style";
	public static final String remoteHighValue = "remote_high";
	public static final String remoteMediumValue = "remote_medium";
	public static final String remoteLowValue = "remote_low";

	/**
	 * Stored as a string chosen from the buffering_size_values array. getBufferingSize returns "0"
	 * when it is unset.
	 */
	public static final String bufferingSizePref = "prefrence_select_buffering_size";

	/* DMR選択、自動 **/

	public static final String targetSelectPref = "prefrence_target_select";

	/**
	 * Unlike targetSelectPref, which is read and written through the provider, the upload
	 * selection is read from SharedPreferences, defaulting to selectEachValue.
	 */
	public static final String uploadSelectPref = "prefrence_upload_select";

	/* その他 */
    public static final String otherPref = "preference_other";
    /**
     * Checkbox keys in the "other" category. The static getters default each of them to true when
     * unset.
     */
    public static final String getThumbnailsPref = "preference_other_get_thumbnails";
    public static final String ignoreDlnaModePref = "preference_other_ignore_dlna_mode";
    public static final String resumePlayPref = "preference_other_resume_play";
    /**
     * Same key text as otherPref. Both names are used to look up the one "other" category when
     * removing entries from it.
     */
    public static final String otherCategoryPref = "preference_other";
    public static final String confirmLrPref = "preference_confirm_lr";

	/**
	 * Values shared by the target and upload selection lists. selectEachValue is the fallback
	 * whenever nothing, or an empty string, is stored.
	 */
	public static final String preselectValue = "preselect";
	public static final String selectEachValue = "selecteach";
	/**
	 * Key of the root PreferenceScreen, from which whole groups are removed when their feature is
	 * unavailable.
	 */
	public static final String rootPref = "root";

    public static void setTargetSelect(Context c, String targetSelect)
    {
    	// Written to the provider, not SharedPreferences, so getTargetSelect and the fragment's
    	// updateTargetSelectSummary read and write the same store.
    	DmpProviderHelper.saveSettingValue(c.getContentResolver(), targetSelectPref, targetSelect);
    }

    /**
     * check remoteAccess is available
     * @param c Context
     * @return true if available
     */
    public static boolean isRemoteAccessAvailable(Context c) {
        // Reports remote access as available only when the remote-access package is installed and
        // declares a service with exactly the class name tested below.
        PackageManager pm = c.getPackageManager();
        PackageInfo info = null;
        // A missing package raises NameNotFoundException, which is swallowed. That leaves info
        // null and leads to a false result.
        try {
            info = pm.getPackageInfo(RemoteAccessComponents.appPackage, PackageManager.GET_SERVICES);
        }catch(PackageManager.NameNotFoundException e) {
        };
        if(info == null) {
            return false;
        }
        for(ServiceInfo service: info.services) {
            // Compares the fully qualified service class name from the manifest. Any other
            // declared services are skipped.
            if("com.belrobex.dixim.android.remoteaccess.RemoteAccessGatewayService".equals(service.name)) {
                return true;
            }
        }
        return false;
    }

    /**
     * remoteに強制
     * @param c Context
     */
    public static void fixPlayerSettingRemote(Context c) {
    	// Forces the target player to remote. commit() writes synchronously, so isLocalPlayer
    	// returns false immediately afterward.
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		Log.i("SettingActivity","fixPlayerSettingRemote:no preference");
    		return;
    	}
    	SharedPreferences.Editor editor = sp.edit();
    	editor.putString(targetPlayerPref, remoteValue);
    	editor.commit();
    	// Set only after the commit, so fragments created from now on disable the target player
    	// list (see onCreate).
    	playerSettingFixed = true;
    }

    /**
     * バッファリングサイズを取得する。取得できなければ"0"
     * @param c
     * @return
     */
    public static String getBufferingSize(Context c) {
    	// Returns the stored size string. The result is "0" both when the file is unavailable and
    	// when the key has never been written.
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return "0";
    	}
    	String defaultSize = "0";
    	return sp.getString(bufferingSizePref, defaultSize);
    }

    public static String getLastDmr(Context c)
    {
		// Reads the UDN stored under the name "LAST_DMR". selectDmr writes it, and choosing
		// selectEachValue in the fragment clears it with null.
		return DmpProviderHelper.getUdnByName(c.getContentResolver(), "LAST_DMR");
    }

    public static SharedPreferences getPreferences(Context c) {
        // Opens the same file name that the fragment gives its PreferenceManager, so entries
        // edited on screen and these static accessors share one store. MODE_MULTI_PROCESS asks for
        // the file to be reread when another process has changed it.
        final SharedPreferences sp = c.getSharedPreferences(DmpConstants.preferencePrefix + "_preferences", Context.MODE_MULTI_PROCESS);
        if(sp == null) {
        	return null;
        }
        return sp;
    }

    /**
     * 最後の接続がRemoteだったかを、 Context を使って取得する
     * @param c Context
     * @return true if remote. if failed to get preference return false.
     */
    public static boolean isLastConnectionRemote(Context c) {
    	// Defaults to false when the key has never been written by setLastConnectionIsRemote.
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return false;
    	}
    	return sp.getBoolean(lastConnectionRemotePref, false);
    }

    public static String getTargetSelect(Context c)
    {
    	// May return null or an empty string when nothing has been saved. getTargetSelectOrDefault
    	// maps both cases to selectEachValue.
    	return DmpProviderHelper.getSettingValue(c.getContentResolver(), targetSelectPref);
    }

    static public String getTargetSelectOrDefault(Context c) {
        // Example: with nothing stored, this returns "selecteach". After selectDmr has run, it
        // returns "preselect".
        String val = getTargetSelect(c);
        if(val == null || val.equals("")) {
            val = selectEachValue;
        }
        return val;
    }

    public static String getUploadSelect(Context c)
    {
    	// Read from SharedPreferences with selectEachValue as the default, so an unset key behaves
    	// like "select each time".
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return selectEachValue;
    	}
        /* defaultをselectEachValueにする */
        return sp.getString(uploadSelectPref, selectEachValue);
    }

    public static void initSettingsData(Context c) {
        // Loads the rating level through PinCodeRatingPreferences. The fragment separately adds
        // that helper's entries to the screen.
        PinCodeRatingPreferences.loadRatingLevel(c);
    }

    public static Boolean isAutoSelectRes(Context c)
    {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return true;
    	}
    	// An unset key defaults to autoValue, so this returns true. Any other stored string
    	// returns false.
    	String value = sp.getString(autoSelectResPref, autoValue);
    	if(value.equals(autoValue) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    public static boolean isConfirmLrDisplay(Context c) {
    	// Uses the context's default SharedPreferences rather than getPreferences. setConfirmLr
    	// writes to that same default store, so the pair stays consistent.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	String value = sp.getString(confirmLrPref, displayValue);
    	if(value.equals(displayValue)) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    public static boolean isDmsPackageInstalled(Context c) {
    	// True exactly when getApplicationInfo finds the DMS package. A NameNotFoundException
    	// leaves dmsInfo null and yields false.
    	PackageManager pm = c.getPackageManager();
    	ApplicationInfo dmsInfo = null;
    	try {
    		dmsInfo = pm.getApplicationInfo(DmsConstants.dmsPackage, PackageManager.GET_META_DATA);
    	}
    	catch(PackageManager.NameNotFoundException ne) {};
    	if(dmsInfo == null) {
    		return false;
    	}
    	return true;
    }

    public static boolean isIgnoreDlnaMode(Context c) {
    	// Defaults to true. The fragment removes this checkbox from the screen unless
    	// showIgnoreDlnaPref is set, so the default usually applies.
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return true;
    	}
    	boolean spValue = sp.getBoolean(ignoreDlnaModePref, true);
    	return spValue;
    }
    public static boolean isGetThumbnails(Context c) {
    	// Defaults to true when the thumbnail checkbox has never been changed.
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return true;
    	}
    	boolean spValue = sp.getBoolean(getThumbnailsPref, true);
    	return spValue;
    }
    public static Boolean isRemoteHighRes(Context c)
    {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return false;
    	}
    	// Example: stored "remote_medium" gives false here and true from isRemoteMediumRes. Stored
    	// "remote_low", or nothing stored, gives false from both.
    	String value = sp.getString(remoteSelectResStylePref, remoteLowDefault);
    	if(value.equals(remoteHighValue) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    public static Boolean isRemoteMediumRes(Context c)
    {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return false;
    	}
    	// Matches only remoteMediumValue, and the default "remote_low" never matches.
    	String value = sp.getString(remoteSelectResStylePref, remoteLowDefault);
    	if(value.equals(remoteMediumValue) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    public static Boolean isHighRes(Context c)
    {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return true;
    	}
    	// With nothing stored, the default "high" makes this true and isOriginalRes false. With
    	// "original" stored, the results are reversed.
    	String value = sp.getString(selectResStylePref, highStyleValue);
    	if(value.equals(highStyleValue) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    public static Boolean isOriginalRes(Context c)
    {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return false;
    	}
    	// Uses the same "high" default as isHighRes, so the two never both return true for one
    	// stored value.
    	String value = sp.getString(selectResStylePref, highStyleValue);
    	if(value.equals(originalValue) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }

    public static boolean isResumePlay(Context c) {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return true;
    	}
    	// Resume playback defaults to on when the checkbox has never been changed.
    	boolean spValue = sp.getBoolean(resumePlayPref, true);
    	return spValue;
    }

    public static boolean isLocalPlayer(Context c) {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return true;
    	}
    	// True when the key is unset or holds "local". After fixPlayerSettingRemote this returns
    	// false.
    	String value = sp.getString(targetPlayerPref, localValue);
    	if(value.equals(localValue) ) {
    		return true;
    	}
    	else {
    		return false;
    	}
    }
    /* setter */
    public static Boolean setAutoSelectRes(Context c, String checked)
    {
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		return false;
    	}
    	SharedPreferences.Editor editor = sp.edit();
    	// Either branch stores checked unchanged. The Boolean result is commit()'s success, or
    	// false when no preferences could be opened.
    	if(autoValue.equals(checked)) {
    		editor.putString(autoSelectResPref, checked);
    	}
    	else {
    		editor.putString(autoSelectResPref, checked);
    	}
    	return editor.commit();
    }

    public static Boolean setConfirmLr(Context c, String checked)
    {
    	// Writes to the default SharedPreferences, the same store isConfirmLrDisplay reads, and
    	// returns commit()'s result.
    	SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(c);
    	SharedPreferences.Editor editor = sp.edit();
		editor.putString(confirmLrPref, checked);
    	return editor.commit();
    }

    public static void selectDmr(Context c, String udn)
    {
    	// Switches the target selection to preselect before storing the UDN under "LAST_DMR". On
    	// its next resume, the fragment therefore enables the DMR entry and shows this device's
    	// friendly name.
    	setTargetSelect(c, SettingsActivity.preselectValue);
    	DmpProviderHelper.saveUdnForName(c.getContentResolver(), "LAST_DMR", udn);
    }

    /**
     * 最後にremote / local のどちらで接続したかを指定する。
     * @param c
     * @param isRemote remoteの場合はtrue
     */
    public static void setLastConnectionIsRemote(Context c, boolean isRemote) {
    	// Logs an error and stores nothing if the preference file cannot be opened. Otherwise it
    	// commits synchronously for isLastConnectionRemote.
    	SharedPreferences sp = getPreferences(c);
    	if(sp == null) {
    		Log.e("SettingActivity", "setLastConnectionIsRemote:no preference");
    		return;
    	}
    	SharedPreferences.Editor editor = sp.edit();
		editor.putBoolean(lastConnectionRemotePref, isRemote);
    	editor.commit();
    }
    /** {@inheritDoc} */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Replaces whatever occupies the content view with a new fragment. On recreation, the
        // fragment restored by the framework is swapped for a fresh one that rebuilds itself from
        // stored values.
        getFragmentManager().beginTransaction().replace(android.R.id.content, new SettingsPreferenceFragment()).commit();
    }

    /**
     * Settings Setting Preference Fragment を表示するPreferenceフラグメント
     *
     */
    public static class SettingsPreferenceFragment extends PreferenceFragment {
    	/**
    	 * ローカルDMSのキー
    	 */
    	public static final String localDmsKey ="LOCALDMS";

        /**
         * trueの場合、onResumeでDiGA転送設定のSummaryを更新する
         */
        private static boolean digaTargetRefresh = true;

        /**
         * {@link SettingsActivity#ignoreDlnaModePref} を表示する場合は、trueにする
         */
        private static boolean showIgnoreDlnaPref = false;


        /**
         * Keys in the provider that the reset-message dialog sets to the string "false", so the
         * matching prompts can be shown again.
         */
        private static final String doNotShowWelcomeKey = "DoNotShowWelcomeMessage";
    	private static final String doNotShowDataUsageMenuKey = "DoNotShowDataUsageMsgDialogMenu";
    	private static final String doNotShowDataUsagePlayKey = "DoNotShowDataUsageMsgDialogPlay";
    	private static final String doNotShowNextDmsKey = "do_not_show_next_dms";

        /**
         * Request codes that onActivityResult uses to route results. Each must stay distinct.
         */
        private static final int requestUploadDms = 1;
        private static final int requestResetMessage = 2;
        private static final int requestDigaTarget = 3;

        /**
         * DigaTargetListActivity から返されるUDNのキー
         */
        public static final String digaTargetExtra = "digatarget";
        
        /**
         * Filled in onCreate from the inflated XML. remoteSelectResList and confirmLrList stay
         * null when remote access is unavailable, which is why several update methods check for
         * null first.
         */
        private ListPreference targetPlayerList;
        private ListPreference autoSelectResList;
        private ListPreference selectResStyleList;
        private ListPreference remoteSelectResList;
        private ListPreference bufferingSizeList;
        private ListPreference targetSelectList;
        private ListPreference uploadSelectList;
        private Preference dmrPref;
        private Preference uploadDmsPref;
        private CheckBoxPreference getThumbnailsCheck;
        private CheckBoxPreference ignoreDlnaCheck;
        private CheckBoxPreference resumePlayCheck;
        private ListPreference confirmLrList;
        private Preference digaTargetPreference;
        private Preference digaTermPreference;

        /**
         * Created at the end of onCreate. It adds the rating-related entries to this fragment.
         */
        private PinCodeRatingPreferences deviceHelper = null;

    	/**
    	 * Null until the bind from onCreate completes asynchronously, and again after a
    	 * disconnect. getDmsUdn checks it before calling.
    	 */
    	private IDmsService dmsService = null;

    	private ServiceConnection dmsConnection = new ServiceConnection() {

    		@Override
    		public void onServiceConnected(ComponentName name, IBinder service) {
    			// Wraps the binder in the AIDL proxy. Calls through it can throw RemoteException.
    			dmsService = IDmsService.Stub.asInterface(service);
    		}

    		@Override
    		public void onServiceDisconnected(ComponentName name) {
    			dmsService = null;
    		}
    	};

        /**
         * システムバーのInsetsをpaddingに反映する
         */
        private static WindowInsets applyWindowInsets(View v, WindowInsets insets){
            // From API level 30, pads the view by the system bar insets. Older levels use the
            // system window inset getters. The insets are returned unconsumed, so child views
            // still receive them.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                Insets barInsets = insets.getInsets(WindowInsets.Type.systemBars());
                v.setPadding(barInsets.left, barInsets.top, barInsets.right, barInsets.bottom);
            } else {
                v.setPadding(insets.getSystemWindowInsetLeft(),
                        insets.getSystemWindowInsetTop(),
                        insets.getSystemWindowInsetRight(),
                        insets.getSystemWindowInsetBottom());
            }
            return insets;
        }


        private void updateAutoSelectResSummary(String selection) {
            if(autoSelectResList == null) {
                return;
            }
            // values and entries are parallel arrays, and the selection's index in values picks
            // the label to show. Example: if the selection is the second value, the second entry
            // becomes the summary. A selection missing from values gives index -1, and get(-1)
            // throws.
            List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.auto_select_res_values));
            List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.auto_select_res_entries));
            autoSelectResList.setSummary(entry.get(value.indexOf(selection)));
        }

        private void updateConfirmLrSummary(String selection) {
            if(confirmLrList == null) {
                return;
            }
            // The selection must be displayValue or doNotDisplayValue, as present in
            // confirm_lr_values. onCreate guarantees this by passing one of the two.
            List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.confirm_lr_values));
            List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.confirm_lr_entries));
            confirmLrList.setSummary(entry.get(value.indexOf(selection)));
        }
        /**
    	 * DiGA転送設定のSummaryを更新する
    	 */
    	private void updateDigaTargetSummary() {
    		// The term summary is refreshed first, from DigaTermPreferenceDialog's stored setting,
    		// whether or not a target exists.
    		String udn = DmpProviderHelper.getUdnByName(getActivity().getContentResolver(), "DIGA_TARGET");
    		updateDigaTermSummary(DigaTermPreferenceDialog.getDigaTermSetting(this.getActivity()));
    		// A missing UDN, and a UDN for which DmpHelper returns no friendly name, both show
    		// "not set" and disable the term entry.
    		if (udn == null) {
    			digaTargetPreference.setSummary(AppResources.string.diga_target_not_set);
    			digaTermPreference.setEnabled(false);

    		} else {
    			String friendlyName = DmpHelper.getFriendlyName(udn);

    			if(friendlyName == null) {
    				digaTargetPreference.setSummary(AppResources.string.diga_target_not_set);
    				digaTermPreference.setEnabled(false);
    			}
    			else {
    				digaTargetPreference.setSummary(friendlyName);
    				digaTermPreference.setEnabled(true);
    			}
    		}
    	}

        private void updateTargetPlayerSummary(String selection) {
            // Has no null check. It relies on targetPlayerList being assigned in onCreate before
            // the first onResume or change event.
            List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.target_player_values));
            List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.target_player_entries));
            targetPlayerList.setSummary(entry.get(value.indexOf(selection)));
        }

        private void updateRemoteSelectResSummary(String selection) {
            if(remoteSelectResList == null) {
                return;
            }
            List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.remote_select_res_values));
            List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.remote_select_res_entries));
            remoteSelectResList.setSummary(entry.get(value.indexOf(selection)));
        }

        private void updateBufferingSizeSummary(String selection) {
            if(bufferingSizeList == null) {
                return;
            }
            List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.buffering_size_values));
            List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.buffering_size_entries));
            bufferingSizeList.setSummary(entry.get(value.indexOf(selection)));
        }

        private void updateSelectResStyleSummary(String selection) {
            if(selectResStyleList == null) {
                return;
            }
            List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.select_res_style_values));
            List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.select_res_style_entries));
            selectResStyleList.setSummary(entry.get(value.indexOf(selection)));
        }

        private void updateTargetSelectSummary(String selection) {
            List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.target_select_values));
            List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.target_select_entries));
            // Besides updating the summary, this persists the selection to the provider. Called
            // from onResume with the default, it writes "selecteach" when nothing had been stored
            // yet.
            DmpProviderHelper.saveSettingValue(getActivity().getContentResolver(), targetSelectPref, selection);
            selection = entry.get(value.indexOf(selection));
            targetSelectList.setSummary(selection);
        }

        private void updateUploadSelectSummary(String selection) {

        	// A null selection updates uploadDmsPref's summary, not the list's. The upload change
        	// listener calls it with null after clearing "UPLOAD_DMS".
        	if(selection == null) {
            	uploadDmsPref.setSummary(AppResources.string.upload_dms_not_set);
            }
            else {
                List<String> value = Arrays.asList(getResources().getStringArray(AppResources.array.upload_select_values));
                List<String> entry = Arrays.asList(getResources().getStringArray(AppResources.array.upload_select_entries));
                uploadSelectList.setSummary(entry.get(value.indexOf(selection)));
            }
        }

        private void updateLastDmrSummary(String udn) {
            // A null UDN, or one without a friendly name, shows the "not set" text. Otherwise it
            // shows the device's friendly name.
            if(udn == null) {
            	dmrPref.setSummary(AppResources.string.dmr_not_set);
            	return;
            }
            else {
            	String name = DmpHelper.getFriendlyName(udn);
                if(name == null) {
                	dmrPref.setSummary(AppResources.string.dmr_not_set);
                }
                else {
                	dmrPref.setSummary(name);
                }
            }
        }

    	private String getAutoSelectRes() {
    		// Fragment-side readers that use the same defaults as the static getters, so summaries
    		// agree with what other code sees.
    		SharedPreferences sp = getPreferences(getActivity());
    		if(sp == null) {
    			return autoValue;
    		}
    		String spValue = sp.getString(autoSelectResPref, autoValue);
    		return spValue;
    	}

        private String getTargetPlayer() {
            SharedPreferences sp = getPreferences(getActivity());
        	if(sp == null) {
        		return localValue;
        	}
        	String spValue = sp.getString(targetPlayerPref, localValue);
        	return spValue;
        }

        /**
         * Returns null when the service is not bound, or when the remote call fails and its stack
         * trace is printed.
         */
        private String getDmsUdn() {
        	String udn = null;
        	try {
        		if(dmsService != null) {
                	udn = dmsService.getUdn();
        		}
    		} catch (RemoteException e) {
    			e.printStackTrace();
    		}
        	return udn;
        }

        private String getRemoteSelectResStyle()
        {
        	SharedPreferences sp = getPreferences(getActivity());
        	if(sp == null) {
        		return remoteLowDefault;
        	}
        	String spValue = sp.getString(remoteSelectResStylePref, remoteLowDefault);
        	return spValue;
        }
        private String getSelectResStyle()
        {
        	SharedPreferences sp = getPreferences(getActivity());
        	if(sp == null) {
        		return highStyleValue;
        	}
        	String spValue = sp.getString(selectResStylePref, highStyleValue);
            return spValue;
        }

    	private void updateActivationSummary() {
    		// Only the status entry's summary changes, based on isActivated().
    		PreferenceGroup pref = (PreferenceGroup) findPreference(activationPref);
    		Preference check = (Preference) findPreference(activationCheckPref);
    		if(isActivated()) {
    			check.setSummary(AppResources.string.activated);
    		}
    		else {
    			check.setSummary(AppResources.string.not_activated);
    		}
    	}

    	private void setupDigaPreferences() {
    		@SuppressWarnings("unused")
    		PreferenceGroup group = (PreferenceGroup) findPreference(SettingsActivity.digaTransferredPref);
    		Preference targetPref = findPreference(SettingsActivity.digaTargetPref);
    		Preference termPref = findPreference(SettingsActivity.digaTermPref);

    		// Looks up the literal keys that equal digaTargetPref and digaTermPref, and keeps the
    		// results in fields for updateDigaTargetSummary.
    		digaTargetPreference = findPreference("prefrence_diga_target");
    		digaTargetPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				Intent intent = new Intent(getActivity(), DigaTargetListActivity.class);
    				// The chosen UDN comes back through onActivityResult under requestDigaTarget.
    				startActivityForResult(intent, requestDigaTarget);
    				return true;
    			}
    		});
    		digaTermPreference = findPreference("prefrence_diga_term");
    		digaTermPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				// Passes this fragment so the term dialog can work with it.
    				DigaTermPreferenceDialog.showDigaTermDialog(SettingsPreferenceFragment.this);
    				return true;
    			}
    		});
    		// Sets the initial target and term summaries. onResume repeats this while
    		// digaTargetRefresh is true.
    		updateDigaTargetSummary();
    	}

    	private void setupDownloadPreferences() {

    		PreferenceGroup group = (PreferenceGroup) findPreference("preference_download");
    		Preference downloadDir = findPreference("preference_download_dir");
    		// Two selectors, for secure contents and for downloads. Their label counts decide
    		// whether a directory choice is worth showing.
    		StorageSelector secureStorage = StoragePaths.getSecureContentsStorages(this.getActivity());
    		StorageSelector downloadStorage = StoragePaths.getDownloadStorages(this.getActivity());
    		// When neither selector offers more than one label, there is nothing to choose. The
    		// directory entry and then the whole download group are removed from the screen.
    		if(secureStorage.getLabels().size() <= 1 && downloadStorage.getLabels().size() <= 1) {
    			group.removePreference(downloadDir);
        		PreferenceScreen root = (PreferenceScreen) findPreference(SettingsActivity.rootPref);
        		Preference downloadPref = findPreference("preference_download");
        		root.removePreference(downloadPref);
    		}
    		downloadDir.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
    			@Override
    			public boolean onPreferenceClick(Preference preference) {
    				Intent intent = new Intent(SettingsPreferenceFragment.this.getActivity(), DownloadDirSettingActivity.class);
    				startActivity(intent);
    				return true;
    			}
    		});
    		CheckBoxPreference priorityToLowDefinition = (CheckBoxPreference) findPreference("preference_set_high_priority_to_low_definition");
    		priorityToLowDefinition.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) {
					// Mirrors each change of this checkbox into the provider as the string "true"
					// or "false", from arg1.toString().
					DmpProviderHelper.saveSettingValue(getActivity().getContentResolver(), "preference_set_high_priority_to_low_definition", arg1.toString());
					return true;
				}
    		});
    	}

    	private void setupRemoteResPreferences() {
    		// Without the remote-access service, the remote resolution list is removed and
    		// remoteSelectResList stays null. Otherwise the list is kept and its summary follows
    		// changes.
    		if(!isRemoteAccessAvailable(getActivity())) {
        		PreferenceGroup pg = (PreferenceGroup) findPreference(recPlaybackSettingPref);
        		pg.removePreference(findPreference(remoteSelectResStylePref));
    		}
    		else{
    			remoteSelectResList = (ListPreference) findPreference(remoteSelectResStylePref);
		        remoteSelectResList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

					@Override
					public boolean onPreferenceChange(Preference arg0, Object arg1) {
		    			String selection = arg1.toString();
		    	        updateRemoteSelectResSummary(selection);
						return true;
					}
				});
    		}
    	}

        /**
         * Check is activated
         * @return result
         */
        private boolean isActivated() {
        	// Treats a result of 3 or 1 as activated. Every other return value counts as not
        	// activated.
        	int result = EnvironmentUtil.copyDeviceKeyFromOtherCMWork(getActivity(), EnvironmentUtil.ACTIVATE_DATA_HOME.DMP);
        	if(result == 3 || result == 1) {
        		return true;
        	}
        	return false;
        }

    	public void updateDigaTermSummary(String value) {
    		// The value must appear in diga_term_values, or the index lookup fails as in the other
    		// summary updaters.
    		List<String> selections = Arrays.asList(getResources().getStringArray(AppResources.array.diga_term_values));
    		List<String> titles = Arrays.asList(getResources().getStringArray(AppResources.array.diga_term_entries));

    		digaTermPreference.setSummary(titles.get(selections.indexOf(value)));

    	}

    	@Override
    	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    		// Saves the upload DMS only on RESULT_OK with extras holding a non-null "uploadDms"
    		// string. onResume runs after this callback and shows the new friendly name.
    		if(requestCode == requestUploadDms && resultCode == RESULT_OK && data != null) {
    			Bundle bundle = data.getExtras();
    			if(bundle == null) return;
    			String udn = bundle.getString("uploadDms");
    			if(udn == null) return;
    			DmpProviderHelper.saveUdnForName(getActivity().getContentResolver(), "UPLOAD_DMS", udn);
    		} else if(requestCode == requestResetMessage) {
    			// Shows the activated or not-activated message according to resultCode, with an OK
    			// button that cancels the dialog.
    			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    			builder.setMessage(resultCode == RESULT_OK ? AppResources.string.activated : AppResources.string.not_activated);
    			builder.setNegativeButton(AppResources.string.ok, new DialogInterface.OnClickListener() {

    				@Override
    				public void onClick(DialogInterface dialog, int which) {
    					dialog.cancel();
    				}
    			});
    			AlertDialog dlg = builder.create();
    			dlg.show();
    		} else if(requestCode == requestDigaTarget && resultCode == RESULT_OK && data != null) {
    			// Stores the returned UDN under "DIGA_TARGET". The following onResume refreshes
    			// the target and term summaries.
    			Bundle bundle = data.getExtras();
    			if(bundle == null) return;
    			String udn = bundle.getString(digaTargetExtra);
    			if (udn == null) return;
    			DmpProviderHelper.saveUdnForName(getActivity().getContentResolver(), "DIGA_TARGET", udn);
    		}
    		// Always forwarded to the superclass after local handling, including for unhandled
    		// request codes.
    		super.onActivityResult(requestCode, resultCode, data);
    	}
        /** {@inheritDoc} */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            // After the superclass call, binds to the DMS service with BIND_AUTO_CREATE. The
            // binding completes later, so dmsService may still be null when the screen first
            // appears.
            super.onCreate(savedInstanceState);

            /* DMSとのサービス接続 */
    		getActivity().bindService(
    				new Intent().setClassName(DmsConstants.dmsPackage, "com.belrobex.dixim.android.dms.DmsService"),
    				dmsConnection,
    				Context.BIND_AUTO_CREATE);

            // Must come before addPreferencesFromResource so the inflated entries read and write
            // the same file as the static getPreferences.
            getPreferenceManager().setSharedPreferencesName(DmpConstants.preferencePrefix + "_preferences");
            addPreferencesFromResource(AppResources.xml.settings);

            setupDownloadPreferences();
            updateActivationSummary();

            setupDigaPreferences();

			// The secure-download group is removed from the root screen unconditionally.
			PreferenceGroup group = (PreferenceGroup) findPreference(SettingsActivity.secureDownloadPref);
            PreferenceScreen root = (PreferenceScreen) findPreference("root");
            root.removePreference(group);

            targetPlayerList = (ListPreference)findPreference("prefrence_target_player");
            // Disabled once fixPlayerSettingRemote has run in this process, so the forced remote
            // choice cannot be changed here.
            targetPlayerList.setEnabled(!SettingsActivity.playerSettingFixed);
            dmrPref = findPreference("prefrence_target_dmr");

            targetPlayerList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

				@Override
				public boolean onPreferenceChange(Preference arg0, Object arg1) {
	    			String value = arg1.toString();
	    	        updateTargetPlayerSummary(value);
					return true;
				}
			});

            // Returning false lets the list dialog open as usual, while the tap is also reported
            // to DeveloperModeUtil as the first step of its sequence.
            targetPlayerList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            DeveloperModeUtil.onFirstTap();
                            return false;
                        }
                    }
            );

            targetSelectList = (ListPreference)findPreference("prefrence_target_select");
            // The initial value comes from the provider, not from the list's own persisted value.
            // An empty or missing value falls back to selectEachValue.
            String selection = getTargetSelect(this.getActivity());

            if(selection == null || selection.equals("")) {
                selection = selectEachValue;
            }
            targetSelectList.setValue(selection);
            targetSelectList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    String selection = arg1.toString();
                    updateTargetSelectSummary(selection);
                    // Choosing selectEachValue clears the stored "LAST_DMR" and its summary. The
                    // DMR entry is then enabled only for other choices such as preselect.
                    if(selection.equals(selectEachValue)) {
                    	DmpProviderHelper.saveUdnForName(getActivity().getContentResolver(), "LAST_DMR", null);
                        updateLastDmrSummary(null);
                    }
                    dmrPref.setEnabled(!selection.equals(selectEachValue));
                    return true;
                }
            });


            targetSelectList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Second step of the developer tap sequence. Developer entries are
                            // refreshed only when the unlock attempt succeeds, and false always
                            // lets the list open.
                            DeveloperModeUtil.onSecondTap();
                            if (!DeveloperModeUtil.tryUnlockDeveloperMode(getActivity())) {
                                return false;
                            }
                            DeveloperModeUtil.refreshDeveloperPreferences(SettingsPreferenceFragment.this);
                            return false;
                        }
                    }
            );

            dmrPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					// Started without a result, with "save_dmr" set to true. onResume re-reads
					// "LAST_DMR" to show whatever device was chosen.
					Intent intent = new Intent(getActivity(), DmrListActivity.class).putExtra("save_dmr", true);
			        startActivity(intent);
					return true;
				}
            });

            autoSelectResList = (ListPreference)findPreference("prefrence_auto_select_res");
            autoSelectResList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
    			@Override
    			public boolean onPreferenceChange(Preference arg0, Object arg1) {
					String selection = arg1.toString();
					updateAutoSelectResSummary(selection);

    				// Both resolution style lists are enabled only when "auto" is chosen. The
    				// remote list may be null when remote access is unavailable.
    				boolean auto = selection.equals(autoSelectValue);
    				if(selectResStyleList != null) {
    					selectResStyleList.setEnabled(auto);
    				}
    				if(remoteSelectResList != null) {
    					remoteSelectResList.setEnabled(auto);
    				}
    				return true;
    			}
    		});
            autoSelectResList.setOnPreferenceClickListener(
                    new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            // Advances the developer tap sequence and still lets the list open.
                            DeveloperModeUtil.advanceStage();
                            return false;
                        }
                    }
            );

            selectResStyleList = (ListPreference)findPreference("prefrence_select_res_style");
            selectResStyleList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

    			@Override
    			public boolean onPreferenceChange(Preference arg0, Object arg1) {
    				String selection = arg1.toString();
    		        updateSelectResStyleSummary(selection);
    				return true;
    			}
    		});

            // Assigns remoteSelectResList only when remote access is available. Earlier listeners
            // check it for null each time they run.
            setupRemoteResPreferences();

            bufferingSizeList = (ListPreference)findPreference("prefrence_select_buffering_size");
            bufferingSizeList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

    			@Override
    			public boolean onPreferenceChange(Preference arg0, Object arg1) {
    				String selection = arg1.toString();
    				updateBufferingSizeSummary(selection);
    				return true;
    			}
    		});

            uploadSelectList = (ListPreference)findPreference("prefrence_upload_select");

            // Reuses selection for the upload list, taking its initial value from
            // SharedPreferences with a default of selectEachValue.
            selection = getUploadSelect(this.getActivity());
            uploadSelectList.setValue(selection);

            uploadSelectList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

    			@Override
    			public boolean onPreferenceChange(Preference arg0, Object arg1) {
    				String selection = arg1.toString();
    		        updateUploadSelectSummary(selection);
                    // Choosing selectEachValue clears the stored "UPLOAD_DMS" and resets the
                    // entry's summary. The upload DMS entry is enabled only for other choices.
                    if(selection.equals(selectEachValue)) {
                    	DmpProviderHelper.saveUdnForName(getActivity().getContentResolver(), "UPLOAD_DMS", null);
                        updateUploadSelectSummary(null);
                    }
                    uploadDmsPref.setEnabled(!selection.equals(selectEachValue));
    				return true;
    			}
    		});

            // Assigned after the listener above is registered. That listener runs only on a user
            // change, by which time this field is set.
            uploadDmsPref = findPreference("prefrence_upload_target_dms");
            uploadDmsPref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference arg0) {
					Intent intent = new Intent(getActivity(), UploadDmsListActivity.class);
					// Passes the bound DMS service's UDN under localDmsKey, so the chooser can
					// identify the local server. It is omitted when the service is unbound.
					String udn = getDmsUdn();
					if(udn != null) {
						intent.putExtra(localDmsKey, udn);
					}
					startActivityForResult(intent, requestUploadDms);
					return true;
				}
            });

			// Initial summary: the stored upload DMS's friendly name, or "not set" when there is
			// no UDN or no known name.
			String udn = DmpProviderHelper.getUdnByName(getActivity().getContentResolver(), "UPLOAD_DMS");
			String name = null;
			if(udn != null) {
				name = DmpHelper.getFriendlyName(udn);
			}
			if(name == null) {
				uploadDmsPref.setSummary(AppResources.string.upload_dms_not_set);
			}
			else {
				uploadDmsPref.setSummary(name);
			}

            getThumbnailsCheck = (CheckBoxPreference) findPreference("preference_other_get_thumbnails");
            // Change listeners returning true accept every change and let the checkbox persist it.
            getThumbnailsCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    return true;
                }
            });
            ignoreDlnaCheck = (CheckBoxPreference) findPreference("preference_other_ignore_dlna_mode");
            // showIgnoreDlnaPref starts false and nothing in this class sets it, so the checkbox
            // is removed from the "other" category.
            if(showIgnoreDlnaPref) {
                ignoreDlnaCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object arg1) {
                        return true;
                    }
                });
            }
            else {
                PreferenceCategory prefCategory = (PreferenceCategory) findPreference(otherCategoryPref);
                prefCategory.removePreference(ignoreDlnaCheck);
            }

            if(isRemoteAccessAvailable(getActivity())) {
                confirmLrList = (ListPreference) findPreference(confirmLrPref);
                // Reduces the stored value to displayValue or doNotDisplayValue, shows it, and
                // writes it back. Example: with nothing stored, "display" is both shown and saved.
                updateConfirmLrSummary(isConfirmLrDisplay(getActivity()) ? displayValue : doNotDisplayValue);
                setConfirmLr(getActivity(),isConfirmLrDisplay(getActivity()) ? displayValue : doNotDisplayValue);
                confirmLrList.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                    @Override
                    public boolean onPreferenceChange(Preference arg0, Object arg1) {
                        String selection = arg1.toString();
                        updateConfirmLrSummary(selection);
                        return true;
                    }
                });
            }
            else {
                PreferenceGroup prefGroup = (PreferenceGroup) findPreference(otherPref);
                // Without remote access, the confirmation list is removed and confirmLrList stays
                // null.
                prefGroup.removePreference(findPreference(confirmLrPref));
            }

            resumePlayCheck = (CheckBoxPreference) findPreference("preference_other_resume_play");
            resumePlayCheck.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {

                @Override
                public boolean onPreferenceChange(Preference arg0, Object arg1) {
                    return true;
                }
            });
            /*
             * DMS設定
             */
            if(isDmsPackageInstalled(getActivity())) {
                Preference pref = (Preference) findPreference(SettingsActivity.dmsSettingPref);
            	// Requests notification permissions through the hosting SettingsActivity, so this
            	// fragment must be hosted by that activity for the cast to hold.
            	pref.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {

                    @Override
                    public boolean onPreferenceClick(Preference arg0) {

                        ((SettingsActivity) getActivity())
                                .checkMultiPermissionsAndRequest(
                                        PermissionRequests.notificationPermissions(),
                                        new PermissionManager.RequestPermissionCallback() {
                                    @Override
                                    public void granted() {
                                        // On grant, launches the DMS app's activity with a MAIN
                                        // action and "isAutostartEnabled" set to true. On denial,
                                        // nothing happens.
                                        Intent intent = new Intent("android.intent.action.MAIN").setClassName(
                                                DmsConstants.dmsPackage,
                                                "com.belrobex.dixim.android.dms.DmsActivity");
                                        intent.putExtra("isAutostartEnabled", true);
                                        startActivity(intent);
                                    }
                                    @Override
                                    public void denied() {
                                        //  do nothing
                                    }
                                });
                        return true;
                    }

				});
            }
            else {
            	// Without the DMS package, the whole DMS category is removed from the root screen.
            	Preference pref = (Preference) findPreference(SettingsActivity.dmsSettingCategoryPref);
            	root.removePreference(pref);
            }

            Preference resetMessagePreference = (Preference) findPreference(SettingsActivity.resetMessagePref);
            resetMessagePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// Asks for confirmation first. Cancel passes no listener and only dismisses
					// the dialog.
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    		builder.setTitle(AppResources.string.reset_message_title)
		    				.setCancelable(true)
		    				.setMessage(AppResources.string.reset_message_confirm)
		    				.setNegativeButton(AppResources.string.cancel, null)
		    				.setPositiveButton(AppResources.string.ok, new DialogInterface.OnClickListener() {
		    					@Override
		    					public void onClick(DialogInterface arg0, int arg1) {
		    						// Resets all four do-not-show flags in the provider to
		    						// "false", then confirms with a short toast.
		    						DmpProviderHelper.saveSettingValue(getActivity().getContentResolver(), doNotShowWelcomeKey, String.valueOf(false));
		    						DmpProviderHelper.saveSettingValue(getActivity().getContentResolver(), doNotShowDataUsageMenuKey, String.valueOf(false));
		    						DmpProviderHelper.saveSettingValue(getActivity().getContentResolver(), doNotShowDataUsagePlayKey, String.valueOf(false));
		    						DmpProviderHelper.saveSettingValue(getActivity().getContentResolver(), doNotShowNextDmsKey, String.valueOf(false));
		    						Toast.makeText(getActivity(), AppResources.string.reset_message_done, Toast.LENGTH_SHORT).show();
		    					}
		    				}).show();
					return true;
				}
			});
            // Adds the rating entries after the XML has been inflated, then refreshes the
            // developer entries against the finished screen.
            deviceHelper = new PinCodeRatingPreferences();
            deviceHelper.addPreferences(this);
            DeveloperModeUtil.refreshDeveloperPreferences(this);
        }

        /** {@inheritDoc} */
    	@Override
    	public void onDestroy() {
    		// Releases the binding made in onCreate. A single bind and a single unbind keep the
    		// service connection balanced.
    		getActivity().unbindService(dmsConnection);
    		super.onDestroy();
    	}

        /** {@inheritDoc} */
    	@Override
    	public void onPause() {
            super.onPause();
            // Reads developer option state when the screen is paused, so changes made on this
            // screen are taken up.
            DeveloperOption.readPreferenceState(this.getActivity());
        }

        /** {@inheritDoc} */
    	@Override
    	public void onResume() {
            super.onResume();
            // Rebuilds every summary from stored values, because child activities started from
            // this screen may have changed them while it was paused.
            updateTargetPlayerSummary(getTargetPlayer());
            String udn = DmpProviderHelper.getUdnByName(getActivity().getContentResolver(), "LAST_DMR");
            updateLastDmrSummary(udn);
            updateAutoSelectResSummary(getAutoSelectRes());
            updateSelectResStyleSummary(getSelectResStyle());
            if(selectResStyleList != null) {
                // Style lists are enabled only while auto selection is on, matching the rule in
                // the auto-select change listener.
                selectResStyleList.setEnabled(isAutoSelectRes(getActivity()));
            }
            if(remoteSelectResList != null) {
                updateRemoteSelectResSummary(getRemoteSelectResStyle());
                remoteSelectResList.setEnabled(isAutoSelectRes(getActivity()));
            }
            updateBufferingSizeSummary(getBufferingSize(getActivity()));
            // Also writes the defaulted target selection back to the provider, as noted in
            // updateTargetSelectSummary.
            updateTargetSelectSummary(getTargetSelectOrDefault(getActivity()));
            updateUploadSelectSummary(getUploadSelect(getActivity()));
            dmrPref.setEnabled(!getTargetSelectOrDefault(getActivity()).equals(selectEachValue));
            uploadDmsPref.setEnabled(!getUploadSelect(getActivity()).equals(selectEachValue));

			String uploadUdn = DmpProviderHelper.getUdnByName(getActivity().getContentResolver(), "UPLOAD_DMS");
			// Unlike onCreate, an upload UDN without a friendly name leaves the existing summary
			// unchanged instead of showing "not set".
			if(uploadUdn == null) {
				uploadDmsPref.setSummary(AppResources.string.upload_dms_not_set);
			}
			else {
				String uploadName = DmpHelper.getFriendlyName(uploadUdn);
				if(uploadName != null) {
					uploadDmsPref.setSummary(uploadName);
				}
			}
			// digaTargetRefresh starts true and nothing in this class clears it, so the DiGA
			// summaries are refreshed on each resume.
			if(digaTargetRefresh) {
				updateDigaTargetSummary();
			}
            // Resets the developer tap challenge on each resume, so an interrupted tap sequence
            // must start over.
            DeveloperModeUtil.resetChallenge();
        }

        /** {@inheritDoc} */
        @Override
        public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            // From API level 35, lays content out behind the system bars and pads the fragment's
            // view by the bar insets through applyWindowInsets, so no entry is hidden.
            if (Build.VERSION.SDK_INT >= 35) {
                getActivity().getWindow().getDecorView().setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                view.setOnApplyWindowInsetsListener((v, insets) -> applyWindowInsets(v, insets));
            }
        }

    }

}
