/*
 * A handle to a background load. Cancelling stops its callback and forgets the item; isDone
 * reports whether the callback has already run.
 */
package com.android.mms.util;

import android.net.Uri;

/**
 * A background load of the item at a uri, which its caller can cancel.
 */
public interface ItemLoadedFuture {

    /** The callback of this load is no longer told; the item at uri is forgotten. */
    void cancel(Uri uri);

    boolean isDone();

    void setIsDone(boolean done);
}
