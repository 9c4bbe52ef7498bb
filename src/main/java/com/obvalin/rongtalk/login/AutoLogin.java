/*
 * Drives one automatic sign-in attempt for the messaging account: login() checks network and SIM,
 * then either reuses a cached, unexpired configuration and logs straight in, or first obtains
 * credentials and a fresh configuration. Results come back as SDK broadcasts to loginReceiver,
 * which advances the chain (config result leads to loginRcs, login result leads to success) and
 * allows one fallback retry per attempt. Every step runs as a Runnable posted to the caller's
 * handler and tracked in pendingTasks, so that onLoginSuccess or onLoginFailed can cancel whatever
 * is still queued. Both end points unregister the receiver, undo any Wi-Fi or mobile-data change
 * made here, and report to the handler with message what 1 (success) or 0 (failure).
 */
package com.obvalin.rongtalk.login;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.mms.transaction.DoubleSimHelper;
import com.android.mms.transaction.DoubleSimHelper.SubInfo;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.AuthHelper;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.cmcc.CMCCHelper.TokenListener;
import com.obvalin.rongtalk.cmcc.CMCCUtils;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.rongtalk.utils.Statistics;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.ConfigManager;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.result.ConfigResult;
import com.obvalin.sdk.result.LoginResult;
import com.obvalin.sdk.utils.LogUtil;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.jalvezo.rongxin.R;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.quavora.ucmcccommon.dao.TokenResult;
import com.quavora.ucp.provider.Urcs;

import java.lang.reflect.Method;
import java.util.Date;
import java.util.Queue;
import java.util.concurrent.LinkedBlockingQueue;

/**
 * One instance serves one attempt started by login(); its fields carry the SIM choice and retry
 * state between the asynchronous callbacks.
 */
public class AutoLogin {

	/**
	 * Every step and result goes through this handler, so the state below is only touched from its
	 * thread.
	 */
	private Handler handler;
	private Context context;
	/**
	 * Network type read from LoginUtil at the start of login() and again by the timeout check; 0
	 * means no network, and requestConfig branches on the value 1.
	 */
	private int networkType;


	/**
	 * 自动登陆的时候，如果登陆失败，其中有个容错机制，会通过传入新的imsi来在进行一次登陆。记录这个状态
	 */
	private boolean fallbackTried = false;

	/**
	 * 本地号码
	 */
	private String localNumber ;
	/**
	 * Only assigned in login() after the network and SIM checks pass; every later step uses it.
	 */
	private DoubleSimHelper doubleSimHelper;
	/**
	 * Data-SIM sub info captured in the non-native path only; requestConfig and onLoginSuccess
	 * rely on it in dual-SIM mode.
	 */
	private SubInfo simSubInfo;

	/**
	 * 是否使用原生登录方式
	 */
	private boolean isNative = false;

	/**
	 * 是否由 App 关闭过 WIFI
	 */
	private boolean wifiClosedByApp = false;

	/**
	 * 是由让 App 打开过移动网络
	 */
	private boolean mobileDataOpenedByApp = false;

	/**
	 * Holds every Runnable posted to the handler, so cancelPendingTasks can remove those that have
	 * not run yet; entries that already ran are removed from the handler as a harmless no-op.
	 */
	private final Queue<Runnable> pendingTasks;

    /**
     * Added to the receiver's filter so that configuration SMS messages can be read by
     * handleSmsIntent.
     */
    public static final String ACTION_SMS_RECEIVED = "android.provider.Telephony.SMS_RECEIVED";
    public static final String ACTION_DATA_SMS_RECEIVED = "android.intent.action.DATA_SMS_RECEIVED";

	/**
	 * Nothing starts here; the receiver is registered and the attempt begins only when login() is
	 * called.
	 */
	public AutoLogin(Handler handler, Context context) {
		this.handler = handler;
		this.context = context;
		pendingTasks = new LinkedBlockingQueue<Runnable>();
	}

	private void trackPendingTask(Runnable r) {
		synchronized (pendingTasks) {
			pendingTasks.add(r);
		}
	}

	/**
	 * Drains only the entries present on entry; when called from inside a running task, removing
	 * that same task has no effect on it.
	 */
	private void cancelPendingTasks() {
		synchronized (pendingTasks) {
			int size = pendingTasks.size();
			for(int i = 0; i < size; i++) {
				Runnable r = pendingTasks.poll();
				handler.removeCallbacks(r);
			}
		}
	}

