/*
 * Forwards B's text to a third peer, C. The chat's long-press Forward opens a chooser, its first
 * recent row is clicked, C's national number is typed into the search box on screen, and OK plus
 * the confirm dialog send the message, which C must then receive.
 */
package com.obvalin.rongtalk.activity;

import android.widget.ListView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.ui.widget.SearchLayout;
import com.obvalin.sdk.utils.NgccTextUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A message forwarded from the chat to a number typed in the phone chooser reaches that user. */
@RunWith(RobolectricTestRunner.class)
public class ForwardTest extends ChatTestBase {

    @Test
    public void messageIsForwardedToAThirdNumber() throws Exception {
        // C is set up through Host.peer before anything is forwarded, so it is ready when the
        // message is sent to its number.
        Host.peer(c);
        peerSends(b, "pass it on");
        until("row of B", () -> listed(b));
        open(b);
        longPressMessage("pass it on");
        choose(app.getString(R.string.rt_forward));
        ListView recent = screen.findViewById(R.id.recent_chat_list);
        recent.performItemClick(null, 0, 0);
        Host.idle();
        ((SearchLayout) screen.findViewById(R.id.search)).getEditText().setText(NgccTextUtils.getNationalNumber(c));
        screen.findViewById(R.id.actionbar_ok).performClick();
        Host.idle();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive_button).performClick();
        // Only C gets it from the engine: B sent it to this device alone.
        peerGets("pass it on");
    }
}
