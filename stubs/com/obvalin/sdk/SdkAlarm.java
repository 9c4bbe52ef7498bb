package com.obvalin.sdk;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;

/**
 * Stand-in for the RCS engine's keep-alive alarm (see SdkApi for what the engine stand-in is): it broadcasts
 * ACTION_PING at the given interval, which restarts the service after the process was killed.
 */
public class SdkAlarm {
    public static final String ACTION_PING = "com.obvalin.sdk.action.PING";

    private static SdkAlarm instance;
    private final Context context;

    private SdkAlarm(Context context) {
        this.context = context.getApplicationContext();
    }

    public static synchronized SdkAlarm getInstance(Context context) {
        if (instance == null) {
            instance = new SdkAlarm(context);
        }
        return instance;
    }

    public void setPingDelay(long delay) {
        Intent intent = new Intent(ACTION_PING).setPackage(context.getPackageName());
        PendingIntent ping = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarms.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + delay, delay, ping);
    }
}
