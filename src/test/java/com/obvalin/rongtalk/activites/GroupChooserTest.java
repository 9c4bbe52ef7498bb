/*
 * Checks that choosing an existing group in GroupChooserActivity finishes the chooser with that
 * group's uri. A group with one connected chairman is stored through Groups.createOrUpdateGroup
 * for the owner "+8613900000000". The activity is then started, and its list is polled until the
 * group's row appears. Clicking that row must set RESULT_OK and a ChooseResult whose numbers are
 * exactly the group's uri.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;

import com.obvalin.rongtalk.activity.GroupChooserActivity;
import com.obvalin.rongtalk.controller.GroupController;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.sdk.session.GroupMemberInfo;
import com.obvalin.sdk.session.GroupSession;
import com.quavora.ucp.data.Groups;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;

/** "Existing group" in the phone chooser: tapping one of the user's groups answers with the group's uri. */
@RunWith(RobolectricTestRunner.class)
public class GroupChooserTest {

    @Test
    public void tappingAGroupAnswersWithItsUri() throws Exception {
        GroupSession group = new GroupSession();
        group.groupUri = "sip:chosen@group.example";
        group.subject = "Chosen";
        group.state = 1;
        GroupMemberInfo member = new GroupMemberInfo();
        member.user = "+8613800000005";
        member.role = GroupMemberInfo.ROLE_CHAIRMAN;
        member.status = GroupMemberInfo.STATUS_CONNECTED;
        group.members = new GroupMemberInfo[] {member};
        // The third argument is the number the group is stored under.
        Groups.createOrUpdateGroup(RuntimeEnvironment.getApplication(), group, "+8613900000000");

        GroupChooserActivity activity = Robolectric.buildActivity(GroupChooserActivity.class).setup().get();
        ListView list = (ListView) activity.findViewById(android.R.id.list);
        int position = -1;
        // The list fills asynchronously, so each round sleeps 10 ms and drains the main looper,
        // for up to 200 rounds. It then scans every row for the uri and stops once a position is
        // found.
        for (int i = 0; i < 200 && position < 0; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            for (int p = 0; p < list.getAdapter().getCount(); p++) {
                if ("sip:chosen@group.example".equals(((GroupController.Group) list.getAdapter().getItem(p)).getUri())) {
                    position = p;
                }
            }
        }
        // No row view is passed, and the position doubles as the row id.
        list.performItemClick(null, position, position);

        ShadowActivity shadow = shadowOf(activity);
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        Intent result = shadow.getResultIntent();
        // The chosen set travels as a parcelable extra under RESULT_KEY_RESULT_SET.
        ChooseResult chosen = result.getParcelableExtra(GroupChooserActivity.RESULT_KEY_RESULT_SET);
        assertEquals(Arrays.asList("sip:chosen@group.example"), chosen.getNumbers());
    }
}
