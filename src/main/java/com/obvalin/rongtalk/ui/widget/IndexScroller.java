package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.Adapter;
import android.widget.ListView;
import android.widget.SectionIndexer;

import com.jalvezo.rongxin.R;

/**
 * The Class IndexScroller.
 */
public class IndexScroller extends DataSetObserver {
    
	
	/**
	 * Callback told when a drag on the index bar starts or ends, so the host can react while the
	 * user is indexing.
	 */
	public interface OnIndexChangeListener {
		void onChange(boolean indexing);
	}

    /**
     * The Constant STATE_HIDDEN.
     */
    protected static final int STATE_HIDDEN = 0;

    /**
     * The m index bar rect.
     */
    protected RectF mIndexbarRect;

    /**
     * The m alpha rate.
     */
    protected float mAlphaRate = 1;
    
    /**
     * The m state.
     */
    protected int mState = 2;
    
    /**
     * The m current section.
     */
    protected int mCurrentSection = -1;

    /** The indexing. */
    private boolean indexing = false;
    
    /** The list view. */
    private ListView listView = null;
    
    /** The section indexer. */
    private SectionIndexer sectionIndexer = null;
    
    /** The m sections. */
    protected String[] mSections = null;
    
    /**
     * The m index paint.
     */
    protected Paint mIndexPaint = new Paint();
    
    /**
     * The m index bar paint.
     */
    protected Paint mIndexbarPaint = new Paint();
    
    /**
     * The m preview paint.
     */
    protected Paint mPreviewPaint = new Paint();
    
    /**
     * The m preview text paint.
     */
    protected Paint mPreviewTextPaint = new Paint();
    

    /** The Constant STAR. */
    protected static final String STAR = "*";
    
    /** The context. */
    private Context context;
    
    /** The density. */
    private float density;
    
    /** The m scaled density. */
    protected float mScaledDensity;
    
    /** The m index bar width. */
    protected float mIndexbarWidth;
    
    /** The m index bar margin. */
    protected float mIndexbarMargin; 
    
    /** The indexbar padding. */
    private float indexbarPadding; 

    /** The m list view width. */
    protected int mListViewWidth;
    
    /** The m list view height. */
    protected int mListViewHeight;

    
    /** The m bg color. */
    protected int mBgColor;
    
    /** The m text color. */
    protected int mTextColor;
    
    /** The m active color. */
    protected int mActiveColor;

    /** The indexListener. */
    private OnIndexChangeListener indexListener;


    /**
     * Instantiates a new index scroller.
     *
     * @param context the context
     * @param listView the list view
     */
    public IndexScroller(Context context, ListView listView) {
        this.context = context;
        density = context.getResources().getDisplayMetrics().density;
        mScaledDensity = context.getResources().getDisplayMetrics().scaledDensity;

        this.listView = listView;
        // Reads sections from the list's current adapter. If that adapter is not a SectionIndexer,
        // mSections stays null and draw paints only the bar.
        setAdapter(this.listView.getAdapter());
        
        // The bar width has a dp part and an sp part, so it grows with the user's font scale. For
        // example, density 2 and scaledDensity 2 give 48 + 28 = 76 px.
        mIndexbarWidth = 24 * density + 14 * mScaledDensity;
        // Vertical inset at the top and bottom of the bar where no section label is laid out.
        mIndexbarMargin = 70 * density;
        indexbarPadding = 5 * density;

        mBgColor = context.getResources().getColor(R.color.activity_background);
        mTextColor = context.getResources().getColor(R.color.contact_list_index_color);
        mActiveColor = context.getResources().getColor(R.color.contact_list_index_active_color);
        


    }

    /**
     * Sets the vertical margin.
     *
     * @param margin the margin
     * @return the IndexScroller
     */
    public IndexScroller setVerticalMargin( int margin )
    {
    	// Zero or negative values are ignored and the current inset is kept. The margin is given
    	// in dp.
    	if( margin<=0 )
    			return this;
    	
        mIndexbarMargin = margin * density;
       return this;
    }
    
