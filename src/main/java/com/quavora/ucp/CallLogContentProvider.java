/*
 * Exposes the CALL_LOG table through a content provider backed by the database of the DaoSession
 * obtained in onCreate. A UriMatcher maps the base path to the whole table and the base path plus
 * a numeric id to one row; any other URI throws IllegalArgumentException. Insert and update
 * rewrite any OWNER value into international form before writing. Every write notifies observers
 * of the request URI, which query also registers on the cursors it returns.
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

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

/**
 * A {@link ContentProvider} based on a Greendao database.
 * 
 */
public class CallLogContentProvider extends ContentProvider {

	public static final String BASE_PATH = "defaultBasePath";
	/** The authority of this content provider. */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.callLog.provider";

	/** The content URI for this table. */
	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/"
			+ BASE_PATH);

	/** The mime type of a directory of items. */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE
			+ "/" + BASE_PATH;

	/** The mime type of a single item. */
	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE
			+ "/" + BASE_PATH;

	private DaoSession daoSession;

	private static final int DIRECTORY = 0;
	private static final int ITEM = 1;
	private static final String idColumn = CallLogDao.Properties.Id.columnName;

	private static final UriMatcher uriMatcher;
	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, BASE_PATH, DIRECTORY);
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", ITEM);
	}
	
	@Override
	public boolean onCreate() {
		// All other methods reach the database through this session.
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
		case DIRECTORY:
			if(values.containsKey("OWNER")) {
				String owner = values.getAsString("OWNER");
				owner = NgccTextUtils.getInternationalNumber(owner);
				values.put("OWNER", owner);
			}
			long id = getDatabase().insert("CALL_LOG", null, values);
			String path = BASE_PATH + "/" + id;
			getContext().getContentResolver().notifyChange(uri, null);

			return Uri.parse("content://" + AUTHORITY + "/" + path);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsAffected = 0;
		switch (uriType) {
		case DIRECTORY:
			rowsAffected = sqlDB.delete("CALL_LOG", selection, selectionArgs);
			break;
		case ITEM:
			// The id comes from the last path segment, which the matcher has already limited to
			// digits.
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = sqlDB.delete("CALL_LOG", idColumn
						+ "=" + id, null);
			} else {
				// The caller's selection is wrapped in parentheses so an OR inside it cannot widen
				// the delete beyond this id.
				rowsAffected = sqlDB.delete("CALL_LOG", idColumn
						+ "=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		// Observers are notified even when no row was affected.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// OWNER is normalized before the URI is matched, so the same form is stored for table and
		// single-row updates.
		if(values.containsKey("OWNER")) {
			String owner = values.getAsString("OWNER");
			owner = NgccTextUtils.getInternationalNumber(owner);
			values.put("OWNER", owner);
		}
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsAffected = 0;
		switch (uriType) {
		case DIRECTORY:
			rowsAffected = sqlDB.update("CALL_LOG", values, selection, selectionArgs);
			break;
		case ITEM:
			String id = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsAffected = sqlDB.update("CALL_LOG", values, idColumn + "=" + id, null);
			} else {
				rowsAffected = sqlDB.update("CALL_LOG", values, idColumn + "=" + id + " and (" + selection + ")",
						selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsAffected;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection,
			String[] selectionArgs, String sortOrder) {
		
		// Uisng SQLiteQueryBuilder instead of query() method
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case DIRECTORY:
			queryBuilder.setTables("CALL_LOG");
			break;
		case ITEM:
			queryBuilder.setTables("CALL_LOG");
			// For a single row the id restriction goes into the builder's WHERE, and the query
			// ANDs the caller's selection with it.
			queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		
		// The cursor is registered on the request URI, so notifyChange calls on that URI reach its
		// observers.
		Cursor cursor = queryBuilder.query(getDatabase(), projection, selection,
				selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);

		return cursor;
	}

	@Override
	public final String getType(Uri uri) {
		// Maps each matched URI to the directory or item MIME type built from the base path.
		switch (uriMatcher.match(uri)) {
		case DIRECTORY:
			return CONTENT_TYPE;
		case ITEM:
			return CONTENT_ITEM_TYPE;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
	}
}
