/*
 * Checks that an SMS from a number without RCS appears as a thread in the main list and raises a
 * notification. The app is made the default SMS package, signed up and launched before
 * Host.smsArrives delivers the message. The test then waits for a row showing the grouped sender
 * number and "hi". It also waits for a notification whose ticker text ends with the message.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowTelephony;

/** An SMS from a number with no RCS, on the main screen of the phone's SMS app: its thread is listed and notified. */
@RunWith(RobolectricTestRunner.class)
public class SmsReceivedTest {

    @Test
    public void receivedSmsShowsInTheMainListAndNotifies() throws Exception {
        Application app = Host.start();
        // Makes the app the default SMS package, so it is the one that receives and handles the
        // incoming SMS.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        Host.signedUp(Host.ME, "Ann");
        // The main screen must already be open so that its list is watching when the SMS arrives.
        RongtalkLaunchActivity launcher = Host.launch(null).get();
        Host.smsArrives();

        ListView list = launcher.findViewById(R.id.news_list_view);
        Host.untilLater("the SMS thread in the list", () -> list.getAdapter().getCount() > 0);
        // Builds a fresh row for the first thread from the adapter, with no view to reuse.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("138 0000 0009", ((TextView) row.findViewById(R.id.conversation_item_name)).getText().toString());
        assertEquals("hi", ((TextView) row.findViewById(R.id.conversation_item_decs)).getText().toString());
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        Host.untilLater("the notification", () -> !shadowOf(manager).getAllNotifications().isEmpty());
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // Only the end of the ticker is checked; what comes before the message text is not.
        assertTrue(String.valueOf(notification.tickerText).endsWith("hi"));
    }
}
