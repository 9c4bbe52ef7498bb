/*
 * Checks a group rename from A's side: A signs in, makes a group with B and opens its chat. A's
 * engine then sets the subject to "best friends". The chat must show the name-changed notice, and
 * the stored group must carry the new name.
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

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.Groups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A renames the group: the chat tells the new name and the group keeps it. */
@RunWith(RobolectricTestRunner.class)
public class GroupRenameTest {
    @Test
    public void aRenamesTheGroup() throws Exception {
        Application app = GroupScreens.signedIn("Ann");
        String b = Host.peer("+8613900139001");
        String groupUri = groupOf(Host.ME, b);
        Activity chat = openChat(groupUri);
        // A's own engine sets the subject, with the group uri in both places that take it.
        engine().gpSetSubject(Host.ME, groupUri, groupUri, "best friends", null);
        awaitRow(chat, R.id.chat_item_notification, app.getString(R.string.ucp_group_name_modified, "best friends"));
        // The stored group, read through Groups.query, must carry the new name.
        assertEquals("best friends", Groups.query(app, groupUri).getName());
    }
}
