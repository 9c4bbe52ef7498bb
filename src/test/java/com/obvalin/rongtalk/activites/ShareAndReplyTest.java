package com.obvalin.rongtalk.activites;

import static com.jalvezo.rongxin.Host.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.net.Uri;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Button;

import com.jalvezo.rongxin.Host;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.rongtalk.service.HeadlessSmsSendService;
import com.obvalin.rongtalk.ui.component.EditPanel;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.provider.Urcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Text shared from another app opens a new chat with the text in its box, and is sent to the number chosen. */
@RunWith(RobolectricTestRunner.class)
public class ShareAndReplyTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void sharedTextIsSentToTheChosenNumber() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Ann");
        Host.peer(PEER);
        Intent share = new Intent(Intent.ACTION_SEND).setType("text/plain")
                .putExtra(Intent.EXTRA_TEXT, "http://example.org/recipe");
        ResolveInfo target = app.getPackageManager().resolveActivity(share, 0);
        assertEquals(RongtalkLaunchActivity.class.getName(), target.activityInfo.name);

        ActivityController<RongtalkLaunchActivity> launcher = Host.launch(share);
        View screen = launcher.get().getWindow().getDecorView();
        EditPanel panel = find(screen, EditPanel.class);
        assertEquals("http://example.org/recipe", panel.getMessageEdit().getText().toString());
        find(screen, RecipientsEditor.class).append(PEER + ";");
        Host.idle();
        find(panel, Button.class).performClick();

        Host.until("the shared text stored", () -> count(app) > 0);
        Cursor sent = app.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null,
                ChatInfoDao.Properties.MsgTo.columnName + "=?", new String[] {PEER}, null);
        sent.moveToFirst();
        ChatInfo info = ChatInfo.readEntity(sent);
        sent.close();
        assertEquals("http://example.org/recipe", info.getContent());
        assertEquals(Host.ME, info.getMsgFrom());
        assertTrue(panel.getMessageEdit().getText().length() == 0);
    }

    /** A quick reply that asks for the screen opens the chat with that number, its text ready to send. */
    @Test
    public void quickReplyAskingForTheScreenOpensTheChat() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Ann");
        Intent reply = new Intent(TelephonyManager.ACTION_RESPOND_VIA_MESSAGE, Uri.parse("smsto:13900139000"))
                .putExtra(Intent.EXTRA_TEXT, "call you later").putExtra("showUI", true);
        Robolectric.buildService(HeadlessSmsSendService.class, reply).create().startCommand(0, 1);
        Intent[] opened = new Intent[1];
        Host.until("the screen asked for", () -> (opened[0] = shadowOf(app).getNextStartedActivity()) != null);
        assertEquals(RongtalkLaunchActivity.class.getName(), opened[0].getComponent().getClassName());

        ActivityController<RongtalkLaunchActivity> launcher = Host.launch(opened[0]);
        assertTrue(Host.texts(launcher.get()).contains("139 0013 9000"));
        EditPanel panel = find(launcher.get().getWindow().getDecorView(), EditPanel.class);
        assertEquals("call you later", panel.getMessageEdit().getText().toString());
    }

    private static int count(Application app) {
        Cursor cursor = app.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null,
                ChatInfoDao.Properties.MsgTo.columnName + "=?", new String[] {PEER}, null);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }
}
