/*
 * Forwards profile queries and edits for one owner to the bound working service. Results arrive
 * later through pending, and every method throws RemoteException while the service is unbound.
 * setProfile copies only nickName, birthday, gender and impresa from the argument and sends null
 * for the other profile slots.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.obvalin.sdk.args.v3.UserInfoArg;
import com.obvalin.sdk.utils.LogUtil;

public class UserInfoManager {

    /**
     * 按号码或V3用户ID查询用户信息，结果为userinfo_result
     */
    public static void getUserInfo(String owner, String number, PendingIntent pending) throws RemoteException {
        LogUtil.i("UserInfoManager", "getUserInfo, number = " + number);
        WorkingServiceProxy.instance().service().userGetInfo(owner, number, pending);
    }

    public static void getPortrait(String owner, int userId, boolean update, PendingIntent pending)
            throws RemoteException {
        LogUtil.i("UserInfoManager", "getPortrait, userId = " + userId);
        WorkingServiceProxy.instance().service().userGetPortrait(owner, userId, update, pending);
    }

    public static void setPortrait(String owner, String path, PendingIntent pending) throws RemoteException {
        LogUtil.i("UserInfoManager", "setPortrait, path = " + path);
        WorkingServiceProxy.instance().service().userSetPortrait(owner, path, pending);
    }

    public static void setProfile(String owner, UserInfoArg arg, PendingIntent pending) throws RemoteException {
        LogUtil.i("UserInfoManager", "setProfile, owner = " + owner);
        WorkingServiceProxy.instance().service().userSetProfile(owner, arg.nickName, arg.birthday, null, null,
                arg.gender, arg.impresa, null, pending);
    }
}
