/*
 * Serves a SQLite settings database as a content provider with nine tables, each reachable by a
 * collection URI and by an item URI ending in a numeric row id. attachInfo stores the authority in
 * a static field before the superclass runs onCreate, which registers the URI patterns under that
 * authority and opens the database through DatabaseHelper. Every insert, query, update and delete
 * passes its URI through the matcher. Switch helpers then turn the match code into a table name,
 * required columns, projection map, sort order, base URI or MIME type. The nested column classes
 * hold the names that the helpers and the table-creation SQL share.
 */
package com.belrobex.dixim.android.dmp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.BaseColumns;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;

/**
 * This class provides access to a database of setting values.
 */
public class SettingProvider extends ContentProvider {

  /**
   * Authority of this provider, taken from the provider info in {@link #attachInfo}.
   */
  private static String authority;

  /**
   * Each nested column class builds its CONTENT_URI once, when that class first loads, from this
   * prefix and the static authority. Those classes must therefore not be loaded before attachInfo
   * has stored the authority.
   */
  private static final String CONTENT_SCHEME = "content://";

  /**
   * Match codes come in collection/item pairs, one pair per table, and every code must stay
   * distinct because isCollectionUri and each switch helper branch on them; the value table's pair
   * is 11 and 12.
   */
  private static final int UDN_DIR_CODE = 1;
  private static final int UDN_ITEM_CODE = 2;
  private static final int VALUE_DIR_CODE = 11;
  private static final int VALUE_ITEM_CODE = 12;

  private static final int BOOKMARK_DIR_CODE = 3;
  private static final int BOOKMARK_ITEM_CODE = 4;

  /**
   * The history tables take the codes 5 to 10, and the device, container state and player settings
   * tables take 13 to 18.
   */
  private static final int VIDEO_HISTORY_DIR_CODE = 5;
  private static final int VIDEO_HISTORY_ITEM_CODE = 6;
  private static final int MUSIC_HISTORY_DIR_CODE = 7;
  private static final int MUSIC_HISTORY_ITEM_CODE = 8;
  private static final int PHOTO_HISTORY_DIR_CODE = 9;
  private static final int PHOTO_HISTORY_ITEM_CODE = 10;
  private static final int UPNP_DEVICE_DIR_CODE = 13;
  private static final int UPNP_DEVICE_ITEM_CODE = 14;
  private static final int CONTAINER_STATE_DIR_CODE = 15;
  private static final int CONTAINER_STATE_ITEM_CODE = 16;
  private static final int PLAYER_SETTINGS_DIR_CODE = 17;
  private static final int PLAYER_SETTINGS_ITEM_CODE = 18;

  /**
   * Both aliases equal VIDEO_HISTORY_DIR_CODE, 5, so any code compared against them means the
   * video history collection.
   */
  private static final int VIDEO_HISTORY_CODE = VIDEO_HISTORY_DIR_CODE;
  private static final int VIDEO_HISTORY_CODE_ALT = VIDEO_HISTORY_DIR_CODE;

  /**
   * Equals PLAYER_SETTINGS_ITEM_CODE, the highest code registered in buildUriMatcher.
   */
  private static final int LAST_MATCH_CODE = 18;

  /**
   * Tag for the onCreate failure log and the upgrade log in DatabaseHelper.
   */
  private static final String TAG = "SettingProvider";

  // Database information:

  private static final String DATABASE_NAME = "setting.db";

  /** Schema version of the setting database. */
  private static final int DATABASE_VERSION = 5;

