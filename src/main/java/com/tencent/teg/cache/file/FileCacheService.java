package com.tencent.teg.cache.file;

import java.io.File;

/**
 * A named file cache as its users see it; {@link com.tencent.teg.cache.internal.CacheService}
 * is the service itself.
 */
public interface FileCacheService {
    /**
     * The file of that name in the current storage area, registered in the cache (which may
     * delete the least recently used file of the area); created empty when create is true.
     */
    File getFile(String name, boolean create);

    /**
     * The directory of the current storage area, where getFile puts the files.
     */
    File getDirectory();
}
