/*
 * Types into the chat's message box, leaves with back, idles and reopens B's chat, then expects
 * the same text in the new MessageActivity's box.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;

import com.jalvezo.rongxin.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Text left in a chat's box is there when the chat is opened again. */
@RunWith(RobolectricTestRunner.class)
public class DraftTest extends ChatTestBase {

    @Test
    public void draftLeftInAChatIsThereOnReturn() throws Exception {
        peerSends(b, "write back");
        until("row of B", () -> listed(b));
        open(b);
        ((MessageActivity) top()).editPanel.getMessageEdit().setText("half a thought");
        layout.onBackPressed();
        // Idling between leaving and reopening lets the main looper finish the work queued by
        // leaving the chat.
        Host.idle();
        open(b);
        assertEquals("half a thought", ((MessageActivity) top()).editPanel.getMessageEdit().getText().toString());
    }
}