  /**
   * Maps a matched URI, whether a collection or a single row, to its table's CONTENT_URI. insert
   * appends the new row id to this result, so a row added through .../bookmark is reported as
   * .../bookmark/<id>. An unmatched URI gives null.
   */
  private Uri getBaseUri(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case UDN_DIR_CODE:
      case UDN_ITEM_CODE:
        return UdnColumns.CONTENT_URI;
      case BOOKMARK_DIR_CODE:
      case BOOKMARK_ITEM_CODE:
        return BookmarkColumns.CONTENT_URI;
      case VIDEO_HISTORY_DIR_CODE:
      case VIDEO_HISTORY_ITEM_CODE:
        return VideoPlaybackHistoryColumns.CONTENT_URI;
      case MUSIC_HISTORY_DIR_CODE:
      case MUSIC_HISTORY_ITEM_CODE:
        return MusicPlaybackHistoryColumns.CONTENT_URI;
      case PHOTO_HISTORY_DIR_CODE:
      case PHOTO_HISTORY_ITEM_CODE:
        return PhotoPlaybackHistoryColumns.CONTENT_URI;
      case VALUE_DIR_CODE:
      case VALUE_ITEM_CODE:
        return ValueColumns.CONTENT_URI;
      case UPNP_DEVICE_DIR_CODE:
      case UPNP_DEVICE_ITEM_CODE:
        return UpnpDeviceColumns.CONTENT_URI;
      case CONTAINER_STATE_DIR_CODE:
      case CONTAINER_STATE_ITEM_CODE:
        return ContainerStateColumns.CONTENT_URI;
      case PLAYER_SETTINGS_DIR_CODE:
      case PLAYER_SETTINGS_ITEM_CODE:
        return PlayerSettingsColumns.CONTENT_URI;
      default:
        return null;
    }
  }

  /**
   * Every table is created with _id as INTEGER PRIMARY KEY AUTOINCREMENT, so item URIs for all
   * tables filter on this one column.
   */
  private String getIdColumn() {
    return BaseColumns._ID;
  }

  /**
   * Builds the type from a dir or item prefix plus a per-table subtype. For example, .../value
   * gets the dir prefix and .../value/3 gets the item prefix, both with the same value subtype. An
   * unmatched URI returns an empty string, not null.
   */
  private String getMimeType(Uri uri) {
    int match = uriMatcher.match(uri);
    String prefix;
    if (isCollectionUri(uri)) {
      prefix = "vnd.android.cursor.dir/";
    } else {
      prefix = "vnd.android.cursor.item/";
    }

    switch (match) {
      case UDN_DIR_CODE:
      case UDN_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.udn";
      case BOOKMARK_DIR_CODE:
      case BOOKMARK_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.bookmark";
      case VIDEO_HISTORY_DIR_CODE:
      case VIDEO_HISTORY_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.video_playback_history";
      case MUSIC_HISTORY_DIR_CODE:
      case MUSIC_HISTORY_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.music_playback_history";
      case PHOTO_HISTORY_DIR_CODE:
      case PHOTO_HISTORY_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.photo_playback_history";
      case VALUE_DIR_CODE:
      case VALUE_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.value";
      case UPNP_DEVICE_DIR_CODE:
      case UPNP_DEVICE_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.upnpdevice";
      case CONTAINER_STATE_DIR_CODE:
      case CONTAINER_STATE_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.container_state";
      case PLAYER_SETTINGS_DIR_CODE:
      case PLAYER_SETTINGS_ITEM_CODE:
        return prefix + "vnd.belrobex.dixim.android.dmp.settingprovider.player_settings";
      default:
        return "";
    }
  }

  /**
   * Returns the table's identity column map, which query uses only for collection URIs. Each map
   * lists _id beside the insert columns, so callers may request the row id, and SQLiteQueryBuilder
   * refuses projection columns missing from the map.
   */
  private HashMap<String, String> getProjectionMap(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case UDN_DIR_CODE:
      case UDN_ITEM_CODE:
        return UdnColumns.PROJECTION_MAP;
      case BOOKMARK_DIR_CODE:
      case BOOKMARK_ITEM_CODE:
        return BookmarkColumns.PROJECTION_MAP;
      case VIDEO_HISTORY_DIR_CODE:
      case VIDEO_HISTORY_ITEM_CODE:
        return VideoPlaybackHistoryColumns.PROJECTION_MAP;
      case MUSIC_HISTORY_DIR_CODE:
      case MUSIC_HISTORY_ITEM_CODE:
        return MusicPlaybackHistoryColumns.PROJECTION_MAP;
      case PHOTO_HISTORY_DIR_CODE:
      case PHOTO_HISTORY_ITEM_CODE:
        return PhotoPlaybackHistoryColumns.PROJECTION_MAP;
      case VALUE_DIR_CODE:
      case VALUE_ITEM_CODE:
        return ValueColumns.PROJECTION_MAP;
      case UPNP_DEVICE_DIR_CODE:
      case UPNP_DEVICE_ITEM_CODE:
        return UpnpDeviceColumns.PROJECTION_MAP;
      case CONTAINER_STATE_DIR_CODE:
      case CONTAINER_STATE_ITEM_CODE:
        return ContainerStateColumns.PROJECTION_MAP;
      case PLAYER_SETTINGS_DIR_CODE:
      case PLAYER_SETTINGS_ITEM_CODE:
        return PlayerSettingsColumns.PROJECTION_MAP;
      default:
        return null;
    }
  }

  /**
   * Returns the columns insert demands as keys. These never include _id, which SQLite assigns. The
   * null result for an unmatched URI is never reached by insert, because insert rejects
   * non-collection URIs first.
   */
  private String[] getProjection(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case UDN_DIR_CODE:
      case UDN_ITEM_CODE:
        return UdnColumns.PROJECTION;
      case BOOKMARK_DIR_CODE:
      case BOOKMARK_ITEM_CODE:
        return BookmarkColumns.PROJECTION;
      case VIDEO_HISTORY_DIR_CODE:
      case VIDEO_HISTORY_ITEM_CODE:
        return VideoPlaybackHistoryColumns.PROJECTION;
      case MUSIC_HISTORY_DIR_CODE:
      case MUSIC_HISTORY_ITEM_CODE:
        return MusicPlaybackHistoryColumns.PROJECTION;
      case PHOTO_HISTORY_DIR_CODE:
      case PHOTO_HISTORY_ITEM_CODE:
        return PhotoPlaybackHistoryColumns.PROJECTION;
      case VALUE_DIR_CODE:
      case VALUE_ITEM_CODE:
        return ValueColumns.PROJECTION;
      case UPNP_DEVICE_DIR_CODE:
      case UPNP_DEVICE_ITEM_CODE:
        return UpnpDeviceColumns.PROJECTION;
      case CONTAINER_STATE_DIR_CODE:
      case CONTAINER_STATE_ITEM_CODE:
        return ContainerStateColumns.PROJECTION;
      case PLAYER_SETTINGS_DIR_CODE:
      case PLAYER_SETTINGS_ITEM_CODE:
        return PlayerSettingsColumns.PROJECTION;
      default:
        return null;
    }
  }

  /**
   * Supplies the ORDER BY used when a query passes no sort order. The udn, value and
   * player_settings tables sort by name and bookmarks by title. The three history tables,
   * upnpdevice and container_state sort by _id, because every ID constant referenced here holds
   * the string _id. The empty default adds no ordering.
   */
  private String getDefaultSortOrder(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case UDN_DIR_CODE:
      case UDN_ITEM_CODE:
        return UdnColumns.NAME_KEY;
      case BOOKMARK_DIR_CODE:
      case BOOKMARK_ITEM_CODE:
        return BookmarkColumns.TITLE_KEY;
      case VIDEO_HISTORY_DIR_CODE:
      case VIDEO_HISTORY_ITEM_CODE:
      case MUSIC_HISTORY_DIR_CODE:
      case MUSIC_HISTORY_ITEM_CODE:
      case PHOTO_HISTORY_DIR_CODE:
      case PHOTO_HISTORY_ITEM_CODE:
        return VideoPlaybackHistoryColumns.ID;
      case VALUE_DIR_CODE:
      case VALUE_ITEM_CODE:
        return ValueColumns.NAME_KEY;
      case UPNP_DEVICE_DIR_CODE:
      case UPNP_DEVICE_ITEM_CODE:
      case CONTAINER_STATE_DIR_CODE:
      case CONTAINER_STATE_ITEM_CODE:
        return ContainerStateColumns.ID;
      case PLAYER_SETTINGS_DIR_CODE:
      case PLAYER_SETTINGS_ITEM_CODE:
        return PlayerSettingsColumns.NAME;
      default:
        return "";
    }
  }

  /**
   * These strings go straight into SQL, so they must match the names created in DatabaseHelper;
   * video_playback_history, for instance, appears in both places.
   */
  private String getTableName(Uri uri) {
    switch (uriMatcher.match(uri)) {
      case UDN_DIR_CODE:
      case UDN_ITEM_CODE:
        return UdnColumns.TABLE_NAME;
      case VALUE_DIR_CODE:
      case VALUE_ITEM_CODE:
        return ValueColumns.TABLE_NAME;
      case BOOKMARK_DIR_CODE:
      case BOOKMARK_ITEM_CODE:
        return BookmarkColumns.TABLE_NAME;
      case VIDEO_HISTORY_DIR_CODE:
      case VIDEO_HISTORY_ITEM_CODE:
        return VideoPlaybackHistoryColumns.TABLE_NAME;
      case MUSIC_HISTORY_DIR_CODE:
      case MUSIC_HISTORY_ITEM_CODE:
        return MusicPlaybackHistoryColumns.TABLE_NAME;
      case PHOTO_HISTORY_DIR_CODE:
      case PHOTO_HISTORY_ITEM_CODE:
        return PhotoPlaybackHistoryColumns.TABLE_NAME;
      case UPNP_DEVICE_DIR_CODE:
      case UPNP_DEVICE_ITEM_CODE:
        return UpnpDeviceColumns.TABLE_NAME;
      case CONTAINER_STATE_DIR_CODE:
      case CONTAINER_STATE_ITEM_CODE:
        return ContainerStateColumns.TABLE_NAME;
      case PLAYER_SETTINGS_DIR_CODE:
      case PLAYER_SETTINGS_ITEM_CODE:
        return PlayerSettingsColumns.TABLE_NAME;
      default:
        return "";
    }
  }

  /**
   * Built once in onCreate from the static authority and read by every URI-resolving helper, so no
   * URI can be resolved before onCreate has run.
   */
  private UriMatcher uriMatcher;

  /**
   * The single writable connection opened in onCreate and shared by insert, query, update and
   * delete for the provider's lifetime.
   */
  private SQLiteDatabase database;

  /**
   * Builds up a uri matching model.
   */
  private void buildUriMatcher() {
    // match returns NO_MATCH for anything outside these patterns, and that code falls to each
    // helper's default branch.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    // Each table registers its bare path as the collection pattern and its path plus /# as the
    // item pattern. Because # matches only a numeric segment, the id can be appended directly to
    // the _id where clause in delete, update and query.
    uriMatcher.addURI(authority, UdnColumns.PATH, UDN_DIR_CODE);
    uriMatcher.addURI(authority, UdnColumns.PATH + "/#", UDN_ITEM_CODE);
    uriMatcher.addURI(authority, ValueColumns.PATH, VALUE_DIR_CODE);
    uriMatcher.addURI(authority, ValueColumns.PATH + "/#", VALUE_ITEM_CODE);
    uriMatcher.addURI(authority, BookmarkColumns.PATH, BOOKMARK_DIR_CODE);
    uriMatcher.addURI(authority, BookmarkColumns.PATH + "/#", BOOKMARK_ITEM_CODE);
    uriMatcher.addURI(authority, VideoPlaybackHistoryColumns.PATH, VIDEO_HISTORY_DIR_CODE);
    uriMatcher.addURI(authority, VideoPlaybackHistoryColumns.PATH + "/#", VIDEO_HISTORY_ITEM_CODE);
    uriMatcher.addURI(authority, MusicPlaybackHistoryColumns.PATH, MUSIC_HISTORY_DIR_CODE);
    uriMatcher.addURI(authority, MusicPlaybackHistoryColumns.PATH + "/#", MUSIC_HISTORY_ITEM_CODE);
    uriMatcher.addURI(authority, PhotoPlaybackHistoryColumns.PATH, PHOTO_HISTORY_DIR_CODE);
    uriMatcher.addURI(authority, PhotoPlaybackHistoryColumns.PATH + "/#", PHOTO_HISTORY_ITEM_CODE);
    uriMatcher.addURI(authority, UpnpDeviceColumns.PATH, UPNP_DEVICE_DIR_CODE);
    uriMatcher.addURI(authority, UpnpDeviceColumns.PATH + "/#", UPNP_DEVICE_ITEM_CODE);
    uriMatcher.addURI(authority, ContainerStateColumns.PATH, CONTAINER_STATE_DIR_CODE);
    uriMatcher.addURI(authority, ContainerStateColumns.PATH + "/#", CONTAINER_STATE_ITEM_CODE);
    uriMatcher.addURI(authority, PlayerSettingsColumns.PATH, PLAYER_SETTINGS_DIR_CODE);
    uriMatcher.addURI(authority, PlayerSettingsColumns.PATH + "/#", PLAYER_SETTINGS_ITEM_CODE);
  }

  /**
   * Returns true only for the nine collection codes; item codes and NO_MATCH both give false.
   */
  private boolean isCollectionUri(Uri uri) {
    // The match code implies the path is not a collection but a single item
    // if the last path segment is a number.
    int match = uriMatcher.match(uri);
    return ((match == UDN_DIR_CODE) || (match == BOOKMARK_DIR_CODE)
        || (match == VIDEO_HISTORY_DIR_CODE) || (match == MUSIC_HISTORY_DIR_CODE)
        || (match == PHOTO_HISTORY_DIR_CODE) || (match == VALUE_DIR_CODE) || (match == UPNP_DEVICE_DIR_CODE) 
        || (match == CONTAINER_STATE_DIR_CODE) || (match == PLAYER_SETTINGS_DIR_CODE));
  }

  @Override
  public void attachInfo(Context context, ProviderInfo info) {
    // The authority must be stored before super.attachInfo, because the superclass then calls
    // onCreate, whose buildUriMatcher reads this static field. Swapping the two lines would
    // register every pattern under a null authority.
    authority = info.authority;
    super.attachInfo(context, info);
  }

  @Override
  public int delete(Uri uri, String selection, String[] selectionArgs) {
    int count;

    // A collection URI passes the caller's selection through unchanged, so a null selection
    // deletes every row of the table.
    if (isCollectionUri(uri)) {
      count = database.delete(getTableName(uri), selection, selectionArgs);
    } else {
      // Segment 0 is the table path and segment 1 the numeric id, since every PATH is a single
      // segment. For .../bookmark/42 with selection udn=?, the clause becomes _id=42 AND (udn=?),
      // so the selection can only narrow that one row, and selectionArgs still bind only its
      // placeholders.
      StringBuffer where = new StringBuffer(getIdColumn() + "=");
      where.append(uri.getPathSegments().get(1));
      if (!TextUtils.isEmpty(selection)) {
        where.append(" AND (" + selection + ")");
      }
      count = database.delete(getTableName(uri), where.toString(), selectionArgs);
    }

    // Observers of the URI that was passed in are notified even when count is zero, which reaches
    // cursors that query tied to that URI.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  @Override
  public String getType(Uri uri) {
    // The result follows getMimeType, including its empty string for URIs the matcher does not
    // know.
    return getMimeType(uri);
  }

  @Override
  public Uri insert(Uri uri, ContentValues initialValues) {
    ContentValues values;

    // The caller's values are copied so the caller's object is left as passed. A null argument
    // becomes an empty set, which then fails the required-column check below.
    if (initialValues != null) {
      values = new ContentValues(initialValues);
    } else {
      values = new ContentValues();
    }

    // Only collection URIs accept inserts. An item or unmatched URI is rejected here, before
    // getProjection is consulted, and getProjection would give null for an unmatched one.
    if (isCollectionUri(uri)) {
    } else {
      throw new IllegalArgumentException("Unknown URL " + uri);
    }

    // Every insert column must be present as a key, though containsKey also accepts a key mapped
    // to null. For the value table, {name=volume} alone throws Missing column: value.
    for (String colName : getProjection(uri)) {
      if (values.containsKey(colName) == false) {
        throw new IllegalArgumentException("Missing column: " + colName);
      }
    }

    // SQLiteDatabase.insert returns -1 instead of throwing when a row is refused. A second video
    // history row with the same udn and object_id breaks the udn_and_object_id UNIQUE constraint
    // and ends in the SQLException below.
    long rowId = database.insert(getTableName(uri), "", values);
    // AUTOINCREMENT ids start at 1, so every accepted row passes this test.
    if (rowId > 0) {
      // The base URI comes from the match, not the incoming URI as given. Row id 7 in the value
      // table yields .../value/7, and that row URI is the one observers are told about.
      Uri rowUri = ContentUris.withAppendedId(getBaseUri(uri), rowId);
      getContext().getContentResolver().notifyChange(rowUri, null);
      return rowUri;
    }

    throw new SQLException("Failed to insert row into " + uri);
  }

  /**
   * Holds one extra string beside the id, title and digest values handed to the superclass
   * constructor. As a non-static inner class, it can only be created with an enclosing provider
   * instance.
   */
  private class ExtraRecord extends BookmarkEntry {
    private String extra;

    public ExtraRecord(String id, String title, String messageDigest, String extra) {
      super(id, title, messageDigest);
      this.extra = extra;
    }

    public String getExtra() {
      return extra;
    }
  }

  @Override
  public boolean onCreate() {
    // This runs inside super.attachInfo, after the authority has been stored, so every pattern
    // gets the real authority.
    buildUriMatcher();

    DatabaseHelper settingDatabaseHelper = new DatabaseHelper(getContext());
    // Opening for writing makes SQLiteOpenHelper run DatabaseHelper.onCreate for a new file, or
    // onUpgrade for a file at a lower version. The resulting connection is kept for all later
    // calls.
    database = settingDatabaseHelper.getWritableDatabase();
    // A false return tells the platform that startup failed, after the failure is logged.
    if (null == database) {
      Log.e(TAG, "onCreate: fail to create database");
      return false;
    }

    return true;
  }

  @Override
  public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
      String sortOrder) {
    SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
    // The table is set from the match before branching, so item and collection queries read the
    // same table.
    qb.setTables(getTableName(uri));

    // Item queries set no projection map, so a requested column passes through to SQLite as
    // written; collection queries are limited to the map's columns.
    if (isCollectionUri(uri)) {
      // The uri matches the collection path
      qb.setProjectionMap(getProjectionMap(uri));
    } else {
      // The uri matches a single item
      // The where clause can only have an id in this case
      qb.appendWhere(getIdColumn() + "=" + uri.getPathSegments().get(1));
    }

    // A null or empty sort order falls back to the table default, so a query on .../udn with no
    // order sorts by name.
    if (TextUtils.isEmpty(sortOrder)) {
      sortOrder = getDefaultSortOrder(uri);
    }

    // Do the query
    Cursor c = qb.query(database, projection, selection, selectionArgs, null, null, sortOrder);
    // Ties the cursor to the request URI so that the notifyChange calls in insert, update and
    // delete can reach it.
    c.setNotificationUri(getContext().getContentResolver(), uri);
    return c;
  }

  @Override
  public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
    int count;

    // As in delete, a collection URI applies the values to every row the selection matches, or to
    // all rows when the selection is null.
    if (isCollectionUri(uri)) {
      count = database.update(getTableName(uri), values, selection, selectionArgs);
    } else {
      // Built the same way as in delete. For .../container_state/5 with no selection, only the row
      // where _id=5 is updated.
      StringBuffer where = new StringBuffer(getIdColumn() + "=");
      where.append(uri.getPathSegments().get(1));
      if (!TextUtils.isEmpty(selection)) {
        where.append(" AND (" + selection + ")");
      }
      count = database.update(getTableName(uri), values, where.toString(), selectionArgs);
    }

    // Observers are notified even when no row changed.
    getContext().getContentResolver().notifyChange(uri, null);
    return count;
  }

  /**
   * Columns of the bookmark table.
   */
  public static final class BookmarkColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "bookmark";

    /**
     * This path after authority.
     */
    private static final String PATH = "bookmark";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE = "vnd.belrobex.dixim.android.dmp.settingprovider.bookmark";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /** Bookmark title. */
    public static final String TITLE = "title";

    /** Bookmark title key. */
    public static final String TITLE_KEY = TITLE;

    /**
     * Container id.
     */
    public static final String CONTAINER_ID = "container_id";

    /**
     * Server UDN.
     */
    public static final String UDN = "udn";

    /**
     * Sort criteria.
     */
    public static final String SORT_CRITERIA = "sort_criteria";

    /**
     * Constraint for finding existing udn and container pair.
     */
    private static final String UDN_AND_CONTAINER_CONSTRAINT = "udn_and_container";

    /** All. */
    private static final String[] PROJECTION = {TITLE, UDN, CONTAINER_ID,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Identity map: each key maps to the same column name. _ID is included so queries may ask
      // for the row id, although insert does not require it.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);
      m.put(TITLE, TITLE);
      m.put(UDN, UDN);
      m.put(CONTAINER_ID, CONTAINER_ID);

      PROJECTION_MAP = m;
    }

  }

  /**
   * Columns of the video playback history table.
   */
  public static final class VideoPlaybackHistoryColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "video_playback_history";

    /**
     * This path after authority.
     */
    private static final String PATH = "video_playback_history";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE =
        "vnd.belrobex.dixim.android.dmp.settingprovider.video_playback_history";

    /** Table ID. */
    public static final String ID = "_id";

    /**
     * Server UDN.
     */
    public static final String UDN = "udn";

    /**
     * Object ID.
     */
    public static final String OBJECT_ID = "object_id";

    /**
     * Required on insert and declared NOT NULL, unlike date, duration and the columns after them,
     * which the table allows to be null but insert still demands as keys.
     */
    public static final String TITLE = "title";

    public static final String DATE = "date";

    public static final String DURATION = "duration";

    /**
     * Album name.
     */
    public static final String ALBUM = "album";

    /**
     * Channel name.
     */
    public static final String CHANNEL_NAME = "channel_name";

    /**
     * Resume point.
     */
    public static final String RESUME_POINT = "resume_point";

    /**
     * Rating.
     */
    public static final String RATING = "rating";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /**
     * Constraint for finding existing {@link #UDN} and {@link #OBJECT_ID} pair.
     */
    private static final String UDN_AND_OBJECT_ID_CONSTRAINT = "udn_and_object_id";

    /**
     * Projection of {@link #CONTENT_URI}.
     */
    private static final String[] PROJECTION = {UDN, OBJECT_ID, TITLE, DATE, DURATION, ALBUM,
        CHANNEL_NAME, RESUME_POINT, RATING,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Maps all nine insert columns plus _ID to themselves; this is the full set a collection
      // query on this table accepts.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);
      m.put(UDN, UDN);
      m.put(OBJECT_ID, OBJECT_ID);
      m.put(TITLE, TITLE);
      m.put(DATE, DATE);
      m.put(DURATION, DURATION);
      m.put(ALBUM, ALBUM);
      m.put(CHANNEL_NAME, CHANNEL_NAME);
      m.put(RESUME_POINT, RESUME_POINT);
      m.put(RATING, RATING);

      PROJECTION_MAP = m;
    }

  }

  /**
   * Columns of the music playback history table.
   */
  public static final class MusicPlaybackHistoryColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "music_playback_history";

    /**
     * This path after authority.
     */
    private static final String PATH = "music_playback_history";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE =
        "vnd.belrobex.dixim.android.dmp.settingprovider.music_playback_history";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /**
     * Same string as BaseColumns._ID. The video class's ID constant, which holds the same value,
     * gives this table its default ordering.
     */
    public static final String ID = "_id";

    /**
     * Server UDN.
     */
    public static final String UDN = "udn";

    /**
     * Object ID.
     */
    public static final String OBJECT_ID = "object_id";

    /**
     * NOT NULL in the table, while album, artist, genre and duration accept null.
     */
    public static final String TITLE = "title";

    /**
     * Album name.
     */
    public static final String ALBUM = "album";

    /**
     * Artist name.
     */
    public static final String ARTIST = "artist";

    /**
     * Nullable in the table but still a required insert key, like every PROJECTION entry.
     */
    public static final String GENRE = "genre";

    /**
     * Duration of the track.
     */
    public static final String DURATION = "duration";

    /**
     * Constraint for finding existing {@link #UDN} and {@link #OBJECT_ID} pair.
     */
    private static final String UDN_AND_OBJECT_ID_CONSTRAINT = "udn_and_object_id";

    /**
     * Projection of {@link #CONTENT_URI}.
     */
    private static final String[] PROJECTION = {UDN, OBJECT_ID, TITLE, ALBUM, ARTIST, GENRE,
        DURATION,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Identity map of the seven insert columns plus _ID.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);

      m.put(UDN, UDN);
      m.put(OBJECT_ID, OBJECT_ID);

      m.put(TITLE, TITLE);

      m.put(ALBUM, ALBUM);
      m.put(ARTIST, ARTIST);
      m.put(GENRE, GENRE);
      m.put(DURATION, DURATION);

      PROJECTION_MAP = m;
    }

  }

  /**
   * Columns of the photo playback history table.
   */
  public static final class PhotoPlaybackHistoryColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "photo_playback_history";

    /**
     * This path after authority.
     */
    private static final String PATH = "photo_playback_history";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE =
        "vnd.belrobex.dixim.android.dmp.settingprovider.photo_playback_history";

    /**
     * Same string as BaseColumns._ID. Default ordering of this table comes from
     * VideoPlaybackHistoryColumns.ID, which holds the same value.
     */
    public static final String ID = "_id";

    /**
     * Server UDN.
     */
    public static final String UDN = "udn";

    /**
     * Object ID.
     */
    public static final String OBJECT_ID = "object_id";

    /**
     * NOT NULL in the table, while date and album accept null.
     */
    public static final String TITLE = "title";

    /**
     * Date.
     */
    public static final String DATE = "date";

    public static final String ALBUM = "album";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /**
     * Constraint for finding existing {@link #UDN} and {@link #OBJECT_ID} pair.
     */
    private static final String UDN_AND_OBJECT_ID_CONSTRAINT = "udn_and_object_id";

    /**
     * Projection of {@link #CONTENT_URI}.
     */
    private static final String[] PROJECTION = {UDN, OBJECT_ID, TITLE, DATE, ALBUM,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Identity map of the five insert columns plus _ID.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);

      m.put(UDN, UDN);
      m.put(OBJECT_ID, OBJECT_ID);

      m.put(TITLE, TITLE);
      m.put(DATE, DATE);
      m.put(ALBUM, ALBUM);

      PROJECTION_MAP = m;
    }
  }

  /**
   * Columns of the udn table.
   */
  public static final class UdnColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "udn";

    /**
     * A single path segment, so item URIs carry the row id at segment index 1, which delete,
     * update and query read.
     */
    private static final String PATH = "udn";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE = "vnd.belrobex.dixim.android.dmp.settingprovider.udn";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /** Name. */
    public static final String NAME = "name";

    /** Name key. */
    public static final String NAME_KEY = NAME;

    /**
     * Udn.
     */
    public static final String UDN = "udn";

    /** All. */
    private static final String[] PROJECTION = {NAME, UDN,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Identity map of name, udn and _ID. The udn table declares name UNIQUE, so inserting a
      // second row with the same name fails.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);
      m.put(NAME, NAME);
      m.put(UDN, UDN);

      PROJECTION_MAP = m;
    }

  }

  /**
   * Columns of the value table.
   */
  public static final class ValueColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "value";

    /**
     * This path after authority.
     */
    private static final String PATH = "value";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE = "vnd.belrobex.dixim.android.dmp.settingprovider.value";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /** Value name. */
    public static final String NAME = "name";

    /** Value name key. */
    public static final String NAME_KEY = NAME;

    /**
     * Value.
     */
    public static final String VALUE = "value";

    /** All. */
    private static final String[] PROJECTION = {NAME, VALUE,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Identity map of name, value and _ID. name is UNIQUE in the value table, so each setting
      // name can appear in only one row.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);
      m.put(NAME, NAME);
      m.put(VALUE, VALUE);

      PROJECTION_MAP = m;
    }
  }



  /**
   * Creates the setting database and its tables.
   */
  private class DatabaseHelper extends SQLiteOpenHelper {
    /**
     * SQLiteOpenHelper compares the version stored in the file with DATABASE_VERSION to decide
     * between onCreate and onUpgrade.
     */
    public DatabaseHelper(Context context) {
      super(context, DATABASE_NAME, null, DATABASE_VERSION);
    }

    /**
     * Creates container_state only when sqlite_master lists no table by that name, so an existing
     * table is left untouched.
     */
    private void createContainerStateTable(SQLiteDatabase db) {
      Cursor c = db
          .rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='container_state'",
              null);
      try { // to check the 'container_state' table exist
        if (0 == c.getCount()) {
          // The constraint name comes from ContainerStateColumns. A second row with the same udn
          // and container_id is refused, and insert then throws SQLException.
          db.execSQL("CREATE TABLE container_state ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " udn TEXT NOT NULL, container_id TEXT NOT NULL, " + "sort_criteria TEXT NOT NULL," + " CONSTRAINT "
              + ContainerStateColumns.UDN_AND_CONTAINER_CONSTRAINT + " UNIQUE ("
              + ContainerStateColumns.UDN + "," + ContainerStateColumns.CONTAINER_ID + "));");
        }
      } finally {
        c.close();
      }
    }

    /**
     * Uses the same sqlite_master check as the other creators before building the device table.
     */
    private void createUpnpDeviceTable(SQLiteDatabase db) {
      Cursor c = db.rawQuery(
          "SELECT name FROM sqlite_master WHERE type='table' AND name='upnpdevice'", null);
      try { // to check the 'upnpdevice' table exist
        if (0 == c.getCount()) {
          // udn is UNIQUE here, so each device UDN can have only one row, and type, mac and name
          // must all be given.
          db.execSQL("CREATE TABLE upnpdevice ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " udn TEXT UNIQUE NOT NULL, type TEXT NOT NULL, mac TEXT NOT NULL, name TEXT NOT NULL);");
        }
      } finally {
        c.close();
      }
    }

    /**
     * Both the lookup and the CREATE statement are built from PlayerSettingsColumns constants, so
     * renaming the table or a column there changes what is checked and created.
     */
    private void createPlayerSettingsTable(SQLiteDatabase db) {
      Cursor c = db.rawQuery(
          "SELECT name FROM sqlite_master WHERE type='table' AND name='" + PlayerSettingsColumns.TABLE_NAME + "'", null);
      try { // to check the "player_settings" table exist
        if (0 == c.getCount()) {
          // name is UNIQUE and data is NOT NULL, so a duplicate setting name is refused on insert.
          db.execSQL("CREATE TABLE " + PlayerSettingsColumns.TABLE_NAME + " ( " + PlayerSettingsColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " " + PlayerSettingsColumns.NAME_KEY + " TEXT UNIQUE NOT NULL, " + PlayerSettingsColumns.DATA + " TEXT NOT NULL" + ");");
        }
      } finally {
        c.close();
      }
    }

    /**
     * Creates the name/value table only if it is absent.
     */
    private void createValueTable(SQLiteDatabase db) {
      Cursor c = db.rawQuery(
          "SELECT name FROM sqlite_master WHERE type='table' AND name='value'", null);
      try { // to check the 'value' table exist
        if (0 == c.getCount()) {
          // name is UNIQUE, so a second row with the same name is refused.
          db.execSQL("CREATE TABLE value ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " name TEXT UNIQUE NOT NULL, value TEXT NOT NULL);");
        }
      } finally {
        c.close();
      }
    }

    /**
     * SQLiteOpenHelper calls this for a new database. Each CREATE is still guarded by a
     * sqlite_master lookup, so any table that already exists is left as is. No table references
     * another, so the creation order carries no dependency.
     */
    @Override
    public void onCreate(SQLiteDatabase db) {
      Cursor c = db.rawQuery(
          "SELECT name FROM sqlite_master WHERE type='table' AND name='udn'", null);
      try { // to check the 'udn' table exist
        // getCount is zero exactly when sqlite_master has no row naming the table.
        if (0 == c.getCount()) {
          db.execSQL("CREATE TABLE udn ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " name TEXT UNIQUE NOT NULL, udn TEXT NOT NULL);");
        }
      } finally {
        c.close();
      }

      Cursor c2 = db.rawQuery(
          "SELECT name FROM sqlite_master WHERE type='table' AND name='bookmark'", null);
      try { // to check the 'bookmark' table exist
        if (0 == c2.getCount()) {
          // Titles may repeat, but a given udn can bookmark a given container_id only once,
          // because of the udn_and_container constraint.
          db.execSQL("CREATE TABLE bookmark ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " title TEXT NOT NULL, udn TEXT NOT NULL, container_id TEXT NOT NULL,"
              + " CONSTRAINT udn_and_container UNIQUE (udn,container_id));");
        }
      } finally {
        c2.close();
      }

      Cursor c3 =
          db.rawQuery(
              "SELECT name FROM sqlite_master WHERE type='table' AND name='video_playback_history'",
              null);
      try { // to check the 'video_playback_history' table exist
        if (0 == c3.getCount()) {
          // Only udn, object_id and title are NOT NULL; the other columns accept null.
          db.execSQL("CREATE TABLE video_playback_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " udn TEXT NOT NULL, object_id TEXT NOT NULL, title TEXT NOT NULL,"
              + " date TEXT, duration TEXT, album TEXT, channel_name TEXT," + " resume_point TEXT,"
              + " rating TEXT, CONSTRAINT udn_and_object_id UNIQUE (udn,object_id));");
        }
      } finally {
        c3.close();
      }

      Cursor c4 =
          db.rawQuery(
              "SELECT name FROM sqlite_master WHERE type='table' AND name='music_playback_history'",
              null);
      try { // to check the 'music_playback_history' table exist
        if (0 == c4.getCount()) {
          // Same shape as the video table, with artist and genre in place of the date, channel,
          // resume and rating columns.
          db.execSQL("CREATE TABLE music_playback_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " udn TEXT NOT NULL, object_id TEXT NOT NULL, title TEXT NOT NULL,"
              + " album TEXT, artist TEXT, genre TEXT, duration TEXT,"
              + " CONSTRAINT udn_and_object_id UNIQUE (udn,object_id));");
        }
      } finally {
        c4.close();
      }

      Cursor c5 =
          db.rawQuery(
              "SELECT name FROM sqlite_master WHERE type='table' AND name='photo_playback_history'",
              null);
      try { // to check the 'photo_playback_history' table exist
        if (0 == c5.getCount()) {
          // The photo table keeps only date and album beside the three NOT NULL columns.
          db.execSQL("CREATE TABLE photo_playback_history ( _id INTEGER PRIMARY KEY AUTOINCREMENT,"
              + " udn TEXT NOT NULL, object_id TEXT NOT NULL, title TEXT NOT NULL,"
              + " date TEXT, album TEXT, CONSTRAINT udn_and_object_id UNIQUE (udn,object_id));");
        }
      } finally {
        c5.close();
      }

      // The remaining four tables come from helpers that apply the same existence check.
      createValueTable(db);
      createUpnpDeviceTable(db);
      createContainerStateTable(db);
      createPlayerSettingsTable(db);
    }

    @Override
    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
      // Logged at error level before the version test, so the message is written even when no
      // exception follows.
      Log.e(TAG, "DMP SettingDatabaseHelper.onUpgrade: "
          + "called but we have made only schema version 1 "
          + "( 4th argument for constructor of SQLiteOpenHelper ), "
          + "so we have no implementation to recover it; " + "oldVersion="
          + Integer.toString(oldVersion) + ", " + "newVersion="
          + Integer.toString(newVersion));

      // SQLiteOpenHelper calls onUpgrade only when the stored version is below DATABASE_VERSION,
      // 5, so every call reaches this throw. The exception propagates out of getWritableDatabase
      // and so out of the provider's onCreate.
      if (oldVersion < 5) {
        throw new UnsupportedOperationException("cannot upgrade database older than dixim android 5.0");
      }
    }
  }


  /**
   * Columns of the container state table.
   */
  public static final class ContainerStateColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "container_state";

    /**
     * This path after authority.
     */
    private static final String PATH = "container_state";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE =
        "vnd.belrobex.dixim.android.dmp.settingprovider.container_state";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /**
     * Table ID.
     */
    public static final String ID = "_id";

    /**
     * Server UDN.
     */
    public static final String UDN = "udn";

    /**
     * Container id.
     */
    public static final String CONTAINER_ID = "container_id";

    /**
     * Sort criteria.
     */
    public static final String SORT_CRITERIA = "sort_criteria";

    /**
     * Constraint for finding existing {@link #UDN} and {@link #CONTAINER_ID} pair.
     */
    private static final String UDN_AND_CONTAINER_CONSTRAINT = "udn_and_container";

    /**
     * Projection of {@link #CONTENT_URI}.
     */
    private static final String[] PROJECTION = {UDN, CONTAINER_ID, SORT_CRITERIA,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Identity map of udn, container_id, sort_criteria and _ID.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);
      m.put(UDN, UDN);
      m.put(CONTAINER_ID, CONTAINER_ID);
      m.put(SORT_CRITERIA, SORT_CRITERIA);

      PROJECTION_MAP = m;
    }

  }

  /**
   * Columns of the UPnP device table.
   */
  public static final class UpnpDeviceColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "upnpdevice";

    /**
     * This path after authority.
     */
    private static final String PATH = "upnpdevice";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE =
        "vnd.belrobex.dixim.android.dmp.settingprovider.upnpdevice";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /**
     * Table ID.
     */
    public static final String ID = "_id";

    /**
     * Server UDN.
     */
    public static final String UDN = "udn";

    /**
     * UPnP device type.
     */
    public static final String TYPE = "type";

    /**
     * MAC address.
     */
    public static final String MAC = "mac";

    /**
     * UPnP device name.
     */
    public static final String NAME = "name";

    /**
     * Projection of {@link #CONTENT_URI}.
     */
    private static final String[] PROJECTION = {UDN, TYPE, MAC, NAME,};

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    static {
      // Identity map of udn, type, mac, name and _ID.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);
      m.put(UDN, UDN);
      m.put(TYPE, TYPE);
      m.put(MAC, MAC);
      m.put(NAME, NAME);

      PROJECTION_MAP = m;
    }

  }

  /**
   * Columns of the player settings table.
   */
  public static final class PlayerSettingsColumns implements BaseColumns {

    /**
     * This table name.
     */
    private static final String TABLE_NAME = "player_settings";

    /**
     * This path after authority.
     */
    private static final String PATH = "player_settings";

    /** A MIME type of this content provider. */
    private static final String MIME_TYPE =
        "vnd.belrobex.dixim.android.dmp.settingprovider.player_settings";

    /**
     * The content:// style URL for this table.
     */
    public static final Uri CONTENT_URI = Uri.parse(CONTENT_SCHEME + authority + "/" + PATH);

    /**
     * Setting name.
     */
    public static final String NAME = "name";

    /** Setting name key. */
    public static final String NAME_KEY = NAME;

    /**
     * Column holding the setting's content. It is TEXT NOT NULL in the table and a required insert
     * key next to name.
     */
    public static final String DATA = "data";

    /** All. */
    private static final String[] PROJECTION = {NAME, DATA };

    /** Projection map. */
    protected static HashMap<String, String> PROJECTION_MAP;

    /** Projection map initializer. */
    static {
      // Identity map of name, data and _ID.
      HashMap<String, String> m = new HashMap<String, String>();

      m.put(_ID, _ID);
      m.put(NAME, NAME);
      m.put(DATA, DATA);

      PROJECTION_MAP = m;
    }
  }
}
