/*
 * Opens a single chat with PEER through the launcher's OPENCHAT intent and waits for both the RCS
 * and V3 logins. It types a text of at least 900 characters into the EditPanel and clicks its
 * button. It then checks that the first SMS recorded in SdkApi.SMS_OUT went to PEER and that its
 * body starts with the short-URL prefix string followed by http. Each SMS_OUT entry is an array
 * holding the number first and the body second.
 */
package com.obvalin.rongtalk.message;

import static com.jalvezo.rongxin.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activites.RongtalkLaunchActivity;
import com.obvalin.rongtalk.ui.component.EditPanel;
import com.obvalin.sdk.SdkApi;
import com.obvalin.sdk.enums.ChatType;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A V3 user's long text to a number with no RCS goes out as an SMS that carries the text's short link. */
@RunWith(RobolectricTestRunner.class)
public class ShortUrlTest {
    private static final String PEER = "13900000001";

    @Test
    public void longTextToANumberWithoutRcsGoesOutAsItsShortLink() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        RongtalkLaunchActivity launcher = Host.launch(new Intent("com.obvalin.rongtalk.OPENCHAT")
                .putExtra("number", PEER).putExtra("chat_type", ChatType.SINGLE.value())).get();
        // Both logins must be online at the same moment; one condition covers both.
        Host.until("RCS and V3 online", () -> LoginState.getOnlineState() == LoginState.ON_LINE && LoginState.getV3LoginState() == LoginState.ON_LINE);

        // A text of 900 bytes or more to a mobile number without RCS goes by short link.
        StringBuilder text = new StringBuilder();
        // The sentence is 36 ASCII characters, so 25 repetitions reach exactly 900 characters,
        // which is also 900 bytes.
        while (text.length() < 900) {
            text.append("Let's meet at the station at eight. ");
        }
        EditPanel panel = find(launcher.getWindow().getDecorView(), EditPanel.class);
        panel.getMessageEdit().setText(text);
        // The first Button found under the panel is clicked as the send button.
        find(panel, Button.class).performClick();

        Host.until("the SMS with the link", () -> !SdkApi.SMS_OUT.isEmpty());
        String[] sms = SdkApi.SMS_OUT.get(0);
        assertEquals(PEER, sms[0]);
        String prefix = app.getString(R.string.rt_your_friend_short_url);
        // The SMS body is also the assertion's message, so a failure shows what was sent.
        assertTrue(sms[1], sms[1].startsWith(prefix + "http"));
    }
}
