/*
 * Builds a full-screen FrameLayout holding a ListView whose first header is an empty LinearLayout,
 * so subclasses get list content pushed down by a reserved gap. The gap height lives in
 * desireHeaderHeight and is pushed onto the header on every onResume or through
 * updateEmptyHeaderHeight. A HidingScrollListener set beforehand receives both the list's scroll
 * and touch events.
 */
package com.obvalin.rongtalk.ui.fragments;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.ui.widget.HidingScrollListener;

import org.telegram.ui.ActionBar.BaseFragment;

/**
 * Fragment的基类，主要提供了ListView和一个empty header。
 * 还有HidingScrollListener 监听滚动
 */
public abstract class PageFragment extends BaseFragment {

    protected ListView listView;
    protected View emptyHeader;
    protected HidingScrollListener mHidingScrollListener;
    /**
     * Height in pixels reserved by the empty header; negative values are stored but never applied.
     */
    private int desireHeaderHeight = 0;

    public PageFragment(int desireHeaderHeight) {
        this.desireHeaderHeight = desireHeaderHeight;
    }

    public PageFragment(Bundle arguments,int desireHeaderHeight) {
        this.arguments = arguments;
        this.desireHeaderHeight = desireHeaderHeight;
    }

    @Override
    public View createView(Context context, LayoutInflater inflater) {
        NLog.i("PageFragment", "createView");
        // fragmentView is the inherited root view that this method must return.
        fragmentView = new FrameLayout(context);
        fragmentView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        emptyHeader = new LinearLayout(context);
        listView = new ListView(context);
        listView.addHeaderView(emptyHeader);
        listView.setHeaderDividersEnabled(false);
        // The listener is read only here, so setHidingScrollListener takes effect only if called
        // before createView; a later call leaves the list on the old value.
        listView.setOnScrollListener(mHidingScrollListener);
		listView.setOnTouchListener(mHidingScrollListener);
        ((FrameLayout) fragmentView).addView(listView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        return fragmentView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reapplies the stored height each resume, covering changes made through
        // setDesireHeaderHeight while paused.
        applyEmptyHeaderHeight();
    }

    @Override
    public boolean needAddActionBar() {
        return false;
    }

    public View getEmptyHeader() {
        return emptyHeader;
    }

    private void applyEmptyHeaderHeight() {
        // Before createView the header is still null, so the call is skipped and the height waits
        // for the next onResume.
        if (desireHeaderHeight >= 0 && emptyHeader!=null) {
            // The header has no children, so its minimum height is its actual height.
            emptyHeader.setMinimumHeight(desireHeaderHeight);
            // Tag holds the applied height as an Integer, so other code can read it off the view.
            emptyHeader.setTag(desireHeaderHeight);
        }else {
            NLog.d("PageFragment","empty height is null or desireHeaderHeight < 0");
        }
    }

    public ListView getListView() {
        return listView;
    }

    public void updateEmptyHeaderHeight(int height){
        setDesireHeaderHeight(height);
        applyEmptyHeaderHeight();
    }

    public void setHidingScrollListener(HidingScrollListener mHidingScrollListener){
        this.mHidingScrollListener = mHidingScrollListener;
    }

    /**
     * Only stores the value; the view changes on the next onResume or updateEmptyHeaderHeight.
     */
    public void setDesireHeaderHeight(int desireHeaderHeight) {
        this.desireHeaderHeight = desireHeaderHeight;
    }

    public int getDesireHeaderHeight(){
        return desireHeaderHeight;
    }

}
