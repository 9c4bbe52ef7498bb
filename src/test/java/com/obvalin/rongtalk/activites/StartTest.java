/*
 * Runs one user through three launches, all checked through the static fragment stack of
 * LaunchActivityImpl. With no account the first launch shows LoginActivity, and back leaves it
 * alive with a single fragment. After sign-up a second launch shows MainInterfaceActivity with an
 * empty conversation list. With the app closed but still online, a peer's text raises the
 * NEW_MESSAGE notification. Launching the intent saved in that notification opens the peer's chat,
 * and the chat must ask for the peer's user info. top reads the last fragment of that stack after
 * each launch.
 */
package com.obvalin.rongtalk.activites;

import static com.obvalin.rongtalk.message.MessageNotification.NEW_MESSAGE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.NotificationManager;
import android.content.Intent;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.activity.LoginActivity;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * The app started from its launcher as a new user, again once signed up, and, while closed, from the tap on the
 * notification of a text.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void newUserGetsSignUpSignedUpUserTheMainScreenAndOpenChatItsChat() throws Exception {
        Application app = Host.start();
        ActivityController<RongtalkLaunchActivity> first = Host.launch(null);
        assertTrue(top() instanceof LoginActivity);
        List<String> texts = Host.texts(first.get());
        // The full list of texts is the failure message, so a miss shows what the screen did hold.
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.login_next)));
        assertTrue(texts.contains(app.getString(R.string.rt_have_read_protocols)));
        // Back on the first screen leaves the app in the background, not closed.
        first.get().onBackPressed();
        Host.idle();
        assertFalse(first.get().isFinishing());
        // The stack is static, so its size shows that back removed no fragment.
        assertEquals(1, LaunchActivityImpl.mainFragmentsStack.size());
        // The first activity is fully destroyed so the next launch starts a new one.
        first.pause().stop().destroy();

        Host.signedUp(Host.ME, "Ann");
        ActivityController<RongtalkLaunchActivity> again = Host.launch(null);
        assertTrue(top() instanceof MainInterfaceActivity);
        Host.untilLater("the empty conversation list", () -> Host.texts(again.get())
                .contains(app.getString(R.string.no_conversations)));

        // With the app closed, B's text raises a notification, and its tap opens B's chat.
        Host.until("online", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // Closed only after the online state is reached, so the login stays up while no screen is
        // open.
        again.pause().stop().destroy();
        Host.peer(PEER);
        RCSMessageManager.sendMessage(PEER, new TextMessageArg("m1", new ChatUri(ChatType.SINGLE, Host.ME), "hi",
                true), null);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        Host.until("the notification", () -> shadowOf(notifications).getNotification(NEW_MESSAGE) != null);
        List<String> heard = new ArrayList<>();
        // Registered before the tap, so no user id reported while the chat opens is missed.
        UserInfoCache.registerObserver(heard::add);
        // The shadow of the notification's content PendingIntent gives the Intent it wraps, which
        // is launched as the tap would.
        Intent tap = shadowOf(shadowOf(notifications).getNotification(NEW_MESSAGE).contentIntent).getSavedIntent();
        ActivityController<RongtalkLaunchActivity> chat = Host.launch(tap);
        assertTrue(top() instanceof MessageActivity);
        // The title shows the number grouped for reading.
        Host.untilLater("B's chat", () -> Host.texts(chat.get()).containsAll(List.of("139 0013 9000", "hi")));
        // The chat asks for B's user info, which the main screen under it hears of before its list is built.
        Host.untilLater("B's user info heard",
                () -> heard.stream().anyMatch(id -> !UserInfoCache.ALL_USER_ID.equals(id)));
    }

    private static BaseFragment top() {
        // Throws if the stack is empty, since the index is then -1.
        return LaunchActivityImpl.mainFragmentsStack.get(LaunchActivityImpl.mainFragmentsStack.size() - 1);
    }
}
