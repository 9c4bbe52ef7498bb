/*
 * Names the delegate class to the Buck exopackage base as a string, which must follow any rename
 * or move of App.
 */
package com.obvalin.rongtalk;

import com.facebook.buck.android.support.exopackage.ExopackageApplication;

/**
 * The Application that the manifest names: it makes App, the app's ApplicationLike, and hands it
 * the application callbacks.
 */
public class AppShell extends ExopackageApplication {

    public AppShell() {
        super("com.obvalin.rongtalk.App");
    }
}
