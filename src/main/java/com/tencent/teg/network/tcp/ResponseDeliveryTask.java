/*
 * Hands one response to its request on whichever thread runs this task. A canceled request is only
 * finished. Otherwise a successful response goes to handleResponse with its result and a failed
 * one to handleError with its error, and finish is then called with a tag naming the path that
 * closed the request.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.response.CResponse;

/**
 * 用于传递消息给上层使用
 */
final class ResponseDeliveryTask implements Runnable {
    final ExecutorDelivery delivery;
    private final NetworkRequest request;
    private final CResponse response;
    private final Runnable runnable;

    public ResponseDeliveryTask(ExecutorDelivery executorDelivery,NetworkRequest request, CResponse response) {
        delivery = executorDelivery;
        this.request = request;
        this.response = response;
        runnable = null;
    }

    @Override
    public final void run() {
        //如果该请求已经被取消，则直接返回
        if (request.isCanceled()) {
            request.finish("tcp-canceled-at-handle");
            return;
        }

        //接口层分发返回数据
        if (response.isSuccess()) {
            request.handleResponse(response.result);
        } else {
            request.handleError(response.error);
        }

        if (runnable != null) {
            runnable.run();
        }

        // finish comes after the handler and the optional runnable, so the request stays open
        // while its callbacks run.
        request.finish("tcp-normal-close");
    }
}
