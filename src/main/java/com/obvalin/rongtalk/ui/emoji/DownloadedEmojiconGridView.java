/*
 * Wraps an inflated grid-view layout in a vertical, full-width LinearLayout, reads two item-size
 * dimensions from resources and holds the event subject that callers attach through setSubject. A
 * scroll listener on the grid records whether scrolling is under way and closes the preview popup
 * whenever the scroll state changes.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.obvalin.rongtalk.ui.component.EmojiPanel;
import com.obvalin.rongtalk.ui.widget.EmoticonPreviewPopupWindow;
import com.jalvezo.rongxin.R;

import rx.subjects.PublishSubject;

public class DownloadedEmojiconGridView extends LinearLayout {

	protected GridView gridView;
	protected PublishSubject<EmojiPanel.EmojiPanelEvent> subject;
	private boolean scrolling = false;
	private EmoticonPreviewPopupWindow popupWindow;
	private int itemWidth = 0;
	private int anchorWidth = 0;

	public DownloadedEmojiconGridView(Context context) {
		super(context);
		initView(context);
	}

	public DownloadedEmojiconGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	private void initView(Context context) {
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View view = LayoutInflater.from(context).inflate(R.layout.panel_downloaded_emojicon_grid, null, false);
		gridView = (GridView) view.findViewById(R.id.grid_view);

		itemWidth = context.getResources().getDimensionPixelSize(R.dimen.emoticon_item_width);
		anchorWidth = context.getResources().getDimensionPixelSize(R.dimen.emoticon_anchor_width);

		gridView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// Any state other than SCROLL_STATE_IDLE counts as scrolling, so touch scrolls and
				// flings both set the flag and only a return to idle clears it.
				scrolling = scrollState != SCROLL_STATE_IDLE;
				// any scrolling hides the preview popup
				if (popupWindow != null && popupWindow.isShowing()) {
					popupWindow.dismiss();
				}

			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

			}
		});
		// The inflated view is added only after its grid has been configured, at full width and
		// wrap-content height.
		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

	/**
	 * Returns this so the call can be chained right after construction.
	 */
	public DownloadedEmojiconGridView setSubject(PublishSubject<EmojiPanel.EmojiPanelEvent> subject) {
		this.subject = subject;
		return this;
	}

}
