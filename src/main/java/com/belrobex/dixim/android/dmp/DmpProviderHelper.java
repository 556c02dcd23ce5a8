/*
 * Static helpers that read and write the app's setting provider through a ContentResolver, with
 * one content URI per table: name-value settings, name-to-UDN links, saved UPnP devices, video,
 * photo and music playback history, bookmarks and per-container sort criteria. Keyed saves update
 * first and insert only when no row changed. Video history and sort saves instead delete the old
 * row, insert a new one and trim the table to its newest rows by _id. Loaders turn cursor rows
 * into list items or device objects and return null or false when the provider gives no cursor or
 * no rows.
 */
package com.belrobex.dixim.android.dmp;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.belrobex.dixim.android.dmp.customize.VersionCheck;

import java.util.ArrayList;
import java.util.List;

public class DmpProviderHelper {

	public static final String LAST_DMS_KEY = "LAST_DMS";
	public static final String LAST_DMR_KEY = "LAST_DMR";
	public static final String UPLOAD_DMS_KEY = "UPLOAD_DMS";
	public static final String DIGA_TARGET_KEY = "DIGA_TARGET";
	
	/**
	 * Row cap for the sort criteria table, enforced after each saveSortCriteria.
	 */
	public static final int MAX_CACHED_SORTS = 100;
	/**
	 * Row cap for video playback history, enforced after each saveVideoItem; the photo and music
	 * history tables are not trimmed here.
	 */
	public static final int MAX_CACHED_ITEMS = 100;

