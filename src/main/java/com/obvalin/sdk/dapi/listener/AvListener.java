/*
 * Turns each AV session event into a broadcast confined to the app's package, carrying the session
 * under "session" and the configured number under "owner". A null session is logged and dropped
 * without any broadcast.
 */
package com.obvalin.sdk.dapi.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.sdk.Listener;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.session.AvSession;
import com.obvalin.sdk.utils.LogUtil;

/**
 * av会话监听
 * 
 */
public class AvListener implements Listener<AvSession> {

	public static final String TAG = "AvListener";

	private Context context;
	private Sdk.SdkState sdkState;

	public AvListener(Sdk.SdkState sdkState, Context context) {
		this.sdkState = sdkState;
		this.context = context;
	}

	@Override
	public void run(AvSession session) {
		LogUtil.i(TAG, "run");
		if (session == null) {
			LogUtil.i(TAG, "av session is null, return now");
			return;
		}
		LogUtil.i(TAG, "session number = " + session.number + ", session id = " + session.id);
		LogUtil.i(TAG, "send broadcast with action com.jalvezo.sdk.rongxin.broadcast.av");
		final Intent intent = new Intent(
				"com.jalvezo.sdk.rongxin.broadcast.av");
		final Bundle bundle = new Bundle();
		bundle.putParcelable("session", session);
		// The owner number is read from sdkState on every event, not cached, so it follows
		// whatever configuration is current.
		bundle.putString("owner", sdkState.getConf().getNumber());
		intent.putExtras(bundle);
		intent.setPackage(context.getPackageName());
		this.context.sendBroadcast(intent);
	}

}
