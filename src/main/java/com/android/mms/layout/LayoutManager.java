/*
 * Holds one process-wide instance with the current screen orientation. The orientation is read
 * from the context's configuration when the instance is first created and is replaced on each
 * onConfigurationChanged.
 */
package com.android.mms.layout;

import android.content.Context;
import android.content.res.Configuration;

/**
 * Keeps the screen orientation that MMS slide layouts are laid out for; MmsApp passes each
 * configuration change on.
 */
public class LayoutManager {
    private static LayoutManager instance;

    private int orientation;

    private LayoutManager(Context context) {
        orientation = context.getResources().getConfiguration().orientation;
    }

    /**
     * Only the first call creates the instance; later calls are ignored, whatever context they
     * pass.
     */
    public static void init(Context context) {
        if (instance == null) {
            instance = new LayoutManager(context);
        }
    }

    /**
     * Throws until init has run at least once.
     */
    public static LayoutManager getInstance() {
        if (instance == null) {
            throw new IllegalStateException("Uninitialized.");
        }
        return instance;
    }

    public void onConfigurationChanged(Configuration newConfig) {
        orientation = newConfig.orientation;
    }
}
