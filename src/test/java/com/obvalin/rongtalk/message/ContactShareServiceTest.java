/*
 * Drives the app end to end: it starts the host, signs up the local user and a peer, and waits for
 * RCS login. It then opens the single chat with the peer so that the peer's status becomes online,
 * inserts two contact data rows under one lookup key, and starts ContactShareService for that key.
 * A receiver registered before the share collects the file sessions broadcast for the peer. The
 * test checks that the first session is a vCard and that the success toast appears. Order matters:
 * the receiver and the contact rows must both exist before the service starts.
 */
package com.obvalin.rongtalk.message;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.quavora.ucp.data.OppsiteStatus;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.session.FTMessageSession;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

/** A phone contact shared as a card to another user reaches him as a vCard message. */
@RunWith(RobolectricTestRunner.class)
public class ContactShareServiceTest {

    @Test
    public void sharedContactReachesThePeerAsACard() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        String peer = Host.peer("+8613900139000");
        // Polls until LoginState reports online, since every later step assumes the RCS login has
        // finished.
        Host.until("logged in to RCS", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // Filled only by the receiver below and never cleared; the test reads only its first
        // entry.
        final List<FTMessageSession> cards = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only file sessions for this peer, so broadcasts meant for other users
                // cannot end the wait.
                if (Host.forPeer(intent, peer)) {
                    cards.add(BroadcastActions.getSession(intent));
                }
            }
        }, new IntentFilter("com.jalvezo.sdk.rongxin.broadcast.message_file_session"), Context.RECEIVER_NOT_EXPORTED);
        // The user shares from the chat with him, whose capability exchange has found him online.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        // A bare Activity hosts an ActionBarLayout so that MessageActivity, a BaseFragment, can be
        // pushed onto its stack and shown.
        ActionBarLayout layout = new ActionBarLayout(screen);
        screen.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        Bundle args = new Bundle();
        // The chat arguments name the peer and a single chat, matching the ChatType and number
        // later passed to the share intent.
        args.putString(MessageActivity.ARG_NUMBER, peer);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        layout.addFragmentToStack(new MessageActivity(args));
        layout.showLastFragment();
        layout.onResume();
        // WorkingConversation.oppositeStatus is shared static state; waiting on it makes the share
        // start only once the peer is known to be online.
        Host.until("the peer online", () -> WorkingConversation.oppositeStatus == OppsiteStatus.ONLINE);
        // Both rows carry lookup key key1, the same key the share intent names, so the service
        // builds one card from the name and the number.
        addContactData(app, StructuredName.CONTENT_ITEM_TYPE, "张三");
        addContactData(app, Phone.CONTENT_ITEM_TYPE, "13812345678");

        // The intent carries the peer, the chat type and the lookup key; the service reads the
        // contact rows inserted above.
        app.startService(ContactShareService.createShareContactIntent(app, peer, ChatType.SINGLE, "key1"));
        Host.until("the card at the peer", () -> !cards.isEmpty());

        assertEquals(ContentType.VCARD.value(), cards.get(0).contentType);
        // The toast is awaited separately because it may appear after the card has reached the
        // peer.
        Host.until("the toast", () -> ShadowToast.getLatestToast() != null);
        assertEquals(app.getString(R.string.rt_share_contact_success), ShadowToast.getTextOfLatestToast());
    }

    /**
     * Inserts one ContactsContract.Data row for contact 1 under lookup key key1, with the given
     * MIME type and DATA1 value. DATA2 is set to Phone.TYPE_MOBILE on every row, the name row
     * included.
     */
    private static void addContactData(Context context, String mimetype, String data1) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Data.CONTACT_ID, 1);
        values.put(ContactsContract.Data.LOOKUP_KEY, "key1");
        values.put(ContactsContract.Data.DISPLAY_NAME, "张三");
        values.put(ContactsContract.Data.MIMETYPE, mimetype);
        values.put(ContactsContract.Data.DATA1, data1);
        values.put(ContactsContract.Data.DATA2, Phone.TYPE_MOBILE);
        context.getContentResolver().insert(ContactsContract.Data.CONTENT_URI, values);
    }
}
