/*
 * Runs the two-step SMS sign-up. getSMSCode comes first, and its result carries the sessionId;
 * provisionOtp then sends that sessionId with the code from the text message. Both methods throw
 * RemoteException while the service is unbound.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

public class ProvisionManager {

    /**
     * 申请短信验证码，结果getsmscode_result带sessionId，验证码以短信送达
     */
    public static void getSMSCode(String owner, PendingIntent pending) throws RemoteException {
        LogUtil.i("ProvisionManager", "getSMSCode, owner = " + owner);
        WorkingServiceProxy.instance().service().getSMSCode(owner, pending);
    }

    /**
     * 以验证码开户并设置密码，结果为provision_result，验证码错误时为431
     */
    public static void provisionOtp(String owner, String sessionId, String number, String smsCode, String password,
            PendingIntent pending) throws RemoteException {
        // Only the owner is logged, never the code or the password.
        LogUtil.i("ProvisionManager", "provisionOtp, owner = " + owner);
        WorkingServiceProxy.instance().service().provisionOtp(owner, sessionId, number, smsCode, password, pending);
    }
}
