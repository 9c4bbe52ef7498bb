/*
 * Receives broadcasts that deliver user-info lookup results and files any chat messages that were
 * waiting on those users. On a successful result, each returned user's pending ChatInfo records
 * are fetched and given the resolved username. Each record is then inserted into the message
 * store, a delivered report is sent, and the new-message notification fires unless the sender is
 * blacklisted. The user's pending records are then cleared, and the retry alarm stops once no
 * pending users remain. A second action forwards the pending-retry alarm broadcast to
 * V3UserInfoService.
 */
package com.android.mms.transaction;

import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;

import com.android.mms.util.UserInfoHelper;
import com.android.mms.util.V3MessageUtil;
import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.sdk.BroadcastActions;
import com.obvalin.sdk.args.ReportMessageArg;
import com.obvalin.sdk.dapi.RCSMessageManager;
import com.obvalin.sdk.enums.ChatType;
import com.obvalin.sdk.enums.DirectedType;
import com.obvalin.sdk.enums.ReportType;
import com.obvalin.sdk.result.v3.UserInfo;
import com.obvalin.sdk.result.v3.UserInfoResult;
import com.quavora.ucp.data.BlackNumberCache;
import com.quavora.ucp.data.ChatInfo;
import com.quavora.ucp.data.MessageHelper;
import com.quavora.ucp.data.MessageType;

import java.util.List;

public class V3MessageReceiver extends BroadcastReceiver {
    public static String TAG = V3MessageReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        NLog.d(TAG, "V3MessageReceiver.onReceive() action: " + intent.getAction() + ", extra:" + intent.getExtras() + ", intent: " + intent.toString());
        if ("com.obvalin.sdk.v3.rongxin.broadcast.userinfo_result".equals(intent.getAction())) {
            handleUserInfoResult(context, intent); 
        } else if (V3UserInfoService.CHECK_PULL_BATCH_PENDING_ACTION.equals(intent.getAction())) {
            // The same intent is forwarded with its action unchanged, so the service's handler
            // dispatches it as the pending-batch pull.
            intent.setClass(context, V3UserInfoService.class);
            context.startService(intent);
        }
    }
    
    private void handleUserInfoResult(Context context, Intent intent) {
        UserInfoResult result = (UserInfoResult) BroadcastActions.getResult(intent);
        
        NLog.d(TAG, "result.errorCode is " + result.errorCode);
        
        // Only error code 200 is processed; any other code is just logged, and the pending records
        // stay in place for a later retry.
        if (result.errorCode == 200) {
            UserInfo[] userInfos = result.userInfos;
            if (userInfos != null) {
                NLog.i(TAG, "userInfos.size is " + userInfos.length);
                
                for (UserInfo userInfo : userInfos) {
                    // The id is passed as a string because pending records are keyed by its string
                    // form; the same key is used when clearing them below.
                    List<ChatInfo> chatInfos = V3MessageUtil.getPendingChatInfo(context, String.valueOf(userInfo.userId));
                    NLog.i(TAG, "userInfo.userId is " + userInfo.userId);
                    NLog.i(TAG, "chatInfos is " + chatInfos);
                    
                    for(ChatInfo chatInfo : chatInfos) {
                        // Records that are null or have an empty sender are skipped, but they are
                        // still removed with the rest of this user's records.
                        if(chatInfo != null && !TextUtils.isEmpty(chatInfo.getMsgFrom())){
                            NLog.i(TAG, " chatInfo == " + chatInfo.toString());
                            NLog.i(TAG, " chatInfo.getMsgFrom() == " + chatInfo.getMsgFrom());
                            // The report goes to the sender's V3 user id, read before it is replaced.
                            String reportTo = chatInfo.getMsgFrom();
        		        	// The resolved user is either the sender or the other party, so
        		        	// whichever side matches the numeric id gets the username. For
        		        	// example, with msgFrom "1001" and userId 1001, msgFrom becomes the
        		        	// username and msgTo is left alone.
        		        	if (chatInfo.getMsgFrom().equals(String.valueOf(userInfo.userId))) {
        		        		chatInfo.setMsgFrom(userInfo.username);
        		        	} else {
        		        		chatInfo.setMsgTo(userInfo.username);
        		        	}
        		        	Uri messageUri = MessageHelper.insertMessage(context.getContentResolver(), chatInfo);
        		        	// For V3IP messages the owner is mapped through LoginState.getOwnerV3
        		        	// before reporting; other message types report under their stored
        		        	// owner.
        		        	sendDeliveredReport((chatInfo.getMessageType() == MessageType.V3IP) 
        		        			? LoginState.getOwnerV3(chatInfo.getOwner()) 
        		        			: chatInfo.getOwner(), reportTo, chatInfo.getImdnId(), DirectedType.fromInt(0));
                            
        		            // A null insert result yields -1 as the message id, which is still
        		            // passed on to the notification call.
        		            long sid = messageUri == null ? -1 : ContentUris.parseId(messageUri);                    
        		            long tid = NotificationHelper.getRcsThreadId(context, messageUri);
                            
        		            if (!isBlacklisted(chatInfo)) {
                                    NotificationHelper.sendNewRcsMessageIndicator(context, tid, sid, false);
        		            }
        		        }
                        
                    }
                    // Clearing happens after every record for this user has been inserted, so the
                    // same records are not processed twice on the next result.
                    V3MessageUtil.removePendingChatInfo(context, String.valueOf(userInfo.userId));
                }
                // The alarm is stopped only when the pending store holds no user ids at all, not
                // just when this result's users are done.
                int count = V3MessageUtil.getPendingChatInfoUserIdLst(context, false).size();
                if (count == 0) {
                    UserInfoHelper.stopAlarm(context);
                }
            }
        } else {
            NLog.i(TAG, "UserInfoResult result.errorCode == " + result.errorCode);
        }
    }
    
    /**
     * Only single chats are checked against the black-number cache; every other chat type counts
     * as not blacklisted.
     */
    private boolean isBlacklisted(ChatInfo chatInfo) {
        if (chatInfo != null && (chatInfo.getChatType() == ChatType.SINGLE)) {
            if (BlackNumberCache.isBlackNumber(chatInfo.getMsgFrom())) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Any Throwable from the SDK is logged and swallowed, so one failed report does not stop the
     * loop over the remaining records.
     */
    private void sendDeliveredReport(String owner, String reportTo, String imdnId, DirectedType directedTo) {
        try {
            RCSMessageManager.sendReportMessage(owner, new ReportMessageArg(reportTo, imdnId, ReportType.DELIVERED, directedTo), null);
        } catch (Throwable e) {
            NLog.e(TAG, e);
        }
    }

}
