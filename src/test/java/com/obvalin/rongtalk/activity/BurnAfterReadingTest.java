package com.obvalin.rongtalk.activity;

import static com.jalvezo.rongxin.Host.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.message.RcsMessageListItem;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.session.TextMessageSession;
import com.quavora.ucp.provider.Urcs;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

/** A burn-after-reading text from another user is read once in its own screen and is gone once the chat is left. */
@RunWith(RobolectricTestRunner.class)
public class BurnAfterReadingTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void burnTextIsOpenedOnceThenGone() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        Host.peer(PEER);
        // The engine stand-in carries no burn flag, so it is delivered here as the RCS server's session would be.
        TextMessageSession session = new TextMessageSession();
        session.from = PEER;
        session.to = Host.ME;
        session.chatType = ChatType.SINGLE.value();
        session.imdnId = "burn-1";
        session.sendTime = (int) (System.currentTimeMillis() / 1000);
        session.isBurn = true;
        session.content = "read me once";
        Bundle extras = new Bundle();
        extras.putString("owner", "13800138000");
        extras.putParcelable("session", session);
        app.sendBroadcast(new Intent("com.jalvezo.sdk.rongxin.broadcast.message_text_session")
                .setPackage(app.getPackageName()).putExtras(extras));
        Host.until("the burn text stored", () -> count(app) == 1);

        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(screen);
        screen.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, PEER);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        layout.addFragmentToStack(new MessageActivity(args));
        layout.showLastFragment();
        layout.onResume();
        Host.until("the row shown", () -> find(layout, RcsMessageListItem.class) != null);
        find(layout, RcsMessageListItem.class).findViewById(R.id.click_area).performClick();

        Intent opened = shadowOf(screen).getNextStartedActivity();
        MessageTextActivity text = Robolectric.buildActivity(MessageTextActivity.class, opened).setup().get();
        assertEquals("read me once", ((TextView) text.findViewById(R.id.burn_text)).getText().toString());
        text.findViewById(R.id.burn_button).performClick();

        layout.onPause();
        layout.removeAllFragments();
        Host.until("the burn text deleted", () -> count(app) == 0);
    }

    private static int count(Application app) {
        try (Cursor cursor = app.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null, "IMDN_ID=?",
                new String[] {"burn-1"}, null)) {
            return cursor.getCount();
        }
    }
}
