/*
 * Pools list item views per integer cache id so they can be reused instead of inflated again.
 * getInstance creates one pool per id in the shared static map. Each pool tracks views in use
 * (activeViews) and views ready to hand out (scrapViews). reuseScrapView moves a scrap view to
 * active, putActiveView registers a newly made view, and reclaim returns views to scrap,
 * optionally filtered by a Reclaimer. clearAll empties every pool and the map, while reclaimAll
 * detaches and recycles all active views.
 */
package com.obvalin.rongtalk.cache;

import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;

import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Item View缓存
 */
@SuppressWarnings("unchecked")
public class ItemViewCache<T extends View> {
    public final static String TAG = ItemViewCache.class.getSimpleName();
    public final static boolean PRINT_LOG = true;

    /**
     * Keyed by cache id; getInstance locks on this map so two threads asking for the same id get
     * the same pool.
     */
    public static final HashMap<Integer, ItemViewCache> sCacheMap = new HashMap();
    /** 缓存Item View，用于后续重用 */
    private HashSet<T> scrapViews = new HashSet<T>(10);
    /** 正在使用的Item View */
    private HashSet<T> activeViews = new HashSet<T>(10);
    /** ItemView缓存id */
    private int cacheId;
    private Reclaimer reclaimer;

    /**
     * The pool for an id is returned for any E, so callers sharing an id must use the same view
     * type.
     */
    public static <E extends View> ItemViewCache<E> getInstance(int cacheId) {
        if (PRINT_LOG) {
            Log.v(TAG, "getInstance() cacheId:" + cacheId);
        }
        synchronized (sCacheMap) {
            ItemViewCache instance = sCacheMap.get(cacheId);
            if (instance == null) {
                // 构造新实例
                instance = new ItemViewCache<E>(cacheId);
                sCacheMap.put(cacheId, instance);
                if (PRINT_LOG) {
                    Log.v(TAG, "getInstance() construct new cache instance:" + instance);
                }
            }
            return instance;
        }
    }

    public static void clearAll() {
        Collection<ItemViewCache> caches = sCacheMap.values();
        Iterator<ItemViewCache> iterator = caches.iterator();
        while (iterator.hasNext()) {
            iterator.next().clear();
        }
        sCacheMap.clear();
    }

    public static void reclaimAll() {
        Collection<ItemViewCache> caches = sCacheMap.values();
        Iterator<ItemViewCache> iterator = caches.iterator();
        while (iterator.hasNext()) {
            iterator.next().reclaim();
        }
    }

    private ItemViewCache(int cid) {
        this.cacheId = cid;
    }

    /**
     * 获取下一个ItemView
     */
    public T reuseScrapView() {
        // Returns null when no scrap view is left, and the caller then has to create one and
        // register it with putActiveView.
        T itemView = null;
        Iterator<T> iterator = scrapViews.iterator();
        if (iterator.hasNext()) {
            // HashSet order is unspecified, so which scrap view comes back is arbitrary.
            itemView = iterator.next();
            scrapViews.remove(itemView);
            activeViews.add(itemView);
        }
        return itemView;
    }

    /**
     * Also removes the view from scrap, so a view is never held in both sets.
     */
    public void putActiveView(T view) {
        scrapViews.remove(view);
        activeViews.add(view);
    }

    public void setReclaimer(Reclaimer reclaimer) {
        this.reclaimer = reclaimer;
    }

    /**
     * 回收当前使用的ItemView
     */
    public void reclaim(T view) {
        activeViews.remove(view);

        // With no Reclaimer every view is kept; a Reclaimer returning false leaves the view in
        // neither set, so the pool lets go of it.
        boolean shouldReclaim = (reclaimer == null) || reclaimer.reclaim(view);

        if (shouldReclaim) {
            scrapViews.add(view);
        }
    }

    /**
     * 回收所有active状态的View
     */
    public void reclaim() {
        Iterator<T> iterator = activeViews.iterator();
        while (iterator.hasNext()) {
            T view = iterator.next();

            ViewParent parent = view.getParent();
            try {
                // An AdapterView parent has its adapter detached instead of removeView, which
                // AdapterView does not support.
                if (parent instanceof AdapterView) {
                    AdapterView adapterView = (AdapterView) parent;
                    if (adapterView.getAdapter() != null) {
                        adapterView.setAdapter(null);
                    }
                } else if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(view);
                }
            } catch (Exception e) {
                // A failed detach is only logged, and the view is still offered for reuse below.
                Log.e(TAG, "reclaim() Failed to remove ItemView from parent layout! " + e.getMessage());
            }

            // 回收该View
            boolean shouldReclaim = (reclaimer == null) || reclaimer.reclaim(view);
            if (shouldReclaim) {
                scrapViews.add(view);
            }
        }
        // The set is cleared after the loop rather than item by item, which keeps the iterator
        // valid.
        activeViews.clear();
    }

    /**
     * Drops all views without detaching them from their parents; clearAll calls this on each pool
     * before emptying the map.
     */
    public void clear() {
        scrapViews.clear();
        activeViews.clear();
    }

    /**
     * Called with each view being reclaimed; return true to keep it in scrap.
     */
    public interface Reclaimer<V extends View> {
        /**
         * 回收View
         */
        public boolean reclaim(V view);
    }
}
