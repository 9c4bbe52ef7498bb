/*
 * Shows one received emoticon message full screen and falls back to text when the image is not
 * available. The message id comes from the intent or the saved state. Each resume registers a
 * content observer on chat records, clears the loaded flag and queries the record on a background
 * task. The record is drawn as a GIF if its file decodes, else as an image through ImageLoader,
 * else as text; a missing file also starts a download. Record changes reload the message until a
 * GIF has been shown, and the observer is unregistered on pause.
 */
package com.obvalin.rongtalk.activity;

import android.database.ContentObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activites.BaseFullScreenActivity;
import com.obvalin.rongtalk.message.MessageUtil;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.provider.Urcs;

import java.io.File;

import org.telegram.android.AndroidUtilities;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifIOException;
import pl.droidsonroids.gif.GifImageView;

public class MessageEmoticonActivity extends BaseFullScreenActivity implements
        View.OnClickListener {

    public static final String ARG_MESSAGE_ID = "arg_message_id";

    /**
     * The three views share one area; showGif and showText each leave only one of them visible.
     */
    private GifImageView gifView;
    private ImageView pngView;
    private TextView textView;

    private String messageId;
    private ChatInfo chatInfo;

    /**
     * Set to true only after a GIF decodes. While it is false, each observer callback starts
     * another load.
     */
    private boolean loaded = false;

    private ContentObserver observer;
    /**
     * Created during construction on the main thread, so observer callbacks are delivered there.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NLog.i("EmoticonActivity", "onCreate");
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_message_emoticon);
        if (savedInstanceState == null) {
            messageId = getIntent().getStringExtra(ARG_MESSAGE_ID);
        } else {
            messageId = savedInstanceState.getString(ARG_MESSAGE_ID);
        }
        initViews();
        // Each change under the chat records URI reloads this message, as long as the loaded flag
        // allows it.
        observer = new ContentObserver(handler) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                super.onChange(selfChange, uri);
                NLog.i("EmoticonActivity", "ContentObserver onChange");
                loadMessage(messageId);
            }
        };
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(ARG_MESSAGE_ID, messageId);
    }

    private void initViews() {
        gifView = (GifImageView) findViewById(R.id.burn_content_gif);
        pngView = (ImageView) findViewById(R.id.burn_content_png);
        textView = (TextView) findViewById(R.id.burn_content_text);
        findViewById(R.id.burn_button).setOnClickListener(this);
        // Top padding equal to the status bar height keeps the content below the status bar in
        // this full-screen layout.
        findViewById(R.id.burn_gif_layout).setPadding(0, AndroidUtilities.statusBarHeight, 0, 0);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.burn_button) {
            finish();
            overridePendingTransition(R.anim.push_right_in, R.anim.push_right_out);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // notifyForDescendants is true, so changes to single records under the URI also reach the
        // observer.
        this.getBaseContext().getContentResolver().registerContentObserver(Urcs.ChatInfo.CONTENT_URI, true, observer);
        // Clearing the flag makes every resume reload the message, even after a GIF was shown.
        loaded = false;
        loadMessage(messageId);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // This matches the registration in onResume, so no callbacks arrive while the screen is
        // paused.
        this.getBaseContext().getContentResolver().unregisterContentObserver(observer);
    }

    private void loadMessage(String messageId) {
        NLog.i("EmoticonActivity", "loadMessage message id :" + messageId + ", " + loaded);
        // Once a GIF is shown, observer callbacks do nothing until the next resume.
        if (!loaded) {
            new AsyncTask<String, Void, ChatInfo>() {
                @Override
                protected ChatInfo doInBackground(String... strings) {
                    NLog.i("EmoticonActivity", "doInBackground");
                    if (TextUtils.isEmpty(strings[0])) {
                        return null;
                    }
                    return ChatInfo.query(MessageEmoticonActivity.this, strings[0]);
                }

                @Override
                protected void onPostExecute(ChatInfo chatInfo) {
                    NLog.i("EmoticonActivity", "onPostExecute");
                    // A null result, from an empty id or no matching record, still replaces
                    // chatInfo, and showText then shows the default emoticon label.
                    MessageEmoticonActivity.this.chatInfo = chatInfo;
                    if (chatInfo == null) {
                        showText();
                    } else {
                        showEmoticon();
                    }
                }
            }.execute(messageId);
        }
    }

    private void downloadEmoticon() {
        if (chatInfo != null) {
            MessageUtil.downloadEmoticon(this.getBaseContext(), chatInfo);
        }
    }

    private void showEmoticon() {
        // A path that is empty and a path whose file does not exist both show text first and then
        // request a download through MessageUtil.
        if (chatInfo != null) {
            String path = chatInfo.getFilepath();
            if (!TextUtils.isEmpty(path)) {
                NLog.i("EmoticonActivity", "emoticon path " + path);
                File file = new File(path);
                if (file.exists()) {
                    showGif(file);
                } else {
                    showText();
                    downloadEmoticon();
                    prepareDownload(chatInfo.getFilename());
                }
            } else {
                showText();
                downloadEmoticon();
                prepareDownload(chatInfo.getFilename());
            }
        }
    }

    private void showGif(File file) {
        try {
            gifView.setVisibility(View.VISIBLE);
            pngView.setVisibility(View.GONE);
            textView.setVisibility(View.GONE);
            // The GifDrawable constructor throws GifIOException when the file is not a GIF it can
            // decode, which leads to the image fallback below.
            GifDrawable drawable = new GifDrawable(file); //throws exception
            gifView.setImageDrawable(drawable);
            loaded = true;
        } catch (GifIOException e) {
            try {
                // 有可能是png
                gifView.setVisibility(View.GONE);
                textView.setVisibility(View.GONE);
                pngView.setVisibility(View.VISIBLE);
                Uri uri = Uri.fromFile(file);
                // The fallback caches in memory and decodes to RGB_565. It leaves loaded false, so
                // record changes still reload the message.
                ImageLoader.getInstance().displayImage(uri.toString(), pngView,
                        new DisplayImageOptions.Builder().cacheInMemory(true)
                                .bitmapConfig(Bitmap.Config.RGB_565).handler(App.mainHandler().getLowPriorityHandler()).build());
            } catch (Exception ex) {
                NLog.e("EmoticonActivity", ex);
                showText();
            }
        } catch (Exception e) {
            NLog.e("EmoticonActivity", e);
            showText();
        }
    }

    private void showText() {
        gifView.setVisibility(View.GONE);
        pngView.setVisibility(View.GONE);
        textView.setVisibility(View.VISIBLE);
        // With no record or empty content the generic emoticon string is shown; otherwise the
        // message's own content is shown.
        if (chatInfo == null || TextUtils.isEmpty(chatInfo.getContent())) {
            textView.setText(getString(R.string.rt_emoticon));
        } else {
            textView.setText(chatInfo.getContent());
        }
    }

    private void prepareDownload(String fileUrl) {
        if (TextUtils.isEmpty(fileUrl))
            return;
    }
}
