/*
 * Exposes the PAUSER table to other components as a ContentProvider, with a directory URI for the
 * whole table and an item URI that appends a numeric _index. onCreate fetches the shared
 * DaoSession from UcpDB, and every operation then goes to that session's database. insert, delete
 * and update each resolve the URI with uriMatcher, run SQL against PAUSER and then notify
 * observers of the URI they were given. query registers that same URI on the returned cursor, so a
 * later write that notifies it marks the cursor as changed.
 */
package com.quavora.ucp;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

public class PAUserContentProvider extends ContentProvider {

    /**
     * The authority takes its prefix from UCPUtils when the class loads, and Android routes
     * requests here only if it matches the authority declared for this provider in the manifest.
     */
    public final static String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.publicaccountuser.provider";
    public final static String BASE_PATH = "defaultBasePath";
    public final static Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public final static String CONTENT_TYPE = "vnd.android.cursor.dir/" + BASE_PATH;
    public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + BASE_PATH;

    /**
     * Key column name taken from PAUserDao, so renaming the key there changes the filter built for
     * item URIs here.
     */
    private final static String indexColumn = PAUserDao.Properties.Index.columnName;
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        // Code 0 is the directory URI and code 1 the item URI; the # wildcard matches only a
        // numeric segment, so defaultBasePath/42 gives 1 while defaultBasePath/abc gives NO_MATCH
        // and an IllegalArgumentException.
        uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
    }
    private DaoSession daoSession;

    @Override
    public boolean onCreate() {
        // The session is kept for the provider's lifetime; getDatabase dereferences it, so no
        // operation works before onCreate has run.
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
                // The raw ContentValues go straight to SQLite without passing through PAUserDao;
                // insert returns -1 when the row could not be written, and that value is appended
                // to the returned URI as it is.
                long id = getDatabase().insert("PAUSER", null, values);
                // create uri of new inserted row
                Uri itemUri = Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
                // Observers of the directory URI passed in are notified, not observers of the new
                // item URI.
                getContext().getContentResolver().notifyChange(uri, null);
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
        switch (uriType) {
            case 0:
                rowsDeleted = db.delete("PAUSER", selection, selectionArgs);
                break;
            case 1:
                // The item id is the last path segment, already known to be numeric because
                // uriMatcher returns 1 only for a # segment.
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete("PAUSER", indexColumn + "=" + id, null);
                } else {
                    // The caller's selection is wrapped in parentheses and ANDed with the id
                    // filter, so an OR inside it cannot reach other rows; id 7 with selection
                    // USER_ID=? gives _index=7 and (USER_ID=?).
                    rowsDeleted = db.delete("PAUSER", indexColumn + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Observers are notified even when no row was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();
        int rowsUpdated;
        switch (uriType) {
            case 0:
                rowsUpdated = db.update("PAUSER", values, selection, selectionArgs);
                break;
            case 1:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    // With no selection the selectionArgs are dropped and null is passed, because
                    // the id filter has no placeholders.
                    rowsUpdated = db.update("PAUSER", values, indexColumn + "=" + id, null);
                } else {
                    rowsUpdated = db.update("PAUSER", values, indexColumn + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // As in delete, the notification goes out whether or not any row changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        switch (uriMatcher.match(uri)) {
            case 0:
                queryBuilder.setTables("PAUSER");
                break;
            case 1:
                queryBuilder.setTables("PAUSER");
                // extract index from uri and use to filter result
                queryBuilder.appendWhere(indexColumn + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = queryBuilder.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        // Registering the request URI ties the cursor to notifications sent for that URI by
        // insert, delete or update.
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
