// Stand-in for the device's telephony provider (content://sms, content://mms, content://mms-sms),
// which Robolectric doesn't have: the tables and queries the app uses, in an in-memory SQLite
// database; MMS parts keep their data in files of the app's "parts" directory. Tests register it
// for the authorities "sms;mms;mms-sms"; the app never does.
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
import android.os.ParcelFileDescriptor;
import android.provider.Telephony;
import android.text.TextUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class TelephonyProvider extends ContentProvider {
    private static final int SMS = 1, SMS_ID = 2, MMS = 3, MMS_ID = 4, CONVERSATIONS = 5, CONVERSATION_ID = 6,
            OBSOLETE = 7, THREAD_ID = 8, CANONICAL_ADDRESSES = 9, MMS_BOX = 10, MMS_BOX_ID = 11, MMS_PARTS = 12,
            PART_ID = 13, MMS_ADDR = 14;
    /** MMS boxes by msg_box value. */
    private static final List<String> BOXES = java.util.Arrays.asList("", "inbox", "sent", "drafts", "outbox");
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI("sms", null, SMS);
        MATCHER.addURI("sms", "#", SMS_ID);
        MATCHER.addURI("mms", null, MMS);
        MATCHER.addURI("mms", "#", MMS_ID);
        MATCHER.addURI("mms", "part/#", PART_ID);
        MATCHER.addURI("mms", "#/part", MMS_PARTS);
        MATCHER.addURI("mms", "#/addr", MMS_ADDR);
        for (String box : BOXES.subList(1, BOXES.size())) {
            MATCHER.addURI("mms", box, MMS_BOX);
            MATCHER.addURI("mms", box + "/#", MMS_BOX_ID);
        }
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
                        + " error_code INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, person INTEGER, protocol INTEGER,"
                        + " reply_path_present INTEGER, subject TEXT, service_center TEXT)");
                // MMS dates are in seconds.
                db.execSQL("CREATE TABLE mms (_id INTEGER PRIMARY KEY, thread_id INTEGER, date INTEGER,"
                        + " msg_box INTEGER DEFAULT 1, read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0, m_type INTEGER,"
                        + " locked INTEGER DEFAULT 0, sub TEXT, sub_cs INTEGER, tr_id TEXT, ct_t TEXT, ct_l TEXT,"
                        + " m_cls TEXT, v INTEGER, pri INTEGER, d_rpt INTEGER, exp INTEGER, m_size INTEGER, st INTEGER,"
                        + " text_only INTEGER DEFAULT 0, sub_id INTEGER DEFAULT -1, date_sent INTEGER DEFAULT 0)");
                // A part's data is its text, or the file named by _data.
                db.execSQL("CREATE TABLE part (_id INTEGER PRIMARY KEY, mid INTEGER, seq INTEGER DEFAULT 0, ct TEXT,"
                        + " name TEXT, chset INTEGER, cid TEXT, cl TEXT, _data TEXT, text TEXT)");
                db.execSQL("CREATE TABLE addr (_id INTEGER PRIMARY KEY, msg_id INTEGER, address TEXT, type INTEGER,"
                        + " charset INTEGER)");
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
        // Only a part uri gets a type here, its ct column or an empty string when no such part
        // exists; the platform's SMS and MMS providers also report MIME types for message uris.
        if (MATCHER.match(uri) != PART_ID) {
            return null;
        }
        return DatabaseUtils.stringForQuery(db, "SELECT IFNULL((SELECT ct FROM part WHERE _id=?), '')",
                new String[] {uri.getLastPathSegment()});
    }

    /** The table of uri and its selection narrowed to the rows uri names. */
    private static Object[] rows(Uri uri, String selection, String[] selectionArgs) {
        String column;
        String value = uri.getPathSegments().isEmpty() ? null : uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case SMS:
            case MMS:
            // A conversations query returns threads rows as stored; the platform provider instead
            // answers with each thread's newest message unless the query asks for simple=true.
            case CONVERSATIONS:
            case CANONICAL_ADDRESSES:
                return new Object[] {table(uri), selection, selectionArgs};
            case SMS_ID:
            case MMS_ID:
            case MMS_BOX_ID:
            case PART_ID:
                column = "_id";
                break;
            case MMS_BOX:
                column = "msg_box";
                value = String.valueOf(BOXES.indexOf(value));
                break;
            case MMS_PARTS:
                column = "mid";
                value = uri.getPathSegments().get(0);
                break;
            case MMS_ADDR:
                column = "msg_id";
                value = uri.getPathSegments().get(0);
                break;
            case CONVERSATION_ID:
                column = "thread_id";
                break;
            default:
                throw new IllegalArgumentException("Unknown uri " + uri);
        }
        return new Object[] {table(uri), DatabaseUtils.concatenateWhere(selection, column + "=?"),
                DatabaseUtils.appendSelectionArgs(selectionArgs, new String[] {value})};
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (MATCHER.match(uri) == THREAD_ID) {
            MatrixCursor cursor = new MatrixCursor(new String[] {"_id"});
            cursor.addRow(new Object[] {threadFor(uri.getQueryParameters("recipient"))});
            return cursor;
        }
        Object[] rows = rows(uri, selection, selectionArgs);
        return db.query((String) rows[0], projection, (String) rows[1], (String[]) rows[2], null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int match = MATCHER.match(uri);
        ContentValues values = new ContentValues(initial);
        if (match == SMS) {
            if (!values.containsKey("thread_id")) {
                values.put("thread_id", threadFor(Collections.singletonList(values.getAsString("address"))));
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis());
            }
        } else if (match == MMS || match == MMS_BOX) {
            if (match == MMS_BOX) {
                values.put("msg_box", BOXES.indexOf(uri.getLastPathSegment()));
            }
            if (!values.containsKey("date")) {
                values.put("date", System.currentTimeMillis() / 1000);
            }
            // The user's own messages are read.
            Integer box = values.getAsInteger("msg_box");
            if (box != null && box != 1 && !values.containsKey("read")) {
                values.put("read", 1);
                values.put("seen", 1);
            }
        } else if (match == MMS_PARTS) {
            values.put("mid", Long.parseLong(uri.getPathSegments().get(0)));
        } else if (match == MMS_ADDR) {
            values.put("msg_id", Long.parseLong(uri.getPathSegments().get(0)));
        } else {
            throw new IllegalArgumentException("Unknown uri " + uri);
        }
        long id = db.insert(table(uri), null, values);
        if (match == MMS_PARTS) {
            ContentValues data = new ContentValues(1);
            data.put("_data", new File(getContext().getDir("parts", 0), "PART_" + id).getPath());
            db.update("part", data, "_id=?", new String[] {Long.toString(id)});
            return Uri.parse("content://mms/part/" + id);
        }
        refreshThreads(Collections.<Long>emptyList());
        notifyChange(uri);
        return ContentUris.withAppendedId(uri, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int count;
        Object[] rows = rows(uri, selection, selectionArgs);
        if (MATCHER.match(uri) == CONVERSATION_ID) {
            count = db.update("sms", values, (String) rows[1], (String[]) rows[2])
                    + db.update("mms", values, (String) rows[1], (String[]) rows[2]);
        } else {
            count = db.update((String) rows[0], values, (String) rows[1], (String[]) rows[2]);
        }
        refreshThreads(Collections.<Long>emptyList());
        notifyChange(uri);
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match == OBSOLETE) {
            return db.delete("threads", "_id NOT IN (SELECT thread_id FROM sms UNION SELECT thread_id FROM mms)", null);
        }
        Object[] rows = rows(uri, selection, selectionArgs);
        String where = (String) rows[1];
        String[] args = (String[]) rows[2];
        if (match == MMS_PARTS || match == PART_ID || match == MMS_ADDR) {
            if (match != MMS_ADDR) {
                deleteFiles("SELECT _data FROM part WHERE " + (where == null ? "1" : where), args);
            }
            return db.delete((String) rows[0], where, args);
        }
        String[] tables = match == CONVERSATIONS || match == CONVERSATION_ID
                ? new String[] {"sms", "mms"} : new String[] {(String) rows[0]};
        // Threads whose last message goes are removed with it, and a message's parts and
        // addresses with it.
        List<Long> touched = new ArrayList<Long>();
        int count = 0;
        for (String table : tables) {
            Cursor cursor = db.query(true, table, new String[] {"thread_id"}, where, args, null, null, null, null);
            while (cursor.moveToNext()) {
                touched.add(cursor.getLong(0));
            }
            cursor.close();
            if (table.equals("mms")) {
                String ids = "SELECT _id FROM mms WHERE " + (where == null ? "1" : where);
                deleteFiles("SELECT _data FROM part WHERE mid IN (" + ids + ")", args);
                db.delete("part", "mid IN (" + ids + ")", args);
                db.delete("addr", "msg_id IN (" + ids + ")", args);
            }
            count += db.delete(table, where, args);
        }
        refreshThreads(touched);
        notifyChange(uri);
        return count;
    }

    private void deleteFiles(String query, String[] args) {
        Cursor cursor = db.rawQuery(query, args);
        while (cursor.moveToNext()) {
            if (cursor.getString(0) != null) {
                new File(cursor.getString(0)).delete();
            }
        }
        cursor.close();
    }

    /** A part's file, for its data to be written or read. */
    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
        if (MATCHER.match(uri) != PART_ID) {
            throw new FileNotFoundException("No file at " + uri);
        }
        String path = DatabaseUtils.stringForQuery(db, "SELECT IFNULL((SELECT _data FROM part WHERE _id=?), '')",
                new String[] {uri.getLastPathSegment()});
        if (path.isEmpty()) {
            throw new FileNotFoundException("No part " + uri);
        }
        return ParcelFileDescriptor.open(new File(path), ParcelFileDescriptor.parseMode(mode));
    }

    private static String table(Uri uri) {
        switch (MATCHER.match(uri)) {
            case SMS:
            case SMS_ID:
                return "sms";
            case MMS:
            case MMS_ID:
            case MMS_BOX:
            case MMS_BOX_ID:
                return "mms";
            case MMS_PARTS:
            case PART_ID:
                return "part";
            case MMS_ADDR:
                return "addr";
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
            // Addresses match only as identical strings, so +8613800000001 and 13800000001 get
            // separate canonical addresses and threads; the platform provider compares phone
            // numbers loosely, ignoring differences of format.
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
