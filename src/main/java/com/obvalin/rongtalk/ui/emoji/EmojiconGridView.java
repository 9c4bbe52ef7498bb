/*
 * Shows one page of the People emoji set in a seven-column grid built on EmojiAdapter and sends
 * the emoji string of a tapped cell to the attached subject. The constructor stores page and page
 * size before initView, since initView loads the shared tables if needed and calls getData, which
 * subclasses may override; a null result leaves the grid without an adapter until setData is
 * called.
 */
package com.obvalin.rongtalk.ui.emoji;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.obvalin.rongtalk.ui.component.EmojiPanel;
import com.obvalin.rongtalk.ui.emoji.data.People;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;
import java.util.List;

import org.telegram.android.AndroidUtilities;

import rx.subjects.PublishSubject;

public class EmojiconGridView extends LinearLayout implements AdapterView.OnItemClickListener {

	private EmojiAdapter adapter;
	private int displayWidth;
	protected GridView gridView;
	private int page; // 当前是第m页
	private int pageSize; // 每页n个
	protected PublishSubject<EmojiPanel.EmojiPanelEvent> subject;
	private WindowManager windowManager;

	public Emojicon[] getData() {
		List<Emojicon> emojis = new ArrayList<Emojicon>();
		// Page m covers indices m*pageSize up to m*pageSize+pageSize-1, cut off at the end of
		// People.DATA; page 2 of size 20 covers 40 to 59. With the AttributeSet constructor both
		// stay 0 and the array is empty.
		for (int i = 0; i < pageSize && page * pageSize + i < People.DATA.length; i++) {
			emojis.add(People.DATA[page * pageSize + i]);
		}
		return emojis.toArray(new Emojicon[emojis.size()]);
	}

	public EmojiconGridView(Context context, int index, int pageSize) {
		super(context);
		this.page = index;
		this.pageSize = pageSize;
		initView(context);
        setVerticalScrollBarEnabled(false);
	}

	public EmojiconGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
        setVerticalScrollBarEnabled(false);
	}

	private void initView(Context context) {
		windowManager = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);

		displayWidth = windowManager.getDefaultDisplay().getWidth();
		setOrientation(VERTICAL);
		setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
		View view = LayoutInflater.from(context).inflate(R.layout.panel_emojicon_grid, null, false);
		gridView = (GridView) view.findViewById(R.id.grid_view);
		gridView.setOnItemClickListener(this);
        gridView.setNumColumns(7);
        gridView.setVerticalSpacing(AndroidUtilities.dp(20));
        gridView.setSelector(getResources().getDrawable(R.drawable.gridview_selector));

        // A null People.DATA is taken as the sign that neither table has been filled yet, so both
        // are filled together here.
        if(People.DATA == null) {
            People.init();
            EmojiToStringMapping.init();
        }

		Emojicon[] datas = getData();

		if (datas != null) {
			adapter = new EmojiAdapter(context, datas, displayWidth);
			gridView.setAdapter(adapter);
		}

		addView(view, LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	}

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        int columns = adapter.getItemNumInRow();
        if (position == columns - 1) {
            // the anchor cell selects nothing
        } else {
            // Mirrors the adapter's anchor: positions after 6 move back one before
            // getItemAtPosition reads the underlying array, so a tap on position 8 fetches item 7.
            if (position > --columns) {
                position = position - 1;
            }
            Emojicon emojicon = (Emojicon) parent.getItemAtPosition(position);
            if (subject != null && emojicon != null) {
                EmojiPanel.EmojiPanelEvent event = new EmojiPanel.EmojiPanelEvent(1, emojicon.getEmoji());
                subject.onNext(event);
            }
        }

    }

	/**
	 * Replaces the adapter with a fresh one over the given array; subclasses whose getData returns
	 * null fill the grid through this.
	 */
	protected void setData(Context context, Emojicon[] datas) {
		adapter = new EmojiAdapter(context, datas, displayWidth);
		gridView.setAdapter(adapter);
	}

	public EmojiconGridView setSubject(PublishSubject<EmojiPanel.EmojiPanelEvent> subject) {
		this.subject = subject;
		return this;
	}
}
