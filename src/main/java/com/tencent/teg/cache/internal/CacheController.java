/*
 * Decides whether callers may proceed based on free space, and queues a CacheCleanupTask when
 * space stays low. In each round of four shouldClear calls, the first three return true without a
 * check; the fourth resets the round and checks storage. checkStorage reports whether an area has
 * at least 10 MB free and, on every third low reading, submits a cleanup unless one is still
 * running. lastClearTime, clearBackoff and clearLevel are read and written by CacheCleanupTask.
 */
package com.tencent.teg.cache.internal;

import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import com.tencent.teg.async.TaskFuture;
import com.tencent.teg.async.ThreadPools;
import com.tencent.teg.util.UtilLog;
import com.tencent.teg.util.StorageUtils;

import java.io.File;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 缓存控制器
 * 存储空间不足时在后台清理缓存
 */
public final class CacheController {
    /**
     * 上下文
     */
    private final Context appContext;

    final CacheRegistry registry;

    /**
     * 调用次数
     */
    private final AtomicInteger callCounter = new AtomicInteger(0);

    /**
     * 低存储次数
     */
    private final AtomicInteger lowStorageCounter = new AtomicInteger(0);

    /**
     * Last submitted cleanup, guarded by this controller's monitor, so a new job is queued only
     * after the previous one is done.
     */
    private TaskFuture pendingTask;

    /**
     * 上次触发提示的时间(millis)
     */
    long lastClearTime;

    /**
     * 已触发提示的次数，次数越多间隔越长
     */
    int clearBackoff;

    /**
     * 提示文字的资源id，如果为0则不提示
     */
    int clearLevel;

    public CacheController(Context context, CacheRegistry registry) {
        // Keeps the application context, which outlives any Activity passed in.
        this.appContext = context.getApplicationContext();
        this.registry = registry;
    }

    public final boolean shouldClear(CacheMode mode) {
        if (mode == null) {
            // A null mode throws before the call counter moves.
            throw new RuntimeException("mode is null");
        }
        // 每轮前3次调用直接返回true，不检查存储
        if (this.callCounter.getAndIncrement() < 3) {
            return true;
        }

        // The fourth call of a round starts a new round and does the real check.
        this.callCounter.set(0);

        boolean isGoodInternal = false;
        boolean isGoodExternal = false;
        boolean allowed = false;

        switch (mode) {
            case EXTERNAL:
                allowed = checkStorage(true);
                break;

            case INTERNAL:
                allowed = checkStorage(false);
                break;

            case BOTH:
                // Both areas are checked before combining, so each can count toward
                // lowStorageCounter and trigger cleanup.
                isGoodExternal = checkStorage(true);
                isGoodInternal = checkStorage(false);
                allowed = isGoodExternal && isGoodInternal;
                break;

            default:
                break;
        }

        return allowed;

    }

    /**
     * 检查存储空间
     *
     * @param external 是否检查外部存储
     */
    private boolean checkStorage(boolean external) {
        File file = null;

        if (external) {
            // Unavailable external storage counts as not good and leaves lowStorageCounter
            // untouched.
            if (!StorageUtils.isExternalStorageAvailable(this.appContext)) {
                return false;
            }
        }

        if (external) {
            file = Environment.getExternalStorageDirectory();
        } else {
            file = Environment.getDataDirectory();
        }
        if (file == null) {
            return false;
        }
        // Walks up to the nearest existing ancestor so StatFs gets a real path.
        while (!file.exists()) {
            file = file.getParentFile();
        }
        StatFs statFs = new StatFs(file.getAbsolutePath());
        // Casting to long before multiplying keeps large block counts from overflowing int.
        long totalSize = (long) statFs.getBlockCount() * statFs.getBlockSize();
        long availableSize = (long) statFs.getAvailableBlocks() * statFs.getBlockSize();
        // 10M
        boolean lowSize = availableSize < 1048576L * 10L;
        if (lowSize) {
            // 第三次低存储
            if (this.lowStorageCounter.getAndIncrement() >= 2) {
                this.lowStorageCounter.set(0);
                UtilLog.w("low storage: totalSize=%d, availableSize=%d, external=%b", totalSize,
                        availableSize, external);

                synchronized (this) {
                    if (this.pendingTask == null || this.pendingTask.isDone()) {
                        // 后台清理缓存
                        pendingTask = ThreadPools.getDefault().submit(new CacheCleanupTask(this, external,
                                this.appContext));
                    }
                }

            }
        }
        // true means at least 10 MB are free.
        return !lowSize;


    }
}
