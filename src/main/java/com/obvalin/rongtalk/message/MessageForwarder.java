/*
 * Collects chat messages picked for forwarding, then sends a copy of each one, for each chosen
 * number, through RcsMessageSender. pendingForwardMessage fills the list, forwardAllPendingMessage
 * empties it and sends, and clearPendingForwardMessage drops it unsent. The list is the only state
 * and has no synchronization.
 */
package com.obvalin.rongtalk.message;

import android.content.Context;

import com.android.mms.transaction.DoubleSimHelper;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.ui.widget.ChooseResult;
import com.obvalin.sdk.enums.ChatType;
import com.quavora.ucp.data.ChatInfo;

import java.util.ArrayList;
import java.util.List;

/**
 * Holds the messages picked for forwarding until the recipients are chosen, then sends a copy of
 * each to each chosen number as a new outgoing one-to-one message. The message type (V3 IM, RCS,
 * SMS fallback) follows the login state and what the chooser found out about the first number.
 */
public class MessageForwarder {
    private static final String TAG = "MessageForwarder";

    /**
     * Keeps the order in which messages were picked; a message added twice is sent twice.
     */
    private final List<ChatInfoWrapper> pending = new ArrayList<ChatInfoWrapper>();

    public void pendingForwardMessage(ChatInfoWrapper wrapper) {
        // Wrappers without a ChatInfo are refused here, so the send loop can call getChatInfo
        // without a check.
        if (wrapper != null && wrapper.getChatInfo() != null) {
            pending.add(wrapper);
        }
    }

    public void clearPendingForwardMessage() {
        pending.clear();
    }

    public int pendingSize() {
        return pending.size();
    }

    public void forwardAllPendingMessage(Context context, ChooseResult result) {
        forwardAllPendingMessage(context, result, null);
    }

    /**
     * Messages that can't be forwarded (MessageUtil.isForwardable) are left out. The pending list
     * is emptied. simHelper is the phone's SIM state when the chooser was opened, null when it was
     * not asked for; the copies go out as RCS messages either way.
     */
    public void forwardAllPendingMessage(Context context, ChooseResult result, DoubleSimHelper simHelper) {
        // Without numbers nothing is sent and the pending list is kept.
        if (result == null || result.getNumbers() == null) {
            return;
        }
        // The list is copied and cleared before any send, so it is empty afterwards even if a send
        // throws.
        List<ChatInfoWrapper> messages = new ArrayList<ChatInfoWrapper>(pending);
        pending.clear();
        // Numbers form the outer loop and messages the inner one: 2 numbers and 3 messages give 6
        // sends, and each number gets the messages in the order they were picked.
        for (String number : result.getNumbers()) {
            for (ChatInfoWrapper wrapper : messages) {
                // The check runs for every number, so a message that can't be forwarded is logged
                // once per number.
                int reason = MessageUtil.isForwardable(wrapper);
                if (reason != MessageUtil.FORWARDABLE) {
                    NLog.i(TAG, "not forwardable, reason " + reason);
                    continue;
                }
                ChatInfo info = MessageUtil.copyMessage(wrapper.getChatInfo());
                // The copy drops the source's ids, burn flag and extensions and becomes a
                // one-to-one message from the logged-in number to this number, with a delivery
                // report requested.
                info.setId(null);
                info.setImdnId(null);
                info.setMsgFrom(LoginState.getNumber());
                info.setMsgTo(number);
                info.setChatType(ChatType.SINGLE);
                info.setIsBurn(false);
                info.setIsNeedReport(true);
                info.setExtensions(null);
                MessageUtil.updateChatInfoByLoginStatus(info, result.isV3User(), result.getOppositeStatusV3(),
                        result.getOppositeStatus());
                RcsMessageSender sender = RcsMessageSender.getMessageSender(context, info);
                // A message type that has no sender is skipped without a log entry.
                if (sender != null) {
                    sender.sendMessage(-1, App.asyncHandler());
                }
            }
        }
    }
}
