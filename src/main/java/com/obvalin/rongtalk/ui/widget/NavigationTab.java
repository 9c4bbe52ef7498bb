/*
 * Inflates its tab layout and plays a fade-out animation on either the tab background view or the
 * indicator background view. Each play call loads a new animation from resources and starts it on
 * that view. The field keeps only the most recent animation.
 */
package com.obvalin.rongtalk.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;

import com.jalvezo.rongxin.R;

public class NavigationTab extends FrameLayout {

	private Animation animation = null;

	private View tabBgView;
	private View indicatorBgView;
	
	private Context context;
	
	public NavigationTab(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		// Inflating with this frame as the root attaches the layout, so the lookups below find its
		// child views.
		LayoutInflater.from(context).inflate(R.layout.navgation_tab, this);
		tabBgView = findViewById(R.id.navgation_tab_animation_bg);
		indicatorBgView = findViewById(R.id.navgation_indicator_animation_bg);
	}
	
	public void playTabBgAnimation(){
		animation = AnimationUtils.loadAnimation(context, R.anim.diapad_key_bg_fade_out);	
		tabBgView.startAnimation(animation);
	}
	
	public void playIndicatorBgAnimation(){
		animation = AnimationUtils.loadAnimation(context, R.anim.diapad_key_bg_fade_out);	
		indicatorBgView.startAnimation(animation);
	}
	
}
