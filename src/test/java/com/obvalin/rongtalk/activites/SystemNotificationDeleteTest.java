/*
 * Signs one user in, then has peer a create two groups: one invites the signed-in user, and one,
 * after the device switches to C, invites C. After each group it waits until the notification
 * provider holds exactly one row for that owner. It then opens the system-message conversation and
 * works the title menu and its popup to delete C's notifications in a batch, confirming the
 * dialog. notifications() counts rows straight from the provider by owner, so the end checks do
 * not depend on what the list shows.
 */
package com.obvalin.rongtalk.activites;

import static com.obvalin.rongtalk.activites.GroupScreens.awaitRow;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.sdk.dapi.GroupManager;
import com.quavora.ucp.NotifyMsgContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** System notifications deleted all at once, by their menu's batch delete and select all. */
@RunWith(RobolectricTestRunner.class)
public class SystemNotificationDeleteTest {
    /** C, signed in after B on the same device, deletes all his notifications: B's invitation stays. */
    @Test
    public void cDeletingAllHisNotificationsKeepsBs() throws Exception {
        Application app = GroupScreens.signedIn("Bob");
        String a = Host.peer("+8613900139001");
        String c = Host.peer("+8613900139002");
        GroupManager.createGroup(a, new String[] {Host.ME}, "friends", null);
        // The count is per owner, so this wait sees only the signed-in user's invitation, not C's.
        Host.until("B's invitation stored", () -> notifications(app, Host.ME) == 1);
        Host.switchTo(c);
        GroupManager.createGroup(a, new String[] {c}, "others", null);
        Host.until("C's invitation stored", () -> notifications(app, c) == 1);
        Activity screen = GroupScreens.launcher;
        GroupInvitationTest.openInvitations(screen, R.id.conversation_item_name, app.getString(R.string.rt_system_message));
        awaitRow(screen, R.id.group_name, "others");
        // The views below are reached by fixed indexes into the list's parent: the first child's
        // third child is the menu, and the child at index 3 is tapped after the menu is used
        // twice.
        ViewGroup content = (ViewGroup) GroupScreens.find(screen.getWindow().getDecorView(), ListView.class, false).getParent();
        View menu = ((ViewGroup) content.getChildAt(0)).getChildAt(2);
        menu.performClick();
        // The popup's item at position 1 is clicked with no row view; the second menu tap and the
        // child at index 3 follow in this order before the confirm dialog appears.
        Host.find(shadowOf(app).getLatestPopupWindow().getContentView(), ListView.class).performItemClick(null, 1, 0);
        menu.performClick();
        content.getChildAt(3).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.confirm_dialog_positive_button).performClick();
        // Waiting for C's count to reach 0 means the assertion below runs only after the deletion
        // has finished; one row left for the signed-in user shows the delete took only C's.
        Host.until("C's invitation deleted", () -> notifications(app, c) == 0);
        assertEquals(1, notifications(app, Host.ME));
    }

    /**
     * Counts the provider's rows whose OWNER column equals owner; try-with-resources closes the
     * cursor on both return and exception.
     */
    private static int notifications(Application app, String owner) {
        try (Cursor cursor = app.getContentResolver().query(NotifyMsgContentProvider.CONTENT_URI, null, "OWNER=?",
                new String[] {owner}, null)) {
            return cursor.getCount();
        }
    }
}
