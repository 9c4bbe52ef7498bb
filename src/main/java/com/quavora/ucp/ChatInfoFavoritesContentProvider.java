/*
 * Serves the CHAT_INFO_FAVORITES table to other components through the ContentProvider interface,
 * answering two URI shapes: the favorites directory and one favorite addressed by its numeric row
 * id. onCreate fetches the DaoSession from UcpDB, and every later operation reads its
 * SQLiteDatabase through getDatabase, so onCreate must run first. Inserts are accepted only on the
 * directory URI, while deletes, updates and queries on an item URI narrow the caller's selection
 * with an _id clause. Successful writes notify observers through the ContentResolver, and query
 * cursors register for change notification.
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
import android.util.Log;

import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.UCPUtils;

import java.io.File;

public class ChatInfoFavoritesContentProvider extends ContentProvider {
	
	/**
	 * Log tag for the debug message in onCreate and the error messages in deleteRows and
	 * deleteFile.
	 */
	public static final String TAG = "UCP/ChatInfoFavorites";
	
	/**
	 * Gates only the debug log in onCreate; the error logging does not depend on it.
	 */
	public static final boolean PRINT_LOG = true;
	
    /**
     * The authority of this content provider.
     */
    public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.chatInfoFavorites.provider";

    /**
     * The content:// style URL for this table
     */
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + ChatInfoFavoritesContentProvider.BASE_PATH);

    /**
     * The MIME type of {@link #CONTENT_URI} providing a directory of favorites.
     */
    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + ChatInfoFavoritesContentProvider.BASE_PATH;

    /**
     * The MIME type of a {@link #CONTENT_URI} sub-directory of a single favorite.
     */
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + ChatInfoFavoritesContentProvider.BASE_PATH;

    // used for the UriMatcher
    private static final int FAVORITES = 0;
    /**
     * Match codes returned by uriMatcher: FAVORITES for the bare directory path, FAVORITE_ID for
     * that path followed by one numeric segment.
     */
    private static final int FAVORITE_ID = 1;

    /**
     * BASE_PATH is a compile-time constant, so CONTENT_URI and the MIME types above get its value
     * even though it is declared after them; for example CONTENT_ITEM_TYPE becomes
     * vnd.android.cursor.item/favorites.
     */
    public static final String BASE_PATH = "favorites";
    
    private static final UriMatcher uriMatcher;
    
    static {
        // The -1 default is what match returns for any URI not registered below, which sends every
        // method to its default branch and an IllegalArgumentException.
        uriMatcher = new UriMatcher(-1);

        uriMatcher.addURI(AUTHORITY, BASE_PATH, FAVORITES);
        // The # wildcard matches only a segment of digits, so favorites/42 gives FAVORITE_ID while
        // favorites/abc matches nothing.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", FAVORITE_ID);
    }

    // Constants to identify individual columns by name
    private static final String idColumn = ChatInfoFavoritesDao.Properties.Id.columnName;

    // the DAO session that provides the database
    private DaoSession daoSession;

    @Override
    public boolean onCreate() {
        // The session obtained here is held for the provider's lifetime and is the only source of
        // the database below.
        daoSession = UcpDB.getDaoSession(getContext());
        if (PRINT_LOG) {
            Log.d(TAG, "ChatInfoFavoritesContentProvider.onCreate() content_uri: " + CONTENT_URI);
        }
        return true;
    }

    /**
     * Reads the database from the session on every call, so all operations use the database the
     * session currently holds.
     */
    protected SQLiteDatabase getDatabase() {
        return daoSession.getDatabase();
    }

    @Override
    public Uri insert(Uri uri, ContentValues contentValues) {
        // Only the directory URI is accepted; an item URI such as favorites/5 throws like any
        // unknown URI.
        int uriType = uriMatcher.match(uri);
        long id = 0;
        Uri newUri = null;
        switch (uriType) {
            case FAVORITES:
                if (contentValues.containsKey(ChatInfoFavoritesDao.Properties.OWNER.columnName)) {
                	// OWNER is rewritten only when the caller supplied it, and the put changes the
                	// caller's ContentValues object itself.
                	contentValues.put(ChatInfoFavoritesDao.Properties.OWNER.columnName, NgccTextUtils.getInternationalNumber(contentValues.getAsString(ChatInfoFavoritesDao.Properties.OWNER.columnName)));
                }
                // SQLiteDatabase.insert returns -1 when the row cannot be written, for example
                // when the NOT NULL columns IMDN_ID or CONVERSATION_ID are missing; then newUri
                // stays null and nothing is notified.
                id = getDatabase().insert(ChatInfoFavoritesDao.TABLENAME, null, contentValues);
                if (id > 0) {
                    // For a new row id 42 this yields CONTENT_URI followed by /42, and the
                    // notification goes to that item URI rather than to CONTENT_URI.
                    newUri = ContentUris.withAppendedId(CONTENT_URI, id);
                    getContext().getContentResolver().notifyChange(newUri, null);
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return newUri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int uriType = uriMatcher.match(uri);
        String id = null;
        switch (uriType) {
            // On the directory URI the caller's selection is used unchanged, so a null selection
            // removes every row of the table.
            case FAVORITES:
                break;
            case FAVORITE_ID:
                // Get from the URI the rowId to query
                // should always be as final path element
                id = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(id)) {
                    // concatenateWhere wraps both parts, so favorites/7 with selection OWNER=?
                    // becomes (_id=7) AND (OWNER=?) and the caller's arguments stay aligned with
                    // their placeholders; with no caller selection the clause is just _id=7.
                    selection = DatabaseUtils.concatenateWhere(idColumn + "=" + id, selection);
                } 
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Rows are deleted without removing their attached files
        int deletedRows = deleteRows(selection, selectionArgs, false);
        
        // Notify all
        if (deletedRows > 0) {
            // Observers are notified on the directory URI even when an item URI was used, and only
            // when at least one row was removed.
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        }
         
        return deletedRows;
    }

    // Privately used to delete files or data
    private int deleteRows(String selection, String[] selectionArgs, boolean alsoDeleteFiles) {
        // Returns the count from SQLiteDatabase.delete, or 0 without deleting any rows when the
        // file query returns null or reading it throws.
        SQLiteDatabase db = getDatabase();
    	// Delete the files referenced by rows of a file-bearing content type
    	if (alsoDeleteFiles) {
    		// The projection order fixes the cursor indexes used below: 0 content type, 1 content,
    		// 2 file path, 3 thumbnail.
    		Cursor files = db.query(ChatInfoFavoritesDao.TABLENAME, new String[]{ChatInfoFavoritesDao.Properties.ContentType.columnName, ChatInfoFavoritesDao.Properties.Content.columnName, ChatInfoFavoritesDao.Properties.Filepath.columnName, ChatInfoFavoritesDao.Properties.Thumbnail.columnName}, selection, selectionArgs, null, null, null);
    		if (files == null) return 0;
    		try {
    			// For each row, delete the files named by content / path / thumbnail
    			while (files.moveToNext()) {
    				ContentType type = ContentType.fromInt(files.getInt(0));
    				// Only rows of these five content types have their content, file path and
    				// thumbnail each passed to deleteFile; other rows keep their files.
    				if(type == ContentType.PICTURE 
    						|| type == ContentType.VIDEO 
    						|| type == ContentType.AUDIO 
    						|| type == ContentType.LOCATION
    						|| type == ContentType.VCARD 
    						){
    					String content = files.getString(1);
        				deleteFile(content);
        				
        				String path = files.getString(2);
        				deleteFile(path);
        				String thumbnail = files.getString(3);
        				deleteFile(thumbnail);
    				}
    			}
    		} catch (Throwable e) {
    			Log.e(TAG, e.getMessage());
    			return 0;
    		} finally {
    			// Closing in finally releases the cursor whether the loop finished or the catch
    			// returned early.
    			files.close();
    		}
    	}
    	/**
    	 * Now delete the data in database...
    	 */
    	return db.delete(ChatInfoFavoritesDao.TABLENAME, selection, selectionArgs);
    }

    private void deleteFile(String filepath) {
    	try {
    		// Null paths are skipped, and any thrown error is logged rather than propagated so one
    		// bad path does not stop the loop over rows.
    		if (filepath != null) {
                File file = new File(filepath);
    	        file.delete();
    		}
    	} catch (Throwable e) {
    		Log.e(TAG, e.getMessage());
    	} 
    }
    
    @Override
    public int update(Uri uri, ContentValues contentValues, String selection, String[] selectionArgs) {
    	if (contentValues.containsKey(ChatInfoFavoritesDao.Properties.OWNER.columnName)) {
        	// OWNER is rewritten before the URI is matched, so the caller's ContentValues change
        	// even when an unknown URI then throws.
        	contentValues.put(ChatInfoFavoritesDao.Properties.OWNER.columnName, NgccTextUtils.getInternationalNumber(contentValues.getAsString(ChatInfoFavoritesDao.Properties.OWNER.columnName)));
        }
    	
        int uriType = uriMatcher.match(uri);
        SQLiteDatabase db = getDatabase();
        
        int rowsUpdated = 0;
        switch (uriType) {
            case FAVORITES:
            	rowsUpdated = db.update(ChatInfoFavoritesDao.TABLENAME, contentValues, selection, selectionArgs);  
                break;
            case FAVORITE_ID:
                String id = uri.getLastPathSegment();
                // Same id narrowing as delete: favorites/7 with selection STATUS=? updates only
                // rows matching (_id=7) AND (STATUS=?).
                rowsUpdated = db.update(ChatInfoFavoritesDao.TABLENAME, contentValues, !TextUtils.isEmpty(id) ? DatabaseUtils.concatenateWhere(idColumn + "=" + id, selection) : selection, selectionArgs);
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        if (rowsUpdated > 0) {
            // As in delete, notification targets CONTENT_URI and is skipped when no row changed.
            getContext().getContentResolver().notifyChange(CONTENT_URI, null);
        } 
        return rowsUpdated;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int uriType = uriMatcher.match(uri);
        String id = null;
        switch (uriType) {
            case FAVORITES:
                queryBuilder.setTables(ChatInfoFavoritesDao.TABLENAME);
                break;
            case FAVORITE_ID:
                // adding the ID to the original query
                queryBuilder.setTables(ChatInfoFavoritesDao.TABLENAME);
                // Get from the URI the rowID to query
                // should always be as final path element
                id = uri.getLastPathSegment();
                if (!TextUtils.isEmpty(id)) {
                    // SQLiteQueryBuilder joins this appended clause to the caller's selection with
                    // AND, so an item URI returns that one row or nothing.
                    queryBuilder.appendWhere(idColumn + "=" + id);
                } 
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        
        SQLiteDatabase database = getDatabase();
        /**
         * Makes a query to the database in question, returning a cursor over the result set. 
         */
        Cursor cursor = queryBuilder.query(database, projection, selection, selectionArgs, null, null, sortOrder);
        
        // The cursor watches the requested URI, so changes announced through the ContentResolver
        // for it reach observers of this cursor.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);// For registered observers
        return cursor;
    }
    
    @Override
    public final String getType(Uri uri) {
    	String type;
        // Maps the two match codes to MIME types: favorites gives vnd.android.cursor.dir/favorites
        // and favorites/3 gives vnd.android.cursor.item/favorites.
        switch (uriMatcher.match(uri)) {
        case FAVORITES:
        	type =  CONTENT_TYPE;
            break;
        case FAVORITE_ID:
        	type =  CONTENT_ITEM_TYPE;
            break;
        default:
            throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
        return type;
    }

}
