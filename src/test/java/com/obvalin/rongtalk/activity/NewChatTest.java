/*
 * Sends a text with an emoji surrogate pair to B from a new chat and waits for B to get it. B then
 * answers with a DELIVERED report built from the received session, so the chat must show the
 * delivered status, and back on the main screen B's row must be listed.
 */
package com.obvalin.rongtalk.activity;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.args.ReportMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.DirectedType;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.session.TextMessageSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A new chat opened from the main screen's new-chat button and the phone chooser: the text reaches B, the row shows delivered once B's report comes, and the main screen lists the chat. */
@RunWith(RobolectricTestRunner.class)
public class NewChatTest extends ChatTestBase {

    @Test
    public void newChatIsSentListedAndShownDelivered() throws Exception {
        send(newChat(b), "hello B \uD83D\uDE04");
        TextMessageSession got = peerGets("hello B \uD83D\uDE04");

        // The report is sent as B through LoginState.getOwnerV3(b), using got.from, got.imdnId and
        // the session's direction, so it matches the message just sent.
        RCSMessageManager.sendReportMessage(LoginState.getOwnerV3(b), new ReportMessageArg(got.from, got.imdnId,
                ReportType.DELIVERED, DirectedType.fromInt(got.directedType)), null);
        until("delivered shown", () -> Host.texts(screen).contains(app.getString(R.string.rt_chat_send_status_delivered)));
        layout.onBackPressed();
        until("row of B", () -> listed(b));
    }
}
