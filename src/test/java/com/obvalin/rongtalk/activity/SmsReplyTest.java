/*
 * Receives an SMS from PEER and waits until MergeConversation holds its thread. It then opens
 * MessageActivity for that number as a single chat through SmsChatTest.show and sends a reply. The
 * reply is checked twice: at ShadowSmsManager for address and body, and in the SMS provider as
 * exactly one outbox row. The screen is closed with SmsChatTest.close.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Telephony.Sms;
import android.telephony.SmsManager;
import android.widget.Button;

import com.android.mms.data.MergeConversation;
import com.jalvezo.rongxin.Host;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.enums.ChatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;
import org.robolectric.shadows.ShadowTelephony;
import org.telegram.ui.ActionBar.ActionBarLayout;

/**
 * A reply from the chat of an SMS thread, signed up with RCS not online: a chat without RCS is an SMS chat. (Its own
 * class: the conversation cache follows the first application of a process.)
 */
@RunWith(RobolectricTestRunner.class)
public class SmsReplyTest {
    private static final String PEER = "13800000009";

    @Test
    public void replyFromTheChatScreenGoesOutAsSms() throws Exception {
        Application app = Host.start();
        // Set before Host.smsArrives, as SmsChatTest.setUp does, since this class has no setUp of
        // its own.
        ShadowTelephony.ShadowSms.setDefaultSmsPackage(app.getPackageName());
        ShadowSmsManager radio = shadowOf(SmsManager.getDefault());
        LoginState.setNumber(Host.ME);
        Host.smsArrives();
        // Waits for the cache entry for PEER before the chat is built, so the chat opens on an
        // existing SMS thread.
        Host.untilLater("the SMS thread", () -> MergeConversation.getMmsConversation(PEER) != null);
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, PEER);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        MessageActivity chat = new MessageActivity(args);
        ActionBarLayout layout = SmsChatTest.show(chat);

        chat.editPanel.getMessageEdit().setText("ok, on my way");
        Host.find(chat.editPanel, Button.class).performClick();
        Host.untilLater("the SMS sent", () -> radio.getLastSentTextMessageParams() != null);
        assertEquals(PEER, radio.getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("ok, on my way", radio.getLastSentTextMessageParams().getText());
        Cursor sent = app.getContentResolver().query(Sms.CONTENT_URI, new String[] {Sms.BODY},
                Sms.TYPE + "=" + Sms.MESSAGE_TYPE_OUTBOX, null, null);
        assertEquals(1, sent.getCount());
        sent.close();
        SmsChatTest.close(layout);
    }
}
