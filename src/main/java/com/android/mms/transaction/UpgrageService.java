/*
 * Polls an update server on a fixed schedule and records any offered app version. onStartCommand
 * replaces the static scheduler with a new one that runs checkUpdate immediately and then every
 * checkUpdateInterval minutes. Each check runs on its own thread: it stops early if a download id
 * is stored, otherwise it sends a GET with the current version code, parses the JSON into
 * UpdateModel and posts it to handler. processUpdate then acts on an update_result of 1. It may
 * reschedule polling to the server's interval, removes the earlier download, stores the version
 * code and JSON under the "ngcc" preferences, and broadcasts ACTION_APP_UPGRAGE.
 */
package com.android.mms.transaction;

import android.app.DownloadManager;
import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.annotation.Nullable;

import com.android.mms.model.UpdateModel;
import com.jalvezo.rongxin.R;
import com.obvalin.ngcc.utils.NLog;
import com.google.gson.Gson;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * APP offLine upgrage check service
 */
public class UpgrageService extends IntentService {

    private static final String logTag = UpgrageService.class.getSimpleName();
    /**
     * Sent once a new version has been written to preferences.
     */
    public static final String ACTION_APP_UPGRAGE = "com.obvalin.yourapp.broadcast.appupgrade";
    private DownloadManager downloadManager ;

