/*
 * Writes playback history rows for video, photo and music through a ContentResolver, at the URIs
 * in PlaybackHistoryURI. Each add method first deletes any row with the same UDN and object ID,
 * then inserts the new row so that it gets the newest _id. It then trims the table to the newest
 * MAX_HISTORY_SIZE rows by _id. Video rows can also have their resume point updated in place.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.net.Uri;

/**
 * 再生履歴機能に関するユーティリティです。
 */
public class PlaybackHistory {

    // 履歴用文字列
    public static final String _ID = "_id";
    public static final String UDN = "udn";                 // 再生履歴に存在するコンテンツのデバイスUDN
    public static final String OBJECT_ID = "object_id";     // 再生履歴に存在するコンテンツのID
    public static final String TITLE = "title";             // 再生履歴に存在するコンテンツのタイトル名
    public static final String DATE = "date";               // 再生履歴に存在するコンテンツの録画日付
    public static final String DURATION = "duration";       // 再生履歴に存在するコンテンツの再生時間
    public static final String ALBUM = "album";             // 再生履歴に存在する音楽コンテンツのアルバム名
    public static final String ARTIST = "artist";           // 再生履歴に存在する音楽コンテンツのアーティスト名
    public static final String GENRE = "genre";             // 再生履歴に存在する音楽コンテンツのジャンル
    public static final String CHANNEL_NAME = "channel_name";   // 再生履歴に存在する動画コンテンツのチャンネル名
    public static final String RESUME_POINT = "resume_point";   // 再生履歴に存在する中断地点
    public static final String RATING = "rating";               // 視聴年齢
    /**
     * Not final, so changing it changes the trimming in all three add methods from then on.
     */
    public static int          MAX_HISTORY_SIZE = 100;          // 再生履歴の最大限界数

