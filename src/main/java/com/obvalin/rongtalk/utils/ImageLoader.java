/*
 * Holds the app's image-loading contract: a helper that tags a content uri with the column holding
 * its picture, a three-method callback, and the view-and-bitmap pair those methods receive.
 */
package com.obvalin.rongtalk.utils;

import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;

/**
 * The app's own image loading types.
 */
public class ImageLoader {

    /** The query parameter of a wrapped uri that names the column holding the image. */
    public static final String PARAM_COLUMN = "column";

    /**
     * A content uri whose image is the blob in the given column of the row it names.
     */
    public static Uri wrapContentUri(Uri uri, String column) {
        return uri.buildUpon().appendQueryParameter(PARAM_COLUMN, column).build();
    }

    public interface ImageLoaderCallback {
        void beforeFinish(ImageLoaderResult result);

        void onFinish(ImageLoaderResult result);

        void onError(ImageLoaderResult result);
    }

    public static class ImageLoaderResult {
        public View view;
        public Bitmap bitmap;
    }
}
