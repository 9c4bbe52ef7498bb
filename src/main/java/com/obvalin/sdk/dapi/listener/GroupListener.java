/*
 * Relays group session events to the app as a package-scoped broadcast with the group-info action.
 * The extras layout, "session" and "owner", matches the other listeners, so one receiver pattern
 * serves all of them.
 */
package com.obvalin.sdk.dapi.listener;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.obvalin.sdk.Listener;
import com.obvalin.sdk.Sdk;
import com.obvalin.sdk.session.GroupSession;
import com.obvalin.sdk.utils.LogUtil;

public class GroupListener implements Listener<GroupSession> {

	/**
	 * The tag comes from the class's simple name, so renaming the class changes the log tag.
	 */
	public static final String TAG = GroupListener.class.getSimpleName();

	private Context context;
	private Sdk.SdkState sdkState;
	
	
	public GroupListener(Sdk.SdkState sdkState, Context context) {
		this.context = context;
		this.sdkState = sdkState;
	}


	@Override
	public void run(GroupSession session) {
		LogUtil.i(TAG, "run");
		if (session == null) {
			LogUtil.i(TAG, "group session is null, return now");
			return;
		}
		LogUtil.i(TAG, "session id = " + session.id + ", group uri = " + session.groupUri);
		LogUtil.i(TAG, "send broadcast with action com.jalvezo.sdk.rongxin.broadcast.group_info_session");
		final Intent intent = new Intent(
				"com.jalvezo.sdk.rongxin.broadcast.group_info_session");
		final Bundle bundle = new Bundle();
		bundle.putParcelable("session", session);
		bundle.putString("owner", sdkState.getConf().getNumber());
		intent.putExtras(bundle);
		// Without setPackage, any app registered for this action would receive the broadcast.
		intent.setPackage(context.getPackageName());
		this.context.sendBroadcast(intent);
	}

}
