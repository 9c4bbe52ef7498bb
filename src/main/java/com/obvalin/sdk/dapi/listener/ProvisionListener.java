/*
 * Reports provisioning session events to the host app by broadcast, scoped to its own package,
 * with the session under "session" and the configured number under "owner". Null sessions are
 * logged and skipped, so receivers never get a broadcast without a session.
 */
package com.obvalin.sdk.dapi.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.sdk.Listener;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.session.ProvisionSession;
import com.obvalin.sdk.utils.LogUtil;

/**
 * Listener接口：provision功能
 * 
 */
public class ProvisionListener implements Listener<ProvisionSession>
{
	private Context context;
	private Sdk.SdkState sdkState;

	public ProvisionListener(Sdk.SdkState sdkState, Context context)
	{
		this.sdkState = sdkState;
		this.context = context;
	}

	@Override
	public void run(ProvisionSession session)
	{
		LogUtil.i("ProvisionListener", "run");
		if (session == null)
		{
			LogUtil.i("ProvisionListener", "provision session is null, return now");
			return;
		}
		LogUtil.i("ProvisionListener", "session id = " + session.id + ", session number = " + session.number);
		LogUtil.i("ProvisionListener", "send broadcast with action com.jalvezo.sdk.rongxin.broadcast.provision");
		final Intent intent = new Intent("com.jalvezo.sdk.rongxin.broadcast.provision");
		final Bundle bundle = new Bundle();
		bundle.putParcelable("session", session);
		// sdkState and its configuration are dereferenced without checks, so both must be set
		// before a session arrives.
		bundle.putString("owner", sdkState.getConf().getNumber());
		intent.putExtras(bundle);
		intent.setPackage(context.getPackageName());
		this.context.sendBroadcast(intent);
	}

}
