/*
 * Hands responses and errors to an Executor, either one supplied by the caller or a
 * HandlerExecutor that posts to an Android Handler. A success marks its request handled before a
 * ResponseDeliveryTask is queued. An error is first wrapped in a failed CResponse so the same task
 * type carries it. onResponse queues a ResponseCallbackTask that carries an extra Runnable.
 */
package com.tencent.teg.network.tcp;

import android.os.Handler;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.response.CResponse;

import java.util.concurrent.Executor;

/**
 * Delivers responses and errors.
 */
public final class ExecutorDelivery implements ResponseHandler {
    /** Used for posting responses. */
    private final Executor executor;

    /**
     * Creates a new delivery that posts to the given handler.
     */
    public ExecutorDelivery(Handler handler) {
        executor = new HandlerExecutor(this, handler);
    }

    public ExecutorDelivery(Executor executor) {
        this.executor = executor;
    }

    @Override
    public final void onResponse(CResponse<?> response, Runnable runnable) {

        executor.execute(new ResponseCallbackTask(this, response, runnable));
    }

    /**
     * Post the response to callback.
     */
    @Override
    public final void onSuccess(NetworkRequest<?> request, CResponse<?> response) {

        request.addEvent("post-response");
        request.respHandled();
        executor.execute(new ResponseDeliveryTask(this, request, response));
    }

    @Override
    public final void onError(NetworkRequest<?> request, NetworkError error) {

        request.addEvent("post-error");
        // Uses the overload without a message id, so the wrapped response has message id 0 and no
        // result.
        CResponse<?> response = CResponse.error(error);
        executor.execute(new ResponseDeliveryTask(this, request, response));
    }
}
