/*
 * Supplies a connected socket channel, given a connect timeout.
 */
package com.tencent.teg.network.tcp.adress;

import java.nio.channels.SocketChannel;

public interface IInetSocketAddressGen {
    public SocketChannel getInetSocketAddress(int timeout) throws Exception;
}
