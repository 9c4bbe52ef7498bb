/*
 * Downloads sticker files over HTTP into the emoticon folder that FileTransfer reports and, for
 * chat messages, marks the matching chat record as finished. Both downloadEmoticon overloads first
 * resolve the file name inside that folder and skip the network when the file is already there.
 * Otherwise they ask CMCCHelper for a token, build the URL from downloadUrlFormat, the configured
 * host, the name and the token, and pass it to download. deliverResult runs the request
 * asynchronously on the singleton's single OkHttpClient and writes the body to the file the
 * callback supplies, under a class-wide lock.
 */
package com.obvalin.rongtalk.message;

import android.content.ContentValues;
import android.content.Context;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.squareup.okhttp.Callback;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;
import com.jalvezo.rongxin.R;
import com.quavora.ucmcccommon.dao.TokenResult;
import com.quavora.ucp.provider.Urcs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.CookieManager;
import java.net.CookiePolicy;

/**
 * 表情下载器
 */

public class EmoticonDownloader {

    public static final String TAG = "EmoticonDownloader";
    private static EmoticonDownloader instance;
    /**
     * Static lock that serializes creating and writing result files across all downloads, so two
     * responses for the same name never write one file at the same time.
     */
    private static final Object LOCK = new Object();
    /** The sticker server's host[:port] is the setting emoticon_download_host; a run may set another in the preferences. */
    public static final String PREF_DOWNLOAD_HOST = "emoticon_download_host";
    private String downloadUrlFormat = "http://%s/rcshds/rcs/android/getEmotion.action?id=%s&token=%s&cversion=1.0&sdkversion=1.0&s=1";
    private OkHttpClient httpClient;

    /**
     * getOutputFile is asked only after a successful response with a body, and a null return ends
     * the download with -1. onFailure receives either -1 for local or transport errors or the HTTP
     * status code. Callbacks from a network result arrive on OkHttp's worker thread.
     */
    public interface ResultCallback {
        public File getOutputFile();

        public void onSuccess(String filePath);

        public void onFailure(int errorCode);
    }

    /**
     * Lazy singleton using double-checked locking. The first call creates the HTTP client.
     */
    public static EmoticonDownloader getInstance() {
        if (null == instance) {
            synchronized (EmoticonDownloader.class) {
                if (null == instance) {
                    instance = new EmoticonDownloader();
                }
            }
        }
        return instance;
    }

    private EmoticonDownloader() {
        this.httpClient = new OkHttpClient();
        // A null store gives CookieManager its default in-memory store, so cookies from a server
        // are sent back on later requests for as long as this singleton lives.
        httpClient.setCookieHandler(new CookieManager(null, CookiePolicy.ACCEPT_ORIGINAL_SERVER));
    }

    /**
     * The preference is read on every download, so a changed host applies to the next request
     * without a restart.
     */
    private static String downloadHost() {
        Context context = App.getContext();
        return PreferenceManager.getDefaultSharedPreferences(context).getString(PREF_DOWNLOAD_HOST,
                context.getString(R.string.emoticon_download_host));
    }

    /**
     * Returns null when the canonical path escapes the folder. For example, path "/e" with name
     * "../x.gif" resolves to "/x.gif", which does not start with "/e/". The trailing separator
     * keeps a sibling such as "/e2/a.gif" from matching "/e". Canonicalization failures surface as
     * IOException.
     */
    private static File resolveEmoticonFile(String path, String fileName) throws IOException {
        File file = new File(path, fileName);
        String basePath = new File(path, ".").getCanonicalPath();
        if (!basePath.endsWith(File.separator)) {
            basePath = basePath + File.separator;
        }
        if (!file.getCanonicalPath().startsWith(basePath)) {
            NLog.w(TAG, "emoticon file name outside of emoticon folder: " + fileName);
            return null;
        }
        return file;
    }

    private void download(String url, ResultCallback callback) {
        Request request = new Request.Builder().url(url).build();
        deliverResult(callback, request);
    }

