/*
 * Plays a video file on its own TextureView through a SmartVideoPlayer, optionally looping. The
 * path set by setPath is prepared once the surface is available and the thread's message queue is
 * idle. The player's onPlayPre then marks playback ready and starts it, and the first rendered
 * frame after that posts the listener's onPlayStart to the UI thread, where a false answer stops
 * the player. The playing and playReady flags tie these callbacks together; stopPlay, or hiding
 * the view with GONE, clears them.
 */
package com.obvalin.rongtalk.media;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.TextureView;

import com.obvalin.ngcc.utils.NLog;

import org.telegram.android.AndroidUtilities;

public class SmartVideoView extends TextureView implements TextureView.SurfaceTextureListener,
        SmartVideoPlayer.VideoPlayListener {
    private static String TAG = "SmartVideoView";
    private String path;
    private SmartVideoPlayer player;
    private boolean playing = false;
    private boolean playReady = false;
    private boolean loop = true;
    private SmartVideoPlayListener playListener;
    private int videoWidth;
    private int videoHeight;

    /**
     * True when the size is still unknown or height/width lies within 0.1 of 0.75. Example:
     * 640x480 gives 0.75, true; 480x640 gives 1.33, false. The short-circuit keeps a zero width
     * out of the division.
     */
    public boolean isSmartVideo() {
        return (videoWidth <= 0 || videoHeight <= 0)
                || Math.abs((float)videoHeight / videoWidth - (3f / 4f)) < 0.1f;
    }

    public SmartVideoView(Context context) {
        super(context);
        initView();
    }

    public SmartVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView();
    }

    void initView() {
        this.setSurfaceTextureListener(this);
        player = new SmartVideoPlayer();
        player.setPlayListener(this);
    }

    public SmartVideoPlayer getPlayer() {
        return player;
    }

    public void setPath(String path) {
        this.path = path;
    }

    /**
     * playing is set first, since onSurfaceTextureUpdated requires it before reporting a start;
     * loop and listener are replaced on each call.
     */
    public void startPlay(boolean loop, SmartVideoPlayListener playListener) {
        playing = true;
        this.loop = loop;
        this.playListener = playListener;
        player.tryPlay(path);
    }

    public boolean hasVideo() {
        return !TextUtils.isEmpty(path) && playing;
    }

    public void pausePlaySync() {
        if (playing && player != null) {
            player.pauseSync();
        }
    }

    public void pausePlay() {
        if (playing && player != null) {
            player.pause();
        }
    }

    public void resumePlay() {
        if (playing && player != null) {
            player.startPlay();
        }
    }

    /**
     * Acts only while playing; clearing path, loop and listener means a later surface callback
     * will not prepare the old file and no listener hears further events.
     */
    public void stopPlay() {
        if (playing) {
            NLog.d(TAG, "stopPlay " + path);
            playing = false;
            playReady = false;
            path = null;
            loop = false;
            playListener = null;
            player.stopPlay();
        }
    }

    @Override
    public void setVisibility(int visibility) {
        // Only a change from VISIBLE to GONE stops playback; INVISIBLE keeps it running.
        if (visibility == GONE && getVisibility() == VISIBLE) {
            stopPlay();
        }
        super.setVisibility(visibility);
    }

    @Override
    public void onPlayPre(int videoTime) {
        NLog.d(TAG, "onPlayPre time:" + videoTime + " started:" + playing);
        // playReady lets the next rendered frame report the start.
        playReady = true;
        player.startPlay();
    }

    @Override
    public void onPlayError(Exception e) {
        NLog.e(TAG, e);
        // Clearing playing makes later pause and resume calls do nothing; the listener is kept.
        playing = false;
        if (playListener != null) {
            playListener.onPlayError(e);
        }
    }

    @Override
    public void onPlayStart() {
    }

    @Override
    public void onPlayStop() {
    }

    @Override
    public void onPlayPause() {
    }

    @Override
    public void onPlayFinish() {
        // With loop set, the player restarts and the listener hears onPlayReStart instead of
        // onPlayFinish.
        if (loop) {
            player.startPlay();
            if (playListener != null) {
                playListener.onPlayReStart();
            }
        } else if (playListener != null) {
            playListener.onPlayFinish();
        }
    }

    @Override
    public void onPlaying(int runningTime) {
    }

    @Override
    public void onPlayVideoSizeChanged(int width, int height) {
        NLog.d(TAG, "onVideoSizeChanged width=" + width + " height=" + height);
        this.videoWidth = width;
        this.videoHeight = height;
    }

    @Override
    public void onSurfaceTextureAvailable(final SurfaceTexture surface, final int width, final int height) {
        NLog.d(TAG, "onSurfaceTextureAvailable width:" + width + " height:" + height + " " + path);
        // The texture goes to the player at once; preparing waits for an idle queue, and returning
        // false removes that idle handler after one run.
        player.setSurfaceTexture(surface);
        MessageQueue.IdleHandler prePlayIdleHandler = new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                player.prePlay(path);
                return false;
            }

        };
        if (TextUtils.isEmpty(path)) {
            NLog.w(TAG, "prePlay mPath null");
        } else {
            Looper.getMainLooper();
            Looper.myQueue().addIdleHandler(prePlayIdleHandler);
        }
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
        NLog.d(TAG, "onSurfaceTextureSizeChanged width:" + width + " height:" + height + " " + path);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
        NLog.d(TAG, "onSurfaceTextureDestroyed " + path);
        // The player is stopped and detached; returning false keeps TextureView from releasing the
        // texture itself.
        player.stopPlay();
        player.setSurfaceTexture(null);
        return false;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture surface) {
        if (playing && playReady) {
            // Cleared at once, so only the first frame after preparation reports a start.
            playReady = false;
            NLog.d(TAG, "onSurfaceTextureUpdated " + path);
            AndroidUtilities.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    if (playListener != null) {
                        // A false answer from the listener stops the player.
                        if (!playListener.onPlayStart()) {
                            player.stopPlay();
                        }
                    }
                }
            });
        }
    }

    public static interface SmartVideoPlayListener {
        public void onPlayFinish();

        public boolean onPlayStart();

        public void onPlayError(Exception e);

        public void onPlayReStart();
    }
}
