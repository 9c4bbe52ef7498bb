/*
 * A tool panel for the chat screen: a divider line above a four-column grid of function buttons,
 * whose button set is picked from a static table by the panel's current mode. The caller maps a
 * conversation type to a mode through changeModeByChatMode, which rebuilds the grid adapter only
 * when the mode changes. A tap on a grid item publishes that item's id on a PublishSubject, which
 * callers obtain through getSubject and subscribe to. Vertical padding and spacing come from the
 * saved keyboard height, or later from onSizeChange.
 */
package com.obvalin.rongtalk.ui.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.adapter.ChatFunctionAdapter;
import com.obvalin.rongtalk.message.WorkingConversation;
import com.jalvezo.rongxin.R;

import org.telegram.android.AndroidUtilities;

import rx.subjects.PublishSubject;

public class MultiMediaPanel extends LinearLayout implements AdapterView.OnItemClickListener {
	public static final int MODE_PERSONAL = 1;
	public static final int MODE_GROUP = 2;
	public static final int MODE_BURN = 3;
	public static final int MODE_PUBLICACCOUNT = 4;
	public static final int MODE_BROADCAST = 5;
	public static final int MODE_PERSONAL_WITHOUT_BURN = 6;
	public static final int MODE_PERSONAL_DIRECTED = 7;
	public static final int MODE_MMS = 8;
	/**
	 * Created at the end of init and never replaced. Being a PublishSubject, it delivers an id
	 * only to subscribers attached at the moment of the tap.
	 */
	private PublishSubject<Integer> subject;

	private GridView gridView;
	private ChatFunctionAdapter adapter;

	/**
	 * Must match the set the adapter in init is built from, because changeModeByChatMode skips
	 * rebuilding when the new mode equals this value.
	 */
	private int currentMode = MODE_PERSONAL_WITHOUT_BURN;

	public MultiMediaPanel(Context context) {
		super(context);

		init(context);
	}

	public MultiMediaPanel(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}

