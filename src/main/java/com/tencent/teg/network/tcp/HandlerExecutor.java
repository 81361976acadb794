/*
 * Adapts an Android Handler to the Executor interface: each command is posted to the handler's
 * queue and runs later on that handler's thread.
 */
package com.tencent.teg.network.tcp;

import android.os.Handler;

import java.util.concurrent.Executor;

/**
 * HandlerExecutor.java
 */
final class HandlerExecutor implements Executor {

    HandlerExecutor(ExecutorDelivery delivery, Handler handler) {
        this.owner = delivery;
        this.handler = handler;
    }
    
    final ExecutorDelivery owner;
    private final Handler handler;
    
    @Override
    public final void execute(Runnable command) {

        handler.post(command);
    }
}
