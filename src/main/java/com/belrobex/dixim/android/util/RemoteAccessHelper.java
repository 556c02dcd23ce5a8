/*
 * Static helpers that read and write the remote-device table of a ContentProvider at
 * RemoteDevice.CONTENT_URI, with one row per UDN plus a description. Callers pass their own
 * ContentResolver. Writes are upserts keyed on UDN, and the two list readers append rows to a
 * caller-supplied list in _ID order.
 */
package com.belrobex.dixim.android.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.belrobex.dixim.android.definitions.RemoteAccessComponents;

import java.util.HashMap;
import java.util.List;

public class RemoteAccessHelper {
  public static void deleteDeviceInfo(ContentResolver cr, String udn) {
    String[] selectionArgs = { udn };
    // Removes each row whose UDN matches; if none match, nothing changes.
    cr.delete(RemoteDevice.CONTENT_URI, "UDN = ?", selectionArgs);
  }

  public static void deleteAllDeviceInfo(ContentResolver cr) {
    // A null selection deletes all rows at the URI.
    cr.delete(RemoteDevice.CONTENT_URI, null, null);
  }

  public static boolean setRemoteDeviceInfo(ContentResolver cr,
                                            String udn,
                                            String description) {
    String where = RemoteDevice.UDN + " = ?";
    String[] selectionArgs = { udn };
    ContentValues values = new ContentValues(4);
    values.put(RemoteDevice.UDN, udn);
    values.put(RemoteDevice.DESCRIPTION, description);
    // This is an upsert: it updates the row with this UDN first and inserts only when zero rows
    // changed, so two calls with the same UDN keep a single row. The method returns true on either
    // path.
    if (0 == cr.update(RemoteDevice.CONTENT_URI, values, where, selectionArgs)) {
      cr.insert(RemoteDevice.CONTENT_URI, values);
    }
    return true;
  }

  public static boolean getRemoteDeviceUdnList(ContentResolver cr, List<String> udnList) {
    Cursor cursor = cr.query(RemoteDevice.CONTENT_URI, null, null, null,
                             RemoteDevice.DEFAULT_SORT_ORDER);
    if (null == cursor) {
      return false;
    }
    // An empty table returns false, as a failed query does, and leaves the list unchanged; the
    // result alone cannot tell the two apart.
    if (false == cursor.moveToFirst()) {
      cursor.close();
      return false;
    }
    int udnIndex = cursor.getColumnIndex(RemoteDevice.UDN);
    // Entries are appended, so anything already in the list stays ahead of the rows.
    do {
      String udn = cursor.getString(udnIndex);
      udnList.add(udn);
    } while (cursor.moveToNext());
    cursor.close();
    return true;
  }

  public static boolean getRemoteDeviceInfoList(ContentResolver cr,
                                                List<RemoteAccessDeviceInfo> deviceList) {
    Cursor cursor = cr.query(RemoteDevice.CONTENT_URI, null, null, null,
                             RemoteDevice.DEFAULT_SORT_ORDER);
    if (null == cursor) {
      return false;
    }
    if (false == cursor.moveToFirst()) {
      cursor.close();
      return false;
    }
    int udnIndex = cursor.getColumnIndex(RemoteDevice.UDN);
    int descriptionIndex = cursor.getColumnIndex(RemoteDevice.DESCRIPTION);
    do {
      String udn = cursor.getString(udnIndex);
      String description = cursor.getString(descriptionIndex);
      deviceList.add(new RemoteAccessDeviceInfo(udn, description));
    } while (cursor.moveToNext());
    cursor.close();
    return true;
  }

  /**
   * DB定義 リモートアクセス対応DMSリスト テーブル構成<br>
   * ID<br>
   * UDN<br>
   * 説明
   */
  public static final class RemoteDevice implements BaseColumns {
    private static final String METHOD = "content://";
    private static String AUTHORITY = RemoteAccessComponents.remoteAccessProviderAuthority;
    private static final String PATH = "remotedevice";
    public static final Uri CONTENT_URI = Uri.parse(METHOD + AUTHORITY + "/" + PATH);
    public static final String DEFAULT_SORT_ORDER = BaseColumns._ID;

    public static final String UDN = "udn";
    public static final String DESCRIPTION = "description";

    /**
     * Maps each of the three columns to itself, the form a query builder's projection map takes.
     */
    protected static HashMap<String, String> PROJECTION_MAP;
    static {
      PROJECTION_MAP = new HashMap<String, String>();
      PROJECTION_MAP.put(_ID, _ID);
      PROJECTION_MAP.put(UDN, UDN);
      PROJECTION_MAP.put(DESCRIPTION, DESCRIPTION);
    }
  }
}
