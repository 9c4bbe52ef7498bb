/*
 * Minimal key-value cache contract of get and put, which CacheManager's caches implement.
 */
package com.obvalin.rongtalk.cache;

/**
 * 缓存
 */
public abstract class AbsCache<K,V> {
    public abstract V get(K k);

    public abstract void put(K k, V v);
}
