/*
 * Wraps a LinkedHashMap whose eviction hook caps its size. Every method is synchronized on the
 * cache object, so calls from several threads run one at a time.
 */
package com.android.mms.util;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A cache of at most maxCapacity entries that drops the eldest one, by use when accessOrder,
 * else by insertion.
 */
public class SimpleCache<K, V> {
    private final LinkedHashMap<K, V> map;

    public SimpleCache(int initialCapacity, final int maxCapacity, float loadFactor, boolean accessOrder) {
        map = new LinkedHashMap<K, V>(initialCapacity, loadFactor, accessOrder) {
            @Override
            protected boolean removeEldestEntry(Map.Entry<K, V> eldest) {
                // The map checks this after each put: with maxCapacity 16, adding a 17th distinct
                // key removes the eldest entry and leaves 16.
                return size() > maxCapacity;
            }
        };
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        return map.put(key, value);
    }

    public synchronized V remove(K key) {
        return map.remove(key);
    }

    public synchronized void clear() {
        map.clear();
    }
}
