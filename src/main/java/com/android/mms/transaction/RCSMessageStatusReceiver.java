/*
 * Receives a broadcast and does nothing with it, because onReceive has an empty body.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class RCSMessageStatusReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
	}


}
