/*
 * Shows a square popup centered on the screen while audio is recorded, switching its icon, colors
 * and text between a green recording state and red states for a too-short recording, automatic
 * sending and release-to-cancel. While recording, the window image pulses through two 400 ms scale
 * animations chained in a loop. showPopupWindow clears the stopped flag that keeps this loop
 * going, and dismiss sets it, resets the colors to green and clears the animation. Instances come
 * only from the static factory, which sizes the window from a dimension resource.
 */
package com.obvalin.rongtalk.ui.widget;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.obvalin.ngcc.utils.NLog;
import com.jalvezo.rongxin.R;

import java.util.ArrayList;

/**
 * 语音录制中的弹出窗口
 */

public class RecordAudioPopupWindow extends PopupWindow {
	/** 所在Activity */
	private Activity activity;

	/** 图标 */
	private ImageView iconView;
	/** 文字信息 */
	private TextView infoView;
	/** 文字提示 */
	private TextView alertView;
	/** 主布局 */
	private LinearLayout mainLayout;
	/** 整个窗口 */
	private ImageView windowView;
	/** 左边距 */
	private int offsetX;
	/** 上边距 */
	private int offsetY;
	/** 可不可以继续录制 */
	public boolean isCanRecord = false;

	/**
	 * Centers the window on the screen: for a 1080x1920 screen and a 400x400 window, offsetX is
	 * 340 and offsetY is 760. initAnimations has to run here because recordAnimation reads frames.
	 */
	private RecordAudioPopupWindow(Activity activity, View contentView,
			int width, int height, boolean focusable) {
		super(contentView, width, height, focusable);
		this.activity = activity;

		DisplayMetrics dm = new DisplayMetrics();
		activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
		
		int screenWidth = dm.widthPixels;
		int screenHeight = dm.heightPixels;

		iconView = (ImageView) contentView.findViewById(R.id.record_icon);
		infoView = (TextView) contentView.findViewById(R.id.record_audio_info);
		alertView = (TextView) contentView.findViewById(R.id.record_audio_alert);
		mainLayout = (LinearLayout) contentView.findViewById(R.id.record_main);
		windowView = (ImageView) contentView.findViewById(R.id.record_window);
		initAnimations();
		
		offsetX = (screenWidth - width) / 2;
		offsetY = (screenHeight - height) / 2;
	}

	/**
	 * 生成PopupWindow实例
	 * 
	 * @param activity
	 *            所在Activity
	 */
	public static RecordAudioPopupWindow newEmoticonPreviewPopupWindow(
			Activity activity) {
		final View contentView = View.inflate(activity,
				R.layout.record_audio_popup_window_layout, null);

		// The height reuses the width, so the window is square.
		int popupWindowWidth = activity.getResources().getDimensionPixelSize(R.dimen.record_audio_window_width);
		int popupWindowHeight = popupWindowWidth;

		RecordAudioPopupWindow popupWindow = new RecordAudioPopupWindow(
				activity, contentView, popupWindowWidth, popupWindowHeight, true);
		popupWindow.setTouchable(true);
		popupWindow.setOutsideTouchable(true);
		// The constructor was passed focusable true, but focus is turned off here, so key input
		// stays with the activity underneath.
		popupWindow.setFocusable(false);
		// A background drawable is set so that, on older platforms, touches outside can dismiss
		// the popup.
		popupWindow.setBackgroundDrawable(new BitmapDrawable());

		return popupWindow;
	}

	/**
	 * 显示弹出窗口
	 */
	public void showPopupWindow() {
		NLog.i("RecordAudioPopupWindow", "show popup window at (" + offsetX + ", " + offsetY + ")");

		// Cleared before showing so the recordAnimation chain keeps running until dismiss sets it
		// again.
		stopped = false;

		// With NO_GRAVITY the offsets are measured from the top-left corner; the anchor is only
		// used to reach the activity's window.
		showAtLocation(getRootChild(activity),
				Gravity.NO_GRAVITY, offsetX, offsetY);
	}

	/**
	 * 隐藏窗口
	 */
	@Override
	public void dismiss() {
		super.dismiss();
		// Restores the green look so the next show starts in the recording state; frameIndex is
		// not reset, so the pulse resumes from the frame it stopped on.
		mainLayout.setBackgroundResource(R.drawable.icon_control_prompt_bg_green);
		windowView.setImageResource(R.drawable.bg_green);
		windowView.clearAnimation();

		stopped = true;
	}

	/**
	 * 录音提示：可以退出
	 */
	public void recordAudio() {
		// Starts the pulse loop and marks recording as allowed before switching the views to green
		// with the slide-up hint.
		recordAnimation();
		isCanRecord = true;
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageResource(R.drawable.icon_control_prompt_voice);
		windowView.setImageResource(R.drawable.bg_green);
		mainLayout.setBackgroundResource(R.drawable.icon_control_prompt_bg_green);
		infoView.setVisibility(View.VISIBLE);
		infoView.setText(R.string.rt_slide_up_and_cancel);
		alertView.setVisibility(View.GONE);
	}

