/*
 * Full-screen video player: onCreate reads the file path, play type, thumbnail path and message
 * direction from the launching intent, then initView sets up the preview, the click handlers and
 * the surface callbacks. When the surface is created, startPlay is queued as an idle task that
 * builds a MediaPlayer, binds it to the surface and prepares it. For non-burn types it then starts
 * playback by simulating a tap on the play/pause button. That button toggles playback along with a
 * screen-bright wake lock, onVideoSizeChanged fits the surface to the video's aspect ratio, and
 * onPause and onDestroy pause or release the player and the lock.
 */
package com.obvalin.rongtalk.activites;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Looper;
import android.os.MessageQueue;
import android.os.PowerManager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.obvalin.ngcc.utils.NLog;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.Direction;

/*
 * 功能说明：视频播放
 */
public class VideoPlayerActivity extends BaseFullScreenActivity implements MediaPlayer.OnVideoSizeChangedListener,
        SurfaceHolder.Callback {
    /**
     * Intent extra keys and play-type values; a missing type falls back to TYPE_NORMAL and a
     * missing direction to the value of Direction.Out.
     */
    public static final String KEY_FILE_PATH = "path"; // 文件路径
    public static final String KEY_TYPE = "mType"; // 播放类型
    public static final int TYPE_BURN = 2; // 阅后即焚类型
    public static final String KEY_THUMBNAIL = "thumbnail"; // 缩略图
    public static final String KEY_DIRECTION  = "direction"; // 消息方向
    public static final int TYPE_FAVOURITE = 3; // 我的收藏列表
    public static final int TYPE_NORMAL = 1; // 正常类型

    private SurfaceView surfaceView;

    private ImageView controlImageView; // 播放/暂停
    private ImageView previewImageView; // 预览图片

    private View controlLayout; // 控制栏布局
    private MediaPlayer mediaPlayer; // 视频播放核心组件
    /**
     * Created on each start of playback and released and set to null on pause, completion and
     * destroy, so every play acquires a fresh lock.
     */
    private PowerManager.WakeLock wakeLock = null; // 播放的时候保持亮屏
    private SurfaceHolder surfaceHolder;
    private String filePath; // 文件路径
    private int type; // 播放类型
    private String thumbnailPath;
    private int direction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getIntent().getData();
        type = getIntent().getIntExtra(KEY_TYPE, TYPE_NORMAL);
        filePath = getIntent().getStringExtra(KEY_FILE_PATH);
        thumbnailPath = getIntent().getStringExtra(KEY_THUMBNAIL);
        // The direction only matters for the burn type, where it picks between the received and
        // the sent burn icon.
        direction = getIntent().getIntExtra(KEY_DIRECTION, Direction.Out.getValue());
        setContentView(R.layout.activity_video_player);
        initView();
    }

    public void initView() {
        final WindowManager.LayoutParams attrs = getWindow().getAttributes();
        // Full-screen plus no-limits flags let the layout extend past the system bars.
        attrs.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(attrs);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);

        controlLayout = findViewById(R.id.layout_control);
        surfaceView = (SurfaceView) findViewById(R.id.surface);
        previewImageView = (ImageView) findViewById(R.id.preview_imageview);
        controlImageView = (ImageView) findViewById(R.id.control_imageView);
        // The burn type shows a fixed icon, centered, full height with wrapped width, instead of a
        // thumbnail; the control keeps its layout image so the user must tap to play.
        if (type == TYPE_BURN) {
            FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.MATCH_PARENT);
            p.gravity = Gravity.CENTER;
            previewImageView.setLayoutParams(p);
            if (direction == Direction.In.getValue()){
                previewImageView
                        .setImageResource(R.drawable.receive_icon_burn_video);
            } else {
                previewImageView
                        .setImageResource(R.drawable.send_icon_burn_video);
            }
        } else {
            // Otherwise the decoded thumbnail covers the surface until playback starts, and the
            // control already shows pause because playback will start on its own.
            if (!TextUtils.isEmpty(thumbnailPath)) {
                Bitmap b = BitmapFactory.decodeFile(thumbnailPath);
                previewImageView.setImageBitmap(b);
                controlImageView.setImageResource(R.drawable.video_btn_pause);
            }
        }

        // Tapping the video area closes the screen with RESULT_OK.
        surfaceView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_OK);
                finish();
            }
        });

        controlImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Until startPlay has created the player, mediaPlayer is null and taps are
                // ignored.
                if (mediaPlayer != null) {
                    if (mediaPlayer.isPlaying()) { // 正在播放的时候
                        releaseWakeLock();
                        mediaPlayer.pause();
                        controlImageView
                                .setImageResource(R.drawable.video_btn_play);
                    } else {
                        // The lock is taken before starting, and the preview is hidden so the
                        // surface becomes visible.
                        acquireWakeLock();
                        // 正在暂停的时候
                        mediaPlayer.start();
                        previewImageView.setVisibility(View.GONE);
                        // The listener is registered again on each start; on completion it resets
                        // the icon, seeks to 1 ms so a later tap replays from the start, and drops
                        // the lock.
                        mediaPlayer
                                .setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                                    @Override
                                    public void onCompletion(MediaPlayer mp) {
                                        controlImageView
                                                .setImageResource(R.drawable.video_btn_play);
                                        mediaPlayer.seekTo(1);
                                        releaseWakeLock();
                                        // A burn video closes the screen as soon as it ends, so it
                                        // plays through only once.
                                        if (type == TYPE_BURN){
                                            setResult(RESULT_OK);
                                            finish();
                                        }
                                    }
                                });
                        controlImageView
                                .setImageResource(R.drawable.video_btn_pause);
                    }
                }
            }
        });

        // The callbacks registered here make surfaceCreated trigger startPlay.
        surfaceHolder = surfaceView.getHolder();
        surfaceHolder.addCallback(this);
        surfaceHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }

    /*
     * 开始播放视频
     */
    private void startPlay() {
        // surfaceCreated can fire again, for example when the screen returns from the background,
        // and the player is not released in surfaceDestroyed, so a repeat call returns here.
        if (mediaPlayer != null) {
            NLog.e("MessageVideoActivity", "already start");
            return;
        }

        try {
            NLog.d("MessageVideoActivity", "startPlay path:" + filePath);
            // prepare runs synchronously on the main thread; any setup exception is only logged,
            // not rethrown.
            mediaPlayer = new MediaPlayer();
            mediaPlayer.setDisplay(surfaceHolder);
            mediaPlayer.setDataSource(filePath);
            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.prepare();
            // Non-burn types start through the same toggle path as a user tap, which also acquires
            // the wake lock and installs the completion listener.
            if (type != TYPE_BURN){
                controlImageView.performClick();
            }
        } catch (Exception e) {
            NLog.e("MessageVideoActivity", e);
        }
    }

    private void acquireWakeLock() {
        // If a lock already exists, nothing happens; the 90 s timeout lets the lock expire on its
        // own even if it is never released.
        if (wakeLock == null) {
            PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK, "VideoPlayer");
            if (wakeLock != null) {
                wakeLock.acquire(90 * 1000);
            }
        }
    }

    private void releaseWakeLock() {
        if (wakeLock != null) {
            try {
                // isHeld is checked because the timed lock may already have expired; a failing
                // release is logged, and the field is cleared either way so the next acquire
                // creates a new lock.
                if (wakeLock.isHeld()) {
                    wakeLock.release();
                }
            } catch (Exception e) {
                NLog.e("MessageVideoActivity", e);
            }
            wakeLock = null;
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        // The idle handler runs startPlay once the main queue has no pending messages; returning
        // false removes it, so it runs once per surfaceCreated.
        Looper.myQueue().addIdleHandler(new MessageQueue.IdleHandler() {
            @Override
            public boolean queueIdle() {
                startPlay();
                return false;
            }
        });
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        NLog.d("MessageVideoActivity", "surfaceChanged with=" + width + " height=" + height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {

    }

    @Override
    protected void onPause() {
        // Only a playing video is paused here; the player is kept, so resuming takes a tap on the
        // control.
        if (mediaPlayer != null && mediaPlayer.isPlaying()) {
            mediaPlayer.pause();
            releaseWakeLock();
        }
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // stop is called only while playing, then the player is released; the wake lock is
        // released even if no player was ever created.
        if (mediaPlayer != null) {
            if (mediaPlayer.isPlaying()) {
                mediaPlayer.stop();
            }
            mediaPlayer.release();
        }
        releaseWakeLock();
    }

    /**
     * 设置视频显示的大小
     */
    @Override
    public void onVideoSizeChanged(MediaPlayer mp, int vWidth, int vHeight) {
        // A zero dimension would divide by zero below, so the layout is left unchanged.
        if (vWidth == 0 || vHeight == 0 || surfaceView == null) {
            return;
        }
        // A transparent background lets the video frames show through the view.
        surfaceView.setBackgroundColor(0x00000000);
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) surfaceView.getLayoutParams();
        int lHeight = ((View) surfaceView.getParent()).getHeight();
        int lWidth = ((View) surfaceView.getParent()).getWidth();

        // Example: a 1920x1080 video (ratio 1.78) in a 1080x1920 parent (0.5625) is wider, so
        // width = 1080 and height = 1080*1080/1920 = 607; otherwise the height fills the parent
        // and the width is scaled, with integer division truncating.
        float videoScale = (float) vWidth / vHeight;
        float viewScale = (float) lWidth / lHeight;

        if (videoScale > viewScale) {
            lp.width = lWidth;
            lp.height = lWidth * vHeight / vWidth;
        } else {
            lp.height = lHeight;
            lp.width = lHeight * vWidth / vHeight;
        }
        surfaceView.setLayoutParams(lp);

    }

}
