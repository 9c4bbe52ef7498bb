/*
 * Serves the PAMENU table through a content provider. A UriMatcher maps the collection URI to code
 * 0 and a numeric row URI to code 1. Every CRUD method switches on that code and makes plain
 * SQLiteDatabase calls on the database of the DaoSession that onCreate stores. Writes notify the
 * request URI, and query cursors watch that same URI, so observers can reload. An unmatched URI
 * makes every method throw IllegalArgumentException.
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

public class PAMenuContentProvider extends ContentProvider {
	/**
	 * The authority is built once, at class load, from UCPUtils.getProviderPrefix(), and
	 * CONTENT_URI and both matcher entries reuse it.
	 */
	public final static String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.publicaccountmenu.provider";

	public static final String BASE_PATH = "defaultBasePath";

	public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

	public final static String CONTENT_TYPE = "vnd.android.cursor.dir/" + BASE_PATH;

	public final static String CONTENT_ITEM_TYPE = "vnd.android.cursor.item/" + BASE_PATH;

	private static final UriMatcher uriMatcher;
	static {
		// Set up URI matching for the content provider
		uriMatcher = new UriMatcher(-1);
		// UriMatcher was built with -1 as its no-match code, so any URI besides these two patterns
		// reaches the throwing default branch of each switch.
		uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
		// "#" matches only a numeric segment: ".../defaultBasePath/42" gives code 1, while
		// ".../defaultBasePath/abc" gives -1.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
	}

	private DaoSession daoSession;
	/**
	 * Taken from the DAO's Index property, so the row URIs filter on the same column ("_index")
	 * that PAMenuDao creates as the primary key.
	 */
	private static final String indexColumnName = PAMenuDao.Properties.Index.columnName;

	public PAMenuContentProvider() {
	}

	@Override
	public boolean onCreate() {
		// The session is stored here, and getDatabase and every CRUD method depend on onCreate
		// having run first.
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
			String id = CONTENT_URI + "/" + getDatabase().insert(PAMenuDao.TABLENAME, null, //
					values);
			// The URI the caller passed is notified, not the URI built for the new row.
			getContext().getContentResolver().notifyChange(uri, null);
			return Uri.parse(id);
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsDeleted = 0;
		switch (uriType) {
		case 0:
			// The caller's selection is passed through unchanged; a null selection makes
			// SQLiteDatabase.delete remove every row.
			rowsDeleted = sqlDB.delete(PAMenuDao.TABLENAME, selection, selectionArgs);
			break;
		case 1:
			String idStr = uri.getLastPathSegment();
			// With no selection, only the id filter is used and selectionArgs are dropped. With
			// one, it is ANDed inside parentheses; for example, id 7 and "PA_ID=?" give "_index=7
			// and (PA_ID=?)".
			if (TextUtils.isEmpty(selection)) {
				rowsDeleted = sqlDB.delete(PAMenuDao.TABLENAME, //
						indexColumnName + "=" + idStr, null);
			} else {
				rowsDeleted = sqlDB.delete(PAMenuDao.TABLENAME, //
						indexColumnName + "=" + idStr + " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		// Observers are notified even when no row matched.
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsDeleted;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
		int rowsUpdated = 0;
		switch (uriType) {
		case 0:
			// Same URI handling as delete. The count returned is the number of rows SQLite reports
			// as changed.
			rowsUpdated = sqlDB.update(PAMenuDao.TABLENAME, values, selection, selectionArgs);
			break;
		case 1:
			String idStr = uri.getLastPathSegment();
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(PAMenuDao.TABLENAME, values, //
						indexColumnName + "=" + idStr, null);
			} else {
				rowsUpdated = sqlDB.update(PAMenuDao.TABLENAME, values, //
						indexColumnName + "=" + idStr + " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		getContext().getContentResolver().notifyChange(uri, null);
		return rowsUpdated;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {

		SQLiteQueryBuilder qb = new SQLiteQueryBuilder();
		// Set the table
		switch (uriMatcher.match(uri)) {
		case 0:
			qb.setTables(PAMenuDao.TABLENAME);
			break;
		case 1:
			// Both codes read the same single table; code 1 adds a row filter.
			qb.setTables(PAMenuDao.TABLENAME);
			// adding the ID to the original query
			qb.appendWhere(indexColumnName + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = getDatabase();
		// SQLiteQueryBuilder ANDs the appended id filter with the caller's selection. The caller's
		// projection and sort order apply unchanged, and no grouping is used.
		Cursor cursor = qb.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// make sure that potential listeners are getting notified
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public final String getType(Uri uri) {
		// MIME types cover only the two matched shapes: a directory type for the collection and an
		// item type for a single row.
		int uriType = uriMatcher.match(uri);
		String type;
		switch (uriType) {
		case 0:
			type = CONTENT_TYPE;
			break;
		case 1:
			type = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return type;
	}

}
