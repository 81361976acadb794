/*
 * Caps a FileLruCache of key-to-path entries; a cap of zero or less disables it, so get returns
 * null, put and trimToSize do nothing and size reports 0.
 */
package com.tencent.teg.cache.internal;

import com.tencent.teg.util.lru.LruCache;

final class BoundedKeyFileCache<K> {
    private final int maxSize;
    private LruCache<K, String> cache;

    public BoundedKeyFileCache(int maxSize) {
        this.maxSize = (maxSize > 0 ? maxSize : 0);
        // The LRU still needs a positive bound, so a disabled cache gets 1 even though it is never
        // used.
        this.cache = new FileLruCache(this, this.maxSize > 0 ? this.maxSize : 1);
    }

    public final String get(K key) {
        if (this.maxSize <= 0) {
            return null;
        }
        return this.cache.get(key);
    }

    public final void put(K key, String value) {
        if (this.maxSize <= 0) {
            return;
        }
        this.cache.put(key, value);
    }

    public final void trimToSize(int newSize) {
        if (this.maxSize <= 0) {
            return;
        }
        // Negative targets clamp to 0, which empties the cache and lets FileLruCache delete the
        // files.
        this.cache.trimToSize(newSize > 0 ? newSize : 0);
    }

    public final int size() {
        if (this.maxSize <= 0) {
            return 0;
        }
        return this.cache.size();
    }

    public final int getMaxSize() {
        return this.maxSize;
    }
}
