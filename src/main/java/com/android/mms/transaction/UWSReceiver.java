/*
 * Receives platform and messaging SDK broadcasts and routes each one by its action string. Boot
 * and ping alarms start the SDK service and RCSProfileService, and shutdown logs the stored number
 * out. Most session and result actions are readdressed to UWSReceiverService and started through
 * beginStartingService. That method holds a shared partial wake lock, which the service must
 * release through finishStartingService with its start id. Login, fetch and send results may first
 * be handed to ResendMessageService. User info, profile, portrait and short-URL results are
 * handled right here, either by writing to local storage or by making more SDK requests.
 */
package com.android.mms.transaction;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Log;

import com.android.mms.MmsApp;
import com.android.mms.R;
import com.android.mms.util.ProfileUtil;
import com.obvalin.ngcc.logic.option.OptionUtils;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.ngcc.utils.UserInfoCache;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.SdkAlarm;
import com.obvalin.sdk.args.MessageArg;
import com.obvalin.sdk.args.TextMessageArg;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.dapi.UserInfoManager;
import com.obvalin.sdk.enums.LoginStates;
import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.result.FetchFileResult;
import com.obvalin.sdk.result.LoginResult;
import com.obvalin.sdk.result.MessageResult;
import com.obvalin.sdk.result.v3.Msg2ShorturlResult;
import com.obvalin.sdk.result.v3.UserInfo;
import com.obvalin.sdk.result.v3.UserInfoResult;
import com.obvalin.sdk.result.v3.UserPortraitResult;
import com.obvalin.sdk.result.v3.UserProfileResult;
import com.obvalin.sdk.session.LoginStateSession;
import com.google.gson.Gson;
import com.jalvezo.profileservice.RCSProfileService;
import com.jalvezo.profileservice.utils.PortraitDBHelper;
import com.jalvezo.profileservice.utils.UserInfoDBHelper;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.Status;

/**
 * Holds no per-broadcast state. The only shared state is the static wake lock and its guard
 * object, which the static helpers use from any caller.
 */
public class UWSReceiver extends BroadcastReceiver {
    /**
     * Created lazily by the first beginStartingService call and kept for the life of the process.
     * It is not reference counted, so a single release frees it no matter how many acquires came
     * before.
     */
    static PowerManager.WakeLock startingWakeLock;
    /**
     * Guards creating, acquiring and releasing startingWakeLock, so a service start and a finish
     * cannot interleave.
     */
    private static final Object startingServiceLock = new Object();

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action may be null. Every comparison below puts the constant first, so a null action
        // matches no branch and the broadcast is only logged.
        String action = intent.getAction();

        Log.d("UWSReceiver",
                "UWSReceiver.onReceive() action: " + action + ", extra:" + intent.getExtras()
                        + ", intent: " + intent.toString());

