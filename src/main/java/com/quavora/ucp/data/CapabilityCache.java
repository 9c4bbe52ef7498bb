/*
 * Keeps a map from number to capability, copied from the capability table, so lookups need no
 * query. initCache, which takes effect only once per process, registers a content observer on the
 * background looper and posts the first load. Each change restarts a 300 ms delay, so a burst of
 * writes causes only one reload. loadCache reads the whole table into a new map, compares it with
 * the old one, swaps it in under the sCache lock, and posts the changed numbers to the main
 * handler for the observers.
 */
package com.quavora.ucp.data;

import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;

import com.obvalin.sdk.utils.NgccTextUtils;
import com.quavora.ucp.CapabilityContentProvider;
import com.quavora.ucp.CapabilityDao;

import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

/**
 * In-memory cache of the CAPABILITY table, keyed by international number. Like
 * {@link BlackNumberCache}, it reloads on the background looper when the table changes and tells
 * its observers, on the main thread, which numbers changed.
 */
public class CapabilityCache {

    /** Returned for a number with no stored capability. */
    public static final long NO_CAPABILITY = -1;

    /**
     * The application context when there is one, so this static field does not keep an activity
     * alive. It is set once in initCache and read by loadCache.
     */
    private static Context sContext;

    /**
     * loadCache replaces this map as a whole and never edits it in place. Readers look it up while
     * holding its lock.
     */
    private static HashMap<String, Long> sCache = new HashMap<String, Long>();

    private static Handler sMainHandler = new Handler(Looper.getMainLooper());

    /**
     * Null until initCache runs. Once it is non-null, later initCache calls return early.
     */
    private static Handler sBackgroundHandler = null;

    /**
     * Touched only in tasks posted to sMainHandler (register, unregister and the change fan-out),
     * so the list itself takes no lock.
     */
    private static List<CapabilityObserver> sObservers = new LinkedList<CapabilityObserver>();

    private static Runnable sRefreshTask = new Runnable() {
        @Override
        public void run() {
            loadCache();
        }
    };

    /**
     * Enable cache: observe the capability table and load it. Repeat calls do nothing.
     */
    public static void initCache(Context context) {
        if (null == context) {
            return;
        }
        // The check and the assignment of sBackgroundHandler happen under one lock, so two first
        // calls cannot both register an observer.
        synchronized (sMainHandler) {
            if (null != sBackgroundHandler) {
                return;
            }
            sContext = context.getApplicationContext() == null ? context : context.getApplicationContext();
            sBackgroundHandler = new Handler(UCPUtils.getsBackgroundLooper());
            sContext.getContentResolver().registerContentObserver(CapabilityContentProvider.CONTENT_URI,
                    true, new ContentObserver(sBackgroundHandler) {
                        @Override
                        public void onChange(boolean selfChange) {
                            // Debounce: a pending reload is dropped and scheduled again. For
                            // example, changes at 0, 100 and 250 ms give a single load at 550 ms.
                            sBackgroundHandler.removeCallbacks(sRefreshTask);
                            sBackgroundHandler.postDelayed(sRefreshTask, 300);
                        }
                    });
            // The first load. Until it runs, every lookup returns NO_CAPABILITY.
            sBackgroundHandler.post(sRefreshTask);
        }
    }

    /**
     * Capability of a number, as stored by {@link Capability#insertOrUpdate}.
     *
     * @return the capability bits, or {@link #NO_CAPABILITY} if none is known.
     */
    public static long getLongCapability(String number) {
        if (TextUtils.isEmpty(number)) {
            return NO_CAPABILITY;
        }
        // The number is converted to its international form first, and only that form is used as
        // the key.
        number = NgccTextUtils.getInternationalNumber(number);
        synchronized (sCache) {
            Long value = sCache.get(number);
            return value == null ? NO_CAPABILITY : value;
        }
    }

    public static void registerObserver(final CapabilityObserver observer) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sObservers.add(observer);
            }
        });
    }

    public static void unregisterObserver(final CapabilityObserver observer) {
        sMainHandler.post(new Runnable() {
            @Override
            public void run() {
                sObservers.remove(observer);
            }
        });
    }

    /**
     * Observer of the capability of numbers.
     */
    public interface CapabilityObserver {

        /**
         * The capability of this number was stored, changed or removed.
         */
        void onCapabilityChanged(String number);
    }

    private static void loadCache() {
        HashMap<String, Long> newCache = new HashMap<String, Long>();
        Cursor cursor = sContext.getContentResolver().query(CapabilityContentProvider.CONTENT_URI,
                new String[] {CapabilityDao.Properties.PhoneNumber.columnName,
                        CapabilityDao.Properties.Capability.columnName}, null, null, null);
        // A null cursor keeps the old map and notifies nobody.
        if (null == cursor) {
            return;
        }
        try {
            while (cursor.moveToNext()) {
                // A null CAPABILITY value is cached as 0, not NO_CAPABILITY, so the number counts
                // as known but with no bits set.
                newCache.put(cursor.getString(0), cursor.isNull(1) ? 0 : cursor.getLong(1));
            }
        } finally {
            cursor.close();
        }

        // A number counts as changed if it is new or has a different value (first loop) or if it
        // was removed (second loop). For example, old {x=1, y=3} and new {x=1, z=3} give {y, z}.
        final Set<String> changed = new HashSet<String>();
        synchronized (sCache) {
            for (String number : newCache.keySet()) {
                if (!newCache.get(number).equals(sCache.get(number))) {
                    changed.add(number);
                }
            }
            for (String number : sCache.keySet()) {
                if (!newCache.containsKey(number)) {
                    changed.add(number);
                }
            }
            sCache = newCache;
        }

        // Nothing is posted when the reloaded table matches the cache, for instance after a write
        // that stored the same value again.
        if (!changed.isEmpty()) {
            sMainHandler.post(new Runnable() {
                @Override
                public void run() {
                    for (String number : changed) {
                        for (CapabilityObserver observer : sObservers) {
                            observer.onCapabilityChanged(number);
                        }
                    }
                }
            });
        }
    }
}
