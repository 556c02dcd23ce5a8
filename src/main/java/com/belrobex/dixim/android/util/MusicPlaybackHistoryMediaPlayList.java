/*
 * Playlist for music playback history that keeps the action string from its PlayListInfo. It
 * rebuilds a MusicPlaybackHistoryPlayListInfo from the current index, total, sort criteria and
 * that action.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.os.Bundle;

/**
 * MediaPlayList 音楽の再生履歴 各データの保持を行う
 * 
 */
public class MusicPlaybackHistoryMediaPlayList extends PlaybackHistoryMediaPlayList {
	private String action=null;
	public MusicPlaybackHistoryMediaPlayList(ContextWrapper activity, Bundle bundle,
			MusicPlaybackHistoryPlayListInfo playListInfo) {
		super(activity, bundle,  playListInfo);
		
		// Kept so createPlayListInfo and getActionString return the action the list was opened
		// with.
		this.action=playListInfo.getAction();		
	}

	
	@Override
	public PlayListInfo createPlayListInfo() {
		// Takes the current position, not the one passed in at construction.
		PlayListInfo  playListInfo = new MusicPlaybackHistoryPlayListInfo(this.getCurrentIndex(), this.getTotal(),
				this.getSortCriteria(),this.action);			
		return playListInfo;
	}
	
	@Override
	protected String getActionString(){
		return action;		
	}
}
