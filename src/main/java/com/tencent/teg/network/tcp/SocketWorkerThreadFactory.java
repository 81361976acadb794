/*
 * Names each new thread SocketConnectWorker-N, with N counting up from 1 for each factory
 * instance; TcpTransport gives it to its worker thread pool.
 */
package com.tencent.teg.network.tcp;

import java.util.concurrent.ThreadFactory;

final class SocketWorkerThreadFactory implements ThreadFactory {
    
    SocketWorkerThreadFactory(TcpTransport transport) {
        this.owner = transport;
        threadCount = 0;
    }
    
    final TcpTransport owner;
    
    private int threadCount;
    
    @Override
    public final Thread newThread(Runnable runnable) {

        threadCount++;
        return new Thread(runnable, "SocketConnectWorker-"+threadCount);
    }
}
