/*
 * Exposes the BLACK_NUMBER table through the content-provider API, using the DaoSession's database
 * obtained in onCreate. URIs are either the directory CONTENT_URI or CONTENT_URI/<id>. The where
 * helper turns an item URI into an id condition ANDed onto the caller's selection, and any other
 * URI is rejected. Every successful write notifies observers of CONTENT_URI, and query cursors
 * register for change notices on the URI they were asked for.
 */
package com.quavora.ucp;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

/**
 * Provider over the BLACK_NUMBER table: the directory URI and BASE_PATH/# for one row. Numbers are
 * stored as BlackNumber gives them (international form).
 */
public class BlackNumberContentProvider extends ContentProvider {

	/**
	 * The UriMatcher entries below are built from this authority, so URIs under any other
	 * authority match nothing and are rejected.
	 */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.blackNumber.provider";

	public static final String BASE_PATH = "blackNumber";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_PATH;

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + BASE_PATH;

	/**
	 * Neither code equals UriMatcher.NO_MATCH, which is -1, so an unmatched URI never falls into
	 * either case.
	 */
	private static final int BLACK_NUMBERS = 0;
	private static final int BLACK_NUMBER_ID = 1;

	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, BLACK_NUMBERS);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", BLACK_NUMBER_ID);
	}

	private DaoSession daoSession;

	@Override
	public boolean onCreate() {
		// Every later call reaches the database through this session, so it must be set before any
		// query or write is served.
		daoSession = UcpDB.getDaoSession(getContext());
		DaoLog.d("Content Provider started: " + CONTENT_URI);
		return true;
	}

	protected SQLiteDatabase getDatabase() {
		return daoSession.getDatabase();
	}

	/**
	 * The selection for a URI: for a single row it is ANDed with the row's id.
	 */
	private static String where(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case BLACK_NUMBERS:
			return selection;
		case BLACK_NUMBER_ID:
			// The # pattern matches only a numeric segment, so the id is digits. concatenateWhere
			// wraps both parts in parentheses joined by AND; for item 7 with selection S the
			// result is (<id column>=7) AND (S). With an empty selection, only the id condition is
			// used.
			return DatabaseUtils.concatenateWhere(BlackNumberDao.Properties.Id.columnName + "=" + uri.getLastPathSegment(), selection);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts are accepted only on the directory URI, because an item URI would name an id the
		// database has not assigned yet.
		if (uriMatcher.match(uri) != BLACK_NUMBERS) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		long id = getDatabase().insert(BlackNumberDao.TABLENAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure. The caller then gets null, and no change
		// notification is sent.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// An unknown URI throws from where before anything is deleted. Observers are notified only
		// when at least one row was removed.
		int rows = getDatabase().delete(BlackNumberDao.TABLENAME, where(uri, selection), selectionArgs);
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Notification is always sent on the directory URI, even when a single item URI was
		// updated.
		int rows = getDatabase().update(BlackNumberDao.TABLENAME, values, where(uri, selection), selectionArgs);
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return rows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(BlackNumberDao.TABLENAME);
		// An unknown URI throws from where before the query runs. No grouping or having clause is
		// applied.
		Cursor cursor = queryBuilder.query(getDatabase(), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		// Registering on the requested URI lets the cursor receive the notifications that the
		// write methods send.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case BLACK_NUMBERS:
			return CONTENT_TYPE;
		case BLACK_NUMBER_ID:
			return CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
}