	/**
	 * Entry point; the result always ends up as a handler message, either from the receiver chain
	 * or from the 60-second timeout below.
	 */
	public void login() {
		networkType = LoginUtil.getNetWorkType(context);

		// Safety timeout: if nothing has ended the attempt in 60 s, it sends what -1 when the
		// network is up and the state is already ON_LINE, and otherwise fails the attempt.
		Runnable r = new Runnable() {
			@Override
			public void run() {
				LogUtil.e(TAG, "login 60s failed ");
				networkType = LoginUtil.getNetWorkType(context);

				if (networkType != 0 && LoginState.getOnlineState() == LoginState.ON_LINE) {
					Message msg2 = handler.obtainMessage();
					msg2.what = -1;
					handler.sendMessage(msg2);
				} else {
					onLoginFailed();
				}
			}
		};
		// Tracked so that a success or failure before 60 s cancels it.
		handler.postDelayed(r, 60 * 1000);
		trackPendingTask(r);

		// Lets this attempt use the single fallback retry in the receiver again.
		fallbackTried = false;
		isNative = LoginUtil.isNative(context);
		// Registered before any request is sent, so no result broadcast can be missed.
		registerLoginReceiver();

		// No network (type 0) or a SIM that is not ready fails at once; onLoginFailed also cancels
		// the timeout just posted.
		if(networkType==0|| !LoginUtil.getSimStateReady(context)){
			onLoginFailed();
			LogUtil.d(TAG, "autoLogin network Disable or sim state is not ready ");
		}else{
			LogUtil.d(TAG, "begin login ... ");
			localNumber = LoginState.getNumber();
			String rcsNumber = LoginState.getRcsNumber();

			doubleSimHelper = DoubleSimHelper.current();
			String newImsi ;
			// Native mode takes the IMSI of the default data SIM; the other mode prefers the sub
			// id saved by an earlier success and falls back to the default IMSI when none is
			// stored (-1).
			if(isNative){
				SubInfo subInfo = doubleSimHelper.getDefaultDataSubInfo();
				if(subInfo!=null){
					newImsi = DoubleSimHelper.getIMSI(subInfo.subId);
				}else{
					newImsi= DoubleSimHelper.getIMSI();
				}
			}else{
				int subId =  LoginState.getSubId();
				simSubInfo = doubleSimHelper.getDefaultDataSubInfo();
				LogUtil.i(TAG, " subId == " + subId);
				if(subId > -1){
					newImsi = DoubleSimHelper.getIMSI(subId);
				}else{
					newImsi= DoubleSimHelper.getIMSI();
				}
			}
			LogUtil.d(TAG, "imsi = " + newImsi);
			// An unreadable IMSI fails the attempt, because every later step identifies the SIM by
			// it.
			if(!TextUtils.isEmpty(newImsi)){
				String oldImsi = LoginState.getLocalIMSI();
				//当imsi相等且用户名存在时，判断是否需要去重新请求config
				if (newImsi.equals(oldImsi) && !TextUtils.isEmpty(localNumber) && !TextUtils.isEmpty(rcsNumber)
                        && localNumber.equals(rcsNumber)) {
					LogUtil.d(TAG, " imsi is equal oldImsi  ");
					// Worked case: validity 3600 s saved at time T gives validityTime T +
					// 3,600,000 ms; the cache is reused only while 3600 × 200 = 720,000 ms (20 %)
					// or more remain, i.e. until T + 2,880,000.
					long validityTime = SharedPreferencesUtil.getDmValidityTime(context); // 换算成毫秒
					long validity = SharedPreferencesUtil.getDmValidity(); // 单位为秒
					String dm = SharedPreferencesUtil.getDmVersion();
					long currentTime = System.currentTimeMillis();
					if(!TextUtils.isEmpty(dm) && currentTime <= validityTime - validity * 200){
						//登录rcs
						loginRcs();

						// Same example at T + 1,000,000: timeout = 3,600,000 − 1,000,000 − 720,000
						// = 1,880,000 ms, so the alarm fires as the cached config enters its last
						// 20 %.
						long timeout = validityTime - currentTime - validity * 200;
						scheduleTimeout(timeout);
					}else{
						// Missing or nearly expired config: native mode asks for config with no
						// credentials, the other mode first fetches a token.
						if(isNative){
                            NLog.d(TAG, " login into native getConfig  ");
							requestConfig(context, "", "", false);
						}else{
							loginWithCmcc(context , false);
						}
					}
				}else{
					// A changed SIM, an unknown number, or a number differing from the RCS number
					// always forces new credentials and config.
					if(isNative){
						requestConfig(context, "", "", false);
					}else{
						//登录参数服务
						loginWithCmcc(context , false);
					}
				}
			}else{
				onLoginFailed();
			}
		}
	}

