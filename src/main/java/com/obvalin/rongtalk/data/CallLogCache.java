/*
 * Keeps an in-memory list of call log entries, one per national number, built from the system call
 * log and, while LoginState reports registration, from the CallLogContentProvider table. initCache
 * must run first. It creates a handler on a shared background looper and registers a content
 * observer on both URIs and a login broadcast receiver; each of these schedules reloadTask.
 * cacheCallLog rebuilds the list on that thread, swaps it under its lock and posts onCallLogChange
 * to observers on the main handler. The delete and clear methods write only to the providers and
 * never touch the list.
 */
package com.obvalin.rongtalk.data;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;
import android.provider.CallLog.Calls;
import android.text.TextUtils;

import com.obvalin.ngcc.utils.LoginState;
import com.obvalin.ngcc.utils.NLog;
import com.obvalin.rongtalk.App;
import com.obvalin.rongtalk.dao.CallLogComparator;
import com.obvalin.rongtalk.utils.SqlUtils;
import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.CallLogContentProvider;
import com.quavora.ucp.CallLogDao;
import com.quavora.ucp.data.CallLog;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class CallLogCache
{
    public static final String TAG = "CallLogCache";

    private static Application application;

    /**
     * Projection for system call log queries; readTelephoneCursor finds each column by name, so
     * the order here does not matter.
     */
    private static final String[] telephoneColumns = { Calls._ID,
            Calls.NUMBER, Calls.TYPE, Calls.DATE, Calls.DURATION };
    private static final String[] telephoneColumnsUpper = new String[] {
            "_id", "NUMBER", "TYPE", "DATE", "DURATION" };

    private static BroadcastReceiver loginReceiver;
    private static ContentObserver contentObserver;

    /** 记录被更新的次数，调试用 */
    private static int cacheUpdateCount = 0;

    /** 具体通话记录 */
    private static List<CallLog> callLogs = new ArrayList<CallLog>();

    /**
     * Null until initCache runs, so reload must not be called before initCache.
     */
    private static Handler handler = null;

    /**
     * A single shared instance, so removeCallbacks(reloadTask) can cancel a pending rebuild before
     * a new one is posted.
     */
    private static Runnable reloadTask = new Runnable()
    {
        @Override
        public void run()
        {
            cacheCallLog();
        }
    };

    /**
     * Added to, removed from and iterated only in runnables posted to App.mainHandler, so every
     * access happens on one thread and the list needs no lock.
     */
    private static List<CallLogObserver> observers = new LinkedList<CallLogCache.CallLogObserver>();

    /**
     * Registration is queued on the main handler and takes effect only when that message runs.
     * Registering the same observer twice adds it twice, and it is then notified twice.
     */
    public static void registerObserver(final CallLogObserver observer)
    {
        App.mainHandler().post(new Runnable()
        {

            @Override
            public void run()
            {
                observers.add(observer);
            }
        });
    }

    /**
     * Queued like registration. List.remove drops only the first occurrence of the observer.
     */
    public static void unRegisterObserver(final CallLogObserver observer)
    {
        App.mainHandler().post(new Runnable()
        {

            @Override
            public void run()
            {
                observers.remove(observer);
            }
        });
    }

    /**
     * A null application is ignored. The application field is overwritten on every call, but the
     * class-level lock and the handler null check mean the observer, the receiver and the first
     * reload are set up only once.
     */
    public static void initCache(Application application)
    {
        if (application == null)
        {
            return;
        }
        CallLogCache.application = application;
        synchronized (CallLogCache.class)
        {
            if (handler == null)
            {
                handler = new Handler(getBackgroundLooper());
                // onChange runs on the background handler. It drops any pending rebuild and posts
                // a new one 300 ms later, so changes at 0, 100 and 250 ms cause a single rebuild
                // at about 550 ms.
                contentObserver = new ContentObserver(handler) {
                    @Override
                    public void onChange(boolean selfChange)
                    {
                        handler.removeCallbacks(reloadTask);
                        handler.postDelayed(reloadTask, 300);
                    }
                };
                ContentResolver resolver = application.getContentResolver();
                resolver.registerContentObserver(Calls.CONTENT_URI, true,
                        contentObserver);
                resolver.registerContentObserver(CallLogContentProvider.CONTENT_URI,
                        true, contentObserver);
                // A login result can change LoginState.isRegistered(), which decides whether
                // provider entries are included, so it triggers the same debounced rebuild.
                IntentFilter filter = new IntentFilter("com.jalvezo.sdk.rongxin.broadcast.login_result");
                loginReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent)
                    {
                        handler.removeCallbacks(reloadTask);
                        handler.postDelayed(reloadTask, 300);
                    }
                };
                application.registerReceiver(loginReceiver, filter);
                // The first load is scheduled 500 ms after setup instead of running inline.
                handler.postDelayed(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        reload();
                    }
                }, 500);
            }
        }
    }

    /**
     * Runs on the handler thread. It cancels any debounced rebuild and posts reloadTask at once,
     * so a manual reload replaces a pending one instead of adding a second.
     */
    public static void reload()
    {
        handler.post(new Runnable()
        {
            @Override
            public void run()
            {
                handler.removeCallbacks(reloadTask);
                handler.post(reloadTask);
            }
        });
    }

    /**
     * 把通话记录放到缓存中
     */
    private static void cacheCallLog()
    {
        // Runs on the background looper thread, called only from reloadTask.
        NLog.i(TAG, "cacheCallLog");
        Map<String, CallLog> result;
        long t = System.currentTimeMillis();
        try
        {
            Map<String, CallLog> telephoneCallLogs = getTelephoneCallLogs();
            Map<String, CallLog> rcsCallLogs = null;
            // Provider entries are read only while registered; otherwise only the system log is
            // used.
            if (LoginState.isRegistered())
            {
                rcsCallLogs = getRcsCallLogs();
            }

            // When the provider map is empty, the system map is used as is and the merge is
            // skipped.
            if (rcsCallLogs != null && !rcsCallLogs.isEmpty())
            {
                result = mergeCallLog(telephoneCallLogs, rcsCallLogs);
            }
            else
            {
                result = telephoneCallLogs;
            }

            ArrayList<CallLog> list = new ArrayList<CallLog>(result.values());
            Collections.sort(list, new CallLogComparator());
            // The new list replaces the old one under the old list's lock, so getAllCallLog and
            // getLastCallFromCache see either the complete old list or the new one.
            synchronized (callLogs)
            {
                callLogs.clear();
                callLogs = list;
            }
            // If querying or merging throws, nothing below runs: the previous list stays in place,
            // observers are not notified and the counter does not change.
            notifyObservers();
            cacheUpdateCount++;
        }
        catch (Exception e)
        {
            NLog.e(TAG, e);
        }
        t = System.currentTimeMillis() - t;
        NLog.i(TAG, "cacheCallLog duration : " + t
                + "\n cacheCallLog cache size : " + callLogs.size()
                + "\n cacheCallLog count : " + cacheUpdateCount);
    }

    /**
     * 合并两种通话记录
     */
    private static Map<String, CallLog> mergeCallLog(
            Map<String, CallLog> first, Map<String, CallLog> second)
    {
        // Builds one entry per key from both maps; where a key appears in both, the entry with the
        // later date is kept.
        NLog.i(TAG, "mergeCallLog");
        long t = System.currentTimeMillis();
        Map<String, CallLog> result = new HashMap<String, CallLog>();
        Map<String, CallLog> temp;

        // The maps are swapped so that first is the larger one, or second's original map on a tie.
        // The larger map is copied with putAll and the loop runs over the smaller one.
        int size = first.size();
        if (size <= second.size())
        {
            temp = second;
            second = first;
            first = temp;
        }
        result.putAll(first);
        for (Map.Entry<String, CallLog> entry : second.entrySet())
        {
            if (result.containsKey(entry.getKey()))
            {
                CallLog log = result.get(entry.getKey());
                // On equal dates the entry already in result, which comes from the larger map, is
                // kept. Example: result has 10:00 and second has 10:05 for the same key, so the
                // 10:05 entry replaces it.
                if (log != entry.getValue() && log.getDate().before(entry.getValue().getDate()))
                {
                    result.put(entry.getKey(), entry.getValue());
                }
            }
            else
            {
                result.put(entry.getKey(), entry.getValue());
            }
        }
        t = System.currentTimeMillis() - t;
        NLog.i(TAG, "mergeCallLog duration : " + t + " log size : " + result.size());
        return result;
    }

    /**
     * 解析通话记录
     */
    private static Map<String, CallLog> getTelephoneCallLogs()
    {
        NLog.i(TAG, "getTelephoneCallLog");
        long t = System.currentTimeMillis();
        Map<String, CallLog> result = new HashMap<String, CallLog>();
        ContentResolver resolver = application.getContentResolver();
        // Rows come newest first, so the first row seen for a normalized number is its latest
        // call. Later rows for the same number are skipped by the containsKey check below.
        Cursor cursor = resolver.query(Calls.CONTENT_URI, telephoneColumns, null, null,
                "date COLLATE LOCALIZED DESC , number COLLATE LOCALIZED ASC ");
        // A null cursor leaves the map empty.
        if (cursor != null && !cursor.isClosed())
        {
            NLog.i(TAG, "cursor size is " + cursor.getCount());
            while (cursor.moveToNext())
            {
                String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
                number = NgccTextUtils.getNationalNumber(number);
                // Numbers that normalize to an empty string are dropped. Numbers with the same
                // national form share one entry.
                if (TextUtils.isEmpty(number) || result.containsKey(number))
                {
                    continue;
                }
                CallLog log = readTelephoneCursor(cursor);
                if (log != null)
                {
                    result.put(number, log);
                }
            }
            cursor.close();
        }
        t = System.currentTimeMillis() - t;
        NLog.i(TAG, "getTelephoneCallLog duration : " + t + " log size : " + result.size());
        return result;
    }

    /**
     * 解析通话记录
     */
    private static Map<String, CallLog> getRcsCallLogs()
    {
        NLog.i(TAG, "getRcsCallLog");
        long t = System.currentTimeMillis();
        Map<String, CallLog> result = new HashMap<String, CallLog>();
        ContentResolver resolver = application.getContentResolver();
        // Sorted DATE DESC so that, as with the system log, the newest row per number is the one
        // kept.
        Cursor cursor = resolver.query(CallLogContentProvider.CONTENT_URI, CallLogDao.columns, null,
                null, "DATE DESC ");
        if (cursor != null && !cursor.isClosed())
        {
            while (cursor.moveToNext())
            {
                // The number is read from position 1 of CallLogDao.columns, so that projection
                // must keep the number at that index.
                String number = cursor.getString(1);
                number = NgccTextUtils.getNationalNumber(number);
                if (TextUtils.isEmpty(number) || result.containsKey(number))
                {
                    continue;
                }
                CallLog log = CallLog.readEntity(cursor);
                if (log != null)
                {
                    result.put(number, log);
                }
            }
            cursor.close();
        }
        t = System.currentTimeMillis() - t;
        NLog.i(TAG, "getRcsCallLog duration : " + t + " log size : " + result.size());
        return result;
    }

    /**
     * 解析通话记录
     */
    public static CallLog readTelephoneCursor(Cursor cursor)
    {
        // Columns are found by name, so any cursor that holds the telephoneColumns fields works,
        // including the limited query in getLastOutgoingCallFromDB.
        Long id = cursor.getLong(cursor.getColumnIndex("_id"));
        String number = cursor.getString(cursor.getColumnIndex(Calls.NUMBER));
        Long date = cursor.getLong(cursor.getColumnIndex(Calls.DATE));
        Integer duration = cursor.getInt(cursor.getColumnIndex(Calls.DURATION));
        // The system log stores the duration in seconds; it is converted to milliseconds, so 65
        // becomes 65000.
        duration = duration * 1000;

        CallLog.Type type = null;
        Integer temp = cursor.getInt(cursor.getColumnIndex(Calls.TYPE));
        switch (temp)
        {
            case Calls.INCOMING_TYPE:
                type = CallLog.Type.in;
                break;
            case Calls.OUTGOING_TYPE:
                type = CallLog.Type.out;
                break;
            case Calls.MISSED_TYPE:
                type = CallLog.Type.missed;
                break;
            // Any other system type, such as rejected or voicemail, is shown as incoming.
            default:
                type = CallLog.Type.in;
                break;
        }
        // The system _id is negated, so system entries have negative ids and provider entries keep
        // positive ones. deleteCallLog(CallLog) uses that sign to pick the table; _id 7 becomes
        // -7. A negative duration is stored as 0.
        CallLog log = new CallLog(-1L * id, number, new Date(date), duration < 0 ? 0 : duration,
                type, 0, true, false, null);
        return log;
    }

    /**
     * Returns a copy, so callers can iterate while a rebuild swaps the list. The copy is empty
     * before the first rebuild finishes.
     */
    public static List<CallLog> getAllCallLog()
    {
        List<CallLog> result = new ArrayList<CallLog>();
        synchronized (callLogs)
        {
            result.addAll(callLogs);
        }
        return result;
    }

    /**
     * Uses the head of the cached list only if it is an outgoing call that is not multi. Otherwise
     * it queries both stores. It returns an empty string when nothing is found.
     */
    public static String getLastOutgoingCall()
    {
        String result = "";
        CallLog log = getLastCallFromCache();
        if (log != null && log.getType() == CallLog.Type.out && !log.isMulti())
        {
            result = log.getNumber();
        }
        else
        {
            log = getLastOutgoingCallFromDB();
            if (log != null)
            {
                result = log.getNumber();
            }
        }
        return result;
    }

    /**
     * Returns element 0 of the list as sorted by CallLogComparator, or null when the cache is
     * empty.
     */
    public static CallLog getLastCallFromCache()
    {
        CallLog result = null;
        synchronized (callLogs)
        {
            if (!callLogs.isEmpty())
            {
                result = callLogs.get(0);
            }
        }
        return result;
    }

    /**
     * Reads the newest outgoing system row and, only while registered, the newest outgoing
     * non-multi provider row. Each query is limited to one row, and each cursor is closed in its
     * own finally block.
     */
    public static CallLog getLastOutgoingCallFromDB()
    {
        Cursor cursor = null;
        ContentResolver resolver = application.getContentResolver();

        CallLog log1 = null;
        try
        {
            cursor = resolver.query(Calls.CONTENT_URI, telephoneColumns, Calls.TYPE + " =  "
                    + Calls.OUTGOING_TYPE, null,
                    SqlUtils.appendLimit("date COLLATE LOCALIZED DESC , number COLLATE LOCALIZED ASC ", 1));
            if (cursor != null && cursor.moveToFirst())
            {
                log1 = readTelephoneCursor(cursor);
            }
        }
        finally
        {
            if (cursor != null)
            {
                cursor.close();
            }
        }

        CallLog log2 = null;
        if (LoginState.isRegistered())
        {
            try
            {
                String where = CallLogDao.Properties.Type.columnName + " =  "
                        + CallLog.Type.out.getValue() + " AND "
                        + CallLogDao.Properties.IsMulti.columnName + " = 0 ";
                cursor = resolver.query(CallLogContentProvider.CONTENT_URI,
                        CallLogDao.columns, where, null,
                        SqlUtils.appendLimit("DATE DESC ", 1));
                if (cursor != null && cursor.moveToFirst())
                {
                    log2 = CallLog.readEntity(cursor);
                }
            }
            finally
            {
                if (cursor != null)
                {
                    cursor.close();
                }
            }
        }
        CallLog result;
        // Returns whichever entry has the later date. If the dates are equal, log2 wins because
        // after() is strict. If log1 is missing or has no date, log2 is returned even when it is
        // null.
        if (log1 != null && log1.getDate() != null)
        {
            if (log2 == null || log2.getDate() == null)
            {
                result = log1;
            }
            else if (log1.getDate().after(log2.getDate()))
            {
                result = log1;
            }
            else
            {
                result = log2;
            }
        }
        else
        {
            result = log2;
        }
        return result;
    }

    private static void notifyObservers()
    {
        // Register and unregister are also posted to the main handler, so a callback that changes
        // registration only queues that change, and the loop is never modified while it runs.
        App.mainHandler().post(new Runnable()
        {
            @Override
            public void run()
            {
                for (CallLogObserver observer : observers)
                {
                    if (observer != null)
                    {
                        observer.onCallLogChange();
                    }
                }
            }
        });
    }

    /**
     * A null or empty list returns without deleting. The system log is matched with
     * SqlUtils.queryOrForTelephone. Only while registered, the provider's NUMBER column is matched
     * against the numbers converted to international form. The count is only logged.
     */
    public static void deleteCallLog(String... numbers)
    {
        NLog.i(TAG, "deleteCallLog");
        int count = 0;
        if (numbers == null || numbers.length == 0)
        {
            NLog.d(TAG, "no call log to delete");
            return;
        }
        ContentResolver resolver = App.getContext().getContentResolver();
        String where = SqlUtils.queryOrForTelephone(numbers);
        NLog.i(TAG, "deleteCallLog where : " + where);
        count += resolver.delete(Calls.CONTENT_URI, where, null);
        if (LoginState.isRegistered())
        {
            where = SqlUtils.queryOr("NUMBER",
                    SqlUtils.convertToInternationalNumber(numbers));
            count += resolver.delete(CallLogContentProvider.CONTENT_URI, where, null);
        }
        NLog.i(TAG, "delete call log count : " + count);
    }

    /**
     * Returns -1 for a null log, otherwise the number of rows removed. A negative id deletes
     * system row -id, so -7 deletes _id 7. A positive id deletes the provider row only while
     * registered, otherwise 0. An id of 0 deletes nothing.
     */
    public static int deleteCallLog(CallLog log)
    {
        NLog.i(TAG, "deleteCallLog");
        int count = 0;
        if (log == null)
        {
            NLog.d(TAG, "deleteCallLog, but call log is null");
            return -1;
        }
        ContentResolver resolver = App.getContext().getContentResolver();
        long id = log.getId();
        NLog.i(TAG, "deleteCallLog id = " + id);
        if (id < 0)
        {
            NLog.i(TAG, "delete pstn CallLog");
            String where = Calls._ID + "=?";
            NLog.i(TAG, "deleteCallLog where : " + where);
            count += resolver.delete(Calls.CONTENT_URI, where,
                    new String[] { String.valueOf(-1L * id) });
        }
        else if (id > 0)
        {
            NLog.i(TAG, "delete rcs CallLog");
            if (LoginState.isRegistered())
            {
                String where = "_id=?";

                count += resolver.delete(CallLogContentProvider.CONTENT_URI, where,
                        new String[] { String.valueOf(id) });
            }
        }
        NLog.i(TAG, "delete call log count : " + count);
        return count;
    }

    public static void clearCallLog()
    {
        NLog.i(TAG, "clearCallLog");
        int count = 0;
        ContentResolver resolver = App.getContext().getContentResolver();
        // A null where clause deletes every row. The provider table is cleared only while
        // registered.
        count += resolver.delete(Calls.CONTENT_URI, null, null);
        if (LoginState.isRegistered())
        {
            count += resolver.delete(CallLogContentProvider.CONTENT_URI, null, null);
        }

        NLog.i(TAG, "clear call log count : " + count);
    }

    private static Looper backgroundLooper;

    /**
     * Synchronized, so concurrent first calls start only one HandlerThread, at background
     * priority. All later callers get its looper, and the thread is never quit.
     */
    private static synchronized Looper getBackgroundLooper()
    {
        if (backgroundLooper == null)
        {
            HandlerThread thread = new HandlerThread("RongTalk/BackgroundThread",
                    Process.THREAD_PRIORITY_BACKGROUND);
            thread.start();
            backgroundLooper = thread.getLooper();
        }
        return backgroundLooper;
    }

    /**
     * Called on the main thread after each successful rebuild of the cache.
     */
    public interface CallLogObserver
    {
        public void onCallLogChange();
    }
}
