/*
 * Reads a thread's summary columns from a MergeConversation cursor row or a query by id, and
 * resolves its recipient id list into shared Contacts through the provider's canonical-address
 * table. The static blocking methods act straight on the SMS, MMS and thread tables and run on the
 * calling thread; several reach the resolver through Contact.appContext, so Contact.init must have
 * run before them.
 */
package com.android.mms.data;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony;
import android.text.TextUtils;
import android.util.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * One SMS/MMS thread of the phone's telephony provider: its recipients and the summary the
 * provider keeps for it (date, snippet, message count, error and attachment flags).
 */
public class MmsConversation {
    private static final String TAG = "Mms/MmsConversation";
    /**
     * Maps the numeric recipient ids a thread row stores to the addresses they stand for.
     */
    private static final Uri CANONICAL_ADDRESSES_URI = Uri.parse("content://mms-sms/canonical-addresses");
    /**
     * A message counts as unread while either flag is still 0, so marking read sets both.
     */
    private static final String UNREAD = "(read=0 OR seen=0)";

    private final long threadId;
    private ContactList recipients;
    private long date;
    private int messageCount;
    private String snippet;
    private int error;
    private boolean hasAttachment;

    /**
     * From a row of MergeConversation.ALL_THREADS_PROJECTION; allowQuery lets the recipients'
     * contact data load before the return.
     */
    public MmsConversation(Context context, Cursor cursor, boolean allowQuery) {
        threadId = cursor.getLong(MergeConversation.MmsIndex.ID);
        fill(context, cursor, allowQuery);
    }

    /**
     * Thread threadId as the provider holds it. Given contacts stand for its recipients; a thread
     * the provider doesn't know keeps them, empty values and the id.
     */
    public MmsConversation(Context context, long threadId, boolean allowQuery, ContactList contacts) {
        this.threadId = threadId;
        Cursor cursor = context.getContentResolver().query(MergeConversation.sAllThreadsUri,
                MergeConversation.ALL_THREADS_PROJECTION, Telephony.Threads._ID + "=?",
                new String[] {Long.toString(threadId)}, null);
        if (cursor != null) {
            try {
                if (cursor.moveToFirst()) {
                    // When contacts are given they replace the recipients below, so the lookup of
                    // the provider's recipients is never allowed to block.
                    fill(context, cursor, allowQuery && contacts == null);
                }
            } finally {
                cursor.close();
            }
        }
        // Given contacts win even over a found thread; with neither, recipients becomes an empty
        // list rather than null.
        if (contacts != null) {
            recipients = contacts;
        } else if (recipients == null) {
            recipients = new ContactList();
        }
    }

    private void fill(Context context, Cursor cursor, boolean allowQuery) {
        date = cursor.getLong(MergeConversation.MmsIndex.DATE);
        messageCount = cursor.getInt(MergeConversation.MmsIndex.MESSAGE_COUNT);
        snippet = cursor.getString(MergeConversation.MmsIndex.SNIPPET);
        error = cursor.getInt(MergeConversation.MmsIndex.ERROR);
        hasAttachment = cursor.getInt(MergeConversation.MmsIndex.HAS_ATTACHMENT) != 0;
        // Resolving recipients issues a further provider query, so building from a cursor row
        // costs one extra query per thread.
        recipients = getByIds(context, cursor.getString(MergeConversation.MmsIndex.RECIPIENT_IDS), allowQuery);
    }

    /** The contacts of the provider's canonical addresses, from their space-separated ids. */
    private static ContactList getByIds(Context context, String recipientIds, boolean canBlock) {
        ContactList list = new ContactList();
        if (TextUtils.isEmpty(recipientIds)) {
            return list;
        }
        // Ids are separated by one or more spaces; e.g. " 3 7  12" gives ["3", "7", "12"].
        String[] ids = recipientIds.trim().split(" +");
        String[] marks = new String[ids.length];
        // One '?' per id, so the ids travel as bound arguments; three ids give "_id IN (?,?,?)".
        Arrays.fill(marks, "?");
        HashMap<String, String> addresses = new HashMap<String, String>();
        Cursor cursor = context.getContentResolver().query(CANONICAL_ADDRESSES_URI,
                new String[] {Telephony.CanonicalAddressesColumns._ID, Telephony.CanonicalAddressesColumns.ADDRESS},
                Telephony.CanonicalAddressesColumns._ID + " IN (" + TextUtils.join(",", marks) + ")", ids, null);
        if (cursor != null) {
            try {
                while (cursor.moveToNext()) {
                    // Collected by id first because the provider may return the rows in any order.
                    addresses.put(cursor.getString(0), cursor.getString(1));
                }
            } finally {
                cursor.close();
            }
        }
        // Walking ids, not rows, keeps the thread's recipient order; ids without an address row,
        // or with an empty one, are dropped.
        for (String id : ids) {
            String address = addresses.get(id);
            if (!TextUtils.isEmpty(address)) {
                list.add(Contact.get(address, canBlock));
            }
        }
        return list;
    }

