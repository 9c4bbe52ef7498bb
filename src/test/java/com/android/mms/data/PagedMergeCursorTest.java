/*
 * Fills the telephony provider with one thread holding older MMS and newer SMS. It then checks
 * that PagedMergeCursor shows the newest page first and, once all pages are loaded, every row in
 * ascending time.
 */
package com.android.mms.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.pm.ProviderInfo;
import android.provider.Telephony;

import com.android.providers.telephony.TelephonyProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** A chat's messages from two stores, merged by time and loaded a page at a time as the chat screen does. */
@RunWith(RobolectricTestRunner.class)
public class PagedMergeCursorTest {

    @Test
    public void pagesMergeBothStoresByTimeUntilAllHistoryIsLoaded() {
        ProviderInfo info = new ProviderInfo();
        // One provider is registered under three semicolon-separated authorities, so the SMS, MMS
        // and combined uris all reach it.
        info.authority = "sms;mms;mms-sms";
        Robolectric.buildContentProvider(TelephonyProvider.class).create(info);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        long thread = Telephony.Threads.getOrCreateThreadId(RuntimeEnvironment.getApplication(), "10086");
        long now = 1700000000000L;
        for (int i = 0; i < 25; i++) {
            // 25 older MMS (seconds), then 25 newer SMS (milliseconds).
            ContentValues mms = new ContentValues();
            mms.put("thread_id", thread);
            // MMS dates are in seconds: row i gets now/1000 - 1000 + i, so the newest (i=24) is
            // 976 s before now.
            mms.put("date", now / 1000 - 1000 + i);
            resolver.insert(Telephony.Mms.CONTENT_URI, mms);
        }
        // SMS rows carry only the address. The test relies on the provider filing them in the
        // thread that getOrCreateThreadId returned for that address.
        for (int i = 0; i < 25; i++) {
            ContentValues sms = new ContentValues();
            sms.put("address", "10086");
            sms.put("body", "sms " + i);
            sms.put("date", now + i * 1000L);
            resolver.insert(Telephony.Sms.CONTENT_URI, sms);
        }

        PagedMergeCursor cursor = new PagedMergeCursor(RuntimeEnvironment.getApplication());
        String[] projection = {"_id", "date", "body"};
        cursor.addQuery("SMS", Telephony.Sms.CONTENT_URI, projection, "thread_id=" + thread, null, "_id", "date");
        // NULL AS body gives the MMS query the same three columns as the SMS query, and a null
        // body later marks a row as MMS.
        cursor.addQuery("MMS", Telephony.Mms.CONTENT_URI, new String[] {"_id", "date", "NULL AS body"},
                "thread_id=" + thread, null, "_id", "date");
        cursor.setSortHintTimestamp(true);
        // Loads the first page of 20 rows. Every SMS is newer than every MMS, so the page holds
        // SMS 5 to 24 out of the 25.
        cursor.executeQuery(20);

        // The first page is the newest 20: SMS 5 to 24, oldest first.
        assertEquals(20, cursor.getCount());
        assertTrue(cursor.moveToFirst());
        assertEquals("sms 5", cursor.getString(2));
        assertTrue(cursor.moveToLast());
        assertEquals("sms 24", cursor.getString(2));

        // The count reaches 50 after this loop, so each page is added to the rows already loaded
        // rather than replacing them.
        while (cursor.hasMore()) {
            cursor.nextPage(20);
        }
        assertEquals(50, cursor.getCount());
        long last = 0;
        for (int i = 0; i < 50; i++) {
            assertTrue(cursor.moveToPosition(i));
            long date = cursor.getLong(1);
            // A null body means an MMS row, whose seconds are scaled to ms. The last MMS then sits
            // at now - 976000 ms, before SMS 0 at now, so the order is strictly increasing.
            long millis = cursor.isNull(2) ? date * 1000 : date;
            assertTrue(millis > last);
            last = millis;
        }
        cursor.close();
    }
}
