/*
 * Keeps an in-memory map from integer user id to UserInfo, filled from the user-info content
 * provider and refreshed as the provider changes. initCache creates a handler on a background
 * looper, registers a ContentObserver on it and queues a full load. Each later change either
 * debounces a full reload, removes deleted ids, or re-reads the changed rows. Every read and write
 * of the map holds its monitor, while observer registration and notification are posted to the
 * main looper. disableCache removes the observer and empties the map; initCache must run before
 * reload.
 */
package com.obvalin.ngcc.utils;

import android.app.Application;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.UserInfoContentProvider;
import com.quavora.ucp.UserInfoDao;
import com.quavora.ucp.data.UCPUtils;
import com.quavora.ucp.data.UserInfo;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class UserInfoCache
{
    /**
     * Id passed to observers when the whole cache changed rather than a single user.
     */
    public static final String ALL_USER_ID = "all_user_id";
    private static final boolean PRINT_LOG = false;
    private static final String TAG = UserInfoCache.class.getSimpleName();
    private static int sCacheCounter = 0;
    private static Application sApp = null;
    private static Map<Integer, UserInfo> sCache = new HashMap<Integer, UserInfo>();
    /**
     * Besides posting to the main thread, this handler's monitor guards sLoadHandler and
     * sDatabaseObserver during setup and teardown.
     */
    private static Handler sMainThreadHandler = new Handler(Looper.getMainLooper());
    /**
     * Null until initCache runs and again after disableCache; reload dereferences it without a
     * check.
     */
    private static Handler sLoadHandler = null;
    private static ContentObserver sDatabaseObserver = null;
    /**
     * Checked under the sCache lock before each write, so a load that is running when the cache is
     * disabled leaves the map empty.
     */
    private static volatile boolean isCacheEnabled = true;
    /**
     * A single shared runnable, so calling removeCallbacks before posting collapses repeated
     * reload requests into one pending load.
     */
    private static Runnable sLoadRunnable = new Runnable()
    {
        @Override
        public void run()
        {
            cacheAllUserInfos();
        }
    };
    /**
     * Only touched inside runnables on the main looper, which keeps this unsynchronized list
     * consistent across threads.
     */
    private static List<UserInfoObserver> sObservers = new LinkedList<UserInfoObserver>();

    public interface UserInfoObserver
    {
        void onUserInfoChanged(String userId);
    }

    /**
     * The add is posted, so an observer misses notifications queued before the add runs. The same
     * observer registered twice is called twice.
     */
    public static void registerObserver(final UserInfoObserver observer)
    {
        sMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                sObservers.add(observer);
            }
        });
    }

    /**
     * The removal is also posted, so an observer can still get a callback that was queued before
     * it was removed.
     */
    public static void unregisterObserver(final UserInfoObserver observer)
    {
        sMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                sObservers.remove(observer);
            }
        });

    }

    public static void disableCache(Context context)
    {
        synchronized (sMainThreadHandler)
        {
            if (null != sLoadHandler)
            {
                final Handler loadHandler = sLoadHandler;
                // The removal of pending loads is posted to the load thread, so it runs after any
                // work already queued there.
                loadHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        loadHandler.removeCallbacks(sLoadRunnable);
                    }
                });
                // Unregisters through the given context's resolver, while registration used the
                // Application's resolver.
                context.getContentResolver().unregisterContentObserver(sDatabaseObserver);
                sLoadHandler = null;
                sDatabaseObserver = null;
            }
        }

        synchronized (sCache)
        {
            // The flag change and the clear happen together under the lock, so a concurrent load
            // cannot fill the map again afterwards.
            isCacheEnabled = false;
            sCache.clear();
            notifyObserver(ALL_USER_ID);
        }
    }

    public static void initCache(Application app)
    {
        if (null == app)
        {
            return;
        }
        // sApp is replaced on every call, but the handler and observer are created only while
        // sLoadHandler is null.
        sApp = app;
        synchronized (sMainThreadHandler)
        {
            if (null == sLoadHandler)
            {
                sLoadHandler = new Handler(UCPUtils.getsBackgroundLooper());

                // Built on sLoadHandler, so onChange runs on the background looper rather than on
                // the thread that changed the data.
                sDatabaseObserver = new ContentObserver(sLoadHandler)
                {
                    @Override
                    public void onChange(boolean selfChange, Uri uri)
                    {
                        super.onChange(selfChange, uri);
                        // A change to the base URI means any data may have changed. Pending loads
                        // are dropped and one runs 300 ms later, so a burst of changes leads to a
                        // single query.
                        if (uri.toString().equals(UserInfoContentProvider.CONTENT_URI.toString()))
                        {
                            sLoadHandler.removeCallbacks(sLoadRunnable);
                            sLoadHandler.postDelayed(sLoadRunnable, 300);
                        } else
                        {
                            // A delete notice carries userinfo=delete and one or more userid
                            // parameters; those entries are removed from the map without a query.
                            String querystr = uri.getQueryParameter("userinfo");
                            if (!TextUtils.isEmpty(querystr) && querystr.equals("delete"))
                            {
                                List<String> userids = uri.getQueryParameters("userid");
                                if (null != userids && userids.size() > 0)
                                {
                                    synchronized (sCache)
                                    {
                                        if (isCacheEnabled)
                                        {
                                            for (String userid : userids)
                                            {
                                                // cache keys are Integer user ids
                                                try
                                                {
                                                    // An id that is not a number is logged and skipped,
                                                    // but observers are still notified for it below.
                                                    sCache.remove(Integer.valueOf(userid));
                                                }
                                                catch (NumberFormatException e)
                                                {
                                                    Log.e(TAG, "", e);
                                                }
                                                notifyObserver(userid);
                                            }
                                        }
                                    }
                                }
                            } else
                            {
                                // Any other URI is queried, and its rows are merged into the map.
                                loadUserInfo(uri);
                            }
                        }
                    }
                };
                // register database observer.
                app.getContentResolver().registerContentObserver(UserInfoContentProvider.CONTENT_URI, true,
                        sDatabaseObserver);
                // Queues the first full load.
                reload();
            }
        }
    }

    /**
     * Can be called from any thread once initCache has run. The reschedule runs on the load
     * thread, so a delayed load pending from onChange is replaced by an immediate one.
     */
    public static void reload()
    {
        sLoadHandler.post(new Runnable()
        {

            @Override
            public void run()
            {
                sLoadHandler.removeCallbacks(sLoadRunnable);
                sLoadHandler.post(sLoadRunnable);
            }
        });
    }

    /**
     * Reloads all user infos into the cache.
     */
    private static void cacheAllUserInfos()
    {
        long time1 = System.currentTimeMillis();
        // The query fills a separate map outside the lock, so readers are blocked only while the
        // contents are swapped.
        Map<Integer, UserInfo> newcache = new HashMap<Integer, UserInfo>();
        try
        {
            List<UserInfo> alluserinfos = UserInfo.queryAllUserInfos(sApp);
            for (UserInfo userinfo : alluserinfos)
            {
                if (null != userinfo)
                {
                    newcache.put(userinfo.getUserId(), userinfo);
                }
            }
            synchronized (sCache)
            {
                // The map is cleared before the flag check, so a load that finishes after
                // disableCache leaves it empty.
                sCache.clear();
                if (!isCacheEnabled)
                {
                    return;
                }
                sCache.putAll(newcache);
            }
            // Observers are notified only after a successful swap; on any Throwable the previous
            // contents stay and nobody is notified.
            notifyObserver(ALL_USER_ID);
            sCacheCounter++;
        }
        catch (Throwable throwable)
        {
            throwable.printStackTrace();
        }
        return;
    }

    /**
     * Loads the user infos behind the given uri into the cache.
     */
    private static void loadUserInfo(Uri uri)
    {
        Context context = sApp;
        try
        {
            // Queries with the DAO's column set so that UserInfo.readEntity can map each row.
            Cursor cr = context.getContentResolver().query(uri, UserInfoDao.columns, null, null, null);
            if (cr != null)
            {
                synchronized (sCache)
                {
                    if (isCacheEnabled)
                    {
                        while (cr.moveToNext())
                        {
                            UserInfo info = UserInfo.readEntity(cr);
                            // Each row replaces the entry with the same id and sends a
                            // notification for that id.
                            sCache.put(info.getUserId(), info);
                            notifyObserver(String.valueOf(info.getUserId()));
                        }
                    }
                }
                cr.close();
            }
        }
        catch (Exception e)
        {
            Log.e(TAG, "", e);
        }
    }

    /**
     * @param userId
     * @return 返回 userInfo
     */
    public static UserInfo getUserInfo(String userId) {
        synchronized (sCache)
        {
            // userId must be a decimal integer string; otherwise Integer.valueOf throws
            // NumberFormatException to the caller. An unknown id gives null.
            UserInfo userInfo = sCache.get(Integer.valueOf(userId));
            NLog.d(TAG, "getUserInfo(userId) userInfo is " + userInfo);
            return userInfo;
        }
    }

    /**
     * @param number
     *            ,返回number对应的userinfo
     * @return
     */
    public static UserInfo getUserInfoByNumber(String number)
    {
        synchronized (sCache)
        {
            // The number is converted to international form before comparing, so it matches only
            // usernames stored in that form. The scan is linear, returns the first match in hash
            // order, and returns null when nothing matches.
            number = NgccTextUtils.getInternationalNumber(number);
            UserInfo userInfo = new UserInfo();
            for (Object key : sCache.keySet())
            {
                userInfo = sCache.get(key);
                if (TextUtils.equals(userInfo.getUsername(), number))
                {
                    return userInfo;
                }
            }
            return null;
        }
    }

    /**
     * 返回AllUserInfos
     */
    public static List<UserInfo> getAllUserInfos()
    {
        synchronized (sCache)
        {
            // Returns a copy, so callers can iterate it without the lock, but it does not reflect
            // later changes.
            return new ArrayList<UserInfo>(sCache.values());
        }
    }

    private static void notifyObserver(final String userId)
    {
        // Because the call is posted, observers run on the main thread after the caller has left
        // its synchronized block, so they see the map already updated.
        sMainThreadHandler.post(new Runnable()
        {
            @Override
            public void run()
            {
                Iterator<UserInfoObserver> iter = sObservers.iterator();
                while (iter.hasNext())
                {
                    UserInfoObserver observer = iter.next();
                    observer.onUserInfoChanged(userId);
                }
            }
        });

    }

    /**
     * 打印所有的userInfo cache
     */
    public static void dump()
    {
        synchronized (sCache)
        {
            Log.v(TAG, "UserInfo.sCache.numbers:" + sCache.keySet().toString());
            Log.v(TAG, "UserInfo.sCache.values:" + sCache.values().toString());
        }
    }
}
