/*
 * Sets the signed-in number and builds the chat fragment for a single chat with PEER inside an
 * ActionBarLayout on a bare activity. It types text, adds the emoji panel's first cell and sends,
 * then polls the provider until one more row to PEER exists. The newest row by _id must hold the
 * text with the emoji, the text type, both numbers and the single chat type, and the box must be
 * cleared. A whitespace-only send must then show the please-input toast and store nothing. The
 * main looper is driven by hand: idle() drains it, and idleFor alternates that with short real
 * sleeps so work on other threads can post back.
 */
package com.obvalin.rongtalk.activity;

import static com.jalvezo.rongxin.Host.find;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.ui.component.EmojiPanel;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.provider.Urcs;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

import java.util.ArrayList;

/**
 * The chat screen's input bar as MessageActivity uses it: typed text with an emoji from the emoji
 * panel goes out as one outgoing text message to the chat's number; an empty box sends nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class ChatInputTest {
    private static final String ME = "+8613800138000";
    private static final String PEER = "+8613900139000";

    @Test
    public void typedTextWithAnEmojiIsSentAndAnEmptyBoxIsNot() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        LoginState.setNumber(ME);
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, PEER);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        MessageActivity chat = new MessageActivity(args);
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(activity);
        activity.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        layout.addFragmentToStack(chat);
        layout.showLastFragment();
        layout.onResume();
        idle();

        EditText box = chat.editPanel.getMessageEdit();
        box.setText("hello ");
        // The cursor goes to the end, so the emoji is added after "hello " rather than before it.
        box.setSelection(box.length());
        // The emoji button is the bar's first icon shown.
        find(chat.editPanel, ImageView.class).performClick();
        idle();
        GridView emojiGrid = find(chat.editPanel, EmojiPanel.class).findViewById(R.id.grid_view);
        // A page's 20 emoji all have a cell, beside the empty anchor cell.
        assertEquals(21, emojiGrid.getAdapter().getCount());
        emojiGrid.performItemClick(null, 0, 0);
        Button send = find(chat.editPanel, Button.class);
        // Counting the rows already stored for PEER lets the checks below ignore earlier messages.
        int before = count(app);
        send.performClick();
        // The returned cursor is left open for reading the row and is closed right after the
        // entity is built.
        Cursor sent = waitForMessages(app, before + 1);
        // Rows are sorted by _id ascending, so the last one is the newest message.
        sent.moveToLast();
        ChatInfo info = ChatInfo.readEntity(sent);
        sent.close();
        // The expected text is "hello " followed by the emoji of cell 0, written as a surrogate
        // pair.
        assertEquals("hello \uD83D\uDE04", info.getContent());
        assertEquals(ContentType.TEXT, info.getContentType());
        assertEquals(PEER, info.getMsgTo());
        assertEquals(ME, info.getMsgFrom());
        assertEquals(ChatType.SINGLE, info.getChatType());
        assertEquals("", box.getText().toString());

        box.setText("  ");
        send.performClick();
        // Half a second of polling gives a send time to happen, so the unchanged count below shows
        // none did.
        idleFor(500);
        assertEquals(app.getString(R.string.rt_chat_please_input_content), ShadowToast.getTextOfLatestToast());
        assertEquals(before + 1, count(app));
        // The screen's observers are static; closing it lets later tests start clean.
        layout.onPause();
        layout.removeAllFragments();
    }

    /**
     * Rows whose MsgTo column is PEER, in _id order; the caller must close the cursor.
     */
    private static Cursor messages(Application app) {
        return app.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null,
                ChatInfoDao.Properties.MsgTo.columnName + "=?", new String[]{PEER}, "_id");
    }

    private static int count(Application app) {
        Cursor cursor = messages(app);
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    /**
     * Polls at most 100 times with 50 ms of idleFor each, about five seconds in all. It returns
     * the first cursor that holds at least count rows, still open for the caller, and closes each
     * cursor that falls short.
     */
    private static Cursor waitForMessages(Application app, int count) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idleFor(50);
            Cursor cursor = messages(app);
            if (cursor.getCount() >= count) {
                return cursor;
            }
            cursor.close();
        }
        throw new AssertionError("no message stored");
    }

    /**
     * For 500 ms this runs 50 rounds of a main-looper drain and a 10 ms real sleep, then one final
     * drain; ms of 0 still drains once.
     */
    private static void idleFor(long ms) throws InterruptedException {
        for (long t = 0; t < ms; t += 10) {
            idle();
            Thread.sleep(10);
        }
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
