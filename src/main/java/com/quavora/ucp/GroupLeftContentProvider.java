/*
 * Exposes the GROUP_LEFT table to other components as a content provider addressed by CONTENT_URI.
 * URIs map to code 0 for the whole table or code 1 for BASE_PATH followed by a numeric row id, and
 * every operation throws IllegalArgumentException for anything else. onCreate must run first,
 * since it fetches the DaoSession whose database each operation uses. Writes notify observers of
 * the URI they were given, and query cursors register on that same URI so they receive those
 * notifications.
 */
package com.quavora.ucp;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.text.TextUtils;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

/**
 * The Class GroupLeftContentProvider.
 */
public class GroupLeftContentProvider extends ContentProvider {

	/** The daosession. */
	private DaoSession daosession;

	/** The Constant AUTHORITY. */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix()
			+ ".ucp.groupLeft.provider";

	/** The Constant BASE_PATH. */
	public static final String BASE_PATH = "defaultBasePath";

	/** The Constant CONTENT_URI. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY
			+ "/" + BASE_PATH);

	/** The Constant CONTENT_TYPE. */
	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/"
			+ BASE_PATH;

	/** The Constant CONTENT_ITEM_TYPE. */
	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/"
			+ BASE_PATH;

	/** The uri matcher. */
	private static final UriMatcher uriMatcher = new UriMatcher(
			UriMatcher.NO_MATCH);

	/** The id column. */
	private static final String idColumn = GroupLeftDao.Properties.Id.columnName;

	static {
		uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
		// "#" matches only a numeric segment, so ".../defaultBasePath/7" gives code 1 while
		// ".../defaultBasePath/abc" gives NO_MATCH.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
	}

	/**
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public final String getType(final Uri uri) {
		final String retVal;
		// The table URI reports "vnd.android.cursor.dir/defaultBasePath" and an item URI the
		// matching "vnd.android.cursor.item/" type.
		switch (uriMatcher.match(uri)) {
		case 0:
			retVal = CONTENT_TYPE;
			break;
		case 1:
			retVal = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#onCreate()
	 */
	@Override
	public boolean onCreate() {
		// The session, and with it the database, comes from UcpDB; getDatabase depends on this
		// field having been set here.
		daosession = UcpDB.getDaoSession(getContext());
		DaoLog.d("Content Provider started: " + CONTENT_URI);
		return true;
	}

	/**
	 * Gets the database.
	 * 
	 * @return the database
	 */
	protected SQLiteDatabase getDatabase() {
		// The database is taken from the session on every call rather than kept in a field.
		return daosession.getDatabase();
	}

	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		Uri retVal;
		// Only the table URI accepts inserts; an item URI such as ".../5" falls to the default
		// branch.
		switch (uriMatcher.match(uri)) {
		case 0:
			long id = getDatabase().insert("GROUP_LEFT", null, values);
			// The row's URI is returned. For example, row 3 gives CONTENT_URI + "/3".
			retVal = ContentUris.withAppendedId(CONTENT_URI, id);
			// Observers of the table URI are notified after each insert.
			getContext().getContentResolver().notifyChange(uri, null);
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#delete(android.net.Uri,
	 * java.lang.String, java.lang.String[])
	 */
	@Override
	public int delete(final Uri uri, final String selection,
			final String[] selectionArgs) {

		final int retVal;
		final int uriType = uriMatcher.match(uri);
		final SQLiteDatabase db = getDatabase();
		switch (uriType) {
		case 0:
			// The caller's selection alone picks the rows, so a null selection removes every row
			// of GROUP_LEFT.
			retVal = db.delete("GROUP_LEFT", selection, selectionArgs);
			break;
		case 1:
			// The last path segment is the numeric id that made the URI match code 1.
			final String id = uri.getLastPathSegment();
			// An empty selection means the id alone decides and selectionArgs are ignored.
			// Otherwise "_id=<id> and (<selection>)" is used, with placeholders bound from
			// selectionArgs.
			if (TextUtils.isEmpty(selection)) {
				retVal = db.delete("GROUP_LEFT", idColumn + "=" + id, null);
			} else {
				retVal = db.delete("GROUP_LEFT", idColumn + "=" + id + " and ("
						+ selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// The notification is sent after either branch, even when no row was deleted.
		getContext().getContentResolver().notifyChange(uri, null);
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#update(android.net.Uri,
	 * android.content.ContentValues, java.lang.String, java.lang.String[])
	 */
	@Override
	public int update(final Uri uri, final ContentValues values,
			final String selection, final String[] selectionArgs) {

		final int retVal;
		final int uriType = uriMatcher.match(uri);
		final SQLiteDatabase db = getDatabase();
		switch (uriType) {
		case 0:
			// The caller's selection decides which rows change; a null selection updates every
			// row.
			retVal = db.update("GROUP_LEFT", values, selection, selectionArgs);
			break;
		case 1:
			final String id = uri.getLastPathSegment();
			// Same id handling as delete: id 4 with selection "URI=?" becomes "_id=4 and (URI=?)",
			// while an empty selection uses "_id=4" alone.
			if (TextUtils.isEmpty(selection)) {
				retVal = db
						.update("GROUP_LEFT", values, idColumn + "=" + id, null);
			} else {
				retVal = db.update("GROUP_LEFT", values, idColumn + "=" + id
						+ " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified whatever the updated row count is.
		getContext().getContentResolver().notifyChange(uri, null);
		return retVal;
	}

	/**
	 * @see android.content.ContentProvider#query(android.net.Uri,
	 * java.lang.String[], java.lang.String, java.lang.String[],
	 * java.lang.String)
	 */
	@Override
	public Cursor query(final Uri uri, final String[] projection,
			final String selection, final String[] selectionArgs,
			final String sortOrder) {

		final Cursor retVal;

		final SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
		final int uriType = uriMatcher.match(uri);

		switch (uriType) {
		case 0:
			queryBuilder.setTables("GROUP_LEFT");
			break;
		case 1:
			queryBuilder.setTables("GROUP_LEFT");
			// SQLiteQueryBuilder ANDs this id condition with the caller's selection, so ".../9"
			// with selection "URI=?" returns at most row 9.
			queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		final SQLiteDatabase db = getDatabase();
		// No group-by or having clause is used; rows come back in sortOrder, or in SQLite's own
		// order when it is null.
		retVal = queryBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);

		// Make sure that potential listeners are getting notified
		retVal.setNotificationUri(getContext().getContentResolver(), uri);
		return retVal;
	}
}
