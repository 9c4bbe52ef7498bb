/*
 * Signs up the local user, waits for RCS login, and has two peers each send one text while no chat
 * screen is open. It polls the NotificationManager shadow for the NEW_MESSAGE notification until
 * the intent saved in its content PendingIntent has the OPENCONVERSATION action. It then launches
 * that intent and waits until both texts appear on screen.
 */
package com.obvalin.rongtalk.message;

import static com.obvalin.rongtalk.message.MessageNotification.NEW_MESSAGE;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.jalvezo.rongxin.Host;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** With the app closed, texts come unread from two users: a tap on their notification opens the conversations. */
@RunWith(RobolectricTestRunner.class)
public class UnreadConversationsNotificationTest {
    @Test
    public void tapOnTheNotificationOfTwoConversationsOpensTheConversations() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Ann");
        Host.until("online", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // Each row pairs a peer number from Host.peer with the text that peer sends; the text also
        // serves as the message id.
        String[][] texts = {{Host.peer("+8613900139001"), "hi"}, {Host.peer("+8613900139002"), "hello"}};
        for (String[] text : texts) {
            // Sending as the peer to Host.ME makes each text arrive as an incoming message.
            RCSMessageManager.sendMessage(text[0], new TextMessageArg(text[1], new ChatUri(ChatType.SINGLE, Host.ME),
                    text[1], true), null);
        }
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // A one-element array lets the polling lambda pass out the intent it found.
        Intent[] tap = new Intent[1];
        Host.until("the notification of two conversations", () -> {
            Notification shown = shadowOf(notifications).getNotification(NEW_MESSAGE);
            tap[0] = shown == null ? null : shadowOf(shown.contentIntent).getSavedIntent();
            // A notification whose tap intent has any other action keeps the wait going.
            return tap[0] != null && "com.obvalin.rongtalk.OPENCONVERSATION".equals(tap[0].getAction());
        });

        Activity launcher = Host.launch(tap[0]).get();
        Host.untilLater("both conversations", () -> Host.texts(launcher).containsAll(List.of("hi", "hello")));
    }
}
