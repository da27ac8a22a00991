/*
 * Exposes eight SQLite tables through one Android content provider, turning each request URL into
 * a table name, a row filter or a required-column check. The constructor registers sixteen URL
 * patterns whose matcher codes are UrlType ordinals, and getUrlType turns a match back into the
 * constant that every operation switches on. onCreate must run first: it opens the shared db field
 * through DatabaseHelper, which builds the schema on first open. Inserts check the required keys
 * for the target table, run inside a transaction and return a row URI built from that table's
 * CONTENT_URI. After a write the provider notifies observers of the request URL, and query
 * registers each cursor on its request URL.
 */
package com.valderix.tracking.content;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.common.annotations.VisibleForTesting;

/**
 * Content provider for the "com.valderix.android.track" authority. Each of the eight tables has a
 * collection URL and a "/#" single-row URL, all backed by one writable database opened in
 * onCreate.
 */
public class TrackProvider  extends ContentProvider {
  /**
   * DB_NAME is the file the single-argument DatabaseHelper constructor opens, and DB_VERSION is
   * handed to SQLiteOpenHelper, which compares it with the version stored in that file when it
   * opens it.
   */
  public static final String DB_NAME = "track.db";
  public static final int DB_VERSION = 1;
  private static final String TAG = TrackProvider.class.getSimpleName();

  /**
   * Built once in the constructor and only read afterwards; its codes are UrlType ordinals, so it
   * and the enum must stay in step.
   */
  private UriMatcher uriMatcher;
  /**
   * Null until onCreate opens it, and it stays null if opening failed; every operation
   * dereferences it, so all of them depend on a successful onCreate.
   */
  private SQLiteDatabase db;

  public TrackProvider () {
    super();
    // NO_MATCH as the root code makes any path not registered below match as -1, which getUrlType
    // rejects.
    uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    // "#" matches only a numeric segment, so "rule/7" gives RULES_ID while "rule/abc" matches
    // nothing. Each code is the ordinal of its UrlType, which lets getUrlType index values()
    // directly.
    uriMatcher.addURI("com.valderix.android.track", "rule", UrlType.RULES.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "rule/#", UrlType.RULES_ID.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "address", UrlType.ADDRESSES.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "address/#", UrlType.ADDRESSS_ID.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "alarmspec", UrlType.ALARMS.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "alarmspec/#", UrlType.ALARMS_ID.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "rulecontactrefs", UrlType.RULE_CONTACT_REFS.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "rulecontactrefs/#", UrlType.RULE_CONTACT_REFS_ID.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "contactrefs", UrlType.CONTACT_REFS.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "contactrefs/#", UrlType.CONTACT_REFS_ID.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "track", UrlType.TRACK.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "track/#", UrlType.TRACK_ID.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "trackstate", UrlType.TRACK_STATE.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "trackstate/#", UrlType.TRACK_STATE_ID.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "tracklocation", UrlType.TRACK_LOCATION.ordinal());
    uriMatcher.addURI("com.valderix.android.track", "tracklocation/#", UrlType.TRACK_LOCATION_ID.ordinal());
  }

