/*
 * The calls a presenter makes on a slide view: images and video thumbnails are given by name, and
 * audio and video are started, paused or moved to a position.
 */
package com.android.mms.ui;

import android.graphics.Bitmap;

/**
 * A view that shows a slide, or its thumbnail, for a presenter and plays its media.
 */
public interface SlideViewInterface {

    void setImage(String name, Bitmap bitmap);

    void setVideoThumbnail(String name, Bitmap bitmap);

    void startAudio();

    void pauseAudio();

    void seekAudio(int seekTo);

    void startVideo();

    void pauseVideo();

    void seekVideo(int seekTo);

    void setVisibility(boolean visible);

    /** Back to showing nothing. */
    void reset();
}
