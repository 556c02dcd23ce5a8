/*
 * Play list info for video playback history: it passes every value to PlayListInfo unchanged and
 * only sets the type string to videoPlaybackHistory.
 */
package com.belrobex.dixim.android.util;

import java.io.Serializable;

public class VideoPlaybackHistoryPlayListInfo extends PlayListInfo implements Serializable {
  private static final long serialVersionUID = -1335004741357244748L;

  public VideoPlaybackHistoryPlayListInfo(int currentIndex,
                                          int total,
                                          String sortCriteria,
                                          String action) {
    super(currentIndex, total, sortCriteria, action);
  }

  @Override
  public String getType(){
    return "videoPlaybackHistory";
  }
}
