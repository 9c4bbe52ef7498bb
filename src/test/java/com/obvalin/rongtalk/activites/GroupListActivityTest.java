/*
 * Checks that the "My groups" list shows a group with its member count and follows a change in its
 * members. A "Team" group with two members is stored, and the login state is set to offline.
 * GroupListActivity is then hosted in an ActionBarLayout. awaitTeamRow polls the list until Team's
 * row shows the expected count. The test re-stores the same group with three members and waits for
 * the count to become 3. goOffline resets the shared login state afterwards.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.controller.GroupController;
import com.obvalin.sdk.session.GroupMemberInfo;
import com.obvalin.sdk.session.GroupSession;
import com.quavora.ucp.data.Groups;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

/** "My groups" lists the user's groups with their member counts and follows changes to their members. */
@RunWith(RobolectricTestRunner.class)
public class GroupListActivityTest {
    /**
     * The number the groups are stored under.
     */
    private static final String OWNER = "+8613900000000";

    @After
    public void goOffline() {
        // LoginState is process-wide, so it is put back to NO_LOGIN after the test.
        LoginState.setOnlineState(LoginState.NO_LOGIN);
    }

    @Test
    public void myGroupsListTheGroupAndFollowItsMembers() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        Groups.createOrUpdateGroup(context, session("+8613800000005", "+8613800000006"), OWNER);
        LoginState.setOnlineState(LoginState.OFF_LINE);

        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        // This delegate lets fragments be presented and stacked, but refuses to close the last
        // one.
        layout.setDelegate(new ActionBarLayout.ActionBarLayoutDelegate() {
            public boolean onPreIme() { return false; }
            public boolean needPresentFragment(BaseFragment f, boolean removeLast, boolean force, ActionBarLayout l) { return true; }
            public boolean needAddFragmentToStack(BaseFragment f, ActionBarLayout l) { return true; }
            public boolean needCloseLastFragment(ActionBarLayout l) { return false; }
            public void onRebuildAllFragments(ActionBarLayout l) { }
        });
        // The fragment must be on the stack before showLastFragment; onResume then runs its resume
        // path.
        layout.addFragmentToStack(new GroupListActivity());
        layout.showLastFragment();
        layout.onResume();
        ListView list = (ListView) activity.findViewById(android.R.id.list);

        // The row text is rt_group_name formatted with the subject and the member count.
        assertEquals(context.getString(R.string.rt_group_name, "Team", 2), awaitTeamRow(list, 2));
        // Same uri as before, so this updates Team rather than adding a group.
        Groups.createOrUpdateGroup(context, session("+8613800000005", "+8613800000006", "+8613800000007"), OWNER);
        assertEquals(context.getString(R.string.rt_group_name, "Team", 3), awaitTeamRow(list, 3));
    }

    /**
     * Builds Team with the given numbers, with display names "m0", "m1", and so on; the first
     * member is chairman, the rest are participants, and all are connected.
     */
    private static GroupSession session(String... members) {
        GroupSession session = new GroupSession();
        session.groupUri = "sip:team@group.example";
        session.subject = "Team";
        session.state = 1;
        session.members = new GroupMemberInfo[members.length];
        for (int i = 0; i < members.length; i++) {
            GroupMemberInfo info = new GroupMemberInfo();
            info.user = members[i];
            info.displayName = "m" + i;
            info.role = i == 0 ? GroupMemberInfo.ROLE_CHAIRMAN : GroupMemberInfo.ROLE_PARTICIPANT;
            info.status = GroupMemberInfo.STATUS_CONNECTED;
            session.members[i] = info;
        }
        return session;
    }

    /** The groups are read on an io thread and handed to the list on the main looper; returns the Team row's text. */
    private static String awaitTeamRow(ListView list, int count) throws InterruptedException {
        // Holds the last text rendered for Team even when its count is not yet the wanted one. On
        // timeout the assertion then shows what was there, or null if the row never appeared.
        String text = null;
        // Up to 200 rounds, each sleeping 10 ms and draining the main looper.
        for (int i = 0; i < 200; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter adapter = list.getAdapter();
            for (int p = 0; p < adapter.getCount(); p++) {
                GroupController.Group group = (GroupController.Group) adapter.getItem(p);
                if ("sip:team@group.example".equals(group.getUri())) {
                    // Passing a null convertView renders a fresh row from the adapter's current
                    // data.
                    text = ((TextView) adapter.getView(p, null, list).findViewById(R.id.group_item_name)).getText().toString();
                    if (group.getCount() == count) {
                        return text;
                    }
                }
            }
        }
        return text;
    }
}
