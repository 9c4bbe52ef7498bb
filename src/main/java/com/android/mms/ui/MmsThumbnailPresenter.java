/*
 * Presents only the first slide of a slideshow, preferring its image over its video. Each present
 * cancels the previous load first, so a reused row never receives a thumbnail meant for the model
 * it showed before.
 */
package com.android.mms.ui;

import android.content.Context;
import android.net.Uri;

import com.android.mms.MmsApp;
import com.android.mms.model.MediaModel;
import com.android.mms.model.Model;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.android.mms.util.ItemLoadedCallback;
import com.android.mms.util.ItemLoadedFuture;

/**
 * Shows a message's slideshow in its message row: the thumbnail of its first slide's picture,
 * or of its video, loaded by the ThumbnailManager, reaches the callback given to present.
 */
public class MmsThumbnailPresenter extends Presenter {
    /**
     * The load in progress, or null once it has been cancelled.
     */
    private ItemLoadedFuture future;
    /**
     * Uri of the current load, kept because cancel has to name it.
     */
    private Uri loading;

    public MmsThumbnailPresenter(Context context, SlideViewInterface view, Model model) {
        super(context, view, model);
    }

    @Override
    public void present(ItemLoadedCallback callback) {
        SlideshowModel slideshow = (SlideshowModel) mModel;
        // An empty or missing slideshow leaves any earlier load running and the callback never
        // told.
        if (slideshow == null || slideshow.size() == 0) {
            return;
        }
        SlideModel slide = slideshow.get(0);
        MediaModel medium = slide.hasImage() ? slide.getImage() : slide.getVideo();
        // A slide with neither image nor video, or media without a uri, starts no load.
        if (medium == null || medium.getUri() == null) {
            return;
        }
        cancelBackgroundLoading();
        loading = medium.getUri();
        // isVideo tells the thumbnail manager whether to take a video frame or decode an image.
        future = MmsApp.getInstance().getThumbnailManager().getThumbnail(loading, medium.isVideo(), callback);
    }

    @Override
    public void cancelBackgroundLoading() {
        // A finished load needs no cancelling, but the reference is dropped either way.
        if (future != null && !future.isDone()) {
            future.cancel(loading);
        }
        future = null;
    }
}
