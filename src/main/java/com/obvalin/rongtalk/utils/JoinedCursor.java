/*
 * A MergeCursor whose constructors take either one cursor, wrapped in a one-element array, or an
 * array read in order.
 */
package com.obvalin.rongtalk.utils;

import android.database.Cursor;
import android.database.MergeCursor;

/**
 * The contact lists' cursors, read one after the other as one cursor.
 */
public class JoinedCursor extends MergeCursor {

    public JoinedCursor(Cursor cursor) {
        super(new Cursor[] {cursor});
    }

    public JoinedCursor(Cursor[] cursors) {
        super(cursors);
    }
}
