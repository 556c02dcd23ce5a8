/*
 * PlayListInfo for music playback history. It adds only a fixed type tag to what the base class
 * stores.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

/**
 * 音楽の再生履歴のPlayListInfo
 * 
 */
public class MusicPlaybackHistoryPlayListInfo extends PlayListInfo implements Serializable {
	/** serialVersionID */
	private static final long serialVersionUID = -3386731165716357417L;
	
	public MusicPlaybackHistoryPlayListInfo(int currentIndex, int iTotal, String sortCriteria,String action){
		super(currentIndex, iTotal, sortCriteria,action);		
	}
	
	@Override
	public String getType(){
		 // Type tag that tells this info apart from other PlayListInfo kinds.
		 return "musicPlaybackHistory";		
	}

}