	/**
	 * isNorth only selects which config host requestConfig uses; it is passed through unchanged.
	 */
	private void loginWithCmcc(final Context context,final boolean isNorth){
		LogUtil.d(TAG, " loginPass ");
		// The listener may be called off the handler thread, so both outcomes repost their work to
		// the handler.
		CMCCUtils.getRcsHelper().login(null, null, new TokenListener() {
			
			@Override
			public void onSucceed(String name, final TokenResult result) {
				Runnable r = new Runnable() {
					@Override
					public void run() {
						if(!TextUtils.isEmpty(result.getUsername())){
							String userName = result.getUsername();
							String password =result.getPassword();
							String token= result.getToken();
							// Credentials are kept only when the returned user matches the local
							// number; on a mismatch the state becomes NO_LOGIN without a handler
							// message, so the 60-second timeout ends the attempt as a failure.
							if (LoginState.compareNumbers(userName, localNumber)) {
								LoginState.setRcsNumber(userName);
								LoginState.setPassword(password);
								LoginState.setDmToken(token);
								requestConfig(context, userName, token , isNorth);
							} else {
								LoginState.setOnlineState(LoginState.NO_LOGIN);
							}
						}else{
							onLoginFailed();
							LogUtil.i(TAG,"loginPass result.getUsername is empty");
						}
					}
				};
				handler.post(r);
				trackPendingTask(r);
			}

			@Override
			public void onFailed(TokenResult tokenResult) {
				LogUtil.d(TAG, " CMCC failed ");
				Runnable r = new Runnable() {
					@Override
					public void run() {
						onLoginFailed();
					}
				};
				handler.post(r);
				trackPendingTask(r);
			}
		});
	}
	
	/**
	 * Chooses the device and SIM identifiers, points ConfigManager at a host, then issues one of
	 * three config requests; the answer arrives as a config_result broadcast.
	 */
	private void requestConfig(Context context ,String userName,String token , boolean isNorth){
        LogUtil.d(TAG, "getConfig ");
		try{
            String imei;
            String imsi;
            // In dual-SIM mode the IMEI of the SIM slot and the IMSI of its subscription are used;
            // a missing sub info fails the attempt.
            if (doubleSimHelper.isDoubleSimMode()) {
                if (isNative){
                    SubInfo info = doubleSimHelper.getDefaultDataSubInfo();
                    if (info == null){
                        onLoginFailed();
                        return;
                    }
                    NLog.d(TAG, "info = " + info.toString());
                    imei = DoubleSimHelper.getIMEI(info.slotIndex);
                    imsi = DoubleSimHelper.getIMSI(info.subId);
                } else {
                    if (simSubInfo == null){
                        onLoginFailed();
                        return;
                    }
                    imei = DoubleSimHelper.getIMEI(simSubInfo.slotIndex);
                    imsi = DoubleSimHelper.getIMSI(simSubInfo.subId);
                }
            }else{
                imei = DoubleSimHelper.getIMEI();
                imsi = DoubleSimHelper.getIMSI();
            }
            LogUtil.d(TAG, "getConfig  imei = " + imei);
            LogUtil.d(TAG, "getConfig  imsi = " + imsi);
            LogUtil.d(TAG, "getConfig  userName = " + userName);
            LogUtil.d(TAG, "getConfig  token present = " + !TextUtils.isEmpty(token));
			// The account is started only when a user name is known; native first-time requests
			// pass an empty name.
			if(!TextUtils.isEmpty(userName)){
				RCSManager.startUser(userName,LoginUtil.getDefaultUserConfig());
			}
            
            // isNorth is true only on the fallback retry from loginByImsi(context, true), which
            // moves the request to the north config host.
            if(isNorth){
            	ConfigManager.setAddress(userName, context.getString(R.string.rcs_config_north_host), "80", "443");
            }else{
            	ConfigManager.setAddress(userName, "config.rcs.example", "80", "443");
            }
            // Native on any network type other than 1 needs a known number; without one it
            // switches to mobile data and sends what -1 instead of requesting config.
            if(isNative && networkType !=1){
            	if(!TextUtils.isEmpty(userName)){
            		LogUtil.d(TAG, " native login num == " + userName);
            		ConfigManager.getConfig(imei, imsi, token, 8888, null);
            	}else{
            		LogUtil.d(TAG, " native login num is null,close WIFI and open MobilData ");
            		switchToMobileData(context);
            		Message msg2 = handler.obtainMessage();
		            msg2.what = -1;
		            handler.sendMessage(msg2);
            	}
            }else if(isNative && networkType==1){
            	// Native on network type 1 requests config from the SIM identifiers alone, with no
            	// user name or token.
            	ConfigManager.getConfig(isNative, imei, imsi, 8888, null);
            }else{
            	// Non-native path: the account must start before config can be requested for that
            	// user name.
            	if(RCSManager.startUser(userName, LoginUtil.getDefaultUserConfig())){
            		ConfigManager.getConfig(userName, imei, imsi, token, null);
            	}else{
            		onLoginFailed();
            		LogUtil.i(TAG,"getConfig startUser is failed!");
            	}
            }
		}catch (Exception e) {
			e.printStackTrace();
			onLoginFailed();
			LogUtil.e(TAG, "getConfig exception:" + e.toString());
		}
	}
	
