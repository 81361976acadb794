/*
 * Callback pair told when a TaskFuture begins and finishes.
 */
package com.tencent.teg.thread;

import com.tencent.teg.async.TaskFuture;

public interface FutureListener<T> {
    public void onFutureBegin(TaskFuture<T> future);
    public void onFutureDone(TaskFuture<T> future);
}
