/*
 * Forwards an e-pub manager session to the host app in one of two ways. If no PendingIntent was
 * given, it sends a broadcast limited to the app's own package. Otherwise it fires the
 * PendingIntent with the same extras. Both paths put the session under "session" and the
 * configured number under "owner", so receivers read either one the same way.
 */
package com.obvalin.sdk.dapi.callback;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.sdk.Callback;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.session.EPManagerSession;
import com.obvalin.sdk.utils.LogUtil;

/**
 * Callback接口：e-pub状态改变回调接口
 * 
 */
public class EPMCallback implements Callback<EPManagerSession>
{
	private Context context;
	private PendingIntent pendingIntent;
	private Sdk.SdkState sdkState;

	public EPMCallback(Sdk.SdkState sdkState, Context context,
			PendingIntent pendingIntent)
	{
		this.sdkState = sdkState;
		this.context = context;
		this.pendingIntent = pendingIntent;
	}

	@Override
	public void run(EPManagerSession epmSession)
	{
		LogUtil.i("EPMCallback", "run");
		if (epmSession == null)
		{
			LogUtil.i("EPMCallback", "EPManagerSession is null, return now");
			return;
		}
		LogUtil.i("EPMCallback", "session id = " + epmSession.id);
		// The PendingIntent passed at construction decides the path for every call; setPackage
		// keeps the broadcast inside this app's package.
		if (pendingIntent == null)
		{
			LogUtil.i("EPMCallback", "pendingIntent is null, send broadcast with action com.jalvezo.sdk.rongxin.broadcast.epmanager");
			final Intent intent = new Intent(
					"com.jalvezo.sdk.rongxin.broadcast.epmanager");
			final Bundle bundle = new Bundle();
			bundle.putParcelable("session", epmSession);
			bundle.putString("owner", sdkState.getConf()
					.getNumber());
			intent.putExtras(bundle);
			intent.setPackage(context.getPackageName());
			context.sendBroadcast(intent);
		}
		else
		{
			LogUtil.i("EPMCallback", "pendingIntent is not null");
			// A send failure, for example a cancelled PendingIntent, is only logged and the
			// callback returns normally.
			try
			{
				Intent intent = new Intent();
				Bundle bundle = new Bundle();
				bundle.putParcelable("session", epmSession);
				bundle.putString("owner", sdkState.getConf()
						.getNumber());
				intent.putExtras(bundle);
				// Request code is 0; the extras travel as a fill-in intent for the PendingIntent's
				// own intent.
				pendingIntent.send(context, 0, intent);
			}
			catch (Exception e)
			{
				LogUtil.e("EPMCallback", e);
			}
		}
	}
}
