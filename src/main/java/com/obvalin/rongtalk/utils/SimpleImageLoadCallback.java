/*
 * Image-loader callback that acts only on success, placing the loaded bitmap into the result's
 * view. beforeFinish and onError do nothing.
 */
package com.obvalin.rongtalk.utils;

import android.widget.ImageView;

import com.obvalin.ngcc.utils.NLog;

public class SimpleImageLoadCallback implements ImageLoader.ImageLoaderCallback {


    @Override
    public void beforeFinish(ImageLoader.ImageLoaderResult result) {
    }

    @Override
    public void onFinish(ImageLoader.ImageLoaderResult result) {
        NLog.d("ImageLoadCallback", "onImageLoadCallback Finish");
        // Requires result.view to be an ImageView; any other view type throws ClassCastException
        // here.
        ImageView imageview = (ImageView) result.view;
        imageview.setImageBitmap(result.bitmap);	}

    @Override
    public void onError(ImageLoader.ImageLoaderResult result) {
    }

}
