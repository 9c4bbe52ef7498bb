/*
 * Hosts a PhoneChooserLayout so the user can pick phone numbers or an existing group, and returns
 * the choice to the caller as an activity result. Options come from intent extras on first launch
 * and from the saved-state bundle after recreation, and lifecycle calls are forwarded to the
 * layout. When the layout completes while V3 login is online, the activity registers a receiver
 * for presence and capability broadcasts and shows a progress overlay that swallows touches. It
 * then requests capabilities for the first chosen number, and finishes with the ChooseResult
 * filled in with those statuses once enough answers arrive. chooseResult, oppositeNumber, isV3User
 * and both status fields are shared between onCompleted and the receiver, and resetStatus clears
 * them after a failure or a back press.
 */
package com.obvalin.rongtalk.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Parcelable;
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
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.rongtalk.ui.widget.PhoneChooserLayout;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.enums.PresenceEnum;
import com.obvalin.sdk.result.CapsResult;
import com.obvalin.sdk.result.v3.GetPresenceResult;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.quavora.ucp.data.OppsiteStatus;

/**
 * 号码选择Activity<br>
 * 
 */
public class PhoneChooserActivity extends Activity implements PhoneChooserLayout.ChooserViewListener {
	// 参数
	public static final int CHOOSE_MODE_SINGLE = 1; // 单选模式
	/**
	 * Passed through EXTRA_KEY_CHOOSE_MODE; onCreate falls back to single mode when the extra is
	 * absent.
	 */
	public static final int CHOOSE_MODE_MULTIPLE = 2; // 多选模式
	
	
	
	/**
	 * Each key names both the intent extra and the saved-state entry, so onCreate and
	 * onSaveInstanceState read and write the same keys.
	 */
	public static final String EXTRA_KEY_CHOOSE_MODE = "PhoneChooserActivity.extra_key_choose_mode";
	public static final String EXTRA_KEY_MINI_COUNT = "PhoneChooserActivity.extra_key_mini_count";
	public static final String EXTRA_KEY_MAX_COUNT = "PhoneChooserActivity.extra_key_max_count";
	public static final String EXTRA_KEY_ONLY_RCS = "PhoneChooserActivity.extra_key_only_rcs";
	public static final String EXTRA_KEY_SHOW_GROUP = "PhoneChooserActivity.extra_key_show_group";
	public static final String EXTRA_KEY_CANCEL = "PhoneChooserActivity.extra_key_cancel";
	public static final String EXTRA_KEY_EDITOR = "PhoneChooserActivity.extra_key_editor";
	public static final String EXTRA_KEY_BUTTON_ONE = "PhoneChooserActivity.extra_key_button_one";
	public static final String EXTRA_KEY_BUTTON_TWO = "PhoneChooserActivity.extra_key_button_two";

	// 参数
	private int chooseMode;
	/**
	 * These field initializers are overwritten in onCreate, but the defaults used there are the
	 * same: at least one number, no upper limit, RCS-only and the group entry off.
	 */
	private int miniCount = 1;
	private int maxCount = Integer.MAX_VALUE;
	private boolean onlyRcs = false;
	private boolean showGroup = false;
	/**
	 * Texts for the layout's cancel button, editor and two buttons; they stay null when the
	 * launching intent omits them.
	 */
	private String cancelText = "";
	private String editorText = "";
	private String buttonOneText = "";
	private String buttonTwoText = "";

	// 视图控件
	private FrameLayout rootLayout;
	private PhoneChooserLayout chooserLayout;
	private LinearLayout progressLayout;
	private View selectGroupView;
	/**
	 * Spinner inside progressLayout, started in onCompleted and stopped on every path that hides
	 * the overlay.
	 */
	private RotateView progressView;
	/**
	 * Holds the base context so the presence receiver is registered and unregistered on the same
	 * context.
	 */
	private Context appContext;

	// request & result code
	public static final int REQUEST_CODE_CHOOSE_GROUP = 65423;
	public static final String RESULT_KEY_NUMBERS = "PhoneChooserActivity.result_key_numbers";
	public static final String NUMBER_SEPARATOR = ";";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// getBaseContext is used rather than the activity itself, so unregistering (onBackPressed)
		// must pass appContext too.
		appContext = getBaseContext();

		// initialize views...
		rootLayout = (FrameLayout) LayoutInflater.from(this).inflate(R.layout.activity_phone_chooser, null);
		// The layout is inflated by hand so these views can be looked up before setContentView
		// attaches the tree.
		chooserLayout = (PhoneChooserLayout) rootLayout.findViewById(R.id.chooser_layout);
		NLog.i(TAG, "rootLayout is " + rootLayout);
		NLog.i(TAG, "mChooserLayout is " + chooserLayout);
		progressLayout = (LinearLayout) rootLayout.findViewById(R.id.progress_layout);
		// The overlay starts hidden and only appears while presence and capability answers are
		// awaited.
		progressLayout.setVisibility(View.GONE);
		progressView = (RotateView)rootLayout.findViewById(R.id.progress_view);
		setContentView(rootLayout);
		overridePendingTransition(R.anim.push_left_in, R.anim.push_left_out);

