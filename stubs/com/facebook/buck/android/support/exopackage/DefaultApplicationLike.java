// Stand-in for Buck's exopackage DefaultApplicationLike (outside code that can't be had): an
// ApplicationLike whose callbacks do nothing until a subclass overrides them.
package com.facebook.buck.android.support.exopackage;

import android.app.Application;
import android.content.res.Configuration;

public class DefaultApplicationLike implements ApplicationLike {

    public DefaultApplicationLike() {
    }

    /** The constructor an ExopackageApplication calls, with itself. */
    public DefaultApplicationLike(Application application) {
    }

    @Override
    public void onCreate() {
    }

    @Override
    public void onLowMemory() {
    }

    @Override
    public void onTrimMemory(int level) {
    }

    @Override
    public void onTerminate() {
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    }
}
