package com.tencent.teg.network;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.teg.network.tcp.ExecutorDelivery;
import com.tencent.teg.util.ConstantUtil;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Builds the HTTP channel, which delivers responses on the main thread.
 */
public final class HttpChannelFactory {

    private HttpChannelFactory() {
    }

    /**
     * @param executor the worker pool, or null for a pool of
     *                 {@code ConstantUtil.INSTANTCE.getHttpThreadCount()} daemon threads
     */
    public static TcpChannel create(Context context, ExecutorService executor) {
        if (executor == null) {
            // Numbers the workers of this pool HttpWorker-1, HttpWorker-2 and so on.
            final AtomicInteger count = new AtomicInteger();
            // Fixed size: at most that many requests are on the network at once, and the rest wait
            // in the pool's queue.
            executor = Executors.newFixedThreadPool(ConstantUtil.INSTANTCE.getHttpThreadCount(), new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "HttpWorker-" + count.incrementAndGet());
                    // Daemon, so idle workers do not keep the process alive.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        // Callbacks are posted through a handler on the main looper, so listeners run on the UI
        // thread.
        return new HttpChannel(executor, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }
}
