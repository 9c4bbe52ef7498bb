/*
 * Wraps the four ContentResolver calls so that a SQLiteException is logged with the operation name
 * and URI, then turned into a sentinel result instead of propagating. Only SQLiteException is
 * caught, so any other exception from the provider still reaches the caller.
 */
package com.google.android.interrcsmms.util;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.util.Log;

/**
 * Content resolver calls for the message stores that log a database failure instead of throwing
 * it: a failed query or insert gives null, a failed update or delete gives -1.
 */
public final class SqliteWrapper {
    private static final String TAG = "SqliteWrapper";

    private SqliteWrapper() {}

    public static Cursor query(Context context, ContentResolver resolver, Uri uri, String[] projection,
            String selection, String[] selectionArgs, String sortOrder) {
        try {
            return resolver.query(uri, projection, selection, selectionArgs, sortOrder);
        } catch (SQLiteException e) {
            Log.e(TAG, "query " + uri, e);
            // Callers must check for null in any case, because ContentResolver.query can itself
            // return null without throwing.
            return null;
        }
    }

    public static Uri insert(Context context, ContentResolver resolver, Uri uri, ContentValues values) {
        try {
            return resolver.insert(uri, values);
        } catch (SQLiteException e) {
            Log.e(TAG, "insert " + uri, e);
            return null;
        }
    }

    public static int update(Context context, ContentResolver resolver, Uri uri, ContentValues values,
            String where, String[] selectionArgs) {
        try {
            return resolver.update(uri, values, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "update " + uri, e);
            // -1 can never be a row count, so it tells a failure apart from an update that matched
            // 0 rows. Delete below uses -1 the same way.
            return -1;
        }
    }

    public static int delete(Context context, ContentResolver resolver, Uri uri, String where,
            String[] selectionArgs) {
        try {
            return resolver.delete(uri, where, selectionArgs);
        } catch (SQLiteException e) {
            Log.e(TAG, "delete " + uri, e);
            return -1;
        }
    }
}
