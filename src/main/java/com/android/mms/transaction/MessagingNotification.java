/*
 * A thin static front that forwards notification work to NotificationHelper; init has to run on
 * the main thread before any other caller loads that class.
 */
package com.android.mms.transaction;

import android.content.Context;

/**
 * The SMS/MMS notification entry of the merged conversation code; NotificationHelper does the
 * work.
 */
public class MessagingNotification {

    /**
     * Called on the main thread at start, so that NotificationHelper is loaded there: its static
     * Handler binds to the looper of the thread that loads the class, and worker threads have none.
     */
    public static void init(Context context) {
        // Any static call would load NotificationHelper here; this one also passes false to
        // setIntercept.
        NotificationHelper.setIntercept(false);
    }

    /**
     * Runs on the calling thread; SmsReceiver calls it right after storing a delivered SMS.
     */
    public static void blockingUpdateAllNotifications(Context context, long newMsgThreadId) {
        NotificationHelper.blockingUpdateAllNotifications(context, newMsgThreadId);
    }
}
