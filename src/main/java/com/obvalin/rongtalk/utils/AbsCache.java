package com.obvalin.rongtalk.utils;

/**
 * 缓存器
 * 
 * @param <K> the data id
 * @param <V> the data instance
 */
public abstract class AbsCache<K,V> {

	/**
	 * Subclasses decide storage, eviction and whether null keys or values are accepted.
	 */
	public abstract void put(K key,V value);
	
	public abstract V get(K key);
}
