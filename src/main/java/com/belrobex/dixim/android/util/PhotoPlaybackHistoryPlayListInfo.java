/*
 * PlayListInfo for photo playback history. It adds only a fixed type tag to what the base class
 * stores.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

/**
 * 写真の再生履歴のPlayListInfo
 * 
 */
public class PhotoPlaybackHistoryPlayListInfo extends PlayListInfo implements Serializable {
	/** serialVersionID */
	private static final long serialVersionUID = 4565416323648733683L;
	
	public PhotoPlaybackHistoryPlayListInfo(int currentIndex, int iTotal, String sortCriteria,String action){
		super(currentIndex, iTotal, sortCriteria,action);		
	}
	
	@Override
	public String getType(){
		 // Type tag that tells this info apart from other PlayListInfo kinds.
		 return "photoPlaybackHistory";		
	}

}
