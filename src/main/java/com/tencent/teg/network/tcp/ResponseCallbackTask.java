/*
 * Runnable that, when run, queries the response's success state and then runs the supplied
 * runnable if one was given; with a null runnable only the success query happens.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.response.CResponse;

/**
 * 检查Response后执行回调
 */
final class ResponseCallbackTask implements Runnable {
    final ExecutorDelivery delivery;
    private final CResponse response;
    private final Runnable runnable;

    public ResponseCallbackTask(ExecutorDelivery executorDelivery, CResponse response, Runnable runnable) {
        delivery = executorDelivery;
        this.response = response;
        this.runnable = runnable;
    }

    @Override
    public final void run() {
        response.isSuccess();
        if (runnable != null) {
            runnable.run();
        }
    }
}
