// Stand-in for Buck's exopackage ApplicationLike (outside code that can't be had): the
// application callbacks that an ExopackageApplication hands to its delegate.
package com.facebook.buck.android.support.exopackage;

import android.content.res.Configuration;

public interface ApplicationLike {
    void onCreate();

    void onLowMemory();

    void onTrimMemory(int level);

    void onTerminate();

    void onConfigurationChanged(Configuration newConfig);
}