    /**
     * 動画再生履歴に情報を追加します。
     *
     * @param cr       再生履歴ContentResolver
     * @param udn      再生履歴に存在するコンテンツのデバイスUDN
     * @param objectId 再生履歴に存在するコンテンツのID
     * @param title    再生履歴に存在するコンテンツのタイトル名
     * @param date     再生履歴に存在するコンテンツの録画日付
     * @param duration 再生履歴に存在するコンテンツの再生時間
     * @param album    再生履歴に存在するコンテンツのアルバム名
     * @param channel  再生履歴に存在するコンテンツのチャンネル名
     * @param resume   再生履歴に存在するコンテンツの中断地点
     * @param section  視聴年齢
     * @return 履歴の追加に成功したらtrue
     */
    public static boolean addVideoPlaybackHistory(ContentResolver cr, String udn, String objectId, String title,
                                                  String date, String duration, String album, String channel, String resume, String section) {
        // The capacity of 9 matches the nine columns put below.
        ContentValues values = new ContentValues(9);
        values.put(UDN, udn);
        values.put(OBJECT_ID, objectId);
        values.put(TITLE, title);
        values.put(DATE, date);
        values.put(DURATION, duration);
        values.put(ALBUM, album);
        values.put(CHANNEL_NAME, channel);
        values.put(RESUME_POINT, resume);
        values.put(RATING, section);

        Uri uri = PlaybackHistoryURI.VIDEO_CONTENT_URI;
        // すでに存在していた場合は削除する。
        String where = UDN + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(udn)) + " AND " + OBJECT_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(objectId));
        // Deleting first means that playing an item again moves it to the newest position instead
        // of adding a second row.
        cr.delete(uri, where, null);
        // 履歴を追加
        cr.insert(uri, values);
        // IDが上位MAX_HISTORY_SIZEを超えるコンテンツを消去する。
        String[] projection = {_ID};
        // Rows come newest first, so position k holds the (k+1)-th newest row.
        Cursor c = cr.query(uri, projection, null, null, "_id DESC");
        if (MAX_HISTORY_SIZE < c.getCount()) {
            // 下位を削除する
            c.moveToPosition(MAX_HISTORY_SIZE);
            String deleteStr = _ID + " <= " + c.getInt(0);
            cr.delete(uri, deleteStr, null);
        }
        c.close();

        // Returns true whatever delete, insert or query reported.
        return true;
    }

    /**
     * 動画再生履歴のResumePointを更新します。
     *
     * @param cr       再生履歴ContentResolver
     * @param udn      再生履歴に存在するコンテンツのデバイスUDN
     * @param objectId 再生履歴に存在するコンテンツのID
     * @param resume   再生履歴に存在するコンテンツの中断地点
     * @return 履歴の更新に成功したらtrue
     */
    public static boolean updateResumePointVideoPlaybackHistory(ContentResolver cr, String udn, String objectId, String resume) {
        ContentValues values = new ContentValues(1);
        values.put(RESUME_POINT, resume);

        Uri uri = PlaybackHistoryURI.VIDEO_CONTENT_URI;
        String where = UDN + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(udn)) + " AND " + OBJECT_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(objectId));

        // True only when exactly one row matched. When no row matches, false is returned and
        // nothing is inserted. When several rows match, all of them are updated but false is still
        // returned.
        if (cr.update(uri, values, where, null) == 1) {
            return true;
        }

        return false;
    }

    /**
     * 写真再生履歴に情報を追加します。
     *
     * @param cr       再生履歴ContentResolver
     * @param udn      再生履歴に存在するコンテンツのデバイスUDN
     * @param objectId 再生履歴に存在するコンテンツのID
     * @param title    再生履歴に存在するコンテンツのタイトル名
     * @param date     再生履歴に存在するコンテンツの録画日付
     * @param album    再生履歴に存在するコンテンツのアルバム名
     * @return 履歴の追加に成功したらtrue
     */
    public static boolean addPhotoPlaybackHistory(ContentResolver cr, String udn, String objectId, String title, String date, String album) {
        // Photo rows have no duration, resume point or rating. The delete, insert and trim order
        // is the same as for video.
        ContentValues values = new ContentValues(5);
        values.put(UDN, udn);
        values.put(OBJECT_ID, objectId);
        values.put(TITLE, title);
        values.put(DATE, date);
        values.put(ALBUM, album);

        Uri uri = PlaybackHistoryURI.PHOTO_CONTENT_URI;
        // すでに存在していた場合は削除する。
        String where = UDN + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(udn)) + " AND " + OBJECT_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(objectId));
        cr.delete(uri, where, null);
        // 履歴を追加
        cr.insert(uri, values);
        // IDが上位MAX_HISTORY_SIZEを超えるコンテンツを消去する。
        String[] projection = {_ID};
        Cursor c = cr.query(uri, projection, null, null, "_id DESC");
        if (MAX_HISTORY_SIZE < c.getCount()) {
            // 下位を削除する
            c.moveToPosition(MAX_HISTORY_SIZE);
            String deleteStr = _ID + " <= " + c.getInt(0);
            cr.delete(uri, deleteStr, null);
        }
        c.close();

        return true;
    }

    /**
     * 音楽再生履歴に情報を追加します。
     *
     * @param cr       再生履歴ContentResolver
     * @param udn      再生履歴に存在するコンテンツのデバイスUDN
     * @param objectId 再生履歴に存在するコンテンツのID
     * @param title    再生履歴に存在するコンテンツのタイトル名
     * @param album    再生履歴に存在する音楽コンテンツのアルバム名
     * @param artist   再生履歴に存在する音楽コンテンツのアーティスト名
     * @param genre    再生履歴に存在する音楽コンテンツのジャンル
     * @param duration 再生履歴に存在するコンテンツの再生時間
     * @return 履歴の追加に成功したらtrue
     */
    public static boolean addMusicPlaybackHistory(ContentResolver cr, String udn, String objectId, String title,
                                                  String album, String artist, String genre, String duration) {
        // Music rows store artist and genre in place of date and channel. The sequence is
        // otherwise the same as for video.
        ContentValues values = new ContentValues(7);
        values.put(UDN, udn);
        values.put(OBJECT_ID, objectId);
        values.put(TITLE, title);
        values.put(ALBUM, album);
        values.put(ARTIST, artist);
        values.put(GENRE, genre);
        values.put(DURATION, duration);

        Uri uri = PlaybackHistoryURI.MUSIC_CONTENT_URI;
        // すでに存在していた場合は削除する。
        String where = UDN + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(udn)) + " AND " + OBJECT_ID + " = " + DatabaseUtils.sqlEscapeString(String.valueOf(objectId));
        cr.delete(uri, where, null);
        // 履歴を追加
        cr.insert(uri, values);
        // ID上位MAX_HISTORY_SIZEを超えるコンテンツを消去する。
        String[] projection = {_ID};
        Cursor c = cr.query(uri, projection, null, null, "_id DESC");
        if (MAX_HISTORY_SIZE < c.getCount()) {
            // 下位を削除する
            c.moveToPosition(MAX_HISTORY_SIZE);
            String deleteStr = _ID + " <= " + c.getInt(0);
            cr.delete(uri, deleteStr, null);
        }
        c.close();

        return true;
    }
}
