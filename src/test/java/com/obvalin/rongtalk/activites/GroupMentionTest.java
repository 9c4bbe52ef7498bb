/*
 * Checks that a group text mentioning this device's user raises the mention notification, and that
 * tapping it opens the group chat and clears the notice. Bob signs in, and A makes a group Bob
 * joins. A then sends "@Bob lunch?" with Bob as its cc number. After the notification with id
 * NEW_GROUP_MENTION_MESSAGE appears, its content intent is launched. The chat must show the text,
 * and the notification must be gone.
 */
package com.obvalin.rongtalk.activites;

import static com.obvalin.rongtalk.activites.GroupScreens.awaitRow;
import static com.obvalin.rongtalk.activites.GroupScreens.groupOf;
import static com.obvalin.rongtalk.message.MessageNotification.NEW_GROUP_MENTION_MESSAGE;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.content.Intent;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** A's group text that mentions B raises B's mention notification, whose tap opens the group's chat. */
@RunWith(RobolectricTestRunner.class)
public class GroupMentionTest {
    @Test
    public void aTextMentioningBNotifiesB() throws Exception {
        GroupScreens.signedIn("Bob");
        String a = Host.peer("+8613900139001");
        // A made the group and this device's user has joined it.
        String groupUri = groupOf(a, Host.ME);
        // As A's chat sends it once A picks B after "@".
        TextMessageArg text = new TextMessageArg("g1", new ChatUri(ChatType.GROUP, groupUri), "@Bob lunch?", true);
        // The cc number list carries the mentioned user, here this device's user.
        text.setCcNumber(List.of(Host.ME));
        RCSMessageManager.sendMessage(a, text, null);
        NotificationManager notifications = GroupScreens.launcher.getSystemService(NotificationManager.class);
        Host.until("the mention", () -> shadowOf(notifications).getNotification(NEW_GROUP_MENTION_MESSAGE) != null);

        // The pending intent's saved intent is what a tap on the notification would send.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(NEW_GROUP_MENTION_MESSAGE).contentIntent)
                .getSavedIntent();
        Activity chat = Host.launch(tap).get();
        awaitRow(chat, R.id.chat_content, "@Bob lunch?");
        // Showing the chat removes the mention notification.
        assertNull(shadowOf(notifications).getNotification(NEW_GROUP_MENTION_MESSAGE));
    }
}
