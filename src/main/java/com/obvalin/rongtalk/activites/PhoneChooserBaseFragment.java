/*
 * Wraps a PhoneChooserLayout in a fragment: onFragmentCreate reads the argument Bundle, createView
 * configures the layout from it, and the layout calls back into onCanceled and onCompleted. When
 * forwardType is 3 and the V3 login state is ON_LINE, onCompleted does not finish at once. Instead
 * it registers PresenceCapsReceiver, shows a touch-blocking progress overlay, keeps the result and
 * the first number in international form, and asks for that number's capability. The receiver
 * fills isV3User, oppositeStatusV3 and oppositeStatus from presence and caps broadcasts, then
 * passes the enriched ChooseResult to the listener. resetStatus and unregisterReceiver clear that
 * shared state on failure or on back press.
 */
package com.obvalin.rongtalk.activites;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.activity.MessageActivity;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.PhoneChooserLayout;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.v3.GetPresenceResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.OppsiteStatus;

import java.util.ArrayList;

import org.telegram.ui.ActionBar.BaseFragment;

public class PhoneChooserBaseFragment extends BaseFragment implements PhoneChooserLayout.ChooserViewListener {
	protected static final String TAG = PhoneChooserBaseFragment.class.getSimpleName();

	public static final int CHOOSE_MODE_SINGLE = 1; // 选择一个号码
	public static final int CHOOSE_MODE_MULTIPLE = 2; // 选择多个号码
	/**
	 * int extra, 选择模式。格式(key, value): (EXTRA_KEY_CHOOSE_MODE, 选择模式)
	 */
	public static final String EXTRA_KEY_CHOOSE_MODE = "PhoneChooserActivity.extra_key_choose_mode";
	/** ArrayList<String> extra, 上一次选中的联系人。格式(key, value): (EXTRA_CHECKED_NUMBERS, ArrayList<String>) */
	public static final String EXTRA_CHECKED_NUMBERS = "PhoneChooserActivity.extra_checked_numbers";
	/** int extra, 最少需要选择号码的数量。默认为1。格式(key, value): (EXTRA_KEY_MINI_COUNT, 选择数量) */
	public static final String EXTRA_KEY_MINI_COUNT = "PhoneChooserActivity.extra_key_mini_count";
	/** int extra, 最多能选择号码的数量。默认为Integer.MAX_VALUE。(key, value): (EXTRA_KEY_MAX_COUNT, 选择数量) */
	public static final String EXTRA_KEY_MAX_COUNT = "PhoneChooserActivity.extra_key_max_count";
	/** boolean extra, RCS 专用。格式(key, value): (EXTRA_KEY_ONLY_RCS, 布尔) */
	public static final String EXTRA_KEY_ONLY_RCS = "PhoneChooserActivity.extra_key_only_rcs";
	/** boolean extra, true表示显示选择已有群组的入口。 */
	public static final String EXTRA_KEY_SHOW_GROUP = "PhoneChooserActivity.extra_key_show_group";

	/** int extra, 转发类型 */
	public static final String EXTRA_KEY_FORWARD = "PhoneChooserActivity.extra_key_forward";

	/**
	 * String extra, 取消按钮文字. 格式(key, value): (EXTRA_KEY_CANCEL, 取消按钮文字)
	 */
	public static final String EXTRA_KEY_CANCEL = "PhoneChooserActivity.extra_key_cancel";
	/**
	 * String extra, 编辑按钮文字. 格式(key, value): (EXTRA_KEY_EDITOR, 编辑按钮文字)
	 */
	public static final String EXTRA_KEY_EDITOR = "PhoneChooserActivity.extra_key_editor";
	/**
	 * String extra, 左按钮文字. 格式(key, value): (EXTRA_KEY_BUTTON_ONE, 左按钮文字)
	 */
	public static final String EXTRA_KEY_BUTTON_ONE = "PhoneChooserActivity.extra_key_button_one";
	/**
	 * String extra, 右按钮文字. 格式(key, value): (EXTRA_KEY_BUTTON_TWO, 右按钮文字)
	 */
	public static final String EXTRA_KEY_BUTTON_TWO = "PhoneChooserActivity.extra_key_button_two";

