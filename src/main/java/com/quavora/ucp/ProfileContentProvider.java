/*
 * Exposes the PROFILE table to other components through a ContentProvider, using the database of
 * the DaoSession that onCreate obtains from UcpDB. A static UriMatcher sorts requests into the
 * whole-table URI (code 0) and a single-row URI ending in a numeric id (code 1), and every method
 * switches on that code. insert, update and delete write straight to SQLiteDatabase rather than
 * through ProfileDao. Each then sends a change notification on a URI that lists the affected
 * profiles' numbers. update and delete query those numbers from the matching rows, and
 * appendNumbers builds the URI from them and closes the cursor.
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
import android.text.TextUtils;

import com.quavora.ucp.data.UCPUtils;

import de.greenrobot.dao.DaoLog;

/**
 * {@link ContentProvider} for profiles. You can obtain its content URI via {@link #CONTENT_URI}.
 * Constants for column names are in {@link com.quavora.ucp.ProfileDao.Properties}.
 * <p>
 * Change notifications carry the numbers of the affected profiles as "number" query parameters and,
 * on insert and update, a "photo" flag.
 */
public class ProfileContentProvider extends ContentProvider {

	/**
	 * The authority is built from the prefix that UCPUtils returns, so CONTENT_URI and the matcher
	 * entries below all follow that prefix.
	 */
	public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.profile.provider";
	public static final String BASE_PATH = "defaultBasePath";

	/**
	 * The URI to access all profiles; append a row id to access a single profile.
	 */
	public static final Uri CONTENT_URI = Uri.parse(ContentResolver.SCHEME_CONTENT + "://" + AUTHORITY + "/" + BASE_PATH);

	/**
	 * Returned by getType: the dir type for code 0 and the item type for code 1, both ending in
	 * BASE_PATH.
	 */
	public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + '/' + BASE_PATH;

	public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + '/' + BASE_PATH;

    /**
     * Query parameter name for numbers in notification URIs; it repeats once for each affected
     * profile.
     */
    public static final String NOTIFY_KEY_NUMBER = "number";

	private static final String idColumn = ProfileDao.Properties.Id.columnName;

	private static final UriMatcher uriMatcher;