    /**
     * Draw.
     *
     * @param canvas the canvas
     */
    public void draw(Canvas canvas) {
        // mState is 2 when visible and STATE_HIDDEN when hidden. It depends on onSizeChanged
        // having already set mIndexbarRect.
        if (mState == STATE_HIDDEN)
            return;

        // mAlphaRate determines the rate of opacity
        Paint indexbarPaint = mIndexbarPaint;
        indexbarPaint.setColor(mBgColor);
        // With mAlphaRate 1 the bar alpha is 64 of 255, about a quarter opaque.
        indexbarPaint.setAlpha((int) (64 * mAlphaRate));
        indexbarPaint.setAntiAlias(true);
         canvas.drawRoundRect(mIndexbarRect, 0, 0, indexbarPaint);
         
        if (mSections != null && mSections.length > 0) {
            // Preview is dependent on the current indexed section
            if (mCurrentSection >= 0 && isIndexing()) {
                Paint previewPaint = mPreviewPaint;
                previewPaint.setColor(Color.BLACK);
                previewPaint.setAlpha(96);
                previewPaint.setAntiAlias(true);
                previewPaint.setShadowLayer(3, 0, 0, mBgColor);

                Paint previewTextPaint = mPreviewTextPaint;
                previewTextPaint.setColor(mActiveColor);
                previewTextPaint.setAlpha((int) (255 * mAlphaRate));
                previewTextPaint.setAntiAlias(true);
                previewTextPaint.setTextSize(50 * mScaledDensity);

                float previewTextWidth = previewTextPaint
                        .measureText(mSections[mCurrentSection]);

                
                // Centers the preview horizontally in the list. A width of 1080 and text 60 px
                // wide give x = 509.
                float previewTextX = (mListViewWidth - previewTextWidth) / 2 - 1;
                // Ascent is negative, so this baseline centers the glyph box vertically. Height
                // 1000, ascent -46 and descent 12 give (1000 - 12 + 46) / 2 + 1 = 518.
                float previewTextY = (mListViewHeight - previewTextPaint.descent() - previewTextPaint.ascent()) / 2 + 1;

                 canvas.drawText(mSections[mCurrentSection],
                 previewTextX, previewTextY,
                 previewTextPaint);
                

            }

            // Draw section text
            Paint indexPaint = mIndexPaint;
            indexPaint.setColor(0xFFFFFFFF);
            indexPaint.setAlpha((int) (255 * mAlphaRate));
            indexPaint.setAntiAlias(true);
            float textTop = mIndexbarRect.top + mIndexbarMargin;
            
            float textSize = 11 * mScaledDensity;
            // Each section gets an equal slice of the bar height minus both margins. Height 1600,
            // margin 140 and 27 sections give 1320 / 27 ≈ 48.9 px.
            float lineHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length;
            // The text size is capped at the slice height so labels cannot overlap when there are
            // many sections.
            indexPaint.setTextSize(textSize > lineHeight ? lineHeight : textSize);

            float textHeight = indexPaint.descent() - indexPaint.ascent();
            // Half the spare slice height, so that baseline = slice top + extraHeight - ascent
            // centers each label in its slice.
            float extraHeight = ((lineHeight-textHeight)/ 2);
            
            for ( int i=0; i<mSections.length; i++ ) {
                String text = mSections[i];
                float textWidth = indexPaint.measureText(text);
                float textX = (mIndexbarWidth  - textWidth)/ 2;
                if( i== mCurrentSection) {
                	indexPaint.setColor(mActiveColor);
                	indexPaint.setAlpha((int) (255 * mAlphaRate));
                }else {
                	indexPaint.setColor(mTextColor);
                	indexPaint.setAlpha((int) (255 * mAlphaRate));
                }
                
                
                canvas.drawText(text, mIndexbarRect.left + textX,  textTop + (i * lineHeight) + extraHeight - indexPaint.ascent(),
                        indexPaint);
            }
           
        }
    }
    
