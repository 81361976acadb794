/*
 * Job that calls clean on one CacheService with false, then with true, and then calls its
 * onScanned.
 */
package com.tencent.teg.cache.internal;

import com.tencent.teg.async.Job;
import com.tencent.teg.async.JobContext;

final class CleanupCallback implements Job<Object> {

    final CacheService cache;

    CleanupCallback(CacheService c) {
        cache = c;
    }

    @Override
    public final Object run(JobContext arg) {
        cache.clean(false);
        cache.clean(true);
        cache.onScanned();
        return null;
    }
}
