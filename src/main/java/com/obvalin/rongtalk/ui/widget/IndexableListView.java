package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * The Class IndexableListView.
 */
public class IndexableListView extends ListView {

    /** The fast scroll enabled. */
    private boolean fastScrollEnabled = false;
    
    /** The scroller. */
    private IndexScroller scroller = null;
    
    /** The gesture detector. */
    private GestureDetector gestureDetector = null;

    /**
     * Instantiates a new indexable list view.
     *
     * @param context the context
     * @param attrs the attrs
     * @param defStyle the def style
     */
    public IndexableListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    /**
     * Instantiates a new indexable list view.
     *
     * @param context the context
     * @param attrs the attrs
     */
    public IndexableListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * Instantiates a new indexable list view.
     *
     * @param context the context
     */
    public IndexableListView(Context context) {
        super(context);
    }

    /**
     * Checks if is fast scroll enabled.
     *
     * @return true, if is fast scroll enabled
     */
    @Override
    public boolean isFastScrollEnabled() {
        // Reports this view's own flag. super.setFastScrollEnabled is never called, so the
        // framework fast scroller stays off.
        return fastScrollEnabled;
    }

    /**
     * Sets the scroller.
     *
     * @param indexer the new scroller
     */
    public void setScroller(final IndexScroller indexer) {
        this.scroller = indexer;
        
    }

    /**
     * Sets the fast scroll enabled.
     *
     * @param enabled the new fast scroll enabled
     */
    @Override
    public void setFastScrollEnabled(final boolean enabled) {
        // Enabling creates an index bar for the current adapter. Disabling drops it, along with
        // any listener or margin set on it.
        fastScrollEnabled = enabled;
        if (this.fastScrollEnabled) {
            if (scroller == null) {
                // A bar created after layout has no mIndexbarRect until the next size change.
                scroller = new IndexScroller(getContext(), this);
            }
        } else {
            if (scroller != null) {
                scroller = null;
            }
        }

        
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.widget.AbsListView#draw(android.graphics.Canvas)
     */
    @Override
    public void draw(final Canvas canvas) {
        super.draw(canvas);

        // Overlay index bar
        if (scroller != null) {
            // Drawn after the list so the bar overlays it.
            scroller.draw(canvas);
        }
    }

    /*
     * (non-Javadoc)
     * 
     * @see android.view.View#onTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onTouchEvent(final MotionEvent ev) {

        // Intercept ListView's touch event
        if (scroller != null && scroller.onTouchEvent(ev)) {
            return true;
        } else if (scroller != null && scroller.isIndexing()) {
            // While indexing, events the scroller did not consume, such as up, still reach it and
            // are kept from the list.
            scroller.onTouchEvent(ev);
        } else {

            if (gestureDetector == null) {
                gestureDetector = new GestureDetector(getContext(), new GestureDetector.SimpleOnGestureListener() {
                    @Override
                    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
                            float velocityY) {
                        return super.onFling(e1, e2, velocityX, velocityY);
                    }
                    
                });
            }

            gestureDetector.onTouchEvent(ev);

            return super.onTouchEvent(ev);
        }
        return true;
    }
    
    /**
     * {@inheritDoc}
     * @see android.widget.AbsListView#onInterceptTouchEvent(android.view.MotionEvent)
     */
    @Override
    public boolean onInterceptTouchEvent(final MotionEvent ev) {
    	
    	// Always intercepting sends every touch through this view's onTouchEvent instead of to its
    	// children.
    	return true;
    }

    /**
     * Sets the adapter.
     *
     * @param adapter the new adapter
     */
    @Override
    public void setAdapter(final ListAdapter adapter) {
        super.setAdapter(adapter);

        if (scroller != null) {
            // Lets the bar re-read sections from the new adapter.
            scroller.setAdapter(adapter);
        }
    }
    
    /**
     * Size changed.
     *
     * @param w the w
     * @param h the h
     * @param oldw the oldw
     * @param oldh the oldh
     */
    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        if( scroller!=null) {
        	scroller.onSizeChanged(w, h, oldw, oldh);
        }
    }
    
    
    public void moveScrollerToSection(int position ) {
    	// Requires fast scroll to be enabled, since scroller is dereferenced without a check.
    	scroller.setmCurrentSection(position);
    }
    
    
    
    public void setIndexChangeListener(IndexScroller.OnIndexChangeListener indexChangeListener ) {
    	
    	// If fast scroll is not enabled yet, the listener is dropped.
    	if( scroller!=null ) {
    		scroller.setIndexChangeListener(indexChangeListener);
    	}
    }
}