    /**
     * On touch event.
     *
     * @param ev the ev
     * @return true, if successful
     */
    public boolean onTouchEvent(MotionEvent ev) {

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Only a down inside the bar starts indexing. Returning true claims the gesture
                // from the list.
                if (contains(ev.getX(), ev.getY())) {
                	setIsIndexing(true);
                    mCurrentSection = sectionForY(ev.getY());
                    if (mCurrentSection >= 0 && sectionIndexer != null) {
                    	// Jumps the list to the first item of the touched section.
                    	listView.setSelection(sectionIndexer.getPositionForSection(mCurrentSection));
                    }

                    return true;
                }
                break;
            case MotionEvent.ACTION_UP:
                if (isIndexing()) {
                	setIsIndexing(false);
                }

                break;
            case MotionEvent.ACTION_MOVE:
                if (isIndexing()) {
                    mCurrentSection = sectionForY(ev.getY());
                    if (mCurrentSection >= 0 && sectionIndexer != null) {
                    	listView.setSelection(sectionIndexer.getPositionForSection(mCurrentSection));
                    }

                    return true;
                }
                break;
                
            // Clears the flag directly rather than through setIsIndexing, so the listener is not
            // told on cancel. The invalidate redraws the list without the preview.
            case MotionEvent.ACTION_CANCEL:
                if (this.indexing) {
                	this.indexing = false;
                }
                
            	if( listView!=null )
            		listView.invalidate();
            	break;
        }
        return false;
    }
    

	/**
     * On size changed.
     *
     * @param w the w
     * @param h the h
     * @param oldw the oldw
     * @param oldh the oldh
     */
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        mListViewWidth = w;
        mListViewHeight = h;
        // The bar covers the rightmost mIndexbarWidth pixels over the full view height.
        mIndexbarRect = new RectF(w - mIndexbarWidth,0, w, h);
    }
    

    /**
     * Show.
     */
    public void show() {
        // show and hide switch only between state 2 and STATE_HIDDEN.
        if (mState == STATE_HIDDEN) {
            mState = 2;
        }
     }

   
    /**
     * Hide.
     */
    public void hide() {
        if (mState == 2) {
            mState = STATE_HIDDEN;
        }
     }

    /**
     * Sets the adapter.
     *
     * @param adapter the new adapter
     */
    public void setAdapter(Adapter adapter) {
        // Adapters that are not SectionIndexers are ignored, and any earlier indexer and sections
        // stay in place.
        if (adapter instanceof SectionIndexer) {
        	sectionIndexer = (SectionIndexer) adapter;
            // The cast requires getSections to return a String array.
            mSections = (String[]) sectionIndexer.getSections();
            try {
            	// Registering the same observer twice makes Android's Observable throw
            	// IllegalStateException. That case is logged and skipped.
            	adapter.registerDataSetObserver(this);
        	} catch (IllegalStateException e) {
            	Log.w("IndexScroller", "observer has been register");
        	}
        }
    }
    
    /**
     * {@inheritDoc}
     * @see android.database.DataSetObserver#onChanged()
     */
    @Override
    public void onChanged() {
    	// Sections are re-read on every data change so the bar follows the adapter.
    	mSections = (String[]) sectionIndexer.getSections();
    }
    
    /**
     * {@inheritDoc}
     * @see android.database.DataSetObserver#onInvalidated()
     */
    @Override
    public void onInvalidated() {
    	mSections = (String[]) sectionIndexer.getSections();
    } 

    /**
     * Contains.
     *
     * @param x the x
     * @param y the y
     * @return true, if successful
     */
    protected boolean contains(float x, float y) {
        // Determine if the point is in the index bar region
        
        return (x >= mIndexbarRect.left )
                && y >= mIndexbarRect.top
                && y <= mIndexbarRect.top + mIndexbarRect.height();
    }


    /**
     * Section for y.
     *
     * @param y the y
     * @return the int
     */
    private int sectionForY(float y) {
        int sectionIndex = 0;
        
        // With no sections this returns 0.
        if( mSections==null || mSections.length == 0)
        	return sectionIndex;

        // Touches inside the top margin snap to the first section, and touches inside the bottom
        // margin snap to the last.
        if (y < mIndexbarRect.top + mIndexbarMargin) {
            sectionIndex = 0;
        }  else if (y >= mIndexbarRect.top + mIndexbarRect.height() - mIndexbarMargin) {
            sectionIndex = mSections.length - 1;
        } else {
            // Calculate which section to jump to next
            float sectionHeight = (mIndexbarRect.height() - 2 * mIndexbarMargin) / mSections.length;
            // y 500, top 0, margin 140 and slice height 48.9 give (500 - 140) / 48.9 → section 7.
            // Because y is above the bottom margin, the result stays below the section count.
            sectionIndex = (int) ((y  - mIndexbarRect.top - mIndexbarMargin) / sectionHeight);
        }
        return sectionIndex;
    }

    /**
     * @return the mCurrentSection
     */
    public int getmCurrentSection() {
        return mCurrentSection;
    }

    /**
     * @param mCurrentSection the mCurrentSection to set
     */
    public void setmCurrentSection(int mCurrentSection) {
        // Outside updates are ignored during a drag, so list scrolling does not move the highlight
        // away from the finger.
        if (!this.isIndexing()) {
            this.mCurrentSection = mCurrentSection;
        }
    }

    /**
     * Checks if is indexing.
     *
     * @return true, if is indexing
     */
    public boolean isIndexing() {
        return indexing;
    }

    /**
     * Sets the checks if is indexing.
     *
     * @param indexing the new checks if is indexing
     */
    public void setIsIndexing(boolean indexing) {
        // The listener is called on every call, even when the value does not change.
        this.indexing = indexing;
        if( indexListener!=null)
        	indexListener.onChange(indexing);
    }

    
    public void setIndexChangeListener( OnIndexChangeListener indexChangeListener ){
    	this.indexListener = indexChangeListener;
    }
}
