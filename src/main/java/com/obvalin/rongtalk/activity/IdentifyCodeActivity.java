/*
 * Runs the SMS code step of sign-up as a fragment. createView registers RegisterReceiver, starts
 * the user and asks for an SMS code, and the getsmscode result stores sessionId. When the input
 * holds four digits, typed or filled in from an incoming SMS, verifySmsCode2 provisions with that
 * code and a fresh random password. A successful provision result starts a password login, and a
 * successful login result opens either the main screen or profile editing. Each SDK call runs on
 * its own thread and reports back through a PendingIntent broadcast to this package, so every
 * result arrives in RegisterReceiver.
 */
package com.obvalin.rongtalk.activity;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Paint;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.telephony.SmsMessage;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.android.common.widget.dialog.MessageDialog;
import com.android.mms.util.ProfileUtil;
import com.android.mms.util.UserInfoHelper;
import com.baidu.mobstat.StatService;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.activites.MainInterfaceActivity;
import com.obvalin.rongtalk.activites.PersonProfileEditActivity;
import com.obvalin.rongtalk.login.AutoLoginService;
import com.obvalin.rongtalk.message.MessageUtil;
import com.obvalin.rongtalk.ui.widget.RotateView;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.ProvisionManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.result.GetSmsResult;
import com.obvalin.sdk.result.LoginResult;
import com.obvalin.sdk.result.ProvisionResult;
import com.obvalin.sdk.result.v3.UserInfo;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;

import java.util.UUID;

import org.telegram.android.AndroidUtilities;
import org.telegram.ui.ActionBar.BaseFragment;

