/*
 * Gathers the steps around the RCS and V3 logins: it reads the network and SIM state, builds the
 * UserConfig for each account, makes the expiry alarm that starts a new login, spots a SIM swap
 * and tears down both accounts on logout. The login state lives in LoginState and the SDK; these
 * methods read or reset it and keep nothing of their own.
 */
package com.obvalin.rongtalk.utils;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.android.mms.data.MergeConversation;
import com.android.mms.transaction.DoubleSimHelper;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.obvalin.ngcc.utils.FtUtil;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.cmcc.CMCCHelper;
import com.obvalin.rongtalk.data.CallLogCache;
import com.obvalin.rongtalk.data.ContactsDataGlobal;
import com.obvalin.rongtalk.login.AutoLoginBroadcastReceiver;
import com.obvalin.rongtalk.login.IAutoLoginService;
import com.obvalin.sdk.dapi.LoginManager;
import com.obvalin.sdk.dapi.UserConfig;

/**
 * Login helpers shared by the sign-up screens, the auto-login and the receivers.
 */
public class LoginUtil {
    private static final String TAG = "LoginUtil";

    /** 0 without a connected network, 1 on mobile data, 2 on Wi-Fi. */
    public static int getNetWorkType(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
        // No active network, or one that is not yet connected, counts as 0. A connected
        // TYPE_MOBILE gives 1, and so does any other type that isn't Wi-Fi.
        if (info == null || !info.isConnected()) {
            return 0;
        }
        return info.getType() == ConnectivityManager.TYPE_WIFI ? 2 : 1;
    }

    /** Native builds log in to RCS by the SIM; the others through the operator's sign-on. */
    public static boolean isNative(Context context) {
        return DoubleSimHelper.isNative(context);
    }

    public static boolean getSimStateReady(Context context) {
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // Any state other than READY, such as absent or PIN-locked, gives false, as does a missing
        // telephony service.
        return tm != null && tm.getSimState() == TelephonyManager.SIM_STATE_READY;
    }

    /** The RCS user's config: the SIM's IMSI and IMEI, and the app's file folder. */
    public static UserConfig getDefaultUserConfig() {
        // Same identity and folder as the V3 config; only the last flag differs, and here it comes
        // from isNative.
        return new UserConfig(DoubleSimHelper.getIMSI(), DoubleSimHelper.getIMEI(), FtUtil.getOutputFilePath(),
                isNative(App.getContext()));
    }

    /** The V3 account's config; the V3 account signs in by its password, never by the SIM. */
    public static UserConfig getDefaultUserConfigV3() {
        return new UserConfig(DoubleSimHelper.getIMSI(), DoubleSimHelper.getIMEI(), FtUtil.getOutputFilePath(), false);
    }

    public static AlarmManager getAlarmManager(Context context) {
        return (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    }

    /** Fires when the RCS config runs out, and AutoLoginBroadcastReceiver logs in again. */
    public static PendingIntent getAlarmPendingIntent(Context context) {
        Intent intent = new Intent(IAutoLoginService.ACTION_DM_EXPIRE_LOGIN);
        intent.setClass(context, AutoLoginBroadcastReceiver.class);
        // Request code 0, the fixed action and the fixed receiver give an equal PendingIntent on
        // every call. So an alarm set with it again replaces the earlier one, and the result can
        // also cancel it.
        return PendingIntent.getBroadcast(context, 0, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /** True when a SIM other than the one of the last RCS login is in. */
    public static boolean isSimChange(Context context) {
        String last = LoginState.getLocalIMSI();
        int subId = LoginState.getSubId();
        // A stored subId above -1 means the last login used that SIM slot, so that slot's IMSI is
        // compared; otherwise the default SIM's IMSI is used.
        String current = subId > -1 ? DoubleSimHelper.getIMSI(subId) : DoubleSimHelper.getIMSI();
        // An empty stored IMSI gives false. A stored IMSI with no readable current one gives true.
        return !TextUtils.isEmpty(last) && !last.equals(current);
    }

    /** Logs out the stored user, V3 and RCS. False when no one is logged in. */
    public static boolean loginOut(Context context) {
        return loginOut(context, LoginState.getNumber());
    }

    /**
     * Logs out this number's V3 and RCS users and forgets the login, so that no later start logs
     * in again.
     */
    public static boolean loginOut(Context context, String number) {
        if (TextUtils.isEmpty(number)) {
            return false;
        }
        // A failing SDK logout is only logged; the local reset below runs anyway, so the app
        // always ends up logged out locally.
        try {
            LoginManager.logout(LoginState.getOwnerV3(number), null);
            LoginManager.logout(number, null);
        } catch (Exception e) {
            NLog.e(TAG, e);
        }
        // Both accounts' states and credentials are cleared, so the next start has nothing to log
        // in with.
        SharedPreferencesUtil.setInitState(false);
        LoginState.setOnlineState(LoginState.NO_LOGIN);
        LoginState.setV3LoginState(LoginState.NO_LOGIN);
        LoginState.setNumber("");
        LoginState.setV3Password("");
        CMCCHelper.logoutAll();
        ContactsDataGlobal.instance().notifyLogin(false);
        // Drops decoded images held in memory, so avatars loaded for this user are not shown again
        // from the cache.
        ImageLoader.getInstance().clearMemoryCache();
        return true;
    }

    /** After a login the conversations and call logs are read again for the logged-in user. */
    public static void loginSuccessDataReload(Context context) {
        MergeConversation.reload();
        CallLogCache.reload();
    }
}
