/*
 * Static helpers that announce message events by broadcasting intents, and that look up thread and
 * subscription ids for a message. Every new-message path sends ACTION_UPDATE_NEW_MESSAGE_INDICATOR
 * with the thread id; the RCS variants add EXTRA_IS_RCS and, in one overload, the message id.
 * Group mentions use a separate action that carries only the message id. The send-failed and
 * download-failed entry points all route through notifyFailed, and cancelNotification removes a
 * posted notification by id.
 */
package com.android.mms.transaction;

import android.app.NotificationManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.ngcc.utils.NLog;
import com.google.android.interrcsmms.util.SqliteWrapper;
import com.quavora.ucp.data.ChatInfo;

public class NotificationHelper {

    /**
     * Undelivered messages
     */
    private static final Uri UNDELIVERED_URI  = Uri.parse("content://mms-sms/undelivered");
    /**
     * Receivers match these action strings exactly, so changing one breaks any receiver filtering
     * on the old value.
     */
    public static final String ACTION_UPDATE_NEW_MESSAGE_INDICATOR =
            "com.obvalin.ACTION_UPDATE_NEW_MESSAGE_INDICATOR";
    public static final String ACTION_NEW_GROUP_MENTION_MESSAGE_INDICATOR =
            "com.obvalin.ACTION_NEW_GROUP_MENTION_MESSAGE_INDICATOR";
    public static final String ACTION_UPDATE_DOWNLOAD_FAILED =
            "com.obvalin.ACTION_UPDATE_DOWNLOAD_FAILED";
    public static final String ACTION_UPDATE_SEND_FAILED =
            "com.obvalin.ACTION_UPDATE_SEND_FAILED";
    public static final String EXTRA_NEW_THREAD_ID = "extra_new_thread_id";
    public static final String EXTRA_NEW_MESSAGE_ID = "extra_new_message_id";
    public static final String EXTRA_IS_RCS = "extra_is_rcs";

    /**
     * Negative sentinel values used where a thread id is expected. THREAD_NONE is what
     * getRcsThreadId returns when it finds no usable id.
     */
    public static final long THREAD_ALL = -1L;
    public static final long THREAD_NONE = -2L;
    public static final long THREAD_RCS_NEW = -3L;

    private static final String[] MESSAGE_PROJECTION = new String[] {
            "thread_id",
            "date",
            "_id",
            "sub",
            "sub_cs"
    };
    private static final String[] SMS_MESSAGE_PROJECTION = new String[] {
            "thread_id",
            "date",
            "address",
            "subject",
            "body"
    };
    private static final String[] THREAD_ID_PROJECTION = new String[] {
            "thread_id"
    };
    private static final String[] THREAD_ID_ONLY_PROJECTION = new String[] {
            "thread_id"
    };

    public static final int MESSAGE_FAILED_NOTIFICATION_ID = 789;
    public static final int DOWNLOAD_FAILED_NOTIFICATION_ID = 531;

    private static final Object lock = new Object();
    private static Handler handler = new Handler();
    protected static boolean isIntercept = false;

    public static void setIntercept(boolean isIntercept) {
        NotificationHelper.isIntercept = isIntercept;
    }

    /**
     * Private constructor, so only the static methods are used.
     */
    private NotificationHelper() {
        // To forbidden instantiate this class.
    }

    /**
     * The new-message step runs on a thread of its own, so this method can return before that
     * broadcast is sent. The send-failed and download-failed steps run on the caller's thread.
     */
    public static void blockingUpdateAllNotifications(final Context context, long newMsgThreadId) {
        nonBlockingUpdateNewMessageIndicator(context, newMsgThreadId, false);
        nonBlockingUpdateSendFailedNotification(context);
        updateDownloadFailedNotification(context);
    }

