/*
 * Runs the last registration step, where the user picks an optional avatar and a nickname and then
 * finishes sign-up. Pressing complete either uploads the portrait first or goes straight to the
 * profile update. Each request's result comes back as a broadcast to ProfileResultReceiver, and a
 * portrait success then triggers the profile update. A profile success calls finishRegistration,
 * which stores the login state, opens MainInterfaceActivity and removes this screen.
 * setMobileNumberAndPassword must be called before the user can press complete, because every
 * request, the login state and the logout on destroy use mobileNumber.
 */
package com.obvalin.rongtalk.activites;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.mms.util.ProfileUtil;
import com.android.mms.util.UserInfoHelper;
import com.baidu.mobstat.StatService;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.login.AutoLoginService;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.v3.UserInfoArg;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.UserInfoManager;
import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.obvalin.sdk.result.v3.UserProfileResult;
import com.jalvezo.rongxin.R;
import com.makeramen.roundedimageview.PhotoView;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.PhotoPickerActivity;

/**
 * 个人信息填写界面
 */
public class PersonProfileEditActivity extends BaseFragment implements
		TextWatcher, View.OnClickListener {
	private EditText nameEdit;
	private TextView remainNumberView;
	private TextView completeButton;
	private TextView tipsView;
	private Context context;
	private String mobileNumber;
	private String password;
	private final int maxNameLength = 25;
	private LinearLayout progressLayout;
	private RotateView loadingView;
	private static final String TAG = PersonProfileEditActivity.class
			.getSimpleName();
	private String portraitPath = "";
	private PhotoView avatarView;
	private ProfileResultReceiver receiver;
	private String nickName;
	@Override
	public View createView(final Context context,
			LayoutInflater layoutInflater) {
		fragmentView = layoutInflater.inflate(R.layout.person_profile_edit_layout, null, false);
		// Consuming every touch keeps taps from reaching whatever view lies beneath this
		// full-screen fragment.
		fragmentView.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		// context must be set before registerReceivers, which registers the receiver through it.
		this.context = context;
		registerReceivers();
		progressLayout = (LinearLayout) fragmentView.findViewById(R.id.identify_linear);
		// While the progress overlay is visible it swallows touches, so the form cannot be edited
		// during a request.
		progressLayout.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return true;
			}
		});
		loadingView = (RotateView) fragmentView.findViewById(R.id.mms_message_sending);
		avatarView = (PhotoView) fragmentView.findViewById(R.id.user_header);
		nameEdit = (EditText) fragmentView.findViewById(R.id.user_name_edit);
		remainNumberView = (TextView) fragmentView
				.findViewById(R.id.user_name_edit_remain_number);
		completeButton = (TextView) fragmentView.findViewById(R.id.btn_complete);
		tipsView = (TextView) fragmentView.findViewById(R.id.tips);
		tipsView.setText(createProtocolText());
		tipsView.setMovementMethod(LinkMovementMethod.getInstance());
		nameEdit.addTextChangedListener(this);
		remainNumberView.setVisibility(View.GONE);
		completeButton.setOnClickListener(this);
		completeButton.setEnabled(false);
		
		// Caps the name at 25 chars, which matches maxNameLength. dindex is what remains of dest
		// after removing the replaced range. For example, with dest holding 20 chars, nothing
		// selected and a 10-char paste, 20+10 > 25, so only the first 5 chars are kept. A source
		// equal to a single space or newline is dropped, but only once the length checks have
		// passed.
		InputFilter filter = new InputFilter() {
			
			
			@Override
			public CharSequence filter(CharSequence source, int start, int end,
					Spanned dest, int dstart, int dend) {
				int dindex = dest.length() - (dend - dstart);
				int sindex = source.length();
				if(dindex > 25){
					source = "";
				}else if(sindex + dindex > 25){
					source = source.subSequence(0, 25 - dindex);
				}else if (source.equals(" ") || source.equals("\n")) {
					return ""; 
			    }			
				return source;
			}
		};
		
		nameEdit.setFilters(new InputFilter[] { filter});
		avatarView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				PhotoPickerActivity activity = new PhotoPickerActivity();
				activity.setPhotoClip(new PhotoPickerActivity.PhotoClipActivityDelegate() {
					
					@Override
					public void actionClipResult(final String path) {
						// The clip callback is hopped onto the UI thread before it touches the
						// view. portraitPath is stored even if decoding fails, so the upload is
						// still attempted with that path.
						getParentActivity().runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								NLog.d(TAG, "path is " + path);
								portraitPath = path;
								Bitmap bitmap = BitmapFactory.decodeFile(path);
								if(bitmap != null){
									avatarView.setImageBitmap(bitmap);
								}
							}
						});
					}
				});
		    	activity.setBusinessType(1, 1);
				presentFragment(activity);
			}
		});
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		fragmentView.setLayoutParams(layoutParams);
		return fragmentView;
	}

	
	
	/**
	 * Subscribes to the portrait, profile and login result actions. The receiver stays registered
	 * until finishRegistration or onFragmentDestroy unregisters it.
	 */
	private void registerReceivers(){
		receiver = new ProfileResultReceiver();
		IntentFilter filter = new IntentFilter();
		filter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.userprofile_result");
		filter.addAction("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result");
		filter.addAction("com.jalvezo.sdk.rongxin.broadcast.login_result");
		context.registerReceiver(receiver, filter);
	}
	
	public void setMobileNumberAndPassword(String mobileNumber,String password) {
		this.mobileNumber = mobileNumber;
		this.password = password;
	}

	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,
			int after) {

	}

	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {

	}

	@Override
	public void afterTextChanged(Editable s) {
		// Shows how many chars are left. For example, 20 typed gives 25-20 = 5. The value is
		// clamped at 0. An empty field hides the counter and disables complete.
		int value = s.length();
		NLog.i(TAG, "s.length() is " + value);
		value = maxNameLength - value;
		if (s.length() == 0) {
			remainNumberView.setVisibility(View.GONE);
			completeButton.setEnabled(false);
		} else {
			remainNumberView.setVisibility(View.VISIBLE);
			if (value <= 0) {
				value = 0;
			}
			remainNumberView.setText(String.valueOf(value));

			completeButton.setEnabled(true);

			nameEdit.setFocusable(true);
		}

	}
	
	/**
	 * Runs once the profile update has succeeded. If RCSManager.startUser returns true,
	 * AutoLoginService is started with the try-login action, and failures there are only printed.
	 * The login state is then recorded.
	 */
	private void finishRegistration(){
		showToast(R.string.rt_register_success);
		try {
			if(RCSManager.startUser(mobileNumber)){
				Intent intent = new Intent(context, AutoLoginService.class);
				intent.setAction("com.jalvezo.action.service.ACTION_TRY_LOGIN");
				context.startService(intent);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		LoginState.setNumber(mobileNumber);
		LoginUtil.loginSuccessDataReload(context);
		LoginState.setV3LoginState(LoginState.ON_LINE);
		LoginState.setV3Password(password);
		// The receiver is unregistered and nulled so onFragmentDestroy does not unregister it a
		// second time, which would throw IllegalArgumentException.
		context.unregisterReceiver(receiver);
		receiver = null;
		// Setting this flag stops onFragmentDestroy from logging the number out.
		loginSucceeded = true;
		MainInterfaceActivity mainInterfaceActivity = new MainInterfaceActivity();
		presentFragment(mainInterfaceActivity);
		// The main screen is presented first, and this fragment is removed from the stack after a
		// 300 ms delay.
		removeSelfFromStack(300L);
	}
	private boolean loginSucceeded = false;

	/**
	 * Leaving this screen any way other than a successful finish logs the number out, so a
	 * half-finished registration is not left signed in.
	 */
	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
		if(receiver != null){
			context.unregisterReceiver(receiver);
		}
		if(!loginSucceeded){
			LoginUtil.loginOut(context, mobileNumber);
		}
	}
	
	@Override
	public void onClick(View v) {
		// The statistics event fires on every click, before the view id is checked.
		StatService.onEvent(context, "register_third_step", "register_third_step");

		if (v.getId() == R.id.btn_complete) {
			// A network type of 0 stops the request before any UI state changes.
			if(LoginUtil.getNetWorkType(context) == 0){
				showToast(R.string.rt_network_problem);
				return;
			}
			nickName = nameEdit.getText().toString();
			if (TextUtils.isEmpty(nickName)) {
				showToast("请输入用户名");
				return;
			}
			// The form is locked and the spinner is shown. The receiver re-enables both when a
			// failed portrait result or any profile result arrives.
			progressLayout.setVisibility(View.VISIBLE);
			loadingView.startAnimation();
			completeButton.setEnabled(false);
			nameEdit.setInputType(InputType.TYPE_NULL);
			AndroidUtilities.hideKeyboard(nameEdit);
			
			NLog.i(TAG, "username: " + nickName);
			// With no avatar chosen, only the profile is sent. Otherwise the portrait is sent
			// first, and the receiver chains the profile update after it succeeds.
			if(TextUtils.isEmpty(portraitPath)){
				updateNickName(nickName);
			}else{
				uploadPortrait();
			}
			

		}
	}
	
	private void uploadPortrait(){
		Intent intent = new Intent();
		intent.setAction("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result");
		// Restricting the intent to this package means only this app's receiver gets the result.
		// FLAG_UPDATE_CURRENT reuses the PendingIntent for request code 2 on later attempts.
		intent.setPackage(context.getPackageName());
		PendingIntent pendingIntent = null;
		pendingIntent = PendingIntent.getBroadcast(context, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
		try {
			String ownerV3 = LoginState.getOwnerV3(mobileNumber);
			UserInfoManager.setPortrait(ownerV3, portraitPath, pendingIntent);
		} catch (Exception e) {
			NLog.e(TAG, e.toString());
		}
	}
	/**
	 * Sends the nickname with gender 0. The outcome is handled by the receiver's
	 * userprofile_result branch.
	 */
	private void updateNickName(String nickName) {
		try {
			UserInfoArg arg = new UserInfoArg();
			arg.nickName = nickName;
			arg.gender = 0;
			UserInfoManager.setProfile(LoginState.getOwnerV3(mobileNumber), arg , null);
		} catch (Exception e) {
			NLog.e(TAG, "setNickName :" + e.toString());
		}
	}

	/**
	 * In this fragment stack, returning false keeps the back key from closing this step.
	 */
	@Override
	public boolean onBackPressed() {
		return false;
	}

	/**
	 * Forwards span clicks to the supplied listener. ClickableSpan's onClick(View) also satisfies
	 * View.OnClickListener.
	 */
	class ProtocolLinkSpan extends ClickableSpan implements
			View.OnClickListener {
		private final View.OnClickListener listener;

		public ProtocolLinkSpan(View.OnClickListener listener) {
			this.listener = listener;
		}

		@Override
		public void onClick(View widget) {
			listener.onClick(widget);
		}
	}

	private SpannableString createProtocolText() {
		View.OnClickListener listener = new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setData(Uri.parse(context.getResources().getString(
						R.string.rt_terms_and_conditions)));
				// The terms URI is only opened if some activity can handle it, which avoids
				// ActivityNotFoundException.
				if (intent.resolveActivity(context.getPackageManager()) != null) {
					startActivity(intent);
				}
			}
		};
		SpannableString spannableString = new SpannableString(context.getResources().getString(R.string.rt_have_read_protocols));
		// The link covers chars 8 up to 19, exclusive. The rt_have_read_protocols string must be
		// at least 19 chars long, or setSpan throws.
		spannableString.setSpan(new ProtocolLinkSpan(listener), 8, 19,
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		return spannableString;
	}
	class ProfileResultReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// On a portrait result of 200, the local copy is saved and the nickname update
			// follows. Any other code restores the form so the user can retry.
			if("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result".equals(action)){
				UserPortraitResult result = (UserPortraitResult) BroadcastActions.getResult(intent);
				NLog.i(TAG, " userPortraitResult.errorCode == " +result.errorCode);
				if(result.errorCode == 200){
					int uid = result.uid;
					ProfileUtil.uploadAndModifyPortrait(context, portraitPath, mobileNumber);
					updateNickName(nickName);
				}else{
					showToast(R.string.rt_network_abnormal);
					progressLayout.setVisibility(View.GONE);
					loadingView.stopAnimation();
					completeButton.setEnabled(true);
					nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				}
			} else if("com.obvalin.sdk.v3.rongxin.broadcast.userprofile_result".equals(action)){
				UserProfileResult result = (UserProfileResult) BroadcastActions.getResult(intent);
				NLog.i(TAG, "result.errorCode is " + result.errorCode);
				// The form is restored before the code is checked, so it is re-enabled on both
				// success and failure.
				progressLayout.setVisibility(View.GONE);
				loadingView.stopAnimation();
				completeButton.setEnabled(true);
				nameEdit.setInputType(InputType.TYPE_CLASS_TEXT);
				if (result.errorCode == 200) {
					ProfileUtil.uploadAndModifyNickName(context, mobileNumber, nickName);
					// finishRegistration unregisters this receiver, and the user info refresh
					// still runs afterwards.
					finishRegistration();
					UserInfoHelper.updateUser(context, mobileNumber);
				} else {
					NLog.i(TAG, "UserInfoResult result.errorCode == " + result.errorCode);
					showToast(R.string.rt_network_abnormal);
				}
			}
		}
		
	}
}
