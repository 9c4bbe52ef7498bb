/*
 * Thin static wrappers that log only the method name and forward endpoint-status, kick and
 * PC-token requests, with arguments unchanged, to the WorkingServiceProxy singleton. None of them
 * catches RemoteException, so remote failures reach the caller.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

public class EndpointManager {
    /**
     * 获取当前终端状态
     * 
     * @param owner
     * @param msisdn
     * @param pending
     * @throws RemoteException
     */
    public static void getEPStatus(String owner, String msisdn, PendingIntent pending) throws RemoteException {
        // No arguments are logged, so owner and msisdn stay out of the log.
        LogUtil.i("EndpointManager", "getEPStatus");
        WorkingServiceProxy.instance().getEPStatus(owner, msisdn, pending);
    }

    /**
     * 踢掉终端
     * 
     * @param securitycode
     * @param phoneid
     * @throws RemoteException
     */
    public static void kickEndPoint(String owner, String msisdn, String type, String securitycode, String phoneid, PendingIntent pending) throws RemoteException {
        // The security code and phone id are kept out of the log, like all other arguments here.
        LogUtil.i("EndpointManager", "kickEndPoint");
        WorkingServiceProxy.instance().kickEndPoint(owner, msisdn, type, securitycode, phoneid, pending);
    }

    /**
     * 生成PC令牌
     * 
     * @param mcoin
     * @param msisdn
     * @throws RemoteException
     */
    public static void genPCToken(String owner, String mcoin, String msisdn, PendingIntent pending) throws RemoteException {
        LogUtil.i("EndpointManager", "genPCToken");
        WorkingServiceProxy.instance().genPCToken(owner, mcoin, msisdn, pending);
    }

}