	/** String result, 选中联系人号码 */
	public static final String RESULT_KEY_NUMBERS = "PhoneChooserActivity.result_key_numbers";

	/** RESULT_KEY_NUMBERS 中各个号码的分隔符 */
	public static final String NUMBER_SEPARATOR = ";";

	/**
	 * Adds nothing to ChooserViewListener, but setChooserListener accepts only this type, so a
	 * caller must implement it rather than the layout's listener interface.
	 */
	public interface ChooserListener extends PhoneChooserLayout.ChooserViewListener {

	}
	
	private RotateView progressView ;
	
	private LinearLayout progressLayout ;

	/**
	 * Hears onCanceled and onCompleted after this fragment has handled them; stays null unless
	 * setChooserListener is called.
	 */
	private PhoneChooserLayout.ChooserViewListener chooserListener;
	private PhoneChooserLayout chooserLayout;

	/**
	 * Filled by onFragmentCreate, where a missing key gives single mode, a minimum of 1 and a
	 * maximum of Integer.MAX_VALUE.
	 */
	private int chooseMode;
	private int miniCount = 1;
	private int maxCount = Integer.MAX_VALUE;
	private boolean onlyRcs = false;
	private boolean showGroup = false;
	
	private String cancelText; // 取消
	private String editorText; // 编辑页
	private String buttonOneText; // 左按钮
	private String buttonTwoText; // 右按钮
	private int forwardType;// 转发类型

	private View selectExistGroupView;  //选择已有群组
	private PhoneChooserBaseFragment.PresenceCapsReceiver presenceCapsReceiver;
	
	/**
	 * International form of the first chosen number in forward mode; caps replies are matched
	 * against it by exact string, and presence replies through the cached user's id.
	 */
	private String oppositeNumber = null;
	/**
	 * These three are written only by PresenceCapsReceiver and copied into chooseResult once the
	 * completion condition holds.
	 */
	public boolean isV3User = false;//默认是V2用户
	public OppsiteStatus oppositeStatus = null;//V2状态
	public PresenceEnum oppositeStatusV3 = null;//V3状态
	
	/**
	 * Held from onCompleted until the receiver's last step, which sets the gathered status on it
	 * before passing it on.
	 */
	public ChooseResult chooseResult;

	/**
	 * Kept from createView so that onBackPressed has a context for unregistering the receiver.
	 */
	private Context hostContext;
	
	public void setChooserListener(ChooserListener listener) {
		chooserListener = listener;
	}

	public PhoneChooserBaseFragment(Bundle args) {
		super(args);
	}

	@Override
	public boolean onFragmentCreate() {
		// Returns false when there are no arguments at all, so callers must pass a Bundle;
		// empty-string defaults for the texts make createView pick the short onCreate overload.
		Bundle extra = getArguments();
		if (extra != null) {
			chooseMode = extra.getInt(EXTRA_KEY_CHOOSE_MODE, CHOOSE_MODE_SINGLE);
			miniCount = extra.getInt(EXTRA_KEY_MINI_COUNT, 1);
			maxCount = extra.getInt(EXTRA_KEY_MAX_COUNT, Integer.MAX_VALUE);
			onlyRcs = extra.getBoolean(EXTRA_KEY_ONLY_RCS, false);
			showGroup = extra.getBoolean(EXTRA_KEY_SHOW_GROUP, false);
			cancelText = extra.getString(EXTRA_KEY_CANCEL, "");
			editorText = extra.getString(EXTRA_KEY_EDITOR, "");
			buttonOneText = extra.getString(EXTRA_KEY_BUTTON_ONE, "");
			buttonTwoText = extra.getString(EXTRA_KEY_BUTTON_TWO, "");
			forwardType = extra.getInt(EXTRA_KEY_FORWARD, 0);
			return true;
		}
		return false;
	}
	
	@Override
	public View createView(Context context,LayoutInflater inflater) {
		hostContext = context;
		FrameLayout activityView = (FrameLayout) inflater.inflate(
				R.layout.activity_phone_chooser, null);
		chooserLayout = (PhoneChooserLayout) activityView.findViewById(R.id.chooser_layout);
		// The layout gets a reference back to this fragment as well as, further down, this
		// fragment as its listener.
		chooserLayout.setPhoneChooserActivity(this);
		fragmentView = activityView;

		FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) chooserLayout.getLayoutParams();
		chooserLayout.setLayoutParams(lp);

