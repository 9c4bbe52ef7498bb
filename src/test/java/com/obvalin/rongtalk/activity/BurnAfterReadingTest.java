/*
 * The peer sends the signed-in user a text and a voice note, both marked transient, and the test
 * waits until the provider stores each one. It then builds a chat with the peer inside an
 * ActionBarLayout on a bare activity and waits until both rows show the burn label. Each row is
 * opened once: the intent it starts is built into the reader or audio screen by hand, checked, and
 * closed through its burn button. A second tap on either row must start nothing. Leaving the chat
 * must delete both stored messages. count() finds the messages by their "burn-" id prefix.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * A burn-after-reading text and voice note that another user sends reach the chat as burn messages; each opens once
 * in its own screen and is gone once the chat is left.
 */
@RunWith(RobolectricTestRunner.class)
public class BurnAfterReadingTest {
    private static final String PEER = "+8613900139000";

    @Test
    public void burnTextAndVoiceNoteOpenOnceThenGone() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        Host.peer(PEER);
        // The sends below wait until the signed-in user's RCS session is online.
        Host.until("logged in to RCS", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // The peer's chat in burn mode sends them.
        ChatUri me = new ChatUri(ChatType.SINGLE, Host.ME);
        // Both ids share the "burn-" prefix that count() filters on, so only these two messages
        // are counted.
        TextMessageArg text = new TextMessageArg("burn-1", me, "read me once", true);
        text.setIsTransient(true);
        RCSMessageManager.sendMessage(PEER, text, null);
        Host.until("the text stored", () -> count(app) == 1);
        File note = new File(app.getCacheDir(), "note.amr");
        // A 2048-byte file of zeros serves as the voice note's content; the player's media info is
        // set later.
        Files.write(note.toPath(), new byte[2048]);
        FTMessageArg voice = new FTMessageArg("burn-2", me, ContentType.AUDIO, note, 0, false);
        voice.setIsTransient(true);
        RCSMessageManager.sendMessage(PEER, voice, null);
        Host.until("both stored", () -> count(app) == 2);

        // The chat fragment needs a host: a plain activity holds the layout, which is initialised
        // empty, given the chat, shown and resumed, in that order.
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(screen);
        screen.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, PEER);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        MessageActivity chat = new MessageActivity(args);
        layout.addFragmentToStack(chat);
        layout.showLastFragment();
        layout.onResume();
        String burnLabel = app.getString(R.string.rt_rcs_burn_message);
        // A burn message shows this label instead of its content, so two copies of it mean both
        // messages arrived as burn messages.
        Host.until("both shown as burn messages", () -> Collections.frequency(Host.texts(screen), burnLabel) == 2);

        // Row 0 is taken as the text and row 1 as the voice note, the order in which they were
        // sent.
        chat.messageList.getChildAt(0).findViewById(R.id.click_area).performClick();
        // The tap only records the started intent; the shadow hands it back, and the reader is
        // built from it by hand.
        Intent opened = shadowOf(screen).getNextStartedActivity();
        MessageTextActivity reader = Robolectric.buildActivity(MessageTextActivity.class, opened).setup().get();
        assertEquals("read me once", ((TextView) reader.findViewById(R.id.burn_text)).getText().toString());
        reader.findViewById(R.id.burn_button).performClick();

        chat.messageList.getChildAt(1).findViewById(R.id.click_area).performClick();
        opened = shadowOf(screen).getNextStartedActivity();
        // The intent carries the voice note's id, not its file.
        assertEquals("burn-2", opened.getStringExtra(MessageAudioActivity.ARG_MESSAGE_ID));
        // Every data source reports 3000 ms with no preparation delay, so the player can prepare
        // the cached note.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        MessageAudioActivity player = Robolectric.buildActivity(MessageAudioActivity.class, opened).setup().get();
        ImageView icon = player.findViewById(R.id.burn_icon);
        // The icon is tapped again on each poll until its drawable is an AnimationDrawable, so the
        // check does not rely on a single tap.
        Host.until("the note playing", () -> {
            if (!(icon.getDrawable() instanceof AnimationDrawable)) {
                icon.performClick();
            }
            return icon.getDrawable() instanceof AnimationDrawable;
        });
        // No toast was shown while the note started playing.
        assertNull(ShadowToast.getLatestToast());
        player.findViewById(R.id.burn_button).performClick();

        // Opened once: a second tap opens neither again.
        chat.messageList.getChildAt(0).findViewById(R.id.click_area).performClick();
        chat.messageList.getChildAt(1).findViewById(R.id.click_area).performClick();
        // Each earlier intent was taken by getNextStartedActivity, so null here means neither
        // second tap started a screen.
        assertNull(shadowOf(screen).getNextStartedActivity());
        // Pausing and removing the fragments leaves the chat; the stored rows must then drop to
        // zero.
        layout.onPause();
        layout.removeAllFragments();
        Host.until("both deleted", () -> count(app) == 0);
    }

    /**
     * Counts the chat rows whose IMDN_ID starts with "burn-", so the message ids double as the
     * query key.
     */
    private static int count(Application app) {
        try (Cursor cursor = app.getContentResolver().query(Urcs.ChatInfo.CONTENT_URI, null, "IMDN_ID LIKE ?",
                new String[] {"burn-%"}, null)) {
            return cursor.getCount();
        }
    }
}
