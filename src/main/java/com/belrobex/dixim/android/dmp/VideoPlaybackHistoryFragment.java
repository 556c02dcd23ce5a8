/*
 * Shows the recorded video playback history. Items are loaded from DmpProviderHelper and described
 * to the player as a VideoPlaybackHistoryPlayListInfo. The fragment remembers the provider version
 * from VersionCheck and reloads the list in onResume when that value has changed.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.dmp.customize.VersionCheck;
import com.belrobex.dixim.android.util.PlayListInfo;
import com.belrobex.dixim.android.util.VideoPlaybackHistoryPlayListInfo;

import java.util.ArrayList;
import java.util.List;

public class VideoPlaybackHistoryFragment extends AbstractPlaybackHistoryFragment {
	private int viewMode2 = VersionCheck.getProvider().getVersion(getActivity());
	
	@Override
	protected List<DmpListItem> loadPlaybackItems() {
		List<DmpListItem> items = DmpProviderHelper.loadRecordedItems(getActivity());
		// A null result becomes an empty list, so callers need no null check.
		if (items == null) {
			return new ArrayList<DmpListItem>();
		}
		return items;
	}

	@Override
	protected PlayListInfo getPlaylistInfo(int startIndex) {
		return new VideoPlaybackHistoryPlayListInfo(startIndex, getItems().size(), "", DmpIntentActions.ACTION_GET_VIDEO_PLAYBACK_HISTORY);
	}

	@Override
	public void onResume() {
		super.onResume();
		int viewMode = VersionCheck.getProvider().getVersion(getActivity());
		if (viewMode2 != viewMode) {
			viewMode2 = viewMode;
			loadItems();
		}
	}
}
