/*
 * Drives the main screen through ChatTestBase's helpers: B sends two texts, the second is deleted
 * from its long-press menu in the chat, then, back on the main screen, B's conversation row is
 * deleted through its confirm dialog.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertTrue;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A message deleted from the chat leaves the others; a conversation deleted from the main screen leaves the list. */
@RunWith(RobolectricTestRunner.class)
public class DeleteTest extends ChatTestBase {

    @Test
    public void messageAndConversationAreDeleted() throws Exception {
        peerSends(b, "keep this");
        until("row of B", () -> listed(b));
        peerSends(b, "drop this");
        // Waiting for the second text before opening the chat makes sure both messages are there
        // to pick from.
        until("last of B listed", () -> Host.texts(screen).contains("drop this"));
        open(b);
        longPressMessage("drop this");
        choose(app.getString(R.string.rt_delete));
        until("message gone", () -> !Host.texts(screen).contains("drop this"));
        assertTrue(Host.texts(screen).contains("keep this"));
        layout.onBackPressed();
        longPressRow(b);
        choose(app.getString(R.string.rt_delete_conversation));
        // Deleting a conversation asks for confirmation; the latest dialog's positive button gives
        // it.
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive_button).performClick();
        until("conversation gone", () -> !listed(b));
    }
}
