/*
 * Full-screen zoomable viewer for one chat image. Without a message id it decodes the original
 * local path, or else the thumbnail path, from the extras. With an id it looks up the ChatInfo
 * row, shows its content image or its thumbnail, and starts a fetch for an incoming message whose
 * download has not finished. A broadcast receiver, registered in onResume and removed in onPause,
 * reads FileTransferProgress and routes the value to the callback methods. Those methods post to
 * messageHandler, which updates the overlay or reloads the photo after a successful download.
 * Tapping the image toggles the overlay and the window's fullscreen flag.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obvalin.ngcc.utils.BitmapHelper;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.message.FileTransferProgress;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.sdk.utils.Closeables;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.ChatInfoDao;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Direction;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * 展示大图
 */
@Deprecated
public class GalleryActivity extends Activity implements View.OnClickListener, FileTransferProgress.ProgressCallback,
        PhotoViewAttacher.OnViewTapListener {

    private static final String TAG = "GalleryActivity";

    /**
     * Intent extra keys; a message id takes precedence over the two local path extras.
     */
    public static final String ARG_MESSAGE_ID = "arg_message_id";
    public static final String ARG_IS_HTTP = "arg_is_http";
    public static final String ARG_ORIGINAL_LINK_LOCAL_PATH = "arg_original_link_local_path";
    public static final String ARG_THUMB_LINK_LOCAL_PATH = "arg_thumb_link_local_path";

    ImageView photoView;

    View divider, homeButton;

    TextView progressText;

    LinearLayout overlayLayout;

    private String originalPath;

    private String thumbPath;

    private String messageId;

    /**
     * Screen size in pixels, used as the decode bound for every bitmap.
     */
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    private int mActionBarHeight = 0;

    /**
     * Created after the first asynchronous load has started. That is still in time, because
     * onPostExecute runs on the main thread only after initPhoto has returned, and its update()
     * call then sees the attacher.
     */
    private PhotoViewAttacher mAttacher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        NLog.i("GalleryActivity", "onCreate");
        super.onCreate(savedInstanceState);

        //全屏显示图片
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
            // Before Jelly Bean the window flag hides the status bar; later versions lay content
            // out behind it instead.
            getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        } else {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        setContentView(R.layout.activity_gallery);

        initViews();
        initPhoto();
    }

    private void initViews() {
        overlayLayout = (LinearLayout) findViewById(R.id.layout);
        photoView = (ImageView) findViewById(R.id.photo);
        divider = findViewById(R.id.view);

        homeButton = findViewById(R.id.actionbar_home);

        progressText = (TextView) findViewById(R.id.progress_text);

        homeButton.setOnClickListener(this);
    }

    private void initPhoto() {
        Bundle extras = getIntent().getExtras();
        messageId = extras.getString(ARG_MESSAGE_ID);
        NLog.i(TAG, "mMessageId : " + messageId);
        originalPath = extras.getString(ARG_ORIGINAL_LINK_LOCAL_PATH); // 本地图片路径
        thumbPath = extras.getString(ARG_THUMB_LINK_LOCAL_PATH);

        // 获取屏幕分辨率
        Point size = new Point();
        Display display;
        WindowManager wm = getWindowManager();
        // Before Honeycomb, Display has no getSize, so the older width and height getters are
        // used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            display = wm.getDefaultDisplay();
            display.getSize(size);
            mScreenWidth = size.x;
            mScreenHeight = size.y;
        } else {
            display = wm.getDefaultDisplay();
            mScreenWidth = display.getWidth();
            mScreenHeight = display.getHeight();
        }

        // actionbar分割线占位
        float density = getResources().getDisplayMetrics().density;
        // Reserves 25 dp, rounded up, for the divider under the overlay. Example: a density of 2.0
        // gives 50 px, and 1.5 gives 37.5, rounded up to 38 px.
        mActionBarHeight = (int) Math.ceil(density * 25);
        // -1 is MATCH_PARENT, so the divider fills the width.
        LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(-1, mActionBarHeight);
        divider.setLayoutParams(param);

        if (TextUtils.isEmpty(messageId)) {
            // With no message id there is no record to query, so the original path is used if
            // present, otherwise the thumbnail path.
            if (TextUtils.isEmpty(originalPath)) {
                loadImage(thumbPath, mScreenWidth, mScreenHeight);
            } else {
                loadImage(originalPath, mScreenWidth, mScreenHeight);
            }
        } else {
            loadOrFetchPhoto(messageId, mScreenWidth, mScreenHeight);
        }
        // Set ImageView to support zoom&drag &edge bound
        mAttacher = new PhotoViewAttacher(photoView);
        mAttacher.setOnViewTapListener(this);

        // 最小拉伸到原图大小
        mAttacher.setMinimumScale(1f);
        // 取消拉伸图片之后，图片会在背景居中
        mAttacher.setScaleType(ImageView.ScaleType.CENTER);
        // Starts with the overlay hidden and the window fullscreen, so the first tap reveals the
        // overlay.
        overlayLayout.setVisibility(View.GONE);
        setFullscreen();
    }

    /**
     * Turns each progress broadcast into a callback call: below 0 is a failure, 100 or more a
     * success, and any other value progress. Example: 37 calls onProgress with 37. A null value,
     * or no message id, is ignored.
     */
    private BroadcastReceiver progressReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!TextUtils.isEmpty(action)) {
                NLog.i(TAG, "receive broadcast with action " + action);
                if ("com.obvalin.rongtalk.FILE_TRANSFER_PROGRESS".equals(action)) {
                    if (TextUtils.isEmpty(messageId)) {
                        NLog.i(TAG, "message id is null");
                        return;
                    }
                    Integer progress = FileTransferProgress.getInstance().getProgress(messageId);
                    if (progress == null) {
                        NLog.i(TAG, "progress is null");
                        return;
                    } else {
                        if (progress.intValue() < 0) {
                            onFailed(messageId);
                        } else if (progress.intValue() >= 100) {
                            onSuccess(messageId);
                        } else {
                            onProgress(messageId, progress);
                        }
                    }
                }
            }
        }
    };

    @Override
    protected void onResume() {
        super.onResume();
        // Registered on every resume and unregistered on every pause, so the two calls stay
        // paired.
        IntentFilter intentFilter = new IntentFilter("com.obvalin.rongtalk.FILE_TRANSFER_PROGRESS");
        if (progressReceiver != null) {
            registerReceiver(progressReceiver, intentFilter);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (progressReceiver != null) {
            unregisterReceiver(progressReceiver);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Need to call clean-up
        mAttacher.cleanup();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.actionbar_home) {
            finish();
            // Uses a slide-right transition for the exit instead of the default animation.
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    private void setFullscreen() {
        WindowManager.LayoutParams lp = getWindow().getAttributes();
        // Only the fullscreen bit is set; clearFullscreen masks out the same bit, so the other
        // window flags are kept.
        lp.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
        getWindow().setAttributes(lp);
    }

    private void clearFullscreen() {
        WindowManager.LayoutParams params = getWindow().getAttributes();
        params.flags &= (~WindowManager.LayoutParams.FLAG_FULLSCREEN);
        getWindow().setAttributes(params);
    }

    @Override
    public void onViewTap(View view, float x, float y) {
        // Showing the overlay also brings back the status bar, and hiding it makes the window
        // fullscreen again.
        if (overlayLayout.getVisibility() == View.GONE) {
            clearFullscreen();
            overlayLayout.setVisibility(View.VISIBLE);
        } else {
            overlayLayout.setVisibility(View.GONE);
            setFullscreen();
        }
    }

    private void loadOrFetchPhoto(String memid, int screenWidth, int screenHeight) {
        NLog.i(TAG, "load Or Fetch Photo message id : " + memid);
        // The execute arguments (id, width, height) must stay in this order to match the casts in
        // loadPhotoInBackground.
        new AsyncTask<Object, Integer, Object[]>() {
            @Override
            protected Object[] doInBackground(Object... params) {
                Object[] result = loadPhotoInBackground(params);
                return result;
            }

            @Override
            protected void onPostExecute(Object[] result) {
                showPhotoResult(result);
            }

            protected Object[] loadPhotoInBackground(Object... params) {
                String imdnId = (String) params[0];
                int width = (Integer) params[1];
                int height = (Integer) params[2];
                ChatInfo info = null;
                Bitmap bitmap = null;

                // Selects the row by imdn id through a bound argument; only the first matching row
                // is read.
                String selection = ChatInfoDao.Properties.ImdnId.columnName + " = ? ";
                String[] selectionArgs = new String[] {
                    imdnId
                };
                Cursor cursor = getContentResolver().query(ChatInfoContentProvider.CONTENT_URI, ChatInfoDao.columns, selection,
                        selectionArgs, null);
                if (cursor != null && cursor.moveToFirst()) {
                    info = ChatInfo.readEntity(cursor);

                    // The full image in content is preferred; the thumbnail is used only when
                    // content is empty.
                    if (!TextUtils.isEmpty(info.getContent())) {
                        bitmap = BitmapHelper.zoomBitmapFromFS(info.getContent(), width, height);
                    } else if (!TextUtils.isEmpty(info.getThumbnail())) {
                        bitmap = BitmapHelper.zoomBitmapFromFS(info.getThumbnail(), width, height);
                    }
                }
                // The cursor is closed after reading, whether or not a row was found.
                Closeables.closeCursor(cursor);

                // Two slots are returned: [0] is the record or null, [1] is the bitmap or null.
                Object[] result = new Object[2];
                result[0] = info;
                result[1] = bitmap;
                return result;
            }

            protected void showPhotoResult(Object[] result) {
                ChatInfo info = (ChatInfo) result[0];
                Bitmap bitmap = (Bitmap) result[1];
                if (bitmap != null) {
                    photoView.setImageBitmap(bitmap);
                    mAttacher.update();
                }
                // Only incoming messages go on to the finish check and may be fetched; outgoing
                // ones are shown as they are.
                if (info != null) {
                    if (info.getDirection().getValue() == Direction.In.getValue()) {
                        handlePhotoMessage(info);
                    }
                }
            }

        }.execute(memid, screenWidth, screenHeight);
    }

    private void loadImage(String src, int screenWidth, int screenHeight) {
        NLog.i(TAG, "loadImage");
        new AsyncTask<String, Void, Bitmap>() {
            @Override
            protected Bitmap doInBackground(String... params) {
                Bitmap bitmap = decodePhoto(params);
                return bitmap;
            }

            @Override
            protected void onPostExecute(Bitmap result) {
                showBitmap(result);
            }

            protected Bitmap decodePhoto(String... params) {
                NLog.i(TAG, "doInBackground");
                Bitmap bitmap = null;
                String filePath = params[0];
                if (!TextUtils.isEmpty(filePath)) {
                    // isZoomImage decides whether the file is decoded scaled down to the screen
                    // bounds or decoded at full size.
                    if (BitmapHelper.isZoomImage(filePath, screenWidth, screenHeight)) {
                        bitmap = BitmapHelper.zoomBitmapFromFS(filePath, screenWidth, screenHeight);
                    } else {
                        bitmap = BitmapHelper.getBitmapFromFS(filePath);
                    }
                }
                return bitmap;
            }

            protected void showBitmap(Bitmap bitmap) {
                NLog.i(TAG, "onPostExecute");
                if (bitmap != null) {
                    NLog.i(TAG, "setImageBitmap");
                    photoView.setImageBitmap(bitmap);
                    mAttacher.update();
                }
            }
        }.execute(src);
    }

    private void handlePhotoMessage(ChatInfo info) {
        if (info == null) {
            NLog.e(TAG, "photo message info is null");
            return;
        }

        try {
            // getIsfinish returns a Boolean; a null value throws on unboxing and ends up in the
            // catch, which shows the load-error toast.
            if (info.getIsfinish()) {
                hideProgress();
            } else {
                fetchPhotoFile(info);
            }
        } catch (Exception e) {
            NLog.e(TAG, e);
            showLoadError();
        }
    }

    private void showProgress(int progress) {
        if (progressText.getVisibility() != View.VISIBLE) {
            progressText.setVisibility(View.VISIBLE);
        }

        progressText.setText(progress + "%");
        // ImageView.setAlpha(int) takes a value from 0 to 255, so 128 dims the photo by about half
        // while the download runs; hideProgress sets it back to 255.
        photoView.setAlpha(128);
    }

    private void hideProgress() {
        NLog.i(TAG, "hideProgress");

        progressText.setVisibility(View.GONE);
        photoView.setAlpha(255);
    }

    private void fetchPhotoFile(ChatInfo info) {
        NLog.i(TAG, "fetchFile");
        if (info != null) {
            MessageUtil.fetchFile(info);
        }
    }

    @Override
    public void onProgress(String id, int progress) {
        NLog.i(TAG, "onProgress");
        // Callbacks for other transfers are ignored.
        if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
            Message msg = messageHandler.obtainMessage(MSG_SHOW_PROGRESS);
            msg.arg1 = progress;
            messageHandler.sendMessage(msg);
        }
    }

    @Override
    public void onSuccess(String id) {
        if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
            messageHandler.sendEmptyMessage(MSG_HIDE_PROGRESS);
        }
    }

    @Override
    public void onFailed(String id) {
        if (!TextUtils.isEmpty(id) && id.equals(messageId)) {
            // The failure is shown after a 500 ms delay rather than at once.
            messageHandler.sendEmptyMessageDelayed(MSG_FETCH_FAILED, 500);
        }
    }

    @Override
    public void onStateChanged(String recvImdnId, int state) {

    }

    private static final int MSG_SHOW_PROGRESS = 1;
    private static final int MSG_HIDE_PROGRESS = 2;
    private static final int MSG_FETCH_FAILED = 3;

    private Handler messageHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_SHOW_PROGRESS:
                showProgress(msg.arg1);
                break;
            case MSG_HIDE_PROGRESS:
                hideProgress();
                // After success the record lookup runs again, so the displayed bitmap is decoded
                // from the downloaded content instead of the thumbnail.
                loadOrFetchPhoto(messageId, mScreenWidth, mScreenHeight);
                break;
            case MSG_FETCH_FAILED:
                hideProgress();
                showLoadError();
                break;
            }
        }

    };

    private void showLoadError() {
        // A long toast is the only failure feedback; the thumbnail that was already shown stays on
        // screen.
        Toast.makeText(this, getString(R.string.rt_image_load_error), Toast.LENGTH_LONG).show();
    }

}
