/*
 * Holds one static entry point that takes a Context and returns at once, so calling it never
 * touches the database.
 */
package com.quavora.ucp;

import android.content.Context;

/**
 * Keeper of the T9_LOOKUP table for T9Manager's database mode. No screen uses that mode:
 * ContactsDataGlobal builds its T9 tree in memory (T9Manager(context, false)), so the table is
 * not filled and only the entry point that T9Manager calls exists.
 */
public class T9DataService {

    /**
     * The context is neither used nor kept.
     */
    public static void startService(Context context) {
    }
}
