/*
 * A one-line wrapper that hands a file path and target size to the shared bitmap helper and
 * returns its result unchanged.
 */
package com.obvalin.rongtalk.utils;

import android.graphics.Bitmap;

import com.obvalin.ngcc.utils.BitmapHelper;

/**
 * Picture helpers of the portrait screens.
 */
public class ImageTools {

    /**
     * Decodes the picture at path scaled down to fit width x height with its aspect ratio kept;
     * null when the file cannot be decoded.
     */
    public static Bitmap convertToBitmap(String path, int width, int height) {
        return BitmapHelper.zoomBitmapFromFS(path, width, height);
    }
}
