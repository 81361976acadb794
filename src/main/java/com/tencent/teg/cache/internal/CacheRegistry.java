package com.tencent.teg.cache.internal;

import java.util.Collection;

/**
 * 缓存注册器
 *
 */
public interface CacheRegistry {

    /**
     * 获取所有服务
     *
     * @return 所有服务
     */
    Collection<CacheService> getServices();
}
