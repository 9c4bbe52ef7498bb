/*
 * Holds the camera orientation and id for a SmartVideoRecorder that it creates in init, and
 * consumes every touch. The recorder reads these values when the surface becomes ready.
 * changeCamera stores new values before asking the recorder to reopen the camera, so a later
 * surface rebuild uses the same camera.
 */
package com.obvalin.rongtalk.media;

import android.app.Activity;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.TextureView;

import com.obvalin.ngcc.utils.NLog;

@SuppressWarnings("deprecation")
public class SmartVideoRecorderTextureView extends TextureView {
    private SmartVideoRecorder recorder;
    private int orientation;
    private int cameraPosition;

    public int getOrientation() {
        return orientation;
    }

    int getCameraPosition() {
        return cameraPosition;
    }

    public SmartVideoRecorderTextureView(Context context) {
        super(context);
    }

    public SmartVideoRecorderTextureView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void init(Activity context, int orientation, int cameraPosition) {
        NLog.d("RecorderSurface", "init");
        this.orientation = orientation;
        recorder = new SmartVideoRecorder(this, context);
        this.cameraPosition = cameraPosition;
    }

    public SmartVideoRecorder getRecorder() {
        return recorder;
    }

    public void changeCamera(int orientation, int cameraPosition) {
        NLog.d("RecorderSurface", "chageCamera:" + orientation + "," + cameraPosition);
        this.orientation = orientation;
        this.cameraPosition = cameraPosition;
        if (recorder != null) {
            recorder.changeCamera(orientation, this.cameraPosition);
        }
    }

    /**
     * Returning true consumes every touch on this view.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return true;
    }
}
