package com.tencent.teg.cache.internal;

/**
 * 缓存模式
 *
 */
public enum CacheMode {
    /**
     * 外部存储器
     */
    EXTERNAL,

    /**
     * 内部存储器
     */
    INTERNAL,

    /**
     * 内外部存储器
     */
    BOTH
}
