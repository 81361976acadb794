package com.tencent.teg.network.cache;

/**
 * A cache of network responses that a {@code CClearCacheRequest} can clear.
 */
public interface ICache {

    /**
     * Empties the cache.
     */
    void clear();
}
