/*
 * Hands out process-wide cache objects: one lazily built CacheController and one CacheService per
 * name, kept in a shared map. The controller gets the RegisteredCacheServices registry, which
 * reads that same map under its lock, so cleanup sees every service created here. Both public
 * service getters go through getOrCreateService, and getCacheService uses a capacity of 100 for
 * each area.
 */
package com.tencent.teg.cache;

import android.content.Context;

import com.tencent.teg.cache.file.FileCacheService;
import com.tencent.teg.cache.internal.CacheController;
import com.tencent.teg.cache.internal.CacheRegistry;
import com.tencent.teg.cache.internal.CacheService;

import java.util.HashMap;

/**
 * 缓存管理器
 */
public enum CacheManager {
    INSTANCE;

    /**
     * Guarded by its own monitor, and RegisteredCacheServices takes the same lock when it copies
     * the values.
     */
    static final HashMap<String, CacheService> services = new HashMap<>();
    private static final CacheRegistry provider;
    /**
     * volatile so the double-checked lock in getController publishes a fully built controller;
     * provider serves as that lock's object.
     */
    private static volatile CacheController controller;

    static {
        provider = new RegisteredCacheServices();
    }

    public static CacheController getController(Context context) {
        if (controller == null) {
            synchronized (provider) {
                if (controller == null) {
                    // Only the first caller's context is used; contexts passed on later calls are
                    // ignored.
                    controller = new CacheController(context, provider);
                }
            }
        }
        return controller;
    }

    public static CacheService getCacheService(Context context, String name) {
        return getOrCreateService(context, name, 100, 100);
    }

    /**
     * The service of that name, made with these capacities (files per area) if it is new.
     */
    public static FileCacheService getFileCacheService(Context context, String name, int internalCapacity,
            int externalCapacity) {
        return getOrCreateService(context, name, internalCapacity, externalCapacity);
    }

    /**
     * One CacheService per name; a later call with another context or capacities returns the
     * instance built with the first ones.
     */
    private static CacheService getOrCreateService(Context context, String name, int internalCapacity,
            int externalCapacity) {
        // A null or empty name throws AssertionError.
        if (name == null || name.length() == 0) {
            throw new AssertionError();
        } else {
            CacheService cacheService;
            // Lookup and insert share one lock, so two threads asking for the same new name get
            // the same instance.
            synchronized (services) {
                cacheService = services.get(name);
                if (cacheService == null) {
                    cacheService = new CacheService(context, name, internalCapacity, externalCapacity);
                    services.put(name, cacheService);
                }
            }
            return cacheService;
        }
    }
}
