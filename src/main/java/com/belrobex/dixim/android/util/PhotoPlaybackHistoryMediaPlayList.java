/*
 * Playlist for photo playback history that keeps the action string from its PlayListInfo. It
 * rebuilds a PhotoPlaybackHistoryPlayListInfo from the current index, total, sort criteria and
 * that action.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.os.Bundle;

/**
 * MediaPlayList写真の再生履歴 各データの保持を行う
 * 
 */
public class PhotoPlaybackHistoryMediaPlayList extends PlaybackHistoryMediaPlayList {
	private String action=null;
	public PhotoPlaybackHistoryMediaPlayList(ContextWrapper activity, Bundle bundle,
			PhotoPlaybackHistoryPlayListInfo playListInfo) {
		super(activity, bundle,  playListInfo);		
		// Kept so createPlayListInfo and getActionString return the action the list was opened
		// with.
		this.action=playListInfo.getAction();		
	}
	
	@Override
	public PlayListInfo createPlayListInfo() {
		// Takes the current position, not the one passed in at construction.
		PlayListInfo  playListInfo = new PhotoPlaybackHistoryPlayListInfo(this.getCurrentIndex(), this.getTotal(),
				this.getSortCriteria(),this.action);	
		return  playListInfo;
	}
	
	@Override
	protected String getActionString(){
		return action;		
	}
}
