/*
 * Runs once for each start: it enters the foreground with the id taken from the intent, at once
 * drops the foreground state together with its notification, then stops itself. notification
 * builds the notification for this service and for the working service, so both share one channel
 * and look the same.
 */
package com.obvalin.sdk.dapi;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

/**
 * 移除RCSWorkingService的前台通知：以同一ID进入前台再退出，同ID的通知随之移除
 */
public class RemoveNotificationService extends Service {
    public static final String KEY_NOTIFICATION_ID = "key_notification_id";

    /**
     * The foreground notification both services show, on a silent channel from API 26.
     */
    static Notification notification(Context context) {
        Notification.Builder builder;
        // Channels exist only from API 26; creating "rcs" again on each call adds no second
        // channel, and minimum importance keeps it silent.
        if (Build.VERSION.SDK_INT >= 26) {
            NotificationManager manager = context.getSystemService(NotificationManager.class);
            manager.createNotificationChannel(new NotificationChannel("rcs", "RCS", NotificationManager.IMPORTANCE_MIN));
            builder = new Notification.Builder(context, "rcs");
        } else {
            builder = new Notification.Builder(context);
        }
        // A notification needs a small icon to be shown, so the app's own icon is reused.
        return builder.setSmallIcon(context.getApplicationInfo().icon).build();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        startForeground(intent.getIntExtra(KEY_NOTIFICATION_ID, 0), notification(this));
        // true removes the notification along with the foreground state.
        stopForeground(true);
        stopSelf();
        // The service is not restarted if killed, since nothing is left for it to do.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
