/*
 * A video playback-history play list that keeps the action string from its list info and returns
 * it through getActionString and in each rebuilt VideoPlaybackHistoryPlayListInfo.
 */
package com.belrobex.dixim.android.util;

import android.content.ContextWrapper;
import android.os.Bundle;

public class VideoPlaybackHistoryMediaPlayList extends PlaybackHistoryMediaPlayList {

  private String action = null;

  public VideoPlaybackHistoryMediaPlayList(ContextWrapper appContext,
                                           Bundle bundle,
                                           VideoPlaybackHistoryPlayListInfo listInfo) {
    super(appContext, bundle, listInfo);
    action = listInfo.getAction();
  }

  @Override
  public PlayListInfo createPlayListInfo() {
    // Captures the current position, the total and the sort criteria together with the stored
    // action.
    return new VideoPlaybackHistoryPlayListInfo(getCurrentIndex(), getTotal(), getSortCriteria(),
                                                action);
  }

  @Override
  protected String getActionString() {
    return action;
  }

}
