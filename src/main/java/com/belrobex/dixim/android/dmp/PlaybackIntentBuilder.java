/*
 * Builds the Intent that opens the controller activity for one item. createBaseIntent picks the
 * video, music or photo controller from the item's type. It packs the item, the playlist info and
 * the playback options into a DidlObjectInfoIntent. The history flag given to the constructor and
 * the autoPlay setting are read each time an Intent is built, so setAutoPlay must be called before
 * building.
 */
package com.belrobex.dixim.android.dmp;

import android.content.Context;
import android.content.Intent;

import com.belrobex.dixim.android.dmp.customize.VersionCheck;
import com.belrobex.dixim.android.util.DidlObjectInfo;
import com.belrobex.dixim.android.util.DidlObjectInfoIntent;
import com.belrobex.dixim.android.util.PlayListInfo;

/**
 * 再生用Intentを構築するクラス。
 */
public class PlaybackIntentBuilder extends PlayIntentBuilder {

	private Context context = null;
	private boolean recordingPlaybackHistory = false;
	private boolean autoPlay = true;

	public PlaybackIntentBuilder(Context context, boolean recordingPlaybackHistory) {
		super();
		this.context = context;
		this.recordingPlaybackHistory = recordingPlaybackHistory;
	}

	/**
	 * 再生対象の基本となる構造体を作成する
	 */
	@Override
	protected Intent createBaseIntent(PlayListInfo playListInfo, DidlObjectInfo item, int startIndex) {

		// 参照可能なURLを持っていなければならない
		if (item.getResourceUrl() == null) {
			// Returning null signals that nothing can be played. The same happens below for items
			// that are neither video, audio nor image.
			return null;
		}

		// 再生に必要な基本情報を構造体にセット
		DidlObjectInfoIntent baseIntent = new DidlObjectInfoIntent(null, item.getUdn(), playListInfo.getTotal(), playListInfo.getSortCriteria(), item);
		// The startIndex argument is passed on under the seekToMSec key.
		baseIntent.putExtra("seekToMSec", startIndex);
		baseIntent.putExtra("autoPlay", autoPlay);
		baseIntent.putExtra("recordingPlaybackHistory", recordingPlaybackHistory);

		// 再生するファイルに合わせたプレイヤアクティビティクラスを指定
		if (item.isVideoItem()) {
			baseIntent.putExtra("com.belrobex.dixim.android.secureplayer.VideoPlayerActivity.OPTION_RATING", VersionCheck.getProvider().getVersion(context));
			baseIntent.setClass(context, DmcVideoControllerActivity.class);
			// コンテンツが持つチャプター情報を再生側に渡す．
			baseIntent.putExtra("OptionDigaChapter", true);

		} else if (item.isAudioItem()) {
			baseIntent.setClass(context, DmcMusicControllerActivity.class);

		} else if (item.isImageItem()) {
			baseIntent.setClass(context, DmcPhotoControllerActivity.class);
		} else {
			return null;
		}

		// 再生リスト情報をセット
		if (baseIntent.getSerializableExtra("palylistInfo") == null) {
			baseIntent.putExtra("palylistInfo", playListInfo);
		}
		return baseIntent;
	}
	
	public void setAutoPlay(boolean autoPlay) {
		this.autoPlay = autoPlay;
	}
}
