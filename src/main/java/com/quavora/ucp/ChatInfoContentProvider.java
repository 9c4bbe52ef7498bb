/*
 * Serves the CHAT_INFO table through a ContentProvider whose inserts, bulk inserts, queries,
 * updates and deletes all run on the database of the DaoSession that onCreate takes from UcpDB.
 * Before any insert or update, the OWNER value is rewritten to international form, so owners
 * written differently by callers are stored alike. Every successful write notifies both this
 * provider's URI and ConversationContentProvider's URI, so screens watching either table refresh
 * together. The message path is accepted by the two insert methods only; where() and getType throw
 * for it.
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
import android.util.Log;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.data.UCPUtils;

/**
 * Provider over the CHAT_INFO table (the RCS messages). Insert accepts the directory URI and
 * BASE_PATH/message (MessageHelper.insertMessage); query, update and delete accept the directory
 * URI and BASE_PATH/#. The table's triggers keep CONVERSATION in step, so every change is also
 * notified on ConversationContentProvider's URI.
 */
public class ChatInfoContentProvider extends ContentProvider {

    public static final String TAG = "UCP/ChatInfo";

    public static final String AUTHORITY = UCPUtils.getProviderPrefix() + ".ucp.chatInfo.provider";

    public static final String BASE_PATH = "chatInfo";

    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_PATH;

    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + BASE_PATH;

    private static final int CHAT_INFOS = 0;
    private static final int CHAT_INFO_ID = 1;
    /**
     * Accepted only by insert and bulkInsert; where() and getType treat it as unknown.
     */
    private static final int MESSAGE = 2;

    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, CHAT_INFOS);
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", CHAT_INFO_ID);
        // Kept apart from BASE_PATH/# because # matches digits only, so "message" never matches
        // the row pattern.
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/message", MESSAGE);
    }

    private static final String idColumn = ChatInfoDao.Properties.Id.columnName;

    private static final String ownerColumn = ChatInfoDao.Properties.Owner.columnName;

    private DaoSession daoSession;

    @Override
    public boolean onCreate() {
        daoSession = UcpDB.getDaoSession(getContext());
        Log.d(TAG, "ChatInfoContentProvider.onCreate() content_uri: " + CONTENT_URI);
        return true;
    }

    protected SQLiteDatabase getDatabase() {
        return daoSession.getDatabase();
    }

    /**
     * OWNER is stored in international form, as the readers select it.
     */
    private static void normalizeOwner(ContentValues values) {
        // OWNER is touched only when the caller supplies it, so an update without OWNER keeps the
        // stored value. The values object is changed in place.
        if (values.containsKey(ownerColumn)) {
            values.put(ownerColumn, NgccTextUtils.getInternationalNumber(values.getAsString(ownerColumn)));
        }
    }

    /**
     * The selection for a URI: for a single row it is ANDed with the row's id.
     */
    private static String where(Uri uri, String selection) {
        switch (uriMatcher.match(uri)) {
            case CHAT_INFOS:
                return selection;
            case CHAT_INFO_ID:
                // Example: chatInfo/12 with no selection gives just the id clause for row 12. With
                // a selection, the two clauses are ANDed, each in parentheses.
                return DatabaseUtils.concatenateWhere(idColumn + "=" + uri.getLastPathSegment(), selection);
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
    }

    private void notifyChange() {
        ContentResolver resolver = getContext().getContentResolver();
        resolver.notifyChange(CONTENT_URI, null);
        // Changes that triggers make to CONVERSATION send no notification on their own, so this
        // second call is what tells conversation readers.
        resolver.notifyChange(ConversationContentProvider.CONTENT_URI, null);
    }

    private long insertRow(ContentValues values) {
        // Normalizing here means insert and bulkInsert store OWNER the same way.
        normalizeOwner(values);
        return getDatabase().insert(ChatInfoDao.TABLENAME, null, values);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        int uriType = uriMatcher.match(uri);
        if (uriType != CHAT_INFOS && uriType != MESSAGE) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        long id = insertRow(values);
        // A failed insert returns null and notifies no one.
        if (id < 0) {
            return null;
        }
        notifyChange();
        return ContentUris.withAppendedId(CONTENT_URI, id);
    }

    @Override
    public int bulkInsert(Uri uri, ContentValues[] values) {
        int uriType = uriMatcher.match(uri);
        if (uriType != CHAT_INFOS && uriType != MESSAGE) {
            throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        SQLiteDatabase db = getDatabase();
        int count = 0;
        // One transaction makes the whole batch a single commit. A row whose insert fails is only
        // left out of count; the other rows still commit.
        db.beginTransaction();
        try {
            for (ContentValues v : values) {
                if (insertRow(v) >= 0) {
                    count++;
                }
            }
            // Reached only if nothing threw in the loop. Otherwise endTransaction rolls back every
            // row of the batch.
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
        // Observers get one notification per batch, not one per row.
        if (count > 0) {
            notifyChange();
        }
        // Returns the rows actually inserted; for example, 5 values with one rejected give 4.
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int rows = getDatabase().delete(ChatInfoDao.TABLENAME, where(uri, selection), selectionArgs);
        if (rows > 0) {
            notifyChange();
        }
        return rows;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // where() runs before normalizeOwner, so an unknown URI throws before the caller's values
        // are changed.
        String where = where(uri, selection);
        normalizeOwner(values);
        int rows = getDatabase().update(ChatInfoDao.TABLENAME, values, where, selectionArgs);
        if (rows > 0) {
            notifyChange();
        }
        return rows;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        queryBuilder.setTables(ChatInfoDao.TABLENAME);
        Cursor cursor = queryBuilder.query(getDatabase(), projection, where(uri, selection), selectionArgs, null, null, sortOrder);
        // Ties the cursor to the requested URI, so the notifications from writes here refresh it.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        switch (uriMatcher.match(uri)) {
            case CHAT_INFOS:
                return CONTENT_TYPE;
            case CHAT_INFO_ID:
                return CONTENT_ITEM_TYPE;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }
    }
}
