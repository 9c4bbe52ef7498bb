/*
 * A SurfaceView that owns an MVideoPlayer bound to its own holder. When the surface is created, it
 * waits until the current thread's message queue is idle, then prepares the video at the path
 * given to setPath; when the surface is destroyed, the player is stopped and released. setPath
 * therefore has to be called before that idle moment, or prePlay receives null and does nothing.
 */
package com.obvalin.rongtalk.media;

import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 该类使用场景 <br>
 *  1 视频消息播放<br>
 *  特点：<br>
 *  1 支持MediaPlayer原生支持的视频格式<br>
 *  播放<br>
 */
public class MVideoPlayerSurfaceView extends SurfaceView {
	
	private MVideoPlayer player;
	private String path;
	
	public MVideoPlayerSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPlayer();
	}
	
	public MVideoPlayerSurfaceView(Context context) {
		super(context);
		initPlayer();
	}
	
	public MVideoPlayer getPlayer() {
		return player;
	}
	
	public void setPath(String path) {
		this.path = path;
	}


	private void initPlayer() {
		SurfaceHolder viewHolder = this.getHolder();
		viewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		player = new MVideoPlayer(viewHolder);
		viewHolder.addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				player.stopPlay();
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					
					@Override
					public boolean queueIdle() {
						player.prePlay(path);
						// Returning false removes this idle handler after its single run.
						return false;
					}
				});
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
				
			}
		});
	}

}
