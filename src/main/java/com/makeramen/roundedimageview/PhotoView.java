/*
 * Circular avatar image view: every constructor ends with setOval(true), the two-argument one by
 * way of the three-argument one, so a PhotoView is always drawn as an oval, whether it is built in
 * code or from XML.
 */
package com.makeramen.roundedimageview;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The app's avatar view: a RoundedImageView drawn as a circle, which the image loader fills with
 * portraits.
 */
public class PhotoView extends RoundedImageView {

    public PhotoView(Context context) {
        super(context);
        setOval(true);
    }

    public PhotoView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PhotoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setOval(true);
    }
}
