package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import androidx.fragment.app.Fragment;

import com.belrobex.dixim.android.util.PlaybackHistory;

import org.junit.Test;

/** Job 13: the players' history rows show in their tab, each browsed again on its server. */
public class HistoryTest extends AppTestBase {
	@Test
	public void musicTabShowsThePlayedTune() throws Exception {
		PlaybackHistory.addMusicPlaybackHistory(run.host.app.getContentResolver(), run.server.udn, "11", "Sample tune", "", "", "", "0:00:02");
		PlaybackHistoryTabHostActivity history = (PlaybackHistoryTabHostActivity) run.host.launch(
				new Intent().setClass(run.host.app, PlaybackHistoryTabHostActivity.class));
		// the pager keeps the music page (next to the first one) created; a tab switch needs the TabWidget's
		// indicator views, which Robolectric's TabHost does not make
		MusicHistoryListFragment[] music = new MusicHistoryListFragment[1];
		assertTrue(run.until(() -> {
			for (Fragment f : history.getSupportFragmentManager().getFragments()) {
				music[0] = f instanceof MusicHistoryListFragment ? (MusicHistoryListFragment) f : music[0];
			}
			return music[0] != null && history.getDmpService() != null;
		}, 20000));
		music[0].loadItems(); // as the page's selection does
		assertTrue(run.until(() -> music[0].getItems().size() == 1
				&& ((DmpListItem) music[0].getItems().get(0)).getDidlObjectInfo() != null, 20000));
		assertEquals("Sample tune", ((DmpListItem) music[0].getItems().get(0)).getDidlObjectInfo().getTitle());
	}
}
