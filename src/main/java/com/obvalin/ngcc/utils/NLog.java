/*
 * Wraps android.util.Log with level-named static methods that drop any call whose tag or message
 * is null and send the rest to the platform log. When Configuration.PERSISTENT_LEVEL is at or
 * below the call's rank, the entry also goes to persistLog; the throwable form instead sends a
 * JSON record to LogCache. Separately, calls from i, w and both e forms whose tag is exactly
 * "sip.tx" are timestamped and handed to a SIP log cache.
 */
package com.obvalin.ngcc.utils;

import android.util.Log;

import com.obvalin.ngcc.Configuration;

import org.json.JSONObject;

public class NLog {
    public static final String TIME = "time";
    public static final String LEVEL = "level";
    public static final String TAG = "tag";
    public static final String MESSAGE = "content";
    public static final String EXCEPTION_TRACE = "execption";

    public enum LogLevel {
        verbose(1), // 详细，所有
        debug(2), // 调试
        info(3), // 消息
        warnning(4), // 告警
        error(5); // 错误

        private final int value;

        LogLevel(int level) {
            value = level;
        }

        public int getValue() {
            return value;
        }

        /**
         * Maps a rank back to its level. Any value outside 1 to 5, such as 0 or 6, matches no case
         * and yields null, so callers must check the result.
         */
        public static LogLevel valueOf(int value) {
            LogLevel level = null;
            switch (value) {
            case 1:
                level = verbose;
                break;
            case 2:
                level = debug;
                break;
            case 3:
                level = info;
                break;
            case 4:
                level = warnning;
                break;
            case 5:
                level = error;
                break;
            }

            return level;
        }
    }

    public static void i(String tag, String message) {
        if (tag != null && message != null) {
            Log.i(tag, message);
            // Example: with PERSISTENT_LEVEL 3, info (3), warnning (4) and error (5) pass this
            // check, while debug (2) and verbose (1) reach only the platform log.
            if (Configuration.PERSISTENT_LEVEL <= LogLevel.info.getValue()) {
                persistLog(tag, LogLevel.info, message);
            }
            writeSipTx(tag, message);
        }
    }

    private static void writeSipTx(String tag, String message) {
        // Only the exact tag "sip.tx" is forwarded. The record carries just the current time in
        // milliseconds and the message, with no tag or level.
        if (tag != null && message != null && tag.equals("sip.tx")) {
            JSONObject json = new JSONObject();
            try {
                json.put(TIME, System.currentTimeMillis());
                json.put(MESSAGE, message);

                com.obvalin.rongtalk.utils.SIPLogCache.instance().handleLog(json);
            } catch (Exception e) {
                // Failures go straight to the platform log rather than through NLog, so they
                // cannot re-enter this method.
                Log.e(tag, message, e);
            }
        }
    }

    public static void d(String tag, String message) {
        if (tag != null && message != null) {
            Log.d(tag, message);
            if (Configuration.PERSISTENT_LEVEL <= LogLevel.debug.getValue()) {
                persistLog(tag, LogLevel.debug, message);
            }
        }
    }

    public static void e(String tag, String message) {
        if (tag != null && message != null) {
            Log.e(tag, message);
            if (Configuration.PERSISTENT_LEVEL <= LogLevel.error.getValue()) {
                persistLog(tag, LogLevel.error, message);
            }
            writeSipTx(tag, message);
        }
    }

    public static void e(String tag, String message, Throwable exception) {
        // A null throwable drops the whole call, even from the platform log.
        if (tag != null && message != null && exception != null) {
            Log.e(tag, message, exception);
            if (Configuration.PERSISTENT_LEVEL <= LogLevel.error.getValue()) {
                // The trace text is the throwable's toString followed by each of its own frames on
                // a new tab-indented line. Frames of its causes are not included.
                StringBuilder stack = new StringBuilder();
                stack.append(exception.toString());
                StackTraceElement[] trace = exception.getStackTrace();
                for (int i = 0; i < trace.length; i++) {
                    stack.append("\n\t");
                    stack.append(trace[i].toString());
                }

                JSONObject json = new JSONObject();
                try {
                    json.put(TAG, tag);
                    json.put(TIME, System.currentTimeMillis());
                    json.put(LEVEL, LogLevel.error.toString());
                    json.put(MESSAGE, message);
                    json.put(EXCEPTION_TRACE, stack.toString());

                    // Unlike the other levels, this form skips persistLog and hands LogCache the
                    // full record, including the tag and level name.
                    LogCache.instance().handleLog(json);
                } catch (Exception e) {
                    Log.e(tag, message, e);
                }
            }
            writeSipTx(tag, message);
        }
    }

    public static void e(String tag, Throwable exception) {
        if (tag != null && exception != null) {
            // Passes an empty message, so the stored content is empty, and for tag "sip.tx" an
            // empty message also goes to the SIP cache.
            e(tag, "", exception);
        }
    }

    public static void v(String tag, String message) {
        if (tag != null && message != null) {
            Log.v(tag, message);
            if (Configuration.PERSISTENT_LEVEL <= LogLevel.verbose.getValue()) {
                persistLog(tag, LogLevel.verbose, message);
            }
        }
    }

    public static void w(String tag, String message) {
        if (tag != null && message != null) {
            Log.w(tag, message);
            if (Configuration.PERSISTENT_LEVEL <= LogLevel.warnning.getValue()) {
                persistLog(tag, LogLevel.warnning, message);
            }
            writeSipTx(tag, message);
        }
    }

    private static void persistLog(String tag, LogLevel level, String message) {
    }
}
