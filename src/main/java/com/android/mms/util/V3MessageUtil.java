/*
 * Stores, per user, a JSON list of pending ChatInfo records in shared preferences, plus a separate
 * JSON list of keys of the form v3_pendingchatinfos_<userId> naming the users that have pending
 * records. savePendingChatInfo loads the user's list, registers the user's key when that list was
 * empty, appends the record and writes the list back. removePendingChatInfo deletes the user's
 * list and then the user's key. Every operation rereads and rewrites the whole JSON string through
 * SharedPreferencesUtil.
 */
package com.android.mms.util;

import android.content.Context;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.ngcc.utils.SharedPreferencesUtil;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.quavora.ucp.data.ChatInfo;

import java.util.ArrayList;
import java.util.List;

public class V3MessageUtil {
    private static final String logTag = V3MessageUtil.class.getSimpleName();
    
    
    
    /**
     * 获取待消息ID和发送状态的ChatInfo
     */
    public static List<ChatInfo> getPendingChatInfo(Context context, String userId) {
        String spData = SharedPreferencesUtil.getV3PendingChatinfos(context, userId);
        NLog.i(logTag, "spData is " + spData);
        List<ChatInfo> chatInfoList = new ArrayList<ChatInfo>();
        try {
            // An empty stored value, or one Gson cannot parse, leaves the empty list, so callers
            // always get a list they can add to.
            if (!TextUtils.isEmpty(spData)) {
                Gson gson = new Gson();
                chatInfoList = gson.fromJson(spData, new TypeToken<List<ChatInfo>>() {
                }.getType());
            }
        } catch (Exception e) {
            NLog.e(logTag, "getPendingChatInfo failed : " + e.toString());
        }
        return chatInfoList;
    }
    
    /**
     * 获取待消息ID和发送状态的ChatInfo列表
     */
    public static List<String> getPendingChatInfoUserIdLst(Context context, boolean keepPrefix) {
        String spData = SharedPreferencesUtil.getV3PendingchatinfosUserlist(context);
        NLog.i(logTag, "spData is " + spData);
        List<String> chatInfoUserList = new ArrayList<String>();
        try {
            if (!TextUtils.isEmpty(spData)) {
                Gson gson = new Gson();
                chatInfoUserList = gson.fromJson(spData, new TypeToken<List<String>>() {
                }.getType());
            }
        } catch (Exception e) {
            NLog.e(logTag, "getPendingChatInfoUserIdLst failed : " + e.toString());
        }
        // Without the prefix, each entry loses every "v3_pendingchatinfos_", so
        // "v3_pendingchatinfos_42" becomes "42".
        if (!keepPrefix) {
            List<String> newChatInfoUserList = new ArrayList<String>();
            for (String str : chatInfoUserList) {
                newChatInfoUserList.add(str.replace("v3_pendingchatinfos_", ""));
            }
            return newChatInfoUserList;
        } else {
            return chatInfoUserList;
        }
    }
    
    /**
     * 保存待消息ID和发送状态的ChatInfo
     */
    public static void savePendingChatInfo (Context context, String userId, ChatInfo chatInfo) {
        List<ChatInfo> chatInfoList = getPendingChatInfo(context, userId);
        //update chatinfo user list
        if (chatInfoList.size() == 0) {
            savePendingChatInfoUserIdLst(context, userId);
        }
        chatInfoList.add(chatInfo);
        Gson gson = new Gson();
        String jsonStr = gson.toJson(chatInfoList);
        NLog.i(logTag, "savePendingChatInfo jsonStr is " + jsonStr);
        SharedPreferencesUtil.saveV3PendingChatinfos(context, userId, jsonStr);
    }
    
    /**
     * 保存待消息ID和发送状态的ChatInfo列表
     */
    public static void savePendingChatInfoUserIdLst(Context context, String userId) {
        List<String> userIdLst = getPendingChatInfoUserIdLst(context, true);
        String spKey = "v3_pendingchatinfos" + "_"+ userId;
        // Skips the write when the key is already present, so each user key is stored at most
        // once.
        if (userIdLst.size() != 0 && userIdLst.contains(spKey)) {
            NLog.i(logTag, "savePendingChatInfoUserIdLst userId already exist");
        } else {
            userIdLst.add(spKey);
            Gson gson = new Gson();
            String jsonStr = gson.toJson(userIdLst);
            NLog.i(logTag, "savePendingChatInfoUserIdLst jsonStr is " + jsonStr);
            SharedPreferencesUtil.saveV3PendingChatinfosUserlist(context, jsonStr);
        }
    }
    
    /**
     * 移除待消息ID和发送状态的ChatInfo列表
     */
    public static void removePendingChatInfoUserIdLst(Context context, String userId) {
        List<String> userIdLst = getPendingChatInfoUserIdLst(context, true);
        String spKey = "v3_pendingchatinfos" + "_"+ userId;
        // Compares whole key strings; when the key is absent nothing is written.
        if (userIdLst.contains(spKey)) {
            userIdLst.remove(spKey);
            Gson gson = new Gson();
            String jsonStr = gson.toJson(userIdLst);
            NLog.i(logTag, "savePendingChatInfoUserIdLst jsonStr is " + jsonStr);
            SharedPreferencesUtil.saveV3PendingChatinfosUserlist(context, jsonStr);
        } else {
            NLog.i(logTag, "savePendingChatInfoUserIdLst userId not exist");
        }
    }
    
    /**
     * 移除待消息ID和发送状态的ChatInfo
     */
    public static void removePendingChatInfo(Context context, String userId) {
        // The user's record list is deleted first, then their key is dropped from the key list.
        SharedPreferencesUtil.removeV3PendingChatinfos(context, userId);
        removePendingChatInfoUserIdLst(context, userId);
    }
    
}
