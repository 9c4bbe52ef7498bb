/*
 * Drives group creation through GroupPhoneChooser, from typing numbers to the opened group chat.
 * Ann signs in, and two peers are made. The chooser is shown in create-group, multiple-choice
 * mode, and both numbers are typed into its recipients editor. Pressing OK and naming the group
 * "friends" in the input dialog leads the chooser to ask for an OPENCHAT activity. The test then
 * checks the intent's chat type and uri, that each peer's last group event is an INVITED event for
 * that uri and subject, and that launching the intent shows the creation notice.
 */
package com.obvalin.rongtalk.activites;

import static com.obvalin.rongtalk.activites.GroupScreens.last;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.ui.widget.RecipientsEditor;
import com.obvalin.ngcc.ui.widget.SearchLayout;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.GroupEventType;
import com.obvalin.sdk.session.GroupEventSession;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A picks B and C in the phone chooser, names the group, and its chat opens; B and C are invited. */
@RunWith(RobolectricTestRunner.class)
public class GroupCreateTest {
    @Test
    public void aCreatesAGroupWithBAndCAndItsChatOpens() throws Exception {
        Application app = GroupScreens.signedIn("Ann");
        String b = Host.peer("+8613900139001");
        String c = Host.peer("+8613900139002");
        Bundle args = new Bundle();
        args.putBoolean(GroupPhoneChooser.EXTRA_CREATE_GROUP, true);
        args.putInt(PhoneChooserBaseFragment.EXTRA_KEY_CHOOSE_MODE, PhoneChooserBaseFragment.CHOOSE_MODE_MULTIPLE);
        Activity chooser = GroupScreens.present(new GroupPhoneChooser(args));
        RecipientsEditor editor = ((SearchLayout) chooser.findViewById(R.id.search)).getEditText();
        // Each number is appended with a trailing ';' after it.
        editor.append(b + ";");
        editor.append(c + ";");
        chooser.findViewById(R.id.actionbar_ok).performClick();
        // Pressing OK raised the name dialog, which is the latest dialog shown.
        Dialog nameDialog = ShadowDialog.getLatestDialog();
        ((EditText) nameDialog.findViewById(R.id.input_dialog_editor)).setText("friends");
        nameDialog.findViewById(R.id.input_dialog_positive_button).performClick();
        // Creation is asynchronous; peek leaves the intent queued, so getNextStartedActivity below
        // still returns it.
        Host.until("the group chat asked for", () -> shadowOf(chooser).peekNextStartedActivity() != null);

        Intent open = shadowOf(chooser).getNextStartedActivity();
        assertEquals("com.obvalin.rongtalk.OPENCHAT", open.getAction());
        assertEquals(ChatType.GROUP.value(), open.getIntExtra(MessageActivity.ARG_CHAT_TYPE, 0));
        // The new group's uri, as carried by the open-chat intent, is what the invitations are
        // matched against.
        String groupUri = open.getStringExtra(MessageActivity.ARG_NUMBER);
        for (String invited : new String[] {b, c}) {
            // Reads the latest group_event_session broadcast heard for that peer's number.
            GroupEventSession event = last("group_event_session", invited);
            assertEquals(GroupEventType.INVITED.value(), event.eventType);
            assertEquals(groupUri, event.groupUri);
            assertEquals("friends", event.subject);
        }
        // Launching the intent through Host gives the activity showing the chat, whose texts are
        // polled for the created-group notice.
        Activity launcher = Host.launch(open).get();
        Host.until("the group chat", () -> Host.texts(launcher)
                .contains(app.getString(R.string.ucp_successfully_created_group, "friends")));
    }
}
