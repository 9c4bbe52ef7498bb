/*
 * Before each test, starts the app signed up as Host.ME and registers B as a peer, while C stays a
 * plain number. It records the text sessions that other users receive in peersGot, launches the
 * launcher, and takes its ActionBarLayout as the content view's first child. The helpers then
 * drive the main conversation list, the list dialogs and the chat fragment on top of that layout's
 * stack. until() and idleFor() move the main looper's clock on, so the app's delayed work comes
 * due between polls. Rows are matched by national number, so a number with or without its country
 * prefix finds the same row.
 */
package com.obvalin.rongtalk.activity;

import static com.jalvezo.rongxin.Host.find;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.android.common.widget.dialog.ListDialog;
import com.android.mms.data.MergeConversation;
import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.ui.widget.SearchLayout;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.activites.RongtalkLaunchActivity;
import com.obvalin.rongtalk.controller.ConversationController;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.session.TextMessageSession;
import com.obvalin.sdk.utils.NgccTextUtils;

import org.junit.Before;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * Set-up and steps of the conversation tests: the app is one user's device (Host.ME), signed up and started; the
 * other users (B, C) are on the same engine stand-in and act through the SDK, as their own devices would. The
 * launcher keeps its screens in a static stack, so each test is a class of its own (each class runs in its own JVM).
 */
public abstract class ChatTestBase {
    /**
     * b comes from Host.peer; c is only a number and is not registered as a peer here.
     */
    String b;
    String c;
    ActivityController<RongtalkLaunchActivity> launcher;

    Application app;
    RongtalkLaunchActivity screen;
    ActionBarLayout layout;
    /** What the other users' devices got from the engine. */
    final List<TextMessageSession> peersGot = new ArrayList<>();
    /**
     * peerSends pre-increments this counter, so the first message id is "1", the next "2", and so
     * on.
     */
    int sent;

