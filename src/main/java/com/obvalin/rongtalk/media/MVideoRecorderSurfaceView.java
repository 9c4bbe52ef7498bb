/*
 * A SurfaceView that hosts an MVideoRecorder on its own holder. init must run first: it creates
 * the recorder, stores the camera id and registers the surface callbacks. Once the surface exists,
 * preview starts at the next idle moment with a fixed 90-degree orientation; when it is destroyed,
 * any recording is stopped before the camera is released.
 */
package com.obvalin.rongtalk.media;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.MessageQueue;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

/**
 * 该类使用场景 <br>
 *  1 视频消息录制<br>
 *  特点：<br>
 *  1 支持录制过程中静音。
 * 
 */
public class MVideoRecorderSurfaceView extends SurfaceView {
	
	private MVideoRecorder recorder;
	private int cameraId;

	public MVideoRecorderSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public MVideoRecorderSurfaceView(Context context) {
		super(context);
	}
	
	/**
	 * 在startPreview之前调用必须要调用
	 * @param activity
	 */
	public void init(Activity activity,int cameraId) {
		SurfaceHolder viewHolder = this.getHolder();
		recorder = new MVideoRecorder(viewHolder, activity);
		this.cameraId= cameraId;
		viewHolder.addCallback(new SurfaceHolder.Callback() {
			
			@Override
			public void surfaceDestroyed(SurfaceHolder holder) {
				recorder.stopRecord();
				recorder.stopPreview();
			}
			
			@Override
			public void surfaceCreated(SurfaceHolder holder) {
				Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
					public boolean queueIdle() {
						 recorder.startPreview(90, MVideoRecorderSurfaceView.this.cameraId);
						 return false;
					}
				});
			}
			
			@Override
			public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			}
			
		});
	}
	
	
	public MVideoRecorder getRecorder() {
		return recorder;
	}

	/**
	 * Only stores the id; it takes effect the next time the surface is created, while
	 * getRecorder().changeCamera switches a running preview.
	 */
	public void changeCamera(int cameraId) {
		this.cameraId = cameraId;
	}
	
}
