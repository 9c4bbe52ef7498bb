package com.android.mms.util;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Background loader of MMS image and video thumbnails, one per process
 * (MmsApp.getThumbnailManager). Its results reach the item callbacks as ImageLoaded. It keeps no
 * cache yet, so low memory has nothing to release.
 */
public class ThumbnailManager {

    public ThumbnailManager(Context context) {
    }

    public void onLowMemory() {
    }

    public static class ImageLoaded {
        public final Bitmap mBitmap;
        public final boolean mIsVideo;

        public ImageLoaded(Bitmap bitmap, boolean isVideo) {
            mBitmap = bitmap;
            mIsVideo = isVideo;
        }
    }
}
