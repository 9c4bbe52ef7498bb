/*
 * Gives a null-tolerant close for a database Cursor.
 */
package com.obvalin.sdk.utils;

import android.database.Cursor;

public class Closeables {

    /**
     * Closes the cursor if it is open; null is allowed.
     */
    public static void closeCursor(Cursor cursor) {
        if (cursor != null && !cursor.isClosed()) {
            cursor.close();
        }
    }
}
