/*
 * A placeholder that MmsApp creates: the constructor keeps nothing and onLowMemory has nothing to
 * free.
 */
package com.android.mms.util;

import android.content.Context;

/**
 * Background loader of MMS PDUs, one per process (MmsApp.getPduLoaderManager). It keeps no cache
 * yet, so low memory has nothing to release.
 */
public class PduLoaderManager {

    public PduLoaderManager(Context context) {
    }

    public void onLowMemory() {
    }
}
