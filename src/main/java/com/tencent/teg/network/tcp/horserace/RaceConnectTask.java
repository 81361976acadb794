/*
 * One racer in horseRace. call() opens a blocking SocketChannel and connects it to a single
 * address within the timeout, then returns a two-element list of that address and the connected
 * channel, which horseRace reads by index. A failed connect closes the channel and rethrows, so
 * invokeAny counts this racer as failed and waits for another. The index appears only in log
 * lines.
 */
package com.tencent.teg.network.tcp.horserace;

import com.tencent.teg.util.UtilLog;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

final class RaceConnectTask implements Callable {
    final DefaultSocketConnector connector;
    private int index;
    private InetSocketAddress address;
    private int timeout;

    public RaceConnectTask(DefaultSocketConnector defaultSocketConnector, int index, InetSocketAddress addr, int timeout) {
        connector = defaultSocketConnector;
        this.index = index;
        address = addr;
        this.timeout = timeout;
    }

    @Override
    public final Object call() throws Exception {
        UtilLog.d("No." + index + " horse start!");
        SocketChannel sc = SocketChannel.open();
        try {
            sc.configureBlocking(true);
            sc.socket().connect(address, timeout);
        } catch (Exception e) {
            // A racer that fails closes its channel.
            sc.close();
            throw e;
        }
        UtilLog.d("No." + index + " horse goal!");
        List r = new ArrayList();
        r.add(address);
        r.add(sc);
        return r;
    }
}
