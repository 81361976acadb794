package com.tencent.teg.thread;

/**
 * Callbacks fired around the life of a Future: begin before its work starts, done after it ends.
 */
public interface FutureListener<T> {
    public void onFutureBegin(Future<T> future);
    public void onFutureDone(Future<T> future);
}
