/*
 * Exposes the PORTRAIT table as a ContentProvider with a directory URI and a numeric item URI,
 * using the database of the DaoSession that onCreate fetches from UcpDB. Its writes notify a URI
 * that carries the affected user ids as repeated userId query parameters: insert takes the id from
 * the inserted values, while delete and update first query the user id column of the rows they
 * will touch and hand that cursor to appendUserIds after the write. update works as an upsert,
 * inserting the values when its pre-query finds no matching row. query and getType use the same
 * URI codes, with item URIs filtered by PortraitDao's id column.
 */
package com.quavora.ucp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

public class PortraitContentProvider extends ContentProvider {

    /**
     * Query parameter name under which user ids are attached to notification URIs; observers that
     * want to know whose rows changed must look for this name.
     */
    public final static String NOTIFY_KEY_NUMBER = "userId";

    public final static String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.portrait.provider";
    public final static String BASE_PATH = "defaultBasePath";
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/" + BASE_PATH;
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + BASE_PATH;

    /**
     * Key column from PortraitDao, used for the item-URI filters in query, delete and update.
     */
    private final static String idColumn = PortraitDao.Properties.Id.columnName;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Code 0 is the directory URI and code 1 the item URI; only a numeric last segment matches
        // the # wildcard, and anything else throws IllegalArgumentException.
        uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
    }
    private DaoSession daoSession;

    @Override
    public boolean onCreate() {
        daoSession = UcpDB.getDaoSession(getContext());
        DaoLog.d("Content Provider started: " + CONTENT_URI);
        return true;
    }

    protected SQLiteDatabase getDatabase() {
        return daoSession.getDatabase();
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        switch (uriMatcher.match(uri)) {
            case 0:
                // insert returns -1 when the row could not be written; then no notification is
                // sent and the request URI itself is returned.
                long id = getDatabase().insert("PORTRAIT", null, values);
                // create uri of new inserted row
                Uri itemUri = uri;
                if (id >= 0) {
                    itemUri = ContentUris.withAppendedId(CONTENT_URI, id);
                    // Inserting values whose user id column is 42 as row 7 notifies and returns
                    // .../defaultBasePath/7?userId=42; an empty or missing user id leaves the
                    // query part off.
                    String userId = values.getAsString(PortraitDao.Properties.UserId.columnName);
                    if (!TextUtils.isEmpty(userId)) {
                        itemUri = itemUri.buildUpon().appendQueryParameter(NOTIFY_KEY_NUMBER, userId).build();
                    }

                    getContext().getContentResolver().notifyChange(itemUri, null);
                }
                return itemUri;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();
        int rowsDeleted = 0;
        // Stays null only when the URI does not match, and that path throws before the cursor is
        // read.
        Cursor cursor = null;
        switch (uriType) {
            case 0:
                // get user_id for notification
                cursor = db.query("PORTRAIT", new String[]{PortraitDao.Properties.UserId.columnName},
                    selection, selectionArgs, null, null, null);
                // run the query now, before the rows are gone
                cursor.getCount();
                // appendUserIds reads the pre-query cursor after this delete, so the user ids it
                // reports are those of the removed rows; it also closes the cursor.
                rowsDeleted = db.delete("PORTRAIT", selection, selectionArgs);
                break;
            case 1:
                String id = uri.getLastPathSegment();
                // DatabaseUtils.concatenateWhere ANDs the caller's selection with the id
                // condition, so the pre-query sees the same rows the delete below removes; with a
                // null selection only the id condition is used.
                cursor = db.query("PORTRAIT", new String[]{PortraitDao.Properties.UserId.columnName},
                        DatabaseUtils.concatenateWhere(selection, idColumn + "=" + id), selectionArgs, null, null, null);
                // run the query now, before the rows are gone
                cursor.getCount();
                if (TextUtils.isEmpty(selection)) {
                    // Without a selection the args are dropped, since the id condition has no
                    // placeholders.
                    rowsDeleted = db.delete("PORTRAIT", idColumn + "=" + id, null);
                } else {
                    rowsDeleted = db.delete("PORTRAIT", idColumn + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // A delete that removed no rows sends no notification.
        if (rowsDeleted > 0) {
            // The directory URI is notified with user ids attached, not the item URI passed in;
            // removing rows for users 3 and 8 notifies .../defaultBasePath?userId=3&userId=8.
            Uri baseUri = appendUserIds(CONTENT_URI, cursor);
            getContext().getContentResolver().notifyChange(baseUri, null);
        }

        return rowsDeleted;
    }

    /**
     * Reads column 0 of each remaining cursor row as a long and appends it as a userId parameter,
     * so repeated ids appear repeatedly. When both arguments are non-null the cursor is closed
     * through finally, so the caller must not use it afterwards; otherwise the base URI comes back
     * unchanged.
     */
    private Uri appendUserIds(Uri baseUri, Cursor cursor) {
        if (cursor != null && baseUri != null) {
            try {
                Uri.Builder builder = baseUri.buildUpon();
                while (cursor.moveToNext()) {
                    long userId = cursor.getLong(0);
                    // Ids below 1 are not appended, so a row whose value reads as 0 adds nothing
                    // to the URI.
                    if (userId >= 1) {
                        builder.appendQueryParameter(NOTIFY_KEY_NUMBER, String.valueOf(userId));
                    }
                }
                return builder.build();
            } finally {
                cursor.close();
            }
        }
        return baseUri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();
        int rowsUpdated = 0;

        Cursor cursor = null;
        // rows that do not exist yet are inserted instead
        switch (uriType) {
            case 0:
                DaoLog.d(" PORTRAIT_DIR ");
                // get user_id for notification
                cursor = db.query("PORTRAIT", new String[]{PortraitDao.Properties.UserId.columnName},
                        selection, selectionArgs, null, null, null);
                // The pre-query chooses the path: when no row matches, the values are inserted as
                // a new row, which counts as one updated row if the new id is positive; otherwise
                // the matching rows are updated with the caller's selection.
                if (cursor == null || cursor.getCount() < 1) {
                    long id = db.insert("PORTRAIT", null, values);
                    // A directory update whose selection matches nothing and whose values insert
                    // as row 12 returns 1; a failed insert returns -1 and so gives 0 here.
                    rowsUpdated = id > 0 ? 1 : 0;
                } else {
                    rowsUpdated = db.update("PORTRAIT", values, selection, selectionArgs);
                }
                break;
            case 1:
                DaoLog.d(" PORTRAIT_ID ");
                String id = uri.getLastPathSegment();
                // get user_id for notification
                cursor = db.query("PORTRAIT", new String[]{PortraitDao.Properties.UserId.columnName},
                        DatabaseUtils.concatenateWhere(selection, idColumn + "=" + id), selectionArgs, null, null, null);
                // Item URIs use the same pre-query with the selection ANDed to the id; the insert
                // path does not put the URI's id into the values, so the new row gets whatever key
                // the values carry or SQLite assigns.
                if (TextUtils.isEmpty(selection)) {
                    if (cursor == null || cursor.getCount() < 1) {
                        long rowId = db.insert("PORTRAIT", null, values);
                        rowsUpdated = rowId > 0 ? 1 : 0;
                    } else {
                        rowsUpdated = db.update("PORTRAIT", values, idColumn + "=" + id, null);
                    }
                } else {
                    if (cursor == null || cursor.getCount() < 1) {
                        long rowId = db.insert("PORTRAIT", null, values);
                        rowsUpdated = rowId > 0 ? 1 : 0;
                    } else {
                        rowsUpdated = db.update("PORTRAIT", values, idColumn + "=" + id + " and (" + selection + ")", selectionArgs);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // On the insert path the pre-query matched no rows, so the notification is the bare
        // directory URI without userId parameters.
        if (rowsUpdated > 0) {
            Uri baseUri = appendUserIds(CONTENT_URI, cursor);
            getContext().getContentResolver().notifyChange(baseUri, null);
        }

        return rowsUpdated;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 0:
                queryBuilder.setTables("PORTRAIT");
                break;
            case 1:
                queryBuilder.setTables("PORTRAIT");
                // extract id from uri and use to filter result
                queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The caller's selection is ANDed with any id filter appended above.
        Cursor cursor = queryBuilder.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI ties the cursor to notifications for that URI; writes here
        // notify the directory URI with userId parameters, which may not match an item-URI
        // registration.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    final public String getType(Uri uri) {
        // The same match codes map to MIME types: the directory URI reports the dir type and the
        // item URI the item type.
        switch (uriMatcher.match(uri)) {
            case 0:
                return CONTENT_TYPE;
            case 1:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }


}