	/**
	 * 录音时间过短提示
	 */
	public void alertShortTime() {
		// The only method that sets isCanRecord to false.
		isCanRecord = false;
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageResource(R.drawable.icon_control_prompt_voice_short);
		windowView.setImageResource(R.drawable.bg_red);
		mainLayout.setBackgroundResource(R.drawable.icon_control_prompt_bg_red);
		infoView.setVisibility(View.VISIBLE);
		infoView.setText(R.string.rt_chat_audio_too_short);
		alertView.setVisibility(View.GONE);
	}

	/**
	 * 提示将自动发送录音
	 */
	public void alertSendAutomatically() {
		// Unlike alertShortTime, this leaves isCanRecord as it was.
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageResource(R.drawable.icon_control_prompt_voice_short);
		windowView.setImageResource(R.drawable.bg_red);
		mainLayout.setBackgroundResource(R.drawable.icon_control_prompt_bg_red);
		infoView.setVisibility(View.VISIBLE);
		infoView.setText(R.string.rt_chat_audio_send_automatically);
		alertView.setVisibility(View.GONE);
	}

	/**
	 * 录音提示：释放退出
	 */
	public void alertReleaseAndCancel() {
		iconView.setVisibility(View.VISIBLE);
		iconView.setImageResource(R.drawable.icon_control_prompt_voice_return);
		windowView.setImageResource(R.drawable.bg_red);
		mainLayout.setBackgroundResource(R.drawable.icon_control_prompt_bg_red);
		infoView.setVisibility(View.GONE);
		alertView.setVisibility(View.VISIBLE);
	}

	/**
	 * 停止释放退出提示，变为可以退出
	 */
	public void stopAlertingReleaseAndCancel() {
		// The info text is shown again without being reset, so it keeps whatever recordAudio or
		// cutTimeDown last wrote.
		iconView.setImageResource(R.drawable.icon_control_prompt_voice);
		mainLayout.setBackgroundResource(R.drawable.icon_control_prompt_bg_green);
		windowView.setImageResource(R.drawable.bg_green);
		infoView.setVisibility(View.VISIBLE);
		alertView.setVisibility(View.GONE);
	}

	/**动画信息*/
	private ScaleAnimation scaleAnimation;

	private ArrayList<Animation> frames;

	private void initAnimations() {
		frames = new ArrayList<Animation>();

		// Shrinks to 71% around the view's center; the second frame grows back to full size, and
		// each takes 400 ms.
		scaleAnimation = new ScaleAnimation(1, 0.71f, 1, 0.71f,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleAnimation.setDuration(400);
		frames.add(scaleAnimation);

		scaleAnimation = new ScaleAnimation(0.71f, 1, 0.71f, 1,
				Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF,
				0.5f);
		scaleAnimation.setDuration(400);
		frames.add(scaleAnimation);
	}

	public void removeAnimation() {
	}

	private int frameIndex = 0;

	private boolean stopped;

	public void recordAnimation() {

		// Binds the current frame to the window image and starts it. When it ends, the listener
		// advances frameIndex cyclically (0, 1, 0, ...) and calls this again unless stopped is
		// set.
		windowView.setAnimation(frames.get(frameIndex));
		frames.get(frameIndex).startNow();
		frames.get(frameIndex).setAnimationListener(
				new Animation.AnimationListener() {

					@Override
					public void onAnimationStart(Animation animation) {

					}

					@Override
					public void onAnimationRepeat(Animation animation) {

					}

					@Override
					public void onAnimationEnd(Animation animation) {

						if (frameIndex == frames.size() - 1)
							frameIndex = 0;
						else
							frameIndex++;
						if (!stopped)
						recordAnimation();
					}
				});
	}

	/**
	 * 语音倒计时
	 * 
	 * @param second
	 *            要提示的剩余秒数
	 */
	public void cutTimeDown(int second) {
		// Negative counts are clamped, so -2 shows as 0.
		if (second < 0) {
			second = 0;
		}
		infoView.setText(activity.getString(R.string.rt_cut_time_down, String.valueOf(second)));

	}

	/**
	 * 获取Activity的根View
	 * 
	 * @param activity
	 *            所在Activity
	 * @return 根View
	 */
	private static View getRootChild(Activity activity) {
		// The first child of the content frame exists only after the activity has set its content
		// view; otherwise getChildAt returns null.
		ViewGroup rootViewGroup = (ViewGroup) activity
				.findViewById(android.R.id.content);
		return rootViewGroup.getChildAt(0);
	}
	
}