	private void init(final Context context) {
		setOrientation(VERTICAL);
		setBackgroundColor(context.getResources().getColor(R.color.chat_function_backgroud));

		View line = new View(context);
		line.setBackgroundColor(context.getResources().getColor(R.color.activity_divider_color));
		// A divider one pixel high across the full width, above the grid.
		addView(line, LayoutParams.MATCH_PARENT, 1);

		gridView = new GridView(context);
		gridView.setNumColumns(4);
		// Blocks focus for the item views so that the grid itself handles taps and onItemClick is
		// called.
		gridView.setDescendantFocusability(GridView.FOCUS_BLOCK_DESCENDANTS);
		// Deferred through the main handler so that, when no keyboard height is saved, the grid's
		// measured height is read after the current pass rather than during construction, where it
		// is still zero.
		App.mainHandler().post(new Runnable() {
			@Override
			public void run() {
				int keyboardHeight = SharedPreferencesUtil.getKeyboardHeight();
				if (keyboardHeight <= 0)
					keyboardHeight = gridView.getMeasuredHeight();

				// Spreads the space left over beyond 170dp over three gaps, with a floor of 5dp.
				// For example, at density 2 (dp(170)=340 px), a 700 px height gives (700-340)/3 =
				// 120 px, while a 300 px height goes negative and is clamped to 10 px.
				int padding = (keyboardHeight - AndroidUtilities.dp(170)) / 3;
				if (padding < AndroidUtilities.dp(5))
					padding = AndroidUtilities.dp(5);

				gridView.setPadding(0, padding, 0, 0);
				gridView.setVerticalSpacing(padding);
			}
		});

		// Modes run from 1 to 8, so mode - 1 indexes functionsByMode.
		adapter = new ChatFunctionAdapter(context, functionsByMode[currentMode - 1]);
		gridView.setAdapter(adapter);

		gridView.setOnItemClickListener(this);
		addView(gridView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

		subject = PublishSubject.create();
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		NLog.i("MultiMediaPanel", "onItemClick");
		FunctionData dada = (FunctionData) parent.getItemAtPosition(position);
		if (dada != null && subject != null) {
			NLog.i("MultiMediaPanel", "dada.getId = " + dada.getId() + ", ");
			subject.onNext(dada.getId());
		}
	}

	public PublishSubject<Integer> getSubject() {
		return subject;
	}

	/**
	 * Applies the same padding rule as init, but to the height the caller passes in. It is posted
	 * through the grid so the change runs on the grid's UI thread.
	 */
	public void onSizeChange(final int size) {
		gridView.post(new Runnable() {
			@Override
			public void run() {
				int padding = (size - AndroidUtilities.dp(170)) / 3;
				if (padding < AndroidUtilities.dp(5))
					padding = AndroidUtilities.dp(5);

				gridView.setPadding(0, padding, 0, 0);
				gridView.setVerticalSpacing(padding);
			}
		});
	}

	/**
	 * Mode must be from 1 to 8, or indexing functionsByMode throws. Modes from getModeByChatMode
	 * are always in that range.
	 */
	private void setData(int mode) {
		NLog.i("MultiMediaPanel", "set data, mode = " + mode);
		adapter = new ChatFunctionAdapter(getContext(), functionsByMode[mode - 1]);
		gridView.setAdapter(adapter);
	}
	/**
	 * 根据聊天窗口模式，返回不同的下拉面板模式
	 * 
	 * @param chatMode 客户端的会话窗口
	 * @param isDirectedMessage 是否定向俯发
	 * @param isBurnMode 是否是阅后即焚模式
	 * @return 面板模式
	 */
	private int getModeByChatMode(int chatMode, boolean isDirectedMessage, boolean isBurnMode) {
		// Every branch below overwrites this value.
		int mode = MODE_PERSONAL;
		NLog.i("MultiMediaPanel", "getModeByChatMode, chatMode:" + chatMode);
		// 如果是公众账号
		if (chatMode == WorkingConversation.CHAT_MODE_RCS_PUBLIC_ACCOUNT) {
			mode = MODE_PUBLICACCOUNT;
		} else if (chatMode == WorkingConversation.CHAT_MODE_RCS_DIRECTED) {
			mode = MODE_PERSONAL_DIRECTED;
			// 如果是群聊
		} else if (chatMode == WorkingConversation.CHAT_MODE_RCS_GROUP) {
			mode = MODE_GROUP;
			// 如果是阅后即焚窗口
		} else if (chatMode == WorkingConversation.CHAT_MODE_RCS_SINGLE) {
			// A single chat maps to the no-burn set unless it is directed. A directed chat then
			// maps to burn mode when isBurnMode is set and to the personal set when it is not. For
			// example, (single, true, false) gives MODE_PERSONAL.
			if (!isDirectedMessage)
				mode = MODE_PERSONAL_WITHOUT_BURN;
			else
				if (isBurnMode)
				// 阅后即焚 -> 阅后即焚模式
					mode = MODE_BURN;
				else
				// 阅后即焚 -> 普通模式
					mode = MODE_PERSONAL;
			// 如果是广播窗口
		} else if (chatMode == WorkingConversation.CHAT_MODE_RCS_BROADCAST) {
			mode = MODE_BROADCAST;
		} else if (chatMode == WorkingConversation.CHAT_MODE_SMS || chatMode == WorkingConversation.CHAT_MODE_SMS_MULTI_RECIPIENTS) {
			mode = MODE_MMS;
		} else {
			// Unknown chat modes fall back to the no-burn personal set.
			mode = MODE_PERSONAL_WITHOUT_BURN;
		}
		return mode;
	}

	public void changeModeByChatMode(int chatMode) {
		// With both flags false, a single chat always maps to MODE_PERSONAL_WITHOUT_BURN.
		changeModeByChatMode(chatMode, false, false);
	}

	/**
	 * 将面板类型更改成和聊天窗口类型同步
	 * 
	 * @param chatMode
	 */
	public void changeModeByChatMode(int chatMode, boolean isDirectedMessage, boolean isBurnMode) {
		int mode = getModeByChatMode(chatMode, isDirectedMessage, isBurnMode);
		NLog.d("MultiMediaPanel", "getModeByChatMode:" + mode + ",current mode is:" + currentMode);
		if (mode != currentMode) {
			currentMode = mode;
			setData(currentMode);
		}
	}

	/*** 不同的聊天模式，显示不同的按钮 */
	private static final FunctionData personalFunctions[] = new FunctionData[] {
			new FunctionData(R.integer.chat_picture, R.drawable.chat_picture_button_rt, R.string.rt_photo) };

	private static final FunctionData personalWithoutBurnFunctions[] = new FunctionData[] {
			new FunctionData(R.integer.chat_picture, R.drawable.chat_picture_button_rt, R.string.rt_photo) };

	private static final FunctionData groupFunctions[] = new FunctionData[] {
			new FunctionData(R.integer.chat_picture, R.drawable.chat_picture_button_rt, R.string.rt_photo) };

	private static final FunctionData burnFunctions[] = new FunctionData[] {
			new FunctionData(R.integer.chat_picture_burn, R.drawable.chat_picture_button_rt, R.string.rt_photo),
			new FunctionData(R.integer.chat_camera_burn, R.drawable.chat_camera_button_rt, R.string.rt_camera),
			new FunctionData(R.integer.chat_video_burn, R.drawable.chat_video_button_rt, R.string.rt_chat_video), new FunctionData(R.integer.chat_burn_exit, R.drawable.chat_burn_exit_button_rt, R.string.rt_burn_exit) };

	private static final FunctionData publicAccountFunctions[] = new FunctionData[] {
			new FunctionData(R.integer.chat_picture, R.drawable.chat_picture_button_rt, R.string.rt_photo) };

	private static final FunctionData broadcastFunctions[] = new FunctionData[] {
			new FunctionData(R.integer.chat_picture, R.drawable.chat_picture_button_rt, R.string.rt_photo) };
	
	private static final FunctionData personalDirectedFunctions[] = new FunctionData[] {
		new FunctionData(R.integer.chat_picture, R.drawable.chat_picture_button_rt, R.string.rt_photo) };

	private static final FunctionData mmsFunctions[] = new FunctionData[] {
		new FunctionData(0, 0, 0),
		new FunctionData(R.integer.chat_picture, R.drawable.chat_picture_button_rt, R.string.rt_photo) };
	
	/**
	 * Ordered so that row mode - 1 holds the set for each MODE_ constant. It is declared after the
	 * sets it lists because static fields initialise in textual order, and moving it earlier would
	 * fill it with nulls.
	 */
	private static final FunctionData functionsByMode[][] = new FunctionData[][] {
		personalFunctions,
		groupFunctions,
		burnFunctions,
		publicAccountFunctions,
		broadcastFunctions,
		personalWithoutBurnFunctions,
		personalDirectedFunctions,
		mmsFunctions
	};
	
}
