package com.android.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Looper;
import android.provider.Telephony;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;

import com.android.providers.telephony.TelephonyProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSmsManager;

/** SMS sent through the radio stand-in and SMS delivered by it. */
@RunWith(RobolectricTestRunner.class)
public class SmsTest {
    private Application app;
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
        app = RuntimeEnvironment.getApplication();
        resolver = app.getContentResolver();
    }

    /** A text to two numbers: one message per number, in the outbox until its sent result files it. */
    @Test
    public void sendsOneMessagePerRecipientThroughTheRadio() throws Exception {
        new SmsMessageSender(app, new String[] {"13800000001", "13800000002"},
                "see you at 8", 0).sendMessage(0);

        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        assertEquals("13800000002", radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("see you at 8", radio.getLastSentTextMessageParams().getText());
        Cursor cursor = resolver.query(Sms.CONTENT_URI, new String[] {Sms.ADDRESS, Sms.TYPE, Sms.THREAD_ID},
                null, null, Sms.ADDRESS);
        assertEquals(2, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("13800000001", cursor.getString(0));
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, cursor.getInt(1));
        long firstThread = cursor.getLong(2);
        cursor.moveToNext();
        assertEquals("13800000002", cursor.getString(0));
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, cursor.getInt(1));
        // Each number's message joins that number's own thread.
        assertEquals(false, firstThread == cursor.getLong(2));
        cursor.close();

        Intent sent = shadowOf(radio.getLastSentTextMessageParams().getSentIntent()).getSavedIntent();
        app.sendOrderedBroadcast(sent, null, null, null, Activity.RESULT_OK, null, null);
        shadowOf(Looper.getMainLooper()).idle();
        cursor = resolver.query(Sms.CONTENT_URI, new String[] {Sms.TYPE}, null, null, Sms.ADDRESS);
        cursor.moveToFirst();
        assertEquals(Sms.MESSAGE_TYPE_OUTBOX, cursor.getInt(0));
        cursor.moveToNext();
        assertEquals(Sms.MESSAGE_TYPE_SENT, cursor.getInt(0));
        cursor.close();
    }

    /** An SMS from a number is stored unread in that number's thread, and the new-message indicator names it. */
    @Test
    public void deliveredSmsIsStoredAndNotified() throws Exception {
        // SMS-DELIVER from 13800000009, GSM 7-bit "hi".
        byte[] pdu = {0x00, 0x04, 0x0B, (byte) 0x81, 0x31, 0x08, 0x00, 0x00, 0x00, (byte) 0xF9, 0x00, 0x00,
                0x42, 0x10, 0x10, 0x21, 0x43, 0x65, 0x00, 0x02, (byte) 0xE8, 0x34};
        Intent intent = new Intent(Sms.Intents.SMS_DELIVER_ACTION);
        intent.putExtra("pdus", new Object[] {pdu});
        intent.putExtra("format", "3gpp");
        app.sendOrderedBroadcast(intent, null);
        shadowOf(Looper.getMainLooper()).idle();

        Cursor cursor = resolver.query(Sms.CONTENT_URI, new String[] {Sms.ADDRESS, Sms.BODY, Sms.TYPE, Sms.READ,
                Sms.THREAD_ID}, null, null, null);
        assertEquals(1, cursor.getCount());
        cursor.moveToFirst();
        assertEquals("13800000009", cursor.getString(0));
        assertEquals("hi", cursor.getString(1));
        assertEquals(Sms.MESSAGE_TYPE_INBOX, cursor.getInt(2));
        assertEquals(0, cursor.getInt(3));
        long thread = cursor.getLong(4);
        cursor.close();
        assertEquals(Telephony.Threads.getOrCreateThreadId(app, "13800000009"), thread);
        Intent indicator = null;
        for (int i = 0; i < 50 && indicator == null; i++) {
            for (Intent broadcast : shadowOf(app).getBroadcastIntents()) {
                if (NotificationHelper.ACTION_UPDATE_NEW_MESSAGE_INDICATOR.equals(broadcast.getAction())) {
                    indicator = broadcast;
                }
            }
            Thread.sleep(100);
        }
        assertEquals(thread, indicator.getLongExtra(NotificationHelper.EXTRA_NEW_THREAD_ID, -1));
    }
}