    private void deliverResult(final ResultCallback callback, Request request) {
        Log.i(TAG, "deliveryResult" + " url = " + request.httpUrl().encodedPath());
        httpClient.newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Request request, IOException e) {
                // Transport-level failures, such as no connection or a timeout, carry no status,
                // so -1 is reported.
                NLog.i("EmoticonDownloader", "onFailure = ");
                if (callback != null) {
                    callback.onFailure(-1);
                }
            }

            @Override
            public void onResponse(Response response) {
                if (callback != null) {
                    // Non-2xx responses report their status code, for example 404, and write no
                    // file.
                    if (!response.isSuccessful()) {

                        callback.onFailure(response.code());
                        return;
                    }

                    if (response.body() == null) {
                        callback.onFailure(-1);
                        return;

                    }
                    File file = callback.getOutputFile();
                    if (file == null) {
                        NLog.i(TAG, "onResponse = " + response.code());
                        callback.onFailure(-1);
                        return;
                    }
                    NLog.i(TAG, "file path " + file.getAbsolutePath());
                    // The file is created only if it is missing. If it still does not exist after
                    // that, the download fails with -1. FileOutputStream truncates an existing
                    // file, so a repeated download overwrites earlier content.
                    synchronized (LOCK) {
                        if (!file.exists()) {
                            boolean result = false;
                            try {
                                result = file.createNewFile();
                            } catch (IOException e) {
                                NLog.e(TAG, e);
                            }
                            NLog.i(TAG, "create result " + result);
                            if (!file.exists()) {
                                NLog.i(TAG, "fail to create result file");
                                callback.onFailure(-1);
                                return;
                            }
                        }
                        InputStream is = null;
                        OutputStream os = null;
                        try {
                            is = response.body().byteStream();
                            os = new FileOutputStream(file);
                            if (is != null && os != null) {
                                byte[] buff = new byte[1024];
                                int len = is.read(buff);
                                // Copies in 1 KB chunks until read returns -1 at end of stream.
                                while (len > 0) {
                                    os.write(buff, 0, len);
                                    len = is.read(buff);
                                }
                            }
                            callback.onSuccess(file.getAbsolutePath());
                        } catch (IOException e) {
                            NLog.e(TAG, e);
                            // Removes the partly written file so that a later existence check does
                            // not mistake it for a complete cached sticker.
                            file.delete();
                            callback.onFailure(-1);
                        } finally {
                            if (is != null) {
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    NLog.e(TAG, e);
                                }
                            }
                            if (os != null) {
                                try {
                                    os.close();
                                } catch (IOException e) {
                                    NLog.e(TAG, e);
                                }
                            }
                        }
                    }
                }
            }
        });
    }

    /**
     * 方法描述：下载表情
     * 
     * @param fileName
     */
    public void downloadEmoticon(final Context context, final String imdnId, final String fileName) {
        // If the file is already present and imdnId is set, only the chat record is updated. When
        // imdnId is empty, the sticker is downloaded again even if cached. Resolution errors are
        // logged and the download still proceeds.
        NLog.i(TAG, "downloadEmoticon " + fileName);
        try {
            String path = FileTransfer.getEmoticonOutputFilePath();
            File file = resolveEmoticonFile(path, fileName);
            if (file != null && file.exists() && !TextUtils.isEmpty(imdnId)) {
                NLog.i(TAG, "downloadEmoticon, emoticon file exists");
                validateEmoticon(context, imdnId, file.getAbsolutePath());
                return;
            }
        } catch (Exception e) {
            NLog.e(TAG, e);
        }

        // With no helper nothing is downloaded and no one is notified, because this overload has
        // no caller-supplied callback.
        CMCCHelper helper = CMCCHelper.instance(CMCCHelper.APPID_EMOTICON);
        if (null != helper) {
            // download
            helper.getValidToken(new CMCCHelper.TokenListener() {

                @Override
                public void onSucceed(String token, TokenResult result) {
                    // The host is read when the token arrives, not when the method was called.
                    String url = String.format(downloadUrlFormat, downloadHost(), fileName, token);
                    try {
                        download(url, new ResultCallback() {

                            @Override
                            public File getOutputFile() {
                                // Re-resolves the target at response time, so the same folder rule
                                // applies to the written file.
                                NLog.i(TAG, "getOutputFile " + fileName);
                                File result = null;
                                try {
                                    String path = FileTransfer.getEmoticonOutputFilePath();
                                    result = resolveEmoticonFile(path, fileName);
                                } catch (Exception e) {
                                    NLog.e(TAG, e);
                                }
                                return result;
                            }

                            @Override
                            public void onSuccess(String filePath) {
                                NLog.i(TAG, "onSuccess " + filePath);
                                // The database is updated only when both the path and imdnId are
                                // non-empty. Failures below are only logged.
                                if (!TextUtils.isEmpty(filePath) && !TextUtils.isEmpty(imdnId)) {
                                    validateEmoticon(context, imdnId, filePath);
                                }
                            }

                            @Override
                            public void onFailure(int errorCode) {
                                NLog.i(TAG, "onFailure " + errorCode);
                            }
                        });
                    } catch (Exception e) {
                        NLog.e(TAG, e);
                    }
                }

                @Override
                public void onFailed(TokenResult result) {
                    NLog.w(TAG, "downloadEmoticon() Failed to get cmcc-token, do not download the emoticon!");
                }
            });
        }
    }

    /**
     * 方法描述：下载表情
     * 返回 1 表示表情已存在，0 表示已开始下载，-1 表示失败
     * @param fileName
     */
    public int downloadEmoticon(final String fileName, final ResultCallback callback) {
        // A cached file or a rejected name is reported through the callback synchronously, before
        // this method returns.
        NLog.i(TAG, "downloadEmoticon " + fileName);
        try {
            String path = FileTransfer.getEmoticonOutputFilePath();
            File file = resolveEmoticonFile(path, fileName);
            // A name that escapes the emoticon folder is refused without any network request.
            if (file == null) {
                if (callback != null) {
                    callback.onFailure(-1);
                }
                return -1;
            }
            if (file.exists()) {
                NLog.i(TAG, "downloadEmoticon, emoticon file exists");
                if (callback != null) {
                    callback.onSuccess(file.getAbsolutePath());
                }
                return 1;
            }
        } catch (Exception e) {
            NLog.e(TAG, e);
            if (callback != null) {
                callback.onFailure(-1);
            }
            return -1;
        }
        // A missing helper fails at once with -1, matching the failure return value.
        CMCCHelper helper = CMCCHelper.instance(CMCCHelper.APPID_EMOTICON);
        if (null == helper) {
            if (callback != null) {
                callback.onFailure(-1);
            }
            return -1;
        }
        // A token failure is reported as -1. An exception thrown while starting the download is
        // only logged, so in that case the callback is never told.
        helper.getValidToken(new CMCCHelper.TokenListener() {

            @Override
            public void onSucceed(String token, TokenResult result) {
                String url = String.format(downloadUrlFormat, downloadHost(), fileName, token);
                try {
                    download(url, callback);
                } catch (Exception e) {
                    NLog.e(TAG, e);
                }
            }

            @Override
            public void onFailed(TokenResult result) {
                NLog.w(TAG, "downloadEmoticon() Failed to get cmcc-token, do not download the emoticon!");
                if (callback != null) {
                    callback.onFailure(-1);
                }
            }
        });

        // 0 means only that a token was requested. The actual outcome comes later, through the
        // callback.
        return 0;
    }

    /**
     * 方法描述：表情下载成功后，回调至此更新数据库
     * @param imdnId
     */
    public static void validateEmoticon(Context context, String imdnId, String filePath) {
        NLog.i("EmoticonDownloader", "validateEmoticon, imdnId =  " + imdnId + ", path = " + filePath);
        // Sets ISFINISH to true and stores the local path on every ChatInfo row whose IMDN_ID
        // equals imdnId. If no row matches, the update changes nothing.
        ContentValues values = new ContentValues();
        values.put("ISFINISH", true);
        values.put("FILEPATH", filePath);
        context.getContentResolver().update(Urcs.ChatInfo.CONTENT_URI, values, "IMDN_ID=?", new String[] {
            imdnId
        });
    }

}
