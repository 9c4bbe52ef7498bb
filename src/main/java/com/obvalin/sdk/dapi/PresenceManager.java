/*
 * Asks the bound working service for one number's online state; the answer arrives through
 * pending, and RemoteException is thrown while the service is unbound.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

public class PresenceManager {

    /**
     * 查询V3用户的在线状态，结果为get_presence_result
     */
    public static void getPresence(String owner, String number, PendingIntent pending) throws RemoteException {
        LogUtil.i("PresenceManager", "getPresence, number = " + number);
        WorkingServiceProxy.instance().service().getPresence(owner, number, pending);
    }
}
