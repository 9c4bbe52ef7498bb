/*
 * Holds app-wide static bitmap caches, one per kind of image, all backed by SoftReferenceCache.
 * Bitmaps are held through soft references, so the garbage collector may drop them under memory
 * pressure. A later get then returns null, and callers must be ready to load the image again.
 */
package com.obvalin.rongtalk.cache;

import android.graphics.Bitmap;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * 缓存管理类
 */
public class CacheManager {
    /**联系人头像 */
    public static AbsCache<String, Bitmap> contactPhotoCache = new SoftReferenceCache<String, Bitmap>();
    /**最近联系人头像 */
    public static AbsCache<String, Bitmap> avatarPicCache = new SoftReferenceCache<String, Bitmap>();
    /**收藏图片 */
    public static AbsCache<String, Bitmap> favoritePhotoCache = new SoftReferenceCache<String, Bitmap>();
    /**聊天图片 */
    public static AbsCache<String, Bitmap> chatPicCache = new SoftReferenceCache<String, Bitmap>();
    /**表情图片 */
    public static AbsCache<String, Bitmap> emojiconPicCache = new SoftReferenceCache<String, Bitmap>();

    static class SoftReferenceCache<K, V> extends AbsCache<K, V> {
        private HashMap<K, SoftReference<V>> softReferences = new HashMap<K, SoftReference<V>>();

        @Override
        public V get(K k) {
            SoftReference<V> vSoftReference = softReferences.get(k);
            if (vSoftReference == null) {
                return null;
            } else {
                if (vSoftReference.get() == null) {
                    // A cleared reference is removed so dead keys do not pile up; the method still
                    // returns null because the cleared reference yields null.
                    softReferences.remove(k);
                }
            }
            return vSoftReference.get();
        }

        @Override
        public void put(K k, V v) {
            // Putting the same key again replaces the old reference.
            SoftReference<V> vSoftReference = new SoftReference<V>(v);
            softReferences.put(k, vSoftReference);
        }

    }


}
