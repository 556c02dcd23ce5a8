/*
 * Provides the music playback-history list. Items come from the audio items held by
 * DmpProviderHelper, and tapping a position builds a playlist description from that position and
 * the current item count, tagged with the music playback-history action.
 */
package com.belrobex.dixim.android.dmp;

import com.belrobex.dixim.android.dmp.customize.DmpIntentActions;
import com.belrobex.dixim.android.util.MusicPlaybackHistoryPlayListInfo;
import com.belrobex.dixim.android.util.PlayListInfo;

import java.util.ArrayList;
import java.util.List;

	public class MusicHistoryListFragment extends AbstractPlaybackHistoryFragment {
		@Override
		protected PlayListInfo getPlaylistInfo(final int position) {
			return new MusicPlaybackHistoryPlayListInfo(position, getItems().size(), "", DmpIntentActions.ACTION_GET_MUSIC_PLAYBACK_HISTORY);
		}
		@Override
		protected List<DmpListItem> loadPlaybackItems() {
			List<DmpListItem> items = DmpProviderHelper.loadAudioItems(getResolver());
			// A null result is replaced with an empty list, so callers never receive null.
			return items != null ? items : new ArrayList<DmpListItem>();
		}
	}
