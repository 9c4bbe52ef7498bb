/*
 * Shows one received voice message full screen and plays it on tap. On create, the message id from
 * the intent or the saved state is used to load its chat record on a background task. Once loaded,
 * the record's content string is used as the local audio file path. A tap on the icon flips a
 * playing flag, then starts or releases a MediaPlayer and switches the icon between an animated
 * and a still drawable; completion, errors and pausing all clear the flag. At most one player
 * exists at a time: it is held in mediaPlayer and released on stop, on restart and on pause.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.database.Cursor;
import android.graphics.drawable.AnimationDrawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.BaseFullScreenActivity;
import com.obvalin.sdk.utils.Closeables;
import com.google.android.interrcsmms.util.SqliteWrapper;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.ChatInfo;

import java.io.File;

public class MessageAudioActivity extends BaseFullScreenActivity implements
        MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, View.OnClickListener {

    /**
     * Key for both the intent extra and the saved state; its value is matched against the record's
     * ImdnId column.
     */
    public static final String ARG_MESSAGE_ID = "arg_message_id";

    /**
     * Stays null until the background load finds a match, and taps on the icon are ignored until
     * then.
     */
    private ChatInfo chatInfo;

    private MediaPlayer mediaPlayer;

    private ImageView burnIcon;
    private TextView burnButton;

    private AudioManager audioManager;

    private String messageId;

    /**
     * Whether audio should be playing. Taps flip it, and completion, errors and pausing clear it.
     */
    private boolean playing = false;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NLog.i("MessageAudioActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_audio);
        // A fresh launch reads the id from the intent; a recreated activity reads the value saved
        // in onSaveInstanceState.
        if (savedInstanceState == null) {
            messageId = getIntent().getStringExtra(ARG_MESSAGE_ID);
        } else {
            messageId = savedInstanceState.getString(ARG_MESSAGE_ID);
        }
        findView();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saving the id lets a recreated activity run the same lookup again.
        outState.putString(ARG_MESSAGE_ID, messageId);
    }

    public void findView() {
        burnIcon = (ImageView) findViewById(R.id.burn_icon);
        burnButton = (TextView) findViewById(R.id.burn_button);
        burnIcon.setOnClickListener(this);
        burnButton.setOnClickListener(this);
        initView();
    }

    void initView() {
        NLog.i("MessageAudioActivity", "init view");
        loadMessage(messageId);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        // The burn button closes the screen with the slide transition, and the icon toggles
        // playback.
        if (id == R.id.burn_button) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        } else if (id == R.id.burn_icon) {
            toggleAudio();
        }
    }

    private void toggleAudio() {
        if (chatInfo == null) {
            return;
        }
        // The flag flips first, so a tap on an idle screen passes true and starts playback, and
        // the next tap passes false and releases the player.
        playing = !playing;
        setPlaybackState(chatInfo.getContent(), playing);
        updatePlayIcon(burnIcon, playing);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing releases the player and clears the flag, so the next tap starts from the
        // beginning; the icon is not reset here.
        playing = false;
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    private void setPlaybackState(String audioPath, boolean play) {
        if (play == true) {
            startPlayback(audioPath);
        } else {
            stopPlayback();
        }
    }

    private void startPlayback(String audioPath) {
        if (audioManager == null) {
            audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        }
        // Playback is sent to the loudspeaker before the player is created.
        audioManager.setSpeakerphoneOn(true);
        if (mediaPlayer != null) {
            // Release the previous player before starting over.
            stopPlayback();
        }
        try {
            // The file path is chatInfo's content, the same value toggleAudio passes in as
            // audioPath. If MediaPlayer.create returns null, the next call throws, and the catch
            // logs the failure and shows the audio error toast.
            mediaPlayer = MediaPlayer.create(MessageAudioActivity.this, Uri.fromFile(new File(
                    chatInfo.getContent())));
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.start();
        } catch (Exception ex) {
            NLog.e("MessageAudioActivity", "prepare() failed");
            Toast.makeText(MessageAudioActivity.this, getString(R.string.rt_audio_error), Toast.LENGTH_SHORT).show();
        }
    }

    private void stopPlayback() {
        if (mediaPlayer == null) {
            return;
        }
        mediaPlayer.release();
        mediaPlayer = null;
    }

    /**
     * Implements
     * OnCompletionListener.onCompletion
     * 
     * @param mp the MediaPlayer that reached the end of the file
     */
    @Override
    public void onCompletion(MediaPlayer mp) {
        // Runs when the file ends. The icon goes back to the still frame, and the next tap
        // releases this player and creates a new one.
        playing = false;
        updatePlayIcon(burnIcon, playing);
    }

    /**
     * Implements
     * OnErrorListener.onError
     */
    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        playing = false;
        updatePlayIcon(burnIcon, playing);
        // Returning false tells MediaPlayer the error was not handled, so it also calls
        // onCompletion, which resets the state the same way.
        return false;
    }

    private void updatePlayIcon(ImageView imageView, boolean playing) {
        if (playing) {
            // The playing drawable is cast to AnimationDrawable and started, so this resource must
            // be an animation list.
            imageView.setImageResource(com.jalvezo.rongxin.R.drawable.chat_item_left_audio_playing);
            ((AnimationDrawable) imageView.getDrawable()).start();
        } else {
            // The instanceof check lets this branch run while the icon still shows a static image,
            // for example before the first play.
            if (imageView.getDrawable() instanceof AnimationDrawable) {
                ((AnimationDrawable) imageView.getDrawable()).stop();
            }
            imageView.setImageResource(com.jalvezo.rongxin.R.drawable.chat_gif_receive_4);
        }
    }

    private void loadMessage(String messageId) {
        NLog.i("MessageAudioActivity", "loadMessage message id :" + messageId);
        new AsyncTask<String, Void, ChatInfo>() {
            @Override
            protected ChatInfo doInBackground(String... strings) {
                NLog.i("MessageAudioActivity", "doInBackground");
                ChatInfo chatInfo = null;
                // An empty or null id skips the query and returns null, which leaves chatInfo
                // unset.
                if (!TextUtils.isEmpty(strings[0])) {
                    // Matches rows whose ImdnId equals the message id; only the first row is read.
                    String selection = ChatInfoDao.Properties.ImdnId.columnName + " = ? ";
                    String[] selectionArgs = {strings[0]};
                    Cursor cursor = SqliteWrapper.query(MessageAudioActivity.this, getContentResolver(),
                            ChatInfoContentProvider.CONTENT_URI, ChatInfoDao.columns, selection, selectionArgs,
                            null);
                    if (cursor != null) {
                        if (cursor.moveToFirst()) {
                            chatInfo = ChatInfo.readEntity(cursor);
                        }
                    }
                    // The cursor is closed after the read whether or not a row matched.
                    Closeables.closeCursor(cursor);
                }
                return chatInfo;
            }

            @Override
            protected void onPostExecute(ChatInfo chatInfo) {
                NLog.i("MessageAudioActivity", "onPostExecute");
                // A null result keeps the earlier chatInfo, so taps stay ignored if nothing had
                // loaded before.
                if (chatInfo != null) {
                    MessageAudioActivity.this.chatInfo = chatInfo;
                    // A message already marked as read shows the still receive frame on the icon.
                    if (MessageAudioActivity.this.chatInfo.getIsRead()) {
                        burnIcon.setImageResource(com.jalvezo.rongxin.R.drawable.chat_gif_receive_4);
                    }
                }
            }
        }.execute(messageId);
    }
}
