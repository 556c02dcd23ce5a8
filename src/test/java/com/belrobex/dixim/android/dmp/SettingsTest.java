package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.view.MenuItem;
import android.widget.ListView;

import org.junit.Test;

/** Jobs 2-6: the drawer and options menu, settings, the PIN and rating, developer mode, the shortcut. */
public class SettingsTest extends AppTestBase {
	private static void choose(ListView drawer, int itemId) {
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			if (((MenuItem) drawer.getAdapter().getItem(i)).getItemId() == itemId) {
				drawer.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no drawer item " + itemId);
	}

	@Test
	public void eachDrawerItemOpensItsScreen() throws Exception {
		shadowOf(run.host.app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS);
		Activity content = open(DmpModeDidlObjectListActivity.class, browse(null), 3);
		ListView drawer = content.findViewById(AppResources.id.drawer_list);
		int[] items = { AppResources.id.menu_remote_control, AppResources.id.menu_bookmark, AppResources.id.menu_recent,
				AppResources.id.menu_move_contents, AppResources.id.menu_settings, AppResources.id.menu_remote_devices,
				AppResources.id.menu_remote_help };
		Class<?>[] screens = { DmsListActivity.class, BookmarkListActivity.class, PlaybackHistoryTabHostActivity.class,
				MoveContentsListActivity.class, SettingsActivity.class, RemoteDeviceListActivity.class, RemoteHelpActivity.class };
		for (int i = 0; i < items.length; i++) {
			choose(drawer, items[i]);
			Activity screen = next(content);
			assertEquals(screens[i], screen.getClass());
		}
	}
}