		// 获取参数
		if (savedInstanceState == null) {
			// On first launch every option comes from the intent; a missing text extra leaves that
			// field null.
			chooseMode = getIntent().getIntExtra(EXTRA_KEY_CHOOSE_MODE, CHOOSE_MODE_SINGLE);
			miniCount = getIntent().getIntExtra(EXTRA_KEY_MINI_COUNT, 1);
			maxCount = getIntent().getIntExtra(EXTRA_KEY_MAX_COUNT, Integer.MAX_VALUE);
			onlyRcs = getIntent().getBooleanExtra(EXTRA_KEY_ONLY_RCS, false);
			showGroup = getIntent().getBooleanExtra(EXTRA_KEY_SHOW_GROUP, false);
			cancelText = getIntent().getStringExtra(EXTRA_KEY_CANCEL);
			editorText = getIntent().getStringExtra(EXTRA_KEY_EDITOR);
			buttonOneText = getIntent().getStringExtra(EXTRA_KEY_BUTTON_ONE);
			buttonTwoText = getIntent().getStringExtra(EXTRA_KEY_BUTTON_TWO);
		} else {
			// After recreation the values come from onSaveInstanceState; Bundle.getString with a
			// default also maps a stored null to "".
			chooseMode = savedInstanceState.getInt(EXTRA_KEY_CHOOSE_MODE, CHOOSE_MODE_SINGLE);
			miniCount = savedInstanceState.getInt(EXTRA_KEY_MINI_COUNT, 1);
			maxCount = savedInstanceState.getInt(EXTRA_KEY_MAX_COUNT, Integer.MAX_VALUE);
			onlyRcs = savedInstanceState.getBoolean(EXTRA_KEY_ONLY_RCS, false);
			showGroup = savedInstanceState.getBoolean(EXTRA_KEY_SHOW_GROUP, false);
			cancelText = savedInstanceState.getString(EXTRA_KEY_CANCEL, "");
			editorText = savedInstanceState.getString(EXTRA_KEY_EDITOR, "");
			buttonOneText = savedInstanceState.getString(EXTRA_KEY_BUTTON_ONE, "");
			buttonTwoText = savedInstanceState.getString(EXTRA_KEY_BUTTON_TWO, "");
		}
		
