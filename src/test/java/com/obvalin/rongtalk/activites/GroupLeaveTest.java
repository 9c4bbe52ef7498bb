/*
 * Checks group messaging and member leave from A's side: A signs in, makes a group with B and
 * opens its chat. The first visible EditText and Button in the chat get the text and the click.
 * The test waits for the message row in A's chat and for B's text broadcast, and checks its
 * content and group chat type. B then exits through the engine, and A's chat must show a notice
 * row.
 */
package com.obvalin.rongtalk.activites;

import static com.obvalin.rongtalk.activites.GroupScreens.awaitRow;
import static com.obvalin.rongtalk.activites.GroupScreens.engine;
import static com.obvalin.rongtalk.activites.GroupScreens.groupOf;
import static com.obvalin.rongtalk.activites.GroupScreens.last;
import static com.obvalin.rongtalk.activites.GroupScreens.openChat;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.widget.Button;
import android.widget.EditText;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.session.TextMessageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A writes in the group's chat and the other member gets it; when he leaves, A's chat tells so. */
@RunWith(RobolectricTestRunner.class)
public class GroupLeaveTest {
    @Test
    public void aWritesToTheGroupThenSeesBLeave() throws Exception {
        Application app = GroupScreens.signedIn("Ann");
        String b = Host.peer("+8613900139001");
        // A made the group and B has joined it.
        String groupUri = groupOf(Host.ME, b);
        Activity chat = openChat(groupUri);
        GroupScreens.find(chat.getWindow().getDecorView(), EditText.class, true).setText("hello B");
        // The first visible Button in the chat's view tree is the one clicked to send.
        GroupScreens.find(chat.getWindow().getDecorView(), Button.class, true).performClick();
        // A's own message row shows first, before B's delivery is checked.
        awaitRow(chat, R.id.chat_content, "hello B");
        // B's receipt is seen as the latest message_text_session broadcast for B.
        Host.until("the text at B", () -> last("message_text_session", b) != null);
        TextMessageSession text = last("message_text_session", b);
        assertEquals("hello B", text.content);
        assertEquals(ChatType.GROUP.value(), text.chatType);

        engine().gpExit(b, groupUri, groupUri, null);
        // The notice row reads B's number followed directly by the group-left string.
        awaitRow(chat, R.id.chat_item_notification, b + app.getString(R.string.rt_group_left));
    }
}
