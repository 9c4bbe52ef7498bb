/*
 * Lazily created singleton with no state, kept so MmsApp's start sequence can call init; repeated
 * calls keep the first instance.
 */
package com.android.mms.util;

import android.content.Context;

/**
 * Per-process cache of which SMS/MMS threads hold a draft. MmsApp creates it at start; drafts of
 * merged conversations are read through MergeConversation, so it holds nothing yet.
 */
public class DraftCache {
    private static DraftCache instance;

    private DraftCache() {
    }

    public static void init(Context context) {
        if (instance == null) {
            instance = new DraftCache();
        }
    }
}
