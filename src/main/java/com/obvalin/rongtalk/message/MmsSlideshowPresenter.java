/*
 * Fills an MmsSlideView from one SlideModel: it clears the view, turns the slide's image, or
 * failing that its video, into a Bitmap, then sets the text. presentSlide is the only entry point,
 * and the constructor keeps only the Context that the video frame reader needs.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.util.Log;

import com.android.mms.MmsConfig;
import com.android.mms.model.MediaModel;
import com.android.mms.model.SlideModel;
import com.android.mms.model.SlideshowModel;
import com.google.android.interrcsmms.MmsException;

/**
 * Shows the slides of a slideshow in MmsSlideViews: a slide's picture, scaled to the MMS
 * width, or its video's first frame, and its text.
 */
public class MmsSlideshowPresenter {
    private static final String TAG = "MmsSlideshowPresenter";

    private final Context context;

    /** The slides of slideshow go to the views given to presentSlide, view being the first. */
    public MmsSlideshowPresenter(Context context, MmsSlideView view, SlideshowModel slideshow) {
        this.context = context;
    }

    public void presentSlide(MmsSlideView view, SlideModel slide) {
        // Clearing first means a slide without a picture or text shows nothing left over from the
        // slide before.
        view.reset();
        Bitmap picture = null;
        String name = null;
        try {
            if (slide.hasImage()) {
                name = slide.getImage().getSrc();
                picture = slide.getImage().decode(MmsConfig.getMaxImageWidth());
            } else if (slide.hasVideo()) {
                MediaModel video = slide.getVideo();
                name = video.getSrc();
                MediaMetadataRetriever retriever = new MediaMetadataRetriever();
                try {
                    retriever.setDataSource(context, video.getUri());
                    // A negative time lets the retriever return whichever frame it considers
                    // representative.
                    picture = retriever.getFrameAtTime(-1);
                } finally {
                    // The retriever is released in finally, so its native resources are freed even
                    // when reading the frame throws.
                    retriever.release();
                }
            }
        } catch (MmsException | RuntimeException | java.io.IOException e) {
            Log.e(TAG, "Can't show " + name, e);
        }
        view.setImage(name, picture);
        if (slide.hasText()) {
            view.setText(slide.getText().getSrc(), slide.getText().getText());
        }
    }
}
