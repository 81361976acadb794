/*
 * Background job that trims every registered CacheService in one storage area and may then show a
 * message. Each service keeps 5% or 10% of its entries, depending on its size-to-count ratio,
 * while the original counts and sizes are summed. If the overall ratio stays below 0.1, the
 * controller's lastClearTime, clearBackoff and clearLevel decide, with a growing interval, whether
 * the message is shown.
 */
package com.tencent.teg.cache.internal;

import android.content.Context;
import android.os.SystemClock;

import com.tencent.teg.async.Job;
import com.tencent.teg.async.JobContext;
import com.tencent.teg.util.UtilLog;
import com.tencent.teg.util.ToastUtils;

import java.util.Collection;

/**
 * 删除缓存的任务
 *
 */
final class CacheCleanupTask implements Job<Object> {
    private final Context appContext;

    final CacheController controller;

    private final boolean external;

    CacheCleanupTask(CacheController controller, boolean external, Context context) {
        this.controller = controller;
        this.external = external;
        this.appContext = context;
    }

    @Override
    public final Object run(JobContext arg) {
        arg.setMode(1);

        Collection<CacheService> collection = controller.registry.getServices();
        // With no services registered, nothing is trimmed and no message is shown.
        if (collection == null) {
            return null;
        }

        int totalCount = 0;
        int totalSize = 0;

        for (CacheService cacheService : collection) {
            int countTotal = cacheService.getCount(external);
            int sizeTotal = cacheService.getSize(external);

            int count = countTotal;
            int size = sizeTotal;
            if (count > 0) {
                // Example: 200 entries of size 10 give a ratio of 0.05 < 0.12, so the keep target
                // is (int)(0.05*200)=10; with size 40 the ratio is 0.2, so it keeps 20. A count of
                // 0 passes 0 to trimTo.
                float factor = (float) size / (float) count < 0.12f ? 0.05f : 0.1f;
                factor *= (float) count;
                count = (int) factor;
            }

            cacheService.trimTo(external, count);

            UtilLog.d("clear cache service:%s : remain=%d", cacheService.toString(), count);

            totalSize += sizeTotal;
            totalCount += countTotal;
        }

        // When nothing was counted the ratio is Float.MAX_VALUE, so the message branch is skipped.
        float factor = totalCount <= 0 ? Float.MAX_VALUE : ((float) totalSize / totalCount);

        boolean clearCheck = false;

        if (factor < 0.1f) {
            // 清理后比例仍然过低时，按间隔提示
            if (appContext != null) {
                // 准入周期，最长30分钟，随提示次数增加
                long allowInterval = (long) (1800000f * (1 - (1 / (1 + (this.controller
                        .clearBackoff / 6.0f)))));
                // allowInterval above is 0 ms when clearBackoff is 0, 900000 ms at 6, and
                // approaches 1800000 ms; so the first low reading always passes.
                long now = SystemClock.elapsedRealtime();
                clearCheck = now - this.controller.lastClearTime >= allowInterval;
                if (clearCheck) {
                    // The cap keeps the increment from overflowing.
                    if (this.controller.clearBackoff < Integer.MAX_VALUE) {
                        this.controller.clearBackoff++;
                    }
                    this.controller.lastClearTime = now;
                }
                // clearLevel 0 means no message, though the backoff and time still advance.
                if (clearCheck && this.controller.clearLevel != 0) {
                    ToastUtils.showResource(appContext, this.controller.clearLevel);
                }
            }
        }
        return null;
    }
}
