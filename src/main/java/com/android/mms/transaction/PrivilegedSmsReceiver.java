package com.android.mms.transaction;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.text.TextUtils;

/**
 * Handles SMS broadcasts with privilege and then aborts the broadcast, so lower-priority receivers
 * of the ordered broadcast do not get it.
 */
public class PrivilegedSmsReceiver extends SmsReceiver
{

    /*
     * (non-Javadoc)
     * 
     * @see com.android.mms.transaction.SmsReceiver#onReceive(android.content.Context,
     * android.content.Intent)
     */
    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (TextUtils.equals(intent.getAction(), "android.provider.Telephony.SMS_RECEIVED"))
        {
            // From API 19 on SMS_RECEIVED is ignored; before that it is handled as a delivery
            if (Build.VERSION.SDK_INT >= 19)
            {
                return;
            }
            else
            {
                // The action is renamed so that onReceiveWithPrivilege treats the message as a
                // delivery.
                intent.setAction("android.provider.Telephony.SMS_DELIVER");
            }
        }
        onReceiveWithPrivilege(context, intent, true);
        // Runs for every action except SMS_RECEIVED on API 19 and later, which returns early
        // above.
        abortBroadcast();
    }
}
