/*
 * Starts V3UserInfoService with an explicit intent whose action string chooses the job: pull one
 * user, pull a batch, pull all pending users, or stop the alarm. The methods share no state, and
 * each call builds and sends its own intent.
 */
package com.android.mms.util;

import android.content.Context;
import android.content.Intent;

import com.android.mms.transaction.V3UserInfoService;
import com.obvalin.ngcc.utils.NLog;

import java.util.ArrayList;
import java.util.List;

public class UserInfoHelper {

    private static final String TAG = UserInfoHelper.class.getSimpleName();

    public static void updateUser(Context context, String username) {
        NLog.i(TAG, "updateUser");

        Intent intent = new Intent();
        intent.setClass(context, V3UserInfoService.class);
        // The service reads the action to choose single-user pulling, with the one id under
        // "extra.userid".
        intent.setAction("Action.Alarm.PullOne");
        intent.putExtra("extra.userid", username);

        context.startService(intent);

    }

    public static void updateBatchUsers(Context context, ArrayList<String> usernames) {
        NLog.i(TAG, "updateBatchUsers");

        Intent intent = new Intent();
        intent.setClass(context, V3UserInfoService.class);
        intent.setAction("Action.Alarm.PullBatch");
        // The list goes under "extra.useridlist", so the service gets every id in one start
        // request.
        intent.putStringArrayListExtra("extra.useridlist", usernames);

        context.startService(intent);
    }

    public static void updatePendingUsers(Context context, List<String> usernames) {
        NLog.i(TAG, "updatePendingUsers");

        Intent intent = new Intent();
        intent.setClass(context, V3UserInfoService.class);
        // No extras are attached here, so the action string alone carries the request.
        intent.setAction("Action.Alarm.PullAllPending");

        context.startService(intent);
    }

    public static void stopAlarm(Context context) {
        NLog.i(TAG, "stopUpdatePendingUsers");

        Intent intent = new Intent();
        intent.setClass(context, V3UserInfoService.class);
        // Goes to the same service as the pull requests, with only a different action.
        intent.setAction("Action.Alarm.StopAlarm");

        context.startService(intent);
    }

}