		// 选择群组
		selectGroupView = chooserLayout.findViewById(R.id.select_exist_group);
		// The group entry shows only when showGroup is set and LoginState reports ON_LINE, so
		// going offline hides it even though the click listener below is still attached.
		selectGroupView.setVisibility(showGroup && LoginState.getOnlineState() == LoginState.ON_LINE ? View.VISIBLE : View.GONE);
		if (showGroup) {
			selectGroupView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					Intent intent = new Intent(PhoneChooserActivity.this, GroupChooserActivity.class);
					// The group chooser's answer arrives in onActivityResult under
					// REQUEST_CODE_CHOOSE_GROUP.
					startActivityForResult(intent, REQUEST_CODE_CHOOSE_GROUP);
				}
			});
		}

		// 开始号码选择功能
		chooserLayout.setChooseViewListener(this);
		// The custom-text overload is used only when the cancel, editor and first-button texts are
		// all non-empty (null counts as empty); buttonTwoText may be empty.
		if (!TextUtils.isEmpty(cancelText) && !TextUtils.isEmpty(editorText) && !TextUtils.isEmpty(buttonOneText)) {
			chooserLayout.onCreate(chooseMode, miniCount, maxCount, onlyRcs, cancelText, editorText, buttonOneText,
					buttonTwoText, 0x0000);
		} else {
			chooserLayout.onCreate(chooseMode, miniCount, maxCount, onlyRcs);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The layout's own resume, pause and destroy hooks are called inside the activity's
		// matching callbacks.
		chooserLayout.onResume();
	}

	@Override
	protected void onPause() {
		chooserLayout.onPause();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		chooserLayout.onDestroy();
		super.onDestroy();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the launch options are saved; chooseResult and the status fields are not, so a
		// pending presence lookup is not restored.
		outState.putInt(EXTRA_KEY_CHOOSE_MODE, chooseMode);
		outState.putInt(EXTRA_KEY_MINI_COUNT, miniCount);
		outState.putInt(EXTRA_KEY_MAX_COUNT, maxCount);
		outState.putBoolean(EXTRA_KEY_ONLY_RCS, onlyRcs);
		outState.putBoolean(EXTRA_KEY_SHOW_GROUP, showGroup);
		outState.putString(EXTRA_KEY_CANCEL, cancelText);
		outState.putString(EXTRA_KEY_EDITOR, editorText);
		outState.putString(EXTRA_KEY_BUTTON_ONE, buttonOneText);
		outState.putString(EXTRA_KEY_BUTTON_TWO, buttonTwoText);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Any result other than RESULT_OK from the group chooser is ignored and this activity
		// stays open.
		if (RESULT_OK == resultCode) {
			if (REQUEST_CODE_CHOOSE_GROUP == requestCode && data != null) {
				// set result
				Parcelable parcelable = data.getParcelableExtra("PhoneChooserActivity.RESULT_KEY_RESULT_SET");
				if (parcelable != null) {
					setResult(RESULT_OK, new Intent().putExtra(RESULT_KEY_RESULT_SET, parcelable));
					finish();
				}
			}
		}
	}

	@Override
	public void onCanceled() {
		setResult(RESULT_CANCELED);
		finish();
	}
	
	
    /**
     * Result awaiting status data; set in onCompleted, filled in and returned by the receiver, and
     * nulled by resetStatus.
     */
    public ChooseResult chooseResult;
    private  final String TAG = "PhoneChooserActivity";
    public static final String RESULT_KEY_RESULT_SET = "PhoneChooserActivity.result_key_result_set";
    
    
    
    /**
     * ChooseResult is cast to Parcelable to become an intent extra; this only sets the result, so
     * callers call finish themselves.
     */
    private void returnChooseResult(int code){
        setResult(code,new Intent().putExtra(RESULT_KEY_RESULT_SET,(Parcelable) chooseResult));
    }
    
    public boolean isV3User = false;
    public PresenceEnum oppositeStatusV3 = null;
    public OppsiteStatus oppositeStatus = null;
    /**
     * International form of the first chosen number; capability broadcasts are matched against it.
     */
    private String oppositeNumber = null;
	
    
    /**
     * Listens for the two actions below; it has to be registered before the capability request in
     * onCompleted is sent.
     */
    private void registerPresenceReceiver(android.content.Context context) {
        NLog.i(TAG, "registerBroadcast");
        presenceCapsReceiver = new PresenceCapsReceiver();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.jalvezo.sdk.rongxin.broadcast.get_presence_result");
        filter.addAction("com.jalvezo.sdk.rongxin.broadcast.caps_result");
        context.registerReceiver(presenceCapsReceiver, filter);
    }
    
	private PresenceCapsReceiver presenceCapsReceiver;
    
	
	/**
	 * Gathers presence (V3) and capability (RCS) answers in either order, and returns the result
	 * only when the check at the end of onReceive is met.
	 */
	class PresenceCapsReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent data) {
			NLog.i(TAG, "option receiver : on receive");
			if ("com.jalvezo.sdk.rongxin.broadcast.get_presence_result".equals(data.getAction())) {
				GetPresenceResult presenceResult = (GetPresenceResult) BroadcastActions.getResult(data);
				// Presence is accepted when the number has no cached user info, or when the cached
				// user id equals the result's userId; answers for other users are dropped.
				if ((UserInfoCache.getUserInfoByNumber(oppositeNumber) == null)
						|| (UserInfoCache.getUserInfoByNumber(oppositeNumber).getUserId() == presenceResult.userId)) {
					NLog.d(TAG, "V3 result.errorCode is " + presenceResult.errorCode);
            		NLog.d(TAG, "V3 result.presence is " + presenceResult.presence);
            		// 404 means the peer is not a V3 user; 408 and -2 abort the whole lookup.
            		if(presenceResult.errorCode == 404){
	            		isV3User = false;
            		} else if(presenceResult.errorCode == 408 || presenceResult.errorCode == -2){
            			// On failure the overlay is removed, the receiver unregistered and the
            			// state cleared, but the chooser stays open so the user can try again.
            			showToast("发送失败");
            			progressView.stopAnimation();
            			progressLayout.setVisibility(View.GONE);
            			unregisterReceiver(context);
            			resetStatus();
            			return;
            		}
	            	// Repeats the 404 check, so isV3User is false only for 404 and true for any
	            	// other code that reaches here.
	            	isV3User = presenceResult.errorCode != 404;
	            	oppositeStatusV3 = PresenceEnum.fromInt(presenceResult.presence);
				}
			} else {
				// Any other action is treated as a capability result, since the filter admits only
				// these two actions.
				CapsResult capsResult = (CapsResult)BroadcastActions.getResult(data);
	            
	            if(capsResult==null){
	            	NLog.w(TAG, "receive broadcast with session is null");
	            	return;
	            }
	            NLog.d(TAG, "RCS result.number is " + capsResult.number);
				// Capability answers for other numbers are ignored; while oppositeNumber is null,
				// no capability answer matches.
				if(capsResult.number.equals(oppositeNumber)){
					NLog.d(TAG, "RCS result.errorCode is " + capsResult.errorCode);
					// 200 maps to ONLINE, 480 to OFFLINE, 408 or -2 aborts as above, and any other
					// code maps to NONE.
					if(capsResult.errorCode == 200){
	            		oppositeStatus = OppsiteStatus.ONLINE;
            		} else if(capsResult.errorCode == 480){
        				oppositeStatus = OppsiteStatus.OFFLINE;
            		} else if(capsResult.errorCode == 408 || capsResult.errorCode == -2){
            			showToast("发送失败");
            			progressView.stopAnimation();
            			progressLayout.setVisibility(View.GONE);
            			unregisterReceiver(context);
            			resetStatus();
            			return;
		            } else {
		            	oppositeStatus = OppsiteStatus.NONE;
		            }
				}
            } 
			// Finishes once presence has arrived and either LoginState is not ON_LINE or a
			// capability answer has arrived; for example, presence arriving first while online
			// only stores oppositeStatusV3, and the later capability answer triggers the return.
			if ((oppositeStatusV3 != null) && ((LoginState.getOnlineState() != LoginState.ON_LINE) || (oppositeStatus != null))) {
				NLog.i(TAG, "receive oppsiteStatusV3");
				progressView.stopAnimation();
				progressLayout.setVisibility(View.GONE);
				
				// A null oppositeStatus is copied as-is when login went offline before a
				// capability answer came.
				chooseResult.setIsV3User(isV3User);
				chooseResult.setOppositeStatusV3(oppositeStatusV3);
				chooseResult.setOppositeStatus(oppositeStatus);
    			unregisterReceiver(context);
	            NLog.i(TAG, "chooseResult is " + chooseResult.toString());
	        	
				returnChooseResult(Activity.RESULT_OK);
	            finish();
			}
		}
	}

	/**
	 * The null check makes repeated calls harmless, since the receiver is unregistered at most
	 * once per registration.
	 */
	public void unregisterReceiver(android.content.Context context) {
		if (presenceCapsReceiver != null) {
			context.unregisterReceiver(presenceCapsReceiver);
			presenceCapsReceiver = null;
		}
	}
    
    /**
     * Clears everything onCompleted and the receiver set, so the next completion starts from
     * scratch.
     */
    public void resetStatus()
    {
    	chooseResult = null;
    	oppositeStatusV3 = null;
    	oppositeStatus = null;
    	oppositeNumber = null;
    	isV3User = false;
    }

    @Override
    public void onBackPressed() {
    	// Drops any pending lookup before the default back handling finishes the activity.
    	unregisterReceiver(appContext);
    	resetStatus();
    	super.onBackPressed();
    }

    public void showToast(String msg) {
        // Falls back to the application context from App when the base context is null.
        Context context = getBaseContext();
        if (context == null) {
            context = com.obvalin.rongtalk.App.getContext();
        }
        Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
    }
    
	@Override
	public void onCompleted(final ChooseResult result) {
		NLog.i(TAG, "on complete result == null : " + (result == null));
		if (result != null) {
			NLog.d(TAG, " LoginState.getV3LoginState() == " + LoginState.getV3LoginState());
			// Presence lookups run only while V3 login is ON_LINE; otherwise a failure toast is
			// shown and the chooser stays open.
			if(LoginState.getV3LoginState() == LoginState.ON_LINE){
				try {
        			registerPresenceReceiver(appContext);
        		} catch (Exception e){
        			// A failed registration is only logged, and the overlay below is still shown.
        			NLog.e(TAG, e);
        		}
        		// block touches while waiting for presence and capability results
        		progressLayout.setVisibility(View.VISIBLE);
        		progressLayout.setOnTouchListener(new View.OnTouchListener() {
        			@Override
        			public boolean onTouch(View v, MotionEvent event) {
        				// Returning true consumes every touch so the chooser underneath cannot be
        				// used while waiting.
        				return true;
        			}
        		});
        		progressView.startAnimation();
        		
				chooseResult = result;
				if (result.getNumbers() != null && result.getNumbers().size() > 0) {
					// Only the first number is looked up; with an empty or null list
					// oppositeNumber stays null and no capability answer can match it.
					oppositeNumber = NgccTextUtils.getInternationalNumber(result.getNumbers().get(0));
				}
				// Only the capability request is sent here; the presence answer is awaited through
				// the receiver registered above.
				MessageUtil.getCapability(oppositeNumber);
			} else {
				showToast("发送失败");
			}
		} else {
			setResult(RESULT_CANCELED);
			finish();
		}
	}
}
