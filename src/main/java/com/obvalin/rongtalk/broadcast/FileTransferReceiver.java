/*
 * Marks the shared FileTransferProgress as interrupted whenever a broadcast arrives while the
 * network type is not 2 or the login state is NO_LOGIN; the action itself is only logged.
 */
package com.obvalin.rongtalk.broadcast;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.message.FileTransferProgress;
import com.obvalin.rongtalk.utils.LoginUtil;

/**
 * 附件传输通知
 */
public class FileTransferReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        NLog.d("FileTransferReceiver", "onReceive() action:" + intent.getAction());
        // 网络类型不符或离线时，停下附件传输
        if (LoginUtil.getNetWorkType(context) != 2 || LoginState.getOnlineState() == LoginState.NO_LOGIN) {
            // This receiver only ever sets the flag and never clears it.
            FileTransferProgress.getInstance().setIsInterrupt(true);
        }
    }
}
