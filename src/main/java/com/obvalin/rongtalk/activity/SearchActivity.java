/*
 * Builds the fragment's whole view in code: a full-screen FrameLayout holding a centred row with
 * an 18dp progress spinner and a loading label. Nothing else is shown, so the screen displays only
 * this loading indicator.
 */
package com.obvalin.rongtalk.activity;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jalvezo.rongxin.R;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class SearchActivity extends BaseFragment {

	@Override
	public View createView(Context context, LayoutInflater inflater) {
		FrameLayout fragmentLayout = new FrameLayout(context);
		// BaseFragment keeps its root view in fragmentView, which is also the value returned
		// below.
		fragmentView = fragmentLayout;
		fragmentLayout.setLayoutParams(new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

		LinearLayout fragmentContentView = new LinearLayout(context);
		FrameLayout.LayoutParams fragmentContentLayout = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		fragmentContentLayout.gravity = Gravity.CENTER;
		// Wrap-content size plus centre gravity places the row in the middle of the frame.
		fragmentContentView.setLayoutParams(fragmentContentLayout);
		fragmentContentView.setGravity(Gravity.CENTER);
		fragmentLayout.addView(fragmentContentView);

		ProgressBar progressBar = new ProgressBar(context);
		LinearLayout.LayoutParams progressBarLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT,
				LayoutParams.WRAP_CONTENT);
		// dp converts 18 density-independent pixels into pixels for the current screen.
		progressBarLayout.width = AndroidUtilities.dp(18);
		progressBarLayout.height = AndroidUtilities.dp(18);
		progressBar.setLayoutParams(progressBarLayout);
		
		TextView textViewLoading = new TextView(context);
		LinearLayout.LayoutParams textViewLoadingLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		textViewLoading.setLayoutParams(textViewLoadingLayout);
		// setTextSize with a bare number is in scaled pixels.
		textViewLoading.setTextSize(16);
		textViewLoading.setText(context.getString(R.string.rt_view_pager_loading));

		// A LinearLayout is horizontal by default, so the spinner sits to the left of the label.
		fragmentContentView.addView(progressBar);
		fragmentContentView.addView(textViewLoading);

		return fragmentView;
	}
}
