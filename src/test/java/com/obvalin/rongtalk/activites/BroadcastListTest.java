/*
 * Signs in a user, creates two peers, opens a chat whose number argument holds both numbers joined
 * by ';', then types and sends one text. It then waits for each peer to have a text session with
 * that content and the single chat type.
 */
package com.obvalin.rongtalk.activites;

import static com.obvalin.rongtalk.activites.GroupScreens.last;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;
import android.widget.EditText;

import com.jalvezo.rongxin.Host;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.session.TextMessageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A writes once in a chat with B and C: their broadcast list is made and each gets the text as a 1-1 message. */
@RunWith(RobolectricTestRunner.class)
public class BroadcastListTest {
    @Test
    public void aBroadcastListOfBAndCGetsOneMessageEach() throws Exception {
        GroupScreens.signedIn("Ann");
        // Peers are created after signing in, so peer first waits for this device's own RCS login
        // when one is signed up.
        String b = Host.peer("+8613900139001");
        String c = Host.peer("+8613900139002");
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, b + ";" + c);
        Activity chat = GroupScreens.present(new MessageActivity(args));
        GroupScreens.find(chat.getWindow().getDecorView(), EditText.class, true).setText("hi both");
        GroupScreens.find(chat.getWindow().getDecorView(), Button.class, true).performClick();
        for (String to : new String[] {b, c}) {
            // Each recipient is awaited separately, up to until's 30 s, because the messages
            // arrive through the app's background work rather than during the click.
            Host.until("the text at " + to, () -> last("message_text_session", to) != null);
            TextMessageSession text = last("message_text_session", to);
            assertEquals("hi both", text.content);
            // Each peer's copy must carry SINGLE's chat type, a 1-1 message rather than a group
            // one.
            assertEquals(ChatType.SINGLE.value(), text.chatType);
        }
    }
}
