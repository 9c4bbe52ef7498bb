package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.activity.LoginActivity;
import com.obvalin.rongtalk.activity.MessageActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.List;

/** The app started from its launcher as a new user, again once signed up, and from a chat notification's intent. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void newUserGetsSignUpSignedUpUserTheMainScreenAndOpenChatItsChat() throws Exception {
        Application app = Host.start();
        ActivityController<RongtalkLaunchActivity> first = Host.launch(null);
        assertTrue(top() instanceof LoginActivity);
        List<String> texts = Host.texts(first.get());
        assertTrue(texts.toString(), texts.contains(app.getString(R.string.login_next)));
        assertTrue(texts.contains(app.getString(R.string.rt_have_read_protocols)));
        // Back on the first screen leaves the app in the background, not closed.
        first.get().onBackPressed();
        Host.idle();
        assertFalse(first.get().isFinishing());
        assertEquals(1, LaunchActivityImpl.mainFragmentsStack.size());
        first.pause().stop().destroy();

        Host.signedUp(Host.ME, "Ann");
        ActivityController<RongtalkLaunchActivity> again = Host.launch(null);
        assertTrue(top() instanceof MainInterfaceActivity);
        Host.until("the empty conversation list", () -> Host.texts(again.get())
                .contains(app.getString(R.string.no_conversations)));

        again.newIntent(new Intent("com.obvalin.rongtalk.OPENCHAT").putExtra(MessageActivity.ARG_NUMBER, PEER)
                .putExtra(MessageActivity.ARG_CHAT_TYPE, 1));
        Host.idle();
        assertTrue(top() instanceof MessageActivity);
        // The title shows the number grouped for reading.
        assertTrue(Host.texts(again.get()).contains("139 0013 9000"));
    }

    private static BaseFragment top() {
        return LaunchActivityImpl.mainFragmentsStack.get(LaunchActivityImpl.mainFragmentsStack.size() - 1);
    }
}
