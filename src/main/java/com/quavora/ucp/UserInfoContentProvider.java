/*
 * Content provider that exposes the USERINFO table of the shared DaoSession database through a
 * collection URI and a per-row URI ending in the row id. Writes go directly to SQLite. When rows
 * change, observers are notified with a URI whose query parameters name the affected user ids, so
 * listeners can tell which users changed. update inserts when nothing matches, so it works as an
 * upsert. Each of query, insert, delete, update and getType throws IllegalArgumentException for a
 * URI the matcher does not know.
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

import java.util.ArrayList;
import java.util.List;

public class UserInfoContentProvider extends ContentProvider {

    /**
     * Parameter names for delete notifications: userid repeats once per removed user, and userinfo
     * carries USERINFO_DELETE.
     */
    public static final String PARAMETER_NAME_USERID = "userid";
    public static final String PARAMETER_NAME_USERINFO = "userinfo";

    /**
     * Query parameter that carries a user id on insert and update notifications; query also reads
     * it as a filter.
     */
    public static final String NOTIFY_KEY_NUMBER = "userId";

    public static final String USERINFO_DELETE = "delete";

    public static final String AUTHORITY = UCPUtils.getProviderPrefix()
            + ".ucp.userId.provider";

    public static final String BASE_PATH = "defaultBasePath";
    public static final Uri CONTENT_URI = Uri.parse("content://" + AUTHORITY + "/" + BASE_PATH);

    public static final String CONTENT_TYPE = ContentResolver.CURSOR_DIR_BASE_TYPE + "/" + BASE_PATH;
    public static final String CONTENT_ITEM_TYPE = ContentResolver.CURSOR_ITEM_BASE_TYPE + "/" + BASE_PATH;

    private static final String idColumn = UserInfoDao.Properties.Id.columnName;

    private DaoSession daoSession;


    /**
     * Match codes: 0 for the collection URI, 1 for the collection URI followed by a numeric id.
     */
    private static final int USERINFO_DIR = 0;
    private static final int USERINFO_ID = 1;




    private static final UriMatcher uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        uriMatcher.addURI(AUTHORITY, BASE_PATH, USERINFO_DIR);
        uriMatcher.addURI(AUTHORITY, BASE_PATH + "/#", USERINFO_ID);
    }



    @Override
    public boolean onCreate() {
        // Uses the process-wide session from UcpDB; getDatabase reads its SQLite handle.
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
            case USERINFO_DIR:
                // SQLiteDatabase.insert returns -1 on failure. In that case the request URI is
                // returned unchanged and nobody is notified.
                long id = getDatabase().insert("USERINFO", null, values);

                if (id >= 0) {
                    // On success with id 7 and user id "u1", both the result and the notification
                    // URI are .../defaultBasePath/7?userId=u1; with no user id the parameter is
                    // left out.
                    uri = ContentUris.withAppendedId(CONTENT_URI, id);
                    String userId = values.getAsString(UserInfoDao.Properties.UserId.columnName);
                    if (!TextUtils.isEmpty(userId)) {
                        uri = uri.buildUpon().appendQueryParameter(NOTIFY_KEY_NUMBER, userId).build();
                    }
                    getContext().getContentResolver().notifyChange(uri, null);

                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        return uri;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {

        int count = 0;
        String id;
        Cursor cursor = null;

        int match = uriMatcher.match(uri);

        SQLiteDatabase database = getDatabase();

        // The collection URI keeps the caller's selection as given, so an empty selection matches
        // every row. A row URI narrows it to that id, ANDed with any selection.
        switch (match) {
            case USERINFO_DIR:
                break;
            case USERINFO_ID:
                id = uri.getLastPathSegment();
                if (TextUtils.isEmpty(selection)) {
                    selection = idColumn + "=" + id;
                    selectionArgs = null;
                } else {
                    selection = idColumn + "=" + id + " and (" + selection + ")";
                }
                break;

            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        // The affected user ids are read before deleting, because the rows are gone afterwards.
        cursor = database.query("USERINFO", UserInfoDao.columns,
                selection, selectionArgs, null, null, null);
        List<String> userIds = new ArrayList<>();
        if (null != cursor) {
            while (cursor.moveToNext()) {
                int columnIndex = cursor.getColumnIndex(UserInfoDao.Properties.UserId.columnName);
                userIds.add(cursor.getString(columnIndex));
            }
            cursor.close();
        }

        count = database.delete("USERINFO", selection, selectionArgs);

        // Notifies only when rows were removed; deleting users a and b gives
        // .../defaultBasePath?userinfo=delete&userid=a&userid=b.
        if (count > 0) {
            Uri.Builder builder = new Uri.Builder();
            builder.scheme(ContentResolver.SCHEME_CONTENT).authority(AUTHORITY).path(BASE_PATH)
                    .appendQueryParameter(PARAMETER_NAME_USERINFO, USERINFO_DELETE);
            for (String userId: userIds) {
                builder.appendQueryParameter(PARAMETER_NAME_USERID, userId);
            }
            getContext().getContentResolver().notifyChange(builder.build(), null);
        }
        return count;
    }

    /**
     * Adds one userId parameter for each cursor row whose first column reads as a number of at
     * least 1, then closes the cursor in the finally block even if reading fails.
     */
    private Uri appendUserIds(Uri uri, Cursor cursor) {
        if ((cursor != null) && (uri != null)) {
            try {
                Uri.Builder newMessageHintUriBuilder = uri.buildUpon();
                while (cursor.moveToNext()) {
                    long userId = cursor.getLong(0);

                    if (userId >= 1) {
                        newMessageHintUriBuilder.appendQueryParameter(
                                NOTIFY_KEY_NUMBER,
                                String.valueOf(userId));
                    }
                }
                uri = newMessageHintUriBuilder.build();
            } finally {
                cursor.close();
            }
        }
        return uri;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
                      String[] selectionArgs) {

        int count;

        String id;
        Cursor cursor = null;

        int match = uriMatcher.match(uri);

        SQLiteDatabase database = getDatabase();

        switch (match) {
            case USERINFO_DIR:
                DaoLog.d(" USERINFO_DIR ");

                // Matching user ids are queried before the write so the notification can name
                // them.
                cursor = database.query("USERINFO",
                        new String[]{UserInfoDao.Properties.UserId.columnName},
                        selection, selectionArgs, null, null, null);

                if (cursor != null && cursor.getCount() >= 1) {
                    count = database.update("USERINFO", values, selection, selectionArgs);
                } else {
                    // If nothing matches, the values are inserted as a new row; the count is 1 on
                    // success and 0 otherwise.
                    count = database.insert("USERINFO", null, values) > 0 ? 1 : 0;
                }

                break;
            case USERINFO_ID:
                DaoLog.d(" USERINFO_ID ");
                id = uri.getLastPathSegment();

                // For a row URI, concatenateWhere combines the caller's selection with the id
                // clause and yields only the id clause when the selection is empty.
                cursor = database.query("USERINFO",
                        new String[]{UserInfoDao.Properties.UserId.columnName},
                        DatabaseUtils.concatenateWhere(selection, idColumn + "=" + id), selectionArgs, null, null, null);

                if (TextUtils.isEmpty(selection)) {
                    if (cursor != null && cursor.getCount() >= 1) {
                        count = database.update("USERINFO", values, idColumn + "=" + id, null);
                    } else {
                        count = database.insert("USERINFO", null, values) > 0 ? 1 : 0;
                    }
                } else {
                    if (cursor != null && cursor.getCount() >= 1) {
                        count = database.update("USERINFO", values,
                                idColumn + "=" + id + " and (" + selection + ")",
                                selectionArgs);
                    } else {
                        count = database.insert("USERINFO", null, values) > 0 ? 1 : 0;
                    }

                }

                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }
        // Always notifies on the collection URI. After an insert the cursor has no rows, so the
        // URI carries no user ids.
        if (count > 0) {
            uri = appendUserIds(CONTENT_URI, cursor);
            getContext().getContentResolver().notifyChange(uri, null);
        }
        return count;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
                        String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder queryBuilder = new SQLiteQueryBuilder();
        int match = uriMatcher.match(uri);
        switch (match) {
            // A userId parameter narrows the collection to that user; appendWhereEscapeString
            // quotes it as a string literal.
            case USERINFO_DIR:
                queryBuilder.setTables("USERINFO");
                String userId = uri.getQueryParameter(NOTIFY_KEY_NUMBER);
                if (!TextUtils.isEmpty(userId)) {
                    queryBuilder.appendWhere(UserInfoDao.Properties.UserId.columnName + " = ");
                    queryBuilder.appendWhereEscapeString(userId);
                }
                break;
            case USERINFO_ID:
                queryBuilder.setTables("USERINFO");
                queryBuilder.appendWhere(idColumn + "=" + uri.getLastPathSegment());
                break;
            default:
                throw new IllegalArgumentException("Unknown URI: " + uri);
        }

        Cursor cursor = queryBuilder.query(getDatabase(), projection, selection,
                selectionArgs, null, null, sortOrder);

        // The cursor watches the requested URI, so notifyChange on that URI or on a path beneath
        // it marks the cursor as changed.
        cursor.setNotificationUri(getContext().getContentResolver(), uri);
        return cursor;
    }

    /**
     * Returns the directory MIME type for the collection URI and the item type for a row URI.
     */
    @Override
    public final String getType(Uri uri) {
        String ret = null;
        switch (uriMatcher.match(uri)) {
            case USERINFO_DIR:
                ret = CONTENT_TYPE;
                break;
            case USERINFO_ID:
                ret = CONTENT_ITEM_TYPE;
                break;
            default:
                throw new IllegalArgumentException("Unsupported URI: " + uri);
        }

        return ret;
    }
}
