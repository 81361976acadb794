/*
 * Exposes the services in CacheManager's map as a registry by copying them into a new list under
 * the map's lock, so callers can iterate while services are added; returns null when there are
 * none.
 */
package com.tencent.teg.cache;

import com.tencent.teg.cache.internal.CacheRegistry;
import com.tencent.teg.cache.internal.CacheService;

import java.util.ArrayList;
import java.util.Collection;

final class RegisteredCacheServices implements CacheRegistry {
    @Override
    public final Collection<CacheService> getServices() {
        Collection<CacheService> collection;
        synchronized (CacheManager.services) {
            collection = (CacheManager.services.size() <= 0 ? null : new ArrayList<>(CacheManager.services.values()));
        }
        return collection;
    }
}
