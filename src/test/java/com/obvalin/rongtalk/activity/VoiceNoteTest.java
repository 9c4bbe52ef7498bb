/*
 * Signs up, brings a peer online over RCS and records a voice note by holding the chat's voice
 * button for three seconds of looper time. A receiver on the file-session broadcast collects what
 * reaches PEER and gives every other note with a file a 3000 ms length. The peer then sends two
 * notes back through RCSMessageManager, the chat is reopened, and each of the three rows is
 * clicked to play it. openChat, touch and find supply the screen, the touch events and the view
 * lookup that the test body chains together.
 */
package com.obvalin.rongtalk.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.jalvezo.rongxin.Host;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.rongtalk.message.RcsMessageListItem;
import com.obvalin.rongtalk.message.WorkingConversation;
import com.obvalin.rongtalk.ui.component.EditPanel;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.ChatUri;
import com.obvalin.sdk.args.FTMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.ContentType;
import com.obvalin.sdk.session.FTMessageSession;
import com.quavora.ucp.data.OppsiteStatus;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.telegram.ui.ActionBar.ActionBarLayout;
import org.telegram.ui.ActionBar.BaseFragment;

/**
 * A voice note held on the chat's voice button goes to the other user as audio, and its row plays it; the notes that
 * the other user sends back show their lengths in their rows and play too.
 */
@RunWith(RobolectricTestRunner.class)
public class VoiceNoteTest {
    /**
     * Used in this +86 form both to open the chat and to tell which broadcasts reach the peer.
     */
    private static final String PEER = "+8613900139000";