    /**
     * Starts a new named thread on every call, with no pooling or ordering between calls.
     */
    public static void nonBlockingUpdateNewMessageIndicator(final Context context,
            final long newMsgThreadId,
            final boolean isStatusMessage) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                blockingUpdateNewMessageIndicator(context, newMsgThreadId, isStatusMessage);
            }
        }, "NotificationHelper.nonBlockingUpdateNewMessageIndicator").start();
    }

    /**
     * isStatusMessage is only logged; the intent carries just the thread id.
     */
    public static void blockingUpdateNewMessageIndicator(Context context, long newMsgThreadId,
            boolean isStatusMessage) {
        Log.i("Mms:app", "blockingUpdateNewMessageIndicator newMsgThreadId : " + newMsgThreadId);
        Log.i("Mms:app", "blockingUpdateNewMessageIndicator isStatusMessage : " + isStatusMessage);

        Intent intent = new Intent(ACTION_UPDATE_NEW_MESSAGE_INDICATOR);

        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_NEW_THREAD_ID, newMsgThreadId);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Same broadcast as the plain indicator, plus EXTRA_IS_RCS set to true so receivers can tell
     * RCS messages apart.
     */
    public static void sendNewRcsMessageIndicator(Context context, long newMsgThreadId,
            boolean isStatusMessage) {
        Log.i("Mms:app", "sendNewRcsMessageIndicator newMsgThreadId : " + newMsgThreadId);
        Log.i("Mms:app", "sendNewRcsMessageIndicator isStatusMessage : " + isStatusMessage);

        Intent intent = new Intent(ACTION_UPDATE_NEW_MESSAGE_INDICATOR);

        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_NEW_THREAD_ID, newMsgThreadId);
        bundle.putBoolean(EXTRA_IS_RCS, true);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Adds EXTRA_NEW_MESSAGE_ID so receivers can target the single message as well as its thread.
     */
    public static void sendNewRcsMessageIndicator(Context context, long newMsgThreadId,
            long newMessageId, boolean isStatusMessage) {
        Log.i("Mms:app", "sendNewRcsMessageIndicator newMsgThreadId : " + newMsgThreadId);
        Log.i("Mms:app", "sendNewRcsMessageIndicator newMessageId : " + newMessageId);
        Log.i("Mms:app", "sendNewRcsMessageIndicator isStatusMessage : " + isStatusMessage);

        Intent intent = new Intent(ACTION_UPDATE_NEW_MESSAGE_INDICATOR);

        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_NEW_THREAD_ID, newMsgThreadId);
        bundle.putLong(EXTRA_NEW_MESSAGE_ID, newMessageId);
        bundle.putBoolean(EXTRA_IS_RCS, true);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    /**
     * Uses its own action and carries no thread id, only the message id.
     */
    public static void sendNewGroupMentionMessageIndicator(Context context, long newMessageId) {
        Intent intent = new Intent(ACTION_NEW_GROUP_MENTION_MESSAGE_INDICATOR);
        Bundle bundle = new Bundle();
        bundle.putLong(EXTRA_NEW_MESSAGE_ID, newMessageId);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
        Log.d("Mms:app", "sendNewGroupMentionMessageIndicator() messageId:" + newMessageId);
    }

    public static void nonBlockingUpdateSendFailedNotification(final Context context) {
    	NotificationHelper.notifySendFailed(context);
    }

    public static void updateDownloadFailedNotification(Context context) {
    }

    /**
     * Download failures pass the thread id with isDownload true. The notifySendFailed overloads
     * pass thread 0 with isDownload false, and differ only in isMute.
     */
    public static void notifyDownloadFailed(Context context, long threadId) {
        notifyFailed(context, true, threadId, false);
    }

    public static void notifySendFailed(Context context) {
        notifyFailed(context, false, 0, false);
    }
    
    public static void notifySendFailed(Context context, boolean isMute) {
        notifyFailed(context, false, 0, isMute);
    }

    public static void notifyFailed(Context context,
            boolean isDownload, long threadId, boolean isMute) {
    }

    /**
     * Cancels the untagged notification with this id, such as MESSAGE_FAILED_NOTIFICATION_ID or
     * DOWNLOAD_FAILED_NOTIFICATION_ID.
     */
    public static void cancelNotification(Context context, int id) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Log.d("Mms:app", "cancelNotification");
        nm.cancel(id);
    }

    /**
     * Takes the chat id from the uri's last path segment and parses the chat's conversation id as
     * a long. For example, "42" gives 42, while a non-numeric value is swallowed and gives
     * THREAD_NONE (-2). A null uri or a missing chat also gives THREAD_NONE.
     */
    public static long getRcsThreadId(Context context, Uri uri) {
        long threadId = THREAD_NONE;
        if (uri != null) {
            final ChatInfo chat = ChatInfo.query(context, ContentUris.parseId(uri));
            if (chat != null && !TextUtils.isEmpty(chat.getConversationId())) {
                try {
                    threadId = Long.valueOf(chat.getConversationId());
                } catch (Exception ex) {
                }
            }
        }
        return threadId;
    }

    /**
     * Queries only in double-SIM mode; otherwise it returns INVALID_SUB_ID without touching the
     * provider. The sub_id is read from the first row, and a missing column, whose index is -1,
     * yields INVALID_SUB_ID.
     */
    public static int getSubIdFromURI(Context context, Uri msgUri) {
        int subId = DoubleSimHelper.INVALID_SUB_ID;
        if (DoubleSimHelper.current().isDoubleSimMode()) {
            Cursor cursor = SqliteWrapper.query(context,
                    context.getContentResolver(), msgUri, null, null, null, null);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        final String SUB_ID = "sub_id";
                        int subIdColumnIndex = cursor.getColumnIndex(SUB_ID);
                        NLog.v("Mms:app", SUB_ID + " column index is " + subIdColumnIndex);
                        subId = subIdColumnIndex > 0 ? cursor.getInt(subIdColumnIndex)
                                : DoubleSimHelper.INVALID_SUB_ID;
                    }
                } finally {
                    // Closed in finally, so the cursor is released even if reading the column
                    // throws.
                    cursor.close();
                }
            }
        }
        return subId;
    }
}
