/*
 * Shows the details of one chat file message, picked by the imdn id extra, and lets the user start
 * or continue its download or open the finished file. loadFileInfo reads the stored ChatInfo to
 * fill in the name, type tag and size. updateProgressView combines the in-memory progress from the
 * FileTransferProgress singleton with the record's finish flag, stored range and status to choose
 * which buttons show and how wide the progress bar is. Progress callbacks and the content observer
 * do not touch views themselves; they post messages to updateHandler, which runs those two
 * methods. Both subscriptions are made in onResume and removed in onPause.
 */
package com.obvalin.rongtalk.activity;

import android.app.ActionBar;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.ContentObserver;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.activites.BaseActivity;
import com.obvalin.rongtalk.message.AndroidFileUtil;
import com.obvalin.rongtalk.message.FileTransferProgress;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.sdk.enums.ContentType;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.ChatInfoContentProvider;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.Status;

import java.io.File;
import java.text.DecimalFormat;

import org.telegram.android.AndroidUtilities;

/**
 * 下载文件详情
 */
public class DownloadFileActivity extends BaseActivity implements View.OnClickListener,
        FileTransferProgress.ProgressCallback {

    private static final String TAG = "DownloadFileActivity";

    /**
     * Intent extra key for the message's imdn id; if it is missing or empty, the activity finishes
     * at once.
     */
    public static final String ARG_IMDN_ID = "arg_imdn_id";

    private String imdnId = null;

    private ImageView fileIcon;

    private View progressView;
    private View failureText;
    private TextView fileTypeText, fileNameText, fileSizeText;
    private View downloadButtonLayout, downloadButton, openButton;
    private TextView downloadButtonText;

    private ContentObserver chatInfoObserver;

    /**
     * Time of the last loadFileInfo run; the content observer uses it to hold database-driven
     * reloads to about one per 500 ms.
     */
    private long lastUpdateTime = 0;

    private static final int MSG_LOAD_FILE_INFO = 1;
    private static final int MSG_UPDATE_PROGRESS_VIEW = 2;

    /**
     * Every view update goes through this handler. It is built with the no-argument constructor
     * during construction, so it is bound to the thread that creates the activity; callbacks from
     * other threads therefore reach the views only through it.
     */
    private Handler updateHandler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == MSG_LOAD_FILE_INFO) {
                loadFileInfo();
            } else if (msg.what == MSG_UPDATE_PROGRESS_VIEW) {
                updateProgressView();
            }
            super.handleMessage(msg);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_download_file);

        ActionBar actionBar = getActionBar();
        if (actionBar != null) {
            actionBar.hide();
        }

        imdnId = getIntent().getStringExtra(ARG_IMDN_ID);
        // Returning here leaves chatInfoObserver null, which is why onPause and onResume check it
        // before registering or unregistering.
        if (TextUtils.isEmpty(imdnId)) {
            finish();
            return;
        }

        progressView = findViewById(R.id.downloading_progress_view);
        failureText = findViewById(R.id.downloading_file_failure_text);
        fileTypeText = (TextView) findViewById(R.id.downloading_file_name_des);
        fileNameText = (TextView) findViewById(R.id.downloading_file_file_name);
        fileSizeText = (TextView) findViewById(R.id.downloading_file_file_size);

        downloadButtonLayout = findViewById(R.id.download_button_layout);
        downloadButtonText = (TextView) findViewById(R.id.download_button_text);

        fileIcon = (ImageView) findViewById(R.id.downloading_file_icon);

        downloadButton = findViewById(R.id.download_button);
        openButton = findViewById(R.id.open_button);

        fileIcon.setOnClickListener(this);
        findViewById(R.id.downloading_file_back_button).setOnClickListener(this);
        downloadButton.setOnClickListener(this);
        openButton.setOnClickListener(this);

        failureText.setVisibility(View.INVISIBLE);
        fileIcon.setImageResource(R.drawable.chat_file_normal);

        // Fills in only the name, type and size; the download state is drawn by updateProgressView
        // when onResume runs.
        loadFileInfo();

        // With a null handler, onChange is delivered on a binder thread. Each change cancels any
        // pending reload and posts a new one, immediately or 500 ms later. Example: a load at
        // t=800 and a change at t=1000 give 200 ms elapsed, so the reload is set for t=1500; a
        // further change at t=1200 replaces it with one at t=1700.
        chatInfoObserver = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                updateHandler.removeMessages(MSG_LOAD_FILE_INFO);
                if ((System.currentTimeMillis() - lastUpdateTime) > 500) {
                    updateHandler.sendEmptyMessage(MSG_LOAD_FILE_INFO);
                } else {
                    updateHandler.sendEmptyMessageDelayed(MSG_LOAD_FILE_INFO, 500);
                }
            }
        };
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Matches the subscriptions made in onResume, so no progress or database callbacks arrive
        // while the activity is paused.
        FileTransferProgress.getInstance().unSubscribe(this);
        if (chatInfoObserver != null) {
            this.getContentResolver().unregisterContentObserver(chatInfoObserver);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Redraws first, because callbacks that fired while the activity was paused were not
        // received.
        updateProgressView();
        FileTransferProgress.getInstance().subscribe(this);

        if (chatInfoObserver != null) {
            // With notifyForDescendants set to false, only notifications on exactly CONTENT_URI
            // trigger a reload; changes on child URIs do not.
            this.getContentResolver().registerContentObserver(ChatInfoContentProvider.CONTENT_URI, false, chatInfoObserver);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        NLog.i(TAG, "onConfigurationChanged");
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.downloading_file_back_button) {
            finish();
        } else if (id == R.id.download_button) {
            downloadFile();
        } else if (id == R.id.downloading_file_icon || id == R.id.open_button) {
            openFile();
        }
    }

    @Override
    public void onProgress(String recvImdnId, int progress) {
        NLog.i(TAG, "onProgress");
        // The singleton reports every transfer, so only events for this message's id cause a
        // redraw.
        if (imdnId.equals(recvImdnId)) {
            updateHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS_VIEW);
        }

    }

    @Override
    public void onSuccess(String recvImdnId) {
        NLog.i(TAG, "onSuccess");
        if (imdnId.equals(recvImdnId)) {
            updateHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS_VIEW);
        }
    }

    @Override
    public void onFailed(String recvImdnId) {
        NLog.i(TAG, "onFailed");
        if (imdnId.equals(recvImdnId)) {
            updateHandler.sendEmptyMessage(MSG_UPDATE_PROGRESS_VIEW);
        }
    }

    /**
     * State changes are ignored; the progress, success and failure callbacks already trigger a
     * redraw.
     */
    @Override
    public void onStateChanged(String recvImdnId, int state) {
    }

    private void loadFileInfo() {
        // Set before the query, so the observer's throttle still applies even when no record is
        // found.
        lastUpdateTime = System.currentTimeMillis();
        ChatInfo info = ChatInfo.query(this, imdnId);
        if (info == null) {
            NLog.i(TAG, "got null with imdn id " + imdnId);
            return;
        }
        boolean hasFileName = false;
        String filename = info.getFilename();
        if (!TextUtils.isEmpty(filename)) {
            hasFileName = true;
            fileNameText.setText(filename);
        } else {
            fileNameText.setText(getString(R.string.rt_unknown));
        }

        if (hasFileName) {
            // The text after the last dot, upper-cased and cut to 4 characters, is the type tag.
            // Example: "report.final.pdf" gives "PDF", and "notes.backup" gives "BACK". A name
            // with no dot, or one ending in a dot, shows the unknown label.
            int index = filename.lastIndexOf(".");
            if (index >= 0 && index < (filename.length() - 1)) {
                String fileType = filename.substring(index + 1, filename.length()).toUpperCase();
                if (TextUtils.isEmpty(fileType)) {
                    fileTypeText.setText(getString(R.string.rt_unknown));
                } else {
                    if (fileType.length() > 4) {
                        fileType = fileType.substring(0, 4);
                    }
                    fileTypeText.setText(fileType);
                }
            } else {
                fileTypeText.setText(getString(R.string.rt_unknown));
            }
        } else {
            fileTypeText.setText(getString(R.string.rt_unknown));
        }

        int fileSize = info.getFilesize();
        // Integer division picks the unit, and a unit is used only when the size is more than 10
        // of it. Example: 15,000,000 / 1,048,576 = 14, so the text is "14.31MB". 5,000,000 gives 4
        // MB, not more than 10, so it falls to 4882 KB and shows "4882.81KB". 10,240 gives exactly
        // 10 KB, which is not more than 10, so it shows "10240B".
        if ((fileSize / 1073741824) > 10) {
            // >10G
            DecimalFormat df = new DecimalFormat("0.00");
            fileSizeText.setText(df.format(fileSize / 1073741824F) + "GB");
        } else if ((fileSize / (1024 * 1024)) > 10) {
            // >10M
            DecimalFormat df = new DecimalFormat("0.00");
            fileSizeText.setText(df.format(fileSize / (1024F * 1024F)) + "MB");
        } else if ((fileSize / 1024) > 10) {
            // >10K
            DecimalFormat df = new DecimalFormat("0.00");
            fileSizeText.setText(df.format(fileSize / 1024F) + "KB");
        } else {
            fileSizeText.setText(String.valueOf(fileSize) + "B");
        }

    }

    private void updateProgressView() {
        NLog.i(TAG, "update progress");

        // The bar's width is changed in this params object and applied at the end; the cast
        // requires progressView's parent to be a LinearLayout.
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) progressView.getLayoutParams();

        // Progress is null when this process tracks no transfer for the id, and -1 after a failed
        // one. 100 means the download is complete; any other value means a download is running.
        Integer progress = FileTransferProgress.getInstance().getProgress(imdnId);
        NLog.i(TAG, "update progress, progress = " + progress);
        ChatInfo info = ChatInfo.query(this, imdnId);
        if (info != null) {
            // The stored finish flag is checked before the in-memory progress, so a completed
            // download shows the open button even if no transfer was tracked in this session.
            if (info.getIsfinish() != null && info.getIsfinish()) {
                // 文件下载完成
                downloadButtonLayout.setVisibility(View.VISIBLE);
                failureText.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
                fileIcon.setImageResource(R.drawable.chat_file_normal);
                params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            }
            // 可能没有下载过，该消息刚发送成功
            else if (progress == null) {
                // No transfer is tracked in this process, so the start or continue button is
                // offered, based on the partial range saved in the record.
                downloadButtonLayout.setVisibility(View.VISIBLE);
                downloadButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.GONE);
                params.width = 0;

                int filesize = info.getFilesize();
                // A size of zero or less is replaced by Integer.MAX_VALUE, so the ratio below
                // never divides by zero and gives a bar near zero width.
                if (filesize <= 0) {
                    filesize = Integer.MAX_VALUE;
                }

                int filerange = -1;
                try {
                    // The stored range is a string; if it is null or cannot be parsed, the value
                    // stays -1 and the start label is chosen.
                    filerange = Integer.valueOf(info.getFilerange());
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }

                if (filerange > 0) {
                    downloadButtonText.setText(getString(R.string.rt_continue_downloading_file));
                    // The bar width is the fraction already saved times the screen width. Example:
                    // a range of 2,000,000 of 8,000,000 on a 1080 px screen gives 0.25 × 1080 =
                    // 270 px.
                    params.width = (int) (((float) filerange / (float) filesize) * AndroidUtilities.displaySize.x);
                } else {
                    downloadButtonText.setText(getString(R.string.rt_start_downloading_file));
                }

                // 数据库显示失败，显示失败提示
                if (info.getStatus().getValue() == Status.failed.getValue()) {
                    failureText.setVisibility(View.VISIBLE);
                    fileIcon.setImageResource(R.drawable.chat_file_failure);
                } else {
                    failureText.setVisibility(View.GONE);
                    fileIcon.setImageResource(R.drawable.chat_file_normal);
                }

            } else if (progress.intValue() == -1) {
                // 显示开始下载按钮
                downloadButtonLayout.setVisibility(View.VISIBLE);
                // A -1 progress is handled like the untracked case, but the failure hint and the
                // failure icon are always shown.
                downloadButton.setVisibility(View.VISIBLE);
                openButton.setVisibility(View.GONE);

                params.width = 0;

                int filesize = info.getFilesize();
                if (filesize <= 0) {
                    filesize = Integer.MAX_VALUE;
                }

                int filerange = -1;
                try {
                    filerange = Integer.valueOf(info.getFilerange());
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }
                NLog.i(TAG, "failed file range = " + filerange);
                if (filerange > 0) {
                    downloadButtonText.setText(getString(R.string.rt_continue_downloading_file));
                    params.width = (int) (((float) filerange / (float) filesize) * AndroidUtilities.displaySize.x);
                } else {
                    downloadButtonText.setText(getString(R.string.rt_start_downloading_file));
                }

                failureText.setVisibility(View.VISIBLE);
                fileIcon.setImageResource(R.drawable.chat_file_failure);
            } else if (progress.intValue() == 100) {
                // 文件下载完成
                downloadButtonLayout.setVisibility(View.VISIBLE);
                // A progress of 100 gives the same layout as a stored finish flag.
                failureText.setVisibility(View.GONE);
                downloadButton.setVisibility(View.GONE);
                openButton.setVisibility(View.VISIBLE);
                fileIcon.setImageResource(R.drawable.chat_file_normal);
                params.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
            } else {
                // 正在下载，显示进度
                if (progress.intValue() < 0) {
                    // The value is clamped to 0..100 before it is scaled. Example: 42 on a 1080 px
                    // screen gives 0.42 × 1080 = 453 px after truncation.
                    progress = Integer.valueOf(0);
                }
                if (progress.intValue() > 100) {
                    progress = Integer.valueOf(100);
                }

                // The button row is hidden while a download runs, so no second download can be
                // started from here.
                downloadButtonLayout.setVisibility(View.GONE);
                failureText.setVisibility(View.GONE);

                fileIcon.setImageResource(R.drawable.chat_file_normal);
                params.width = (int) (((float) progress.intValue() / 100F) * (float) AndroidUtilities.displaySize.x);
            }
        } else {
            // With no record, the controls and the failure hint are hidden and the bar shows no
            // width.
            downloadButtonLayout.setVisibility(View.GONE);
            failureText.setVisibility(View.GONE);

            fileIcon.setImageResource(R.drawable.chat_file_normal);
            params.width = 0;
        }
        // Applying the params again is what makes the new width take effect.
        progressView.setLayoutParams(params);
    }

    /**
     * Starts a fetch only when no transfer is tracked or the last one failed, and only for
     * messages of content type OTHER; any other state only writes a log line.
     */
    private void downloadFile() {
        NLog.i(TAG, "downloadFile");
        Integer progress = FileTransferProgress.getInstance().getProgress(imdnId);
        if (progress == null || progress.intValue() == -1) {
            ChatInfo info = ChatInfo.query(this, imdnId);
            if (info != null) {
                if (info.getContentType().value() == ContentType.OTHER.value()) {
                    MessageUtil.fetchFile(info);
                }
            } else {
                NLog.w(TAG, "download file got null");
            }
        } else {
            NLog.w(TAG, "fetch file in background");
        }
    }

    /**
     * Requires a stored finish flag. OTHER messages open the path held in content, and CLOUDFILE
     * messages open filepath. Exceptions from startActivity, such as when no app can handle the
     * intent, are caught and logged.
     */
    private void openFile() {
        NLog.i(TAG, "openFile");
        ChatInfo info = ChatInfo.query(this, imdnId);
        if (info != null && info.getIsfinish() != null && info.getIsfinish()) {
            if (info.getContentType().value() == ContentType.OTHER.value()) {
                if (TextUtils.isEmpty(info.getContent())) {
                    return;
                }

                Intent intent = AndroidFileUtil.openFile(new File(info.getContent()), info.getFilename());
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    NLog.e(TAG, "failed to open file :" + info.getContent());
                }
            } else if (info.getContentType().value() == ContentType.CLOUDFILE.value()) {
                if (TextUtils.isEmpty(info.getFilepath())) {
                    return;
                }
                Intent intent = AndroidFileUtil.openFile(new File(info.getFilepath()), info.getFilename());
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    NLog.e(TAG, "failed to open file :" + info.getContent());
                }
            }
        } else {
            NLog.w(TAG, "openFile got null");
        }
    }
}
