/*
 * Follows one incoming text end to end with ChatTestBase's helpers: the row must appear unread
 * with the text, the opened chat must show it, a reply must reach B, and after going back the row
 * must turn read.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertTrue;

import com.jalvezo.rongxin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B's text shows on the main screen as an unread conversation; opened, the chat shows it, the reply reaches B and the row is read. */
@RunWith(RobolectricTestRunner.class)
public class IncomingChatTest extends ChatTestBase {

    @Test
    public void incomingChatIsUnreadOpensAndIsAnswered() throws Exception {
        peerSends(b, "hi from B");
        until("unread row of B", () -> listed(b) && conversation(b).hasUnread());
        assertTrue(Host.texts(screen).contains("hi from B"));
        open(b);
        until("text shown", () -> Host.texts(screen).contains("hi from B"));
        send((MessageActivity) top(), "hi B");
        peerGets("hi B");
        layout.onBackPressed();
        until("read", () -> !conversation(b).hasUnread());
    }
}
