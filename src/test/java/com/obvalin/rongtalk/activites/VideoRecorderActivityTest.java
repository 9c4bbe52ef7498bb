/*
 * Registers a back camera with orientation 90 on the camera shadow and starts the recorder with a
 * target path in the cache directory. It hands the recorder a surface texture by hand. Recording
 * is started, the file is written as the encoder would write it, five seconds of clock pass,
 * recording stops, and send must finish the screen with RESULT_OK. The same path is then
 * registered with the media player shadow and opened in the player screen, whose surface callbacks
 * are also fired by hand, after which the preview image must be gone. After each hand-made surface
 * event the main looper is drained, so the screens' queued work runs before the next check.
 */
package com.obvalin.rongtalk.activites;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.hardware.Camera;
import android.os.Handler;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;

import org.robolectric.RuntimeEnvironment;

import com.jalvezo.rongxin.R;
import com.obvalin.rongtalk.media.SmartVideoRecorderTextureView;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;

/** A video recorded on the camera's shadow, sent back to the caller, and played. */
@RunWith(RobolectricTestRunner.class)
public class VideoRecorderActivityTest {

    @Test
    public void recordedVideoIsSentAndPlays() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Camera.CameraInfo back = new Camera.CameraInfo();
        back.facing = Camera.CameraInfo.CAMERA_FACING_BACK;
        back.orientation = 90;
        // The camera info is added under id 0 before the activity is built, so the camera shadow
        // lists it from the screen's first start.
        ShadowCamera.addCameraInfo(0, back);
        File video = new File(app.getCacheDir(), "VIDEO_1.mp4");

        VideoRecorderActivity recorder = Robolectric.buildActivity(VideoRecorderActivity.class,
                new Intent(app, VideoRecorderActivity.class).putExtra(VideoRecorderActivity.KEY_FILEPATH, video.getPath()))
                .setup().get();
        // Surfaces are the host's: hand them over as the device would. The screens start the camera
        // and the player from idle handlers, which the looper runs once it has handled a message.
        SmartVideoRecorderTextureView preview = recorder.findViewById(R.id.recordSurfaceView);
        // The texture is reported as 480 wide and 640 high.
        preview.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 480, 640);
        // Without this empty message, idle() could find the queue empty and return before the idle
        // handlers run.
        new Handler(getMainLooper()).post(() -> { });
        shadowOf(getMainLooper()).idle();
        recorder.findViewById(R.id.record).performClick();
        // The recording-duration label turning visible is the sign that recording began.
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.action_bar_duration_recording_tv).getVisibility());
        // The encoder is the device's: write the file it would have written.
        Files.write(video.toPath(), new byte[4096]);
        // Five seconds of main-looper time pass between the two taps, so the timed work that
        // recording schedules runs before the stop.
        shadowOf(getMainLooper()).idleFor(5, TimeUnit.SECONDS);
        recorder.findViewById(R.id.record).performClick();
        // The play area showing means the stop moved the screen to playback of the recorded file.
        assertEquals(View.VISIBLE, recorder.findViewById(R.id.play_parent).getVisibility());
        recorder.findViewById(R.id.send).performClick();
        assertTrue(recorder.isFinishing());
        // isFinishing above shows that send closed the screen; the result code is read from the
        // activity's shadow.
        assertEquals(Activity.RESULT_OK, shadowOf(recorder).getResultCode());

        // The media info must be registered for this exact data source before the player is set
        // up: 3000 ms long and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(video.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        VideoPlayerActivity player = Robolectric.buildActivity(VideoPlayerActivity.class,
                new Intent(app, VideoPlayerActivity.class).putExtra(VideoPlayerActivity.KEY_FILE_PATH, video.getPath()))
                .setup().get();
        // Robolectric never creates the surface, so every callback registered on the view's fake
        // holder is called with that holder, as creation on a device would do.
        ShadowSurfaceView.FakeSurfaceHolder holder = ((ShadowSurfaceView) Shadow.extract(
                (SurfaceView) player.findViewById(R.id.surface))).getFakeSurfaceHolder();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The same empty post as above, so the idle handlers queued by surfaceCreated run now.
        new Handler(getMainLooper()).post(() -> { });
        shadowOf(getMainLooper()).idle();
        // The preview image going GONE is taken as the sign that playback started.
        assertEquals(View.GONE, player.findViewById(R.id.preview_imageview).getVisibility());
    }
}