	/**
	 * Signs in with the stored RCS number; the answer arrives as a login_result broadcast to
	 * loginReceiver.
	 */
	private void loginRcs(){
		LogUtil.i(TAG, "loginRCS...");
        String num = LoginState.getRcsNumber();
		try {
            LogUtil.d(TAG, "num = " + num);
			boolean addUser = RCSManager.startUser(num, LoginUtil.getDefaultUserConfig());
			NLog.d(TAG, "addUser = " + addUser);
			if (addUser) {
				// Native logs in by subscription id (-1 for a single SIM), the other mode by the
				// password stored from the token result.
				if (isNative) {
					if(doubleSimHelper.isDoubleSimMode()){
						SubInfo info = doubleSimHelper.getDefaultDataSubInfo();
	                    if (info != null){
	                        LogUtil.d(TAG, " num = " + num + " info.subId = " + info.subId);
	                        LoginManager.login(num, info.subId, null);
	                    }else{
	                    	onLoginFailed();
	                    }
					}else{
                        LogUtil.d(TAG, " native Single Card");
                        LoginManager.login(num, -1, null);
					}
				} else {
					LoginManager.login(num, LoginState.getPassword(), null);
				}
			} else {
				onLoginFailed();
			}
		} catch (Exception e) {
			onLoginFailed();
			LogUtil.e(TAG, "loginRCS exception:" + e.toString());
			e.printStackTrace();
		}
	}

	/**
	 * Runs on its own short-lived thread so the upload never blocks the handler; device id is
	 * brand plus model, timestamp in milliseconds.
	 */
	private void uploadStatistics(final String number){
		new Thread(new Runnable() {
			
			@Override
			public void run() {
				Statistics.Data data = new Statistics.Data();
				data.setMobile(number);				
				data.setDeviceId(Build.BRAND + " " + Build.MODEL);
				data.setTimestamp(new Date().getTime());
				Statistics.upload(data);
				
			}
		}).start();
	}

