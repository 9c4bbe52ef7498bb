/*
 * Runs as a main-thread Handler and lazily creates a second Handler bound to the same Looper. Both
 * post into one message queue, but each removes only its own callbacks.
 */
package com.obvalin.ucommon;

import android.os.Handler;
import android.os.Looper;

/**
 * The app's main-thread handler (MmsApp.mainHandler). Besides its own queue it hands out a second
 * handler on the same looper for work that may wait, such as image-loader display callbacks.
 */
public class AnimHandler extends Handler {
    private Handler lowPriorityHandler;

    public AnimHandler(Looper looper) {
        super(looper);
    }

    /**
     * This is synchronized so that concurrent first calls share a single instance rather than
     * creating two.
     */
    public synchronized Handler getLowPriorityHandler() {
        if (lowPriorityHandler == null) {
            lowPriorityHandler = new Handler(getLooper());
        }
        return lowPriorityHandler;
    }

    /** Drops every pending post of the runnable, whichever of the two handlers holds it. */
    public void removeRunnable(Runnable r) {
        // Handler.removeCallbacks only removes messages targeted at that handler. A runnable
        // posted through the other handler would survive unless both are called.
        removeCallbacks(r);
        getLowPriorityHandler().removeCallbacks(r);
    }
}
