/*
 * Holds the one process-wide connection to the working service. bind starts and binds it,
 * onServiceConnected keeps the binder interface and tells the app by broadcast, and service()
 * hands that interface to every manager call. Managers must therefore wait for the broadcast;
 * until then, and after a disconnect, each call throws RemoteException. The remaining public
 * methods forward one call each.
 */
package com.obvalin.sdk.dapi;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Build;
import android.os.IBinder;
import android.os.RemoteException;

import com.obvalin.sdk.utils.LogUtil;

/**
 * 与RCSWorkingService的连接：启动并绑定服务，持有它的IRCSWorkingService，连上后广播
 * ACTION_SERVICE_CONNECT_STATE
 */
public class WorkingServiceProxy implements ServiceConnection {
    /**
     * Created eagerly, so every manager shares this one connection and its service field.
     */
    private static final WorkingServiceProxy INSTANCE = new WorkingServiceProxy();

    /**
     * Set by bind and used again by onServiceConnected to send the broadcast, so bind must run
     * before any connection arrives, which bindService ensures.
     */
    private Context context;
    /**
     * volatile because the binder callbacks write it on the main thread while manager calls may
     * read it on other threads.
     */
    private volatile IRCSWorkingService service;

    public static WorkingServiceProxy instance() {
        return INSTANCE;
    }

    void bind(Context ctx) {
        // The application context outlives the caller, so the singleton does not keep the Activity
        // or Service that was passed in.
        context = ctx.getApplicationContext();
        Intent intent = new Intent(context, RCSWorkingService.class);
        // The service goes to the foreground as it starts, so from API 26 it may be started from the background.
        if (Build.VERSION.SDK_INT >= 26) {
            context.startForegroundService(intent);
        } else {
            context.startService(intent);
        }
        // Both starting and binding are needed: the start keeps the service running between
        // bindings, while the binding delivers the IBinder to onServiceConnected.
        context.bindService(intent, this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        LogUtil.i("WorkingServiceProxy", "onServiceConnected");
        service = IRCSWorkingService.Stub.asInterface(binder);
        // Sent only within this app's package, with state 1 once connected; no broadcast is sent
        // on disconnect.
        Intent intent = new Intent("com.jalvezo.sdk.rongxin.broadcast.ACTION_SERVICE_CONNECT_STATE");
        intent.putExtra("extra_service_connect_state", 1);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        LogUtil.i("WorkingServiceProxy", "onServiceDisconnected");
        // Later calls then throw RemoteException until the system reconnects and
        // onServiceConnected sets the field again.
        service = null;
    }

    /**
     * The bound service; RemoteException while it is not bound.
     */
    IRCSWorkingService service() throws RemoteException {
        // Read once into a local, so a disconnect between the check and the return cannot hand
        // back null.
        IRCSWorkingService s = service;
        if (s == null) {
            throw new RemoteException("RCSWorkingService is not bound");
        }
        return s;
    }

    public void setDm(String owner, String host, String port, String sslport) throws RemoteException {
        service().setDmUrl(owner, host, port, sslport);
    }

    public void getConfig(boolean fromProvision, String imei, String imsi, int smsPort, PendingIntent pending)
            throws RemoteException {
        service().getConfig(fromProvision, imei, imsi, smsPort, pending);
    }

    public void getConfig(String owner, boolean fromProvision, String imei, String imsi, String token, int smsPort,
            PendingIntent pending) throws RemoteException {
        service().getConfigByToken(owner, fromProvision, imei, imsi, token, smsPort, pending);
    }

    public void getConfigByOtp(String otp, PendingIntent pending) throws RemoteException {
        service().getConfigByOtp(otp, pending);
    }

    public void getEPStatus(String owner, String msisdn, PendingIntent pending) throws RemoteException {
        service().getEPStatus(owner, msisdn, pending);
    }

    public void kickEndPoint(String owner, String msisdn, String type, String securitycode, String phoneid,
            PendingIntent pending) throws RemoteException {
        service().kickEndPoint(owner, msisdn, type, securitycode, phoneid, pending);
    }

    public void genPCToken(String owner, String mcoin, String msisdn, PendingIntent pending) throws RemoteException {
        service().genPCToken(owner, mcoin, msisdn, pending);
    }

    public void getCap(String owner, String number, PendingIntent pending) throws RemoteException {
        service().getCap(owner, number, pending);
    }
}
