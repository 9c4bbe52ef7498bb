/*
 * Drives a single MediaPlayer for audio or video playback and reports state changes to one
 * listener. A play call first resets to idle, which releases any earlier player, then creates a
 * player, prepares it and sets pendingState so that onPrepared starts playback. Each move to
 * error, play-ends or idle releases the player and clears source and listener, while pause keeps
 * the player for pauseToPlay. The state field is shared by the playback callbacks and the
 * isPlaying/isPause queries.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.text.TextUtils;
import android.view.Surface;

import java.io.IOException;

/**
 * the MediaPlayerLogic includes{playing the video, playing the audio, stop the audio}
 */
public class MediaPlayerLogic implements MediaPlayer.OnCompletionListener,MediaPlayer.OnErrorListener
        ,MediaPlayer.OnPreparedListener{
    private static MediaPlayerLogic sInstance;
    private Context context;
    public static final int STATE_IDLE = 0;
    public static final int STATE_PREPARING = 1;
    public static final int STATE_PREPARED = 2;
    public static final int STATE_PLAYING = 3;
    public static final int STATE_PAUSED = 4;
    public static final int STATE_PLAY_ENDS = 5;
    public static final int STATE_ERROR = -1;
    /**
     * Current state, one of the STATE_ constants; changed only through setState.
     */
    private int state=STATE_IDLE;
    /**
     * Set to STATE_PLAYING after a play call finishes preparing, so onPrepared knows it should
     * start playback.
     */
    private int pendingState=STATE_IDLE;
    private String source;
    private MediaPlayer mediaPlayer;
    private AudioManager audioManager;
    private PlayerStatusListener statusListener;
    /**
     * Returns the shared instance, keeping the Context from the first call.
     */
    public static MediaPlayerLogic instance(Context context){
        if(sInstance==null){
            sInstance=new MediaPlayerLogic(context);
        }
        return sInstance;
    }

    private void initAudioManager(){
        audioManager= (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
    }

    private MediaPlayerLogic(Context context){
        this.context=context;
        initAudioManager();
    }

    /**
     * Resets all fields, including the listener, so no further status changes reach the caller
     * after this point.
     */
    private void releasePlayer() {
        if (mediaPlayer != null) {
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
        pendingState=STATE_IDLE;
        state=STATE_IDLE;
        source = null;
        statusListener = null;
    }

    public void playVideo(String source,Surface surface, PlayerStatusListener statusListener){
        // Moving to idle first releases any earlier player; the listener and source are assigned
        // only after it, since releasePlayer clears them.
        setState(STATE_IDLE);
        this.statusListener = statusListener;
        this.source=source;
        // A missing source or surface is reported as an error to the new listener, which is then
        // cleared.
        if(TextUtils.isEmpty(source) || surface == null) {
            setState(STATE_ERROR);
            return;
        }
        mediaPlayer=new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.setSurface(surface);
            // prepare() blocks until the source is ready; an IOException reports an error and
            // releases the player.
            mediaPlayer.prepare();
            pendingState = STATE_PLAYING;
            setState(STATE_PREPARING);
        } catch (IOException e) {
            e.printStackTrace();
            pendingState = STATE_IDLE;
            setState(STATE_ERROR);
            return;
        }
    }

    /** This method is to play the audio; it does nothing if the source is already the current one
     *
     * @param source
     *            the url of the audio file
     * @param statusListener
     *            callbacks for the players state.
     */
    public void playAudio(String source, final PlayerStatusListener statusListener) {
        // A repeat request for the current source is ignored, so a second tap does not restart the
        // audio.
        if(source!=null&&source.equals(this.source)){
            return;
        }
        setState(STATE_IDLE);
        this.statusListener = statusListener;
        this.source = source;

        if(TextUtils.isEmpty(source)) {
            setState(STATE_ERROR);
            return;
        }

        mediaPlayer = new MediaPlayer();
        mediaPlayer.setOnCompletionListener(this);
        mediaPlayer.setOnPreparedListener(this);
        mediaPlayer.setOnErrorListener(this);
        // Audio always goes to the speakerphone.
        audioManager.setSpeakerphoneOn(true);
        try {
            mediaPlayer.setDataSource(source);
            mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
            mediaPlayer.prepare();
            pendingState=STATE_PLAYING;
            setState(STATE_PREPARING);
        } catch (IOException e) {
            e.printStackTrace();
            pendingState = STATE_IDLE;
            setState(STATE_ERROR);
            return;
        }
    }

    /**This method is to stop the audio if it is playing.
     */
    public void stopPlay(){
        // Only a playing player is stopped; moving to idle then releases it, so a paused player is
        // left as is.
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.stop();
            setState(STATE_IDLE);
        }
        return;
    }
    /**This method is to pause the audio(only if it is playing)
     */
    public void pause(){
        // Pausing keeps the player alive, since STATE_PAUSED does not trigger release.
        if(mediaPlayer!=null&&mediaPlayer.isPlaying()){
            mediaPlayer.pause();
            setState(STATE_PAUSED);
        }
    }
    public void pauseToPlay(){
        // Resumes only from STATE_PAUSED with a live player.
        if(mediaPlayer==null||state!=STATE_PAUSED){
            return;
        }
        mediaPlayer.start();
        setState(STATE_PLAYING);
    }
    /**
     * The listener hears only real transitions, with old and new values; release still runs for
     * error, play-ends or idle even when the state did not change.
     */
    private void setState(int newVal) {
        if (state != newVal) {
            int oldVal = state;
            state = newVal;
            if (statusListener != null) {
                statusListener.onStatusChanged(source, oldVal, state);
            }
        }
        if (newVal == STATE_ERROR || newVal == STATE_PLAY_ENDS
                || newVal == STATE_IDLE) {
            releasePlayer();
        }
    }
    public interface PlayerStatusListener {
        void onStatusChanged(String url, int oldStatus, int newStatus);
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        pendingState = STATE_IDLE;
        setState(STATE_PLAY_ENDS);
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        // Playback starts only when a play call requested it and the player has not been released
        // in the meantime.
        if (pendingState == STATE_PLAYING) {
            if (mediaPlayer != null) {
                pendingState = STATE_IDLE;
                mediaPlayer.start();
                setState(STATE_PLAYING);
            }
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        pendingState = STATE_IDLE;
        setState(STATE_ERROR);
        // Returning false tells MediaPlayer the error was not handled here.
        return false;
    }

    public boolean isPlaying(){
        return state==STATE_PLAYING;
    }

    public boolean isPlayingSource(String source) {
        // True only while playing and the given source equals the current one.
        return state == STATE_PLAYING && this.source.equals(source);
    }

    public boolean isPause(){
        return state== STATE_PAUSED;
    }
}
