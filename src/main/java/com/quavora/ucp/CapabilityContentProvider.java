/*
 * Exposes the CAPABILITY table through a ContentProvider, with one URI for the whole table and one
 * with a numeric id for a single row. Every call reaches the database through the DaoSession that
 * onCreate takes from UcpDB, so no method works before onCreate has run. A write announces a
 * change on CONTENT_URI only when it touched a row. Each query cursor watches the URI it was asked
 * with.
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
 * Provider over the CAPABILITY table (one row per phone number, see Capability.insertOrUpdate): the
 * directory URI and BASE_PATH/# for one row.
 */
public class CapabilityContentProvider extends ContentProvider {

	/**
	 * The authority is built from UCPUtils.getProviderPrefix(), so it must equal the authority the
	 * provider is declared with, or resolvers will not reach it.
	 */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.capability.provider";

	public static final String BASE_PATH = "capability";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_PATH;

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + BASE_PATH;

	private static final int CAPABILITIES = 0;
	private static final int CAPABILITY_ID = 1;

	/**
	 * With NO_MATCH as the root code, any URI not registered below matches as NO_MATCH, and every
	 * switch here rejects it.
	 */
	private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, CAPABILITIES);
		// # matches digits only, so the last path segment that where() concatenates into SQL is
		// always a number.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", CAPABILITY_ID);
	}

	/**
	 * Set once in onCreate and used for all database access afterwards.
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

	/**
	 * The selection for a URI: for a single row it is ANDed with the row's id.
	 */
	private static String where(Uri uri, String selection) {
		switch (uriMatcher.match(uri)) {
		case CAPABILITIES:
			return selection;
		case CAPABILITY_ID:
			// Example: capability/42 with selection "PHONE_NUMBER=?" gives "(_id=42) AND
			// (PHONE_NUMBER=?)", and a null selection leaves only the id clause.
			return DatabaseUtils.concatenateWhere(CapabilityDao.Properties.Id.columnName + "=" + uri.getLastPathSegment(), selection);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// A row URI is rejected here, so the caller never picks the id and SQLite assigns _id.
		if (uriMatcher.match(uri) != CAPABILITIES) {
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		long id = getDatabase().insert(CapabilityDao.TABLENAME, null, values);
		// SQLiteDatabase.insert returns -1 on failure. The provider then returns null and sends no
		// notification.
		if (id < 0) {
			return null;
		}
		getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		// The result is a row URI that where() accepts; for example, id 7 gives CONTENT_URI/7.
		return ContentUris.withAppendedId(CONTENT_URI, id);
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// An unknown URI throws inside where() before the database is touched.
		int rows = getDatabase().delete(CapabilityDao.TABLENAME, where(uri, selection), selectionArgs);
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return rows;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int rows = getDatabase().update(CapabilityDao.TABLENAME, values, where(uri, selection), selectionArgs);
		if (rows > 0) {
			getContext().getContentResolver().notifyChange(CONTENT_URI, null);
		}
		return rows;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		queryBuilder.setTables(CapabilityDao.TABLENAME);
		Cursor cursor = queryBuilder.query(getDatabase(), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
		// Observers of this cursor learn of later writes through the notifyChange calls in insert,
		// update and delete.
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		switch (uriMatcher.match(uri)) {
		case CAPABILITIES:
			return CONTENT_TYPE;
		case CAPABILITY_ID:
			return CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
}
