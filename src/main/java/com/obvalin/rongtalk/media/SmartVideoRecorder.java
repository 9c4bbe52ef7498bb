/*
 * Drives an Android camera preview on a SmartVideoRecorderTextureView and records short clips
 * through NativeMediaRecoder, reporting progress to an MVideoRecordListener. When the view's
 * SurfaceTexture becomes available, startPreview opens the camera and applies preview size, fps
 * range, flash, stabilisation and focus settings. It then hands the camera to AutoFocusManager;
 * when the surface is destroyed, recording stops and the camera is released. startRecord needs an
 * open camera and starts a 100 ms tick on the handler that counts elapsed milliseconds and ends
 * recording at MAX_RECORD_TIME seconds. The camera, cached parameters, recorder and recording flag
 * are shared by these methods without synchronization, and the ticks run on the looper of the
 * thread that built this object.
 */
package com.obvalin.rongtalk.media;

import android.app.Activity;
import android.content.Context;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.CamcorderProfile;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.MessageQueue;
import android.text.TextUtils;
import android.view.TextureView;

import com.obvalin.ngcc.utils.NLog;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

@SuppressWarnings("deprecation")
public class SmartVideoRecorder {
    public static final int MIN_RECORD_TIME = 2;
    /**
     * Seconds; recordTimer compares it with recordedMillis / 1000, so recording ends once 15000 ms
     * have been counted.
     */
    public static final int MAX_RECORD_TIME = 15;
    /**
     * 20 * 1024 * 1024 = 20971520 bytes.
     */
    public static final int MAX_RECORD_FILE_SIZE = 20 * 1024 * 1024;
    /**
     * Output size handed to the native recorder (480 wide, 640 high); updatePreviewSize also uses
     * these as lower bounds for the preview size.
     */
    public static final int VIDEO_WIDTH = 480;
    public static final int VIDEO_HEIGHT = 640;

    private final SmartVideoRecorderTextureView textureView;
    private final Activity activity;
    private SurfaceTexture surfaceTexture;
    private MVideoRecordListener listener;
    private Camera camera;
    private AutoFocusManager autoFocusManager;
    private NativeMediaRecoder recorder;
    private CamcorderProfile camcorderProfile;
    private Camera.Parameters parameters;
    /**
     * Target rate: 25000 in the camera's fps-times-1000 units for the range search, and also
     * passed to setPreviewFrameRate and the recorder.
     */
    private final int defaultFrameRate = 25;
    private int[] fpsRange;
    /**
     * Starts as 640x480 (the output constants swapped) and is kept whenever no supported size
     * passes updatePreviewSize's check; onRecordPre reports these values.
     */
    private int previewWidth = VIDEO_HEIGHT;
    private int previewHeight = VIDEO_WIDTH;
    private String videoPath;
    /**
     * Milliseconds since recording began, advanced by 100 per tick.
     */
    private int recordedMillis;
    private boolean recording;

    /**
     * Created on the constructing thread, so recordTimer runs on that thread's looper.
     */
    private final Handler handler;

    /**
     * Frame rate read back from the camera after parameters are applied, not the requested one.
     */
    private int frameRate = 25;

    public static interface MVideoRecordListener {
        public void onRecordPre(int videoWidth, int videoHeight);

        public void onRecordPreError();

        public void onRecordStart();

        public void onRecording(int maxTimes, int addTimes);

        public void onRecordFinish(String path, int times);

        public void onRecordStopError(int times);
    }

    /**
     * Keeps the camera focused: continuous-video focus when supported, otherwise auto focus that
     * is re-triggered by accelerometer movement after each finished pass.
     */
    public static class AutoFocusManager implements Camera.AutoFocusCallback {

        /**
         * Last accelerometer reading; all three at zero means no baseline has been taken yet.
         */
        private float lastX = 0;
        private float lastY = 0;
        private float lastZ = 0;
        private Camera camera;
        /**
         * Set when a focus pass reports back and cleared when a new one is triggered, so movement
         * never starts a pass while one is pending.
         */
        private boolean focusDone = false;
        private SensorEventListener sensorListener;
        private SensorManager sensorManager;
        private Sensor sensor;

