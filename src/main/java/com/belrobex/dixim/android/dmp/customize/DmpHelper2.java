/*
 * Static helpers for installation checks, resource ordering, the browse property filter and
 * playlist request headers. They also provide the user agent and default objects such as the toast
 * callback and media controller. Settings are read from SettingsActivity and
 * PinCodeRatingPreferences. The class keeps no state besides its fixed boolean constants.
 */
package com.belrobex.dixim.android.dmp.customize;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.widget.Toast;

import com.belrobex.dixim.android.definitions.AppComponentNames;
import com.belrobex.dixim.android.definitions.SecurePlayerComponents;
import com.belrobex.dixim.android.dmp.AppResources;
import com.belrobex.dixim.android.dmp.DmpModeDidlObjectListActivity;
import com.belrobex.dixim.android.dmp.DmpProviderHelper;
import com.belrobex.dixim.android.dmp.MediaController;
import com.belrobex.dixim.android.dmp.PinCodeRatingPreferences;
import com.belrobex.dixim.android.dmp.SettingsActivity;
import com.belrobex.dixim.android.dmp.ViewLifecycleController;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.ResInfo;
import com.belrobex.dixim.android.util.customize.CustomLocalResInfoHighComparator;
import com.belrobex.dixim.android.util.customize.CustomLocalResInfoLowComparator;
import com.belrobex.dixim.android.util.customize.CustomRemoteResInfoHighComparator;
import com.belrobex.dixim.android.util.customize.CustomRemoteResInfoLowComparator;
import com.belrobex.dixim.android.util.customize.CustomRemoteResInfoMediumComparator;
import com.belrobex.dixim.android.util.customize.CustomResInfoDLNACIComparator;

import java.util.ArrayList;
import java.util.Comparator;

public class DmpHelper2 {

    public static final boolean FLAG_1 = true;
    public static final boolean FLAG_2 = false;
    public static final boolean FLAG_3 = true;
    public static final boolean FLAG_4 = true;
    public static final boolean FLAG_5 = true;
    public static final boolean FLAG_6 = true;
    public static final boolean FLAG_7 = true;
    public static final boolean FLAG_8 = true;
    public static final boolean FLAG_9 = true;
    public static final boolean FLAG_10 = false;
    public static final boolean FLAG_11 = false;
    public static final boolean FLAG_12 = true;
    public static final boolean FLAG_13 = true;

