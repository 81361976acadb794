package com.tencent.teg.async;

import java.util.concurrent.FutureTask;

/**
 * The future of a submitted {@link Job}: {@code isDone()}, {@code get()} and {@code cancel()}.
 */
public class TaskFuture<T> extends FutureTask<T> {
    public TaskFuture(Job<T> job) {
        super(() -> job.run(new JobContext()));
    }
}
