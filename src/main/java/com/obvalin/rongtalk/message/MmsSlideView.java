/*
 * Stacks one ImageView above one TextView in a vertical LinearLayout and hides each one while it
 * has nothing to show. MmsSlideshowPresenter calls reset, then fills the view through setImage and
 * setText. enableMMSConformanceMode rebuilds the children in region order, with left margins.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.graphics.Bitmap;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * One slide of the slideshow screen: its picture and its text, one above the other. In MMS
 * conformance mode they keep the order and the left offsets of their layout regions.
 */
public class MmsSlideView extends LinearLayout {
    private final ImageView imageView;
    private final TextView textView;

    public MmsSlideView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        imageView = new ImageView(context);
        // Keeps the picture's aspect ratio when the layout limits its size.
        imageView.setAdjustViewBounds(true);
        textView = new TextView(context);
        addView(imageView, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        addView(textView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        // Both children start hidden until content is set.
        reset();
    }

    /** The text goes first when its region is above the picture's; each keeps its left offset. */
    public void enableMMSConformanceMode(int textLeft, int textTop, int imageLeft, int imageTop) {
        // Removing both children first lets the call be repeated. The same two views are added
        // again with new params, so the views returned by getImageView and getTextView stay in the
        // layout.
        removeAllViews();
        LayoutParams image = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        image.leftMargin = imageLeft;
        LayoutParams text = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        text.leftMargin = textLeft;
        // Equal tops put the picture first; text at top 0 and a picture at top 120 put the text
        // above.
        if (textTop < imageTop) {
            addView(textView, text);
            addView(imageView, image);
        } else {
            addView(imageView, image);
            addView(textView, text);
        }
    }

    public void setImage(String name, Bitmap bitmap) {
        imageView.setImageBitmap(bitmap);
        imageView.setContentDescription(name);
        // A null bitmap hides the view with GONE, so it takes no space.
        imageView.setVisibility(bitmap == null ? GONE : VISIBLE);
    }

    public void setText(String name, String text) {
        textView.setText(text);
        // Null or empty text hides the view.
        textView.setVisibility(text == null || text.length() == 0 ? GONE : VISIBLE);
    }

    public ImageView getImageView() {
        return imageView;
    }

    public TextView getTextView() {
        return textView;
    }

    /** Shows nothing. */
    public void reset() {
        setImage(null, null);
        setText(null, null);
    }
}
