/*
 * Checks that text shared from another app ends up at a chosen recipient, and that a quick reply
 * asking for the screen opens a prefilled chat. In the first test a receiver on the app collects
 * the text of message broadcasts that Host.forPeer ties to the peer. The share intent must resolve
 * to RongtalkLaunchActivity, and launching it puts the text in the edit panel. Sending before a
 * recipient is chosen must keep the text and show a toast. Once the number is entered, the text
 * must reach the peer and the box must empty. In the second test HeadlessSmsSendService handles a
 * respond-via-message intent and starts an activity, and launching that intent shows the chat with
 * its text ready.
 */
package com.obvalin.rongtalk.activites;

import static com.jalvezo.rongxin.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.service.HeadlessSmsSendService;
import com.obvalin.rongtalk.ui.component.EditPanel;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.session.TextMessageSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * Text shared from another app opens a new chat with the text in its box, where it stays until a number is chosen,
 * and is sent to that number.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareAndReplyTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void sharedTextIsSentToTheChosenNumber() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Ann");
        Host.peer(PEER);
        Host.until("logged in to RCS", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // Filled by the receiver and read by the polling check at the end of the test.
        List<String> peerGot = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (Host.forPeer(intent, PEER)) {
                    peerGot.add(BroadcastActions.<TextMessageSession>getSession(intent).content);
                }
            }
        }, new IntentFilter("com.jalvezo.sdk.rongxin.broadcast.message_text_session"), Context.RECEIVER_NOT_EXPORTED);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://example.org/recipe");
        // Resolves the share intent through the manifest, which proves the text/plain ACTION_SEND
        // filter routes to the launch activity.
        ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
        assertEquals(RongtalkLaunchActivity.class.getName(), target.activityInfo.name);

        ActivityController<RongtalkLaunchActivity> launcher = Host.launch(share);
        View screen = launcher.get().getWindow().getDecorView();
        EditPanel panel = find(screen, EditPanel.class);
        // Sent before a number is chosen, the text stays and the user is told why.
        find(panel, Button.class).performClick();
        Host.idle();
        assertEquals(app.getString(R.string.rt_please_choose_a_recipient), ShadowToast.getTextOfLatestToast());
        assertEquals("http://example.org/recipe", panel.getMessageEdit().getText().toString());
        // The trailing ";" ends the typed number so the editor takes it as a finished recipient.
        find(screen, RecipientsEditor.class).append(PEER + ";");
        Host.idle();
        // The second send happens with a recipient in place and should go through.
        find(panel, Button.class).performClick();

        Host.until("the shared text at the peer", () -> peerGot.contains("http://example.org/recipe"));
        // The box is emptied only after a successful send, unlike the earlier refused one.
        assertEquals(0, panel.getMessageEdit().length());
    }

    /** A quick reply that asks for the screen opens the chat with that number, its text ready to send. */
    @Test
    public void quickReplyAskingForTheScreenOpensTheChat() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Ann");
        // The smsto number is PEER in national form, and the "showUI" extra asks for the screen
        // instead of a silent send.
        Intent reply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:13900139000"))
                .putExtra(Intent.EXTRA_TEXT, "call you later").putExtra("showUI", true);
        // Creates the service and delivers the intent with flags 0 and start id 1, as a system
        // start would.
        Robolectric.buildService(HeadlessSmsSendService.class, reply).create().startCommand(0, 1);
        Intent[] opened = new Intent[1];
        // Polls the activities the app has started; the assignment inside the lambda keeps the
        // first one found.
        Host.until("the screen asked for", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RongtalkLaunchActivity.class.getName(), opened[0].getComponent().getClassName());

        ActivityController<RongtalkLaunchActivity> launcher = Host.launch(opened[0]);
        // The number is shown grouped 3-4-4 rather than as it was dialled.
        assertTrue(Host.texts(launcher.get()).contains("139 0013 9000"));
        EditPanel panel = find(launcher.get().getWindow().getDecorView(), EditPanel.class);
        assertEquals("call you later", panel.getMessageEdit().getText().toString());
    }
}
