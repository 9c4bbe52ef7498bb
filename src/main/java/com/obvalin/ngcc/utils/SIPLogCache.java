/*
 * Lazily creates one shared instance that turns JSON log records into CrashLog rows, stored
 * through the UcpDB DAO session.
 */
package com.obvalin.ngcc.utils;

import com.obvalin.ngcc.logic.service.App;
import com.quavora.ucp.CrashLog;
import com.quavora.ucp.UcpDB;

import java.util.Date;

import org.json.JSONObject;

public class SIPLogCache {

    private static final String TAG = "SIPLogCache";

    // 系统运行日志记录是一个单例
    private static SIPLogCache sInstance;

    public static void init() {
        if (sInstance == null) {
            synchronized (SIPLogCache.class) {
                if (sInstance == null) {
                    sInstance = new SIPLogCache();
                }
            }
        }
    }

    public static SIPLogCache instance() {
        if (sInstance == null) {
            init();
        }

        return sInstance;
    }

    private SIPLogCache() {
    }

    /**
     * 处理新的日志数据对象
     */
    public void handleLog(JSONObject json) {
        CrashLog log = new CrashLog();
        try {
            // TIME must hold epoch milliseconds and MESSAGE must hold a String. A missing key, a
            // non-numeric time or another type throws here, and the record is dropped.
            log.setDate(new Date(Long.parseLong(json.get(NLog.TIME).toString())));
            log.setLog((String) json.get(NLog.MESSAGE));
            UcpDB.getDaoSession(App.getContext()).getCrashLogDao().insert(log);
        } catch (Exception e) {
            // The tag is not "sip.tx", so this error is not routed back into a SIP cache.
            NLog.e(TAG, e);
        }
    }
}
