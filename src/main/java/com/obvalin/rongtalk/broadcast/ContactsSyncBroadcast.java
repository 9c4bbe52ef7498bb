/*
 * Sends contact-sync status to receivers registered for ACTION, in two intent shapes keyed by the
 * extra constants. One is a finished result: SYNC_ACTION plus a boolean SYNC_RESULT. The other is
 * a progress update: SYNC_ACTION plus SYNC_PROGRESS and SYNC_COUNT. Receivers tell the two apart
 * by which extras are present, and the meaning of the action code is set by the callers.
 */
package com.obvalin.rongtalk.broadcast;

import android.content.Context;
import android.content.Intent;

import com.obvalin.ngcc.utils.NLog;

/**
 * 通讯录同步进度广播
 */
public class ContactsSyncBroadcast {

    private static final String TAG = ContactsSyncBroadcast.class.getSimpleName();
    public static final String SYNC_ACTION = "sync_action";
    public static final String SYNC_PROGRESS = "sync_progress";
    public static final String SYNC_COUNT = "sync_count";
    public static final String SYNC_RESULT = "sync_result";
    /**
     * Both methods broadcast with this action, so a receiver filters on it to get either shape.
     */
    public static final String ACTION = "com.obvalin.ngcc.contactssyncbroadcast";

    public static void sendContactsSyncBroadcast(Context context,int action, boolean result) {
        NLog.i(TAG, "sendContactsSyncBroadcast action : "+action +" result : "+ result);
        Intent simIntent = new Intent(ACTION);
        simIntent.putExtra(SYNC_ACTION,action);
        simIntent.putExtra(SYNC_RESULT, result);
        context.sendBroadcast(simIntent);
    }

    public static void sendContactsSyncBroadcast(Context context,int action, int progress, int count ) {
        NLog.i(TAG, "sendContactsSyncBroadcast ");
        Intent simIntent = new Intent(ACTION);
        simIntent.putExtra(SYNC_ACTION,action);
        simIntent.putExtra(SYNC_PROGRESS, progress);
        simIntent.putExtra(SYNC_COUNT, count);
        context.sendBroadcast(simIntent);
    }
}
