package com.tencent.teg.async;

/**
 * A piece of background work run by {@link ThreadPools}.
 */
public interface Job<T> {
    /**
     * Runs on a pool thread; the returned value becomes the future's get() result.
     */
    T run(JobContext context);
}
