/*
 * Dispatches three broadcasts. A delivered SMS is stored in the inbox, and when the provider gives
 * it a thread the notifications are refreshed. SEND_MESSAGE drains the SMS queue through
 * SmsMessageSender. MESSAGE_SENT carries the uri of a message sent by SmsMessageSender or
 * TransactionService and files it as sent or failed by the broadcast's result code.
 */
package com.android.mms.transaction;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.Telephony.Mms;
import android.provider.Telephony.Sms;
import android.provider.Telephony_;
import android.telephony.SmsMessage;
import android.telephony.SubscriptionManager;
import android.util.Log;

import com.google.android.interrcsmms.util.SqliteWrapper;

/**
 * The SMS receiver of the messaging app. A delivered SMS (SMS_DELIVER, taken only through
 * PrivilegedSmsReceiver, which holds the sender permission) is stored in the provider's inbox
 * and notified; SEND_MESSAGE sends the queued messages; MESSAGE_SENT files a sent message, SMS
 * or MMS, as sent or failed by its result.
 */
public class SmsReceiver extends BroadcastReceiver {
    private static final String TAG = "SmsReceiver";
    public static final String SMS_DELIVER_ACTION = "android.provider.Telephony.SMS_DELIVER";
    public static final String ACTION_SEND_MESSAGE = "com.android.mms.transaction.SEND_MESSAGE";

    @Override
    public void onReceive(Context context, Intent intent) {
        // The plain entry is unprivileged, so an SMS_DELIVER reaching it directly is ignored.
        onReceiveWithPrivilege(context, intent, false);
    }

    protected void onReceiveWithPrivilege(Context context, Intent intent, boolean privileged) {
        String action = intent.getAction();
        if (SMS_DELIVER_ACTION.equals(action)) {
            if (privileged) {
                long threadId = storeMessage(context, intent);
                // A threadId of -1, from an empty intent, a failed insert or a missing thread,
                // skips the notification.
                if (threadId > 0) {
                    MessagingNotification.blockingUpdateAllNotifications(context, threadId);
                }
            }
        } else if (ACTION_SEND_MESSAGE.equals(action)) {
            SmsMessageSender.sendQueuedMessages(context);
        } else if (SmsMessageSender.MESSAGE_SENT_ACTION.equals(action)) {
            String uri = intent.getStringExtra(SmsMessageSender.EXTRA_URI);
            // getResultCode is the code the sender set on this broadcast; a missing extra becomes
            // a null uri, which messageSent ignores.
            messageSent(context, uri == null ? null : Uri.parse(uri), getResultCode());
        }
    }

    /** Stores the SMS in the inbox; returns its thread, or -1 when there is none to store. */
    private static long storeMessage(Context context, Intent intent) {
        SmsMessage[] parts = Sms.Intents.getMessagesFromIntent(intent);
        // The first part supplies the sender address and the sent time, so it must be present.
        if (parts == null || parts.length == 0 || parts[0] == null) {
            return -1;
        }
        StringBuilder body = new StringBuilder();
        // Parts of a concatenated SMS are joined in the order they arrive in the intent.
        for (SmsMessage part : parts) {
            body.append(part.getDisplayMessageBody());
        }
        ContentValues values = new ContentValues(8);
        values.put(Sms.ADDRESS, parts[0].getDisplayOriginatingAddress());
        values.put(Sms.BODY, body.toString());
        // DATE is the receive time on this device, while DATE_SENT is the first part's timestamp.
        values.put(Sms.DATE, System.currentTimeMillis());
        values.put(Sms.DATE_SENT, parts[0].getTimestampMillis());
        values.put(Sms.READ, 0);
        values.put(Sms.SEEN, 0);
        values.put(Sms.TYPE, Sms.MESSAGE_TYPE_INBOX);
        // -1 when the intent names no subscription.
        values.put(Sms.SUBSCRIPTION_ID, intent.getIntExtra(SubscriptionManager.EXTRA_SUBSCRIPTION_INDEX, -1));
        Uri uri = SqliteWrapper.insert(context, context.getContentResolver(), Sms.CONTENT_URI, values);
        if (uri == null) {
            Log.e(TAG, "Can't store the SMS from " + values.getAsString(Sms.ADDRESS));
            return -1;
        }
        // The thread is read back from the new row because the provider assigns it during the
        // insert.
        Cursor cursor = SqliteWrapper.query(context, context.getContentResolver(), uri,
                new String[] {Sms.THREAD_ID}, null, null, null);
        try {
            return cursor != null && cursor.moveToFirst() ? cursor.getLong(0) : -1;
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    private static void messageSent(Context context, Uri uri, int resultCode) {
        if (uri == null) {
            return;
        }
        // Only RESULT_OK counts as sent; any other code, including errors reported by SmsManager,
        // counts as failed.
        boolean sent = resultCode == Activity.RESULT_OK;
        // MMS uris come from Mms.CONTENT_URI with authority "mms"; all others are treated as SMS
        // rows.
        if ("mms".equals(uri.getAuthority())) {
            ContentValues values = new ContentValues(1);
            values.put(Mms.MESSAGE_BOX, sent ? Mms.MESSAGE_BOX_SENT : Mms.MESSAGE_BOX_FAILED);
            SqliteWrapper.update(context, context.getContentResolver(), uri, values, null, null);
            // Frees the message's slot in the in-flight set and deletes its PDU file, whatever the
            // result.
            TransactionService.sendDone(context, ContentUris.parseId(uri));
        } else {
            // A failed SMS keeps the result code as its error code; a sent one stores 0.
            Telephony_.Sms.moveMessageToFolder(context, uri,
                    sent ? Sms.MESSAGE_TYPE_SENT : Sms.MESSAGE_TYPE_FAILED, sent ? 0 : resultCode);
        }
    }
}
