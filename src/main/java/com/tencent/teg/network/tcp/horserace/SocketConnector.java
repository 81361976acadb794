/*
 * Contract for opening a connected SocketChannel within a millisecond timeout.
 */
package com.tencent.teg.network.tcp.horserace;

import java.nio.channels.SocketChannel;

public interface SocketConnector {
    SocketChannel connect(int timeoutMills) throws Exception;
}
