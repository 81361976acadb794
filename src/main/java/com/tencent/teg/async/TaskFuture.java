package com.tencent.teg.async;

import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

/**
 * The future of a submitted {@link Job}: {@code isDone()}, {@code get()} and {@code cancel()}.
 */
public class TaskFuture<T> extends FutureTask<T> {
    public TaskFuture(final Job<T> job) {
        super(new Callable<T>() {
            @Override
            public T call() throws Exception {
                // Each run gets a fresh JobContext; an exception from the job reaches get() as
                // ExecutionException.
                return job.run(new JobContext());
            }
        });
    }
}