        // Both boot and the SDK ping alarm bring the SDK service and the profile service up, so
        // they restart after a reboot and whenever the alarm fires.
        if (Intent.ACTION_BOOT_COMPLETED.equals(action)
                || SdkAlarm.ACTION_PING.equals(action)) {
            RCSManager.startSvc(MmsApp.getApplication());
            // 启动RCS服务，用来处理用户portrait和uerinfo
            Intent rcs_startIntent=new Intent(context,RCSProfileService.class);
            context.startService(rcs_startIntent);

        } else if (Intent.ACTION_SHUTDOWN.equals(action)) {
            // Logout is attempted only when a number is stored and the state says registered. Any
            // exception is logged and swallowed, so shutdown handling never throws.
            if (!TextUtils.isEmpty(LoginState.getNumber()) && LoginState.isRegistered()) {
                try {
                    LoginManager.logout(LoginState.getNumber(), null);
                } catch (Exception e) {
                    Log.e("UWSReceiver", "LoginManager.logout() exception:" + e.toString());
                }
            }

        } else if ("com.jalvezo.sdk.rongxin.broadcast.group_info_session".equals(action)) {
            // Only the component changes; the action and extras stay the same. UWSReceiverService
            // therefore gets the original payload and can dispatch on the action itself.
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.config_result".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(action)
                || "com.jalvezo.sdk.rongxin.broadcast.login_state_session".equals(action)) {
            // Handled here rather than forwarded, because the outcome decides which service gets
            // the intent and with which action.
            handleLoginResult(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.caps_result".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_text_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message.message_redbag_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_progress_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_progress_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_fetch_result".equals(action)) {
            // handleFetchResult may set ResendMessageService as the class and start it. The
            // setClass call that follows then readdresses the same intent object to
            // UWSReceiverService for a second start.
            handleFetchResult(context, intent);
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_send_result".equals(action)) {
            // As with fetch results, the resend check runs first, and then the intent is
            // readdressed to UWSReceiverService whatever the result was.
            handleMessageResult2(context, intent);
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if("com.jalvezo.sdk.rongxin.broadcast.message_report_session".equals(action)) {
            intent.setClass(context,UWSReceiverService.class);
            beginStartingService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_public_session".equals(action)) {

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message.message_card_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_vemoticon_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_cloudfile_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.group_list_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.group_op_result".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.logout_result".equals(action)) {
            handleLogoutResult();

        } else if ("com.obvalin.sdk.v3.rongxin.broadcast.userinfo_result".equals(action)) {
            // The V3 user info, profile and portrait results are processed synchronously on the
            // receiver's thread, not in a service.
            handleUserInfoResult(context, intent);
        } else if ("com.obvalin.sdk.v3.rongxin.broadcast.userprofile_result".equals(action)) {
            handleUserProfileResult(context, intent);
        } else if ("com.obvalin.sdk.v3.rongxin.broadcast.userportrait_result".equals(action)) {
            handlePortraitResult(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.group_event_session".equals(action)) {
            intent.setClass(context, UWSReceiverService.class);
            beginStartingService(context, intent);
        } else if ("com.obvalin.sdk.v3.rongxin.broadcast.msg2shorturl_result".equals(action)) {
            handleShorturlResult(context, intent);
        }

    }

    private void handleShorturlResult(Context context, Intent intent) {
        // Casts the result to Msg2ShorturlResult. imdnId carries the local message id as text, so
        // "42" becomes 42L; a non-numeric value throws NumberFormatException out of onReceive.
        Msg2ShorturlResult result = (Msg2ShorturlResult) BroadcastActions.getResult(intent);
        long msgId = Long.valueOf(result.imdnId);

        // Code 200 means a short URL came back. The whole result is saved as the message's
        // extension JSON, and a text made of a localized prefix plus the URL is sent under the
        // same message id and chat URI.
        if (result.errorCode == 200) {
            NLog.d("UWSReceiver", "ImdnId" + msgId + result.imdnId);

            MessageArg msgArg = MessageHelper.loadMessageArg(context, msgId);
            NLog.d("UWSReceiver","short_url: "+result.shorturl);
            MessageHelper.changeExtensions(context,msgId, new Gson().toJson(result));

                TextMessageArg textarg = new TextMessageArg(msgArg.getMessageID(), msgArg.getChatUri(), context
                        .getString(R.string.rt_your_friend_short_url) + result.shorturl, true);
                try {
                    // Only a thrown exception marks the message failed. A call that returns
                    // normally leaves its status unchanged here.
                    RCSMessageManager.sendMessage(LoginState.getNumber(), textarg, null);
                } catch (Exception e) {
                    NLog.e("UWSReceiver", e);
                    MessageHelper.changeStatus(context, msgId, Status.failed);  //change statu to failed
                }

        } else if (result.errorCode == -2) {
        } else {
            // Any code other than 200 or -2 marks the message failed; -2 leaves the status as it
            // was.
            MessageHelper.changeStatus(context, msgId, Status.failed);  //change statu to failed
        }
    }

    private void handlePortraitResult(Context context, Intent intent) {
        UserPortraitResult result = (UserPortraitResult) BroadcastActions.getResult(intent);
        NLog.d("UWSReceiver", "result.errorCode is " + result.errorCode);
        NLog.d("UWSReceiver", "result.filePath is " + result.filePath);
        // The portrait is saved only for a 200 result that carries a file path. Every other code
        // is just logged.
        if (result.errorCode == 200) {
            if (result.filePath != null) {
                PortraitDBHelper.savePortraitToDB(context, result);
            }
        } else {
            NLog.i("UWSReceiver", "UserPortraitResult result.errorCode == " + result.errorCode);
        }
    }

    private void handleUserInfoResult(Context context, Intent intent) {
        NLog.d("UWSReceiver", "handleUserInfo");
        UserInfoResult result = (UserInfoResult) BroadcastActions.getResult(intent);
        NLog.d("UWSReceiver", "result.errorCode is " + result.errorCode);
        // For each user with a nonzero portraitVersion, getPortrait is called with true when the
        // cache has no entry or a different version (for example cached 3, returned 4). The
        // signed-in user is also requested with false every time. Each user is then written to the
        // DB.
        if (result.errorCode == 200) {
            UserInfo[] userInfos = result.userInfos;
            try {
                if (userInfos != null) {
                    for (UserInfo userInfo : userInfos) {
                        NLog.d("UWSReceiver", "userInfo  is " + userInfo.toString());
                        if (userInfo.portraitVersion != 0) {
                            com.quavora.ucp.data.UserInfo userInfoTemp = UserInfoCache
                                    .getUserInfo(String.valueOf(userInfo.userId));
                            if (userInfoTemp != null) {
                                NLog.i("UWSReceiver",
                                        "userInfoTemp portraitVersion is " + userInfoTemp.getPortraitVersion());
                            }
                            if (userInfoTemp == null || userInfoTemp.getPortraitVersion() != userInfo.portraitVersion) {
                                NLog.d("UWSReceiver",
                                        "Get My Other Small PicLoginState.IdV3 " + LoginState.getV3UserId() + "userInfo.id "
                                                + userInfo.userId);
                                UserInfoManager.getPortrait(LoginState.getOwnerV3(), userInfo.userId, true, null);
                            }

                            NLog.d("UWSReceiver","LoginState.getV3UserId() "+LoginState.getV3UserId());
                            if (userInfo.userId == LoginState.getV3UserId()) {
                                UserInfoManager.getPortrait(LoginState.getOwnerV3(), userInfo.userId, false, null);
                                NLog.d("UWSReceiver","Get My Own Big Pic");
                            }
                        }
                        // profileservice
                        UserInfoDBHelper.saveUserInfoToDB(context, userInfo);
                    }
                    // The cache is reloaded once, after all users are saved, so later lookups see
                    // the new rows.
                    UserInfoCache.reload();
                }
            } catch (RemoteException e) {
                e.printStackTrace();
            }

        } else {
            NLog.i("UWSReceiver", "UserInfoResult result.errorCode == " + result.errorCode);
        }
    }

    private void handleUserProfileResult(Context context, Intent intent) {
        UserProfileResult result = (UserProfileResult) BroadcastActions.getResult(intent);
        NLog.i("UWSReceiver", "result.errorCode is " + result.errorCode);
        if (result.errorCode == 200) {
            // The profile is stored only for a 200 result with a non-null nickname, and it is
            // filed under the signed-in number.
            if (result.nickname != null) {
                NLog.i("UWSReceiver", "result.userId is " + result.userId);
                NLog.i("UWSReceiver", "result.nickname is " + result.nickname);
                ProfileUtil.insertProfile(context, LoginState.getNumber(), result);
            }
        } else {
            NLog.i("UWSReceiver", "UserProfileResult result.errorCode == " + result.errorCode);
        }
    }

    private void handleLogoutResult() {
    }

    private void handleLoginResult(Context context, Intent intent) {
        // Only one of these two is filled, depending on which action arrived. The other stays 0.
        int errorCode = 0;
        int loginState = 0;
        if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(intent.getAction())) {
            LoginResult result = (LoginResult) BroadcastActions.getResult(intent);
            errorCode = result.errorCode;

        } else if ("com.jalvezo.sdk.rongxin.broadcast.login_state_session".equals(intent.getAction())) {
            LoginStateSession session = (LoginStateSession) BroadcastActions.getSession(intent);
            loginState = session.type;
        }

        // A 200 login or a connected session hands the intent to ResendMessageService. The option
        // data gets a full refresh when at least 86,400,000 ms (24 h) separate now from the stored
        // update time. Because abs() is used, a stored time a day or more in the future also
        // triggers it.
        if (errorCode == 200 || loginState == LoginStates.CONNECTED.value()) {
            intent.setClass(context, ResendMessageService.class);
            context.startService(intent);
            // 获取自定义图标更新时间
            long localUserOptionVersion = System.currentTimeMillis();
            if (OptionUtils.isAllowOptionExchange
                    && Math.abs(localUserOptionVersion - SharedPreferencesUtil.getOptionUpdateTime(context)) >= 24 * 60 * 60 * 1000) {
                intent.setClass(context, UWSReceiverService.class);
                // The action is rewritten so that UWSReceiverService treats this start as a full
                // option update rather than a login result.
                intent.setAction("com.obvalin.ngcc.UWSReceiverService.ACTION_FULL_UPDATE_OPTION");
                beginStartingService(context, intent);
            }

        } else if (errorCode == 403 || loginState == LoginStates.FORCEOFFLINE.value()) {

        }

    }

    private void handleMessageResult2(Context context, Intent intent) {
        ActionResult actionResult = BroadcastActions.getResult(intent);
        // A null result only ends this check. onReceive still forwards the intent to
        // UWSReceiverService afterwards.
        if (actionResult == null) {
            NLog.d("UWSReceiver", "handleMessageResult(), session is null");
            return;
        }

        if (actionResult instanceof MessageResult) {
            MessageResult messageResult = (MessageResult) actionResult;

            // error codes -2 and -1 hand the intent to ResendMessageService
            if (messageResult.errorCode == -2 || messageResult.errorCode == -1) {
                // Every other MessageResult code, success included, is left to the
                // UWSReceiverService start that onReceive makes next.
                intent.setClass(context, ResendMessageService.class);
                context.startService(intent);
            }
        } else {
            NLog.d("UWSReceiver", "handleMessageResult() invalid object:" + actionResult);
        }

    }

    private void handleFetchResult(Context context, Intent intent) {
        // Casts the result to FetchFileResult. Only code -2 leads to a resend.
        FetchFileResult fileResult = (FetchFileResult) BroadcastActions.getResult(intent);
        if (fileResult.errorCode == -2) {
            intent.setClass(context, ResendMessageService.class);
            context.startService(intent);
        }
    }

    /**
     * Acquires the wake lock before starting the service, so the device stays awake until the
     * service calls finishStartingService. Holding the lock around both steps keeps the acquire
     * and the start atomic with respect to a finish.
     */
    public static void beginStartingService(Context context, Intent intent) {
        synchronized (UWSReceiver.startingServiceLock) {
            if (startingWakeLock == null) {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                startingWakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                        "StartingAlertService");
                // With reference counting off, a second acquire while the lock is held just keeps
                // it held, so overlapping starts do not need matching releases.
                startingWakeLock.setReferenceCounted(false);
            }
            startingWakeLock.acquire();
            context.startService(intent);
        }
    }

    /**
     * Called by the started service with its start id. stopSelfResult returns true only when that
     * id is the most recent start, so the lock is released only when no newer start is pending. An
     * older id leaves the lock held for the later one.
     */
    public static void finishStartingService(Service service, int startId) {
        synchronized (UWSReceiver.startingServiceLock) {
            if (startingWakeLock != null) {
                Log.v("UWSReceiver", "finishStartingService() startId: " + startId + " service: "
                        + service.getClass().getName());
                if (service.stopSelfResult(startId)) {
                    startingWakeLock.release();
                }
            }
        }
    }

}
