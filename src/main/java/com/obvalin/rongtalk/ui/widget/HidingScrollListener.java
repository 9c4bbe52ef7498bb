package com.obvalin.rongtalk.ui.widget;

import android.view.View;
import android.widget.AbsListView;

/**
 * What a PageFragment's list reports its scrolls and touches to, so that a header can hide and
 * show with them.
 */
public abstract class HidingScrollListener implements AbsListView.OnScrollListener, View.OnTouchListener {
}
