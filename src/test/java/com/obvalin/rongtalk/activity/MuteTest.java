/*
 * Checks that muting stops notifications. B's first text must notify, the notifications are
 * cleared, and the row is muted from its long-press menu; after B's second text is listed and half
 * a second more passes, none may be showing.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B's text raises a notification until the conversation is muted from the main screen. */
@RunWith(RobolectricTestRunner.class)
public class MuteTest extends ChatTestBase {

    @Test
    public void mutedConversationRaisesNoNotification() throws Exception {
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        peerSends(b, "ring");
        until("notified and listed", () -> shadowOf(notifications).size() > 0 && listed(b));
        // Clearing here means the final count reflects only what the muted text raised.
        notifications.cancelAll();
        longPressRow(b);
        choose(app.getString(R.string.rt_mute_conversation));
        peerSends(b, "quiet");
        until("quiet listed", () -> Host.texts(screen).contains("quiet"));
        idleFor(500);
        assertEquals(0, shadowOf(notifications).size());
    }
}
