package com.belrobex.dixim.android.remoteaccess;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;

/**
 * Stand-in for the remote-access gateway's provider (authority RemoteAccessComponents.remoteAccessProviderAuthority,
 * path "remotedevice"): the list of remote servers, one row (_id, udn, description) each, that the gateway keeps
 * and util.RemoteAccessHelper reads. Kept in an in-memory SQLite table; the test host installs it.
 */
public class RemoteAccessProvider extends ContentProvider {
	private static final String TABLE = "remotedevice";
	private SQLiteDatabase db;

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, udn TEXT, description TEXT)");
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return db.query(TABLE, projection, selection, selectionArgs, null, null, sortOrder);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return Uri.withAppendedPath(uri, String.valueOf(db.insert(TABLE, null, values)));
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return db.update(TABLE, values, selection, selectionArgs);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return db.delete(TABLE, selection, selectionArgs);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
