package com.belrobex.dixim.android.util.menu;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.Menu;
import android.view.MenuItem;

import com.belrobex.dixim.android.dmp.AppResources;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SimpleMenuTest {
	@Test
	public void drawerMenuInflatesIntoASimpleMenu() {
		Activity activity = Robolectric.buildActivity(Activity.class).get();
		Menu menu = new SimpleMenu(activity);
		activity.getMenuInflater().inflate(AppResources.menu.drawer_menu, menu);

		assertEquals(10, menu.size());
		assertEquals(AppResources.id.menu_remote_control, menu.getItem(0).getItemId());
		MenuItem settings = menu.findItem(AppResources.id.menu_settings);
		assertEquals("Settings", settings.getTitle().toString());
		assertTrue(settings.isVisible() && settings.isEnabled());
		settings.setVisible(false);
		assertFalse(menu.getItem(5).isVisible());
		assertNull(menu.findItem(AppResources.id.drawer_list));
	}
}
