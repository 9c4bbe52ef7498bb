/*
 * Drives a Camera preview and a MediaRecorder that share one SurfaceHolder to capture short MPEG-4
 * clips. startPreview opens the camera, picks a video size and starts preview and focus handling;
 * startRecord then unlocks that camera into a new MediaRecorder and starts a 100 ms timer. The
 * timer limit, a size-limit notice, a recorder error or an explicit stopRecord ends the clip, and
 * stopPreview releases the camera. Outcomes go to one MVideoRecordListener.
 */
package com.obvalin.rongtalk.media;

import android.app.Activity;
import android.content.Context;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.CamcorderProfile;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.text.TextUtils;
import android.view.SurfaceHolder;

import com.obvalin.ngcc.utils.NLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * 该类使用场景 <br>
 *  1 视频消息录制<br>
 *  特点：<br>
 *  1 支持录制过程中静音。
 * 
 */
public class MVideoRecorder {

	private final static String TAG = MVideoRecorder.class.getSimpleName();
	/**
	 * Limit in seconds; the timer compares whole seconds against it and setupRecorder passes it on
	 * as 15000 ms.
	 */
	public final int MAX_RECORD_TIME = 15;
	/**
	 * 20 × 1024 × 1024 = 20,971,520 bytes; reaching it ends the recording through the info
	 * listener.
	 */
	public final int MAX_RECORD_FILE_SIZE = 1024 * 1024 * 20;
	private final int MIN_WIDTH = 240;
	private final int MIN_HEIGHT = 320;

	/**
	 * Fallback size, kept when no supported size passes the minimums or the size lookup throws.
	 */
	private int videoWidth = 640;
	private int videoHeight = 480;

	private Camera camera;
	private Parameters cameraParameters;

	private CamcorderProfile profile;

	private MediaRecorder mediaRecorder;
	private Handler handler;
	private String outputPath;
	private int recordedTime;
	private final Runnable recordTimer = new Runnable() {

		@Override
		public void run() {
			// Ticks every 100 ms. recordedTime is in milliseconds, although the listener names it
			// progressSecond.
			recordedTime += 1000 / 10; // 100ms
			if (listener != null && recording) {
				listener.onRecording(MAX_RECORD_TIME, recordedTime);
			}
			// With 100 ms ticks, the 150th tick gives 15000 / 1000 = 15, which is not below 15, so
			// recording stops after about 15 seconds; a cleared recording flag also ends the loop.
			if (((recordedTime / 1000) < MAX_RECORD_TIME) && recording) {
				handler.postDelayed(recordTimer, 1000 / 10);
			} else {
				stopRecord();
				handler.removeCallbacks(this);
			}
		}
	};

	private boolean recording;
	private MVideoRecordListener listener;
	private AutoFocusManager autoFocusManager;
	private final SurfaceHolder surfaceHolder;
	private final Activity activity;
	/**
	 * Ring volume captured by muteAudio and written back by restoreAudio.
	 */
	private int savedVolume = 0;

	public MVideoRecorder(SurfaceHolder surfaceHolder, Activity activity) {
		this.surfaceHolder = surfaceHolder;
		this.activity = activity;
		handler = new Handler();
		autoFocusManager = new AutoFocusManager(this.activity);
		try {
			// This one model gets QUALITY_HIGH; all others ask for 480p, and if that profile
			// cannot be fetched, QUALITY_HIGH is used instead.
			if ("GT-I9507V".equals(Build.MODEL)) {
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
			} else {
				profile = CamcorderProfile.get(CamcorderProfile.QUALITY_480P);
			}
		} catch (Exception e) {
			NLog.e(TAG, e);
			profile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
		}
	}

	public void setRecordListener(MVideoRecordListener listener) {
		this.listener = listener;
	}

	/**
	 * 开启预览
	 */
	public void startPreview(int orientation, int cameraId) {
		try {
			// Does nothing while a camera is held, which is why changeCamera calls stopPreview
			// first.
			if (camera == null) {
				camera = Camera.open(cameraId);
				configureCamera();
				camera.stopPreview();
				camera.setPreviewDisplay(surfaceHolder);
				camera.setDisplayOrientation(orientation);
				camera.startPreview();
				autoFocusManager.start(camera);
				if (listener != null) {
					listener.onRecordPre(videoWidth, videoHeight);
				}
			}
		} catch (Exception e) {
			if (listener != null) {
				listener.onRecordPreError();
			}
		}
	}

	public void changeCamera(int orientation, int cameraId) {
		stopPreview();
		startPreview(orientation, cameraId);
	}

	private void deleteFile(String path) {
		File temp=new File(path);
		if (temp.exists()) {
			temp.delete();
		}
	}

