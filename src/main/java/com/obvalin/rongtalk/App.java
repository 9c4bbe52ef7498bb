/*
 * Starts the app's shared services in a fixed order when the application is created. The inherited
 * setup runs first, then crash reporting, which stores each report in the local database. Next
 * comes the image loader with the app's own downloader, decoder and memory cache, then
 * initOnCreate, and last the caches and helpers the rest of the app reads.
 */
package com.obvalin.rongtalk;

import android.app.Application;
import android.content.Context;

import com.android.mms.MmsApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.data.Area;
import com.obvalin.rongtalk.data.CallLogCache;
import com.obvalin.rongtalk.ui.emoji.EmojiconUtils;
import com.obvalin.rongtalk.utils.CompressionUtil;
import com.obvalin.rongtalk.utils.uil.MyImageDecoder;
import com.obvalin.rongtalk.utils.uil.MyImageDownloader;
import com.obvalin.rongtalk.utils.uil.MyImageMemCache;
import com.quavora.ucp.LogData;
import com.quavora.ucp.UcpDB;
import com.quavora.ucp.data.BlackNumberCache;

import org.acra.ACRA;
import org.acra.ReportField;
import org.acra.sender.ReportSenderException;
import org.acra.util.JSONReportBuilder;

import java.util.Date;

/**
 * The app's ApplicationLike: the manifest's Application shell creates it with its (Application)
 * constructor and forwards the application callbacks to it. Its onCreate starts what the rest of
 * the app takes as given.
 */
public class App extends MmsApp {

    public App(Application application) {
        super(application);
    }

    /**
     * Static access to the inherited application context, for code that holds no Context.
     */
    public static Context getContext() {
        return getAppContext();
    }

    @Override
    public void onCreate() {
        // The inherited setup runs first, so every step below can rely on it.
        super.onCreate();
        Application app = getApplication();
        // LoginState and LogCache add to crash reports, which ACRA allows only after init.
        // A report holds what the debug screen's crash and persistent tabs read, and is kept as a LOG_DATA row,
        // its JSON compressed.
        ACRA.init(app, ACRA.getNewDefaultConfig(app).setCustomReportContent(
                new ReportField[] {ReportField.STACK_TRACE, ReportField.CUSTOM_DATA}));
        // Each report's JSON is compressed and inserted as a LogData row stamped with the current
        // time; it is not sent anywhere.
        ACRA.getErrorReporter().setReportSender((context, report) -> {
            try {
                byte[] data = CompressionUtil.compressData(report.toJSON().toString().getBytes());
                UcpDB.getDaoSession(context).getLogDataDao().insert(new LogData(null, data, new Date()));
            } catch (JSONReportBuilder.JSONReportException e) {
                // A report that cannot be turned into JSON is rethrown as a ReportSenderException,
                // so ACRA sees the send as failed.
                throw new ReportSenderException("report not stored", e);
            }
        });
        // ImageLoader.getInstance() cannot display images until init has run, so it is configured
        // here, before any screen loads images.
        ImageLoader.getInstance().init(new ImageLoaderConfiguration.Builder(app)
                .imageDownloader(new MyImageDownloader(app))
                .imageDecoder(new MyImageDecoder(app))
                .memoryCache(new MyImageMemCache(app))
                .build());
        initOnCreate();
        // These caches and helpers are set up with the application context, after the image loader
        // and initOnCreate.
        BlackNumberCache.initCache(app);
        CallLogCache.initCache(app);
        Area.init(app);
        EmojiconUtils.init();
        CMCCHelper.onApplicationCreated(app);
    }
}
