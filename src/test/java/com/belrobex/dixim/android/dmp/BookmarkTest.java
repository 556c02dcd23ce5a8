/*
 * Walks the bookmark flow on top of AppTestBase. Music is opened from the server's root list and
 * menu item D2 is clicked there. The bookmark list, the intent it starts and its delete screen are
 * then checked, and finally the stored bookmarks are read back from the provider.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;

import com.belrobex.dixim.android.host.HostRun;

import org.junit.Test;

import java.util.ArrayList;

/** Job 12: a container is bookmarked from its list, listed among the bookmarks, opened from there, and deleted. */
public class BookmarkTest extends AppTestBase {
	@Test
	public void bookmarkedContainerOpensFromTheBookmarks() throws Exception {
		DmpModeDidlObjectListActivity root = open(DmpModeDidlObjectListActivity.class, browse(null), 3);
		// Rows can be counted before their items load, so the first item is awaited before the
		// tap.
		assertTrue(run.until(() -> root.getItems().get(0) != null, 10000));
		HostRun.tap(root, 0); // Music
		Activity music = next(root);
		assertTrue(run.until(() -> HostRun.rows(music) == 1, 10000));
		shadowOf(music).clickMenuItem(AppResources.id.D2);

		BookmarkListActivity bookmarks = open(BookmarkListActivity.class, new Intent(), 1);
		assertTrue(run.until(() -> bookmarks.getItems().get(0) != null, 10000));
		assertEquals("Music", bookmarks.getItems().get(0).getTitle());
		HostRun.tap(bookmarks, 0);
		Intent opened = shadowOf(bookmarks).getNextStartedActivity();
		// "1" is the id of the Music container on the server, so the bookmark reopens the same
		// container on the same device.
		assertEquals("1", opened.getStringExtra(DidlObjectListActivity.EXTRA_BOOKMARK_CONTAINER_ID));
		assertEquals(run.server.udn, opened.getStringExtra(DidlObjectListActivity.EXTRA_DEVICE_UDN));

		bookmarks.findViewById(AppResources.id.v).performClick(); // delete screen: select, delete, confirm
		Activity delete = next(bookmarks);
		assertTrue(run.until(() -> HostRun.rows(delete) == 1, 10000));
		HostRun.tap(delete, 0);
		delete.findViewById(AppResources.id.F).performClick();
		((AlertDialog) HostRun.dialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(run.until(() -> HostRun.rows(delete) == 0, 10000));
		ArrayList<BookmarkEntry> left = new ArrayList<>();
		// Reads the provider directly, so the check covers the stored bookmarks and not only the
		// row the screen removed.
		DmpProviderHelper.loadSavedContainers(delete.getContentResolver(), left);
		assertEquals(0, left.size());
	}
}
