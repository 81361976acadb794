package com.tencent.teg.cache.internal;

import android.content.Context;

import com.tencent.teg.async.ThreadPools;
import com.tencent.teg.cache.CacheManager;
import com.tencent.teg.cache.file.FileCacheService;
import com.tencent.teg.util.StorageUtils;
import com.tencent.teg.util.UtilLog;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.CountDownLatch;

/**
 * A named file cache. Its files live in {@code <cache dir>/<name>} of each storage area (external
 * when mounted, else internal), at most a capacity per area: past it the least recently used
 * file is deleted. A start-up scan ({@link CleanupCallback}, in the background) takes in the
 * files already there, oldest first; the methods that use the cached files wait for it.
 */
public class CacheService implements FileCacheService {
    private final Context context;
    private final String name;
    private final BoundedKeyFileCache<String> internalCache;
    private final BoundedKeyFileCache<String> externalCache;
    /**
     * Counted down once by onScanned; until then every method that reads the caches blocks.
     */
    private final CountDownLatch scanned = new CountDownLatch(1);

    public CacheService(Context context, String name, int internalCapacity, int externalCapacity) {
        // The application context, so the service does not keep an Activity alive.
        this.context = context.getApplicationContext();
        this.name = name;
        this.internalCache = new BoundedKeyFileCache<>(internalCapacity);
        this.externalCache = new BoundedKeyFileCache<>(externalCapacity);
        // Submitted last, after both caches exist, because the scan fills them.
        ThreadPools.getDefault().submit(new CleanupCallback(this));
    }

    @Override
    public File getFile(String key, boolean create) {
        awaitScan();
        boolean external = StorageUtils.isExternalStorageAvailable(context);
        File file = new File(getDirectory(external), key);
        // Registering can evict the least recently used file of the area, and does so even when
        // nothing is created.
        cache(external).put(key, file.getPath());
        if (create && !file.exists()) {
            // On low free space the controller trims every service in the background.
            CacheManager.getController(context).shouldClear(external ? CacheMode.EXTERNAL : CacheMode.INTERNAL);
            try {
                file.getParentFile().mkdirs();
                file.createNewFile();
            } catch (IOException e) {
                // A failed create is only logged; the caller still gets the File, which may not
                // exist.
                UtilLog.e(e, "create cache file %s", file);
            }
        }
        return file;
    }

    @Override
    public File getDirectory() {
        return getDirectory(StorageUtils.isExternalStorageAvailable(context));
    }

    /** The area's capacity (files). */
    public int getCount(boolean external) {
        // The capacity is fixed at construction, so no scan wait is needed.
        return cache(external).getMaxSize();
    }

    /** The number of files the area holds. */
    public int getSize(boolean external) {
        awaitScan();
        return cache(external).size();
    }

    /** Keeps the count most recently used files of the area, deleting the others. */
    public void trimTo(boolean external, int count) {
        awaitScan();
        cache(external).trimToSize(count);
    }

    /**
     * Takes the files already in the area's directory into the cache, oldest first, so that past
     * the capacity the oldest are deleted.
     */
    void clean(boolean external) {
        File dir = getDirectory(external);
        // list() is null when the directory is missing or unreadable; then nothing is taken in.
        String[] names = dir == null ? null : dir.list();
        if (names == null) {
            return;
        }
        ArrayList<CachedFileEntry> entries = new ArrayList<>();
        for (String fileName : names) {
            entries.add(new CachedFileEntry(dir.getPath(), fileName));
        }
        // Oldest first, so the newest files end up most recently used and survive eviction.
        Collections.sort(entries, new FileTimeComparator());
        BoundedKeyFileCache<String> cache = cache(external);
        for (CachedFileEntry entry : entries) {
            cache.put(entry.name, entry.path);
        }
    }

    /** Run by the start-up scan when it is done. */
    void onScanned() {
        scanned.countDown();
    }

    private void awaitScan() {
        try {
            // On interrupt the wait ends early and the flag is set again; the caller then goes on
            // with a cache that may not be fully scanned.
            scanned.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    private File getDirectory(boolean external) {
        File root = external ? context.getExternalCacheDir() : context.getCacheDir();
        return root == null ? null : new File(root, name);
    }

    private BoundedKeyFileCache<String> cache(boolean external) {
        return external ? externalCache : internalCache;
    }

    @Override
    public String toString() {
        return name;
    }
}