    /**
     * Returns true as soon as the PackageManager knows either the main app package or the secure
     * player package. NameNotFoundException from each lookup is swallowed, so only two misses give
     * false.
     */
    public static boolean isDmpAppInstalled(Context context) {
        PackageManager pm = context.getPackageManager();

        try {
            // アプリの情報を取得して、見つかった時点でインストール済みと判断する
            pm.getApplicationInfo(AppComponentNames.appPackage, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        // 見つからない場合は別のパッケージを確認する
        try {
            pm.getApplicationInfo(SecurePlayerComponents.appPackage, PackageManager.GET_META_DATA);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
        }

        return false;
    }

    /**
     * Picks the ordering used to choose among an item's resources from the quality settings,
     * checked in order. For a media server: high, then medium, else low. Otherwise: original (DLNA
     * CI comparator), then high, else low.
     */
    public static Comparator<ResInfo> createResInfoComparator(Context context, boolean isMediaServer) {
        if (isMediaServer) {
            return SettingsActivity.isRemoteHighRes(context) ? new CustomRemoteResInfoHighComparator()
                    : SettingsActivity.isRemoteMediumRes(context) ? new CustomRemoteResInfoMediumComparator()
                    : new CustomRemoteResInfoLowComparator();
        } else {
            return SettingsActivity.isOriginalRes(context) ? new CustomResInfoDLNACIComparator()
                    : SettingsActivity.isHighRes(context) ? new CustomLocalResInfoHighComparator()
                    : new CustomLocalResInfoLowComparator();
        }
    }

    /**
     * Builds the comma-separated list of properties requested when browsing, covering the rating,
     * the pxn resource attributes and the scheduled times.
     */
    public static String getRequestedFilter() {
        String filter = new StringBuilder()
                .append("upnp:rating")
                .append(",res@pxn:NaviList")
                .append(",res@pxn:StreamPort")
                .append(",res@pxn:ChapterList")
                .append(",res@pxn:ResumePoint")
                .append(",res@pxn:EasyTransfer")
                .append(",res@pxn:CopyCount")
                .append(",res@pxn:VgaContentVideoBitrate")
                .append(",res@pxn:VgaContentProtocolInfo")
                .append(",res@pxn:VgaContentDuration")
                .append(",res@pxn:VgaContentCleartextSize")
                .append(",res@pxn:VgaContentUri")
                .append(",res@pxn:HDResCount")
                .append(",res@pxn:HDContentVideoBitrate")
                .append(",res@pxn:HDContentProtocolInfo")
                .append(",res@pxn:HDContentUri")
                .append(",res@pxn:MP4ContentVideoBitrate")
                .append(",upnp:scheduledStartTime")
                .append(",upnp:scheduledEndTime")
                .toString();

        filter += ",pxn:ippltvEnable";

        // The list is never empty at this point, so a leading comma is always added. The result
        // starts ",upnp:rating,res@pxn:NaviList" and ends ",pxn:ippltvEnable,vli:playitemNum".
        if(!filter.equals("")) filter = "," + filter;

        filter += ",vli:playitemNum";

        return filter;
    }

    /**
     * Returns a new mutable list on each call. It is empty when the rating level is 0, otherwise
     * it holds the single header "X_JLABS_PLR:" with no value.
     */
    public static ArrayList<String> getPlayListHeaders(String directoryId) {
        ArrayList<String> headers = new ArrayList<String>();
        // OFF制御してる場合は付与しない
        if(PinCodeRatingPreferences.getRatingLevel() == 0) {
            return headers;
        }
        headers.add("X_JLABS_PLR:");
        return headers;
    }

    /**
     * Index 0 yields no header; any other value, including a negative one, yields the single
     * "X_JLABS_PLR:" header.
     */
    public static ArrayList<String> getPlayListHeadersForIndex(String directoryId, int index) {
        ArrayList<String> headers = new ArrayList<String>();
        // 0が渡された場合はheaderを無しにする
        if(index == 0) {
            return headers;
        }
        headers.add("X_JLABS_PLR:");
        return headers;
    }

    /**
     * Returns false for every input without reading its arguments.
     */
    public static boolean handleActivityResult(Activity activity, int requestCode,  int resultCode,  Intent data) {
        return false;
    }

    /**
     * Probes four player activity classes in order with Class.forName and returns true at the
     * first one that loads. Any Exception from a lookup moves on to the next, so false means none
     * loaded. Class.forName also runs the static initializer of a class it finds.
     */
    public static boolean isPlayerInstalled() {
        try {
            Class.forName("com.belrobex.dixim.android.player.ImageViewerActivity");
            return true;
        } catch (Exception e1) {
            try {
                Class.forName("com.belrobex.dixim.android.player.MusicPlayerActivity");
                return true;
            } catch (Exception e2) {
                try {
                    Class.forName("com.belrobex.dixim.android.player.VideoPlayerActivity");
                    return true;
                } catch (Exception e3) {
                    try {
                        Class.forName("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity");
                        return true;
                    } catch (Exception e4) {
                    }
                }
            }
        }
        return false;
    }

    /**
     * Returns the given intent unchanged; the playlist info, object info and position are not
     * read.
     */
    public static Intent applyPlayListInfo(Intent subIntent, PlayListInfo info, DidlObjectInfo didlObjectInfo, int selectedPosition) {

        return subIntent;
    }

    /**
     * Each call creates a new callback that shows a short toast with the list callback message in
     * the given activity.
     */
    public static DmpModeDidlObjectListActivity.ActivityCallback createToastListener () {
        return new DmpModeDidlObjectListActivity.ActivityCallback() {
            @Override
            public void show(Activity activity) {
                Toast.makeText(activity, AppResources.string.list_callback_message, Toast.LENGTH_SHORT).show();
            }
        };
    }

    /**
     * Null object info gives 0. Otherwise the result is whatever DmpProviderHelper.getResumePoint
     * returns for the object's UDN and object ID.
     */
    public static int getPlayCount(ContentResolver resolver, DidlObjectInfo didlObjectInfo) {
        if (didlObjectInfo == null) return 0;
        return DmpProviderHelper.getResumePoint(resolver, didlObjectInfo.getUdn(), didlObjectInfo.getObjectId());
    }

    /**
     * Only initializes settings data through SettingsActivity; no activity is started here.
     */
    public static void openSettings(Context context) {
        SettingsActivity.initSettingsData(context);
    }

    /**
     * Constant user agent string, identical on every call.
     */
    public static String getUserAgent() {
        return "DLNADOC/1.50 UPnP/1.0 JLABSDOC/1.0";
    }

    /**
     * Returns a new ViewLifecycleController on each call.
     */
    public static MediaController createDefaultProvider() {
        return new ViewLifecycleController();
    }
}
