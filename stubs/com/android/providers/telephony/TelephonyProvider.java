// Stand-in for the device's telephony provider (content://sms, content://mms, content://mms-sms),
// which Robolectric doesn't have: the tables and queries the app uses, in an in-memory SQLite
// database. Tests register it for the authorities "sms;mms;mms-sms"; the app never does.
package com.android.providers.telephony;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TelephonyProvider extends ContentProvider {
    private static final int SMS = 1, SMS_ID = 2, MMS = 3, MMS_ID = 4, CONVERSATIONS = 5, CONVERSATION_ID = 6,
            OBSOLETE = 7, THREAD_ID = 8, CANONICAL_ADDRESSES = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "conversations/obsolete", OBSOLETE);
        MATCHER.addURI("mms-sms", "conversations/#", CONVERSATION_ID);
        MATCHER.addURI("mms-sms", "threadID", THREAD_ID);
        MATCHER.addURI("mms-sms", "canonical-addresses", CANONICAL_ADDRESSES);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY, thread_id INTEGER, address TEXT, body TEXT,"
                        + " date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " type INTEGER DEFAULT 1, status INTEGER DEFAULT -1, locked INTEGER DEFAULT 0,"
                        + " error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1)");
                // MMS dates are in seconds.
                db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                        + " msg_box INTEGER DEFAULT 1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER,"
                        + " locked INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER)");
                db.execSQL("CREATE TABLE threads (_id INTEGER PRIMARY KEY, date INTEGER DEFAULT 0,"
                        + " message_count INTEGER DEFAULT 0, recipient_ids TEXT, snippet TEXT, snippet_cs INTEGER DEFAULT 0,"
                        + " read INTEGER DEFAULT 1, error INTEGER DEFAULT 0, has_attachment INTEGER DEFAULT 0)");
                db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY, address TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            }
        }.getWritableDatabase();
        return true;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        switch (MATCHER.match(uri)) {
            case SMS:
            case MMS:
            case CONVERSATIONS:
            case CANONICAL_ADDRESSES:
                return db.query(table(uri), projection, selection, selectionArgs, null, null, sortOrder);
            case SMS_ID:
            case MMS_ID:
                return db.query(table(uri), projection, DatabaseUtils.concatenateWhere(selection, "_id=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}),
                        null, null, sortOrder);
            case THREAD_ID:
                MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
                cursor.addRow(new Object[] {threadFor(uri.getQueryParameters("recipient"))});
                return cursor;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int match = MATCHER.match(uri);
        if (match != SMS && match != MMS) {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        ContentValues values = new ContentValues(initial);
        if (match == SMS) {
            if (!values.containsKey("thread_id")) {
                values.put("thread_id", threadFor(Collections.singletonList(values.getAsString("address"))));
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis());
            }
        } else if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis() / 1000);
        }
        long id = db.insert(table(uri), null, values);
        refreshThreads(Collections.<Long>emptyList());
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        switch (MATCHER.match(uri)) {
            case SMS:
            case MMS:
                count = db.update(table(uri), values, selection, selectionArgs);
                break;
            case SMS_ID:
            case MMS_ID:
                count = db.update(table(uri), values, DatabaseUtils.concatenateWhere(selection, "_id=?"),
                        DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()}));
                break;
            case CONVERSATION_ID:
                String where = DatabaseUtils.concatenateWhere(selection, "thread_id=?");
                String[] args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
                count = db.update("sms", values, where, args) + db.update("mms", values, where, args);
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        refreshThreads(Collections.<Long>emptyList());
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        String where = selection;
        String[] args = selectionArgs;
        int match = MATCHER.match(uri);
        if (match == SMS_ID || match == MMS_ID || match == CONVERSATION_ID) {
            where = DatabaseUtils.concatenateWhere(selection, match == CONVERSATION_ID ? "thread_id=?" : "_id=?");
            args = DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {uri.getLastPathSegment()});
        }
        String[] tables;
        switch (match) {
            case SMS:
            case SMS_ID:
            case MMS:
            case MMS_ID:
                tables = new String[] {table(uri)};
                break;
            case CONVERSATIONS:
            case CONVERSATION_ID:
                tables = new String[] {"sms", "mms"};
                break;
            case OBSOLETE:
                return db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms UNION SELECT thread_id FROM mms)", null);
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        // Threads whose last message goes are removed with it.
        List<Long> touched = new ArrayList<Long>();
        int count = 0;
        for (String table : tables) {
            Cursor cursor = db.query(true, table, new String[] {"thread_id"}, where, args, null, null, null, null);
            while (cursor.moveToNext()) {
                touched.add(cursor.getLong(0));
            }
            cursor.close();
            count += db.delete(table, where, args);
        }
        refreshThreads(touched);
        notifyChange(uri);
        return count;
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS:
            case SMS_ID:
                return "sms";
            case MMS:
            case MMS_ID:
                return "mms";
            case CONVERSATIONS:
                return "threads";
            default:
                return "canonical_addresses";
        }
    }

    /** The thread of exactly these addresses, created when there is none. */
    private long threadFor(List<String> addresses) {
        List<Long> ids = new ArrayList<Long>();
        for (String address : addresses) {
            long id = DatabaseUtils.longForQuery(db,
                    "SELECT IFNULL((SELECT _id FROM canonical_addresses WHERE address=?), -1)", new String[] {address});
            if (id == -1) {
                ContentValues values = new ContentValues(1);
                values.put("address", address);
                id = db.insert("canonical_addresses", null, values);
            }
            if (!ids.contains(id)) {
                ids.add(id);
            }
        }
        Collections.sort(ids);
        String recipientIds = TextUtils.join(" ", ids);
        long thread = DatabaseUtils.longForQuery(db,
                "SELECT IFNULL((SELECT _id FROM threads WHERE recipient_ids=?), -1)", new String[] {recipientIds});
        if (thread == -1) {
            ContentValues values = new ContentValues(2);
            values.put("recipient_ids", recipientIds);
            values.put("date", System.currentTimeMillis());
            thread = db.insert("threads", null, values);
        }
        return thread;
    }

    /** Recomputes each thread's summary from its messages and drops the emptied ones of touched. */
    private void refreshThreads(List<Long> touched) {
        String sms = "FROM sms WHERE sms.thread_id=threads._id";
        String mms = "FROM mms WHERE mms.thread_id=threads._id";
        db.execSQL("UPDATE threads SET"
                + " date=MAX(IFNULL((SELECT MAX(date) " + sms + "), 0), IFNULL((SELECT MAX(date) * 1000 " + mms + "), 0), 0),"
                + " message_count=(SELECT COUNT(*) " + sms + ") + (SELECT COUNT(*) " + mms + "),"
                + " snippet=(SELECT body " + sms + " ORDER BY date DESC LIMIT 1),"
                + " read=NOT EXISTS(SELECT 1 " + sms + " AND read=0) AND NOT EXISTS(SELECT 1 " + mms + " AND read=0),"
                + " error=EXISTS(SELECT 1 " + sms + " AND type=" + Telephony.Sms.MESSAGE_TYPE_FAILED + "),"
                + " has_attachment=EXISTS(SELECT 1 " + mms + ")"
                + " WHERE message_count > 0 OR EXISTS(SELECT 1 " + sms + ") OR EXISTS(SELECT 1 " + mms + ")");
        for (Long thread : touched) {
            db.delete("threads", "_id=? AND message_count=0", new String[] {Long.toString(thread)});
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
        getContext().getContentResolver().notifyChange(Telephony.MmsSms.CONTENT_URI, null);
    }
}