        /**
         * Change in m/s² on any one axis between consecutive readings that counts as movement.
         */
        private float movementThreshold = 0.5f;

        /**
         * The context is not kept; start receives one instead.
         */
        public AutoFocusManager(Context context) {
            // do nothing
        }

        /**
         * A previous camera is stopped first, which restores its focus mode and unregisters its
         * sensor listener before this camera is taken over.
         */
        public void start(Camera camera, Context context) {
            if (this.camera != null) {
                this.stop();
            }
            this.camera = camera;
            Camera.Parameters parameters = camera.getParameters();
            List<String> supportedFocusModes = parameters
                    .getSupportedFocusModes();
            // Continuous-video focus needs no triggering, so no sensor listener is registered in
            // this branch.
            String focusMode = chooseSupportedValue(supportedFocusModes,
                    Camera.Parameters.FOCUS_MODE_CONTINUOUS_VIDEO);
            if (focusMode != null) {
                NLog.v("SmartVideoRecorder", "start FOCUS_MODE_CONTINUOUS_VIDEO");
                parameters.setFocusMode(focusMode);
                camera.setParameters(parameters);
            } else {
                // Fallback: plain auto focus only holds after each trigger, so the accelerometer
                // is used to re-trigger it.
                focusMode = chooseSupportedValue(supportedFocusModes,
                        Camera.Parameters.FOCUS_MODE_AUTO);
                if (focusMode != null) {
                    NLog.v("SmartVideoRecorder", "FOCUS_MODE_AUTO Sensor");
                    parameters.setFocusMode(focusMode);
                    camera.setParameters(parameters);
                    startSensorFocus(context);
                }
            }
        }

        /**
         * Unregisters any sensor listener, puts the camera back in FOCUS_MODE_AUTO when supported
         * and drops the reference; a second call without start finds nothing to do.
         */
        public void stop() {
            if (sensorManager != null) {
                stopSensorFocus();
            }
            if (camera != null) {
                Camera.Parameters parameters = camera.getParameters();
                String focusMode = chooseSupportedValue(
                        parameters.getSupportedFocusModes(),
                        Camera.Parameters.FOCUS_MODE_AUTO);
                if (focusMode != null) {
                    NLog.v("SmartVideoRecorder", "SET TO FOCUS_MODE_AUTO");
                    parameters.setFocusMode(focusMode);
                    camera.setParameters(parameters);
                }
            }
            camera = null;
        }

        /**
         * A RuntimeException from autoFocus is logged and swallowed; focusDone then stays false
         * until some onAutoFocus callback arrives.
         */
        private void triggerAutoFocus() {
            try {
                camera.autoFocus(this);
            } catch (RuntimeException re) {
                NLog.w("SmartVideoRecorder", re.toString());
            }
        }

        /**
         * Starts one focus pass at once, then listens to the accelerometer at SENSOR_DELAY_NORMAL;
         * with a null context only that first pass runs.
         */
        private void startSensorFocus(Context context) {
            triggerAutoFocus();
            if (context != null) {
                sensorManager = (SensorManager) context
                        .getSystemService(android.content.Context.SENSOR_SERVICE);
                sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
                sensorListener = new SensorEventListener() {
                    @Override
                    public void onSensorChanged(SensorEvent event) {
                        float x = event.values[0];
                        float y = event.values[1];
                        float z = event.values[2];
                        // The first event only seeds the baseline, so its deltas are zero and it
                        // cannot trigger a focus.
                        if (lastX == lastY && lastX == lastZ && lastX == 0) {
                            lastX = x;
                            lastY = y;
                            lastZ = z;
                        }
                        float deltaX = Math.abs(lastX - x);
                        float deltaY = Math.abs(lastY - y);
                        float deltaZ = Math.abs(lastZ - z);

                        // Example: lastY 9.6 and y 10.3 give 0.7 > 0.5, so after a finished pass a
                        // new one starts; smaller jitter on every axis is ignored.
                        if (focusDone
                                && ((deltaX > movementThreshold)
                                        || (deltaY > movementThreshold) || (deltaZ > movementThreshold))) {
                            NLog.i("SmartVideoRecorder", "Sensor autofocus");
                            focusDone = false;
                            triggerAutoFocus();
                        }
                        // The baseline moves on every event, so deltas compare consecutive
                        // readings, not the position at the last focus.
                        lastX = x;
                        lastY = y;
                        lastZ = z;
                    }

                    @Override
                    public void onAccuracyChanged(Sensor sensor, int accuracy) {
                        // do nothing
                    }
                };
                sensorManager.registerListener(sensorListener, sensor,
                        SensorManager.SENSOR_DELAY_NORMAL);
            }
        }

