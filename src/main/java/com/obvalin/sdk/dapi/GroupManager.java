/*
 * Forwards group operations to the bound working service. Each call returns at once, and its
 * result or pushed session arrives later through pending or the matching broadcast. Every method
 * throws RemoteException while the service is not yet bound.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.os.RemoteException;
import android.text.TextUtils;

import com.obvalin.sdk.utils.LogUtil;

public class GroupManager {

    /**
     * 建群并邀请numbers，结果为group_op_result（CREATE_GROUP），被邀请者收到group_event_session
     */
    public static void createGroup(String owner, String[] numbers, String name, PendingIntent pending)
            throws RemoteException {
        LogUtil.i("GroupManager", "createGroup, name = " + name);
        // The members go as one string with ";" between them, e.g. {"a", "b"} becomes "a;b".
        WorkingServiceProxy.instance().service().gpCreate(owner, name, TextUtils.join(";", numbers), null, pending);
    }

    /**
     * 订阅群列表，列表以group_list_session送达
     */
    public static void subList(String owner, String gpInfo, PendingIntent pending) throws RemoteException {
        WorkingServiceProxy.instance().service().gpSubList(owner, gpInfo, pending);
    }

    public static void joinGroup(String owner, String uri, PendingIntent pending) throws RemoteException {
        LogUtil.i("GroupManager", "joinGroup, uri = " + uri);
        // The same uri is passed as both of gpJoin's second and third arguments.
        WorkingServiceProxy.instance().service().gpJoin(owner, uri, uri, pending);
    }

    /**
     * 订阅群信息，成员列表以group_info_session送达
     */
    public static void subGroup(String owner, String uri, PendingIntent pending) throws RemoteException {
        WorkingServiceProxy.instance().service().gpSubInfo(owner, uri, pending);
    }
}
