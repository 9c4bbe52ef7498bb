/*
 * Reacts to SIM, login-session, login-expiry, service-connection and login-result broadcasts,
 * either handling them in place for the V3 owner or re-addressing the intent to AutoLoginService
 * with a service action so it enters that service's queue. When the SDK service reports it is
 * connected, the receiver registers the user and asks for user states; a NOLOGIN state reply then
 * starts one background login, guarded by loginInProgress. Login-session and login-result
 * broadcasts for the V3 owner clear that guard and update the V3 login state, and a successful
 * result also hands a copy of the intent to the service as a try-login request.
 */
package com.obvalin.rongtalk.login;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.utils.LoginUtil;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.RCSManager;
import com.obvalin.sdk.enums.LoginStates;
import com.obvalin.sdk.enums.UserStates;
import com.obvalin.sdk.result.LoginResult;
import com.obvalin.sdk.result.UserStateResult;
import com.obvalin.sdk.session.LoginStateSession;
import com.obvalin.sdk.utils.LogUtil;

/**
 * 登录相关广播监听
 */
public class AutoLoginBroadcastReceiver extends BroadcastReceiver {
    private static String TAG = "AutoLoginBroadcastReceiver";

    /**
     * Set when a login thread starts. Cleared when a login_result or login_state_session
     * arrives for the V3 owner, or when the login thread sends no login request. It stops a
     * second thread from starting while one is pending.
     */
    private static boolean loginInProgress = false;

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.v(TAG, "onReceive() action:" + action);
        // Reusing the received intent keeps its extras when it is sent on as
        // ACTION_HANDLE_SIM_STATE; setClass makes it an explicit service intent.
        if ("android.intent.action.SIM_STATE_CHANGED".equals(action)) {
            //sim 卡状态改变
            intent.setClass(context, AutoLoginService.class);
            intent.setAction("com.jalvezo.action.service.ACTION_HANDLE_SIM_STATE");
            context.startService(intent);
        } else if ("com.obvalin.sdk.v3.rongxin.broadcast.get_userstates_result".equals(action)) {
            //  通过 自动登录的结果处理
            UserStateResult userStateResult = BroadcastActions.getResult(intent);
            LogUtil.i(TAG, " userStateResult.userState == " + userStateResult.userState);
            // A login starts only when all three hold: the SDK reports NOLOGIN, the network type
            // is not 0, and no earlier login is still pending; otherwise the state reply is only
            // logged.
            if (userStateResult.userState == UserStates.NOLOGIN.value() && LoginUtil.getNetWorkType(context) != 0
                    && !loginInProgress) {
                // Set before the thread starts, so a second state reply arriving in the meantime
                // is rejected by the check above.
                loginInProgress = true;

                // Runs off onReceive's thread. If startUser fails or startUser or login throws, the
                // error is logged and loginInProgress is cleared.
                new Thread() {
                    public void run() {
                        try {
                            // Registers the V3 owner with the default V3 config before logging in;
                            // an empty password is only logged, and login is still attempted with
                            // it.
                            boolean registered = RCSManager.startUser(LoginState.getOwnerV3(), LoginUtil.getDefaultUserConfigV3());
                            if (registered) {
                                String v3Password = LoginState.getV3Password();
                                NLog.i(TAG, "LoginState.getV3Password() is empty: " + TextUtils.isEmpty(v3Password));
                                LoginManager.login(LoginState.getOwnerV3(), v3Password, null);
                            } else {
                                loginInProgress = false;
                            }
                        } catch (Exception ex) {
                            loginInProgress = false;
                            NLog.e(TAG, "login exception:" + ex.toString());
                        }
                    }
                }.start();
            }
        } else if ("com.jalvezo.sdk.rongxin.broadcast.login_state_session".equals(action)) {
            //   登录状态变化
            NLog.i(TAG, " action == " + action);
            NLog.i(TAG, " BroadcastActions.getOwner(intent) == " + BroadcastActions.getOwner(intent));
            // Only sessions for the V3 owner are handled here; a session for any other owner is
            // forwarded to AutoLoginService, which updates the general online state.
            if (LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
                loginInProgress = false;
                LoginStateSession session = BroadcastActions.getSession(intent);
                LogUtil.i(TAG, "session.type == " + session.type);

                // CONNECTED marks the V3 state online but reloads data only when a number is
                // stored; session types other than CONNECTED and DISCONNECTED leave the V3 state
                // unchanged.
                if (session.type == LoginStates.CONNECTED.value()) {
                    LoginState.setV3LoginState(LoginState.ON_LINE);
                    if (!TextUtils.isEmpty(LoginState.getNumber())) {
                        LoginUtil.loginSuccessDataReload(context);
                    }
                } else if (session.type == LoginStates.DISCONNECTED.value()) {
                    LoginState.setV3LoginState(LoginState.OFF_LINE);
                }
            } else {
                intent.setClass(context, AutoLoginService.class);
                intent.setAction("com.jalvezo.sdk.rongxin.broadcast.login_state_session");
                context.startService(intent);
            }

        } else if ("com.jalvezo.action.broadcast.ACTION_DM_EXPIRE_LOGIN".equals(action)) {
            // 登录过期
            LogUtil.d(TAG, " action equals ACTION_DM_EXPIRE_LOGIN ");
            // The expiry intent is forwarded as ACTION_TRY_LOGIN, which in the service empties the
            // queued actions before queueing the login once the service is initialized.
            intent.setClass(context, AutoLoginService.class);
            intent.setAction("com.jalvezo.action.service.ACTION_TRY_LOGIN");
            context.startService(intent);

        } else if ("com.jalvezo.sdk.rongxin.broadcast.ACTION_SERVICE_CONNECT_STATE".equals(action)) {
            // 服务连接
            Bundle bundle = intent.getExtras();
            // An extra value of 1 means connected; any other value, including the 0 default when
            // the extra is absent, is ignored.
            int state = bundle.getInt("extra_service_connect_state");
            boolean isConnected = (state == 1);
            if (isConnected) {
                // 获取最新的登录状态
                String num = LoginState.getNumber();
                if (!TextUtils.isEmpty(num)) {
                    LogUtil.i(TAG, " RCSManager.startUser LoginManager.getUserStates ");
                    try {
                        // Registers the V3 owner of the stored number, then requests its user
                        // states; an exception from either call is logged and nothing else
                        // happens.
                        RCSManager.startUser(LoginState.getOwnerV3(num), LoginUtil.getDefaultUserConfigV3());
                        LoginManager.getUserStates(LoginState.getOwnerV3(num), null);
                    } catch (Exception e) {
                        NLog.e(TAG, "getUserStates exception:" + e.toString());
                    }
                } else {
                    NLog.w(TAG, "ACTION_SERVICE_CONNECT_STATE num is null ");
                }
            }
        } else if ("com.jalvezo.sdk.rongxin.broadcast.login_result".equals(action)) {
            // 登录结果
            if (LoginState.isV3Number(BroadcastActions.getOwner(intent))) {
                loginInProgress = false;
                LoginResult loginResult = BroadcastActions.getResult(intent);

                String number = LoginState.getNumber();
                // Only errorCode 200 with a stored number counts as success; any other code, or an
                // empty number, is logged as a failure and the V3 state is left unchanged.
                if (loginResult.errorCode == 200 && !TextUtils.isEmpty(number)) {
                    NLog.i(TAG, "success");
                    LoginState.setV3LoginState(LoginState.ON_LINE);
                    LoginUtil.loginSuccessDataReload(context);

                    try {
                        // On success a copy of the received intent, so its extras travel with
                        // ACTION_TRY_LOGIN to the service while the other receivers keep the result.
                        boolean registered = RCSManager.startUser(number);
                        if (registered) {
                            intent = new Intent(intent).setClass(context, AutoLoginService.class);
                            intent.setAction("com.jalvezo.action.service.ACTION_TRY_LOGIN");
                            context.startService(intent);
                        }
                    } catch (Exception e) {
                        NLog.e(TAG, "Rcs startUser exception:" + e.toString());
                    }
                } else {
                    LogUtil.i(TAG, "failed loginResult.errorCode == " + loginResult.errorCode);
                }
            }
        }
    }

}
