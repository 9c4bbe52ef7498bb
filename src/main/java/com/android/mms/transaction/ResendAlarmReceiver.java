/*
 * Forwards the resend-check alarm to ResendMessageService. A broadcast carrying
 * CHECK_RESEND_ACTION is retargeted at the service, keeping its action and extras, and the service
 * is started; other actions are ignored.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class ResendAlarmReceiver extends BroadcastReceiver {

	/* (non-Javadoc)
	 * @see android.content.BroadcastReceiver#onReceive(android.content.Context, android.content.Intent)
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d("ResendAlarmReceiver", "onReceive");
		String action = intent.getAction();
		// Calling equals on the constant means a null action simply does nothing.
		if (ResendMessageService.CHECK_RESEND_ACTION.equals(action)){
	        intent.setClass(context, ResendMessageService.class);
			context.startService(intent);			
		}
	}
}
