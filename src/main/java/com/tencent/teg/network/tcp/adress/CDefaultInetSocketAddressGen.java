/*
 * Opens a blocking, connected socket channel to the server within a given timeout. The saved
 * optimal address is tried first. If no address is saved, or connecting to it throws, every cached
 * address is raced in parallel; the first address to connect is saved as the new optimal address,
 * and its channel is returned. The result is null when the race itself fails.
 */
package com.tencent.teg.network.tcp.adress;

import android.os.SystemClock;

import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UtilLog;

import java.net.InetSocketAddress;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class CDefaultInetSocketAddressGen implements IInetSocketAddressGen {
    /**
     * One racer: opens its own channel, connects it to one cached address, and returns a
     * two-element list holding the address and then the channel, which horseRace reads back by
     * index.
     */
    class HorseCallable implements Callable<List<Object>> {

        private int no;
        private InetSocketAddress address;
        private int timeout;

        public HorseCallable(int no, InetSocketAddress address, int timeout) {
            this.no = no;
            this.address = address;
            this.timeout = timeout;
        }

        @Override
        public List<Object> call() throws Exception {
            UtilLog.d("No." + no + " horse start!");
            SocketChannel sc = SocketChannel.open();
            sc.configureBlocking(true);
            // Throws if the connection is not made within the timeout, which excludes this racer
            // from winning the race.
            sc.socket().connect(address, timeout);
            UtilLog.d("No." + no + " horse goal!");
            List<Object> result = new ArrayList<Object>();
            result.add(address);
            result.add(sc);
            return result;
        }
    }

    @Override
    public SocketChannel getInetSocketAddress(int timeout) throws Exception {
        SocketChannel sc = SocketChannel.open();
        sc.configureBlocking(true);
        InetSocketAddress optAddress = null;
        try {
            optAddress = ConstantUtil.INSTANTCE.getOptimalAddress();
            if (optAddress != null) {
                sc.socket().connect(optAddress, timeout);
            } else {
                // The race opens its own channels.
                sc.close();
                sc = horseRace(timeout);
            }
        } catch (Throwable e) {
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONNECT, 10000, -1, null, -1,
                    "optAddress : " + (optAddress == null ? "null " : optAddress + ":" + optAddress.getPort()) + " connect error!", e);
            sc = horseRace(timeout);
        }
        UtilLog.d("Tcp connect %s successed",
                sc == null ? "null " : sc.socket().getInetAddress() + ":" + sc.socket().getPort());
        return sc;
    }

    /**
     * 并行连接所有缓存的地址，取第一个连接成功的作为最优地址。
     *
     * @param timeout
     * @return
     */
    private SocketChannel horseRace(int timeout) {
        // ping
        if (ConstantUtil.INSTANTCE.isLogOpen()) {
            // Runs only while logging is on, and its result is only logged; the race below runs
            // either way.
            try {
                Process process = Runtime.getRuntime().exec("ping -c 3 -w 30 www.portal.example");
                int status = process.waitFor();
                if (status == 0) {
                    UtilLog.d("TCP www.portal.example is reachable in 10000ms!");
                } else {
                    UtilLog.d("TCP www.portal.example is not reachable in 10000ms!");
                }
            } catch (Throwable e) {
                UtilLog.d("TCP www.portal.example is not reachable!");
            }
        }

        final List<InetSocketAddress> addresses = ConstantUtil.INSTANTCE.getCachedAddresses();
        // One thread per cached address, so all racers start at once. With an empty list the pool
        // constructor throws IllegalArgumentException before the try, and the exception leaves
        // this method.
        final ExecutorService executorService = Executors.newFixedThreadPool(addresses.size());
        final List<Callable<List<Object>>> tasks = new ArrayList<Callable<List<Object>>>();
        SocketChannel sc = null;
        for (int i = 0; i < addresses.size(); i++) {
            tasks.add(new HorseCallable(i, addresses.get(i), timeout));
        }

        try {
            long timeMills = SystemClock.elapsedRealtime();
            // invokeAny returns the result of one task that completed without throwing and cancels
            // the rest; if every racer throws, it throws, and the catch leaves sc null.
            List<Object> opt = executorService.invokeAny(tasks);
            timeMills = SystemClock.elapsedRealtime() - timeMills;
            InetSocketAddress connAddress = (InetSocketAddress) (opt.get(0));
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONNECT, 0, -1, null, timeMills,
                    "horse race success , " + "optAddress : " + (connAddress == null ? "null " : connAddress + ":" + connAddress.getPort()) + "!", null);
            ConstantUtil.INSTANTCE.saveOptimalAddress(connAddress);
            executorService.shutdown();
            sc = (SocketChannel) (opt.get(1));

            UtilLog.d("TCP horse race successed!" + timeMills);

        } catch (final Throwable e) {
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONNECT, 10112, -1, null, -1, "horse race error!", e);
            UtilLog.e("TCP horse race failed!", e);
        }
        executorService.shutdown();
        return sc;
    }

}
