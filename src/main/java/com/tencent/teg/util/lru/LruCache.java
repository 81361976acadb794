package com.tencent.teg.util.lru;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Holds values up to maxSize units (as counted by {@link #sizeOf}), dropping the least recently
 * used first; {@link #entryRemoved} is told of every value evicted (new value null) or replaced.
 */
public class LruCache<K, V> {
    /**
     * Access order (true) moves an entry to the end on each get or put, so iteration starts at the
     * least recently used entry, which trimToSize drops first.
     */
    private final LinkedHashMap<K, V> map = new LinkedHashMap<>(0, 0.75f, true);
    private final int maxSize;
    private int size;

    public LruCache(int maxSize) {
        this.maxSize = maxSize;
    }

    public synchronized V get(K key) {
        return map.get(key);
    }

    public synchronized V put(K key, V value) {
        // The new size is added before the replaced value's size is taken off, and the trim runs
        // after both, so a replacement only evicts when it grows the total.
        size += sizeOf(value);
        V previous = map.put(key, value);
        if (previous != null) {
            size -= sizeOf(previous);
            // entryRemoved runs while the lock is held.
            entryRemoved(previous, value);
        }
        // A value larger than maxSize evicts everything, itself included.
        trimToSize(maxSize);
        return previous;
    }

    /**
     * Evicts the least recently used entries until the total size is at most maxSize.
     */
    public synchronized void trimToSize(int maxSize) {
        Iterator<Map.Entry<K, V>> it = map.entrySet().iterator();
        // hasNext ends the loop when the map is empty even if size is still above maxSize.
        while (size > maxSize && it.hasNext()) {
            V value = it.next().getValue();
            it.remove();
            size -= sizeOf(value);
            entryRemoved(value, null);
        }
    }

    public synchronized int size() {
        return size;
    }

    /**
     * Must give the same result for a value every time, or size drifts from the real total.
     */
    protected int sizeOf(V value) {
        return 1;
    }

    protected void entryRemoved(V oldValue, V newValue) {
    }
}
