/*
 * Reads the SDK's fixed extras from a received intent: the result, the session and the owner.
 */
package com.obvalin.sdk;

import android.content.Intent;
import android.os.Parcelable;

import com.obvalin.sdk.result.ActionResult;

/**
 * 读取SDK广播（或PendingIntent）中的内容：结果、会话和所属用户
 */
public class BroadcastActions {

    /**
     * 调用的结果，见ActionCallback
     */
    @SuppressWarnings("unchecked")
    public static <T extends ActionResult> T getResult(Intent intent) {
        // The cast is unchecked, so a wrong T fails with ClassCastException at the caller's
        // assignment rather than here. A missing extra gives null.
        return (T) intent.getParcelableExtra("result");
    }

    /**
     * SDK推送的会话，见ListenerProvider
     */
    @SuppressWarnings("unchecked")
    public static <T extends Parcelable> T getSession(Intent intent) {
        return (T) intent.getParcelableExtra("session");
    }

    /**
     * 结果或会话所属的用户，V3用户带"_v3"后缀
     */
    public static String getOwner(Intent intent) {
        return intent.getStringExtra("owner");
    }
}
