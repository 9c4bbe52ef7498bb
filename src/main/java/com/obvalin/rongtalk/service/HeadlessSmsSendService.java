/*
 * Handles respond-via-message requests, the quick text replies to an incoming call, on the
 * IntentService worker thread, one intent at a time. It checks the action, the extras and the
 * recipients taken from the data URI. If showUI is set, it forwards the intent to the launcher
 * activity; otherwise it sends the text with SmsMessageSender. Requests that fail these checks are
 * logged and dropped.
 */
package com.obvalin.rongtalk.service;

import android.app.IntentService;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.mms.transaction.SmsMessageSender;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.RongtalkLaunchActivity;

public class HeadlessSmsSendService extends IntentService {

    public HeadlessSmsSendService() {
        super(HeadlessSmsSendService.class.getName());
        // With redelivery on, onStartCommand returns START_REDELIVER_INTENT, so an intent is
        // delivered again if the process dies while it is being handled.
        setIntentRedelivery(true);
    }

    private Handler handler = new Handler();

    @Override
    public void onCreate() {
        NLog.d("HeadlessSmsSendService", "onCreate");
        super.onCreate();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        NLog.d("HeadlessSmsSendService", "onStartCommand");
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        NLog.d("HeadlessSmsSendService", "onDestroy");
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        NLog.d("HeadlessSmsSendService", "onBind");
        return super.onBind(intent);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        NLog.d("HeadlessSmsSendService", "HeadlessSmsSendService onHandleIntent");
        String action = intent.getAction();

        if (!TelephonyManager.ACTION_RESPOND_VIA_MESSAGE.equals(action)) {
            NLog.d("HeadlessSmsSendService", "HeadlessSmsSendService onHandleIntent wrong action: " + action);
            return;
        }

        Bundle extras = intent.getExtras();
        if (extras == null) {
            NLog.d("HeadlessSmsSendService", "Called to send SMS but no extras");
            return;
        }

        String message = extras.getString(Intent.EXTRA_TEXT);

        final Uri uri = intent.getData();
        String recipients = getRecipients(uri);

        if (TextUtils.isEmpty(recipients)) {
            NLog.d("HeadlessSmsSendService", "Recipient(s) cannot be empty");
            return;
        }

        final boolean showUI = extras.getBoolean("showUI", false);

        // With showUI the same intent, extras included, is forwarded to the launcher, which opens
        // the message screen with them.
        // NEW_TASK is needed because a service has no task to start an activity in.
        if (showUI) {
            intent.setClass(this, RongtalkLaunchActivity.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            startActivity(intent);
        } else {
            // An empty text is refused only on this path; the showUI path opens the screen even
            // when there is no text.
            if (TextUtils.isEmpty(message)) {
                NLog.d("HeadlessSmsSendService", "Message cannot be empty");
                return;
            }
            // For example, "123;456" splits into {"123", "456"}, and both are passed to one
            // sender.
            String[] recipientArray = TextUtils.split(recipients, ";");
            SmsMessageSender sender = new SmsMessageSender(HeadlessSmsSendService.this, recipientArray, message, 0);
            try {
                sender.sendMessage(0);
            } catch (Exception e) {
                // Send failures are only logged; onHandleIntent then returns normally, so the
                // intent counts as handled and is not redelivered.
                NLog.e("HeadlessSmsSendService", e);
            }
        }
    }

    /**
     * Reads the recipients from the scheme-specific part and drops any query, so
     * "smsto:123;456?body=hi" gives "123;456"; a URI without "?" is returned whole.
     */
    public static String getRecipients(Uri uri) {
        String base = uri.getSchemeSpecificPart();
        int pos = base.indexOf('?');
        return (pos == -1) ? base : base.substring(0, pos);
    }

}
