/*
 * Keeps recent JSON log entries in memory, up to a fixed character budget, and sends them in
 * batches through ACRA. One lazily created instance owns a Timer. One task checks the buffer every
 * five minutes and sends when it is more than 80% full. Another checks every hour and sends when
 * it is more than 10% full. New entries evict the oldest ones once the budget would be exceeded,
 * and each send drains the whole queue.
 */
package com.obvalin.ngcc.utils;

import android.util.Log;

import java.util.ArrayDeque;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;

import org.acra.ACRA;
import org.json.JSONArray;
import org.json.JSONObject;

public class LogCache {

    private static LogCache sInstance;
    private static final String LOG_TAG = "logs";
    private static final long SAVE_LOG_PERIOD = 5*60*1000;
    private static final long FLUSH_LOG_PERIOD = 60*60*1000;
    /**
     * Budget of 524288, counted in characters of each entry's toString output, not in bytes.
     */
    private final int SIZE_LIMIT = 512*1024;

    private WriteLogsTask mWriteLogsTask;
    private FlushLogsTask mFlushLogsTask;
    private Timer mTimer;
    private int mCurrentSize = 0;
    private Queue<JSONObject> mJsons = new ArrayDeque<>();

    /**
     * Creating the instance starts both periodic tasks, each first running one period after
     * creation.
     */
    private LogCache() {
        mTimer = new Timer();
        mCurrentSize = 0;
        mWriteLogsTask = new WriteLogsTask();
        mFlushLogsTask = new FlushLogsTask();
        mTimer.schedule(mWriteLogsTask, SAVE_LOG_PERIOD, SAVE_LOG_PERIOD);
        mTimer.schedule(mFlushLogsTask, FLUSH_LOG_PERIOD, FLUSH_LOG_PERIOD);
    }

    /**
     * Double-checked creation under the class lock, so concurrent first calls still build only one
     * instance and one Timer.
     */
    public static void init() {
        if (sInstance == null) {
            synchronized (LogCache.class) {
                if (sInstance == null) {
                    sInstance = new LogCache();
                }
            }
        }
    }

    static public LogCache instance() {
        if (sInstance == null) {
            init();
        }
        return sInstance;
    }

    public void handleLog(JSONObject jsonObject) {
        int size = jsonObject.toString().length();
        // An entry over the whole budget is dropped instead of clearing the queue to make room for
        // it.
        if (size > SIZE_LIMIT) {
            Log.e("debug","the log is too large to save");
            return;
        }
        synchronized (LogCache.class) {
            // Evicts from the head, oldest first. For example, with 500000 characters queued and a
            // 30000-character entry arriving, old entries are removed until at most 494288 remain.
            while (mCurrentSize + size > SIZE_LIMIT) {
                JSONObject json = mJsons.poll();
                int s = json.toString().length();
                mCurrentSize -= s;
            }
            mJsons.add(jsonObject);
            mCurrentSize += size;
        }
    }

    private void saveLogs() {
        Log.i("test", "saveLogs");
        JSONArray array = new JSONArray();
        JSONObject[] jsons;
        // Snapshot and reset under the same lock that handleLog uses, so entries added during
        // sending go into the emptied queue.
        synchronized (LogCache.class) {
            jsons = new JSONObject[mJsons.size()];
            mJsons.toArray(jsons);
            mJsons.clear();
            mCurrentSize = 0;
        }
        for (JSONObject json : jsons) {
            array.put(json);
        }
        String testData = array.toString();
        // Batches shorter than 100 characters are not sent, but the queue has already been
        // emptied, so those entries are discarded.
        if (testData.length() >= 100) {
            ACRA.getErrorReporter().putCustomData(LOG_TAG, array.toString());
            ACRA.getErrorReporter().handleException(new Throwable());
            // Removed right after reporting so later ACRA reports do not carry this batch.
            ACRA.getErrorReporter().removeCustomData(LOG_TAG);
        }
    }

    class WriteLogsTask extends TimerTask {
        @Override
        public void run() {
            if (mCurrentSize > 0.8*SIZE_LIMIT) {
                saveLogs();
            }
        }
    }

    class FlushLogsTask extends TimerTask {
        @Override
        public void run() {
            if (mCurrentSize > (1.0/10)*SIZE_LIMIT) {
                saveLogs();
            }
        }
    }
}
