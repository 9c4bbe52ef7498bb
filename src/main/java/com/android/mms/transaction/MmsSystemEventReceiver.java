/*
 * Starts TransactionService by explicit class name in this app's package; the action is only a
 * label, since the service takes up the outbox on every start.
 */
package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;

/**
 * Wakes the MMS transaction service so that it takes up pending MMS sends and downloads.
 */
public class MmsSystemEventReceiver {
    public static final String ACTION_ONALARM = "android.intent.action.ACTION_ONALARM";
    static final String TRANSACTION_SERVICE = "com.android.mms.transaction.TransactionService";

    public static void wakeUpService(Context context) {
        context.startService(new Intent(ACTION_ONALARM).setClassName(context, TRANSACTION_SERVICE));
    }
}
