/*
 * Sending has two stages. sendMessage writes one queued row per recipient to the SMS provider,
 * then sendQueuedMessages drains every queued row, not only the new ones, oldest first. Each row
 * goes to the outbox and then to SmsManager, and SmsReceiver later files it as sent or failed.
 * SEND_MESSAGE runs the second stage on its own.
 */
package com.android.mms.transaction;

import android.app.PendingIntent;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Sms;
import android.provider.Telephony_;
import android.telephony.SmsManager;
import android.telephony.SmsMessage;

import com.google.android.interrcsmms.MmsException;
import com.google.android.interrcsmms.util.SqliteWrapper;

import java.util.ArrayList;

/**
 * Sends a text by SMS to each of its recipients: one message per recipient is queued in the
 * telephony provider, then every queued message goes to the platform's SmsManager and waits in
 * the outbox for its sent result (MESSAGE_SENT, which SmsReceiver takes).
 */
public class SmsMessageSender implements MessageSender {
    public static final String MESSAGE_SENT_ACTION = "com.android.mms.transaction.MESSAGE_SENT";
    /** The uri of the message that MESSAGE_SENT is the result of. */
    public static final String EXTRA_URI = "uri";

    protected final Context mContext;
    protected final int mNumberOfDests;
    private final String[] mDests;
    protected final String mMessageText;
    protected final long mThreadId;
    private final int mSubId;

    /** threadId 0 or less lets each message join the thread of its recipient. */
    public SmsMessageSender(Context context, String[] dests, String msgText, long threadId) {
        this(-1, context, dests, msgText, threadId);
    }

    /** On the SIM of subscription subId; -1 is the default one. */
    public SmsMessageSender(int subId, Context context, String[] dests, String msgText, long threadId) {
        mSubId = subId;
        mContext = context;
        mDests = dests;
        // A null dests array counts as zero recipients, which sendMessage rejects.
        mNumberOfDests = dests == null ? 0 : dests.length;
        mMessageText = msgText;
        mThreadId = threadId;
    }

    @Override
    public boolean sendMessage(long token) throws MmsException {
        if (mMessageText == null || mNumberOfDests == 0) {
            throw new MmsException("Null message body or dest.");
        }
        // One timestamp for all rows, so the messages of one send sort together by DATE.
        long now = System.currentTimeMillis();
        // If an insert fails part-way, the rows already queued stay queued and go out with the
        // next sendQueuedMessages, for example one started by SEND_MESSAGE.
        for (String dest : mDests) {
            ContentValues values = new ContentValues(8);
            values.put(Sms.ADDRESS, dest);
            values.put(Sms.BODY, mMessageText);
            values.put(Sms.DATE, now);
            values.put(Sms.READ, 1);
            values.put(Sms.SEEN, 1);
            values.put(Sms.TYPE, Sms.MESSAGE_TYPE_QUEUED);
            // Stored as given, so -1 is kept and later makes sendQueuedMessages use the default
            // SmsManager.
            values.put(Sms.SUBSCRIPTION_ID, mSubId);
            // Without THREAD_ID the provider assigns each row to its recipient's thread, so one
            // send to three people can land in three threads.
            if (mThreadId > 0) {
                values.put(Sms.THREAD_ID, mThreadId);
            }
            if (SqliteWrapper.insert(mContext, mContext.getContentResolver(), Sms.CONTENT_URI, values) == null) {
                throw new MmsException("Can't queue the message to " + dest);
            }
        }
        sendQueuedMessages(mContext);
        return true;
    }

    /**
     * Hands every queued message to the SmsManager of its SIM, in one SMS or in parts, and moves
     * it to the outbox; its last part carries the sent result back, as a MESSAGE_SENT broadcast
     * naming its uri.
     */
    public static void sendQueuedMessages(Context context) {
        // Queued rows are those whose TYPE is MESSAGE_TYPE_QUEUED, read in ascending DATE order;
        // columns 0 to 3 are id, address, body and subscription.
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), Sms.CONTENT_URI,
                new String[] {Sms._ID, Sms.ADDRESS, Sms.BODY, Sms.SUBSCRIPTION_ID}, Sms.TYPE + "=?",
                new String[] {String.valueOf(Sms.MESSAGE_TYPE_QUEUED)}, Sms.DATE + " ASC");
        if (cursor == null) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                Uri uri = ContentUris.withAppendedId(Sms.CONTENT_URI, cursor.getLong(0));
                // A stored subscription of 0 or more picks that SIM; -1 falls back to the default
                // manager.
                SmsManager manager = cursor.getInt(3) >= 0
                        ? SmsManager.getSmsManagerForSubscriptionId(cursor.getInt(3)) : SmsManager.getDefault();
                Intent sent = new Intent(MESSAGE_SENT_ACTION).setPackage(context.getPackageName())
                        .putExtra(EXTRA_URI, uri.toString());
                // The row id is the request code, so each message gets its own PendingIntent.
                // Intents that differ only in extras count as equal, and without distinct codes a
                // later message would reuse an earlier one carrying the wrong uri.
                PendingIntent sentIntent = PendingIntent.getBroadcast(context, (int) cursor.getLong(0), sent,
                        PendingIntent.FLAG_IMMUTABLE);
                // The row leaves the queued type before the send, so a concurrent or later drain
                // does not pick it up again.
                Telephony_.Sms.moveMessageToFolder(context, uri, Sms.MESSAGE_TYPE_OUTBOX, 0);
                String body = cursor.getString(2);
                // Element 0 of calculateLength is the number of SMS the body needs: 100 GSM 7-bit
                // characters fit one, while 200 need two and take the multipart path.
                if (SmsMessage.calculateLength(body, false)[0] <= 1) {
                    manager.sendTextMessage(cursor.getString(1), null, body, sentIntent, null);
                } else {
                    ArrayList<String> parts = manager.divideMessage(body);
                    ArrayList<PendingIntent> sentIntents = new ArrayList<PendingIntent>();
                    // Only the last part gets the sent intent, so one MESSAGE_SENT arrives per
                    // message; for 3 parts the list is [null, null, sentIntent].
                    for (int i = 0; i < parts.size() - 1; i++) {
                        sentIntents.add(null);
                    }
                    sentIntents.add(sentIntent);
                    manager.sendMultipartTextMessage(cursor.getString(1), null, parts, sentIntents, null);
                }
            }
        } finally {
            cursor.close();
        }
    }
}
