/*
 * Runnable that passes one response to the owning connection's data handler through
 * handleCResponse. SocketIoHandler queues it through handlerDelivery for each response it parses.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.response.CResponse;

/**
 * ResponseTask.java
 */
final class ResponseTask implements Runnable {

    ResponseTask(SocketIoHandler ioHandler, CResponse<?> response) {
        this.owner = ioHandler;
        this.response = response;
    }
    
    final SocketIoHandler owner;
    
    private final CResponse response;
    
    @Override
    public final void run() {

        owner.owner.dataHandler.handleCResponse(response);
    }
}
