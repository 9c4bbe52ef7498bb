/*
 * Checks that the settings switch for message notifications holds notifications back and that a
 * later message counts the earlier unread one. The app signs up, logs in to RCS and registers a
 * peer. SettingActivity is shown in a bare ActionBarLayout and the switch is turned off. A message
 * from the peer must then raise no notification for about a second. After the switch is turned
 * back on, a second message must raise one whose text counts both unread messages. send makes each
 * step wait until the message is stored, so the notification checks never run before it arrives.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.database.Cursor;
import android.widget.ToggleButton;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

/**
 * Notifications switched off in the settings: a new message comes in without one; switched on again, one shows,
 * counting the two unread messages.
 */
@RunWith(RobolectricTestRunner.class)
public class SettingNotificationTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void noNotificationForANewMessageWhileSwitchedOff() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        RCSManager.startSvc(app);
        Host.until("the RCS login", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // Registers the peer so it can send to the signed-in user.
        Host.peer(PEER);

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        layout.presentFragment(new SettingActivity());
        ToggleButton notification = (ToggleButton) layout.findViewById(R.id.setting_message_notification_button);
        // One click turns the switch off, which means it starts out on; the assertion confirms the
        // state.
        notification.performClick();
        assertFalse(notification.isChecked());

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        send("m1", "first");
        // MessageService handles the new message on a thread of its own: a second passes without a notification.
        for (int i = 0; i < 40; i++) {
            Host.idle();
            Thread.sleep(25);
            assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        }
        notification.performClick();
        send("m2", "second");
        Host.until("a notification", () -> !shadowOf(notifications).getAllNotifications().isEmpty());
        // The count is 2 because the first message is still unread when the second comes in.
        assertEquals("New messages: 2", shadowOf(notifications).getAllNotifications().get(0).extras
                .getCharSequence(Notification.EXTRA_TEXT).toString());
    }

    private static void send(String id, String text) throws Exception {
        // The peer sends a single-chat text to the signed-in user under the given message id.
        RCSMessageManager.sendMessage(PEER, new TextMessageArg(id, new ChatUri(ChatType.SINGLE, Host.ME), text, true), null);
        Host.until("the message stored", () -> {
            // The stored message is found by its IMDN id column. try-with-resources closes the
            // cursor and skips a null one, so the null check below is enough.
            try (Cursor c = RuntimeEnvironment.getApplication().getContentResolver().query(
                    ChatInfoContentProvider.CONTENT_URI, null, ChatInfoDao.Properties.ImdnId.columnName + " = ?",
                    new String[] {id}, null)) {
                return c != null && c.getCount() > 0;
            }
        });
    }
}
