/*
 * Content URIs of the three playback-history tables, all under the authority made from
 * DmpConstants.PACKAGE_NAME plus ".SettingProvider". PlaybackHistory writes to them, and a
 * provider with that authority must be declared for the calls to resolve.
 */
package com.belrobex.dixim.android.util;

import android.net.Uri;

import com.belrobex.dixim.android.definitions.DmpConstants;

/**
 * 再生履歴に情報を保持するクラスです。
 */
public class PlaybackHistoryURI {

    private static final String METHOD = "content://";
    private static final String AUTHORITY = DmpConstants.PACKAGE_NAME + ".SettingProvider";

    /**
     * 再生履歴動画ContentURIです。
     */
    public static final Uri VIDEO_CONTENT_URI = Uri.parse(METHOD + AUTHORITY + "/video_playback_history");

    /**
     * 再生履歴音楽ContentURIです。
     */
    public static final Uri MUSIC_CONTENT_URI = Uri.parse(METHOD + AUTHORITY + "/music_playback_history");

    /**
     * 再生履歴写真ContentURIです。
     */
    public static final Uri PHOTO_CONTENT_URI = Uri.parse(METHOD + AUTHORITY + "/photo_playback_history");

}