  @Override
  public int delete(Uri url, String where, String[] whereArgs) {
    int count = 0;
    String table;
    // Only collection URLs name a table here, so a single-row URL such as "rule/5" falls to the
    // default and throws. To remove one row the caller passes a where clause; a null where makes
    // SQLiteDatabase.delete remove every row and return that count.
    switch(getUrlType(url)) {
      case RULES:
        table = "rule";
        break;
      case ADDRESSES:
        table = "address";
        break;
      case ALARMS:
        table = "alarmspec";
        break;
      case RULE_CONTACT_REFS:
        table = "rulecontactrefs";
        break;
      case CONTACT_REFS:
        table = "contactrefs";
        break;
      case TRACK:
        table = "track";
        break;
      case TRACK_STATE:
        table = "trackstate";
        break;
      case TRACK_LOCATION:
        table = "tracklocation";
        break;
      default:
        throw new IllegalArgumentException("Unknown URL " + url);
    }
    // setTransactionSuccessful is reached only when delete returns normally, so endTransaction
    // commits on success and rolls back when the delete throws.
    try {
      db.beginTransaction();
      count = db.delete(table, where, whereArgs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    // Observers of the request URL are told about the change, including cursors that query
    // registered on the same URL; the false argument asks for no network sync.
    getContext().getContentResolver().notifyChange(url, null, false);
    return count;
  }

  @Override
  public String getType(Uri url) {
    String mimeType;
    UrlType urlType = getUrlType(url);
    // Collection URLs get a "dir" type and single-row URLs an "item" type for the same table.
    // Unmatched URLs already throw inside getUrlType, so the default case is reached only by a
    // UrlType constant that has no case here.
    switch (urlType) {
      case RULES:
        mimeType = "vnd.android.cursor.dir/vnd.google.rule";
        break;
      case RULES_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.rule";
        break;

      case ADDRESSES:
        mimeType = "vnd.android.cursor.dir/vnd.google.address";
        break;
      case ADDRESSS_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.address";
        break;

      case ALARMS:
        mimeType = "vnd.android.cursor.dir/vnd.google.alarmspec";
        break;
      case ALARMS_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.alarmspec";
        break;

      case RULE_CONTACT_REFS:
        mimeType = "vnd.android.cursor.dir/vnd.google.rulecontactrefs";
        break;
      case RULE_CONTACT_REFS_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.rulecontactrefs";
        break;

      case CONTACT_REFS:
        mimeType = "vnd.android.cursor.dir/vnd.google.contactrefs";
        break;
      case CONTACT_REFS_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.contactrefs";
        break;

      case TRACK:
        mimeType = "vnd.android.cursor.dir/vnd.google.track";
        break;
      case TRACK_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.track";
        break;

      case TRACK_STATE:
        mimeType = "vnd.android.cursor.dir/vnd.google.trackstate";
        break;
      case TRACK_STATE_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.trackstate";
        break;

      case TRACK_LOCATION:
        mimeType = "vnd.android.cursor.dir/vnd.google.tracklocation";
        break;
      case TRACK_LOCATION_ID:
        mimeType = "vnd.android.cursor.item/vnd.google.tracklocation";
        break;

      default:
        throw new IllegalArgumentException("Unknown URL " + url);
    }
    return mimeType;
  }

  @Override
  public Uri insert(Uri url, ContentValues initialValues) {
    Uri insertUri;
    // A null ContentValues is replaced with an empty one, so the required-key checks report the
    // missing key as IllegalArgumentException instead of failing on null.
    ContentValues contentValues = (initialValues != null) ? initialValues : new ContentValues();

    // The key checks and the insert both run inside the transaction; any exception rolls it back,
    // skips the notification and propagates to the caller.
    try {
      db.beginTransaction();
      insertUri = insertContentValues(url, getUrlType(url), contentValues);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    // The context can be null when the provider was set up through onCreate(Context) without being
    // attached; in that case insert skips the notification.
    if (getContext() != null) {
      getContext().getContentResolver().notifyChange(url, null, false);
    }
    return insertUri;
  }

  private Uri insertContentValues(Uri url, UrlType urlType, ContentValues contentValues) {
    Uri insertUri;
    // Only collection URLs can be inserted into; posting to a single-row URL such as "track/3"
    // throws.
    switch (urlType) {
      case RULES:
        insertUri = insertRule(url, contentValues);
        break;
      case ADDRESSES:
        insertUri = insertAddress(url, contentValues);
        break;
      case ALARMS:
        insertUri = insertAlarm(url, contentValues);
        break;
      case RULE_CONTACT_REFS:
        insertUri = insertRuleContactRef(url, contentValues);
        break;
      case CONTACT_REFS:
        insertUri = insertContactRef(url, contentValues);
        break;
      case TRACK:
        insertUri = insertTrack(url, contentValues);
        break;
      case TRACK_STATE:
        insertUri = insertTrackState(url, contentValues);
        break;
      case TRACK_LOCATION:
        insertUri = insertTrackLocation(url, contentValues);
        break;
      default:
        throw new IllegalArgumentException("Unknown url " + url);
    }
    return insertUri;
  }

  private Uri insertTrackLocation(Uri url, ContentValues contentValues) {
    Uri contentUri;
    // All four keys must be present and must match the tracklocation column spellings exactly,
    // including "longtitude" and "time_stampe".
    boolean haslatitude = contentValues.containsKey("latitude");
    boolean hasLongtitude = contentValues.containsKey("longtitude");
    boolean hasTrackId = contentValues.containsKey("track_id");
    boolean hasTimeStampe = contentValues.containsKey("time_stampe");

    if (!haslatitude) {
      throw new IllegalArgumentException("latitude values are required.");
    }
    if (!hasLongtitude) {
      throw new IllegalArgumentException("longtitude values are required.");
    }
    if (!hasTrackId) {
      throw new IllegalArgumentException("track ids are required.");
    }
    if (!hasTimeStampe) {
      throw new IllegalArgumentException("time stampe values are required.");
    }

    // SQLiteDatabase.insert reports a failure by returning -1 instead of throwing, so a negative
    // id is turned into SQLException here. The "_id" null-column hack only applies to empty
    // values, which the checks above already rule out.
    long rowId = db.insert("tracklocation", "_id", contentValues);
    if (rowId < 0) {
      throw new SQLException("Failed to insert a track location " + url);
    }
    // The returned URI comes from the table's CONTENT_URI, not from the request URL, with the new
    // id appended; for example, row id 12 gives CONTENT_URI followed by "/12".
    contentUri = ContentUris.appendId(TrackLocationTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  private Uri insertTrackState(Uri url, ContentValues contentValues) {
    Uri contentUri;
    // trackstate needs state, time_stampe and track_id, which are the three NOT NULL columns
    // besides _id in createTrackStateTable.
    boolean hasState = contentValues.containsKey("state");
    boolean hasTimeStampe = contentValues.containsKey("time_stampe");
    boolean hasTrackId = contentValues.containsKey("track_id");

    if (!hasState) {
      throw new IllegalArgumentException("states values are required.");
    }
    if (!hasTimeStampe) {
      throw new IllegalArgumentException("time stampe values are required.");
    }
    if (!hasTrackId) {
      throw new IllegalArgumentException("track ids are required.");
    }

    long rowId = db.insert("trackstate", "_id", contentValues);
    if (rowId < 0) {
      throw new SQLException("Failed to insert a trackstate " + url);
    }
    contentUri = ContentUris.appendId(TrackStateTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  private Uri insertTrack(Uri url, ContentValues contentValues) {
    Uri contentUri;
    // The eight checks run in order, so only the first missing key is reported. The key
    // "dest_longtitue" has to match the track column spelling exactly.
    boolean hascontacts = contentValues.containsKey("contacts");
    boolean hasdestLatitude = contentValues.containsKey("dest_latitude");
    boolean hasdestLongtitude = contentValues.containsKey("dest_longtitue");
    boolean hasALarmStartTime = contentValues.containsKey("alarm_start_time");
    boolean hasExpireDuration = contentValues.containsKey("expire_duration");
    boolean hasRuleId = contentValues.containsKey("rule_id");
    boolean hasRadius = contentValues.containsKey("radius");
    boolean hasAddressLabel = contentValues.containsKey("address_label");

    if (!hascontacts) {
      throw new IllegalArgumentException("contacts values are required.");
    }
    if (!hasdestLatitude) {
      throw new IllegalArgumentException("dest latitude is required.");
    }
    if (!hasdestLongtitude) {
      throw new IllegalArgumentException("dest londtitude is required.");
    }
    if (!hasALarmStartTime) {
      throw new IllegalArgumentException("alarm start time is required.");
    }
    if (!hasExpireDuration) {
      throw new IllegalArgumentException("expireDuration time is required.");
    }
    if (!hasRuleId) {
      throw new IllegalArgumentException("ruleID is required.");
    }
    if (!hasRadius) {
      throw new IllegalArgumentException("radius is required.");
    }
    if (!hasAddressLabel) {
      throw new IllegalArgumentException("addressLabel  is required.");
    }
    // insertOrThrow already throws SQLException when the insert fails, so the rowId check after it
    // is only a second guard.
    long rowId = db.insertOrThrow("track", "_id", contentValues);
    if (rowId < 0) {
      throw new SQLException("Failed to insert a track " + url);
    }
    contentUri = ContentUris.appendId(TrackTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  private Uri insertContactRef(Uri url, ContentValues contentValues) {
    Uri contentUri;
    // Only native_contact_url is required. contactrefs declares _id as INTEGER PRIMARY KEY without
    // AUTOINCREMENT, so a caller may supply its own _id; a duplicate one makes insert return -1,
    // which becomes SQLException.
    boolean hasNativeContactRef = contentValues.containsKey("native_contact_url");
    if (!hasNativeContactRef) {
      throw new IllegalArgumentException("NativeContactRef values are required.");
    }
    long rowId = db.insert("contactrefs", "_id", contentValues);
    if (rowId < 0) {
      throw new SQLException("Failed to insert a track " + url);
    }
    contentUri = ContentUris.appendId(ContactRefTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  private Uri insertRuleContactRef(Uri url, ContentValues contentValues) {
    Uri contentUri;
    // A rulecontactrefs row links one rule to one contactrefs row, so both ids must be given.
    boolean hasRuleId = contentValues.containsKey("rule_id");
    boolean hasContactRefId = contentValues.containsKey("contact_ref_id");
    if (!hasRuleId || !hasContactRefId) {
      throw new IllegalArgumentException("Both ruleId and contactRefId values are required.");
    }
    long rowId = db.insert("rulecontactrefs", "_id", contentValues);
    if (rowId < 0) {
      throw new SQLException("Failed to insert a address " + url);
    }
    contentUri = ContentUris.appendId(ContactRefRuleTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  private Uri insertAlarm(Uri url, ContentValues contentValues) {
    Uri contentUri;
    // All three keys are required, even though the alarmspec table itself allows rule_id to be
    // null.
    boolean hasRuleId = contentValues.containsKey("rule_id");
    boolean hasStartTime = contentValues.containsKey("start_time");
    boolean hasExpireTime = contentValues.containsKey("expire_time");
    if (!hasStartTime || !hasRuleId || !hasExpireTime) {
      throw new IllegalArgumentException("Both ruleId , startTime and ExpireTime values are required.");
    }
    long rowId = db.insert("alarmspec", "_id", contentValues);
    if (rowId < 0) {
      throw new SQLException("Failed to insert a address " + url);
    }
    contentUri = ContentUris.appendId(AlarmSpecTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  private Uri insertAddress(Uri url, ContentValues contentValues) {
    Uri contentUri;
    boolean hasLatitude = contentValues.containsKey("latitude");
    boolean hasLongtitude = contentValues.containsKey("longtitude");
    boolean hasLabel = contentValues.containsKey("label");
    if (!hasLatitude || !hasLongtitude || !hasLabel) {
      throw new IllegalArgumentException("Both latitude , londtitude and label values are required.");
    }
    // insertOrThrow raises SQLException itself on failure, so no rowId check follows here.
    long rowId = db.insertOrThrow("address", "_id", contentValues);
    contentUri = ContentUris.appendId(AddressTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  private Uri insertRule(Uri url, ContentValues contentValues) {
    Uri contentUri;
    // Only name and radius are checked; address_id and is_active are nullable columns in the rule
    // table.
    boolean hasName = contentValues.containsKey("name");
    boolean hasRadius = contentValues.containsKey("radius");
    if (!hasName || !hasRadius) {
      throw new IllegalArgumentException("Both name , radius and label values are required.");
    }
    long rowId = db.insertOrThrow("rule", "_id", contentValues);
    contentUri = ContentUris.appendId(RuleTableDef.CONTENT_URI.buildUpon(), rowId).build();
    return contentUri;
  }

  @Override
  public boolean onCreate() {
    // Delegates to the Context overload so tests can pass their own context.
    return onCreate(getContext());
  }

  @VisibleForTesting
  public boolean onCreate(Context context) {
    // getWritableDatabase creates the file and calls DatabaseHelper.onCreate on first open. A
    // SQLiteException is logged rather than rethrown, and the false return then tells the platform
    // the provider could not start.
    DatabaseHelper databaseHelper = new DatabaseHelper(context);
    try {
      db = databaseHelper.getWritableDatabase();
    } catch (SQLiteException e) {
      Log.e(TAG, "Unable to open database for writing.", e);
    }

    return (db != null);
  }

  @Override
  public Cursor query(Uri url, String[] projection, String selection,
                      String[] selectionArgs, String sort) {
    SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
    String sortOrderStr = null;
    switch (getUrlType(url)) {
      case RULES:
        queryBuilder.setTables("rule");
        // Collection URLs sort by _id ascending when the caller gives no order; single-row URLs
        // keep sortOrderStr null because they return at most one row.
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case RULES_ID:
        queryBuilder.setTables("rule");
        // Segment 1 is the number matched by "#", so "rule/42" adds "_id=42". SQLiteQueryBuilder
        // ANDs this with the caller's selection, and selectionArgs still bind only the caller's
        // placeholders.
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;

      case ADDRESSES:
        queryBuilder.setTables("address");
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case ADDRESSS_ID:
        queryBuilder.setTables("address");
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;

      case ALARMS:
        queryBuilder.setTables("alarmspec");
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case ALARMS_ID:
        queryBuilder.setTables("alarmspec");
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;

      case RULE_CONTACT_REFS:
        queryBuilder.setTables("rulecontactrefs");
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case RULE_CONTACT_REFS_ID:
        queryBuilder.setTables("rulecontactrefs");
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;

      case CONTACT_REFS:
        queryBuilder.setTables("contactrefs");
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case CONTACT_REFS_ID:
        queryBuilder.setTables("contactrefs");
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;

      case TRACK:
        queryBuilder.setTables("track");
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case TRACK_ID:
        queryBuilder.setTables("track");
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;

      case TRACK_STATE:
        queryBuilder.setTables("trackstate");
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case TRACK_STATE_ID:
        queryBuilder.setTables("trackstate");
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;

      case TRACK_LOCATION:
        queryBuilder.setTables("tracklocation");
        sortOrderStr = (sort != null) ? sort : "_id";
        break;
      case TRACK_LOCATION_ID:
        queryBuilder.setTables("tracklocation");
        queryBuilder.appendWhere("_id=" + url.getPathSegments().get(1));
        break;


      default:
        throw new IllegalArgumentException(
            "Unknown url " + url);
    }
    // The groupBy and having arguments are null, so rows come back ungrouped.
    Cursor c = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrderStr);
    // Registering the cursor on the request URL lets notifyChange calls from insert, update and
    // delete on that URL reach its observers.
    c.setNotificationUri(getContext().getContentResolver(), url);
    return c;
  }

  @Override
  public int update(Uri url, ContentValues values, String where, String[] whereArgs) {
    int count = 0;
    String table;
    String modifiedWhere;
    // Six tables are handled here; trackstate and tracklocation URLs, both collection and
    // single-row, fall to the default and throw.
    switch (getUrlType(url)) {
      case RULES:
        table = "rule";
        modifiedWhere = where;
        break;
      case RULES_ID:
        table = "rule";
        // The id comes first and the caller's clause is wrapped in parentheses; for example,
        // "track/9" with where "memo IS NULL OR radius=0" becomes "_id=9 AND (memo IS NULL OR
        // radius=0)", so the OR cannot widen the match past row 9.
        modifiedWhere = "_id=" + url.getPathSegments().get(1);
        if (!TextUtils.isEmpty(where)) {
          modifiedWhere = modifiedWhere + " AND (" + where + ")";
        }
        break;

      case ADDRESSES:
        table = "address";
        modifiedWhere = where;
        break;
      case ADDRESSS_ID:
        table = "address";
        modifiedWhere = "_id=" + url.getPathSegments().get(1);
        if (!TextUtils.isEmpty(where)) {
          modifiedWhere = modifiedWhere + " AND (" + where + ")";
        }
        break;

      case ALARMS:
        table = "alarmspec";
        modifiedWhere = where;
        break;
      case ALARMS_ID:
        table = "alarmspec";
        modifiedWhere = "_id=" + url.getPathSegments().get(1);
        if (!TextUtils.isEmpty(where)) {
          modifiedWhere = modifiedWhere + " AND (" + where + ")";
        }
        break;

      case RULE_CONTACT_REFS:
        table = "rulecontactrefs";
        modifiedWhere = where;
        break;
      case RULE_CONTACT_REFS_ID:
        table = "rulecontactrefs";
        modifiedWhere = "_id=" + url.getPathSegments().get(1);
        if (!TextUtils.isEmpty(where)) {
          modifiedWhere = modifiedWhere + " AND (" + where + ")";
        }
        break;

      case CONTACT_REFS:
        table = "contactrefs";
        modifiedWhere = where;
        break;
      case CONTACT_REFS_ID:
        table = "contactrefs";
        modifiedWhere = "_id=" + url.getPathSegments().get(1);
        if (!TextUtils.isEmpty(where)) {
          modifiedWhere = modifiedWhere + " AND (" + where + ")";
        }
        break;

      case TRACK:
        table = "track";
        modifiedWhere = where;
        break;
      case TRACK_ID:
        table = "track";
        modifiedWhere = "_id=" + url.getPathSegments().get(1);
        if (!TextUtils.isEmpty(where)) {
          modifiedWhere = modifiedWhere + " AND (" + where + ")";
        }
        break;

      default:
        throw new IllegalArgumentException(
            "Unknown url " + url);
    }
    // Same commit-or-rollback pattern as delete; the resulting row count is returned after
    // observers of the URL are notified.
    try {
      db.beginTransaction();
      count = db.update(table, values, modifiedWhere, whereArgs);
      db.setTransactionSuccessful();
    } finally {
      db.endTransaction();
    }
    getContext().getContentResolver().notifyChange(url, null, false);
    return count;
  }

  /**
   * Matcher codes are the UrlType ordinals, so indexing values() turns a code back into its
   * constant. A URL that matches nothing returns NO_MATCH (-1) and throws IllegalArgumentException,
   * as the switch defaults do.
   */
  private UrlType getUrlType(Uri url) {
    int match = uriMatcher.match(url);
    if (match == UriMatcher.NO_MATCH) {
      throw new IllegalArgumentException("Unknown URL " + url);
    }
    return UrlType.values()[match];
  }

  /**
   * Opens the provider database and creates all eight tables when the file does not exist yet.
   */
  @VisibleForTesting
  public static class DatabaseHelper extends SQLiteOpenHelper {

    public DatabaseHelper (Context context) {
      this(context, DB_NAME);
    }

    /**
     * Lets tests open a database under a different file name while keeping the same schema and
     * version.
     */
    @VisibleForTesting
    public DatabaseHelper (Context context, String dbName) {
      super(context, dbName, null, DB_VERSION);
    }

    @Override
    public void onCreate(SQLiteDatabase sqLiteDatabase) {
      createAddressTable(sqLiteDatabase);
      createContactRefTable(sqLiteDatabase);
      createRuleTable(sqLiteDatabase);
      createRuleContactRefTable(sqLiteDatabase);
      createAlarmSpecTable(sqLiteDatabase);
      createTrackTable(sqLiteDatabase);
      createTrackLocationTable(sqLiteDatabase);
      createTrackStateTable(sqLiteDatabase);
    }

    private void createTrackStateTable(SQLiteDatabase sqLiteDatabase) {
      // Each state row belongs to a track; with enforcement on, deleting the track deletes its
      // states through ON DELETE CASCADE.
      sqLiteDatabase.execSQL(
          "CREATE TABLE trackstate ( " +
              "_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
              "track_id INTEGER NOT NULL," +
              "time_stampe TEXT NOT NULL," +
              "state VARCHAR(10) NOT NULL," +
              "CONSTRAINT f_trackid FOREIGN KEY (track_id" +
              ") REFERENCES track (_id" +
              ") ON DELETE CASCADE)"
      );
    }

    private void createTrackLocationTable(SQLiteDatabase sqLiteDatabase) {
      // Location rows cascade away with their track, in the same way as trackstate rows.
      sqLiteDatabase.execSQL(
          "CREATE TABLE tracklocation ( " +
              "_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
              "track_id INTEGER NOT NULL," +
              "latitude FLOAT NOT NULL," +
              "longtitude FLOAT NOT NULL," +
              "time_stampe TEXT NOT NULL," +
              "CONSTRAINT f_trackid FOREIGN KEY (track_id" +
              ") REFERENCES track (_id" +
              ") ON DELETE CASCADE)"
      );
    }

    private void createTrackTable(SQLiteDatabase sqLiteDatabase) {
      // The NOT NULL columns are exactly the keys insertTrack requires; end_track_time, memo and
      // the last_known columns are optional. rule_id has no foreign key constraint in this table.
      sqLiteDatabase.execSQL(
          "CREATE TABLE track ( " +
              "_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
              "dest_latitude FLOAT  NOT NULL," +
              "dest_longtitue FLOAT  NOT NULL," +
              "rule_id INTEGER NOT NULL," +
              "contacts TEXT NOT NULL," +
              "alarm_start_time TIME NOT NULL," +
              "expire_duration INT NOT NULL," +
              "end_track_time LONG ," +
              "memo TEXT ," +
              "radius INTEGER NOT NULL, " +
              "address_label TEXT NOT NULL," +
              "last_known_latitude FLOAT," +
              "last_known_longtitude FLOAT," +
              "last_known_time LONG)"
      );
    }

    private void createAlarmSpecTable(SQLiteDatabase sqLiteDatabase) {
      // rule_id is nullable so that ON DELETE SET NULL can keep an alarm row after its rule is
      // deleted.
      sqLiteDatabase.execSQL(
          "CREATE TABLE alarmspec ( " +
              "_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
              "start_time TIME  NOT NULL," +
              "expire_time INTEGER  NOT NULL," +
              "rule_id INTEGER," +
              "CONSTRAINT f_address FOREIGN KEY (rule_id" +
              ") REFERENCES rule (_id" +
              ") ON DELETE SET NULL)"
      );
    }

    private void createRuleContactRefTable(SQLiteDatabase sqLiteDatabase) {
      // Link table between rule and contactrefs; deleting either side cascades to the link. "_ID"
      // matches the "_id" columns because SQLite column names are case-insensitive.
      sqLiteDatabase.execSQL(
          "CREATE TABLE rulecontactrefs ( " +
              "_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT," +
              "rule_id INTEGER  NOT NULL," +
              "contact_ref_id INTEGER  NOT NULL," +
              "CONSTRAINT f_rule_id FOREIGN KEY (rule_id" +
              ") REFERENCES rule (_ID" +
              ") ON DELETE CASCADE," +
              "CONSTRAINT f_contact_ref_id FOREIGN KEY (contact_ref_id" +
              ") REFERENCES contactrefs (_ID" +
              ") ON DELETE CASCADE)"
      );
    }

    private void createRuleTable(SQLiteDatabase sqLiteDatabase) {
      // address_id is nullable, so deleting an address keeps the rule and clears the reference
      // through ON DELETE SET NULL.
      sqLiteDatabase.execSQL(
          "CREATE TABLE rule ( " +
          "_id INTEGER  PRIMARY KEY AUTOINCREMENT NOT NULL," +
          "radius INTEGER  NOT NULL," +
          "name VARCHAR(40)  NOT NULL," +
          "address_id INTEGER," +
          "is_active BOOLEAN," +
          "CONSTRAINT f_address FOREIGN KEY (address_id" +
              ") REFERENCES address (_id" +
              ") ON DELETE SET NULL)"
      );
    }

    private void createContactRefTable(SQLiteDatabase sqLiteDatabase) {
      // _id here is a plain INTEGER PRIMARY KEY, so SQLite assigns it when it is omitted but may
      // reuse ids, unlike the AUTOINCREMENT tables.
      sqLiteDatabase.execSQL(
          "CREATE TABLE contactrefs ( " +
          "_id INTEGER  NOT NULL PRIMARY KEY," +
          "native_contact_url TEXT  NOT NULL)"
      );
    }

    private void createAddressTable(SQLiteDatabase sqLiteDatabase) {
      // All three non-id columns are NOT NULL, matching the keys insertAddress requires.
      sqLiteDatabase.execSQL(
          "CREATE TABLE address ( " +
          "longtitude FLOAT  NOT NULL, " +
          "latitude FLOAT  NOT NULL, " +
          "_id INTEGER  NOT NULL PRIMARY KEY AUTOINCREMENT, " +
          "label TEXT  NOT NULL)"
      );
    }

    @Override
    public void onUpgrade(SQLiteDatabase sqLiteDatabase, int oldVersion, int newVersion) {
    }
  }


  /**
   * Constants come in collection/single-row pairs. The matcher codes are their ordinals, and
   * getUrlType indexes values() with them, so reordering the constants stays consistent, but every
   * new constant needs its addURI registration.
   */
  @VisibleForTesting
  static enum UrlType {
    RULES,
    RULES_ID,
    ADDRESSES,
    ADDRESSS_ID,
    ALARMS,
    ALARMS_ID,
    RULE_CONTACT_REFS,
    RULE_CONTACT_REFS_ID,
    CONTACT_REFS,
    CONTACT_REFS_ID,
    TRACK,
    TRACK_ID,
    TRACK_STATE,
    TRACK_STATE_ID,
    TRACK_LOCATION,
    TRACK_LOCATION_ID;
  }
}
