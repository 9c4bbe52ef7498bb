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
 * The Class FavoriteContentProvider.
 */
public class FavoriteContentProvider extends ContentProvider {

	/** The daosession. */
	private DaoSession daosession;

	/** The Constant AUTHORITY. */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix()
			+ ".ucp.favorite.provider";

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
	private static final String idColumn = FavoriteDao.Properties.Id.columnName;

	static {
		// Code 0 is the whole table and code 1 a single row. "#" matches digits only, so in case 1
		// the last path segment is always a number.
		uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
	}

	/**
	 * @see android.content.ContentProvider#getType(android.net.Uri)
	 */
	@Override
	public final String getType(final Uri uri) {
		final String retVal;
		// An unmatched URI throws instead of returning null, so callers must use CONTENT_URI or
		// CONTENT_URI/<id>.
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
		// The session comes from UcpDB and this provider opens no database of its own, so the DAOs
		// and the provider work on the same connection.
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
		return daosession.getDatabase();
	}

	/**
	 * @see android.content.ContentProvider#insert(android.net.Uri,
	 * android.content.ContentValues)
	 */
	@Override
	public Uri insert(final Uri uri, final ContentValues values) {
		Uri retVal;
		switch (uriMatcher.match(uri)) {
		case 0:
			// insert returns -1 when the row cannot be written, and null is returned in that
			// case.
			long id = getDatabase().insert("FAVORITE", null, values);
			// The result is CONTENT_URI with the new row id appended. For example, row 5 gives
			// CONTENT_URI + "/5".
			retVal = id == -1 ? null : ContentUris.withAppendedId(CONTENT_URI, id);
			// Observers of the collection URI that was passed in are notified, not the new row's
			// URI.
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
			retVal = db.delete("FAVORITE", selection, selectionArgs);
			break;
		case 1:
			final String id = uri.getLastPathSegment();
			// With no caller selection, selectionArgs are dropped and only the id filters.
			// Otherwise the two are ANDed: id 7 with "CONTACT_LOOKUP=?" gives "_id=7 and
			// (CONTACT_LOOKUP=?)".
			if (TextUtils.isEmpty(selection)) {
				retVal = db.delete("FAVORITE", idColumn + "=" + id, null);
			} else {
				retVal = db.delete("FAVORITE", idColumn + "=" + id + " and ("
						+ selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified even when no row was deleted.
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
			retVal = db.update("FAVORITE", values, selection, selectionArgs);
			break;
		case 1:
			final String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				retVal = db.update("FAVORITE", values, idColumn + "=" + id,
						null);
			} else {
				retVal = db.update("FAVORITE", values, idColumn + "=" + id
						+ " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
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
			queryBuilder.setTables("FAVORITE");
			break;
		case 1:
			queryBuilder.setTables("FAVORITE");
			// The id from the path is added as a WHERE term, and the caller's selection is ANDed
			// onto it by the query builder.
			queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		final SQLiteDatabase db = getDatabase();
		retVal = queryBuilder.query(db, projection, selection, selectionArgs,
				null, null, sortOrder);

		// Make sure that potential listeners are getting notified
		retVal.setNotificationUri(getContext().getContentResolver(), uri);
		return retVal;
	}
}
