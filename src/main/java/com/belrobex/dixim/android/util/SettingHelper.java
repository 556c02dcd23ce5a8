/*
 * Reads and writes integer settings stored as name/data rows behind a content URI given at
 * construction. Single values are looked up or upserted by name. The fixed DEFINITIONS_NAME list
 * drives the bulk read and the bulk delete, so a setting must be listed there to be included in
 * them.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.util.HashMap;

public class SettingHelper {
  public static final String NAME_SKIP_NEXT = "SKIP_NEXT";
  public static final String NAME_SKIP_PREV = "SKIP_PREV";
  public static final String NAME_MUSIC_REPEAT = "MUSIC_REPEAT";
  public static final String NAME_MUSIC_SHUFFLE = "MUSIC_SHUFFLE";
  public static final String NAME_IMAGE_REPEAT = "IMAGE_REPEAT";
  public static final String NAME_IMAGE_SHUFFLE = "IMAGE_SHUFFLE";
  public static final String NAME_SLIDESHOW_INTERVAL_MSEC = "SLIDESHOW_INTERVAL_MSEC";
  public static final String NAME_VIDEO_CONTINUOUS = "VIDEO_CONTINUOUS";
  public static final String[] DEFINITIONS_NAME = new String[] { NAME_SKIP_NEXT, NAME_SKIP_PREV,
      NAME_MUSIC_REPEAT, NAME_MUSIC_SHUFFLE, NAME_IMAGE_REPEAT, NAME_IMAGE_SHUFFLE,
      NAME_SLIDESHOW_INTERVAL_MSEC, NAME_VIDEO_CONTINUOUS, };

  /**
   * getData returns this when the query fails or no row has the name, so a stored -1 cannot be
   * told apart from a missing setting.
   */
  public static final int INVALID_VALUE = -1;

  private Uri uri;

  public SettingHelper(Uri uri) {
    this.uri = uri;
  }

  public int getData(ContentResolver cr, String name) {
    String[] selectionArgs = { name };
    Cursor cursor = cr.query(uri, null, "NAME = ?", selectionArgs, null);
    if (null != cursor) {
      if (false != cursor.moveToFirst()) {
        int nameIndex = cursor.getColumnIndex("name");
        int dataIndex = cursor.getColumnIndex("data");
        do {
          String nameCursor = cursor.getString(nameIndex);
          int dataCursor = cursor.getInt(dataIndex);
          // Compares each returned row's name exactly with the requested one, returns the first
          // match and closes the cursor before returning.
          if (nameCursor.equals(name)) {
            cursor.close();
            return dataCursor;
          }
        } while (cursor.moveToNext());
      }
      cursor.close();
    }
    return INVALID_VALUE;
  }

  public HashMap<String, Integer> getDataAll(ContentResolver cr) {
    HashMap<String, Integer> map = new HashMap<String, Integer>();
    for (String name : DEFINITIONS_NAME) {
      int data = getData(cr, name);
      // A missing setting appears in the map as INVALID_VALUE rather than being absent, so the map
      // holds one entry for each defined name.
      map.put(name, new Integer(data));
    }
    return map;
  }

  public boolean setData(ContentResolver cr, String name, int data) {
    String where = "NAME = ?";
    String[] selectionArgs = { name, };
    ContentValues values = new ContentValues(2);
    values.put("name", name);
    values.put("data", data);
    // Updates the existing row for the name and inserts only when no row changed; the method
    // returns true on either path.
    if (0 == cr.update(uri, values, where, selectionArgs)) {
      cr.insert(uri, values);
    }
    return true;
  }

  public void deleteData(ContentResolver cr, String name) {
    String[] selectionArgs = { name, };
    cr.delete(uri, "NAME = ?", selectionArgs);
  }

  public void deleteDataAll(ContentResolver cr) {
    for (String name : DEFINITIONS_NAME) {
      deleteData(cr, name);
    }
  }
}
