/*
 * Uses ChatTestBase to open a new chat with B from the main screen and waits until the input bar
 * shows the burn button. It taps the button once, sends two texts, and checks that the session B
 * got for each is flagged burn. Between the two sends it waits for the stored first message and
 * for the burn button to show again, because the first send reloads the chat.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Burn after reading, tapped once in a new chat, stays on for the sends after it: B gets each as a burn message. */
@RunWith(RobolectricTestRunner.class)
public class BurnModeTest extends ChatTestBase {

    @Test
    public void burnTappedOnceHoldsForTheNextSends() throws Exception {
        MessageActivity chat = newChat(b);
        until("burn offered", () -> burnButton(chat) != null);
        burnButton(chat).performClick();
        send(chat, "first");
        // peerGets waits until B's latest received session has this content and returns it.
        assertTrue(peerGets("first").isBurn);
        // The first send stored the chat; its reload asks B's capability again.
        until("the chat stored", () -> messageRow("first") != null && burnButton(chat) != null);
        send(chat, "second");
        assertTrue(peerGets("second").isBurn);
    }

    /** The input bar's burn button, its first icon while it shows. */
    private static ImageView burnButton(MessageActivity chat) {
        // Only the panel's first ImageView is looked at; it counts as the burn button when its
        // drawable was made from the burn icon. Otherwise null is returned, and until() keeps
        // polling.
        ImageView first = Host.find(chat.editPanel, ImageView.class);
        return shadowOf(first.getDrawable()).getCreatedFromResId() == R.drawable.send_icon_burn_text ? first : null;
    }
}
