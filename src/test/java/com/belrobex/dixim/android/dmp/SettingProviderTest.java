/*
 * Registers SettingProvider under its authority, then inserts a name/value row through the content
 * resolver. It queries the row by name and reads the value "12" back.
 */
package com.belrobex.dixim.android.dmp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingProviderTest {
	@Test
	public void settingIsStoredAndReadBackThroughTheProvider() {
		// the host installs the manifest's provider before the app touches it, as Android does
		Robolectric.setupContentProvider(SettingProvider.class, "com.belrobex.dixim.android.dmp.panasonic.catv.SettingProvider");
		// Reads go through the application's resolver, which reaches the provider registered just
		// above.
		ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
		ContentValues values = new ContentValues();
		values.put("name", "RatingSetting");
		values.put("value", "12");
		resolver.insert(SettingProvider.ValueColumns.CONTENT_URI, values);
		// try-with-resources closes the cursor even when an assertion fails.
		try (Cursor c = resolver.query(SettingProvider.ValueColumns.CONTENT_URI, null, "NAME = ?",
				new String[] { "RatingSetting" }, null)) {
			// moveToFirst returns false on an empty cursor, so this fails if the inserted row was
			// not found.
			assertTrue(c.moveToFirst());
			assertEquals("12", c.getString(c.getColumnIndex("value")));
		}
	}
}
