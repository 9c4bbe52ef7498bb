package com.android.mms.transaction;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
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

/** A text to two numbers goes out by SMS, one message per number, and waits in the outbox for its result. */
@RunWith(RobolectricTestRunner.class)
public class SmsMessageSenderTest {
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ProviderInfo info = new ProviderInfo();
        info.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
        resolver = RuntimeEnvironment.getApplication().getContentResolver();
    }

    @Test
    public void sendsOneMessagePerRecipientThroughTheRadio() throws Exception {
        new SmsMessageSender(RuntimeEnvironment.getApplication(), new String[] {"13800000001", "13800000002"},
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
    }
}