    public long getThreadId() {
        return threadId;
    }

    public ContactList getRecipients() {
        return recipients;
    }

    /** Puts the shared, loaded contact of each recipient address in place of the one held. */
    public void updateRecipients() {
        // Round-trips through serialize so each address is fetched again from the Contact cache
        // without blocking; an address new to the cache starts a background load.
        recipients = ContactList.getByNumbers(recipients.serialize(), false, false);
    }

    /** Time of the newest message, in milliseconds. */
    public long getDate() {
        return date;
    }

    public String getSnippet() {
        return snippet;
    }

    public int getMessageCount() {
        return messageCount;
    }

    public int getError() {
        return error;
    }

    public boolean hasError() {
        return error != 0;
    }

    public boolean hasAttachment() {
        return hasAttachment;
    }

    /** The provider's thread for these recipients, created when there is none; -1 when it fails. */
    public static long getOrCreateThreadId(Context context, ContactList list) {
        // The set drops duplicate addresses before the provider looks up the thread.
        Set<String> numbers = new HashSet<String>(Arrays.asList(list.getNumbers()));
        try {
            return Telephony.Threads.getOrCreateThreadId(context, numbers);
        } catch (RuntimeException e) {
            Log.e(TAG, "getOrCreateThreadId " + numbers, e);
            return -1;
        }
    }

    public static void blockingMarkAsRead(long threadId) {
        ContentValues values = readValues();
        // Only rows of this thread matching UNREAD change; messages already read and seen are left
        // untouched.
        Contact.appContext.getContentResolver().update(
                ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId), values, UNREAD, null);
    }

    public static void blockingMarkAllAsRead() {
        ContentResolver resolver = Contact.appContext.getContentResolver();
        // SMS and MMS live in separate tables, so each gets its own update.
        resolver.update(Telephony.Sms.CONTENT_URI, readValues(), UNREAD, null);
        resolver.update(Telephony.Mms.CONTENT_URI, readValues(), UNREAD, null);
    }

    private static ContentValues readValues() {
        ContentValues values = new ContentValues(2);
        values.put(Telephony.Sms.READ, 1);
        values.put(Telephony.Sms.SEEN, 1);
        return values;
    }

    public static void blockingMarkAllAsSeen(Context context) {
        ContentValues values = new ContentValues(1);
        values.put(Telephony.Sms.SEEN, 1);
        ContentResolver resolver = context.getContentResolver();
        // Only seen is set; read stays as it was.
        resolver.update(Telephony.Sms.CONTENT_URI, values, "seen=0", null);
        resolver.update(Telephony.Mms.CONTENT_URI, values, "seen=0", null);
    }

    /** Deletes thread threadId, or every thread when it is null; locked messages stay unless deleteLocked. */
    public static void blockingDelete(Context context, Long threadId, boolean deleteLocked) {
        Uri uri = threadId == null ? Telephony.Threads.CONTENT_URI
                : ContentUris.withAppendedId(Telephony.Threads.CONTENT_URI, threadId);
        // Without deleteLocked the selection keeps rows with locked=1 out of the delete.
        context.getContentResolver().delete(uri, deleteLocked ? null : "locked=0", null);
    }

    /** True when any of these threads, or any thread at all for null, holds a locked message. */
    public static boolean blockingQueryLocked(long[] threadIds) {
        String selection = "locked=1";
        String[] args = null;
        if (threadIds != null) {
            args = new String[threadIds.length];
            for (int i = 0; i < args.length; i++) {
                args[i] = Long.toString(threadIds[i]);
            }
            String[] marks = new String[args.length];
            Arrays.fill(marks, "?");
            // E.g. ids {4, 9} give "locked=1 AND thread_id IN (?,?)" with args ["4", "9"]; a null
            // array searches every thread.
            selection += " AND thread_id IN (" + TextUtils.join(",", marks) + ")";
        }
        ContentResolver resolver = Contact.appContext.getContentResolver();
        // SMS is checked before MMS, and the first table with a locked row ends the search.
        for (Uri uri : new Uri[] {Telephony.Sms.CONTENT_URI, Telephony.Mms.CONTENT_URI}) {
            Cursor cursor = resolver.query(uri, new String[] {"_id"}, selection, args, null);
            if (cursor != null) {
                try {
                    if (cursor.getCount() > 0) {
                        return true;
                    }
                } finally {
                    cursor.close();
                }
            }
        }
        return false;
    }

    public static boolean blockingQueryLocked(List<Long> threadIds) {
        long[] ids = null;
        if (threadIds != null) {
            ids = new long[threadIds.size()];
            for (int i = 0; i < ids.length; i++) {
                // Each Long is unboxed, so a null element throws NullPointerException.
                ids[i] = threadIds.get(i);
            }
        }
        return blockingQueryLocked(ids);
    }
}
