/*
 * Walks invitations from the main screen's system-message row for two users on one device. Bob
 * signs in, and A creates "friends" inviting him. The test waits for the invitation broadcast and
 * its NotifyMsg, opens the system row and checks its name, text and time. It taps agree, then
 * waits for the "agreed" label and the stored group. After switching to C, A's engine invites C; C
 * opens the row, taps refuse and sees "refused". A's group info must then list two members, with
 * this device's first user second.
 */
package com.obvalin.rongtalk.activites;

import static com.obvalin.rongtalk.activites.GroupScreens.awaitRow;
import static com.obvalin.rongtalk.activites.GroupScreens.engine;
import static com.obvalin.rongtalk.activites.GroupScreens.last;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.mms.data.MergeConversation;
import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.utils.DateUtil;
import com.obvalin.sdk.dapi.GroupManager;
import com.obvalin.sdk.session.GroupEventSession;
import com.obvalin.sdk.session.GroupSession;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.NotifyMsg;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Invitations under system notifications, opened from the main screen's row: B agrees and joins; then C, signed
 * in on the same device, refuses and stays out.
 */
@RunWith(RobolectricTestRunner.class)
public class GroupInvitationTest {
    @Test
    public void bAgreesAndCRefuses() throws Exception {
        Application app = GroupScreens.signedIn("Bob");
        String a = Host.peer("+8613900139001");
        String c = Host.peer("+8613900139002");
        GroupManager.createGroup(a, new String[] {Host.ME}, "friends", null);
        Host.until("the invitation", () -> last("group_event_session", Host.ME) != null);
        // The type witness is needed because last is generic and its result is read through a
        // field at once.
        String groupUri = GroupScreens.<GroupEventSession>last("group_event_session", Host.ME).groupUri;
        Activity screen = GroupScreens.launcher;
        String invites = app.getString(R.string.rt_somebody_is_inviting_you, a);
        String title = app.getString(R.string.rt_system_message);
        // The row tells of the invitation at its time.
        Host.until("the invitation stored", () -> NotifyMsg.query(app, groupUri) != null);
        // The expected time is computed with DateUtil.smartDuration from the stored notice's date,
        // so it matches what the row shows.
        openInvitations(screen, R.id.conversation_item_name, title, R.id.conversation_item_decs, invites,
                R.id.conversation_item_times, DateUtil.smartDuration(NotifyMsg.query(app, groupUri).getDate()));
        // The invitation row is found by the group name and a left button that reads "agree".
        View row = awaitRow(screen, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_agree));
        assertEquals(invites, ((TextView) row.findViewById(R.id.group_notification)).getText().toString());
        row.findViewById(R.id.left).performClick();
        awaitRow(screen, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_agreed));
        Host.until("the group joined", () -> Groups.query(app, groupUri) != null);
        // Back returns to the main screen, so the second openInvitations finds the conversation
        // list again.
        screen.onBackPressed();

        Host.switchTo(c);
        // A's engine invites C into the same group; the uri is passed in both places that take it.
        engine().gpInviteMember(a, groupUri, groupUri, c, null);
        // The second wait leaves out the time pair and checks only the row's name and text.
        openInvitations(screen, R.id.conversation_item_name, title, R.id.conversation_item_decs, invites);
        row = awaitRow(screen, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_agree));
        // The right button is the refusal.
        row.findViewById(R.id.right).performClick();
        awaitRow(screen, R.id.group_name, "friends", R.id.left, app.getString(R.string.rt_refused));
        // B joined and C did not: the members as A's engine tells them.
        engine().gpSubInfo(a, groupUri, null);
        GroupSession info = last("group_info_session", a);
        assertEquals(2, info.members.length);
        // Index 1 is this device's first user (B), and the count of two leaves no room for C.
        assertEquals(Host.ME, info.members[1].user);
    }

    /** A tap on the main screen's system message row (its views read these texts), which tells of the invitations. */
    static void openInvitations(Activity screen, Object... idsAndTexts) {
        // Waits until a row with these texts shows before scanning, so the adapter is filled.
        awaitRow(screen, idsAndTexts);
        ListView list = screen.findViewById(R.id.news_list_view);
        // Every row that isSystemNotiConv reports as the system row gets an item click, with an id
        // of 0.
        for (int p = 0; p < list.getAdapter().getCount(); p++) {
            if (MainInterfaceActivity.isSystemNotiConv((MergeConversation) list.getAdapter().getItem(p))) {
                list.performItemClick(null, p, 0);
            }
        }
        // Lets the click open the invitation screen before the caller looks for its rows.
        Host.idle();
    }
}
