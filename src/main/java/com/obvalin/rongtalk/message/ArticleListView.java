/*
 * Builds a vertical list of article item views from an adapter without recycling, for use inside
 * layouts where a scrolling list is not wanted. setAdapter asks the adapter for each item view,
 * stores the item's position on it as a tag and registers this view as its click and long-click
 * listener. Optional divider images are placed between items. onClick and onLongClick read the tag
 * back and pass the position to whichever item listeners were set.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvezo.rongxin.R;

/**
 * 图文listview
 * 
 */
public class ArticleListView extends LinearLayout implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Drawable and pixel height for the separators, read from the android divider attributes; both
     * must be usable (non-null, height above zero) for separators to be added.
     */
    private Drawable divider;
    private int dividerHeight;

    private OnItemClickListener itemClickListener;
    private OnItemLongClickListener itemLongClickListener;
    private ArticleAdapter adapter;

    /**
     * Supplies the item views; getView is always called with a null convertView and null parent,
     * so each call must build a fresh view.
     */
    abstract public static class ArticleAdapter<T> {
        /**
         * 获取item
         * 
         * @param position
         */
        abstract View getView(int position, View convertView, ViewGroup parent);

        /**
         * 获取item数目
         */
        abstract int getCount();
    }

    public ArticleListView(Context context) {
        super(context);
    }

    /**
     * Only this constructor reads XML attributes and forces vertical orientation, so a view built
     * in code has no divider and keeps LinearLayout's default orientation.
     */
    public ArticleListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setAttributes(attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
    }

    /**
     * 设置adapter
     * 
     * @param newAdapter
     */
    public void setAdapter(ArticleAdapter newAdapter) {
        // Passing the current adapter again or null leaves the existing children untouched.
        if (adapter == newAdapter || newAdapter == null) {
            return;
        }

        adapter = newAdapter;
        removeAllViews();

        LinearLayout.LayoutParams params = null;

        // One LayoutParams instance is shared by every divider view.
        if (divider != null && dividerHeight > 0)
            params = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, dividerHeight);

        final int countInt = adapter.getCount();
        for (int i = 0; i < countInt; i++) {
            // Dividers go only before items after the first, so three items give five children:
            // item, divider, item, divider, item.
            if (divider != null && dividerHeight > 0 && i > 0) {
                ImageView dividerView = new ImageView(getContext());
                dividerView.setImageDrawable(divider);
                dividerView.setLayoutParams(params);
                addView(dividerView);
            }
            View view = adapter.getView(i, null, null);
            // The position stored here is what onClick and onLongClick hand to the listeners.
            view.setTag(R.id.article_item_tag, i);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            addView(view);
        }
        invalidate();
    }

    interface OnItemClickListener {
        /**
         * onItemClick
         * 
         * @param position
         */
        boolean onItemClick(int position);
    }

    interface OnItemLongClickListener {
        /**
         * onItemLongClick
         * 
         * @param position
         */
        boolean onItemLongClick(int position);
    }

    /**
     * setItemClickListener
     * 
     * @param listener
     */
    public void setArticleItemClickListener(OnItemClickListener listener) {
        itemClickListener = listener;
    }

    /**
     * setItemLongClickListener
     * 
     * @param listener
     */
    public void setArticleItemLongClickListener(OnItemLongClickListener listener) {
        itemLongClickListener = listener;
    }

    private void setAttributes(AttributeSet attrs) {
        final TypedArray array = getContext().obtainStyledAttributes(attrs,
                new int[] {
                        android.R.attr.divider, android.R.attr.dividerHeight
                });
        try {
            divider = array.getDrawable(0);
            // Height defaults to 1 pixel when the attribute is absent.
            dividerHeight = array.getDimensionPixelSize(1, 1);
        } finally {
            array.recycle();
        }
        setOrientation(VERTICAL);
    }

    @Override
    public void onClick(View v) {
        int tag = (Integer)v.getTag(R.id.article_item_tag);
        if (tag >= 0) {
            if (itemClickListener != null) {
                itemClickListener.onItemClick(tag);
            }
        }
    }

    @Override
    public boolean onLongClick(View v) {
        // Returns false without a listener or for a negative tag, so the long press is not
        // consumed.
        int tag = (Integer)v.getTag(R.id.article_item_tag);
        if (tag < 0) {
            return false;
        } else {
            if(itemLongClickListener != null){
                return itemLongClickListener.onItemLongClick(tag);
            }
        }
        return false;
    }
}