	/**
	 * Listens for login_result and config_result from the SDK and for incoming SMS; each broadcast
	 * is reposted to the handler and tracked like every other step.
	 */
	private BroadcastReceiver loginReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		@Override
		public void onReceive(final Context context, final Intent intent) {
			Runnable r = new Runnable() {
				@Override
				public void run() {
                    LogUtil.d(TAG, "onReceive  " + intent.toString());
                    LogUtil.d(TAG, "BroadcastActions.getOwner(intent)  " + BroadcastActions.getOwner(intent));
                    LogUtil.d(TAG, "LoginState.getNumber()    == " + localNumber);
                    LogUtil.d(TAG, "LoginState.getRcsNumber() == " + LoginState.getRcsNumber());

					// Broadcasts whose owner isV3Number accepts are ignored entirely.
					if (!LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
						String action = intent.getAction();
						if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(action)) {
							LoginResult result = BroadcastActions.getResult(intent);
							int errorCode = result.errorCode;
                            LogUtil.d(TAG, " rcs login result errorCode == " + errorCode);
							// Only code 200 completes the attempt; a 403 gets one retry through
							// loginByImsi before failing.
							if (errorCode == 200) {
								onLoginSuccess();
							} else if (errorCode == 403) {
								/**
								 * 尝试再次使用另外的imsi来登录 to get a dm
								 */
								if(!fallbackTried){
									// fallbackTried is set after the call, so the retry can
									// trigger no second retry of its own.
									loginByImsi(context, true);
                                    fallbackTried = true;
								}else{
									onLoginFailed();
								}
							} else {
								onLoginFailed();
							}
						} else if ("com.jalvezo.sdk.rongxin.broadcast.config_result".equals(action)) {
							ConfigResult result = BroadcastActions.getResult(intent);
							int errorCode = result.errorCode;
							LogUtil.d(TAG, "    config result errorCode == " + errorCode);
							if (errorCode == 200) {
								String version = result.version;
								LogUtil.d(TAG, "dm version is " + version);
								// Versions "-1" and "-2" are treated like a failed config and go
								// to the fallback branch below.
								if (!version.equals("-1") && !version.equals("-2")) {
									LogUtil.i(TAG, "result.number = " + result.number);
									LoginState.setRcsNumber(result.number);
									if(isNative && !TextUtils.isEmpty(result.token)){
										LoginState.setDmToken(result.token);
									}
									SharedPreferencesUtil.setDmVersion(result.version);
									// The validity string is read in seconds; an empty string
									// saves 0 for both values and schedules no alarm, so the next
									// login() finds the cache expired.
									long validity = 0;
									if (!TextUtils.isEmpty(result.validity)){
										validity = Long.valueOf(result.validity);
									}
									SharedPreferencesUtil.setDmValidity(validity);
									if ("".equals(result.validity)) {
										SharedPreferencesUtil.saveDmValidityTime(context, 0);
									} else {
										LogUtil.d(TAG, " validity == " + validity);
										long nowTime = System.currentTimeMillis();
										SharedPreferencesUtil.saveDmValidityTime(context, nowTime + validity * 1000);
										// 800 ms per validity second is 80 % of its lifetime:
										// validity 3600 gives an alarm after 2,880,000 ms,
										// matching the 20 % margin login() checks.
										long timeout = validity * 800;	// 80% 安全系数
										scheduleTimeout(timeout);
									}
									// Links the SIM's ICCID to the returned number in
									// international form (numbers lacking the +86 prefix are
									// converted), and in native mode registers the IMPI with
									// AuthHelper for that sub id or -1.
									if(isNative){
										SubInfo subInfo = doubleSimHelper.getDefaultDataSubInfo();
										if(subInfo!=null){
											String number = result.number;
											LogUtil.d(TAG, "subInfo.iccId = " + subInfo.iccId);
											LogUtil.d(TAG, "result.number = " + number);
											if(!TextUtils.isEmpty(number)&&!number.startsWith("+86")){
												number = NgccTextUtils.getInternationalNumber(number);
											}
											LoginState.saveIccIDAndNumberVK(subInfo.iccId,number);
											AuthHelper.setGBAUser(result.impi, subInfo.subId);
										}else{
											AuthHelper.setGBAUser(result.impi, -1);
										}
									}else{
										if(doubleSimHelper.isDoubleSimMode()){
											if(simSubInfo!=null){
												String number = result.number;
												if(!TextUtils.isEmpty(number)&&!number.startsWith("+86")){
													number = NgccTextUtils.getInternationalNumber(number);
												}
												LoginState.saveIccIDAndNumberVK(simSubInfo.iccId,
                                                        number);
											}
										}
									}
									// With config stored, the chain continues with the actual RCS
									// login; statistics go out in parallel.
									loginRcs();
									uploadStatistics(result.number);
								} else {
									if(!fallbackTried){
										LogUtil.i(TAG, "SIM Card Rong Communication Disable isNorth = false");
										 loginByImsi(context , true);
                                        fallbackTried = true;
									}else{
										onLoginFailed();
										LogUtil.i(TAG, "SIM Card Rong Communication Disable  isNorth = true");
									}
								}
							}else if (errorCode == 183) {
								//等待短信验证的结果
								LogUtil.i(TAG, "Wait for SMS verification");
							} else {
								// Any other config error gets the same single fallback; code 183
								// above leaves the attempt open, waiting for an SMS or the
								// 60-second timeout.
								if(!fallbackTried){
									LogUtil.d(TAG, " getConfig is failed isNorth = false");
	                                loginByImsi(context , true);	
	                                fallbackTried = true;
								}else{
									onLoginFailed();
									LogUtil.d(TAG, " getConfig is failed  isNorth = true");
								}
								
							}
						} else if(action.equals(ACTION_SMS_RECEIVED) || action.equals(ACTION_DATA_SMS_RECEIVED)){
							// SMS broadcasts are handled here too, which is why the receiver's
							// filter includes the SMS actions.
							handleSmsIntent(context, intent);
						}
					}
				}
			};
			handler.post(r);
			trackPendingTask(r);
		}
	};
	
	
	/**
	 * Re-runs the credential step for the current default data SIM; isFirstTime is forwarded as
	 * isNorth, so the receiver's fallback (true) uses the north host and an SMS trigger (false)
	 * the default one.
	 */
	private void loginByImsi(Context context , boolean isFirstTime){
		SubInfo subInfo = doubleSimHelper.getDefaultDataSubInfo();
		String newImsi;
		if(subInfo!=null){
			newImsi = DoubleSimHelper.getIMSI(subInfo.subId);
		}else{
			newImsi= DoubleSimHelper.getIMSI();
		}
		String oldImsi = "";
		// A null IMSI fails the attempt; otherwise a changed IMSI in native mode requests config
		// with no credentials, while an unchanged one reuses the stored number and token.
		if(newImsi!= null){
			oldImsi = LoginState.getLocalIMSI();
			if(!oldImsi.equals(newImsi)){
				if(isNative){
					requestConfig(context, "", "" , isFirstTime);
				}else{
					loginWithCmcc(context, isFirstTime);
				}
			}else{
				// The non-native mode fetches a new token whether or not the IMSI changed.
				if(isNative){
					requestConfig(context, LoginState.getRcsNumber(), LoginState.getDmToken(), isFirstTime);
				}else{
					loginWithCmcc(context , isFirstTime);
				}
			}
		}else{
			onLoginFailed();
		}
	
	}

    /**
     * Reads every PDU of the broadcast and, for each qualifying message, either restarts the
     * config step or passes the body on as a one-time password.
     */
    private void handleSmsIntent(Context context, Intent intent) {
        Bundle bundle = intent.getExtras();
        String action = intent.getAction();
        SmsMessage[] msg = null;
        if (null != bundle)
        {
            Object[] smsObj = (Object[]) bundle.get("pdus");
            if (smsObj!=null && smsObj.length > 0) {
            	 msg = new SmsMessage[smsObj.length];
                for (int i = 0; i < smsObj.length; i++) {
                    msg[i] = SmsMessage.createFromPdu((byte[])smsObj[i]);
                }
                for (SmsMessage currentMsg : msg) {
                    String body = currentMsg.getMessageBody();
                    String sender = currentMsg.getOriginatingAddress();
                    LogUtil.i(TAG,"receive sms, sender:" + sender);
                    // Plain SMS is accepted only from sender "55501"; every data SMS is accepted.
                    if((action.equals(ACTION_SMS_RECEIVED)&&sender.equals("55501"))||action.equals(ACTION_DATA_SMS_RECEIVED)){
                    	try{
                    		SubInfo subInfo = doubleSimHelper.getDefaultDataSubInfo();
    						String newImsi;
    						if(subInfo!=null){
    							newImsi = DoubleSimHelper.getIMSI(subInfo.subId);
    						}else{
    							newImsi= DoubleSimHelper.getIMSI();
    						}
                    		// A body naming the current IMSI followed by "-rcscfg" restarts config
                    		// for this SIM; any other qualifying body is submitted as the OTP
                    		// text.
                    		if (body.contains(newImsi + "-rcscfg")) {
                    			loginByImsi(context , false);
							} else {
								ConfigManager.getConfigByOtp(body, null);
							}
                    	}catch (Exception e) {
                    		NLog.e(TAG, e.toString());
						}
                    	               	
                    }
                }
                
            }
        }
    }

	private final static String TAG = "AutoLogin";

	/**
	 * Timeout is milliseconds from now on the elapsed-realtime clock, which keeps counting during
	 * sleep; the WAKEUP type wakes the device when it fires.
	 */
	private void scheduleTimeout(long timeout) {
		AlarmManager am = LoginUtil.getAlarmManager(context);
		PendingIntent pi = LoginUtil.getAlarmPendingIntent(context);
		// Cancelling with the same PendingIntent first keeps at most one refresh alarm pending.
		am.cancel(pi);
		// Exact alarms are used from API 19, and from API 31 only when the app may schedule them;
		// otherwise the inexact set() is used.
		if (android.os.Build.VERSION.SDK_INT >= 19 && (android.os.Build.VERSION.SDK_INT < 31 || am.canScheduleExactAlarms())) {
			am.setExact(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout, pi);
		} else {
			am.set(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + timeout, pi);
		}
	}

	/**
	 * On API 26+ the SDK result actions go into a non-exported registration and the SMS actions
	 * into a second, separate one; below 26 one filter holds all four actions.
	 */
	private void registerLoginReceiver() {
		if (loginReceiver != null && context != null) {
			IntentFilter filter = new IntentFilter();
			filter.addAction("com.jalvezo.sdk.rongxin.broadcast.login_result");
			filter.addAction("com.jalvezo.sdk.rongxin.broadcast.config_result");
			if (Build.VERSION.SDK_INT >= 26) {
				context.registerReceiver(loginReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
				filter = new IntentFilter();
			}
			filter.addAction(ACTION_SMS_RECEIVED);
			filter.addAction(ACTION_DATA_SMS_RECEIVED);
			context.registerReceiver(loginReceiver, filter);
		}
	}

	private void unregisterLoginReceiver() {
		if (loginReceiver != null && context!=null){
			context.unregisterReceiver(loginReceiver);
			// One unregister removes every filter registered for the receiver; nulling the field
			// makes a repeated call a no-op.
			loginReceiver = null;
		}
	}

	/**
	 * Records which changes it made itself, so restoreWifi later undoes only those; connectivity
	 * is then awaited, not checked here.
	 */
	private void switchToMobileData(Context context) {
		LogUtil.v(TAG, "close WIFI and Open MobileData");
		boolean wifiOpen = isWifiEnabled2(context);
		boolean mobileDataOpen = isMobileDataEnabled(context);

		LogUtil.v(TAG, "wifi open:" + wifiOpen + ", mobile data open:" + mobileDataOpen);

		// A failed reflective read reports data as off, so this path then tries to enable it.
		if (!mobileDataOpen) {
			setMobileDataEnabled(context, true);
			mobileDataOpenedByApp = true;
		} else {
			mobileDataOpenedByApp = false;
		}

		if (wifiOpen) {
			wifiClosedByApp = true;
			WifiManager wifiMgr = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifiMgr.setWifiEnabled(false);
		} else {
			wifiClosedByApp = false;
		}

		LogUtil.v(TAG, "waiting for wifi closed and mobile network connected...");
	}

	private boolean isWifiEnabled2(Context context){
		WifiManager wifiMgr = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		return wifiMgr.isWifiEnabled();
	}

	/**
	 * Reads the data switch through non-public methods by reflection (TelephonyManager from API
	 * 21, ConnectivityManager below); any failure is logged and returns false.
	 */
	private boolean isMobileDataEnabled(Context context) {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				Method method = Class.forName(tm.getClass().getName()).getDeclaredMethod("getDataEnabled");
				method.setAccessible(true);
				return (Boolean) method.invoke(tm);
			} catch(Exception e) {
				LogUtil.e(TAG, "call method *getDataEnabled* exception:" + e.toString());
				e.printStackTrace();
			}
		} else {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			try{
				Method method = Class.forName(connMgr.getClass().getName()).getDeclaredMethod("getMobileDataEnabled");
				method.setAccessible(true);
				return (Boolean) method.invoke(connMgr);
			}catch(Exception e) {
				LogUtil.e(TAG, "call method *getMobileDataEnabled* exception:" + e.toString());
				e.printStackTrace();
			}
		}
		return false;
	}

	/**
	 * Same reflective approach for writing the switch; failures are only logged, so callers cannot
	 * tell if the change happened.
	 */
	private void setMobileDataEnabled(Context context, boolean enabled) {
		if (android.os.Build.VERSION.SDK_INT >= 21) {
			TelephonyManager tm = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
			try {
				Method method = Class.forName(tm.getClass().getName()).getDeclaredMethod("setDataEnabled", Boolean.TYPE);
				method.invoke(tm, enabled);
			} catch(Exception e) {
				LogUtil.e(TAG, "setMobileDataEnabled exception:" + e.toString());
				e.printStackTrace();
			}
		} else {
			ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			try{
				Method method = connMgr.getClass().getDeclaredMethod("setMobileDataEnabled", Boolean.TYPE);
				method.invoke(connMgr, enabled);
			}catch(Exception e) {
				LogUtil.e(TAG, "setMobileDataEnabled exception:" + e.toString());
				e.printStackTrace();
			}
		}
	}

	/**
	 * Mobile data is turned back off only inside the Wi-Fi branch, i.e. only when Wi-Fi was also
	 * closed by this class.
	 */
	private void restoreWifi(Context context) {
		if (wifiClosedByApp) {
			LogUtil.v(TAG, "reopen wifi...");
			WifiManager wifi = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			wifi.setWifiEnabled(true);
			wifiClosedByApp = false;

			if (mobileDataOpenedByApp) {
				// Set mobile data disabled
				LogUtil.v(TAG, "close mobile data.");
				setMobileDataEnabled(context, false);
			}
		}
	}

	/**
	 * Sets owner where field is null to current number.
	 */
	private void fillOwnerForNullRecords() {
		// Uses the application context, because this runs later on App.asyncHandler, after the
		// attempt has ended.
		Context context = App.getContext();
		String number = LoginState.getRcsNumber();
		ContentValues values = new ContentValues(1);
		values.put("OWNER", number);
		Uri uri;

		uri = Urcs.ChatInfo.CONTENT_URI;
		context.getContentResolver().update(uri, values, "OWNER IS NULL", null);
		// The values are cleared and refilled between tables, so each update writes only the OWNER
		// column with the current RCS number.
		values.clear();
		values.put("OWNER", number);

		uri = Urcs.Groups.CONTENT_URI;
		context.getContentResolver().update(uri, values, "OWNER IS NULL", null);
		values.clear();
		values.put("OWNER", number);

		uri = Urcs.CallLog.CONTENT_URI;
		context.getContentResolver().update(uri, values, "OWNER IS NULL", null);
		values.clear();
		values.put("OWNER", number);

		uri = Urcs.NotifyMsg.CONTENT_URI;
		context.getContentResolver().update(uri, values, "OWNER IS NULL", null);
		values.clear();
		values.put("OWNER", number);

		uri = Urcs.ChatInfoFavorites.CONTENT_URI;
		context.getContentResolver().update(uri, values, "OWNER IS NULL", null);
	}

	/**
	 * Cancels the timeout and any queued steps first, so no later failure path can run after
	 * success is reported.
	 */
	private void onLoginSuccess() {
        LogUtil.d(TAG, "onLoginSuccess  ");
		cancelPendingTasks();
		unregisterLoginReceiver();
		LoginState.setRegistered(true);
		// Gives the network back before the stored SIM identity is updated and the handler is
		// told.
		restoreWifi(context);
        String oldIMSI = LoginState.getLocalIMSI();
		String current = "";
		if(isNative){
			if(doubleSimHelper.isDoubleSimMode()){
				SubInfo subInfo = doubleSimHelper.getDefaultDataSubInfo();
				if(subInfo!=null){
					LoginState.setSubId(subInfo.subId);
					current = DoubleSimHelper.getIMSI(subInfo.subId);
					LoginState.setLocalIMSI(current);
				}
			}else{
				current = DoubleSimHelper.getIMSI();
				LoginState.setLocalIMSI(current);
			}
			// In native mode a changed IMSI clears AuthHelper state; in dual-SIM mode with no sub
			// info, current stays empty and is compared as such.
			if(!oldIMSI.equals(current)){
				AuthHelper.clearAll();
            }
		}else{
			if(doubleSimHelper.isDoubleSimMode()){
				if(simSubInfo!=null){
					LoginState.setSubId(simSubInfo.subId);
					LoginState.setLocalIMSI(DoubleSimHelper.getIMSI(simSubInfo.subId));
				}
			}else{
				LoginState.setLocalIMSI(DoubleSimHelper.getIMSI());
			}
		}
		// Invalidates the profile token; the image memory cache is cleared only if that succeeds.
		CMCCHelper instance = CMCCHelper.instance(CMCCHelper.APPID_PROFILE);
		instance.invalidToken(new TokenListener() {
			@Override
			public void onSucceed(String s, TokenResult tokenResult) {
				ImageLoader.getInstance().clearMemoryCache();
			}

			@Override
			public void onFailed(TokenResult tokenResult) {
			}
		});
		CMCCHelper.reinitialize();

		// Existing rows with no owner are assigned to the newly signed-in number off the handler
		// thread.
		App.asyncHandler().post(new Runnable() {
			@Override
			public void run() {
				fillOwnerForNullRecords();
			}
		});

		Message msg = handler.obtainMessage();
		msg.what = 1;
		handler.sendMessage(msg);
	}

	/**
	 * May end the attempt from any step; it cancels queued work so the timeout cannot report a
	 * second result.
	 */
	private void onLoginFailed() {
        LogUtil.d(TAG, "loginFailed  ");
		cancelPendingTasks();
		boolean hasSim = LoginUtil.getSimStateReady(context);
		boolean init = SharedPreferencesUtil.getInitState();
		// OFF_LINE is kept for an initialized app with a ready SIM; otherwise the state becomes
		// NO_LOGIN.
		if(init && hasSim){
			LoginState.setOnlineState(LoginState.OFF_LINE);
		}else {
			LoginState.setOnlineState(LoginState.NO_LOGIN);
		}
		unregisterLoginReceiver();
		restoreWifi(context);

		Message msg2 = handler.obtainMessage();
		msg2.what = 0;
		handler.sendMessage(msg2);
	}
}
