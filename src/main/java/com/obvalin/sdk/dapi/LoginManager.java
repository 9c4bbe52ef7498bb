/*
 * Starts login, logout and user-state queries on the bound working service for one owner. Each
 * method returns once the request is handed over, and the outcome comes back through pending. The
 * two login overloads differ only in the credential: a password or token string, or a SIM
 * subscription id. All of them throw RemoteException while the service is unbound.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

public class LoginManager {

    /**
     * 以密码或token登录，结果为login_result
     */
    public static void login(String owner, String password, PendingIntent pending) throws RemoteException {
        // Only the owner is logged, so the password or token never reaches the log.
        LogUtil.i("LoginManager", "login, owner = " + owner);
        WorkingServiceProxy.instance().service().login(owner, password, pending);
    }

    /**
     * 以SIM卡（AKA）登录，subId为-1时用默认卡
     */
    public static void login(String owner, int subId, PendingIntent pending) throws RemoteException {
        LogUtil.i("LoginManager", "login aka, owner = " + owner + ", subId = " + subId);
        WorkingServiceProxy.instance().service().loginAKA(owner, subId, pending);
    }

    public static void logout(String owner, PendingIntent pending) throws RemoteException {
        LogUtil.i("LoginManager", "logout, owner = " + owner);
        WorkingServiceProxy.instance().service().logout(owner, pending);
    }

    /**
     * 查询用户状态，结果为get_userstates_result
     */
    public static void getUserStates(String owner, PendingIntent pending) throws RemoteException {
        LogUtil.i("LoginManager", "getUserStates, owner = " + owner);
        WorkingServiceProxy.instance().service().getUserStates(owner, pending);
    }
}
