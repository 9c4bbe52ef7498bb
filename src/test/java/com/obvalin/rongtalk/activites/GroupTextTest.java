/*
 * Checks that a text a peer sends to a group shows in the signed-in user's chat for that group,
 * labelled with the nickname the sender has there. Bob is signed in, a peer is made, and a group
 * of the peer and the signed-in user is set up. The peer's group nickname is changed through the
 * engine before the peer sends, and the test then waits for the matching row in the opened chat.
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

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** B reads A's group text in the group's chat under the name A has in the group. */
@RunWith(RobolectricTestRunner.class)
public class GroupTextTest {
    @Test
    public void aGroupTextReachesBUnderAsName() throws Exception {
        GroupScreens.signedIn("Bob");
        // The peer's number goes in and its identity comes back; that identity is used as the
        // sender for the nickname change and for the message.
        String a = Host.peer("+8613900139001");
        String groupUri = groupOf(a, Host.ME);
        // Set before the message goes out, so the name "Alice" is already in place when the row
        // for the message is drawn.
        engine().gpModifyNickName(a, groupUri, groupUri, "Alice", null);
        RCSMessageManager.sendMessage(a, new TextMessageArg("g1", new ChatUri(ChatType.GROUP, groupUri),
                "hello all", true), null);
        // Opens the group's chat and waits for a row whose content view shows the sent text and
        // whose name view shows the nickname, not the bare number.
        awaitRow(openChat(groupUri), R.id.chat_content, "hello all", R.id.chat_name, "Alice");
    }
}
