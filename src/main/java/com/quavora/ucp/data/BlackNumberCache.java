package com.quavora.ucp.data;

import android.app.Application;
import android.content.ContentResolver;
import android.content.Context;
import android.database.ContentObserver;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.BlackNumberContentProvider;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * In-memory cache of blocked phone numbers.
 */
public class BlackNumberCache {

    private static final String tag = BlackNumberCache.class.getSimpleName();

    /**
     * Counts successful loads; it is only logged.
     */
    private static int sCacheCounter = 0;

    private static Application sApplication;

    private static HashMap<String, BlackNumber> sCache =
            new HashMap<String, BlackNumber>();

    /**
     * The observer list is only read and changed on the main thread through posted runnables, so
     * the LinkedList needs no lock. Registration takes effect asynchronously.
     */
    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    private static Handler sBackgroundHandler = null;

    private static ContentObserver sContentObserver;

    private static List<BlackNumberObserver> sObservers =
            new LinkedList<BlackNumberObserver>();

    private static Runnable sRefreshTask = new Runnable() {
        @Override
        public void run() {
            loadCache();
            dump();
        }
    };

    /**
     * Register a blacknumber observer.
     *
     * @param observer
     */
    public static void registerObserver(final BlackNumberObserver observer) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sObservers.add(observer);
            }
        });
    }

    /**
     * Unregister a black number observer.
     *
     * @param observer
     */
    public static void unregisterObserver(final BlackNumberObserver observer) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sObservers.remove(observer);
            }
        });
    }

    /**
     * Disable cache.
     *
     * @param context the context.
     */
    public static void disableCache(Context context) {
        // sMainHandler is used as the lock guarding sBackgroundHandler and sContentObserver.
        synchronized (sMainHandler) {
            if (null != sBackgroundHandler) {
                /* unregister black number change observer */
                final Handler handler = sBackgroundHandler;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // no new task allowed
                        handler.removeCallbacks(sRefreshTask);
                    }
                });
                ContentResolver cr = context.getContentResolver();
                cr.unregisterContentObserver(sContentObserver);
                sBackgroundHandler = null;
                sContentObserver = null;
            }
        }

        synchronized (sCache) {
            sCache.clear();
        }
    }

    /**
     * Enable cache.
     *
     * @param app the context.
     */
    public static void initCache(Application app) {
        // A null app is ignored. Repeat calls do nothing while a background handler exists.
        if (null != app) {
            sApplication = app;
            synchronized (sMainHandler) {
                if (null == sBackgroundHandler) {
                    sBackgroundHandler = new Handler(UCPUtils.getsBackgroundLooper());
                    sContentObserver = new ContentObserver(sBackgroundHandler) {
                        @Override
                        public void onChange(boolean selfchange) {
                            // This debounces changes: any pending refresh is dropped and a new one
                            // is queued 300 ms later. Changes at 0, 100 and 200 ms produce a
                            // single load at about 500 ms.
                            sBackgroundHandler.removeCallbacks(sRefreshTask);
                            final int REFRESH_DELAY = 300;
                            sBackgroundHandler.postDelayed(sRefreshTask, REFRESH_DELAY);
                        }
                    };

                    /* register black number change observer */
                    ContentResolver cr = app.getContentResolver();
                    // Descendant notification is on, so changes to single-row URIs also trigger a
                    // refresh.
                    cr.registerContentObserver(BlackNumberContentProvider.CONTENT_URI,
                            true, sContentObserver);

                    /* load black numbers */
                    reload();
                }
            }
        }
    }

    /**
     * Reload cache.
     */
    public static void reload() {
        // Only valid after initCache has set sBackgroundHandler.
        final Handler handler = sBackgroundHandler;
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing the task before posting keeps at most one refresh queued.
                handler.removeCallbacks(sRefreshTask);
                handler.post(sRefreshTask);
            }
        });
    }

    /* load */
    private static void loadCache() {

        long lastSystemUptime = System.currentTimeMillis();

        // The new map is built without holding the lock and then copied in, so readers are
        // blocked only during the copy. If the load throws, the previous cache and observers stay
        // untouched.
        HashMap<String, BlackNumber> newCache = new HashMap<String, BlackNumber>();
        try {
            List<BlackNumber> blacks = BlackNumber.queryAll(sApplication);
            for (BlackNumber black : blacks) {
                if (null != black) {
                    // Keyed by stored number; if two rows share a number, the later row wins.
                    newCache.put(black.getNumber(), black);
                }
            }

            synchronized (sCache) {
                sCache.clear();
                sCache.putAll(newCache);
            }

            notifyObservers();

            sCacheCounter++;
        } catch (Throwable t) {
            t.printStackTrace();
        }

        Log.d(tag, "cacheAllBlackNumbers() sCacheCounter:" + sCacheCounter
                + ", elapse-time:" + (System.currentTimeMillis() - lastSystemUptime) + "ms");
    }

    /**
     * Get blacknumber cached data.
     *
     * @param phone the phone number.
     * @return the blacknumber if cached; otherwise null.
     */
    public static BlackNumber getBlackNumber(String phone) {
        // Lookups normalize the same way the stored numbers were normalized.
        phone = NgccTextUtils.getInternationalNumber(phone);
        synchronized (sCache) {
            return sCache.get(phone);
        }
    }

    /**
     * Get all cached black numbers.
     *
     * @return not <code>null</code>.
     */
    public static List<BlackNumber> getAllBlackNumbers() {
        synchronized (sCache) {
            // A copy is returned, so callers can iterate while a reload refills the map.
            return new ArrayList<BlackNumber>(sCache.values());
        }
    }

    /**
     * Whether the phone number is a black number.
     *
     * @param phone the number.
     * @return <code>true</code> if the phone has already black listed.
     */
    public static boolean isBlackNumber(String phone) {
        phone = NgccTextUtils.getInternationalNumber(phone);
        synchronized (sCache) {
            return sCache.containsKey(phone);
        }
    }

    /**
     * Whether any of the phone numbers is a black number.
     *
     * @param phoneNumbers the numbers.
     * @return <code>true</code> if at least one of the phone has already black listed.
     */
    public static boolean containBlackNumber(String[] phoneNumbers) {
        // A null or empty array gives false.
        if (null != phoneNumbers && phoneNumbers.length >= 1) {
            for (String phone : phoneNumbers) {
                if (isBlackNumber(phone)) {
                    return true;
                }
            }
            return false;
        } else {
            return false;
        }
    }

    /**
     * Observer to create/update/delete state of blacklist number.
     */
    public static interface BlackNumberObserver {

        /**
         * Notify black numbers change.
         */
        public void onBlackNumberChanged();

    }

    /**
     * Notify observers.
     */
    private static void notifyObservers() {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                for (BlackNumberObserver observer : sObservers) {
                    observer.onBlackNumberChanged();
                }
            }
        });
    }

    /**
     * Display Cache data for debug.
     */
    public static void dump() {
        synchronized (sCache) {
            Log.v(tag, "BlackNumber.sCache.numbers:" + sCache.keySet().toString());
        }
    }
}
