/*
 * Turns a DIDL object and its playlist info into the Intent that opens a matching viewer: audio,
 * video and image items get an explicit activity intent, while any other item gets a plain
 * ACTION_VIEW DidlObjectInfoIntent with no class set. Each explicit intent comes from
 * createTargetIntent, which carries the container ID, playlist total, sort criteria and the
 * history flag given at construction. Audio and video playback first broadcasts a pause command to
 * other music players.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.Intent;

import com.belrobex.dixim.android.definitions.AppComponentNames;
import com.belrobex.dixim.android.definitions.SecurePlayerComponents;
import com.belrobex.dixim.android.dmp.customize.DmpHelper2;
import com.belrobex.dixim.android.dmp.customize.VersionCheck;
import com.belrobex.dixim.android.util.BroadcastIntentUtil;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.PlayListInfo;

public class PlaybackIntentFactory extends PlayIntentBuilder {
	private Context context;
	private String containerId;
	private boolean recordingHistory;
	public PlaybackIntentFactory(Context context, String containerId, boolean recordingHistory) {
		this.context = context;
		this.containerId = containerId;
		this.recordingHistory = recordingHistory;
	}

	/**
	 * Reads the ignore-DLNA setting on every call, so the extra reflects the settings at the
	 * moment the intent is built.
	 */
	private Intent addIgnoreDlnaExtra(Intent intent) {
		intent.putExtra("isIgnoreDLNAMode", SettingsActivity.isIgnoreDlnaMode(context));
		return intent;
	}

	/**
	 * Rating, user agent and auto-resolution extras are added only on the secure player path; the
	 * rating and user agent keys are namespaced to that player's VideoPlayerActivity.
	 */
	private Intent addPlayerExtras(Intent intent) {
		// セキュアプレーヤー向けのレーティング、ユーザーエージェント、解像度自動選択を設定
		intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING",
				VersionCheck.getProvider().getVersion(context));
		intent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_USER_AGENT",
				DmpHelper2.getUserAgent());
		intent.putExtra("isAutoSelectedRes", SettingsActivity.isAutoSelectRes(context));
		return addIgnoreDlnaExtra(intent);
	}

	// 再生前に他の音楽再生を一時停止するコマンドを送る
	private void pauseMusicService() {
		Intent intent = new Intent("com.android.music.musicservicecommand").putExtra("command", "pause");
		BroadcastIntentUtil.sendBroadcastExported(context, intent);
	}

	@Override
	protected Intent createBaseIntent(PlayListInfo info, DidlObjectInfo didlObj, int sec) {
		Intent intent = null;
		if (didlObj.isAudioItem()) {
			intent = createTargetIntent(AppComponentNames.appPackage,
					"com.belrobex.dixim.android.player.MusicPlayerActivity", didlObj, info)
					.putExtra("palylistInfo", info).putExtra("seekToMSec", sec);
			pauseMusicService();
			return addIgnoreDlnaExtra(intent);
		} else if (didlObj.isVideoItem()) {
			// A MIME type containing either checked substring sends the item to the secure player
			// package with addPlayerExtras; any other video goes to the regular video player in
			// this app.
			if (!didlObj.getMimeType().contains("application/x-dtcp1")
					&& !didlObj.getMimeType().contains("application/x-dixim-encrypted")) {
				intent = addIgnoreDlnaExtra(createTargetIntent(AppComponentNames.appPackage,
						"com.belrobex.dixim.android.player.VideoPlayerActivity", didlObj, info));
			} else {
				intent = addPlayerExtras(createTargetIntent(SecurePlayerComponents.appPackage,
						"com.belrobex.dixim.android.secureplayer.VideoPlayerActivity", didlObj, info));
				intent.putExtra("OptionDigaChapter", true);
			}
			// The buffering setting is stored as a string, so "2048" becomes 2048 here; a value
			// that is not a plain integer makes parseInt throw NumberFormatException.
			int size = Integer.parseInt(SettingsActivity.getBufferingSize(context));
			intent.putExtra("buffering_size", size);
			intent.putExtra("skipWifiStatus", false);
			intent.putExtra("OptionDigaChapter", true);
			pauseMusicService();
			return intent.putExtra("palylistInfo", info).putExtra("seekToMSec", sec);
		} else if (didlObj.isImageItem()) {
			intent = createTargetIntent(AppComponentNames.appPackage,
					"com.belrobex.dixim.android.player.ImageViewerActivity", didlObj, info);
			intent.putExtra("palylistInfo", info);
			return addIgnoreDlnaExtra(intent);
		} else {
			return new DidlObjectInfoIntent(Intent.ACTION_VIEW, containerId, info.getTotal(),
					info.getSortCriteria(), didlObj);
		}
	}

	protected Intent createTargetIntent(String appPackage, String activityName, DidlObjectInfo info, PlayListInfo pli) {
		Intent in = new DidlObjectInfoIntent(Intent.ACTION_VIEW, containerId,
				pli.getTotal(), pli.getSortCriteria(), info);
		in.setClassName(appPackage, activityName);
		// CLEAR_TOP removes activities above an existing instance of the target, and SINGLE_TOP
		// lets that instance receive this intent through onNewIntent instead of being recreated.
		in.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
				| Intent.FLAG_ACTIVITY_SINGLE_TOP);
		in.putExtra(
				"recordingPlaybackHistory",
				recordingHistory);
		return in;
	}
}
