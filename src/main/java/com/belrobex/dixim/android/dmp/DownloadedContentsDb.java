/*
 * Stores records of downloaded content in an SQLite table, one row per remote UDN and object ID
 * pair, which a UNIQUE constraint keeps distinct. open(path) must succeed before any query, save,
 * update or delete, because those use the database field directly. Each row maps to a
 * DownloadItem, both when it is read and when it is written. save first tries update and only
 * inserts when update did not change exactly one row. close releases the connection.
 */
package com.belrobex.dixim.android.dmp;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class DownloadedContentsDb {

    public static final String TABLE_NAME = "downloadedContents";
    public static final String ID_COLUMN = "_id";
    public static final String COLUMN_REMOTE_UDN = "remote_udn";
    public static final String COLUMN_REMOTE_OBJECT_ID = "remote_object_id";
    public static final String COLUMN_REMOTE_PARENT_ID = "remote_parent_id";
    public static final String COLUMN_RANDOM_TRANSFER = "random_transfer";
    public static final String COLUMN_LOCAL_FILEPATH = "local_filepath";

    /**
     * TAG for loging.
     */
    private static final String TAG = "DownloadedContentsDatab";

    /**
     * Rows come back in _id order, which is insertion order because _id is AUTOINCREMENT.
     */
    private static final String SORT_ORDER = "_id";

    /**
     * Name of the UNIQUE constraint on (remote_udn, remote_object_id). A second insert of the same
     * pair fails, so save tries update first.
     */
    private static final String CONSTRAINT_UDN_AND_OBJECT_ID = "udn_and_object_id";

    /**
     * Version passed to SQLiteOpenHelper; onUpgrade does nothing.
     */
    private static final int DATABASE_VERSION = 1;

    private class DatabaseHelper extends SQLiteOpenHelper {

        public DatabaseHelper(Context context, String dbName) {
            super(context, dbName, null, DATABASE_VERSION);
        }

        /**
         * Looks the table up in sqlite_master and creates it only if absent. The cursor is closed
         * in finally even when execSQL throws.
         */
        private void createTableIfMissing(SQLiteDatabase db) {
            Cursor c =
                    db.rawQuery(
                            "SELECT name FROM sqlite_master WHERE type='table' AND name='"
                                    + DownloadedContentsDb.TABLE_NAME + "'",
                            null);
            try {
                if (c.getCount() == 0) {
                    String sql = "CREATE TABLE " + DownloadedContentsDb.TABLE_NAME + " ( "
                            + DownloadedContentsDb.ID_COLUMN
                            + " INTEGER PRIMARY KEY AUTOINCREMENT, "
                            + DownloadedContentsDb.COLUMN_REMOTE_UDN + " TEXT NOT NULL, "
                            + DownloadedContentsDb.COLUMN_REMOTE_OBJECT_ID + " TEXT NOT NULL, "
                            + DownloadedContentsDb.COLUMN_REMOTE_PARENT_ID + " TEXT NOT NULL, "
                            + DownloadedContentsDb.COLUMN_RANDOM_TRANSFER + " INTEGER, "
                            + DownloadedContentsDb.COLUMN_LOCAL_FILEPATH + " TEXT NOT NULL, "
                            + "CONSTRAINT " + DownloadedContentsDb.CONSTRAINT_UDN_AND_OBJECT_ID
                            + " UNIQUE ("
                            + DownloadedContentsDb.COLUMN_REMOTE_UDN + ","
                            + DownloadedContentsDb.COLUMN_REMOTE_OBJECT_ID + ")"
                            + ");";
                    db.execSQL(sql);
                }
            } finally {
                c.close();
            }
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // SQLiteOpenHelper calls onCreate only when the database file is new.
            createTableIfMissing(db);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int i, int i1) {}
    }

    private Context context = null;

    private SQLiteDatabase database = null;

    /**
     * Only keeps the context; no database exists until open is called.
     */
    public DownloadedContentsDb(Context context) {
        this.context = context;
    }

    public static boolean getBooleanColumn(Cursor c, String columnName) {
        return getBooleanColumnOrDefault(c, columnName, false);
    }

    /**
     * Returns defaultValue when the cursor lacks the column (index -1). Otherwise any nonzero
     * integer counts as true: 1 gives true, 0 gives false.
     */
    public static boolean getBooleanColumnOrDefault(Cursor c, String columnName, boolean defaultValue) {
        int columnIndex = c.getColumnIndex(columnName);
        if (columnIndex == -1) {
            return defaultValue;
        }
        return (c.getInt(columnIndex) != 0);
    }

    /**
     * Creates the parent directories of the database path and reports whether the parent is
     * writable. A bare file name has no parent, so it gives false and open refuses it.
     */
    private boolean ensureParentWritable(String databasePath) {
        File ramdiskDirectory = new File(databasePath);
        if (ramdiskDirectory.getParentFile() != null) {
            ramdiskDirectory.getParentFile().mkdirs();
            if (ramdiskDirectory.getParentFile().canWrite()) {
                return true;
            }
        }
        return false;
    }

    public void close() {
        if (database != null) {
            database.close();
        }
    }

    /**
     * Compares against the absolute form of path, so a relative path is resolved against the
     * process working directory first. Returns the number of rows deleted.
     */
    public int deleteByLocalPath(String path) {
        File dir = new File(path);
        String whereClause = COLUMN_LOCAL_FILEPATH + " = ?";
        int result = database.delete(TABLE_NAME, whereClause, new String[] { dir.getAbsolutePath() });
        return result;
    }

    public int deleteByRemoteId(String remoteUdn, String remoteObjectId) {
        String whereClause =
                COLUMN_REMOTE_UDN + " = ? AND " + COLUMN_REMOTE_OBJECT_ID + " = ?";
        int result = database.delete(TABLE_NAME, whereClause, new String[] { remoteUdn, remoteObjectId });
        return result;
    }

    /**
     * Null arguments return null without a query. Because the pair is unique, at most one row
     * matches.
     */
    public DownloadItem queryByRemoteIds(String udn, String objectId) {
        if ((udn == null) || (objectId == null)) {
            return null;
        }
        String selectionClause =
                COLUMN_REMOTE_UDN + "=? AND " + COLUMN_REMOTE_OBJECT_ID + "=?";
        Cursor c = database.query(TABLE_NAME, null, selectionClause, new String[] { udn, objectId }, null, null,
                SORT_ORDER);
        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        int remote_udn_column = c.getColumnIndex(COLUMN_REMOTE_UDN);
        int remote_object_id_column = c.getColumnIndex(COLUMN_REMOTE_OBJECT_ID);
        int remote_parent_id_column = c.getColumnIndex(COLUMN_REMOTE_PARENT_ID);
        int local_filepath_column = c.getColumnIndex(COLUMN_LOCAL_FILEPATH);
        DownloadItem rv =
                new DownloadItem(c.getString(remote_udn_column), c.getString(remote_object_id_column),
                        c.getString(remote_parent_id_column),
                        getBooleanColumn(c, COLUMN_RANDOM_TRANSFER),
                        c.getString(local_filepath_column));
        c.close();
        return rv;
    }

    /**
     * An empty table returns null, not an empty list.
     */
    public List<DownloadItem> getAll() {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, SORT_ORDER);
        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        List<DownloadItem> rv = new ArrayList<DownloadItem>();
        int remote_udn_column = c.getColumnIndex(COLUMN_REMOTE_UDN);
        int remote_object_id_column = c.getColumnIndex(COLUMN_REMOTE_OBJECT_ID);
        int remote_parent_id_column = c.getColumnIndex(COLUMN_REMOTE_PARENT_ID);
        int local_filepath_column = c.getColumnIndex(COLUMN_LOCAL_FILEPATH);
        do {
            rv.add(new DownloadItem(c.getString(remote_udn_column), c.getString(remote_object_id_column),
                    c.getString(remote_parent_id_column),
                    getBooleanColumn(c, COLUMN_RANDOM_TRANSFER), c.getString(local_filepath_column)));
        } while (c.moveToNext());
        c.close();
        return rv;
    }

    /**
     * Null until open has succeeded.
     */
    public String getDatabasePath() {
        if (database == null)
            return null;

        return database.getPath();
    }

    /**
     * name is the full database path. Returns false when its parent is not writable, the helper
     * returns no database, or an SQLiteException occurs.
     */
    public boolean open(String name) {
        try {
            if (!ensureParentWritable(name)) {
                return false;
            }

            DatabaseHelper helper = new DatabaseHelper(context, name);
            database = helper.getWritableDatabase();
            if (database == null) {
                Log.e(TAG, "init: fail to create database");
                return false;
            }
        } catch (SQLiteException e) {
            Log.e(TAG, "init: SQLiteException.");
            return false;
        }
        return true;
    }

    /**
     * Column mapping used by both save and update: getName to the UDN, getUrl to the object ID,
     * getChecksum to the parent ID, getCached to 1 or 0, getLocalPath to the file path. When
     * update changes no row, insert runs, and insert returns -1 on failure, giving false.
     */
    public boolean save(DownloadItem downloadedItem) {
        ContentValues values = new ContentValues(5);
        values.put(COLUMN_REMOTE_UDN, downloadedItem.getName());
        values.put(COLUMN_REMOTE_OBJECT_ID, downloadedItem.getUrl());
        values.put(COLUMN_REMOTE_PARENT_ID, downloadedItem.getChecksum());
        values.put(COLUMN_RANDOM_TRANSFER, downloadedItem.getCached() ? 1 : 0);
        values.put(COLUMN_LOCAL_FILEPATH, downloadedItem.getLocalPath());
        return (update(downloadedItem)) || (database.insert(TABLE_NAME, null, values) >= 0);
    }

    /**
     * Logs the row count and every field of each row at info level, with a marker line after each
     * row and at the end.
     */
    public void logAll() {
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, SORT_ORDER);
        if (c == null) {
            Log.i(TAG, "----------- no cursor -----------");
            Log.i(TAG, "============================================");
            return;
        }
        if (!c.moveToFirst()) {
            c.close();
            Log.i(TAG, "----------- no Contents -----------");
            Log.i(TAG, "============================================");
            return;
        }
        Log.i(TAG, ">>>>> count = " + c.getCount());
        int remote_udn_column = c.getColumnIndex(COLUMN_REMOTE_UDN);
        int remote_object_id_column = c.getColumnIndex(COLUMN_REMOTE_OBJECT_ID);
        int remote_parent_id_column = c.getColumnIndex(COLUMN_REMOTE_PARENT_ID);
        int local_filepath_column = c.getColumnIndex(COLUMN_LOCAL_FILEPATH);
        do {
            Log.i(TAG, "REMOTE_UDN=" + c.getString(remote_udn_column));
            Log.i(TAG, "REMOTE_OBJECT_ID=" + c.getString(remote_object_id_column));
            Log.i(TAG, "REMOTE_PARENT_ID=" + c.getString(remote_parent_id_column));
            Log.i(TAG, "RANDOM_TRANSFER=" + getBooleanColumn(c, COLUMN_RANDOM_TRANSFER));
            Log.i(TAG, "LOCAL_FILEPATH=" + c.getString(local_filepath_column));
            Log.d(TAG, "-----------");
        } while (c.moveToNext());
        c.close();
        Log.i(TAG, "============================================");
    }

    /**
     * Gives the same item as queryByRemoteIds for a unique pair, but reads every row in _id order
     * and compares in Java, returning the first match.
     */
    public DownloadItem findByUdnAndObjectId(String udn, String url) {
        if ((udn == null) || (url == null)) {
            return null;
        }
        Cursor c = database.query(TABLE_NAME, null, null, null, null, null, SORT_ORDER);
        if (c == null) {
            return null;
        }
        if (!c.moveToFirst()) {
            c.close();
            return null;
        }
        int remote_udn_column = c.getColumnIndex(COLUMN_REMOTE_UDN);
        int remote_object_id_column = c.getColumnIndex(COLUMN_REMOTE_OBJECT_ID);
        int remote_parent_id_column = c.getColumnIndex(COLUMN_REMOTE_PARENT_ID);
        int local_filepath_column = c.getColumnIndex(COLUMN_LOCAL_FILEPATH);
        do {
            if ((udn.equals(c.getString(remote_udn_column)))
                    && (url.equals(c.getString(remote_object_id_column)))) {
                DownloadItem rv =
                        new DownloadItem(c.getString(remote_udn_column), c
                                .getString(remote_object_id_column), c.getString(remote_parent_id_column),
                                getBooleanColumn(c, COLUMN_RANDOM_TRANSFER), c
                                .getString(local_filepath_column));
                c.close();
                return rv;
            }

        } while (c.moveToNext());

        c.close();
        return null;
    }

    /**
     * Matches on the unique pair. True only when exactly one row changed, so a missing row gives
     * false and makes save insert.
     */
    public boolean update(DownloadItem downloadedItem) {
        ContentValues values = new ContentValues(5);
        values.put(COLUMN_REMOTE_UDN, downloadedItem.getName());
        values.put(COLUMN_REMOTE_OBJECT_ID, downloadedItem.getUrl());
        values.put(COLUMN_REMOTE_PARENT_ID, downloadedItem.getChecksum());
        values.put(COLUMN_RANDOM_TRANSFER, downloadedItem.getCached() ? 1 : 0);
        values.put(COLUMN_LOCAL_FILEPATH, downloadedItem.getLocalPath());
        String whereClause =
                COLUMN_REMOTE_UDN + " = ? AND " + COLUMN_REMOTE_OBJECT_ID + " = ?";
        return (database.update(TABLE_NAME, values, whereClause,
                new String[] { downloadedItem.getName(), downloadedItem.getUrl() }) == 1);
    }

}
