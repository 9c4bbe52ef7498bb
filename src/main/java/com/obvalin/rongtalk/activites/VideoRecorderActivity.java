/*
 * Records a short video from the device camera into a file path supplied by the launching intent,
 * then lets the user play it back, delete it and record again, or send it. onCreate chooses the
 * first back-facing camera and sizes the preview and playback surfaces. The recorder and player
 * then call back into this activity, and each callback moves the shared state field through the
 * State constants. setState turns the current state into view visibility and button images. A tap
 * on the preview starts an autofocus; uiHandler then shows and later clears the focus indicator
 * using message codes 1 to 3.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.hardware.Camera;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.media.MVideoPlayer;
import com.obvalin.rongtalk.media.MVideoPlayerSurfaceView;
import com.obvalin.rongtalk.media.SmartVideoFocusIndicatorView;
import com.obvalin.rongtalk.media.SmartVideoRecorder;
import com.obvalin.rongtalk.media.SmartVideoRecorderTextureView;
import com.obvalin.rongtalk.ui.widget.TimeIndicatorView;
import com.jalvezo.rongxin.R;

import java.io.File;

import org.telegram.android.AndroidUtilities;

public class VideoRecorderActivity extends BaseFullScreenActivity implements View.OnClickListener, View.OnTouchListener,
        MVideoPlayer.MVideoPlayListener, SmartVideoRecorder.MVideoRecordListener {
    /** 生成文件路径 */
    public static final String KEY_FILEPATH = "path";
    private RelativeLayout recorderLayout;
    private SmartVideoRecorderTextureView recordSurfaceView;
    private MVideoPlayerSurfaceView playSurfaceView;
    private View recordParent;
    private Button recordButton;
    private ImageButton rerecordButton;
    private View playParent;
    private Button playButton;
    private TextView durationText;
    private View bottomLayout;
    private Button switchFlashButton;
    private Button changeCameraButton;
    private SmartVideoFocusIndicatorView focusIndicator;
    /**
     * Shown in durationText by onRecordPre before the first onRecording update arrives.
     */
    private String timeText = "0:00";
    private TimeIndicatorView timeIndicator;
    private MVideoPlayer player;
    private SmartVideoRecorder recorder;
    /**
     * Set true in onResume and false in onPause; while it is false, uiHandler clears the focus
     * indicator instead of showing a focus result.
     */
    private boolean resumed;
    /**
     * Holds one of the State constants; only setState writes it, and onClick, onBackPressed,
     * onPause and onRecording read it.
     */
    private int state;
    /**
     * Volatile so the value cleared inside the autofocus callback is seen by the next tap; while
     * it is true, autoFocusAt moves the indicator but starts no new focus.
     */
    private volatile boolean focusing;
    private TextView leftTimeText;
    /** 保存的视频文件路径 */
    private String filePath;
    private View resultParent;
    private TextView resultTimeText;
    private TextView resultSizeText;
    /**
     * Index passed to Camera.getCameraInfo; it stays 0 when no back-facing camera is found in
     * onCreate.
     */
    private int cameraId;
    /**
     * Chooses the mirrored formula in computeCameraOrientation; it is kept in step with cameraId
     * whenever the camera changes.
     */
    private boolean isFrontCamera;

    /**
     * Message codes match the locals in autoFocusAt: 1 is focus success, 2 is focus failure or the
     * 2000 ms timeout, and 3 clears the indicator.
     */
    private Handler uiHandler = new Handler() {

        @Override
        public void handleMessage(final Message msg) {
            // isDestroyed exists only from API 17, so the SDK check guards the call on older
            // devices.
            if (isFinishing() || (Build.VERSION.SDK_INT > 16 && isDestroyed())) {
                return;
            }
            if (resumed == false) {
                focusIndicator.clear();
                return;
            }
            if (msg.what == 1) {
                focusIndicator.showSuccess();
                // A success cancels the pending timeout failure, so the indicator does not flip to
                // failed after focusing.
                uiHandler.removeMessages(2);
                uiHandler.sendEmptyMessageDelayed(3, 2000);
            }
            else if (msg.what == 2) {
                focusIndicator.showFail();
                uiHandler.sendEmptyMessageDelayed(3, 2000);
            }
            else if (msg.what == 3) {
                focusIndicator.clear();
            }
            focusIndicator.requestLayout();
        }
    };

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without a path there is nowhere to write the video, so the activity returns
        // RESULT_CANCELED and closes before inflating any views.
        filePath = getIntent().getStringExtra(KEY_FILEPATH);

        if (TextUtils.isEmpty(filePath) == false) {
            Camera.CameraInfo info = new Camera.CameraInfo();
            int number = Camera.getNumberOfCameras();
            // Takes the first back-facing camera; if none exists, cameraId keeps its default 0 and
            // isFrontCamera stays false.
            for (int i = 0; i < number; i++) {
                Camera.getCameraInfo(i, info);
                if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    isFrontCamera = false;
                    break;
                }
            }
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
            setContentView(R.layout.activity_video_recorder);
            initView();
        }
        else {
            setResult(Activity.RESULT_CANCELED);
            finish();
        }
    }

    protected void initView() {
        WindowManager.LayoutParams attrs = getWindow().getAttributes();
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);

        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        recordParent = findViewById(R.id.record_parent);
        recordButton = (Button) findViewById(R.id.record);
        rerecordButton = (ImageButton) findViewById(R.id.rerecord);
        focusIndicator = (SmartVideoFocusIndicatorView) findViewById(R.id.recorder_forcus_indicator);
        playParent = findViewById(R.id.play_parent);
        playButton = (Button) findViewById(R.id.play);
        changeCameraButton = (Button) findViewById(R.id.action_bar_change_camera_bt);
        changeCameraButton.setOnClickListener(this);
        switchFlashButton = (Button) findViewById(R.id.action_bar_switch_flash_bt);
        switchFlashButton.setOnClickListener(this);
        resultParent = findViewById(R.id.action_bar_result_parent);
        resultTimeText = (TextView) findViewById(R.id.action_bar_result_time);
        resultSizeText = (TextView) findViewById(R.id.action_bar_result_size);

        recorderLayout = (RelativeLayout) findViewById(R.id.recorder_layout);
        recordSurfaceView = (SmartVideoRecorderTextureView) findViewById(R.id.recordSurfaceView);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams params = recordSurfaceView.getLayoutParams();
        params.height = dm.heightPixels;
        // The preview is sized at 9:16 of the screen height; for example, heightPixels 1920 gives
        // a width of 1080.
        params.width = dm.heightPixels * 9 / 16;
        // Needs cameraId from onCreate, because computeCameraOrientation reads that camera's
        // sensor orientation.
        recordSurfaceView.init(VideoRecorderActivity.this, computeCameraOrientation(), cameraId);
        playSurfaceView = (MVideoPlayerSurfaceView) findViewById(R.id.playSurfaceView);

        durationText = (TextView) findViewById(R.id.action_bar_duration_recording_tv);
        DisplayMetrics mm = getResources().getDisplayMetrics();
        ViewGroup.LayoutParams vv = playSurfaceView.getLayoutParams();
        vv.height = mm.heightPixels;
        vv.width = mm.heightPixels * 9 / 16;
        bottomLayout = findViewById(R.id.bottomLayout);
        leftTimeText = (TextView) findViewById(R.id.tv_record_video_left_time);
        // Registers this activity as the listener of both player and recorder, so their callbacks
        // drive every later setState.
        player = playSurfaceView.getPlayer();
        player.setPlayListener(this);
        recorder = recordSurfaceView.getRecorder();
        recorder.setRecordListener(this);
        timeIndicator = (TimeIndicatorView) findViewById(R.id.video_time_indicator);
        timeIndicator.setTime(2, 15);

        bindClickListeners();
        // Starts in the pre-recording layout; onRecordPre sets the same state again once the
        // preview is ready.
        setState(State.recording_init);
    }

    @Override
    protected void onResume() {
        resumed = true;
        super.onResume();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (recorder != null) {
            recorder.stopPreview();
        }
    }

    /**
     * Both parents are hidden first, then only the group for the new state is shown. Leaving
     * playback sets the player path only when the play surface was not already visible, so that
     * path is loaded once per switch into playback. Delete is disabled only while the video is
     * playing.
     */
    private void setState(int state) {
        this.state = state;
        recordParent.setVisibility(View.GONE);
        playParent.setVisibility(View.GONE);
        if (this.state == State.recording_init || this.state == State.recording_recording) {
            leftTimeText.setVisibility(View.INVISIBLE);
            recordParent.setVisibility(View.VISIBLE);
            if (playSurfaceView.getVisibility() != View.GONE) {
                playSurfaceView.setVisibility(View.GONE);
            }
            if (recorderLayout.getVisibility() != View.VISIBLE) {
                recorderLayout.setVisibility(View.VISIBLE);
            }
            if (recordSurfaceView.getVisibility() != View.VISIBLE) {
                recordSurfaceView.setVisibility(View.VISIBLE);
            }
            if (this.state == State.recording_init) {
                recordButton.setBackgroundResource(R.drawable.video_record_btn_start);
                durationText.setVisibility(View.INVISIBLE);
                resultParent.setVisibility(View.INVISIBLE);
                changeCameraButton.setVisibility(View.VISIBLE);
                switchFlashButton.setVisibility(View.VISIBLE);
                resultParent.setVisibility(View.INVISIBLE);
            }
            else if (this.state == State.recording_recording) {
                durationText.setVisibility(View.VISIBLE);
                changeCameraButton.setVisibility(View.INVISIBLE);
                switchFlashButton.setVisibility(View.INVISIBLE);
                recordButton.setBackgroundResource(R.drawable.video_record_btn_stop);
            }
        }
        else {
            playParent.setVisibility(View.VISIBLE);
            durationText.setVisibility(View.INVISIBLE);
            changeCameraButton.setVisibility(View.INVISIBLE);
            switchFlashButton.setVisibility(View.INVISIBLE);
            resultParent.setVisibility(View.VISIBLE);
            if (recorderLayout.getVisibility() != View.GONE) {
                recorderLayout.setVisibility(View.GONE);
            }
            if (recordSurfaceView.getVisibility() != View.GONE) {
                recordSurfaceView.setVisibility(View.GONE);
            }
            if (playSurfaceView.getVisibility() != View.VISIBLE) {
                // filePath is the recorder's output path at this point, because onRecordFinish
                // stores it before changing state.
                playSurfaceView.setPath(filePath);
                playSurfaceView.setVisibility(View.VISIBLE);
            }
            if (this.state == State.playing_init || this.state == State.playing_pause) {
                rerecordButton.setEnabled(true);
                rerecordButton.setBackgroundResource(R.drawable.video_record_delete_button);
                playButton.setVisibility(View.VISIBLE);
                playButton.setBackgroundResource(R.drawable.video_btn_play);
            }
            else if (this.state == State.playing_playing) {
                rerecordButton.setEnabled(false);
                rerecordButton.setBackgroundResource(R.drawable.video_record_delete_button_disabled);
                playButton.setVisibility(View.VISIBLE);
                playButton.setBackgroundResource(R.drawable.video_btn_pause);
            }
        }
    }

    private void bindClickListeners() {
        findViewById(R.id.send).setOnClickListener(this);
        rerecordButton.setOnClickListener(this);
        recordButton.setOnClickListener(this);
        playButton.setOnClickListener(this);
        recordSurfaceView.setOnTouchListener(this);
    }

    @Override
    public void onClick(final View v) {
        int id = v.getId();
        // The result intent carries no extras, so the caller must already know the path it passed
        // in KEY_FILEPATH.
        if (id == R.id.send) {
            finishWithResult();
        }
        else if (id == R.id.record) {
            toggleRecordOrPlay();
        }
        else if (id == R.id.rerecord) {
            deleteRecordFile();
        }
        else if (id == R.id.play) {
            toggleRecordOrPlay();
        }
        else if (v.getId() == R.id.action_bar_change_camera_bt) {
            // Reads the facing of the current camera, then takes the first camera facing the other
            // way. If none is found, cameraId is unchanged and the same camera is reopened.
            Camera.CameraInfo info = new Camera.CameraInfo();
            int number = Camera.getNumberOfCameras();
            Camera.getCameraInfo(cameraId, info);
            int facing = info.facing;
            for (int i = 0; i < number; i++) {
                Camera.getCameraInfo(i, info);
                if (facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
                        cameraId = i;
                        isFrontCamera = true;
                        break;
                    }
                }
                else if (info.facing == Camera.CameraInfo.CAMERA_FACING_BACK) {
                    cameraId = i;
                    isFrontCamera = false;
                    break;
                }

            }
            // Orientation is computed after cameraId and isFrontCamera are updated, so it uses the
            // new camera's sensor.
            recordSurfaceView.changeCamera(computeCameraOrientation(), cameraId);
        }
        else if (v.getId() == R.id.action_bar_switch_flash_bt) {
            // The button tag holds the flash state; a null tag counts as off, so the first press
            // turns the flash on.
            Object tag = switchFlashButton.getTag();
            if (!"on".equals(tag)) {
                switchFlashButton.setBackgroundResource(R.drawable.video_recorder_icon_flash_on);
                switchFlashButton.setTag("on");
                recorder.switchFlash(true);
            }
            else {
                switchFlashButton.setBackgroundResource(R.drawable.video_recorder_icon_flash_off);
                switchFlashButton.setTag("off");
                recorder.switchFlash(false);
            }
        }
    }

    /**
     * Deletes the recorded file, if it exists, before returning to the pre-recording layout, so a
     * new recording starts without the old file.
     */
    private void deleteRecordFile() {
        if (filePath != null && filePath.length() != 0) {
            File f = new File(filePath);
            if (f.exists()) {
                f.delete();
            }
        }
        setState(State.recording_init);
    }

    @Override
    public void onBackPressed() {
        // Back goes one step up the flow: it leaves the screen only before recording. It stops an
        // active recording, pauses playback, and discards a finished recording.
        if (state == State.recording_init) {
            finish();
        }
        else if (state == State.recording_recording) {
            recorder.stopRecord();
        }
        else if (state == State.playing_init) {
            deleteRecordFile();
        }
        else if (state == State.playing_playing) {
            player.pause();
        }
        else if (state == State.playing_pause) {
            deleteRecordFile();
        }
    }

    private void toggleRecordOrPlay() {
        if (state == State.recording_init) {
            durationText.setText("");
            // The state changes to recording only when the recorder calls onRecordStart, not here.
            recorder.startRecord(filePath, getCameraSensorOrientation());
        }
        else if (state == State.recording_recording) {
            recorder.stopRecord();
        }
        else if (state == State.playing_init) {
            player.startPlay();
        }
        else if (state == State.playing_playing) {
            player.pause();
        }
        else if (state == State.playing_pause) {
            player.startPlay();
        }
    }

    /**
     * Returns the clockwise rotation for the preview display. Back camera: sensor 90 with rotation
     * 0 gives (90 - 0 + 360) % 360 = 90. Front camera: sensor 270 with rotation 0 gives (270 + 0)
     * % 360 = 270, then (360 - 270) % 360 = 90, which undoes the front camera's mirroring.
     */
    private int computeCameraOrientation() {
        Display display = getWindowManager().getDefaultDisplay();
        int rotation = display.getRotation();
        int degrees = 0;
        switch (rotation) {
            case Surface.ROTATION_0:
                degrees = 0;
                break;
            case Surface.ROTATION_90:
                degrees = 90;
                break;
            case Surface.ROTATION_180:
                degrees = 180;
                break;
            case Surface.ROTATION_270:
                degrees = 270;
                break;
        }
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        int result;
        if (isFrontCamera) {
            result = (info.orientation + degrees) % 360;
            result = (360 - result) % 360;
        }
        else {
            // Adding 360 before the modulo keeps the result non-negative when degrees is larger
            // than the sensor orientation.
            result = (info.orientation - degrees + 360) % 360;
        }
        NLog.d("VideoRecorderActivity", "getCameraOrientation result:" + result + " dispaly:" + degrees + " camera:" + info.orientation);
        return result;
    }

    /**
     * Returns the raw sensor angle, with no display rotation applied; startRecord gets this value,
     * while the preview gets the computed one.
     */
    private int getCameraSensorOrientation() {
        Camera.CameraInfo info = new Camera.CameraInfo();
        Camera.getCameraInfo(cameraId, info);
        return info.orientation;
    }

    private void finishWithResult() {
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    @Override
    protected void onPause() {
        resumed = false;
        // Stops an active recording or pauses playback so that neither continues while the
        // activity is not in front.
        if (state == State.recording_recording) {
            recorder.stopRecord();
        }
        if (state == State.playing_playing) {
            player.pause();
        }
        super.onPause();
    }

    @Override
    public void onRecordPre(int videoWidth, int videoHeight) {
        // Called when the preview is ready. It resets the layout, shows the flash icon only if
        // flash is supported, and sizes the preview box to 4:3 of the screen width.
        setState(State.recording_init);
        bottomLayout.setVisibility(View.VISIBLE);
        durationText.setTextColor(Color.WHITE);
        durationText.setText(timeText);
        if (recorder.supportFlash()) {
            switchFlashButton.setBackgroundResource(R.drawable.video_recorder_icon_flash_off);
        }
        else {
            switchFlashButton.setBackgroundResource(0);
        }
        NLog.d("VideoRecorderActivity", "onRecordStart video:" + videoWidth + "*" + videoHeight);
        int displayW = AndroidUtilities.displaySize.x;
        // For example, displayW 1080 gives h = round(810.0) = 810.
        int h = Math.round(displayW * 0.75f);
        // Scales the video's long side to the screen width. For 640x480 on a 1080-wide screen:
        // realH = 640 * 1080 / 480 = 1440, so padding = (810 - 1440) / 2 = -315. A negative
        // padding pulls both margins outward and crops the preview to the box.
        int realH = (int) (videoWidth * ((float) displayW / videoHeight));
        int padding = (h - realH) / 2;
        NLog.d("VideoRecorderActivity", "set surfaceViewParams prev:" + displayW + "*" + h + " realHeigth:" + realH + " padding:" + padding);

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) recorderLayout.getLayoutParams();
        params.width = displayW;
        params.height = h;

        params.leftMargin = 0;
        params.rightMargin = 0;
        params.bottomMargin = AndroidUtilities.dp(24);

        RelativeLayout.LayoutParams params1 = (RelativeLayout.LayoutParams) recordSurfaceView.getLayoutParams();
        params1.width = FrameLayout.LayoutParams.MATCH_PARENT;
        params1.height = FrameLayout.LayoutParams.MATCH_PARENT;
        params1.topMargin = padding;
        params1.bottomMargin = padding;
        timeIndicator.setElapsedSeconds(0);
        // The first autofocus waits one second after the preview is ready, at the center of the
        // surface.
        recorderLayout.postDelayed(new Runnable() {
            @Override
            public void run() {
                autoFocusCenter();
            }
        }, 1000);
    }

    @Override
    public void onRecordStart() {
        setState(State.recording_recording);
    }

    @Override
    public void onRecordFinish(String path, int totalMillis) {
        filePath = path;
        long fileSize = new File(filePath).length();
        if (fileSize > 0 && totalMillis >= 2000) {
            resultSizeText.setText(Formatter.formatFileSize(this, fileSize));
            resultTimeText.setText(formatTime(totalMillis / 1000));
            setState(State.playing_init);
        }
        else {
            if (fileSize == 0 && totalMillis > 0) {
                Toast.makeText(this, "拍摄失败，请到设置中开启权限", Toast.LENGTH_SHORT).show();
            }
            else if (fileSize == 0 && totalMillis == 0) {
                Toast.makeText(this, "拍摄失败", Toast.LENGTH_SHORT).show();
            }
            else {
                Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
            }
            setState(State.recording_init);
        }
    }

    @Override
    public void onPlayPre(int totalDurationMillis) {
        setState(State.playing_init);
        bottomLayout.setVisibility(View.VISIBLE);
        durationText.setTextColor(Color.WHITE);
        durationText.setText("0:00");
    }

    @Override
    public void onPlayPause() {
        setState(State.playing_pause);
    }

    @Override
    public void onPlayStop() {
    }

    @Override
    public void onPlayStart() {
        setState(State.playing_playing);
    }

    @Override
    public void onRecordStopError(int recordedMillis) {
        if (recordedMillis < 2000) {
            Toast.makeText(this, "录制时间太短", Toast.LENGTH_SHORT).show();
        }
        else {
            Toast.makeText(this, "拍摄失败", Toast.LENGTH_SHORT).show();
        }
        recorder.stopPreview();
        recorder.startPreview(computeCameraOrientation(), cameraId);
    }

    @Override
    public void onPlayFinish() {
        // Playback that ends goes back to the play-ready layout, so the same clip can be played
        // again or deleted.
        setState(State.playing_init);
        leftTimeText.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onPlaying(int process) {
    }

    @Override
    public void onPlayError(Exception e) {
    }

    @Override
    public void onRecording(int totalDurationSeconds, int processMillis) {
        timeIndicator.setElapsedMiscSeconds(processMillis);
        if (State.recording_init != state) {
            int process = processMillis / 1000;
            String time = formatTime(process);
            durationText.setText(time);
            int leftSecond = totalDurationSeconds - process;
            if (leftSecond <= 5) {
                if (!leftTimeText.isShown()) {
                    leftTimeText.setVisibility(View.VISIBLE);
                }
                leftTimeText.setText(String.valueOf(leftSecond) + "\" " + '●');
            }
        }
    }

    /**
     * Formats seconds as minutes and two-digit seconds: 75 gives 1:15 and 65 gives 1:05. Zero or a
     * negative input gives 0:00. Minutes are not padded, so 600 gives 10:00.
     */
    private String formatTime(int durationSeconds) {
        String time = "";
        if (durationSeconds <= 0) {
            time = "0:00";
        }
        else {
            int minute = durationSeconds / 60;
            int second = durationSeconds % 60;
            time = minute < 10 ? time + minute : time + minute;
            time += ":";
            time += second < 10 ? "0" + second : "" + second;
        }
        return time;
    }

    @Override
    public boolean onTouch(final View v, final MotionEvent event) {
        // Focuses only when the finger lifts. Returning false leaves the event to the surface's
        // other handlers.
        if (event.getAction() == MotionEvent.ACTION_UP) {
            autoFocusAt((int) event.getX(), (int) event.getY());
        }
        return false;
    }

    @Override
    public void onRecordPreError() {
        if (recorder != null) {
            recorder.stopPreview();
        }
        Toast.makeText(this, "获取相机资源失败", Toast.LENGTH_SHORT).show();
        finish();
    }

    @Override
    public void onVideoSizeChanged(final int mVideoWidth, final int mVideoHeight) {
        if (mVideoWidth == 0 || mVideoHeight == 0) {
            return;
        }
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) playSurfaceView.getLayoutParams();
        int vh = ((View) playSurfaceView.getParent()).getHeight();
        int vw = ((View) playSurfaceView.getParent()).getWidth();

        if ((float) mVideoWidth / mVideoHeight > (float) vw / vh) {
            lp.width = vw;
            lp.height = (vw * mVideoHeight) / mVideoWidth;
        }
        else {
            lp.height = vh;
            lp.width = (vh * mVideoWidth) / mVideoHeight;
        }
        lp.bottomMargin = AndroidUtilities.dp(24);
    }

    /**
     * States of the screen's flow: 1 and 2 show the recording controls, and 3 to 5 show the
     * playback controls.
     */
    private static class State {
        /** 录制之前的状态 */
        public final static int recording_init = 1;
        /** 录制中 */
        public final static int recording_recording = 2;
        /** 停止录制，准备播放 */
        public final static int playing_init = 3;
        /** 播放 */
        public final static int playing_playing = 4;
        /** 已暂停播放 */
        public final static int playing_pause = 5;
    }

    /** 方向监听 listener **/
    public interface OrientationListener {
        /**
         * Called only when the bucketed orientation differs from the last one reported.
         */
        void onOrientationChange(ScreenOrientation orientation);
    }

    /** 获取横竖屏方向工具类 **/
    public class OrientationManager extends OrientationEventListener {
        /**
         * Null when built with the constructors that take no listener; changes are then only
         * stored and not reported.
         */
        private OrientationListener       listener;
        /**
         * Null until the first known reading, so that first reading always counts as a change.
         */
        public ScreenOrientation          screenOrientation;

        public OrientationManager(Context context, int rate, OrientationListener listener) {
            super(context, rate);
            setListener(listener);
        }

        public OrientationManager(Context context, int rate) {
            super(context, rate);

        }

        public OrientationManager(Context context) {
            super(context);
        }

        @Override
        public void onOrientationChanged(int rotate) {
            // ORIENTATION_UNKNOWN is reported when the device lies flat; skipping it keeps the
            // last known bucket.
            if (rotate == ORIENTATION_UNKNOWN) {
                return;
            }
            ScreenOrientation newOrientation;
            if (rotate >= 60 && rotate <= 140) {
                newOrientation = ScreenOrientation.REVERSED_LANDSCAPE;
            }
            else if (rotate >= 140 && rotate <= 220) {
                newOrientation = ScreenOrientation.REVERSED_PORTRAIT;
            }
            else if (rotate >= 220 && rotate <= 300) {
                newOrientation = ScreenOrientation.LANDSCAPE;
            }
            else {
                newOrientation = ScreenOrientation.PORTRAIT;
            }
            if (newOrientation != screenOrientation) {
                screenOrientation = newOrientation;
                if (null != listener) {
                    listener.onOrientationChange(screenOrientation);
                }
            }
        }

        public void setListener(OrientationListener listener) {
            this.listener = listener;
        }

        /** 获取横竖屏方向 **/
        public ScreenOrientation getScreenOrientation() {
            return screenOrientation;
        }

    }

    public enum ScreenOrientation {
        /** 反向横屏 **/
        REVERSED_LANDSCAPE,
        /** 正向横屏 **/
        LANDSCAPE,
        /** 正向竖屏 **/
        PORTRAIT,
        /** 反向竖屏 **/
        REVERSED_PORTRAIT
    }

    /**
     * Uses the current surface size, so it must run after layout; onRecordPre waits one second
     * before calling it.
     */
    private void autoFocusCenter() {
        int w = recordSurfaceView.getWidth();
        int h = recordSurfaceView.getHeight();
        int x = w / 2;
        int y = h / 2;
        autoFocusAt(x, y);
    }

    /**
     * The tap point is in surface coordinates. Adding the surface's top margin converts it to the
     * indicator's parent coordinates. Any pending focus messages are removed, so an older timeout
     * cannot change the indicator for this tap.
     */
    private void autoFocusAt(final int x, final int y) {
        RelativeLayout.LayoutParams paramsPre = (RelativeLayout.LayoutParams) recordSurfaceView.getLayoutParams();
        int _y = y + paramsPre.topMargin;
        int previewWidth = recordSurfaceView.getWidth();
        int previewHeight = recordSurfaceView.getHeight();

        // The indicator is 48dp across, so subtracting its radius centers it on the tap.
        int indicator_radius = AndroidUtilities.dp(48) / 2;
        NLog.d("VideoRecorderActivity", "autoFocus Focus" + x + "*" + _y + " Preview:" + previewWidth + "*" + previewHeight);

        int clearTime = 2000;
        final int MSG_FOCUS_SUCC = 1;
        final int MSG_FOCUS_FAIL = 2;
        final int MSG_FOCUS_CLEAR = 3;

        uiHandler.removeMessages(MSG_FOCUS_FAIL);
        uiHandler.removeMessages(MSG_FOCUS_SUCC);
        uiHandler.removeMessages(MSG_FOCUS_CLEAR);

        // Margins are clamped so the indicator stays inside the preview at the top, left and
        // bottom; the right edge is not clamped.
        int marginTop = _y - indicator_radius;
        if (marginTop < 0) {
            marginTop = 0;
        }
        int marginLeft = x - indicator_radius;
        if (marginLeft < 0) {
            marginLeft = 0;
        }
        if (marginTop > previewHeight - AndroidUtilities.dp(48)) {
            marginTop = previewHeight - AndroidUtilities.dp(48);
        }
        NLog.d("VideoRecorderActivity", "mFocusIndicator :" + marginLeft + "*" + marginTop);
        RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) focusIndicator.getLayoutParams();
        params.topMargin = marginTop;
        params.leftMargin = marginLeft;
        focusIndicator.showStart();
        focusIndicator.requestLayout();
        if (focusing) {
            NLog.d("VideoRecorderActivity", "wait for last autofocus mFocusing=true");
        }
        else {
            focusing = true;
            // Posts a failure after 2000 ms as a timeout. A success before then removes it in
            // uiHandler.
            uiHandler.sendEmptyMessageDelayed(MSG_FOCUS_FAIL, clearTime);
            NLog.d("VideoRecorderActivity", "startFocus");
            recordSurfaceView.getRecorder().startFocus(new Camera.AutoFocusCallback() {

                @Override
                public void onAutoFocus(boolean success, Camera camera) {
                    NLog.d("VideoRecorderActivity", "onAutoFocus success:" + success);
                    // Clearing the flag here lets the next tap start a new focus.
                    focusing = false;
                    if (success) {
                        uiHandler.sendEmptyMessage(MSG_FOCUS_SUCC);
                    }
                    else {
                        uiHandler.sendEmptyMessage(MSG_FOCUS_FAIL);
                    }
                }
            });
        }
    }
}