    @Test
    public void recordedVoiceNoteIsSentAndReceivedOnesPlay() throws Exception {
        Application app = Host.start();
        Host.signedUp(Host.ME, "Me");
        Host.peer(PEER);
        Host.until("logged in to RCS", () -> LoginState.getOnlineState() == LoginState.ON_LINE);
        // Filled by the receiver below. Its first entry is the note that arrived at the peer.
        List<FTMessageSession> received = new ArrayList<>();
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                FTMessageSession session = BroadcastActions.getSession(intent);
                // Sessions for the peer are kept. Every other session with a file gets duration
                // metadata for its path, which is why only the received notes' rows can later show
                // a length.
                if (Host.forPeer(intent, PEER)) {
                    received.add(session);
                } else if (session.filePath != null) {
                    // This device's media framework reads the length of each note the engine hands over.
                    ShadowMediaMetadataRetriever.addMetadata(session.filePath,
                            MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
                }
            }
        }, new IntentFilter("com.jalvezo.sdk.rongxin.broadcast.message_file_session"), Context.RECEIVER_NOT_EXPORTED);

        ActionBarLayout layout = openChat();
        // The voice button is touched only once the peer shows online in WorkingConversation.
        Host.until("the peer online", () -> WorkingConversation.oppositeStatus == OppsiteStatus.ONLINE);

        EditPanel panel = find(layout, EditPanel.class, null);
        // Picked by the drawable it was created from, since the panel holds several ImageViews.
        ImageView voice = find(panel, ImageView.class, R.drawable.chat_sound_right_sound4);
        voice.dispatchTouchEvent(touch(MotionEvent.ACTION_DOWN));
        // The microphone is the device's: write the file its recorder would have written.
        Field recorder = EditPanel.class.getDeclaredField("recorder");
        recorder.setAccessible(true);
        String path = shadowOf((MediaRecorder) recorder.get(panel)).getOutputPath();
        // 2048 zero bytes. The peer's session must report exactly this size as fileSize below.
        Files.write(Paths.get(path), new byte[2048]);
        // Advances the main looper by three seconds between press and release, so the press lasts
        // that long in looper time.
        shadowOf(Looper.getMainLooper()).idleFor(3, TimeUnit.SECONDS);
        voice.dispatchTouchEvent(touch(MotionEvent.ACTION_UP));
        Host.until("the voice note at the peer", () -> !received.isEmpty());
        assertEquals(ContentType.AUDIO.value(), received.get(0).contentType);
        assertEquals(2048, received.get(0).fileSize);
        File note = new File(app.getCacheDir(), "reply.amr");
        // One 1024-byte file, sent twice under different message ids, gives two incoming notes.
        Files.write(note.toPath(), new byte[1024]);
        for (String id : new String[] {"reply-1", "reply-2"}) {
            // Sent from PEER to Host.ME, so the receiver above treats these sessions as not for
            // the peer and adds the 3000 ms metadata.
            RCSMessageManager.sendMessage(PEER, new FTMessageArg(id, new ChatUri(ChatType.SINGLE, Host.ME),
                    ContentType.AUDIO, note, 0, false), null);
        }

        // Back in the chat later, each note's row plays it.
        layout.onPause();
        // Pausing and emptying the stack before reopening, as SmsChatTest.close does, keeps the
        // second chat from sharing observers with the first.
        layout.removeAllFragments();
        layout = openChat();
        // Every media source reports 3000 ms, so clicking any row has something to play.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        ActionBarLayout chat = layout;
        ListView rows = ((MessageActivity) chat.fragmentsStack.get(0)).messageList;
        // Three rows follow the headers: the sent note and the two replies. Waiting until the
        // third is an RcsMessageListItem means all three are bound.
        Host.untilLater("the three notes' rows", () -> rows.getChildAt(rows.getHeaderViewsCount() + 2)
                instanceof RcsMessageListItem);
        int lengthsShown = 0;
        for (int i = 0; i < 3; i++) {
            View row = rows.getChildAt(rows.getHeaderViewsCount() + i);
            // A length of 3" is 3000 ms shown in seconds. Only the two received notes were given
            // metadata, hence the 2 below.
            lengthsShown += "3\"".equals(((TextView) row.findViewById(R.id.duration)).getText().toString()) ? 1 : 0;
            row.findViewById(R.id.click_area).performClick();
            ImageView playing = row.findViewById(R.id.chat_content_audio);
            // An AnimationDrawable on the audio icon is taken as the sign that playback started.
            assertTrue(playing.getDrawable() instanceof AnimationDrawable);
        }
        assertEquals(2, lengthsShown);
        layout.onPause();
        layout.removeAllFragments();
    }

    /**
     * Same hosting as SmsChatTest.show, but for a single chat with PEER and with no idle at the
     * end, so callers wait themselves.
     */
    private static ActionBarLayout openChat() {
        Activity screen = Robolectric.buildActivity(Activity.class).setup().get();
        ActionBarLayout layout = new ActionBarLayout(screen);
        screen.setContentView(layout);
        layout.init(new ArrayList<BaseFragment>(), true);
        Bundle args = new Bundle();
        args.putString(MessageActivity.ARG_NUMBER, PEER);
        args.putInt(MessageActivity.ARG_CHAT_TYPE, ChatType.SINGLE.value());
        layout.addFragmentToStack(new MessageActivity(args));
        layout.showLastFragment();
        layout.onResume();
        return layout;
    }

    private static MotionEvent touch(int action) {
        // Down and up events both carry the current uptime. The length of the hold comes from
        // idling the looper in between, not from these times.
        return MotionEvent.obtain(SystemClock.uptimeMillis(), SystemClock.uptimeMillis(), action, 1, 1, 0);
    }

    /** The first shown view of the type, with that image resource when one is given. */
    private static <T extends View> T find(View view, Class<T> type, Integer image) {
        // Depth-first check of the view itself: it must be shown and of the type, and when image
        // is given it must have a drawable created from that resource. image may only be given for
        // ImageView types, since the view is cast to ImageView.
        if (type.isInstance(view) && view.isShown() && (image == null
                || shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId() == image)) {
            return type.cast(view);
        }
        // Children are searched in index order and the first match found wins. null means there is
        // no match under this view.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, image);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