	static {
		uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
		uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
		// # matches only a numeric segment, so the id later read with getLastPathSegment and
		// placed into SQL consists of digits.
		uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1);
	}

	/**
	 * Set in onCreate; every method reaches the database through it via getDatabase, so nothing
	 * here works before onCreate has run.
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
		int uriType = uriMatcher.match(uri);
		Uri retUri;
		switch (uriType) {
		case 0:
			// SQLiteDatabase.insert returns -1 on failure, hence the id >= 0 test; the keys in
			// values must be PROFILE column names from ProfileDao.Properties.
			long id = getDatabase().insert(ProfileDao.TABLENAME, null, values);
			if (id >= 0) {
				// The notification URI is the new row's URI, plus number=<value> and photo=true
				// when values hold a number; for example, row 7 with number 100 gives
				// .../defaultBasePath/7?number=100&photo=true.
				retUri = ContentUris.withAppendedId(CONTENT_URI, id);
                // assume that phone in values as correct
                String number = values.getAsString(ProfileDao.Properties.Number.columnName);
                if (!TextUtils.isEmpty(number)) {
                    retUri = retUri.buildUpon().appendQueryParameter(
                            NOTIFY_KEY_NUMBER, number)
                            .appendQueryParameter("photo", "true").build();
                }
				getContext().getContentResolver().notifyChange(retUri, null);
			} else {
				// On failure the request URI comes back unchanged, and no notification is sent.
				retUri = uri;
			}
			break;
		default:
			// Only the table URI accepts inserts, so a URI with an id is rejected as well.
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
		return retUri;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
        Cursor c;
		int rowsDeleted;
		switch (uriType) {
		case 0:
			// The numbers of the rows about to be deleted are queried first, because they cannot
			// be read once the rows are gone.
			c = sqlDB.query(ProfileDao.TABLENAME, new String[] {ProfileDao.Properties.Number.columnName}, selection, selectionArgs, null, null, null);
			// getCount forces the lazily run query to execute and fill its window now, before the
			// delete below removes the rows.
			c.getCount();
            rowsDeleted = sqlDB.delete(ProfileDao.TABLENAME, selection, selectionArgs);
			break;
		case 1:
			String id = uri.getLastPathSegment();
			// concatenateWhere joins the caller's selection and the id clause with AND, or returns
			// just the id clause when selection is empty. This way the numbers come from the same
			// rows the delete targets.
			c = sqlDB.query(ProfileDao.TABLENAME, new String[] {ProfileDao.Properties.Number.columnName}, DatabaseUtils.concatenateWhere(selection, idColumn + "=" + id), selectionArgs, null, null, null);
			c.getCount();
			if (TextUtils.isEmpty(selection)) {
				// With no selection, the id clause has no placeholders, so no arguments are
				// passed.
				rowsDeleted = sqlDB.delete(ProfileDao.TABLENAME, idColumn + "=" + id, null);
			} else {
				rowsDeleted = sqlDB.delete(ProfileDao.TABLENAME, idColumn + "=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
        if (rowsDeleted > 0) {
            // The notification goes to CONTENT_URI rather than the request URI and carries every
            // deleted number; appendNumbers closes the cursor.
            uri = appendNumbers(CONTENT_URI, c);
            getContext().getContentResolver().notifyChange(uri, null);
        } else if (c != null) {
            // Nothing was deleted, so no notification is sent and the cursor is closed here
            // instead.
            c.close();
        }
		return rowsDeleted;
	}

    /** Appends the numbers read from the first column of the cursor as query parameters, then closes the cursor. */
    private Uri appendNumbers(Uri uri, Cursor c) {
        if(c == null || uri == null){
            return uri;
        }
        try{
            Uri.Builder builder = uri.buildUpon();
            // Reads every row from the start and skips empty numbers; for example, rows 100, empty
            // and 200 give ?number=100&number=200.
            while(c.moveToNext()){
                String str = c.getString(0);
                if(!TextUtils.isEmpty(str)){
                    builder.appendQueryParameter(NOTIFY_KEY_NUMBER, str);
                }
            }
            uri = builder.build();
        } finally{
            // Closing in finally means the cursor is released whatever happens while reading, so
            // callers hand it over and do not close it themselves.
            c.close();
        }
        return uri;
    }

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		int uriType = uriMatcher.match(uri);
		SQLiteDatabase sqlDB = getDatabase();
        Cursor c;
		int rowsUpdated;
		switch (uriType) {
		case 0:
			// As in delete, the numbers of matching rows are queried for the notification; the id
			// branch narrows both the query and the update to one row.
			c = sqlDB.query(ProfileDao.TABLENAME, new String[] {ProfileDao.Properties.Number.columnName}, selection, selectionArgs, null, null, null);
            rowsUpdated = sqlDB.update(ProfileDao.TABLENAME, values, selection, selectionArgs);
			break;
		case 1:
			String id = uri.getLastPathSegment();
			c = sqlDB.query(ProfileDao.TABLENAME, new String[] {ProfileDao.Properties.Number.columnName}, DatabaseUtils.concatenateWhere(selection, idColumn + "=" + id), selectionArgs, null, null, null);
			if (TextUtils.isEmpty(selection)) {
				rowsUpdated = sqlDB.update(ProfileDao.TABLENAME, values, idColumn + "=" + id, null);
			} else {
				rowsUpdated = sqlDB.update(ProfileDao.TABLENAME, values, idColumn + "=" + id + " and (" + selection + ")", selectionArgs);
			}
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}
        if (rowsUpdated > 0) {
        	uri = appendNumbers(CONTENT_URI, c);
            // photo is true exactly when values contain a PHOTO_ETAG key, whatever its value; an
            // update that sets only NAME therefore sends photo=false.
            uri = uri.buildUpon().appendQueryParameter("photo", "" + values.containsKey(ProfileDao.Properties.PhotoEtag.columnName)).build();
            getContext().getContentResolver().notifyChange(uri, null);
        } else if (c != null) {
            // No rows changed, so no notification is sent and the cursor is closed here.
            c.close();
        }
		return rowsUpdated;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();

		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 0:
			queryBuilder.setTables(ProfileDao.TABLENAME);
			break;
		case 1:
			queryBuilder.setTables(ProfileDao.TABLENAME);
			// appendWhere adds the id clause to the WHERE, which SQLiteQueryBuilder combines with
			// the caller's selection using AND.
			queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
			break;
		default:
			throw new IllegalArgumentException("Unknown URI: " + uri);
		}

		SQLiteDatabase db = getDatabase();
		// No grouping or having; projection, selection and sort order pass through unchanged.
		Cursor cursor = queryBuilder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
		// register the cursor for change notifications on the queried URI
		cursor.setNotificationUri(getContext().getContentResolver(), uri);
		return cursor;
	}

	@Override
	public final String getType(Uri uri) {
		String mimeType;
		int uriType = uriMatcher.match(uri);
		switch (uriType) {
		case 0:
			mimeType = CONTENT_TYPE;
			break;
		case 1:
			mimeType = CONTENT_ITEM_TYPE;
			break;
		default:
			throw new IllegalArgumentException("Unsupported URI: " + uri);
		}
		return mimeType;
	}

}
