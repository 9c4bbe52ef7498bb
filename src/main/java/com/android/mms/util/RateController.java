/*
 * Keeps one instance per process, made on the first init call. Later calls do nothing, and the
 * context is never stored.
 */
package com.android.mms.util;

import android.content.Context;

/**
 * Per-process limiter of outgoing MMS. MmsApp creates it at start; no MMS is sent through it yet,
 * so it keeps no count.
 */
public class RateController {
    private static RateController instance;

    private RateController() {
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new RateController();
        }
    }
}
