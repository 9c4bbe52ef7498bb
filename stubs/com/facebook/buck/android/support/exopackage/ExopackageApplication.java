// Stand-in for Buck's exopackage ExopackageApplication (outside code that can't be had): the
// Application that the manifest names; it makes the app's ApplicationLike through its
// (Application) constructor and hands it the application callbacks.
package com.facebook.buck.android.support.exopackage;

import android.app.Application;
import android.content.Context;
import android.content.res.Configuration;

public abstract class ExopackageApplication extends Application {

    private final String delegateClassName;
    private ApplicationLike delegate;

    /** delegateClassName names an ApplicationLike with a public (Application) constructor. */
    protected ExopackageApplication(String delegateClassName) {
        this.delegateClassName = delegateClassName;
    }

    /** The delegate is made once the base context is there, before any content provider starts. */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        // Buck's ExopackageApplication also takes exopackage flags and first loads the secondary
        // dex files that they ask for; this stub takes no flags and loads nothing before making
        // the delegate.
        try {
            delegate = (ApplicationLike) Class.forName(delegateClassName)
                    .getConstructor(Application.class).newInstance(this);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException("Cannot create " + delegateClassName, e);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        delegate.onCreate();
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
        delegate.onTerminate();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        delegate.onLowMemory();
    }

    @Override
    public void onTrimMemory(int level) {
        super.onTrimMemory(level);
        delegate.onTrimMemory(level);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        delegate.onConfigurationChanged(newConfig);
    }
}
