/*
 * Searches for "zh" on three SearchDetailActivity pages: contacts, groups and RCS messages. A
 * contact, a group and a text that should match are seeded first. Contacts go through a real
 * ContactsProvider, and the group and the message are written through the app's data helpers under
 * one owner. The test waits until the contacts cache matches "zh" before searching. The host
 * ActionBarLayout gets a delegate that lets every fragment be shown, and results then opens each
 * page in turn and collects what its list holds.
 */
package com.obvalin.rongtalk.activites;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Looper;
import android.provider.ContactsContract;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.providers.contacts.ContactsProvider;
import com.jalvezo.rongxin.Host;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.search.SearchResult;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.session.GroupMemberInfo;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.session.TextMessageSession;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Groups;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** Search "zh": the contacts page finds a contact by pinyin, the groups page a group by name, the RCS page a message by its text. */
@RunWith(RobolectricTestRunner.class)
public class SearchDetailActivityTest {
    /**
     * The account the group and the message are stored under, so that they belong to the same
     * user.
     */
    private static final String OWNER = "+8613900000000";

    /** The contacts cache is a process-wide singleton: each test class starts it on its own provider. */
    @Before
    @After
    public void forgetContacts() throws Exception {
        // Reflection sets the static instance field to null. Doing this both before and after the
        // test means neither this test nor the next one gets a cache that was built on another
        // provider.
        Field instance = ContactsDataGlobal.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    @Test
    public void zhFindsAContactAGroupAndAMessage() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        Context context = activity.getApplicationContext();
        // Registered before any contact is added, so that the contact is written into this
        // provider.
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // The pinyin of 张三 starts with "zh", which is how the contacts page is expected to find it
        // from a Latin query.
        Host.addPhone(1, "张三", "13812345678");
        GroupSession group = new GroupSession();
        group.groupUri = "sip:zh@group.example";
        group.subject = "zh friends";
        group.state = 1;
        GroupMemberInfo member = new GroupMemberInfo();
        member.user = "+8613800000005";
        member.role = GroupMemberInfo.ROLE_CHAIRMAN;
        member.status = GroupMemberInfo.STATUS_CONNECTED;
        // A group with one connected chairman member, enough for the group to be stored and
        // listed.
        group.members = new GroupMemberInfo[] {member};
        Groups.createOrUpdateGroup(context, group, OWNER);
        TextMessageSession text = new TextMessageSession();
        text.from = "+8613800000006";
        text.to = OWNER;
        text.chatType = ChatType.SINGLE.value();
        text.imdnId = "m1";
        text.content = "meet at the zh office";
        text.sendTime = 1700000000;
        // The session is turned into a ChatInfo, given the owner and the RCSIP type, and inserted
        // through the resolver, which is where the RCS search page reads it.
        ChatInfo chatInfo = MessageHelper.fromTextMessageSession(text);
        chatInfo.setOwner(OWNER);
        chatInfo.setMessageType(MessageType.RCSIP);
        MessageHelper.insertMessage(context.getContentResolver(), chatInfo);
        // The cache fills asynchronously. The loop polls up to 200 times at 20ms, about four
        // seconds, and idles the main looper each time so posted work runs.
        for (int i = 0; i < 200 && ContactsDataGlobal.instance().getMatchedContacts("zh").isEmpty(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }

        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        // Every need method returns true, so present, add and close go ahead; onPreIme returns
        // false and leaves the key to normal handling.
        layout.setDelegate(new ActionBarLayout.ActionBarLayoutDelegate() {
            public boolean onPreIme() { return false; }
            public boolean needPresentFragment(BaseFragment f, boolean removeLast, boolean force, ActionBarLayout l) { return true; }
            public boolean needAddFragmentToStack(BaseFragment f, ActionBarLayout l) { return true; }
            public boolean needCloseLastFragment(ActionBarLayout l) { return true; }
            public void onRebuildAllFragments(ActionBarLayout l) { }
        });
        layout.onResume();

        // Page indices: 0 is contacts, 1 is groups, 2 is RCS messages, each checked for its own
        // seeded entry.
        assertTrue(results(layout, 0).contains("张三"));
        assertTrue(results(layout, 1).contains("zh friends"));
        assertTrue(results(layout, 2).contains("meet at the zh office"));
    }

    /** Opens the search page of the given index with "zh" and returns its rows' titles and contents. */
    private static List<String> results(ActionBarLayout layout, int index) throws InterruptedException {
        Bundle args = new Bundle();
        args.putInt(SearchDetailActivity.KEY_INDEX, index);
        args.putString(SearchDetailActivity.KEY_SEARCH, "zh");
        // Each call presents a new page on the same layout, with the index and the query passed as
        // arguments.
        layout.presentFragment(new SearchDetailActivity(args));
        ListView list = (ListView) layout.findViewById(com.jalvezo.rongxin.R.id.list);
        List<String> found = new ArrayList<String>();
        // Polls up to 200 times at 10ms. Every row is collected in a single pass, so the loop ends
        // on the first pass that finds the adapter non-empty. If no rows come in time, the empty
        // list makes the caller's assertion fail.
        for (int i = 0; i < 200 && found.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
            ListAdapter adapter = list.getAdapter();
            for (int p = 0; p < adapter.getCount(); p++) {
                SearchResult result = (SearchResult) adapter.getItem(p);
                found.add(result.title);
                // String.valueOf renders content as text whatever its type.
                found.add(String.valueOf(result.content));
            }
        }
        return found;
    }
}
