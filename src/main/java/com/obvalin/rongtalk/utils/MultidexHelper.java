/*
 * Kept as a hook with a fixed answer: newInstall ignores its activity and returns false, so a
 * caller that finishes on true always goes on with its own start.
 */
package com.obvalin.rongtalk.utils;

import android.app.Activity;

/**
 * First-start check of LaunchActivity: on a new install of a multidex build the secondary dex
 * files had to be extracted before the app could run, behind a screen of its own, and the
 * launcher then finished. From API 21 (this app's minimum) the runtime installs every dex file
 * with the package, so there is never such a screen to hand over to.
 */
public class MultidexHelper {

    /** True when the start was handed to a dex-install screen and the caller must finish. */
    public static boolean newInstall(Activity activity) {
        return false;
    }
}
