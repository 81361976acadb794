/*
 * One enum constant holds the executor that runs every submitted Job, so getDefault and INSTANCE
 * are the same shared pool.
 */
package com.tencent.teg.async;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * The library's background pool: daemon threads, created as needed.
 */
public enum ThreadPools {
    INSTANCE;

    private final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread thread = new Thread(r, "teg-job");
            thread.setDaemon(true);
            return thread;
        }
    });

    public static ThreadPools getDefault() {
        return INSTANCE;
    }

    public <T> TaskFuture<T> submit(Job<T> job) {
        // The TaskFuture is both the task the pool runs and the handle the caller gets, so
        // cancelling it before a thread starts it skips the job.
        TaskFuture<T> future = new TaskFuture<>(job);
        executor.execute(future);
        return future;
    }
}
