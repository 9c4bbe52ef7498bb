/*
 * Wraps a MediaPlayer that draws onto a given SurfaceHolder and forwards each state change to one
 * MVideoPlayListener. The call order is prePlay, which prepares synchronously, then startPlay and
 * pause as needed, then stopPlay to release everything; startPlay does nothing until prePlay has
 * succeeded. While playing, a runnable on the Handler reports the position once a second and stops
 * itself once the playing flag is cleared by pause, completion or stopPlay.
 */
package com.obvalin.rongtalk.media;

import android.media.MediaPlayer;
import android.os.Handler;
import android.view.SurfaceHolder;

import com.obvalin.ngcc.utils.NLog;

public class MVideoPlayer implements MediaPlayer.OnCompletionListener, MediaPlayer.OnVideoSizeChangedListener {
	private final static String TAG = MVideoPlayer.class.getSimpleName();
	private Handler handler;
	private MediaPlayer player;
	private SurfaceHolder surfaceHolder;
	private boolean playing = false;
	private boolean prepared = false;
	private MVideoPlayListener listener;

	public MVideoPlayer(SurfaceHolder surfaceHolder) {
		this.surfaceHolder = surfaceHolder;
		// The Handler is bound to the Looper of the constructing thread, so progress callbacks run
		// there.
		this.handler = new Handler();
	}

	public void setPlayListener(MVideoPlayListener listener) {
		this.listener = listener;
	}

	public void prePlay(String path) {
		// Only runs when no player exists; if setup throws after the player is created, prepared
		// stays false and later calls are skipped until stopPlay clears the player.
		if (player == null && path != null) {
			try {
				NLog.d(TAG, "prePlay:" + path);
				player = new MediaPlayer();
				player.setDisplay(surfaceHolder);
				player.setDataSource(path);
				player.setOnCompletionListener(this);
				player.setOnVideoSizeChangedListener(this);
				player.prepare();
				prepared = true;
				// Positions at 1 ms rather than 0; onCompletion returns to the same spot.
				player.seekTo(1);
				if (listener != null) {
					listener.onPlayPre(player.getDuration());
				}
			} catch (Exception e) {
				NLog.e(TAG, e);
				if (listener != null) {
					listener.onPlayError(e);
				}
			}
		}
	}

	private final Runnable progressRunnable = new Runnable() {
		public void run() {
			if (playing && listener != null) {
				listener.onPlaying(player.getCurrentPosition());
				handler.postDelayed(this, 1000);
			} else {
				handler.removeCallbacks(this);
			}
		};
	};

	public void startPlay() {
		if (!playing) {
			NLog.d(TAG, "startPlay");
			NLog.d(TAG, "player =  " + player);
			if (null != player && prepared) {
				player.start();
				playing = true;
				if (null != listener) {
					listener.onPlayStart();
				}
				handler.post(progressRunnable);
			}
		}

	}

	public void pause() {
		if (playing) {
			NLog.d(TAG, "pause");
			player.pause();
			playing = false;
		}
		// The listener hears onPlayPause even when nothing was playing.
		if (listener != null) {
			listener.onPlayPause();
		}
	}

	public void stopPlay() {
		if (player != null) {
			NLog.d(TAG, "stopPlay");
			if (prepared) {
				player.stop();
			}
			player.release();
			player = null;
			prepared = false;
			playing = false;
			if (listener != null) {
				listener.onPlayStop();
			}
		}

	}

	public interface MVideoPlayListener {
		public void onPlayPre(int duration);

		public void onPlayStart();

		public void onPlaying(int progress);

		public void onPlayPause();

		public void onPlayStop();

		public void onPlayFinish();

		public void onPlayError(Exception e);

		public void onVideoSizeChanged(int width, int height);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		if (playing && player != null) {
			NLog.d(TAG, "onCompletion");
			player.seekTo(1);
			playing = false;
			if (listener != null) {
				listener.onPlayFinish();
			}
		}
	}

	@Override
	public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
		if (listener != null) {
			listener.onVideoSizeChanged(width, height);
		}
	}

}
