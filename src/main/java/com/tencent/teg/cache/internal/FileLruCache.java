/*
 * LRU of cache file paths that weighs each non-empty path as one unit, so the bound is a file
 * count, and deletes the old file when entryRemoved reports a path that differs from its
 * replacement.
 */
package com.tencent.teg.cache.internal;

import com.tencent.teg.util.FileUtils;
import com.tencent.teg.util.lru.LruCache;

import java.io.File;

final class FileLruCache extends LruCache {
    final BoundedKeyFileCache owner;

    FileLruCache(BoundedKeyFileCache owner, int maxSize) {
        super(maxSize);
        this.owner = owner;
    }

    @Override
    protected final int sizeOf(Object value) {
        String path = (String) value;
        // Null or empty paths weigh 0 and do not count toward the limit.
        return (path != null && path.length() != 0 ? 1 : 0);
    }

    // 旧路径与新路径不同时，删除旧路径对应的文件
    @Override
    protected final void entryRemoved(Object oldValue, Object newValue) {
        String oldPath = (String) oldValue;
        String newPath = (String) newValue;
        // Rewriting the same path, by reference or by equal strings, keeps the file; otherwise the
        // old file is deleted, with deletions for one owner serialized on it.
        if (oldPath != newPath && (oldPath == null || !oldPath.equals(newPath))) {
            synchronized (owner) {
                if (oldPath != null) {
                    FileUtils.delete(new File(oldPath));
                }
            }
        }
    }
}
