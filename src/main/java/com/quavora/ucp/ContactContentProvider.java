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

/**
 * Provider over the CONTACT table, with directory path BASE_PATH and single-row path BASE_PATH/#.
 */
public class ContactContentProvider extends ContentProvider {

    /**
     * The authority of this content provider.
     */
    public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.contact.provider";
    
    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of contacts.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + ContactContentProvider.BASE_PATH;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single contact.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + ContactContentProvider.BASE_PATH;

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ContactContentProvider.BASE_PATH);
    /**
     * As a compile-time constant, this value is inlined into the MIME types and CONTENT_URI
     * declared above it.
     */
    public static final String BASE_PATH = "defaultBasePath";

    private static final UriMatcher uriMatcher;
    static {
        uriMatcher = new UriMatcher(-1); // -1 is returned for URIs that match no entry
        // Adds a URI "match" entry
        uriMatcher.addURI(AUTHORITY, BASE_PATH, 0);
        // "#" accepts only digits, so the id used in WHERE clauses below is numeric.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", 1); 
    }
    
    // Constants to identify individual columns by name
    private static final String idColumn = ContactDao.Properties.Id.columnName;
    
    // the DAO session that provides the database
    private DaoSession daoSession;
    
    /**
     * Link this content provider with the DAO session
     */
    @Override
    public boolean onCreate() {
        daoSession = UcpDB.getDaoSession(getContext());
        DaoLog.d("Content Provider started: " + CONTENT_URI);
        return true;
    }
   
    protected SQLiteDatabase getDatabase() {
        return daoSession.getDatabase(); // Provide access to the SQLite Database
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        int uriType = uriMatcher.match(uri); // return an integer value from a URI
        long id = 0;
        switch (uriType) { // set the ID
            case 0:
                // Only the directory URI is accepted for insert.
                id = getDatabase().insert(ContactDao.TABLENAME, null, contentValues);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        // The request URI is notified whether or not a row was written.
        getContext().getContentResolver().notifyChange(uri, null);
        // The result is the row's full content URI, i.e. CONTENT_URI followed by "/" and the id.
        return Uri.withAppendedPath(CONTENT_URI, String.valueOf(id));
    }

    /**
     * Deletes an item or items
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriTyped = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();
        int rowsDeleted = 0;

        // For empty paths delete table else if its an id delete that id specifically
        switch (uriTyped) {
            case 0:
                rowsDeleted = db.delete(ContactDao.TABLENAME, selection, selectionArgs);
            break;
            case 1:
                String id = uri.getLastPathSegment(); //The last trailing path segment or null if there is no path segment.
                //Selection is the WHERE clause!!!!
                if (TextUtils.isEmpty(selection)) {
                    // With no caller selection, only the id filter applies and no arguments are
                    // bound.
                    rowsDeleted = db.delete(ContactDao.TABLENAME,
                            idColumn + "=" + id, null);
                    // Make sure we're not trying to delete others, only THIS id
                } else {
                    // The caller's selection is appended in parentheses after " and ", with its
                    // arguments bound in order.
                    rowsDeleted = db.delete(ContactDao.TABLENAME,
                            idColumn + "=" + id + " and (" + selection + ")",
                            selectionArgs);
                } 
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // The request URI is notified even when nothing was deleted.
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        int uritypeBase = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();
        int rowsUpdated = 0;
        switch (uritypeBase) {
            case 0:
                rowsUpdated = db.update(ContactDao.TABLENAME, values, selection, selectionArgs);
                break;
            case 1:
                String id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    rowsUpdated = db.update(ContactDao.TABLENAME, values, idColumn + "=" + id, null);
                } else {
                    rowsUpdated = db.update(ContactDao.TABLENAME, values, idColumn + "=" + id + " and (" + selection + ")", selectionArgs);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        getContext().getContentResolver().notifyChange(uri, null);
        return rowsUpdated;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uritypeBase = uriMatcher.match(uri);
        switch (uritypeBase) {
        case 0:
            queryBuilder.setTables(ContactDao.TABLENAME);
            break;
        case 1:
            // adding the ID to the original query
            queryBuilder.setTables(ContactDao.TABLENAME);
            // SQLiteQueryBuilder ANDs this id filter with the caller's selection.
            queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
        break;
        default:
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        Cursor cursor = queryBuilder.query(getDatabase(), projection, selection, selectionArgs, null, null, sortOrder);
        
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }
    
    @Override
    public final String getType(Uri uri) {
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