    @Before
    public void startSignedUp() throws Exception {
        app = Host.start();
        Host.signedUp(Host.ME, "Me");
        b = Host.peer("+8613900139000");
        c = "+8613700137000";
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Broadcasts whose owner starts with "138" are skipped; every other owner's
                // session is appended in arrival order, and peerGets reads from the end.
                if (!BroadcastActions.getOwner(intent).startsWith("138")) {
                    peersGot.add(BroadcastActions.<TextMessageSession>getSession(intent));
                }
            }
        }, new IntentFilter("com.jalvezo.sdk.rongxin.broadcast.message_text_session"), Context.RECEIVER_NOT_EXPORTED);
        launcher = Host.launch(null);
        screen = launcher.get();
        // The layout is taken to be the content view's first child; top() reads the fragment stack
        // from it.
        layout = (ActionBarLayout) ((ViewGroup) screen.findViewById(android.R.id.content)).getChildAt(0);
    }

    void longPressRow(String number) {
        ListView list = screen.findViewById(R.id.news_list_view);
        // The row index is shifted by the header count to give the list position, and the listener
        // is called directly with no row view.
        list.getOnItemLongClickListener().onItemLongClick(list, null, row(number) + list.getHeaderViewsCount(), 0);
        Host.idle();
    }

    void longPressMessage(String text) {
        // Waits for the text to show instead of failing when the message has not yet been drawn.
        until(text + " shown", () -> messageRow(text) != null);
        messageRow(text).performLongClick();
        Host.idle();
    }

    View messageRow(String text) {
        // Only the chat list's current children are scanned, so a message scrolled out of view
        // gives null.
        ListView list = ((MessageActivity) top()).messageList;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (text.equals(textOf(list.getChildAt(i)))) {
                return list.getChildAt(i);
            }
        }
        return null;
    }

    static String textOf(View view) {
        View content = view.findViewById(R.id.chat_content);
        // Null when the row has no chat_content view or that view is not a TextView.
        return content instanceof TextView ? ((TextView) content).getText().toString() : null;
    }

    /** Picks the item of the list dialog that shows. */
    void choose(String title) {
        ListView items = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_list);
        for (int i = 0; i < items.getCount(); i++) {
            // Matches on the dialog item's title; an AssertionError naming the title is thrown
            // when no item has it.
            if (title.equals(((ListDialog.Item) items.getItemAtPosition(i)).getTitle())) {
                items.performItemClick(null, i, 0);
                Host.idle();
                return;
            }
        }
        throw new AssertionError("no " + title);
    }

    void open(String number) {
        ListView list = screen.findViewById(R.id.news_list_view);
        list.performItemClick(null, row(number) + list.getHeaderViewsCount(), 0);
        // Half a second of clock time lets the chat open and load.
        idleFor(500);
    }

    /** A new chat with the number, from the main screen's new-chat button and the phone chooser. */
    MessageActivity newChat(String number) {
        screen.findViewById(R.id.title_news).performClick();
        Host.idle();
        ((SearchLayout) screen.findViewById(R.id.search)).getEditText().setText(NgccTextUtils.getNationalNumber(number));
        screen.findViewById(R.id.actionbar_ok).performClick();
        idleFor(500);
        // The chat opened by OK is assumed to be on top of the stack.
        return (MessageActivity) top();
    }

    void send(MessageActivity chat, String text) {
        chat.editPanel.getMessageEdit().setText(text);
        find(chat.editPanel, Button.class).performClick();
        Host.idle();
    }

    TextMessageSession peerGets(String content) {
        // Only the newest received session is compared, so an older one with the same content does
        // not end the wait.
        until(content, () -> !peersGot.isEmpty() && content.equals(peersGot.get(peersGot.size() - 1).content));
        return peersGot.get(peersGot.size() - 1);
    }

    /** The V3 server numbers its messages; the chat orders V3 messages by that number. */
    void peerSends(String peer, String text) throws Exception {
        // ++sent gives each message the next id, 1, 2, 3 and so on, so the chat orders them in
        // call order.
        RCSMessageManager.sendMessage(LoginState.getOwnerV3(peer), new TextMessageArg(String.valueOf(++sent), new ChatUri(
                ChatType.SINGLE, Host.ME), text, true), null);
        Host.idle();
    }

    BaseFragment top() {
        return layout.fragmentsStack.get(layout.fragmentsStack.size() - 1);
    }

    /** Whether the main screen shows a row of the number. */
    boolean listed(String number) {
        View list = screen.findViewById(R.id.news_list_view);
        // A missing or hidden list counts as not listed, even when its adapter still holds the
        // row.
        return list != null && list.isShown() && row(number) >= 0;
    }

    /** The main screen's row of the number, -1 when there is none. */
    int row(String number) {
        ListView list = screen.findViewById(R.id.news_list_view);
        // A missing list or adapter ends the loop at once, so -1 is returned.
        for (int i = 0; list != null && list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            MergeConversation conversation = (MergeConversation) list.getAdapter().getItem(i);
            if (NgccTextUtils.getNationalNumber(number).equals(
                    NgccTextUtils.getNationalNumber(ConversationController.getNumber(conversation)))) {
                return i;
            }
        }
        return -1;
    }

    MergeConversation conversation(String number) {
        ListView list = screen.findViewById(R.id.news_list_view);
        return (MergeConversation) list.getAdapter().getItem(row(number));
    }

    /** Host.until with the clock going on, as the app's delayed reloads need. */
    void until(String what, BooleanSupplier done) {
        try {
            // Each poll first moves the clock on by 50 ms, then checks; a timeout message gets the
            // texts on screen appended.
            Host.until(what, () -> {
                idleFor(50);
                return done.getAsBoolean();
            });
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + "; the screen shows " + Host.texts(screen));
        }
    }

    static void idleFor(long ms) {
        // Advances the paused main looper's clock by ms and runs what falls due, then Host.idle
        // runs what is still pending.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
        Host.idle();
    }
}