        /**
         * Reached only from stop while camera is still set; cancels a pending focus and clears the
         * sensor state so a later start registers afresh.
         */
        private void stopSensorFocus() {
            try {
                camera.cancelAutoFocus();
            } catch (RuntimeException re) {
                NLog.w("SmartVideoRecorder", re.toString());
            }
            sensorManager.unregisterListener(sensorListener, sensor);

            sensorManager = null;
            sensor = null;
            sensorListener = null;
            focusDone = false;
        }

        @Override
        public void onAutoFocus(boolean success, Camera camera) {
            NLog.d("SmartVideoRecorder", "onAutoFocus:" + success);
            focusDone = true;
        }
    }

    /**
     * Picks a camcorder profile, falling back to QUALITY_HIGH when the lookup throws, and
     * registers the surface listener that drives the preview lifecycle.
     */
    public SmartVideoRecorder(SmartVideoRecorderTextureView textureView, Activity activity) {
        super();
        this.textureView = textureView;
        this.activity = activity;
        this.handler = new Handler();
        autoFocusManager = new AutoFocusManager(activity);
        try {
            // One device model is given QUALITY_HIGH directly instead of 480p.
            if ("GT-I9507V".equals(Build.MODEL)) {
                camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
            } else {
                camcorderProfile = CamcorderProfile
                        .get(CamcorderProfile.QUALITY_480P);
            }
        } catch (Exception e) {
            NLog.e("SmartVideoRecorder", e);
            camcorderProfile = CamcorderProfile.get(CamcorderProfile.QUALITY_HIGH);
        }
        this.textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(final SurfaceTexture surface, int width, int height) {
                NLog.d("SmartVideoRecorder", "onSurfaceTextureAvailable");
                surfaceTexture = surface;
                // 设置空闲等待监听
                Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
                    @Override
                    public boolean queueIdle() {
                        NLog.d("SmartVideoRecorder",
                                "onSurfaceTextureAvailable, start previewe, " + surface);
                        // Runs once the queue is idle; orientation and camera id are read from the
                        // view at that moment, so values stored by its changeCamera are used.
                        startPreview(textureView.getOrientation(), textureView.getCameraPosition());
                        // Returning false removes this idle handler after its single run.
                        return false;
                    }
                });
            }

            @Override
            public void onSurfaceTextureSizeChanged(SurfaceTexture surface, int width, int height) {
                // do noting
            }

            @Override
            public boolean onSurfaceTextureDestroyed(SurfaceTexture surface) {
                NLog.d("SmartVideoRecorder", "onTexureView Destroyed");
                // Recording stops before the camera is released because the recorder was built on
                // that camera.
                stopRecord();
                stopPreview();
                // Returning false tells TextureView not to release the SurfaceTexture itself.
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(SurfaceTexture surface) {
                // do noting
            }
        });
    }

    public void setRecordListener(MVideoRecordListener recordListener) {
        listener = recordListener;
    }

    /**
     * Does nothing until a surface exists, or while a camera is already open; any exception while
     * opening or configuring is reported as onRecordPreError.
     */
    public void startPreview(int orientation, int cameraPosition) {
        try {
            if (surfaceTexture == null || camera != null) {
                return;
            }
            camera = Camera.open(cameraPosition);
            parameters = camera.getParameters();
            applyCameraParameters();
            camera.stopPreview();

            camera.setPreviewTexture(surfaceTexture);
            camera.setDisplayOrientation(orientation);
            camera.startPreview();
            // Runs after startPreview because autoFocus needs a running preview; it may replace
            // the FOCUS_MODE_AUTO set in applyCameraParameters with continuous-video focus.
            autoFocusManager.start(camera, activity);
            if (listener != null) {
                listener.onRecordPre(previewWidth, previewHeight);
            }
        } catch (Exception e) {
            if (listener != null) {
                listener.onRecordPreError();
            }
        }
    }

    /**
     * Releasing first is required, since startPreview returns early while a camera is open.
     */
    public void changeCamera(int orientation, int cameraPosition) {
        stopPreview();
        startPreview(orientation, cameraPosition);
    }

    private void deleteFile(String path) {
        File file = new File(path);
        if (file.exists()) {
            file.delete();
        }
    }

    /**
     * The focus manager is stopped while the camera is still valid, because its stop resets the
     * focus mode on that camera.
     */
    public void stopPreview() {
        if (camera != null) {
            autoFocusManager.stop();
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Ignores an empty path or a recording already running. Builds a NativeMediaRecoder on the
     * open camera at its current preview size; if it fails to start, it is released and
     * onRecordPreError is sent. An exception, including the one from a camera that was never
     * opened, also deletes the file at videoPath.
     */
    public void startRecord(String imageFilePath, final int cameraPosition) {
        NLog.d("SmartVideoRecorder", "startRecord");
        if (TextUtils.isEmpty(imageFilePath) || recording) {
            return;
        }
        videoPath = imageFilePath;
        try {
            Camera.Size previewSize = camera.getParameters().getPreviewSize();
            NLog.d("SmartVideoRecorder", "preivew size: " + previewSize.width + "x" + previewSize.height);
            recorder = new NativeMediaRecoder(camera, previewSize.width, previewSize.height);
            if (recorder.startRecoder(videoPath, cameraPosition, VIDEO_WIDTH,
                    VIDEO_HEIGHT, 500, defaultFrameRate)) {
                recording = true;
                if (listener != null) {
                    listener.onRecordStart();
                }
                recordedMillis = 0;
                if (listener != null) {
                    // The first progress report is (15, 0): the maximum in seconds, the elapsed
                    // time in milliseconds.
                    listener.onRecording(MAX_RECORD_TIME, recordedMillis);
                }
                // Clearing any pending tick first keeps a single timer chain alive across repeated
                // starts.
                handler.removeCallbacks(recordTimer);
                // Ticks come every 100 ms after start.
                handler.postDelayed(recordTimer, 100);
            } else {
                if (listener != null) {
                    listener.onRecordPreError();
                }
                releaseRecorder();
            }
        } catch (Exception e) {
            NLog.e("SmartVideoRecorder", e);
            releaseRecorder();
            deleteFile(videoPath);
            if (listener != null) {
                this.listener.onRecordPreError();
            }
        }
    }

    private final Runnable recordTimer = new Runnable() {
        @Override
        public void run() {
            // Example: after 150 ticks recordedMillis is 15000, and 15000 / 1000 = 15 is not below
            // MAX_RECORD_TIME, so that tick stops the recording.
            recordedMillis = recordedMillis + 100;
            if (listener != null && recording) {
                listener.onRecording(MAX_RECORD_TIME, recordedMillis);
            }
            // If recording was ended elsewhere, the chain ends here too; stopRecord then does
            // nothing because recording is already false.
            if (recordedMillis / 1000 < MAX_RECORD_TIME && recording) {
                handler.postDelayed(this, 100);
            } else {
                stopRecord();
                handler.removeCallbacks(this);
            }
        }
    };

    /**
     * Acts only while a recording is active. On success the recorder is released before
     * onRecordFinish gets the path and elapsed milliseconds; if stop throws, the partial file is
     * deleted and onRecordStopError gets the elapsed milliseconds.
     */
    public void stopRecord() {
        if (recorder != null && recording) {
            try {
                recorder.stop();
                releaseRecorder();
                if (this.listener != null) {
                    listener.onRecordFinish(videoPath, recordedMillis);
                }
            } catch (Exception e) {
                NLog.e("SmartVideoRecorder", e);
                releaseRecorder();
                deleteFile(videoPath);
                if (listener != null) {
                    listener.onRecordStopError(recordedMillis);
                }
            }
        }
    }

    /**
     * Clearing recording first also ends recordTimer at its next tick.
     */
    private void releaseRecorder() {
        recording = false;
        NLog.v("SmartVideoRecorder", "Releasing media recorder.");
        if (recorder != null) {
            recorder.release();
            recorder = null;
        }
    }

    /**
     * Reads the parameters cached by startPreview, so a preview must have been started first.
     */
    public boolean supportFlash() {
        List<String> flashModes = parameters.getSupportedFlashModes();
        if (flashModes == null || flashModes.size() <= 0) {
            return false;
        }
        return true;
    }

    /**
     * Turning on prefers the steady torch over FLASH_MODE_ON; the cached parameters are changed
     * and pushed to the camera only when a matching mode is supported.
     */
    public void switchFlash(boolean on) {
        String flashMode;
        if (on) {
            flashMode = chooseSupportedValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_TORCH,
                    Camera.Parameters.FLASH_MODE_ON);
        } else {
            flashMode = chooseSupportedValue(parameters.getSupportedFlashModes(), Camera.Parameters.FLASH_MODE_OFF);
        }
        if (flashMode != null) {
            parameters.setFlashMode(flashMode);
            camera.setParameters(parameters);
        }
    }

    /**
     * With no camera the callback gets false at once. Otherwise the automatic focus manager is
     * stopped so its sensor-triggered passes cannot overlap, one autoFocus runs, and the manager
     * is restarted before the caller's callback gets the result.
     */
    public void startFocus(final Camera.AutoFocusCallback callback) {
        if (camera == null) {
            callback.onAutoFocus(false, null);
        } else {
            if (autoFocusManager != null) {
                autoFocusManager.stop();
            }
            camera.autoFocus(new Camera.AutoFocusCallback() {
                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    if (autoFocusManager != null) {
                        autoFocusManager.start(camera, activity);
                    }
                    callback.onAutoFocus(success, camera);
                }
            });
        }
    }

    /**
     * Cancels a manual focus pass and hands control back to the automatic focus manager.
     */
    public void cancelFocus() {
        if (camera != null) {
            camera.cancelAutoFocus();
            if (autoFocusManager != null) {
                autoFocusManager.start(camera, activity);
            }
        }
    }

    /**
     * Chooses the smallest-area supported size with width at least 480 and height at least 640.
     * Example: 640x480, 1280x720 and 1920x1080 sort in that order; 640x480 fails on height, so
     * 1280x720 is chosen. If no size passes, or an exception is logged, the previous values stay.
     */
    private void updatePreviewSize() {
        try {
            List<Camera.Size> sizeList = parameters.getSupportedPreviewSizes();
            if (sizeList == null || sizeList.size() == 0) {
                parameters.getSupportedPreviewSizes();
            }
            // 按面积从小到大排序
            List<Camera.Size> ratio43List = new ArrayList<Camera.Size>(sizeList);
            Collections.sort(ratio43List, new Comparator<Camera.Size>() {
                @Override
                public int compare(Camera.Size lhs, Camera.Size rhs) {
                    return compareSizes(lhs, rhs);
                }

                public int compareSizes(Camera.Size lhs, Camera.Size rhs) {
                    int leftArea = lhs.height * lhs.width;
                    int rightArea = rhs.height * rhs.width;
                    if (rightArea < leftArea) {
                        return 1;
                    } else if (rightArea > leftArea) {
                        return -1;
                    }
                    return 0;
                }
            });
            for (Camera.Size size : ratio43List) {
                if (size.width >= VIDEO_WIDTH && size.height >= VIDEO_HEIGHT) {
                    previewWidth = size.width;
                    previewHeight = size.height;
                    break;
                }
            }
            StringBuilder stringBuilder = new StringBuilder();
            for (Camera.Size size : ratio43List) {
                stringBuilder.append(size.width).append('x').append(size.height).append(' ');
            }
            NLog.i("SmartVideoRecorder", "Supported preview sizes: " + stringBuilder);
        } catch (Exception e) {
            NLog.e("SmartVideoRecorder", e);
        }
        NLog.i("SmartVideoRecorder", "caculated preview size:" + previewWidth + "*" + previewHeight);
    }

    /**
     * Ranges are fps * 1000. The first range containing 25000 is the candidate, and any narrower
     * range containing 25000 replaces it. Example: [15000,30000] then [25000,25000] picks the
     * latter. fpsRange is reset on each call, so after a camera switch only the new camera's
     * ranges are considered.
     */
    private void updateFpsRange() {
        try {
            fpsRange = null;
            int[] ints = new int[2];
            // The current range is read only for the log line.
            parameters.getPreviewFpsRange(ints);
            NLog.d("SmartVideoRecorder", "current fps " + ints[0] + " - " + ints[1]);

            // 查找适合的FPS
            for (int[] range : parameters.getSupportedPreviewFpsRange()) {
                int min = range[0];
                int max = range[1];
                NLog.d("SmartVideoRecorder", "SupportedPreviewFpsRange: " + min + " - " + max);
                // 第一个包含目标帧率的范围作为候选
                if (fpsRange == null && min <= defaultFrameRate * 1000
                        && max >= defaultFrameRate * 1000) {
                    fpsRange = range;
                    continue;
                    // 否则我们检查min是否低于需要的，并且当前的max高于需要的
                } else if (min <= defaultFrameRate * 1000
                        && max >= defaultFrameRate * 1000) {
                    // 如果我们找到更窄的范围，替代
                    if (max - min < fpsRange[1] - fpsRange[0]) {
                        fpsRange = range;
                        continue;
                    }
                }
            }
            if (fpsRange != null) {
                NLog.d("SmartVideoRecorder", "best fps " + fpsRange[0] + " - " + fpsRange[1]);
            }
        } catch (Exception e) {
            NLog.e("SmartVideoRecorder", e);
        }
    }

    /**
     * Size and fps range are both derived from the cached parameters before anything is set. A
     * rejected setParameters is only logged, and frameRate is then read back from the camera, so
     * it shows what the camera actually accepted.
     */
    private void applyCameraParameters() {
        updatePreviewSize();
        updateFpsRange();
        parameters.setPreviewSize(previewWidth, previewHeight);
        if (fpsRange != null) {
            parameters.setPreviewFpsRange(fpsRange[0], fpsRange[1]);
        }
        parameters.setPreviewFrameRate(defaultFrameRate);
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        // Stabilisation is switched on through string keys, and only when the camera reports it as
        // supported.
        String valueStabilization = parameters.get("video-stabilization-supported");
        if ("true".equals(valueStabilization)) {
            parameters.set("video-stabilization", "true");
        }
        String focusMode = chooseSupportedValue(parameters.getSupportedFocusModes(),
                Camera.Parameters.FOCUS_MODE_AUTO);
        // AutoFocusManager.start may later switch this to continuous-video focus.
        if (focusMode != null) {
            parameters.setFocusMode(focusMode);
        }
        try {
            camera.setParameters(parameters);
        } catch (Exception e) {
            NLog.v("SmartVideoRecorder", e.toString());
        }
        Camera.Parameters cameraParameters = camera.getParameters();
        frameRate = cameraParameters.getPreviewFrameRate();
        NLog.d("SmartVideoRecorder", "set Preview Video FPS:" + frameRate);
    }

    /**
     * Returns the first desired value, in argument order, that the supported list contains; null
     * when the list is null or nothing matches.
     */
    private static String chooseSupportedValue(Collection<String> supportedValues, String... desiredValues) {
        NLog.i("SmartVideoRecorder", "Supported values: " + supportedValues);
        String result = null;
        if (supportedValues != null) {
            for (String desiredValue : desiredValues) {
                if (supportedValues.contains(desiredValue)) {
                    result = desiredValue;
                    break;
                }
            }
        }
        NLog.i("SmartVideoRecorder", "Settable value: " + result);
        return result;
    }
}
