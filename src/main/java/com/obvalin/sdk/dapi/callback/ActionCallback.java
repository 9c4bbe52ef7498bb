/*
 * Delivers one call's result to the app. run puts the result and the owner's number in a Bundle,
 * then either sends it through the caller's PendingIntent or broadcasts it on action within this
 * app's package. The state, context, PendingIntent and action are fixed per instance, so one
 * callback serves one kind of result for one user.
 */
package com.obvalin.sdk.dapi.callback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.sdk.Callback;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.result.ActionResult;
import com.obvalin.sdk.result.FetchFileResult;
import com.obvalin.sdk.result.MessageResult;
import com.obvalin.sdk.utils.JsonUtils;
import com.obvalin.sdk.utils.LogUtil;

/**
 * Callback接口：把一次调用的结果交给应用。有PendingIntent时通过它发送，否则以action广播，
 * 结果在"result"中（BroadcastActions.getResult读取），"owner"为该用户的号码
 */
public class ActionCallback<T extends ActionResult> implements Callback<T> {
    private Sdk.SdkState sdkState;
    private Context context;
    private PendingIntent pendingIntent;
    private String action;
    private String callbackName;

    public ActionCallback(Sdk.SdkState sdkState, Context context, PendingIntent pendingIntent, String action,
            String callbackName) {
        this.sdkState = sdkState;
        this.context = context;
        this.pendingIntent = pendingIntent;
        this.action = action;
        this.callbackName = callbackName;
    }

    @Override
    public void run(T result) {
        LogUtil.i("ActionCallback", callbackName + " run, action = " + action);
        // A null result sends nothing, so the app gets no reply for this call.
        if (result == null) {
            return;
        }
        ActionResult sent = result;
        // Fetch results of "_v3" users travel on message_send_result, whose receivers read a MessageResult.
        if (result instanceof FetchFileResult && action.endsWith(".message_send_result")) {
            sent = MessageResult.fromJson(JsonUtils.toJson(result));
        }
        Intent intent = new Intent();
        Bundle bundle = new Bundle();
        bundle.putParcelable("result", sent);
        // The owner is read at delivery time from the state's current configuration.
        bundle.putString("owner", sdkState.getConf().getNumber());
        intent.putExtras(bundle);
        if (pendingIntent == null) {
            intent.setAction(action);
            intent.setPackage(context.getPackageName());
            context.sendBroadcast(intent);
        } else {
            try {
                pendingIntent.send(context, 0, intent);
            } catch (PendingIntent.CanceledException e) {
                LogUtil.e("ActionCallback", e);
            }
        }
    }
}