    /**
     * Set by each check run and disconnected in that run's finally block.
     */
    public HttpURLConnection httpConnection = null;
    /**
     * The starting poll period, in minutes. processUpdate compares the server's interval against
     * this value.
     */
    public int checkUpdateInterval = 10;
    // scheduler
    private static ScheduledExecutorService updateScheduler = null;
    private static ScheduledFuture updateTask = null;

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the service.
     * processUpdate is therefore called there and moves its own work onto a new thread.
     */
    public Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);

            // Message 0 is the only message checkUpdate sends. Its obj and JSON are both null when
            // the response was not 200.
            if (msg.what == 0) {
                UpdateModel updateModel = (UpdateModel) msg.obj;
                String jsonStr = msg.getData().getString("resultJson");
                NLog.v(logTag, "updateModel is " + updateModel);
                processUpdate(updateModel, jsonStr);
            }
        }

    };


    public UpgrageService() {
        // The platform creates services through a public no-argument constructor, so this one
        // supplies the worker name.
        this(UpgrageService.class.getSimpleName());
    }


    public UpgrageService(String name) {
        super(name);
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }


    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start shuts the old scheduler down with shutdownNow and builds a new single-thread
        // one, so repeated starts leave one polling schedule. An initial delay of 0 means the
        // first check runs at once.
        downloadManager = (DownloadManager)getBaseContext().getSystemService(Context.DOWNLOAD_SERVICE);
        //启动定时检查
        if (updateScheduler != null) {
            updateScheduler.shutdownNow();
        }
        updateScheduler = Executors.newSingleThreadScheduledExecutor();
        updateTask = updateScheduler.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                checkUpdate();
            }
        }, 0, checkUpdateInterval, TimeUnit.MINUTES);

        return super.onStartCommand(intent, flags, startId);
    }

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

    }


    public void checkUpdate() {

        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String jsonStr = null;
                    UpdateModel updateModel = null;
                    SharedPreferences sharedPreferences = null;

                    //判断之前是否有下载ID
                    sharedPreferences = getSharedPreferences("ngcc",
                            Context.MODE_PRIVATE);
                    // Any stored id above -1 means a download is recorded, so this run makes no
                    // request. -1 is both the default and the value processUpdate writes.
                    long tempDownloadId = sharedPreferences.getLong("inner_download_id", -1);
                    if(tempDownloadId>-1){
                        return;
                    }

                    // For example, version code 12 gives the path
                    // /check_update?client_type=android&client_version_code=12 on the host taken
                    // from resources.
                    URL url = new URL("http://" + getString(R.string.upgrade_server) + "/check_update?"
                            + "client_type=android&client_version_code="
                            + UpgrageService.getVersionCode(getBaseContext()));

                    httpConnection = (HttpURLConnection) url.openConnection();
                    httpConnection.addRequestProperty("User-Agent", "Rongtalk1.1");
                    // The 5 s connect and read limits bound each request. A timeout lands in the
                    // catch block, and then no message is posted.
                    httpConnection.setConnectTimeout(5000);
                    httpConnection.setReadTimeout(5000);
                    httpConnection.setRequestMethod("GET");


                    // Any other response code still posts a message, but with null JSON and a null
                    // model, which processUpdate ignores.
                    if (httpConnection.getResponseCode() == 200) {
                        jsonStr = readStreamToString(httpConnection.getInputStream());

                        NLog.v(logTag, "json is " + jsonStr);
                        Gson gson = new Gson();
                        updateModel = gson.fromJson(jsonStr, UpdateModel.class);

                        NLog.v(logTag, "updateModel is " + updateModel.toString());
                    }

                    Message message = new Message();
                    message.getData().putString("resultJson", jsonStr);
                    message.what = 0;
                    message.obj = updateModel;
                    handler.sendMessage(message);


                } catch (Exception e) {
                    NLog.e(logTag, "更新检查失败" + e.toString());
                } finally {
                    if (httpConnection != null) {
                        httpConnection.disconnect();
                    }
                }
            }
        }).start();

    }

    public void processUpdate(final UpdateModel updateModel, final String resultJson) {

        new Thread(new Runnable() {
            @Override
            public void run() {
                // Only update_result 1 is acted on. A null model or any other value does nothing.
                if (updateModel != null && updateModel.getUpdate_result() == 1) {

                    // A positive server interval that differs from the current one cancels the
                    // task without interrupting a running check. The task is then rescheduled on
                    // the same scheduler, using that interval as both the delay and the period.
                    if (updateModel.getUpdate_interval() > 0 && updateModel.getUpdate_interval() != checkUpdateInterval) {
                        if (updateTask != null) {
                            updateTask.cancel(false);
                            updateTask = updateScheduler.scheduleAtFixedRate(new Runnable() {
                                @Override
                                public void run() {
                                    checkUpdate();
                                }
                            }, updateModel.getUpdate_interval(), updateModel.getUpdate_interval(), TimeUnit.MINUTES);

                        }
                    }

                    //取消之前的版本下载
                    SharedPreferences sharedPreferences = null;
                    sharedPreferences = getSharedPreferences("ngcc",
                            Context.MODE_PRIVATE);
                    int tempVersionCode = sharedPreferences.getInt("inner_download_versionCode", -1);
                    long tempDownloadId = sharedPreferences.getLong("inner_download_id", -1);

                    NLog.v(logTag, "tempVersionCode is " + tempVersionCode);
                    // An earlier download id is removed from DownloadManager. A failure there is
                    // logged, and processing continues.
                    if(tempDownloadId > 0){
                        //noinspection ConstantConditions
                        try{
                            downloadManager.remove(tempDownloadId);
                        }catch (Exception e){
                            NLog.e(logTag, "强制关闭下载异常:" + e.toString());
                        }
                    }
                    NLog.v(logTag, "updateModel.getUpdateInfoModel().getClient_version_code() is " + updateModel.getUpdateInfoModel().getClient_version_code());
                    // Stores the offered version code and raw JSON, and resets the download id to
                    // -1 so that the next check can send its request. apply() writes in the
                    // background.
                    SharedPreferences.Editor editor = getSharedPreferences("ngcc", Context.MODE_PRIVATE).edit();
                    editor.putInt("inner_download_versionCode", updateModel.getUpdateInfoModel().getClient_version_code());
                    editor.putString("inner_download_versionJson", resultJson);
                    editor.putLong("inner_download_id",-1);
                    editor.apply();


                    Intent intent = new Intent();
                    intent.setAction(ACTION_APP_UPGRAGE);
                    sendBroadcast(intent);
                }

            }
        }).start();

    }

    /**
     * Reads the whole stream in 1 KB chunks and decodes it with the platform default charset. It
     * returns an empty string if an IOException occurs.
     */
    private static String readStreamToString(InputStream in) {
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
        int len = 0;
        String outputString = "";
        byte[] buffer = new byte[1024];

        try {
            while ((len = in.read(buffer, 0, buffer.length)) != -1) {
                outputStream.write(buffer, 0, len);
            }
            outputString = new String(outputStream.toByteArray());

        } catch (IOException e) {
            NLog.e(UpgrageService.logTag, e);
        }
        return outputString;
    }


    /**
     * Returns the installed package's versionCode, or 0 if the package lookup fails.
     */
    public static int getVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageManager packageManager = context.getPackageManager();
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            NLog.e(logTag, e);
        }

        return versionCode;
    }
}
