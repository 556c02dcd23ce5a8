/*
 * Collects the localized texts for a permission notice screen into a map keyed by fixed names. The
 * names cover the app name, the title, the description parts for location, nearby Wi-Fi devices,
 * storage and notifications, and the denied, restart and reset messages. Each call builds a new
 * map of eleven entries from the given context. A null context returns null instead of a map, so
 * callers must check the result.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;

import java.util.HashMap;
import java.util.Map;

public class PermissionNoticeStrings {
	/**
	 * The keys are private, so a reader of the map must use these same literal strings.
	 */
	private static final String appNameKey = "appName";
	private static final String noticeTitleKey = "noticeTitle";
	private static final String noticeDescHeaderKey = "noticeDescHeader";
	private static final String noticeDescLocationKey = "noticeDescLocation";
	private static final String noticeDescNearbyWifiDevicesKey = "noticeDescNearbyWifiDevices";
	private static final String noticeDescStorageKey = "noticeDescStorage";
	private static final String noticeDescNotificationKey = "noticeDescNotification";
	private static final String noticeDescFooterKey = "noticeDescFooter";
	private static final String deniedMsgKey = "deniedMsg";
	private static final String restartMsgKey = "restartMsg";
	private static final String resetMsgKey = "resetMsg";

	public static Map<String, String> getNoticeStrings(final Context context) {
		if (context == null) {
			// Returns null rather than an empty map, so an absent context is distinguishable from
			// missing texts.
			return null;
		}

		Map<String, String> map = new HashMap<String, String>();

		// アプリ名
		map.put(appNameKey, context.getString(AppResources.string.K1));

		// 注意画面のタイトル
		map.put(noticeTitleKey, context.getString(AppResources.string.R1));

		// 注意画面の説明文
		map.put(noticeDescHeaderKey, context.getString(AppResources.string.M1,
				context.getString(AppResources.string.K1)));// ◯◯

		// 注意画面の説明文（位置情報許可）
		map.put(noticeDescLocationKey, context.getString(AppResources.string.N1));

		// 注意画面の説明文（周辺のWi-Fiデバイス許可）
		map.put(noticeDescNearbyWifiDevicesKey, context.getString(AppResources.string.O1));

		// 注意画面の説明文（内部ストレージ許可）
		map.put(noticeDescStorageKey, context.getString(AppResources.string.Q1));

		// 注意画面の説明文（通知許可）
		map.put(noticeDescNotificationKey, context.getString(AppResources.string.P1));

		// 注意画面の説明文（許可確認）
		map.put(noticeDescFooterKey, context.getString(AppResources.string.L1));

		// 許可拒否時のメッセージ
		map.put(deniedMsgKey, context.getString(AppResources.string.S1));

		// リスタートメッセージ
		map.put(restartMsgKey, context.getString(AppResources.string.U1));

		// リセットメッセージ
		map.put(resetMsgKey, context.getString(AppResources.string.T1));

		return map;
	}
}
