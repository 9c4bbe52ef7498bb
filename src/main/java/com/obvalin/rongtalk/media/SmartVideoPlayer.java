/*
 * Wraps one MediaPlayer at a time around a Surface made from the caller's SurfaceTexture, and
 * reports the player's life to a VideoPlayListener. The usual path is setSurfaceTexture, then
 * tryPlay or prePlay to load a file, startPlay to play it, and pauseSync, pause or stopPlay to end
 * it. The player, path and playing fields are shared by all of these and are reset together in
 * releasePlayer. While playing, a Runnable on the Handler reports the position every second and
 * stops rescheduling as soon as playing turns false.
 */
package com.obvalin.rongtalk.media;

import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.obvalin.ngcc.utils.NLog;

/**
 * Plays one video file into a SurfaceTexture with a MediaPlayer, for SmartVideoView. prePlay
 * loads the file and reports onPlayPre with its duration; startPlay plays it. The Handler binds
 * to the constructing thread's Looper, so use it from that thread.
 */
public class SmartVideoPlayer implements MediaPlayer.OnCompletionListener,
        MediaPlayer.OnVideoSizeChangedListener, MediaPlayer.OnErrorListener {
    private static final String TAG = "SmartVideoPlayer";
    private final Handler handler = new Handler();
    private MediaPlayer player;
    private SurfaceTexture surfaceTexture;
    private Surface surface;
    /**
     * Holds the file of the loaded player and is null whenever player is null, so tryPlay can tell
     * whether a request is for the file already loaded.
     */
    private String path;
    /**
     * True from startPlay until a pause, stop, completion, error or release; the progress Runnable
     * checks it before each report.
     */
    private boolean playing;
    private VideoPlayListener listener;

    public interface VideoPlayListener {
        void onPlayPre(int videoTime);

        void onPlayError(Exception e);

        void onPlayStart();

        void onPlayStop();

        void onPlayPause();

        void onPlayFinish();

        void onPlaying(int runningTime);

        void onPlayVideoSizeChanged(int width, int height);
    }

    public void setPlayListener(VideoPlayListener listener) {
        this.listener = listener;
    }

    /** A null texture drops the surface; the player must be stopped first. */
    public void setSurfaceTexture(SurfaceTexture surfaceTexture) {
        this.surfaceTexture = surfaceTexture;
        // The old Surface is released before a new one wraps the new texture, so this class holds
        // at most one Surface.
        if (surface != null) {
            surface.release();
            surface = null;
        }
        if (surfaceTexture != null) {
            surface = new Surface(surfaceTexture);
        }
    }

    /**
     * Loads path into a new player drawing on the surface. Ignored without a surface or path,
     * and while a player is loaded (stopPlay first).
     */
    public void prePlay(String path) {
        if (player != null || surface == null || TextUtils.isEmpty(path)) {
            return;
        }
        this.path = path;
        try {
            NLog.d(TAG, "prePlay:" + path);
            player = new MediaPlayer();
            player.setSurface(surface);
            player.setDataSource(path);
            player.setOnCompletionListener(this);
            player.setOnVideoSizeChangedListener(this);
            player.setOnErrorListener(this);
            // prepare is synchronous, so the duration handed to onPlayPre is already known; a file
            // that can't be read throws here.
            player.prepare();
            if (listener != null) {
                listener.onPlayPre(player.getDuration());
            }
        } catch (Exception e) {
            NLog.e(TAG, e);
            // Releasing the half-built player also clears path, so a later prePlay is not blocked
            // by player != null.
            releasePlayer();
            if (listener != null) {
                listener.onPlayError(e);
            }
        }
    }

    /**
     * Plays path: starts it when it is loaded already, else loads it when the surface is there
     * (onPlayPre follows). Without a surface the file is loaded once the surface comes.
     */
    public void tryPlay(String path) {
        // When the same file is already loaded it is only started, which keeps its position, so a
        // paused video resumes where it stopped.
        if (player != null && TextUtils.equals(path, this.path)) {
            startPlay();
        } else {
            // For another path, or when nothing is loaded, any loaded player is stopped (with
            // onPlayStop) before the new file loads.
            stopPlay();
            prePlay(path);
        }
    }

    /** Reports the position once a second while playing. */
    private final Runnable progressRunnable = new Runnable() {
        @Override
        public void run() {
            if (playing && player != null && listener != null) {
                listener.onPlaying(player.getCurrentPosition());
                // The Runnable reposts itself only while the check holds, so the chain ends on its
                // own once playing turns false.
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void startPlay() {
        if (!playing && player != null) {
            player.start();
            playing = true;
            if (listener != null) {
                listener.onPlayStart();
            }
            // Removing first keeps a single chain of reports if the previous chain has not yet
            // made its last check; without it a quick pause and start would report twice a second.
            handler.removeCallbacks(progressRunnable);
            handler.post(progressRunnable);
        }
    }

    /** Pauses once the messages already queued on this thread have run. */
    public void pause() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                pauseSync();
            }
        });
    }

    /** Pauses at once. */
    public void pauseSync() {
        if (playing && player != null) {
            player.pause();
            playing = false;
            if (listener != null) {
                listener.onPlayPause();
            }
        }
    }

    public void stopPlay() {
        if (player != null) {
            NLog.d(TAG, "stopPlay " + path);
            try {
                // stop throws IllegalStateException in states where it is not allowed; the player
                // is released either way.
                player.stop();
            } catch (IllegalStateException e) {
                NLog.w(TAG, e.toString());
            }
            // releasePlayer clears playing and the progress chain before onPlayStop is reported.
            releasePlayer();
            if (listener != null) {
                listener.onPlayStop();
            }
        }
    }

    private void releasePlayer() {
        playing = false;
        handler.removeCallbacks(progressRunnable);
        if (player != null) {
            player.release();
            player = null;
        }
        path = null;
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        // Only a video that is playing reports onPlayFinish; once playing is false, a second
        // completion is ignored.
        if (playing) {
            // Back to the start, so that startPlay plays it again.
            playing = false;
            player.seekTo(0);
            if (listener != null) {
                listener.onPlayFinish();
            }
        }
    }

    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
        if (listener != null) {
            listener.onPlayVideoSizeChanged(width, height);
        }
    }

    @Override
    public boolean onError(MediaPlayer mp, int what, int extra) {
        // The player is released on any error, so the next tryPlay loads the file afresh.
        releasePlayer();
        if (listener != null) {
            listener.onPlayError(new Exception("MediaPlayer error " + what + "," + extra));
        }
        // Returning true marks the error as handled, so MediaPlayer does not also call
        // onCompletion.
        return true;
    }
}
