/*
 * Logs a capability request and passes it unchanged to the shared WorkingServiceProxy instance,
 * together with the caller's PendingIntent.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

public class CapsManager {

    /**
     * 获取能力
     * 
     * @param owner
     * @param number
     * @param pending
     * @throws RemoteException
     */
    public static void getCap(String owner, String number, PendingIntent pending) throws RemoteException {
        LogUtil.i("CapsManager", "getCap, owner = " + owner + ", number = " + number);
        // A RemoteException from the proxy is not caught here, so it reaches the caller.
        WorkingServiceProxy.instance().getCap(owner, number, pending);
    }
}
