/*
 * Forwards system broadcasts about messages, files, reports and groups to MessageService. For each
 * recognized action, the same intent, keeping its action and extras, is given MessageService as
 * its explicit target class and started as a service. Every branch does the same forwarding, so
 * the action only decides whether the intent is forwarded at all. Actions not listed are dropped
 * without any work.
 */
package com.obvalin.rongtalk.message;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obvalin.ngcc.utils.NLog;

/**
 * 应用级接受器，主要接受服务抛出的广播
 *
 */
public class MessageAndGroupReceiver extends BroadcastReceiver {
    public static final String TAG = "MessageAndGroupReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        NLog.d(TAG, "receive broadcast and action = " + intent.getAction());
        // The action is read once and compared against each known string; a null action matches
        // none and is dropped.
        String action = intent.getAction();
        // equals is called on the literal, so a null action cannot throw here.
        if ("com.jalvezo.sdk.rongxin.broadcast.message_text_session".equals(action)) {
            // 会话收到新消息
            intent.setClass(context, MessageService.class);
            // Redirecting the received intent itself lets MessageService read the broadcast's
            // action to tell the message types apart.
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_session".equals(action)) {
            // 文件收到新消息
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_fetch_result".equals(action)) {
            // fetch message 同步控制指令发送结果
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_send_result".equals(action)) {
            // 接到后台service发过来的发送结果
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_file_progress_session"
                .equals(action)) {
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_report_session".equals(action)) {
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.group_info_session".equals(action)) {
            // 接到群组信息更新后台service发过来的，包括创建提交、新建消息到来等
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.obvalin.ACTION_UPDATE_NEW_MESSAGE_INDICATOR".equals(action)) {
            // 刷新未读会话提示
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.obvalin.ACTION_NEW_GROUP_MENTION_MESSAGE_INDICATOR"
                .equals(action)) {
            // 群组消息中有@自己的消息
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.obvalin.ACTION_UPDATE_SEND_FAILED".equals(action)) {
            // 消息发送失败
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.obvalin.ACTION_UPDATE_DOWNLOAD_FAILED".equals(action)) {
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_cloudfile_session".equals(action)) {
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_vemoticon_session".equals(action)) {
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.group_op_result".equals(action)) {
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        } else if ("com.jalvezo.sdk.rongxin.broadcast.message_public_session".equals(action)) {
            intent.setClass(context, MessageService.class);
            startService(context, intent);
        }
    }

    /**
     * Kept as a separate public method so every branch starts the service through one place.
     */
    public void startService(Context context, Intent intent) {
        context.startService(intent);
    }

}
