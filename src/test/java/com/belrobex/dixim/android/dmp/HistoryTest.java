package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.TabHost;

import androidx.fragment.app.Fragment;

import com.belrobex.dixim.android.host.HostRun;
import com.belrobex.dixim.android.util.PlaybackHistory;

import org.junit.Test;

/** Job 13: each tab shows the players' history rows, browsed again on their server; "clear" empties them all. */
public class HistoryTest extends AppTestBase {
	@Test
	public void threeTabsShowTheirRowsAndClearEmptiesThem() throws Exception {
		ContentResolver resolver = run.host.app.getContentResolver();
		run.server.add("31", new byte[1024], "3", "Sample clip", "object.item.videoItem", "clip.mp4", "video/mp4", "0:01:00");
		PlaybackHistory.addVideoPlaybackHistory(resolver, run.server.udn, "31", "Sample clip", "", "0:01:00", "", "", "0", "");
		PlaybackHistory.addMusicPlaybackHistory(resolver, run.server.udn, "11", "Sample tune", "", "", "", "0:00:02");
		PlaybackHistory.addPhotoPlaybackHistory(resolver, run.server.udn, "21", "Sample photo", "", "");
		PlaybackHistoryTabHostActivity history = (PlaybackHistoryTabHostActivity) run.host.launch(
				new Intent().setClass(run.host.app, PlaybackHistoryTabHostActivity.class));
		// The pages browse through the bound DmpService, so the binding must be in place before
		// any tab is checked.
		assertTrue(run.until(() -> history.getDmpService() != null, 20000));
		TabHost tabs = history.findViewById(android.R.id.tabhost);
		String[] titles = { "Sample clip", "Sample tune", "Sample photo" };
		Class<?>[] pages = { VideoPlaybackHistoryFragment.class, MusicHistoryListFragment.class, PhotoPlaybackHistoryPage.class };
		for (int tab = 2; tab >= 0; tab--) { // the first tab is shown at start: picking it again selects no page
			tabs.getTabWidget().getChildTabViewAt(tab).performClick(); // a tap on the tab's button
			// The page is looked up only after the tap, by the fragment class expected for that
			// tab.
			AbstractPlaybackHistoryFragment page = page(history, pages[tab]);
			// The tab's title is the failure message. The row counts only once its DIDL info is
			// set, meaning the item was browsed again.
			assertTrue(titles[tab], run.until(() -> page.getItems().size() == 1
					&& ((DmpListItem) page.getItems().get(0)).getDidlObjectInfo() != null, 20000));
			assertEquals(titles[tab], ((DmpListItem) page.getItems().get(0)).getDidlObjectInfo().getTitle());
		}

		shadowOf(history).clickMenuItem(AppResources.id.G2);
		((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Video and music are checked on their pages. Photos are checked through the provider,
		// where a null result stands for no rows.
		assertTrue(run.until(() -> page(history, VideoPlaybackHistoryFragment.class).getItems().isEmpty()
				&& page(history, MusicHistoryListFragment.class).getItems().isEmpty(), 10000));
		assertNull(DmpProviderHelper.loadPhotoItems(resolver));
	}

	/**
	 * Returns the first attached fragment of the given class, or null when none is attached, in
	 * which case the caller's next call fails.
	 */
	private static AbstractPlaybackHistoryFragment page(PlaybackHistoryTabHostActivity history, Class<?> type) {
		for (Fragment f : history.getSupportFragmentManager().getFragments()) {
			if (type.isInstance(f)) {
				return (AbstractPlaybackHistoryFragment) f;
			}
		}
		return null;
	}
}
