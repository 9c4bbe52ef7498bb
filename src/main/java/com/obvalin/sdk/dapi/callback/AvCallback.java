/*
 * Hands an outgoing AV call's session to the app the way ActionCallback hands over results. The
 * session goes in a Bundle under "session" along with the owner's number, through the
 * PendingIntent if one was given, or else as a broadcast within this app's package.
 */
package com.obvalin.sdk.dapi.callback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.sdk.Callback;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.session.AvSession;
import com.obvalin.sdk.utils.LogUtil;

/**
 * Callback接口：发起的AV呼叫，与AvListener同样以com.jalvezo.sdk.rongxin.broadcast.av送出会话
 */
public class AvCallback implements Callback<AvSession> {
    private Sdk.SdkState sdkState;
    private Context context;
    private PendingIntent pendingIntent;

    public AvCallback(Sdk.SdkState sdkState, Context context, PendingIntent pendingIntent) {
        this.sdkState = sdkState;
        this.context = context;
        this.pendingIntent = pendingIntent;
    }

    @Override
    public void run(AvSession session) {
        LogUtil.i("AvCallback", "run");
        // A null session sends nothing, so no receiver hears of this call.
        if (session == null) {
            return;
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("session", session);
        bundle.putString("owner", sdkState.getConf().getNumber());
        intent.putExtras(bundle);
        if (pendingIntent == null) {
            intent.setAction("com.jalvezo.sdk.rongxin.broadcast.av");
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            // A cancelled PendingIntent is only logged, with no broadcast sent in its place.
            try {
                pendingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                LogUtil.e("AvCallback", e);
            }
        }
    }
}
