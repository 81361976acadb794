/*
 * Snapshot of one cache file: its path under dir, its key as the name, and its modification time,
 * read once at construction and 0 if the file is missing; valid is always true.
 */
package com.tencent.teg.cache.internal;

import java.io.File;

/**
 * 缓存文件项
 *
 */
final class CachedFileEntry {

    /**
     * 路径
     */
    public final String path;

    /**
     * 文件名
     */
    public final String name;

    /**
     * 修改时间
     */
    public final long lastModified;

    /**
     * 是否有效
     */
    public final boolean valid;

    /**
     * 构造
     *
     * @param dir 目录
     * @param key key
     */
    public CachedFileEntry(String dir, String key) {
        File file = new File(dir, key);
        this.path = file.getPath();
        this.name = key;
        this.lastModified = file.lastModified();
        this.valid = true;
    }
}
