/*
 * Exposes the PADETAIL table through a content provider with a directory URI and an item URI keyed
 * by the _index column rather than _id. Requests are routed through a static UriMatcher and
 * executed on the database of the DaoSession obtained in onCreate. Write operations notify
 * observers of the request URI, which query registers on the cursors it returns. Unlike the
 * notify_msg provider, values pass through unchanged, and PADetailDao.toContentValues produces
 * keys that match this table's columns.
 */
package com.quavora.ucp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

public class PADetailContentProvider extends ContentProvider {

    /**
     * Differs from the notify_msg authority only in its suffix, so the two providers share a base
     * path name but never match each other's URIs.
     */
    public static final String AUTHORITY = UCPUtils.getProviderPrefix()+".ucp.publicaccountdetail.provider";
    public static final String BASE_PATH = "defaultBasePath";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);
    public static final String CONTENT_TYPE;
    public static final String CONTENT_ITEM_TYPE;

    /**
     * Taken from the DAO property, so item clauses use _index, the table's AUTOINCREMENT key.
     * Renaming that column in PADetailDao changes the clauses here as well.
     */
    private static final String indexColumn = PADetailDao.Properties.Index.columnName;
    /**
     * Must stay declared before the static block, which registers code 0 for the directory and
     * code 1 for a numeric row.
     */
    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_PATH;
        CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + BASE_PATH;
        uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
        // The # wildcard restricts item URIs to a numeric segment, which the methods concatenate
        // into the _index clause.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
    }
    
    /**
     * Set in onCreate, which the platform runs before any request. getDatabase reads it on every
     * call.
     */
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
        // Only the directory URI accepts inserts. A null _index in values lets SQLite assign the
        // key. The returned URI appends the row id from insert, which is -1 if the insert fails.
        switch (uriMatcher.match(uri)) {
            case 0:
                long id = getDatabase().insert(PADetailDao.TABLENAME, null, values);
                String insertUri = CONTENT_URI + "/" + id;
                // Notifies on the request URI, not on the new row's URI.
                getContext().getContentResolver().notifyChange(uri, null);
                return Uri.parse(insertUri);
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
                // The caller's selection is passed unchanged, so a null selection removes all
                // rows.
                rowsDeleted = db.delete(PADetailDao.TABLENAME, selection, selectionArgs);
                break;
            case 1:
                String indexString = uri.getLastPathSegment();
                // Example: .../defaultBasePath/7 with selection NAME=? gives _index=7 and
                // (NAME=?). The parentheses keep any OR in the caller's clause confined to that
                // row.
                if (TextUtils.isEmpty(selection)) {
                    rowsDeleted = db.delete(PADetailDao.TABLENAME, indexColumn + "=" + indexString, null);
                } else {
                    rowsDeleted = db.delete(PADetailDao.TABLENAME, indexColumn + "=" + indexString + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies even when nothing was deleted.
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
                rowsUpdated = db.update(PADetailDao.TABLENAME, values, selection, selectionArgs);
                break;
            case 1:
                String indexString = uri.getLastPathSegment();
                // Same combination as delete. selectionArgs are passed only when a selection
                // exists.
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(PADetailDao.TABLENAME, values, 
                            indexColumn + "=" + indexString, null);
                } else {
                    rowsUpdated = db.update(PADetailDao.TABLENAME, values, 
                            indexColumn + "=" + indexString + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Notifies on the request URI whether or not any rows changed.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // Using SQLiteQueryBuilder instead of query() method
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = uriMatcher.match(uri);
        switch (uriType) {
            case 0:
                queryBuilder.setTables(PADetailDao.TABLENAME);
                break;
            case 1:
                // Adding the ID to the original query
                queryBuilder.setTables(PADetailDao.TABLENAME);
                // SQLiteQueryBuilder ANDs this clause with the caller's selection, so an item
                // query returns at most one row.
                queryBuilder.appendWhere(indexColumn + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = getDatabase();
        Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        // Make sure that potential listeners are getting notified
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
    
    @Override
    public final String getType(Uri uri) {
        // Unknown URIs throw rather than returning null.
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
