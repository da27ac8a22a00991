// Stand-in for the device's contacts provider (authority com.android.contacts), which the host
// supplies on a phone and Robolectric does not: a small in-memory store of data rows that answers
// the queries ContactManager makes. The host's part (tests, the start example) registers it.
package com.android.providers.contacts;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.Data;

public class ContactsProvider extends ContentProvider {

    private static final int DATA_ID = 1;
    private static final int PHONE_ID = 2;
    private static final int EMAIL_FILTER = 3;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/#", DATA_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/#", PHONE_ID);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails/filter", EMAIL_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/emails/filter/*", EMAIL_FILTER);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                        + " display_name TEXT, mimetype TEXT, data1 TEXT, data2 INTEGER,"
                        + " times_contacted INTEGER NOT NULL DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        };
        return true;
    }

    /** Stores one data row (a phone number or an email of a contact) and returns its data URI. */
    @Override
    public Uri insert(Uri uri, ContentValues values) {
        long id = helper.getWritableDatabase().insertOrThrow("data", null, values);
        return ContentUris.withAppendedId(Data.CONTENT_URI, id);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("data");
        switch (MATCHER.match(uri)) {
            case DATA_ID:
            case PHONE_ID:
                builder.appendWhere("_id=" + ContentUris.parseId(uri));
                break;
            case EMAIL_FILTER:
                String filter = uri.getPathSegments().size() > 3 ? uri.getLastPathSegment() : "";
                builder.appendWhere(Data.MIMETYPE + "=");
                builder.appendWhereEscapeString(Email.CONTENT_ITEM_TYPE);
                builder.appendWhere(" AND (display_name LIKE ");
                builder.appendWhereEscapeString(filter + "%");
                builder.appendWhere(" OR data1 LIKE ");
                builder.appendWhereEscapeString(filter + "%");
                builder.appendWhere(")");
                break;
            default:
                return null;
        }
        return builder.query(helper.getReadableDatabase(), projection, selection, selectionArgs,
                null, null, sortOrder);
    }

    @Override
    public String getType(Uri uri) {
        // Returns null for every URI, unlike the platform contacts provider, which reports a MIME
        // type for its URIs.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and returns 0, unlike the platform provider, which removes matching
        // rows; update below likewise changes nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
