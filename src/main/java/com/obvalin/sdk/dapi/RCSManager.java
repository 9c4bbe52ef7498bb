/*
 * Brings up the working service and registers users on it. startSvc must run first, and its
 * connection broadcast must arrive, because startUser needs the bound service. Before that,
 * startUser logs the RemoteException and returns false.
 */
package com.obvalin.sdk.dapi;

import android.content.Context;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

public class RCSManager {

    /**
     * 启动并绑定RCSWorkingService
     * 
     * @param context
     */
    public static void startSvc(Context context) {
        LogUtil.i("RCSManager", "startSvc");
        WorkingServiceProxy.instance().bind(context);
    }

    public static boolean startUser(String owner) {
        return startUser(owner, null);
    }

    /**
     * 添加用户
     * 
     * @param owner
     * @param config
     * @return 新添加或已存在时为true，服务未连接或添加失败时为false
     */
    public static boolean startUser(String owner, UserConfig config) {
        LogUtil.i("RCSManager", "startUser, owner = " + owner);
        try {
            int ret = WorkingServiceProxy.instance().service().addUser(owner, config);
            // Any other return value from addUser, e.g. 0 or -1, gives false.
            return ret == 1 || ret == 2;
        } catch (RemoteException e) {
            LogUtil.e("RCSManager", e);
            return false;
        }
    }
}