public class IdentifyCodeActivity extends BaseFragment implements
		View.OnClickListener {

	/**
	 * Stays empty until a successful getsmscode result arrives; verifySmsCode2 will not provision
	 * while it is empty.
	 */
	private String sessionId = "";
	private TextView identifyTips; // 已发送验证码到xxx手机上
	private EditText codeInput; // 验证码输入
	private TextView regainView; // 重新获取验证码
	private TextView identifyTitle; // 请输入XXX收到的验证码
	private TextView numberError; // 手机号码错误
	private String mobileNumber;
	private LinearLayout identifyLinear;
	private Handler handler = new Handler();
	/**
	 * Copied from a successful provision result and written to LoginState only after the login
	 * also succeeds.
	 */
	private int userId = 0; // 用于注册成功后的用户信息填写
	/**
	 * Set to a new random UUID on each provisioning attempt. That same value is then used for the
	 * login, saved on success or handed to the profile editor.
	 */
	private String password; // 注册成功后的密码用于登录
	private RotateView sendingIndicator; // 提交信息过渡动画
	/**
	 * Starts empty, so a connectivity change while the input is also empty does not retry
	 * verification.
	 */
	private String lastInputCode = ""; // 缓存上一次输入的验证码用于监听网络变更处理
	private UserInfo userInfo;
	/**
	 * Paint flags of regainView as inflated. They are restored during the countdown to drop the
	 * underline added when the link is enabled again.
	 */
	private int textFlags;
	private Context context;
	/**
	 * Seconds left before the regain link is enabled again. startCountdown resets it to 59 and
	 * each tick lowers it by one.
	 */
	private int countdown = 59;
	private RegisterReceiver receiver;
	private View cleanInputView; // 清除输入框，图片

	/**
	 * Ticks once a second on handler. While the decremented value is at least 1, it shows the
	 * seconds left and reposts itself. When the value drops below 1, it turns regainView back into
	 * an enabled, underlined link and stops. Starting from 59, the link comes back on the 59th
	 * tick. Removing pending callbacks before reposting keeps only one tick queued.
	 */
	Runnable countdownTask = new Runnable() {
		@Override
		public void run() {
			if (--countdown < 1) {
				regainView.setTextColor(context.getResources().getColor(R.color.camera_button_bg_color));
				regainView.setText(R.string.rt_regain);
				regainView.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG);
				regainView.getPaint().setAntiAlias(true);
				regainView.setEnabled(true);
			} else {
				handler.removeCallbacks(countdownTask);
				regainView.setTextColor(context.getResources().getColor(R.color.warm_grey));
				regainView.getPaint().setFlags(textFlags);
				regainView.setText(String.format(
						context.getString(R.string.rt_regaining),
						Integer.toString(countdown)));
				handler.postDelayed(countdownTask, 1000);
			}
		}
	};
	/**
	 * Cleared when provisioning answers or on any early exit. onFragmentDestroy sets it to true so
	 * that no further verification starts.
	 */
	private boolean verifying = false; // 标识是否正在进行验证码校验，如果是，不会继续进行校验

	@Override
	public View createView(Context context, LayoutInflater inflater) {
		// Kept for later use by the background threads and the receiver. The receiver is
		// registered before regainSmsCode runs below, so the code request's result broadcast
		// already has a listener.
		this.context = context;
		// 注册广播接收器
		registerLoginStateBroadcast();
		FrameLayout identifyLayout = (FrameLayout) inflater
				.inflate(R.layout.identify_code_layout, null);
		identifyLinear = (LinearLayout) identifyLayout.findViewById(R.id.identify_linear);
		identifyTips = (TextView) identifyLayout.findViewById(R.id.identify_tips);
		identifyTitle = (TextView) identifyLayout
				.findViewById(R.id.identify_tittle);
		// mobileNumber must already be set through setMobileNumberAndSessionId, because these
		// texts and the startUser call below read it.
		identifyTitle.setText(String.format(
				context.getString(R.string.rt_identify_parameter),
				MessageUtil.getFormat344Number(mobileNumber)));
		identifyTips.setText(String.format(
				context.getString(R.string.rt_wait_for_identify_code),
				MessageUtil.getFormat344Number(mobileNumber)));
		codeInput = (EditText) identifyLayout.findViewById(R.id.identify_code);
		regainView = (TextView) identifyLayout.findViewById(R.id.regain);
		textFlags = regainView.getPaint().getFlags();
		NLog.i("IdentifyCodeActivity", " textFlags == " + textFlags);
		regainView.setOnClickListener(this);
		// A failure to start the user is only logged; the SMS code request below still runs.
		try {
			RCSManager.startUser(LoginState.getOwnerV3(mobileNumber),
					LoginUtil.getDefaultUserConfigV3());
		} catch (Exception e) {
			e.printStackTrace();
		}
		// 发送短信
		regainSmsCode();
		sendingIndicator = (RotateView) identifyLayout.findViewById(R.id.mms_message_sending);
		numberError = (TextView) identifyLayout.findViewById(R.id.number_error);
		numberError.setOnClickListener(this);
		numberError.getPaint().setFlags(Paint.UNDERLINE_TEXT_FLAG); // 下划线
		numberError.getPaint().setAntiAlias(true); // 抗锯齿
		watchCodeInput();
		// 输入框触摸监听
		codeInput.setOnTouchListener(new View.OnTouchListener() {

			// Consumes the touch only when the input has no digits, forcing focus and the
			// keyboard. When digits are present it returns false, so the EditText handles the
			// touch itself, for example by placing the cursor.
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				// 获取输入验证码数字
				String identifyCode = codeInput.getText().toString();
				identifyCode = extractDigits(identifyCode);
				NLog.i("IdentifyCodeActivity", " identifyCode  num == "
						+ identifyCode);
				boolean bo = false;
				if (TextUtils.isEmpty(identifyCode)) {
					// 动态显示软键盘
					codeInput.setFocusable(true);
					codeInput.requestFocus();
					AndroidUtilities.showKeyboard(codeInput);
					bo = true;
				}
				return bo;
			}
		});
		codeInput.setFocusable(true);
		codeInput.requestFocus();
		AndroidUtilities.showKeyboard(codeInput);
		cleanInputView = identifyLayout.findViewById(R.id.clean_input_content);
		cleanInputView.setOnClickListener(this);
		// This watcher only shows or hides the clear button; the one added in watchCodeInput
		// drives verification.
		codeInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				if (codeInput.getText().length() < 1) {
					cleanInputView.setVisibility(View.GONE);
				} else {
					cleanInputView.setVisibility(View.VISIBLE);
					
				}
			}
		});
		return identifyLayout;
	}

	/**
	 * Stores only the mobile number; sessionId arrives later from the SMS code result.
	 */
	public void setMobileNumberAndSessionId(String mobileNumber) {
		NLog.i("IdentifyCodeActivity",mobileNumber);
		this.mobileNumber = mobileNumber;
	}

	/**
	 * 删除输入内容中的非数字字符
	 */
	private String extractDigits(String text) {
		// Copies only ASCII digits, in their original order. So "12a3 4" gives "1234", and text
		// with no digits gives an empty string. The buffer is sized to the input because the
		// output can never be longer.
		int length = text.length();
		char[] destination = new char[length];
		int count = 0; // 长度计数
		for (int i = 0; i < length; i++) {
			char ch = text.charAt(i);
			if ('0' <= ch && ch <= '9') {
				destination[count] = ch;
				count++;
			}
		}
		return new String(destination, 0, count);
	}

	/**
	 * Disables the regain link, shows 59 seconds and queues the first tick. Removing existing
	 * callbacks first stops a second tick chain if regain is tapped during a countdown.
	 */
	private void startCountdown() {
		handler.removeCallbacks(countdownTask);
		countdown = 59;
		regainView.setTextColor(context.getResources().getColor(R.color.warm_grey));
		regainView.getPaint().setFlags(textFlags);
		regainView.setText(String.format(
				context.getString(R.string.rt_regaining),
				Integer.toString(countdown)));
		regainView.setEnabled(false);
		handler.postDelayed(countdownTask, 1000);
	}

	private TextWatcher textWatcher;

	/**
	 * 当输入内容变化的时候自动验证数据
	 */
	private void watchCodeInput() {
		// Clearing runs before the watcher is added, so this reset never reaches verifySmsCode2.
		clearCodeInput();
		textWatcher = new TextWatcher() {

			int selectStart;

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
				selectStart = codeInput.getSelectionStart();

			}

			// Every edit reaches verifySmsCode2, including programmatic ones from fillCode and
			// clearing. It does nothing until four digits are present and no verification is
			// running.
			@Override
			public void afterTextChanged(Editable s) {
				// 符合验证条件，验证短信验证码登录信息
				verifySmsCode2();
			}
		};
		codeInput.addTextChangedListener(textWatcher);
	}

	/**
	 * 判断输入的验证数据是否有效
	 */
	private boolean isCodeComplete() {
		// Exactly four digits must remain after stripping. So "12-34" passes, while "123" and
		// "12345" do not.
		String code = codeInput.getText().toString();
		code = extractDigits(code);
		NLog.i("IdentifyCodeActivity", " code == " + code);
		return !TextUtils.isEmpty(code) && code.length() == 4;
	}

	/**
	 * 清除输入内容
	 */
	private void clearCodeInput() {
		codeInput.setText("");
	}

	/**
	 * 注册广播接受者接收登录返回信息
	 */
	private void registerLoginStateBroadcast() {
		NLog.i("IdentifyCodeActivity", "registerLoginStateBroadcast");
		receiver = new RegisterReceiver();
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.login_result");
		intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
		intentFilter
				.addAction("com.jalvezo.sdk.rongxin.broadcast.getsmscode_result");
		intentFilter.addAction("com.jalvezo.sdk.rongxin.broadcast.provision_result");
		// On API 33 and later, the SDK result and connectivity actions are registered as not
		// exported. A fresh filter then carries SMS_RECEIVED in a second registration of the same
		// receiver, without that flag. On older versions a single registration covers all five
		// actions.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			context.registerReceiver(receiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
			intentFilter = new IntentFilter();
		}
		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		context.registerReceiver(receiver, intentFilter);
	}

	/**
	 * 验证短信验证码信息
	 */
	private void verifySmsCode2() {
		// The verifying flag blocks a second provisioning while one is in flight, since both text
		// edits and connectivity changes call this method.
		if (isCodeComplete() && !verifying) {
			verifying = true;
			NLog.i("IdentifyCodeActivity", " verifySmsCode() ");
			StatService.onEvent(context, "register_second_step", "register_second_step");
			// Without a sessionId nothing can be provisioned. The countdown is therefore ended so
			// the user can request a new code, and the typed code is kept.
			if (TextUtils.isEmpty(sessionId)) {
				showMessageDialog(R.string.rt_4);
				failVerification(false);
				verifying = false;
			} else if (LoginUtil.getNetWorkType(context) != 0) {
				// 隐藏软键盘
				AndroidUtilities.hideKeyboard(codeInput);
				// The progress overlay stays visible until a provision failure or a login result
				// hides it.
				identifyLinear.setVisibility(View.VISIBLE);
				sendingIndicator.startAnimation();
				new Thread() {
					@Override
					public void run() {
						// The result comes back as a provision_result broadcast to this package
						// and is handled in RegisterReceiver.
						Intent intent = new Intent();
						intent.setAction("com.jalvezo.sdk.rongxin.broadcast.provision_result");
						intent.setPackage(context.getPackageName());
						PendingIntent p = PendingIntent.getBroadcast(context,
								1, intent,
								PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
						try {
							password = UUID.randomUUID().toString();
							NLog.d("IdentifyCodeActivity",
									"verifySmsCode() mobileNumber == "
											+ mobileNumber);
							NLog.d("IdentifyCodeActivity",
									"verifySmsCode()     password set == " + !TextUtils.isEmpty(password));
							NLog.d("IdentifyCodeActivity",
									"verifySmsCode()    sessionId == " + sessionId);
							String smsCode = "";
							String inputCode = codeInput.getText().toString();
							smsCode = extractDigits(inputCode);
							NLog.d("IdentifyCodeActivity",
									"verifySmsCode()  edittext  smsCode == "
											+ smsCode);
							ProvisionManager.provisionOtp(LoginState.getOwnerV3(mobileNumber), sessionId,
									NgccTextUtils.getInternationalNumber(mobileNumber), smsCode, password, p);
						} catch (Exception e) {
							e.printStackTrace();
							// When the call throws, no result broadcast will arrive to clear
							// verifying, so it is cleared here.
							verifying = false;
						}
					}
				}.start();
			} else {
				showToast(R.string.rt_network_problem);
				verifying = false;
			}
		}
	}

	/*
	 * 持久化smsSessionId信息
	 */
	private void saveSmsSessionInfo() {
		SharedPreferencesUtil.setSMSSessionInfo(context, sessionId, 5,
				System.currentTimeMillis());
	}

	/**
	 * Handles the results of all three SDK calls, plus incoming SMS and connectivity changes. It
	 * runs on the main thread, so it can update views directly.
	 */
	class RegisterReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(action)) {
				// Login results whose owner is not a V3 number are ignored.
				if (!LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
					return;
				}
				sendingIndicator.stopAnimation(); // 停止信息发送动画
				identifyLinear.setVisibility(View.GONE);
				LoginResult loginResult = (LoginResult) BroadcastActions.getResult(intent);
				NLog.i("IdentifyCodeActivity", "loginResult.errorCode == "
						+ loginResult.errorCode);
				// On success, the provisioned userInfo picks the next screen. A non-empty nickname
				// leads to saving the login state and opening the main screen. A missing userInfo
				// or an empty nickname leads to the profile editor, which receives the number and
				// password.
				if (loginResult.errorCode == 200) {
					LoginState.setV3UserId(userId);
					NLog.i("IdentifyCodeActivity", "success");
					if (userInfo != null
							&& !TextUtils.isEmpty(userInfo.nickname)) {
						LoginState.setNumber(mobileNumber);
                        NLog.d("IdentifyCodeActivity", "userId for save:" + userId);
						LoginState.setV3LoginState(LoginState.ON_LINE);
						LoginState.setV3Password(password);
                        try {
							UserInfoHelper.updateUser(context,String.valueOf(userId));
							// AutoLoginService is asked to try a login only when startUser reports
							// that the user started. Exceptions here are only logged, and
							// navigation still happens.
							boolean started = RCSManager.startUser(mobileNumber);
                            if (started) {
                                // 启动NGCC登录
                                final Intent i = new Intent(context, AutoLoginService.class);
                                i.setAction("com.jalvezo.action.service.ACTION_TRY_LOGIN");
                                context.startService(i);
                            }
						} catch (Exception e) {
							e.printStackTrace();
						}
						// 直接跳转到主界面
						ProfileUtil.uploadAndModifyNickName(context,mobileNumber, userInfo.nickname);
						// The receiver is unregistered before leaving, so later broadcasts no
						// longer reach this fragment's views.
						unregisterReceiver();
						showToast(R.string.rt_login_success);
						presentFragment(new MainInterfaceActivity());
						removeSelfFromStack(300) ;
					} else {
						NLog.i("IdentifyCodeActivity",
								"userInfo ==  " + String.valueOf(userInfo));
						if (userInfo != null) {
							NLog.i("IdentifyCodeActivity", " userInfo.nickname == "
									+ userInfo.nickname);
						}
						// 跳转到个人信息填写页
						unregisterReceiver();
						PersonProfileEditActivity fragment = new PersonProfileEditActivity(); 
						fragment.setMobileNumberAndPassword(mobileNumber,password);
						presentFragment(fragment);
						removeSelfFromStack(300) ;
					}
					codeInput.setText("");
				} else {
					// A failed login clears the input and ends the countdown, so the user can ask
					// for a new code.
					failVerification(true);
					showToast(R.string.rt_network_abnormal);
				}
			} else if ("com.jalvezo.sdk.rongxin.broadcast.provision_result".equals(action)) {
				ProvisionResult provisionResult = (ProvisionResult) BroadcastActions
						.getResult(intent);
				// verifying is cleared as soon as provisioning answers, whatever the outcome.
				// lastInputCode records the code just tried, so a connectivity change does not
				// resend it.
				verifying = false;
				int errorCode = provisionResult.errorCode;
				lastInputCode = codeInput.getText().toString();
				NLog.i("IdentifyCodeActivity", " provisionResult.errorCode == "
						+ provisionResult.errorCode);
				// Success keeps the overlay visible and moves on to a password login, whose result
				// arrives as login_result.
				if (errorCode == 200) {
					userInfo = provisionResult.userinfo;
					userId = provisionResult.userId;
					 NLog.d("IdentifyCodeActivity"," Provison userId" + userId);
					verifyLoginState2(); // 使用密码登录
				} else {
					sendingIndicator.stopAnimation(); // 停止信息发送动画
					identifyLinear.setVisibility(View.GONE);
					// A provision failure keeps the typed code. Error 431 gets the invalid-code
					// dialog; any other code gets a generic one.
					failVerification(false); // 验证失败
					if (errorCode == 431) {
						// 验证码不正确
						showMessageDialog(R.string.rt_sms_code_invalid);
					} else {
						showMessageDialog(R.string.rt_2);
					}
				}
			} else if ("com.jalvezo.sdk.rongxin.broadcast.getsmscode_result".equals(action)) {
				GetSmsResult getSmsResult = (GetSmsResult) BroadcastActions.getResult(intent);
				int errorCode = getSmsResult.errorCode;
				NLog.i("IdentifyCodeActivity", "smsResult.errorCode == "
						+ errorCode);
				// The sessionId from a successful request is what allows verifySmsCode2 to
				// proceed. On failure the input is cleared and the countdown ended, and error 486
				// gets its own dialog.
				if (errorCode == 200) {
					sessionId = getSmsResult.sessionId;
					NLog.d("IdentifyCodeActivity", " smsResult.sessionId == "
							+ sessionId);
					saveSmsSessionInfo();
				} else {
					sendingIndicator.stopAnimation(); // 停止信息发送动画
					identifyLinear.setVisibility(View.GONE);
					failVerification(true);
					if (errorCode == 486) {
						showMessageDialog(R.string.rx_sms_code_count);
					} else {
						showMessageDialog(R.string.rx_sms_code_error);
					}
				}
			} else if ("android.provider.Telephony.SMS_RECEIVED".equals(action)) {
				Bundle bundle = intent.getExtras();
				Object[] objects = (Object[]) bundle.get("pdus");
				SmsMessage[] message = new SmsMessage[objects.length];
				StringBuilder stringBuilder = new StringBuilder();
				String messageBody = "";
				// Every PDU is decoded, but messageBody keeps only the text of the last one, and
				// that is what the code check below reads.
				for (int i = 0; i < objects.length; i++) {
					message[i] = SmsMessage.createFromPdu((byte[]) objects[i]);
					stringBuilder.append("接收到短信来自:\n");
					stringBuilder
							.append(message[i].getDisplayOriginatingAddress()
									+ "\n");
					messageBody = message[i].getDisplayMessageBody();
					stringBuilder.append("内容:" + messageBody);
				}
				// The body must be longer than six characters, start with the six-character sender
				// tag and contain the code marker. The four characters right after the tag are
				// then read as the code. If characters 6 to 9 are "1234", "1234" is filled in; if
				// any of them is not a digit, fewer than four are collected and nothing is filled.
				if (messageBody.length() > 6) {
					String name = messageBody.substring(0, 6);
					NLog.i("IdentifyCodeActivity", "name:" + name);
					if ("【发自融信】".equals(name)
							&& messageBody.contains("（动态验证码）")) {
						char[] code = new char[messageBody.length()];
						int count = 0; // 长度计数
						for (int i = 6; i < 6 + 4; i++) {
							char ch = messageBody.charAt(i);
							if ('0' <= ch && ch <= '9') {
								code[count] = ch;
								count++;
							}
							if (count >= 4) {
								break;
							}
						}
						if (count >= 4) {
							String codeCard = new String(code, 0, 4);
							// fillCode sets the text, which fires the verification watcher, so an
							// auto-filled code is verified without further input.
							fillCode(codeCard);
							NLog.i("IdentifyCodeActivity", "messageBody:" + codeCard);
						}
						NLog.i("IdentifyCodeActivity", "messageBody:"
								+ messageBody);
					}
				}
				NLog.i("IdentifyCodeActivity", "message:" + stringBuilder.toString());
			} else if ("android.net.conn.CONNECTIVITY_CHANGE".equals(action)) {
				// Retries verification when the network is back and the input differs from the
				// code last sent. This covers a code that was entered while offline.
				if (LoginUtil.getNetWorkType(context) != 0
						&& !lastInputCode.equals(codeInput.getText().toString())) {
					verifySmsCode2();
				}
			}
		}
	}

	/**
	 * 重新获取短信验证码
	 */
	private void regainSmsCode() {
		// Starts the countdown before the request, so the link is disabled at once; the result
		// arrives as getsmscode_result. When offline, it shows a toast and ends the countdown
		// instead, leaving the link enabled.
		if (LoginUtil.getNetWorkType(context) != 0) {
			startCountdown();
			new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent();
					NLog.i("IdentifyCodeActivity", "regainSMSCode()");
					intent.setAction("com.jalvezo.sdk.rongxin.broadcast.getsmscode_result");
					intent.setPackage(context.getPackageName());
					PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
							5, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
					try {
						ProvisionManager.getSMSCode(LoginState.getOwnerV3(mobileNumber), mPendingIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			showToast(R.string.rt_network_problem);
			failVerification(false);
		}
	}

	/*
	 * 还原登录状态并结束倒计时
	 */
	private void failVerification(boolean isSms) {
		// Setting countdown to 0 and posting the task makes its next run decrement to -1, which is
		// below 1, so the regain link is enabled immediately instead of after the remaining
		// seconds. Passing true also clears the input; that is done after a failed code request or
		// a failed login.
		LoginState.setV3LoginState(LoginState.NO_LOGIN); // 设置登录错误状态
		handler.removeCallbacks(countdownTask);
		countdown = 0;
		handler.post(countdownTask);
		if (isSms)
			codeInput.setText("");
	}

	/**
	 * 使用注册得到的密码登录
	 */
	private void verifyLoginState2() {
		NLog.i("IdentifyCodeActivity", " verifyLoginState() ");
		// Logs in with the password generated during provisioning, and the result arrives as
		// login_result. When offline, failVerification marks the user as not logged in and ends
		// the countdown.
		if (LoginUtil.getNetWorkType(context) != 0) {
			new Thread() {
				@Override
				public void run() {
					Intent intent = new Intent();
					intent.setAction("com.jalvezo.sdk.rongxin.broadcast.login_result");
					intent.setPackage(context.getPackageName());
					PendingIntent mPendingIntent = PendingIntent.getBroadcast(context,
							2, intent,
							PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE);
					try {
						NLog.d("IdentifyCodeActivity",
								"verifyLoginState() mobileNumber == "
										+ mobileNumber);
						NLog.d("IdentifyCodeActivity",
								"verifyLoginState()     password set == " + !TextUtils.isEmpty(password));
						LoginManager.login(LoginState.getOwnerV3(mobileNumber),password, mPendingIntent);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}.start();
		} else {
			showToast(R.string.rt_network_problem);
			failVerification(false);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regain:
			regainSmsCode();
			break;
		case R.id.number_error:
			// A wrong number sends the user back to LoginActivity, after the receiver has been
			// unregistered.
			unregisterReceiver();
			presentFragment(new LoginActivity());
			removeSelfFromStack(300) ;
			break;
		case R.id.clean_input_content:
			codeInput.setText("");
			break;
		default:
			break;
		}
	}

	/**
	 * Setting the text fires both watchers: the clear button appears and a complete code starts
	 * verification. The cursor is then moved to the end.
	 */
	private void fillCode(String smssmsCode) {
		codeInput.setText(smssmsCode);
		codeInput.setSelection(codeInput.length());
		cleanInputView.setVisibility(View.VISIBLE);
	}
	
	private void showMessageDialog(int rId){
		final MessageDialog dialog = new MessageDialog(context).create();
		dialog.setPositiveButton("确定", new android.content.DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialogInterface, int which) {
				dialog.dismiss() ;
			}
		});
		dialog.setMessage(rId);
		dialog.show();
	}
	
	public void unregisterReceiver(){
		// Only unregisters when createView has created a receiver.
		if(receiver!=null){
			context.unregisterReceiver(receiver);
		}
	}

	@Override
	public boolean onBackPressed() {
		return false;
	}
	
	@Override
	public void onFragmentDestroy() {
		super.onFragmentDestroy();
		// Setting verifying makes any later verifySmsCode2 call do nothing, whether it comes from
		// the receiver or a text change. The verification watcher is removed as well.
		verifying = true;
		codeInput.removeTextChangedListener(textWatcher);
	}
}
