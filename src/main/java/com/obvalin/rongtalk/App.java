package com.obvalin.rongtalk;

import android.app.Application;
import android.content.Context;

import com.android.mms.MmsApp;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.data.CallLogCache;
import com.quavora.ucp.data.BlackNumberCache;

import org.acra.ACRA;

/**
 * The app's ApplicationLike: the manifest's Application shell creates it with its (Application)
 * constructor and forwards the application callbacks to it. Its onCreate starts what the rest of
 * the app takes as given.
 */
public class App extends MmsApp {

    public App(Application application) {
        super(application);
    }

    public static Context getContext() {
        return getAppContext();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        Application app = getApplication();
        // LoginState and LogCache add to crash reports, which ACRA allows only after init.
        ACRA.init(app, ACRA.getNewDefaultConfig(app));
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(app));
        initOnCreate();
        BlackNumberCache.initCache(app);
        CallLogCache.initCache(app);
        CMCCHelper.onApplicationCreated(app);
    }
}
