/*
 * Turns each session object passed to run into a broadcast Intent that carries the session parcel
 * under "session" and the account number under "owner". Each instance serves one action string,
 * fixed when it is constructed.
 */
package com.obvalin.sdk.dapi.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Parcelable;

import com.obvalin.sdk.Listener;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.utils.LogUtil;

/**
 * Listener接口：把SDK推送的一种会话以action广播出去，带"session"和"owner"
 */
public class SessionListener<T extends Parcelable> implements Listener<T> {

	private Context context;
	private Sdk.SdkState sdkState;
	private String action;

	public SessionListener(Sdk.SdkState sdkState, Context context, String action) {
		this.sdkState = sdkState;
		this.context = context;
		this.action = action;
	}

	@Override
	public void run(T session) {
		LogUtil.i("SessionListener", "send broadcast with action " + action);
		// A null session is still logged above, but it is never broadcast.
		if (session == null) {
			return;
		}
		final Intent intent = new Intent(action);
		final Bundle bundle = new Bundle();
		bundle.putParcelable("session", session);
		bundle.putString("owner", sdkState.getConf().getNumber());
		intent.putExtras(bundle);
		// Limits delivery to receivers in this app's own package.
		intent.setPackage(context.getPackageName());
		this.context.sendBroadcast(intent);
	}

}