		// Consuming every touch on the root stops events from passing through to views beneath
		// this fragment.
		fragmentView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		
		selectExistGroupView = chooserLayout.findViewById(R.id.select_exist_group) ;
		// The entry shows only when showGroup is set and the online state is ON_LINE, but the
		// click listener depends on showGroup alone.
		selectExistGroupView.setVisibility(showGroup && LoginState.getOnlineState() == LoginState.ON_LINE ? View.VISIBLE : View.GONE);
		if (showGroup) {
			selectExistGroupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					GroupChooserBaseFragment groupChooserActivity = new GroupChooserBaseFragment() ;
					// The group chooser reports back through this fragment's listener methods, so
					// a group pick arrives in onCompleted like a number pick.
					groupChooserActivity.setChooseViewListener(PhoneChooserBaseFragment.this);
					presentFragment(groupChooserActivity);
				}
			});
		}
		
		progressLayout = (LinearLayout) activityView.findViewById(R.id.progress_layout) ;
		// Stays hidden until onCompleted starts a status query in forward mode.
		progressLayout.setVisibility(View.GONE);
		progressView = (RotateView) activityView.findViewById(R.id.progress_view) ;

		FrameLayout.LayoutParams chooserLp = new FrameLayout.LayoutParams(
				FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		// Width fills the parent while height wraps the content, overriding the MATCH_PARENT
		// height given to the constructor.
		chooserLp.width = FrameLayout.LayoutParams.MATCH_PARENT;
		chooserLp.height = FrameLayout.LayoutParams.WRAP_CONTENT;
		chooserLayout.setLayoutParams(chooserLp);
		chooserLayout.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});

		chooserLayout.setChooseViewListener(this);

		// 设置按钮文字
		if (!TextUtils.isEmpty(cancelText) && !TextUtils.isEmpty(buttonOneText)) {
			// Used only when both the cancel text and the left-button text are non-empty; the
			// editor and right-button texts may still be empty strings here.
			chooserLayout.onCreate(chooseMode, miniCount, maxCount, onlyRcs,cancelText, editorText, buttonOneText, buttonTwoText,forwardType);
		} else {
			chooserLayout.onCreate(chooseMode, miniCount, maxCount, onlyRcs);
		}

		// 设置上一次选中联系人
		Bundle extra = getArguments();
		// Runs after chooserLayout.onCreate and is skipped for a missing, null or empty list.
		if (extra != null && extra.containsKey(EXTRA_CHECKED_NUMBERS)) {
			ArrayList<String> checkedNumbers = extra.getStringArrayList(EXTRA_CHECKED_NUMBERS);
			if (checkedNumbers != null && checkedNumbers.size() > 0) {
				chooserLayout.initCheckStatus(checkedNumbers);
			}
		}

		return fragmentView;
	}

	public void onResume(){
		super.onResume();
		// The lifecycle calls pass straight to the layout, which createView must already have set.
		chooserLayout.onResume();
	}
	
	public void onPause(){
		super.onPause();
		chooserLayout.onPause();
	}
	
	@Override
	public void onFragmentDestroy()
	{
		// The base method returns false, so this branch runs only for an overriding subclass; the
		// layout is destroyed before the base class tears the fragment down.
		if (hideKeyboardBeforeDestroy())
		{
			chooserLayout.hideKeyboard();
		}

		chooserLayout.onDestroy();
		super.onFragmentDestroy();
	}

	// 子类可以覆盖以控制退出时是否隐藏键盘
	protected boolean hideKeyboardBeforeDestroy()
	{
		return false;
	}
	
	@Override
	public boolean needAddActionBar() {
		return false;
	}

	// //////// ChooserViewListener ////////
	@Override
	public void onCanceled() {
		// The fragment is finished before the listener is told of the cancel.
		finishFragment();
		if (chooserListener != null) {
			chooserListener.onCanceled();
		}
	}
	
	@Override
	public void showToast(String msg) {
		Activity activity = getParentActivity() ;
		// Falls back to the application context when there is no parent activity.
		Toast.makeText(activity == null ? App.getContext() : activity, msg, Toast.LENGTH_SHORT).show();
	}
	
	private void registerBroadcast(Context context){
		//	register presence && caps receiver
		NLog.i(TAG, "registerBroadcast");
		// One receiver handles both actions, and onReceive tells them apart by action name.
		presenceCapsReceiver = new PresenceCapsReceiver() ;
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.jalvezo.sdk.rongxin.broadcast.get_presence_result");
		filter.addAction("com.jalvezo.sdk.rongxin.broadcast.caps_result");
		context.registerReceiver(presenceCapsReceiver, filter);
	}
	
	public void unregisterReceiver(Context context){
		// The null check makes a second call do nothing, and clearing the field marks the receiver
		// as gone.
		if(null != presenceCapsReceiver){
			context.unregisterReceiver(presenceCapsReceiver) ;
			presenceCapsReceiver = null;
			}
	}
	
	/**
	 * Returns the forward state to its starting point: no result, no number, both statuses null
	 * and the V2 default for isV3User.
	 */
	public void resetStatus(){
		chooseResult = null ;
		oppositeStatusV3 = null ;
		oppositeStatus = null ;
		oppositeNumber = null ;
		isV3User = false;
	}
	
	@Override
	public boolean onBackPressed() {
		// Leaving while a query is pending drops the receiver and the partial status before the
		// base class handles back.
		unregisterReceiver(hostContext);
		resetStatus();
		return super.onBackPressed();
	}
	
	
	@Override
	public void onCompleted(ChooseResult result) {
		Activity activity = getParentActivity();
		NLog.d(TAG,"chooseType is "+forwardType);
		// Only forwardType 3 takes the status-query path, where completion is left to
		// PresenceCapsReceiver instead of this method.
		if(forwardType == 3){
			//转发
			NLog.d(TAG," LoginState.getV3LoginState() == "+LoginState.getV3LoginState());
			// When the V3 login state is not ON_LINE, the forward fails at once with a toast and
			// no receiver is registered.
			if(LoginState.getV3LoginState()==LoginState.ON_LINE){
				try {
					// Registration comes before the capability query, so a reply cannot come back
					// before anything is listening; a registration exception is only logged.
					registerBroadcast(activity);
				} catch (Exception e) {
					NLog.e(TAG, e);
				}
				//显示进度条		
				progressLayout.setVisibility(View.VISIBLE);
				//禁止事件响应
				progressLayout.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return true;
					}
				});
				
				progressView.startAnimation();
				
				chooseResult = result ;
				
				if(null != result.getNumbers() &&  result.getNumbers().size() > 0){
					// Only the first chosen number is queried and matched; for example, with three
					// numbers chosen, the second and third play no part in the status check.
					oppositeNumber = NgccTextUtils.getInternationalNumber(result.getNumbers().get(0));
				}
				//查询对方能力
				MessageUtil.getCapability(oppositeNumber);
			}else{
				showToast("发送失败");
			}
		}else{
			NLog.d(TAG,"result number is "+result.getNumbers().size());
			// Outside forward mode, a multiple choice goes back to the listener; a single choice
			// opens a chat with the number when a listener is set.
			if (chooseMode == CHOOSE_MODE_MULTIPLE && chooserListener != null) {
				// The fragment closes before the listener receives the multiple choice.
				finishFragment(false);
				chooserListener.onCompleted(result);
			} else if (chooserListener != null && result.getNumbers() != null && result.getNumbers().size() == 1) {
				try {
					// This branch still requires a listener although it does not call it; with
					// zero or several numbers and single mode, nothing happens and the fragment
					// stays open.
					MessageActivity.showMessageActivity(activity, result.getNumbers().get(0),ChatType.SINGLE);
					removeSelfFromStack(300);
				} catch (Exception e) {
					NLog.e(TAG,e); 
				}
			}
		}	
	} 
	/**
	 * Collects the V3 presence and RCS capability replies for oppositeNumber into the fragment's
	 * fields. The last step completes the forward once enough has arrived.
	 */
	class PresenceCapsReceiver extends BroadcastReceiver {
		
		@Override
		public void onReceive(Context context, Intent intent) {
			NLog.i(TAG, "option receiver : on receive");
			if("com.jalvezo.sdk.rongxin.broadcast.get_presence_result".equals(intent.getAction())){
				// The reply is accepted when no cached user exists for oppositeNumber, or when the
				// cached userId equals the reply's userId; with no cache entry, any presence reply
				// is taken.
				GetPresenceResult deactivateResult = (GetPresenceResult) BroadcastActions.getResult(intent);
				//判断收到的号码是否是所查询的号码
				if(UserInfoCache.getUserInfoByNumber(oppositeNumber)==null||UserInfoCache.getUserInfoByNumber(oppositeNumber).getUserId() == deactivateResult.userId){
					NLog.d(TAG,"V3 result.errorCode is " + deactivateResult.errorCode);
					NLog.d(TAG,"V3 result.presence is " + deactivateResult.presence);
					// An error code of 408 or -2 aborts the whole forward: the toast is shown, the
					// overlay is hidden, the receiver is removed and the state is reset.
					if(deactivateResult.errorCode == 404){//该用户不是V3用户
						isV3User = false ;
					}else if(deactivateResult.errorCode == 408||deactivateResult.errorCode == -2){//弹出失败提示
						showToast("发送失败");
						progressView.stopAnimation();
						progressLayout.setVisibility(View.GONE);
						unregisterReceiver(context);
						resetStatus();
						return ;
					}
					// Every code that does not abort reaches here, so 200 gives true and 404 gives
					// false, and the presence value is stored in either case.
					isV3User = deactivateResult.errorCode != 404;
					oppositeStatusV3 = PresenceEnum.fromInt(deactivateResult.presence);
				}
			}else{//RCS
				CapsResult result = (CapsResult) BroadcastActions.getResult(intent);
				// A caps broadcast that carries no result object is ignored before any state
				// changes.
				if (result == null) {
					NLog.w(TAG, "receive broadcast with session is null");
					return;
				}
				NLog.d(TAG,"RCS result.number is " + result.number);
				//判断是否是查询的号码
				if(result.number.equals(oppositeNumber)){
					// A caps reply for another number leaves oppositeStatus untouched but still
					// falls through to the completion check below.
					NLog.d(TAG,"RCS result.errorCode is " + result.errorCode);
					// 200 maps to ONLINE and 480 to OFFLINE, 408 and -2 abort as in the presence
					// branch, and any other code gives NONE.
					if (result.errorCode == 200) {
						oppositeStatus = OppsiteStatus.ONLINE;
					} else if (result.errorCode == 480) {
						oppositeStatus = OppsiteStatus.OFFLINE;
					} else if(result.errorCode == 408||result.errorCode == -2){//弹出失败提示
						showToast("发送失败");
						progressView.stopAnimation();
						progressLayout.setVisibility(View.GONE);
						unregisterReceiver(context);
						resetStatus();
						return ;
					} else{
						oppositeStatus = OppsiteStatus.NONE;
					}
				}
			}

			// The V3 presence is always needed, and the caps status too unless the online state is
			// not ON_LINE. Because the check runs after either broadcast, reply order does not
			// matter: for example, when presence arrives first while online, nothing happens until
			// the caps reply sets oppositeStatus.
			if((null != oppositeStatusV3) && (LoginState.getOnlineState() != LoginState.ON_LINE || null != oppositeStatus)){
				NLog.i(TAG, "receive oppsiteStatusV3");
				progressView.stopAnimation();
				progressLayout.setVisibility(View.GONE);
				
		    	// When offline, oppositeStatus may still be null as it is copied in.
		    	chooseResult.setIsV3User(isV3User);
				chooseResult.setOppositeStatusV3(oppositeStatusV3);
				chooseResult.setOppositeStatus(oppositeStatus);
				//注销
				unregisterReceiver(context);
				NLog.i(TAG, "chooseResult is " + chooseResult.toString());
				// The fragment closes before the listener receives the enriched result.
				finishFragment(false);
				chooserListener.onCompleted(chooseResult);
			}
		}
		
	}
}