	public void stopPreview() {
		if (camera != null) {
			// Focus handling stops first so no sensor-triggered autoFocus reaches the released
			// camera.
			autoFocusManager.stop();
			camera.setPreviewCallback(null);
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	public void startRecord(String outputPathArg, int orientation) {
		// Ignored for an empty path or while already recording.
		if (TextUtils.isEmpty(outputPathArg) || recording) {
			return;
		}
		outputPath = outputPathArg;
		// Audio is muted around prepare and start; restoreAudio runs after the try block, so
		// volumes come back on success and on failure alike.
		muteAudio();
		try {
			setupRecorder(outputPath, orientation);
			mediaRecorder.prepare();
			mediaRecorder.start();
			recording = true;
			if (listener != null) {
				listener.onRecordStart();
			}
			// Progress restarts at zero and is reported once immediately, before the timer's first
			// tick 100 ms later.
			recordedTime = 0;
			if (listener != null) {
				listener.onRecording(MAX_RECORD_TIME, recordedTime);
			}
			// Removing pending callbacks first keeps a single timer chain running.
			handler.removeCallbacks(recordTimer);
			handler.postDelayed(recordTimer, 1000 / 10);
		} catch (Exception e) {
			NLog.e(TAG, e);
			// On failure the half-built recorder is released and any partial output file deleted.
			releaseMediaRecorder();
			deleteFile(outputPath);
			if (listener != null) {
				listener.onRecordPreError();
			}
		}
		restoreAudio();
	}

	private void setupRecorder(String path, int orientation) {
		mediaRecorder = new MediaRecorder();
		// The camera opened by startPreview must be unlocked before MediaRecorder can take it;
		// without a prior startPreview, camera is null and the exception lands in startRecord's
		// catch.
		camera.unlock();
		mediaRecorder.setCamera(camera);
		mediaRecorder.setPreviewDisplay(surfaceHolder.getSurface());
		mediaRecorder.setAudioSource(MediaRecorder.AudioSource.DEFAULT);
		mediaRecorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
		// These fields overwrite the shared profile object on every recording; setProfile comes
		// after the audio and video sources, the order MediaRecorder requires.
		profile.videoCodec = MediaRecorder.VideoEncoder.H264;
		profile.fileFormat = MediaRecorder.OutputFormat.MPEG_4;// 文件格式
		profile.videoBitRate = 800 * 1024;
		profile.audioCodec = MediaRecorder.AudioEncoder.AAC;
		profile.audioChannels = 2;
		profile.audioBitRate = 44100;
		mediaRecorder.setProfile(profile);
		mediaRecorder.setOrientationHint(orientation);
		mediaRecorder.setMaxDuration(MAX_RECORD_TIME * 1000);
		mediaRecorder.setMaxFileSize(MAX_RECORD_FILE_SIZE);
		mediaRecorder.setOutputFile(path);
		// Called after setProfile so the size chosen by updateVideoSize replaces the profile's
		// own.
		mediaRecorder.setVideoSize(videoWidth, videoHeight);
		mediaRecorder
				.setOnErrorListener(new MediaRecorder.OnErrorListener() {
					@Override
					public void onError(android.media.MediaRecorder arg0,
							int arg1, int arg2) {
						NLog.e(TAG, "recorder onError arg1 = " + arg1
								+ ",arg2 = " + arg2);
						stopRecord();
					}
				});
		mediaRecorder.setOnInfoListener(new MediaRecorder.OnInfoListener() {
			
			@Override
			public void onInfo(android.media.MediaRecorder mr, int what, int extra) {
				NLog.e(TAG, "recorder onInfo arg1 = " + what+ ",arg2 = " + extra);
				// Only the file-size notice calls stopRecord here; other notices, including a
				// duration notice, are just logged.
				if (MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED ==what) {
					stopRecord();
				}
			}
		});
	}

	public void stopRecord() {
		// Acts only while a recorder exists and the flag is set, so the timer, the info and error
		// listeners and surface teardown can all call it and only the first call does work.
		if (mediaRecorder != null && recording) {
			try {
				mediaRecorder.setOnErrorListener(null);
				mediaRecorder.stop();
				releaseMediaRecorder();
				if (listener != null) {
					listener.onRecordFinish(outputPath, recordedTime);
				}
			} catch (Exception e) {
				// MediaRecorder.stop throws when no usable data was captured; the file is then
				// deleted and onRecordStopError gets the elapsed milliseconds.
				NLog.e(TAG, e);
				releaseMediaRecorder();
				deleteFile(outputPath);
				if (listener != null) {
					listener.onRecordStopError(recordedTime);
				}
			}
		}
	}

	public void releaseMediaRecorder() {
		// Clearing the flag first makes later stopRecord calls and the timer's next check treat
		// recording as over.
		recording = false;
		NLog.v(TAG, "Releasing media recorder.");
		if (mediaRecorder != null) {
			mediaRecorder.reset();
			mediaRecorder.release();
			mediaRecorder = null;
		}
	}

	public boolean supportFlash() {
		// Reads cameraParameters, which only exist after startPreview has run configureCamera.
		List<String> flashModes = cameraParameters.getSupportedFlashModes();
		if (flashModes != null && flashModes.size() > 0) {
			return true;
		}
		return false;
	}

	public void switchFlash(boolean open) {
		String regexValue = null;
		if (open) {
			// Torch is preferred over on; if no requested mode is supported, the flash setting is
			// left untouched.
			regexValue = chooseSupportedValue(
					cameraParameters.getSupportedFlashModes(),
					Parameters.FLASH_MODE_TORCH, Parameters.FLASH_MODE_ON);
		} else {
			regexValue = chooseSupportedValue(
					cameraParameters.getSupportedFlashModes(),
					Parameters.FLASH_MODE_OFF);
		}
		if (regexValue != null) {
			cameraParameters.setFlashMode(regexValue);
			camera.setParameters(cameraParameters);
		}
	}

	private void muteAudio() {
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, true);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
		savedVolume = audioManager
				.getStreamVolume(AudioManager.STREAM_RING);
		audioManager
				.setStreamVolume(AudioManager.STREAM_RING, 0, 0);
	}

	private void restoreAudio() {
		AudioManager audioManager = (AudioManager) activity
				.getSystemService(Context.AUDIO_SERVICE);
		audioManager.setStreamMute(AudioManager.STREAM_SYSTEM, false);
		audioManager.setStreamMute(AudioManager.STREAM_MUSIC, false);
		audioManager.setStreamVolume(AudioManager.STREAM_RING,
				savedVolume, 0);
	}

	private void updateVideoSize() {
		cameraParameters = camera.getParameters();
		try {
			List<Camera.Size> supportedPreviewSizes = cameraParameters
					.getSupportedVideoSizes();
			// Devices that report no separate video sizes fall back to preview sizes.
			if (supportedPreviewSizes == null || supportedPreviewSizes.size() == 0) {
				supportedPreviewSizes = cameraParameters
						.getSupportedPreviewSizes();
			}
			List<Camera.Size> sortedSizes = new ArrayList<Camera.Size>(
					supportedPreviewSizes);
			// Sorted by area, smallest first, so the loop below takes the smallest size meeting
			// both minimums.
			Collections.sort(sortedSizes, new Comparator<Camera.Size>() {
				@Override
				public int compare(Size s1, Size s2) {
					return compareArea(s1, s2);
				}

				public int compareArea(Camera.Size lhs, Camera.Size rhs) {
					int leftArea = lhs.height * lhs.width;
					int rightArea = rhs.height * rhs.width;
					if (rightArea < leftArea){
						return 1;
					}
					if (rightArea > leftArea) {
						return -1;
					}
					return 0;
				}
			});
			// For 176x144, 320x240 and 640x480, the first fails width, the second fails height
			// (240 < 320), and 640x480 is chosen; if none pass, the previous width and height
			// stay.
			for (Camera.Size size : sortedSizes) {
				if (size.width >= MIN_WIDTH && size.height >= MIN_HEIGHT) {
					videoWidth = size.width;
					videoHeight = size.height;
					break;
				}
			}
			StringBuilder sb = new StringBuilder();
			for (Camera.Size size : sortedSizes) {
				sb.append(size.width).append('x').append(size.height)
						.append(' ');
			}
			NLog.i(TAG, "Supported Video sizes: " + sb);
		} catch (Exception e) {
			NLog.e(TAG, e);
		}
		NLog.i(TAG, "caculated Video size:" + videoWidth + "*"+ videoHeight);
	}

	private void configureCamera() {
		updateVideoSize();
		cameraParameters.setPreviewSize(videoWidth, videoHeight);
		cameraParameters.setPreviewFrameRate(profile.videoFrameRate);
		cameraParameters.setFlashMode(Parameters.FLASH_MODE_OFF);
		// String parameter keys: recording-hint is always set, stabilization only when the
		// supported key reads "true".
		cameraParameters.set("recording-hint", "true");
		if ("true".equals(cameraParameters.get("video-stabilization-supported"))) {
			cameraParameters.set("video-stabilization", "true");
		}
		String regexValue = null;
		regexValue = chooseSupportedValue(
				cameraParameters.getSupportedFocusModes(),
				Camera.Parameters.FOCUS_MODE_AUTO);
		if (regexValue != null) {
			cameraParameters.setFocusMode(regexValue);
		}
		// A rejected parameter set is only logged, leaving the camera on its previous settings
		// while startPreview carries on.
		try {
			camera.setParameters(cameraParameters);
		} catch (Exception e) {
			NLog.v(TAG, e.toString());
		}
	}

	/**
	 * Returns the first desired mode, in argument order, that appears in availableModes, or null
	 * when the list is null or nothing matches; static so AutoFocusManager can share it.
	 */
	private static String chooseSupportedValue(Collection<String> availableModes,
			String... desiredModes) {
		NLog.i(TAG, "Supported values: " + availableModes);
		String result = null;
		if (availableModes != null) {
			for (String desiredMode : desiredModes) {
				if (availableModes.contains(desiredMode)) {
					result = desiredMode;
					break;
				}
			}
		}
		NLog.i(TAG, "Settable value: " + result);
		return result;
	}

	public interface MVideoRecordListener {
		public void onRecordPre(int videoWidth, int videoHeight);

		public void onRecordPreError();

		public void onRecordStart();

		/**
		 * maxSecond is in seconds, but progressSecond here and below carries recordedTime in
		 * milliseconds.
		 */
		public void onRecording(int maxSecond, int progressSecond);

		public void onRecordStopError(int progressSecond);

		public void onRecordFinish(String path, int progressSecond);
	}

	/**
	 * Keeps the camera in focus: continuous-video focus when supported, otherwise auto focus
	 * re-triggered by accelerometer movement; nothing is done if neither mode exists.
	 */
	public static class AutoFocusManager implements
			Camera.AutoFocusCallback {

		private Context context;
		private Camera camera;
		private SensorManager sensorManager;
		private Sensor sensor;
		private SensorEventListener sensorListener;
		private float lastX = 0, lastY = 0, lastZ = 0;
		private boolean focusSettled = false;
		private float threshold = 0.5f;

		public AutoFocusManager(Context context) {
			this.context = context;
		}

		public void start(Camera camera) {
			if (this.camera != null) {
				stop();
			}
			this.camera = camera;
			Camera.Parameters params = camera.getParameters();
			List<String> modes = params.getSupportedFocusModes();
			String focusMode = chooseSupportedValue(modes,
					Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
			if (focusMode != null) {
				NLog.v(TAG, "start FOCUS_MODE_CONTINUOUS_VIDEO");
				params.setFocusMode(focusMode);
				camera.setParameters(params);
			} else {
				focusMode = chooseSupportedValue(modes,Camera.Parameters.FOCUS_MODE_AUTO);
				if (focusMode != null) {
					NLog.v(TAG, "FOCUS_MODE_AUTO Sensor");
					params.setFocusMode(focusMode);
					camera.setParameters(params);
					startSensorMonitor();
				}
			}
		}

		public void stop() {
			if (sensorManager != null) {
				stopSensorMonitor();
			}
			camera = null;
		}

		private void triggerAutoFocus() {
			try {
				camera.autoFocus(this);
			} catch (RuntimeException e) {
				NLog.w(TAG, e.toString());
			}
		}

		private void startSensorMonitor() {
			triggerAutoFocus();
			sensorManager = (SensorManager) context
					.getSystemService(Context.SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			sensorListener = new SensorEventListener() {
				@Override
				public void onSensorChanged(SensorEvent event) {
					float x = event.values[0];
					float y = event.values[1];
					float z = event.values[2];

					// All-zero last values mark the first event, which only seeds the baseline so
					// no delta is seen.
					if (lastX == lastY && lastX == lastZ && lastX == 0) {
						lastX = x;
						lastY = y;
						lastZ = z;
					}

					float deltaX = Math.abs(lastX - x);
					float deltaY = Math.abs(lastY - y);
					float deltaZ = Math.abs(lastZ - z);

					// Refocuses only after the last focus finished; for example lastX 0.1 and x
					// 0.7 give 0.6 > 0.5 and trigger a new focus.
					if (focusSettled
							&& (deltaX > threshold || deltaY > threshold || deltaZ > threshold)) {
						NLog.i(TAG, "Sensor autofocus");
						focusSettled = false;
						triggerAutoFocus();
					}

					lastX = x;
					lastY = y;
					lastZ = z;
				}

				@Override
				public void onAccuracyChanged(Sensor s, int accuracy) {
				}
			};
			sensorManager.registerListener(sensorListener, sensor,
					SensorManager.SENSOR_DELAY_NORMAL);
		}

		private void stopSensorMonitor() {
			try {
				// Uses camera, so stop runs this before clearing the field, and
				// MVideoRecorder.stopPreview calls stop before release.
				camera.cancelAutoFocus();
			} catch (RuntimeException e) {
				NLog.w(TAG, e.toString());
			}
			sensorManager.unregisterListener(sensorListener, sensor);
			sensorManager = null;
			sensor = null;
			sensorListener = null;
			focusSettled = false;
		}

		@Override
		public void onAutoFocus(boolean success, Camera remaining) {
			NLog.d(TAG, "onAutoFocus:" + success);
			// Set on failure as well as success, so the next movement can retry focus.
			focusSettled = true;
		}
	}

}
