/*
 * Supplies the photo tab of the playback history: it loads photo items through DmpProviderHelper,
 * turning a null result into an empty list, and builds playlist info from the tapped position, the
 * current item count, an empty string and the photo history action.
 */
package com.belrobex.dixim.android.dmp;

import android.content.ContentResolver;

import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.util.PhotoPlaybackHistoryPlayListInfo;
import com.belrobex.dixim.android.util.PlayListInfo;

import java.util.ArrayList;
import java.util.List;

public class PhotoPlaybackHistoryPage extends AbstractPlaybackHistoryFragment {
  @Override
  protected PlayListInfo getPlaylistInfo(int position) {
    return new PhotoPlaybackHistoryPlayListInfo(position, this.getItems().size(), "",
        DmpIntentActions.ACTION_GET_PHOTO_PLAYBACK_HISTORY);
  }

  @Override
  protected List<DmpListItem> loadPlaybackItems() {
    ContentResolver resolver = this.getResolver();
    List<DmpListItem> items = DmpProviderHelper.loadPhotoItems(resolver);
    return items == null ? new ArrayList<DmpListItem>() : items;
  }
}
