/*
 * Starts from ChatTestBase's signed-up app and peer B. B's first text makes his row appear, a long
 * press on it offers the blacklist item, and confirming the dialog must hide the row. A second
 * text from B then gets a second of clock time and must not bring the row back, while the
 * intercepted-conversations screen, pushed onto the same stack, must show it.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertTrue;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** B blocked from the main screen: his conversation leaves the list, and his next text is kept in the intercepted list. */
@RunWith(RobolectricTestRunner.class)
public class BlockTest extends ChatTestBase {

    @Test
    public void blockedNumberIsInterceptedAndListedThere() throws Exception {
        peerSends(b, "before");
        until("row of B", () -> listed(b));
        longPressRow(b);
        choose(app.getString(R.string.rt_add_to_blacklist));
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive_button).performClick();
        until("B hidden", () -> !listed(b));
        peerSends(b, "after");
        // A fixed wait is used here, since the absence of a row cannot be awaited the way its
        // arrival can.
        idleFor(1000);
        assertTrue(!listed(b));
        screen.presentFragment(new InterceptConversationsActivity());
        until("intercepted", () -> Host.texts(screen).contains("after"));
    }
}
