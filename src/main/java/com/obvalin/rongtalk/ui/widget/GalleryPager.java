/*
 * Runs a GestureDetector alongside the ViewPager's own touch handling. Every event the pager
 * receives goes to the detector first and then to the normal paging logic. A single tap that the
 * detector confirms is forwarded to the listener with its position in pager coordinates.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;

import uk.co.senab.photoview.PhotoViewAttacher;

/**
 * The gallery's ViewPager. A single tap that no page takes is handed to the view tap listener.
 */
public class GalleryPager extends ViewPager {
    private PhotoViewAttacher.OnViewTapListener onViewTapListener;
    private final GestureDetector tapDetector;

    public GalleryPager(Context context) {
        this(context, null);
    }

    public GalleryPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        tapDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (onViewTapListener != null) {
                    onViewTapListener.onViewTap(GalleryPager.this, e.getX(), e.getY());
                }
                // The tap counts as consumed whether or not a listener is set.
                return true;
            }
        });
    }

    public void setOnViewTapListener(PhotoViewAttacher.OnViewTapListener listener) {
        onViewTapListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        tapDetector.onTouchEvent(ev);
        // The detector's result is ignored, so swipes still page normally.
        return super.onTouchEvent(ev);
    }
}
