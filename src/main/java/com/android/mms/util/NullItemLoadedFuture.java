/*
 * Always reports done, so cancel requests, such as MmsThumbnailPresenter's, skip it; cancel and
 * setIsDone do nothing.
 */
package com.android.mms.util;

import android.net.Uri;

/**
 * The future of an item that was at hand: its callback was already told.
 */
public class NullItemLoadedFuture implements ItemLoadedFuture {

    @Override
    public void cancel(Uri uri) {
    }

    @Override
    public boolean isDone() {
        return true;
    }

    @Override
    public void setIsDone(boolean done) {
    }
}