	/**
	 * Returns the value of the first row whose name column equals name, or null when the provider
	 * gives no cursor or no row matches. Rows are rechecked with String.equals after the
	 * provider's NAME = ? filter, so only an exact, case-sensitive match counts.
	 */
	public static String getSettingValue(ContentResolver contentResolver, String name) {
		String selection = "NAME = ?";
		String[] selectionArgs = { name };
		String value = null;
		
		Cursor c = null;
		
		c = contentResolver.query(SettingProvider.ValueColumns.CONTENT_URI, null, selection, selectionArgs, null);//Note: column nulls
		if (c == null) {
			// maybe something's wrong with the content provider
			return value;
		}
		if (c.moveToFirst()) {
			int nameColumn = c.getColumnIndex("name");
			int valueColumn = c.getColumnIndex("value");
			while (true) {
				boolean found = c.getString(nameColumn).equals(name);
				if (found) {
					value = c.getString(valueColumn);
					break;
				}
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		c.close();
		return value;
	}
	
	/**
	 * A null value removes the setting instead of storing it. Otherwise update-then-insert writes
	 * the pair, and the method returns true on both paths, whatever the provider did.
	 */
	public static boolean saveSettingValue(ContentResolver contentResolver, String name, String value) {
		String selection = "NAME = ?";
		String[] selectionArgs = { name };
		ContentValues values = new ContentValues(2);
		
		if (value != null) {
			
			// save name-value pair
			values.put("name", name);
			values.put("value", value);
			int count = contentResolver.update(SettingProvider.ValueColumns.CONTENT_URI, values, selection, selectionArgs);
			// A count of 0 means no row had this name, so a new one is added; a nonzero count
			// means the existing rows were overwritten.
			if (count == 0) {
				// row does not exist:
				// insert new row
				contentResolver.insert(SettingProvider.ValueColumns.CONTENT_URI, values);
			}
		} else {
			// delete name-value pair
			removeSetting(contentResolver, name);
		}
		
		return true;
	}
	
	public static void removeSetting(ContentResolver contentResolver, String name) {
		String selection = "NAME = ?";
		String[] selectionArgs = { name };
		
		contentResolver.delete(SettingProvider.ValueColumns.CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Same upsert as saveSettingValue on the UDN table: a null udn deletes the name's mapping, and
	 * the result is true on both paths.
	 */
	public static boolean saveUdnForName(ContentResolver contentResolver, String name, String udn) {
		String selection = "NAME = ?";
		String[] selectionArgs = { name };
		ContentValues values = new ContentValues(2);
		
		if (udn != null) {
			values.put("name", name);
			values.put("udn", udn);
			
			int count = contentResolver.update(SettingProvider.UdnColumns.CONTENT_URI, values, selection, selectionArgs);
			if (0 == count) {
				// Row does not exist, insert new
				contentResolver.insert(SettingProvider.UdnColumns.CONTENT_URI, values);
			}
		} else {
			// No UDN-to-name mapping exists. Remove any row with the current name
			removeUdnByName(contentResolver, name);
		}
		
		return true;
	}
	
	public static void removeUdnByName(ContentResolver contentResolver, String name) {
		String selection = "NAME = ?";
		String[] selectionArgs = { name };
		
		contentResolver.delete(SettingProvider.UdnColumns.CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Counterpart of getSettingValue for the UDN table: exact name match, the first hit wins, and
	 * null comes back when there is no cursor or no match.
	 */
	public static String getUdnByName(ContentResolver contentResolver, String name) {
		String selection = "NAME = ?";
		String[] selectionArgs = { name };
		String udn = null;
		
		Cursor c = null;
		
		c = contentResolver.query(SettingProvider.UdnColumns.CONTENT_URI, null, selection, selectionArgs, null);//Note: column nulls
		if (c == null) {
			// maybe something's wrong with the content provider
			return udn;
		}
		if (c.moveToFirst()) {
			int nameColumn = c.getColumnIndex("name");
			int udnColumn = c.getColumnIndex("udn");
			while (true) {
				boolean found = c.getString(nameColumn).equals(name);
				if (found) {
					udn = c.getString(udnColumn);
					break;
				}
				if (!c.moveToNext()) {
					break;
				}
			}
		}
		c.close();
		return udn;
	}

	/**
	 * Upsert keyed on udn: existing rows for the device get the new type, mac and name, otherwise
	 * one row is inserted. String.valueOf turns a null udn into the text "null" for the selection
	 * argument.
	 */
	public static boolean saveDevice(ContentResolver contentResolver, String udn, String type, String mac, String name) {
		ContentValues values = new ContentValues(4);
		// put value to uri - if exists, update it
		values.put("udn", udn);
		values.put("type", type);
		values.put("mac", mac);
		values.put("name", name);
		int count = contentResolver.update(SettingProvider.UpnpDeviceColumns.CONTENT_URI, values, "udn = ?", new String[]{ String.valueOf(udn) });
		if(count == 0){
			contentResolver.insert(SettingProvider.UpnpDeviceColumns.CONTENT_URI, values);
		}
		return true;
	}

	/**
	 * The null selection deletes every saved device row.
	 */
	public static void clearDevices(ContentResolver contentResolver){
		contentResolver.delete(SettingProvider.UpnpDeviceColumns.CONTENT_URI, null, null);
	}

	/**
	 * Reads all saved devices in _id order and returns an offline DeviceInfo for the first whose
	 * udn equals the argument. Returns null when there is no cursor, no row or no match. The
	 * argument must be non-null because it is the receiver of equals.
	 */
	public static DeviceInfo getDevice(ContentResolver contentResolver, String udn) {
		Cursor cursor = contentResolver.query(SettingProvider.UpnpDeviceColumns.CONTENT_URI, null, null, null, "_id");
		if (null == cursor) {
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		int udnColumn = cursor.getColumnIndex("udn");
		int typeColumn = cursor.getColumnIndex("type");
		int macColumn = cursor.getColumnIndex("mac");
		int nameColumn = cursor.getColumnIndex("name");
		
		while (true) {
			String deviceUdn = cursor.getString(udnColumn);
			String deviceType = cursor.getString(typeColumn);	
			String deviceMac = cursor.getString(macColumn);
			String deviceName = cursor.getString(nameColumn);
			if (udn.equals(deviceUdn)) {
				// this registration info matches
				DeviceInfo result = DeviceFactory.createOfflineDevice(
					deviceUdn,
					deviceType,
					deviceMac,
					deviceName);
				cursor.close();
				return result;
			}
			if (!cursor.moveToNext()) {
				break;
			}
		}
		cursor.close();
		return null;
	}
	
	/**
	 * Appends one offline DeviceInfo per saved row, in _id order, to the caller's list without
	 * clearing it. Returns false when there is no cursor or no rows, and the list is then
	 * unchanged.
	 */
	public static boolean loadDevices(ContentResolver resolver, List<DeviceInfo> list) {
		Cursor cursor = resolver.query(
				SettingProvider.UpnpDeviceColumns.CONTENT_URI, 
				null, 
				null,
				null, 
				"_id");
		if (null == cursor) {
			return false;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		}
		
		int udnColumn = cursor.getColumnIndex("udn");
		int typeColumn = cursor.getColumnIndex("type");
		int macColumn = cursor.getColumnIndex("mac");
		int nameColumn = cursor.getColumnIndex("name");
		
		while (true) {
			// create devices from saved registrations
			DeviceInfo device = DeviceFactory.createOfflineDevice(
				cursor.getString(udnColumn),
				cursor.getString(typeColumn),
				cursor.getString(macColumn),
				cursor.getString(nameColumn));
			
			list.add(device);
			
			if (!cursor.moveToNext()) {
				break;
			}
		}
		cursor.close();
		
		return true;
	}

	/**
	 * Builds the video history list newest first (_id DESC). Returns null, not an empty list, for
	 * a null context, a missing cursor or an empty table.
	 */
	public static List<DmpListItem> loadRecordedItems(Context context) {
		if(context == null)
			return null;
		ContentResolver resolver = context.getContentResolver();
		Cursor cursor = resolver.query(
				SettingProvider.VideoPlaybackHistoryColumns.CONTENT_URI, 
				null, 
				null,
				null, 
				"_id DESC");
		if (null == cursor) {
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		
		List<DmpListItem> list = new ArrayList<>();
		int titleColumn = cursor.getColumnIndex("title");
		int udnColumn = cursor.getColumnIndex("udn");
		int objectIdColumn = cursor.getColumnIndex("object_id");
		int albumColumn = cursor.getColumnIndex("album");
		int channelNameColumn = cursor.getColumnIndex("channel_name");
		int dateColumn = cursor.getColumnIndex("date");
		int durationColumn = cursor.getColumnIndex("duration");
		int ratingColumn = cursor.getColumnIndex("rating");
		
		while (true) {
			DmpListItem item = new DetailedDidlItem(
				cursor.getString(udnColumn),
				cursor.getString(objectIdColumn),
				cursor.getString(titleColumn),
				cursor.getString(dateColumn),
				cursor.getString(durationColumn),
				cursor.getString(albumColumn),
				cursor.getString(channelNameColumn),
				cursor.getString(ratingColumn));
			// When VersionCheck.isBelowVersion is true for the row's rating text, an EmptyDidlItem
			// takes the entry's place, so the list still holds one element per row.
			if(VersionCheck.isBelowVersion(context, cursor.getString(ratingColumn))){
				item = new EmptyDidlItem();
			}
			list.add(item);
			if (!cursor.moveToNext()) {
				break;
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Photo history, newest first, as SecureDownloadEntry items; null when there is no cursor or
	 * no rows.
	 */
	public static List<DmpListItem> loadPhotoItems(ContentResolver resolver) {
		Cursor cursor = resolver.query(
				SettingProvider.PhotoPlaybackHistoryColumns.CONTENT_URI, 
				null, 
				null,
				null, 
				"_id DESC");
		if (null == cursor) {
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		
		List<DmpListItem> list = new ArrayList<>();
		int titleColumn = cursor.getColumnIndex("title");
		int udnColumn = cursor.getColumnIndex("udn");
		int objectIdColumn = cursor.getColumnIndex("object_id");
		int albumColumn = cursor.getColumnIndex("album");
		int dateColumn = cursor.getColumnIndex("date");
		
		while (true) {
			DmpListItem item = new SecureDownloadEntry(
				cursor.getString(udnColumn),
				cursor.getString(objectIdColumn),
				cursor.getString(titleColumn),
				cursor.getString(dateColumn),
				cursor.getString(albumColumn));
			list.add(item);
			
			if (!cursor.moveToNext()) {
				break;
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Music history, newest first, as AudioListItem items, with the same null cases as
	 * loadPhotoItems.
	 */
	public static List<DmpListItem> loadAudioItems(ContentResolver resolver) {
		Cursor cursor = resolver.query(
			SettingProvider.MusicPlaybackHistoryColumns.CONTENT_URI, 
			null, 
			null,
			null, 
			"_id DESC");
		if (null == cursor) {
			return null;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		
		List<DmpListItem> list = new ArrayList<>();
		int titleColumn = cursor.getColumnIndex("title");
		int udnColumn = cursor.getColumnIndex("udn");
		int objectIdColumn = cursor.getColumnIndex("object_id");
		int albumColumn = cursor.getColumnIndex("album");
		int artistColumn = cursor.getColumnIndex("artist");
		int genreColumn = cursor.getColumnIndex("genre");
		int durationColumn = cursor.getColumnIndex("duration");
		
		while (true) {
			AudioListItem item = new AudioListItem(
				cursor.getString(udnColumn),
				cursor.getString(objectIdColumn),
				cursor.getString(titleColumn),
				cursor.getString(albumColumn),
				cursor.getString(artistColumn),
				cursor.getString(genreColumn),
				cursor.getString(durationColumn));
			list.add(item);
			
			if (!cursor.moveToNext()) {
				break;
			}
		}
		cursor.close();
		return list;
	}

	/**
	 * Records a video in the history and returns true. Deleting any row with the same udn and
	 * object_id before the insert keeps one row per item and stores a replayed item as a new row
	 * rather than updating it in place. The _id DESC order used here and in loadRecordedItems
	 * treats the highest _id as most recent.
	 */
	public static boolean saveVideoItem(ContentResolver resolver, String udn, String objectId, String itemTitle, String fileDateString, 
											String duration, String album, String channelName, String resumePoint, String rating) {
		ContentValues values = new ContentValues(9);
		values.put("udn", udn);
		values.put("object_id", objectId);
		values.put("title", itemTitle);
		values.put("date", fileDateString);
		values.put("duration", duration);
		values.put("album", album);
		values.put("channel_name", channelName);
		values.put("resume_point", resumePoint);
		values.put("rating", rating);
		
		// delete first
		String whereClause = "udn = ? AND object_id = ?";
		String[] whereArgs = { String.valueOf(udn), String.valueOf(objectId) };
		resolver.delete(SettingProvider.VideoPlaybackHistoryColumns.CONTENT_URI, whereClause, whereArgs);
		// only then insert the fresh entry
		resolver.insert(SettingProvider.VideoPlaybackHistoryColumns.CONTENT_URI, values);
		
		// limit number of stored cache entries
		Cursor cursor = resolver.query(
			SettingProvider.VideoPlaybackHistoryColumns.CONTENT_URI,
			new String[]{"_id"}, 
			null, 
			null, 
			"_id DESC");
		
		// Trims the table to the newest MAX_CACHED_ITEMS rows. Position 100 in _id DESC order is
		// the 101st newest row, and deleting every _id at or below it leaves positions 0 to 99.
		// For example, with 101 rows holding ids 1 to 101, position 100 holds id 1, so only id 1
		// is removed.
		if(MAX_CACHED_ITEMS < cursor.getCount()){
			int minimum;
			cursor.moveToPosition(MAX_CACHED_ITEMS);
			minimum = cursor.getInt(0);
			
			whereClause = "_id <= " + minimum;
			resolver.delete(
				SettingProvider.VideoPlaybackHistoryColumns.CONTENT_URI, 
				whereClause, 
				null);
		}
		cursor.close();
		return true;
	}
	
	/**
	 * Returns the stored resume point of the first matching history row. It gives 0 when either
	 * key is null, no cursor or row exists, or the text is not an int. Integer.parseInt also
	 * throws NumberFormatException on null, so a null column yields 0 too.
	 */
	public static int getResumePoint(ContentResolver resolver, String udn, String objectId) {
		int csl = 0;
		if(udn != null && objectId != null){
			String[] columns = {"resume_point"};
			String whereClause = "udn = ? AND object_id = ?";
			String[] whereArgs = { udn, objectId };
			Cursor cursor = resolver.query(
					SettingProvider.VideoPlaybackHistoryColumns.CONTENT_URI, 
					columns, 
					whereClause,
					whereArgs, 
					null);
			
			if ( null == cursor) {
				return csl;
			}
			
			// The finally block closes the cursor on every path here, including the early return
			// for an empty result.
			try {
				if (!cursor.moveToFirst()) {
					return csl;
				}
				
				int resumeColumn = cursor.getColumnIndex("resume_point");
				try {
					csl = Integer.parseInt(cursor.getString(resumeColumn));
				} catch (NumberFormatException e) {
				}
			} finally {
				cursor.close();
			}
		}
		return csl;
	}

	/**
	 * Bookmark upsert keyed on udn plus container id: the title is overwritten when the pair
	 * exists, otherwise a row is added; returns true either way.
	 */
	public static boolean saveContainer(
		ContentResolver contentResolver, 
		String containername,
		String objectId,
		String udn) {
		ContentValues values = new ContentValues(3);
		// put value to uri - if exists, update it
		values.put("title", containername);
		values.put("udn", udn);
		values.put("container_id", objectId);
		
		String selection = "udn = ? AND container_id = ?";
		String[] selectionArgs = { String.valueOf(udn), String.valueOf(objectId) };
		
		int count = contentResolver.update(
			SettingProvider.BookmarkColumns.CONTENT_URI, 
			values, 
			selection, 
			selectionArgs);
		if (0 == count) {
			contentResolver.insert(SettingProvider.BookmarkColumns.CONTENT_URI, values);
		}
		
		return true;
	}

	/**
	 * Deletes the bookmark rows matching the entry's udn and container id, both passed through
	 * String.valueOf like the save path.
	 */
	public static void deleteContainer(ContentResolver contentResolver, BookmarkEntry bookmarkedItem) {
		String selection = "udn = ? AND container_id = ?";
		String[] selectionArgs = { String.valueOf(bookmarkedItem.getUdn()), String.valueOf(bookmarkedItem.getContainerId()) };
		
		contentResolver.delete(SettingProvider.BookmarkColumns.CONTENT_URI, selection, selectionArgs);
	}

	/**
	 * Appends every bookmark to the caller's list in the provider's default order, since no sort
	 * order is passed. Returns false when there is no cursor or no rows.
	 */
	public static boolean loadSavedContainers(
		ContentResolver contentResolver,
		ArrayList<BookmarkEntry> list) {
		
		Cursor cursor = contentResolver.query(
				SettingProvider.BookmarkColumns.CONTENT_URI, 
				null, 
				null,
				null, 
				null);
		if (null == cursor) {
			return false;
		}
		if (!cursor.moveToFirst()) {
			cursor.close();
			return false;
		}
		
		int titleColumn = cursor.getColumnIndex("title");
		int udnColumn = cursor.getColumnIndex("udn");
		int containerIdColumn = cursor.getColumnIndex("container_id");
		
		while (true) {
			BookmarkEntry savedContainer = new BookmarkEntry(
				cursor.getString(titleColumn),
				cursor.getString(udnColumn),
				cursor.getString(containerIdColumn));
			list.add(savedContainer);
			
			if (!cursor.moveToNext()) {
				break;
			}
		}
		cursor.close();
		return true;
	}

	/**
	 * Keeps one sort criteria per udn and container id by deleting the old row and inserting a new
	 * one. It then trims the table to the MAX_CACHED_SORTS newest rows by _id, the same way
	 * saveVideoItem does, and returns true.
	 */
	public static boolean saveSortCriteria(ContentResolver contentResolver, String udn, String objectId, String criteria) {
		ContentValues values = new ContentValues(3);
		values.put("udn", udn);
		values.put("container_id", objectId);
		values.put("sort_criteria", criteria);

		String selection = "udn = ? AND container_id = ?";
		String[] selectionArgs = { String.valueOf(udn), String.valueOf(objectId) };
		
		// delete the old entry, then insert the fresh one
		contentResolver.delete(SettingProvider.ContainerStateColumns.CONTENT_URI, selection, selectionArgs);
		contentResolver.insert(SettingProvider.ContainerStateColumns.CONTENT_URI, values);
		// limit number of stored cache entries
		Cursor cursor = contentResolver.query(
			SettingProvider.ContainerStateColumns.CONTENT_URI,
			new String[]{"_id"}, 
			null, 
			null, 
			"_id DESC");
		
		// As in saveVideoItem, the _id at position 100 of the descending list is the oldest one to
		// drop, so rows at or below it go and 100 remain.
		if(MAX_CACHED_SORTS < cursor.getCount()){
			int minimum;
			cursor.moveToPosition(MAX_CACHED_SORTS);
			minimum = cursor.getInt(0);
			
			selection = "_id <= " + minimum;
			contentResolver.delete(
				SettingProvider.ContainerStateColumns.CONTENT_URI, 
				selection, 
				null);
		}
		cursor.close();
		return true;
	}

	/**
	 * Returns the sort criteria of the first row for the pair. It returns null when either key is
	 * null, there is no cursor or row, or reading the column throws IllegalStateException. The
	 * finally block closes the cursor on each of these returns.
	 */
	public static String getSortCriteria(ContentResolver resolver, String udn, String objectId) {
		
		if(udn != null && objectId != null){
			String[] columns = {"sort_criteria"};
			String whereClause = "udn = ? AND container_id = ?";
			String[] whereArgs = { udn, objectId };
			Cursor cursor = resolver.query(
				SettingProvider.ContainerStateColumns.CONTENT_URI, 
				columns, 
				whereClause,
				whereArgs, 
				null);
			
			if( null == cursor) {
				return null;
			}
			
			try {
				if (!cursor.moveToFirst()) {
					return null;
				}
				
				int resumeColumn = cursor.getColumnIndex("sort_criteria");
				try {
					String sortCriteria = cursor.getString(resumeColumn);
					return sortCriteria;
				} catch (IllegalStateException e) {
					return null;
				}
			} finally {
				cursor.close();
			}
		}
		return null;
	}

	/**
	 * Empties the three playback history tables only; settings, devices, bookmarks and sort
	 * criteria stay.
	 */
	public static void clearMediaCache(ContentResolver resolver) {
		resolver.delete(SettingProvider.PhotoPlaybackHistoryColumns.CONTENT_URI, null, null);
		resolver.delete(SettingProvider.MusicPlaybackHistoryColumns.CONTENT_URI, null, null);
		resolver.delete(SettingProvider.VideoPlaybackHistoryColumns.CONTENT_URI, null, null);
	}
}
