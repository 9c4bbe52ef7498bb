/*
 * Hands an already previewing Camera to a MediaRecorder and records it, with the microphone, into
 * one MPEG-4 file. The caller builds it with the camera and the preview size, calls startRecoder
 * once, then stop and release. The recorder field is shared by those three calls, and stop and
 * release do nothing until startRecoder has made a recorder.
 */
package com.obvalin.rongtalk.media;

import android.hardware.Camera;
import android.media.MediaRecorder;

import com.obvalin.ngcc.utils.NLog;

/**
 * Records the frames of an open, previewing camera and the microphone into an MPEG-4 file with
 * the platform's MediaRecorder, for SmartVideoRecorder. The output is videoHeight x videoWidth
 * frames (landscape, as the camera gives them) with a rotation hint that shows them upright.
 */
@SuppressWarnings("deprecation")
public class NativeMediaRecoder {
    private static final String TAG = "NativeMediaRecoder";
    private final Camera camera;
    /**
     * The preview size only goes into the log line; the recorded size comes from startRecoder's
     * arguments.
     */
    private final int previewWidth;
    private final int previewHeight;
    /**
     * Null until startRecoder runs, and null again after release.
     */
    private MediaRecorder recorder;

    public NativeMediaRecoder(Camera camera, int previewWidth, int previewHeight) {
        this.camera = camera;
        this.previewWidth = previewWidth;
        this.previewHeight = previewHeight;
    }

    /**
     * Starts recording to path at bitRate kbit/s and frameRate fps, the frames tagged to be turned
     * by orientation degrees (the camera sensor's) when shown; false when the recorder cannot start.
     */
    public boolean startRecoder(String path, int orientation, int videoWidth, int videoHeight,
            int bitRate, int frameRate) {
        NLog.d(TAG, "startRecoder " + path + " preview " + previewWidth + "x" + previewHeight);
        recorder = new MediaRecorder();
        try {
            // The camera must be unlocked before MediaRecorder can use it.
            camera.unlock();
            recorder.setCamera(camera);
            // MediaRecorder needs its sources set before the output format, and the format before
            // size, rate, encoders and output file; calling these in another order makes the
            // setters throw.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setVideoSource(MediaRecorder.VideoSource.CAMERA);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setVideoSize(videoHeight, videoWidth);
            recorder.setVideoFrameRate(frameRate);
            // bitRate is given in kbit/s: 1500 becomes 1,500,000 bit/s.
            recorder.setVideoEncodingBitRate(bitRate * 1000);
            recorder.setVideoEncoder(MediaRecorder.VideoEncoder.H264);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOrientationHint(orientation);
            // The recorder stops writing by itself once the file reaches this size.
            recorder.setMaxFileSize(SmartVideoRecorder.MAX_RECORD_FILE_SIZE);
            recorder.setOutputFile(path);
            // Failures of prepare or start, like those of the setters above, are caught and
            // reported as false.
            recorder.prepare();
            recorder.start();
            return true;
        } catch (Exception e) {
            NLog.e(TAG, e);
            return false;
        }
    }

    public void stop() {
        if (recorder != null) {
            recorder.stop();
        }
    }

    /** Frees the recorder; the camera stays with SmartVideoRecorder, which releases it. */
    public void release() {
        if (recorder != null) {
            // reset returns the recorder to idle before release frees it; clearing the field makes
            // a second stop or release do nothing.
            recorder.reset();
            recorder.release();
            recorder = null;
        }
    }
}
