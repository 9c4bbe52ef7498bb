package com.obvalin.rongtalk.controller;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.ui.adapters.GroupListAdapter;
import com.obvalin.sdk.session.GroupMemberInfo;
import com.obvalin.sdk.session.GroupSession;
import com.quavora.ucp.GroupMemberContentProvider;
import com.quavora.ucp.GroupsContentProvider;
import com.quavora.ucp.data.Groups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import rx.functions.Action1;

/** "My groups": the user's groups with their member counts, reloaded when a group changes. */
@RunWith(RobolectricTestRunner.class)
public class GroupControllerTest {
    private static final String OWNER = "+8613900000000";
    private final Context context = RuntimeEnvironment.getApplication();
    private final List<List<GroupController.Group>> delivered = new ArrayList<>();

    @Test
    public void myGroupsListsTheGroupAndFollowsItsMembers() throws Exception {
        GroupSession session = session("+8613800000005", "+8613800000006");
        Groups.createOrUpdateGroup(context, session, OWNER);

        GroupController controller = new GroupController(context);
        context.getContentResolver().registerContentObserver(GroupsContentProvider.CONTENT_URI, true, controller);
        context.getContentResolver().registerContentObserver(GroupMemberContentProvider.CONTENT_URI, true, controller);
        controller.subscribe(new Action1<List<GroupController.Group>>() {
            @Override
            public void call(List<GroupController.Group> groups) {
                delivered.add(groups);
            }
        });
        controller.updateData();
        List<GroupController.Group> groups = await(1);
        int position = indexOfTeam(groups);

        GroupListAdapter adapter = new GroupListAdapter(context);
        adapter.updateData(groups);
        TextView name = (TextView) adapter.getView(position, null, new FrameLayout(context))
                .findViewById(R.id.group_item_name);
        assertEquals(context.getString(R.string.rt_group_name, "Team", 2), name.getText().toString());

        Groups.createOrUpdateGroup(context, session("+8613800000005", "+8613800000006", "+8613800000007"), OWNER);
        List<GroupController.Group> last = null;
        for (int i = 0; i < 100 && (last == null || last.get(indexOfTeam(last)).getCount() != 3); i++) {
            last = await(delivered.size() + 1);
        }
        assertEquals(3, last.get(indexOfTeam(last)).getCount());
    }

    /** Fails the test when the list lacks the group. */
    private static int indexOfTeam(List<GroupController.Group> groups) {
        for (int i = 0; i < groups.size(); i++) {
            if ("sip:team@group.example".equals(groups.get(i).getUri())) {
                return i;
            }
        }
        throw new AssertionError("no group sip:team@group.example in " + groups.size());
    }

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

    /** The lists are read on an io thread and handed over on the main looper. */
    private List<GroupController.Group> await(int count) throws InterruptedException {
        for (int i = 0; i < 200 && delivered.size() < count; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return delivered.get(delivered.size() - 1);
    }
}
