/*
 * Lazily created singleton that writes and reads log entries in the UcpDB crash-log table.
 * handleLog turns a JSON object with "time", in epoch milliseconds, and "content" into a CrashLog
 * row and inserts it. getLogs returns the newest 300 rows. The instance keeps no fields of its
 * own, so both methods act only on the database.
 */
package com.obvalin.rongtalk.utils;

import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.quavora.ucp.CrashLog;
import com.quavora.ucp.UcpDB;

import java.util.Date;
import java.util.List;

import org.json.JSONObject;

public class SIPLogCache
{
    private static SIPLogCache sInstance = null;

    private SIPLogCache()
    {

    }

    public static void init()
    {
        if (sInstance == null)
        {
            synchronized (SIPLogCache.class)
            {
                if (sInstance == null)
                {
                    sInstance = new SIPLogCache();
                }
            }
        }
    }

    public static SIPLogCache instance()
    {
        // instance() creates the object on first use, so callers need not call init beforehand.
        if (sInstance == null)
        {
            init();
        }
        return sInstance;
    }


    public void handleLog(JSONObject result)
    {
        CrashLog log = new CrashLog();
        try
        {
            // A missing key, a non-numeric time, non-String content or a database error is caught
            // and logged, and no row is inserted.
            log.setDate(new Date(Long.parseLong(result.get("time").toString())));
            log.setLog((String) result.get("content"));
            UcpDB.getDaoSession(App.getApplication()).getCrashLogDao().insert(log);
        }
        catch (Exception e)
        {
            NLog.e("SIPLogCache", e);
        }
    }

    public List<CrashLog> getLogs()
    {
        NLog.d("SIPLogCache", "getLogs");
        // Sorted newest first by _id and capped at 300 rows.
        return UcpDB.getDaoSession(App.getApplication()).getCrashLogDao().queryRaw("order by _id desc limit 300");

    }
}
