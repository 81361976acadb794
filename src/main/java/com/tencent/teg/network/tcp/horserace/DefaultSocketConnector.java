/*
 * Returns a blocking SocketChannel to the server, reached in one of three ways. With useTestEnv
 * set it connects to a fixed test address. Otherwise it tries the address ConstantUtil saved from
 * an earlier race, and with none saved it races every cached address and keeps the first to
 * connect. A throwable on the first two paths is reported with code 10000 and, outside the test
 * environment, falls back to the race. A race winner is saved as the new optimal address, and the
 * returned channel's peer is written to the static TcpConnection.remoteAddress.
 */
package com.tencent.teg.network.tcp.horserace;

import android.os.SystemClock;

import com.tencent.teg.network.tcp.TcpConnection;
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

/**
 * 默认的赛马类 ;
 * 1、如果useTestEnv已经打开，则直接尝试连接测试地址，失败不走赛马逻辑;
 * 2、如果上次连接成功，就尝试连接上次成功的地址,失败了才走赛马逻辑;
 * 3、否则进行赛马连接.
 */
public final class DefaultSocketConnector implements SocketConnector {
    /**
     * Shared by every instance: when true, connect goes only to the fixed test address, and a
     * failure there returns without racing.
     */
    public static boolean useTestEnv = false;

    @Override
    public SocketChannel connect(int timeoutMills) throws Exception {
        InetSocketAddress optimalAddress = null;
        SocketChannel socketChannel = null;
        try {
            UtilLog.d("DefaultSocketConnector ->connect with timeout = %d", timeoutMills);
            socketChannel = SocketChannel.open();
            // The timeout-taking connect on the channel's socket requires blocking mode and throws
            // IllegalBlockingModeException otherwise.
            socketChannel.configureBlocking(true);
            optimalAddress = ConstantUtil.INSTANTCE.getOptimalAddress();
            if (useTestEnv) {
                socketChannel.socket().connect(new InetSocketAddress("203.0.113.10", 80), timeoutMills);
                UtilLog.d("TCP connected test env!");
            } else if (optimalAddress != null && socketChannel != null) {
                socketChannel.socket().connect(optimalAddress, timeoutMills);
            } else {
                // Without a test environment or a saved best address, the race result replaces the
                // channel opened above, which is closed first.
                socketChannel.close();
                socketChannel = horseRace(timeoutMills);
            }
        }catch (Throwable e) {
            UtilLog.e("getInetSocketAddress error " + e.getMessage() + " " + e.getStackTrace());
            try {
                AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONNECT, 10000
                        , -1, null, -1, "optAddress : " + (optimalAddress == null ? "null " : optimalAddress + ":" + optimalAddress.getPort()) + " connect error!", e);
            } catch (Throwable e1) {
                UtilLog.e("TCP AndroidUtil.mqttReport");
            }
            // Example: the saved address refuses the connection, so code 10000 is reported with
            // that address, and the race then picks and saves a new one.
            if (!useTestEnv) {
                socketChannel = horseRace(timeoutMills);
            } else {
                UtilLog.e("Tcp test evn connect failed with " + e.getMessage());
            }
        }

        if (socketChannel != null) {
            // Set whenever a non-null channel is returned, so this static field holds the peer of
            // the most recent connect across all instances.
            TcpConnection.remoteAddress = (socketChannel == null ? "localhost " :
                    (socketChannel.socket().getInetAddress() + ":" + socketChannel.socket().getPort()));
        }
        return socketChannel;
    }

    private SocketChannel horseRace(final int timeoutMills) {

        // A diagnostic ping that runs only when logging is on. waitFor blocks this thread until
        // the ping exits, and the result is only logged, so it never changes which address wins.
        if (ConstantUtil.isLogOpen()) {
            try {
                Process process = Runtime.getRuntime().exec("ping -c 3 -w 30 www.qq.com");
                if (process.waitFor() == 0) {
                    UtilLog.d("TCP www.qq.com is reachable in " + 10000 + "ms!");
                } else {
                    UtilLog.d("TCP www.qq.com is not reachable in " + 10000 + "ms!");
                }
            } catch (Throwable e) {
                UtilLog.d("TCP www.qq.com is not reachable!");
            }
        }

        final List<InetSocketAddress> raceList = ConstantUtil.INSTANTCE.getCachedAddresses();
        // One thread per cached address lets all racers connect in parallel. An empty list makes
        // newFixedThreadPool throw IllegalArgumentException before the try, so that exception
        // leaves horseRace instead of null being returned.
        ExecutorService raceConnectExecutor = Executors.newFixedThreadPool(raceList.size());
        List<Callable<List>> tasks = new ArrayList<>();
        for (int i = 0; i < raceList.size(); i++) {
            tasks.add(new RaceConnectTask(this, i, raceList.get(i), timeoutMills));
        }

        try {
            long startTime = SystemClock.elapsedRealtime();
            // invokeAny blocks until one task returns normally, hands back that task's list and
            // cancels the rest; if every racer throws, it throws ExecutionException, which the
            // catch below turns into a null result.
            List fastestList = raceConnectExecutor.invokeAny(tasks);
            long timeConsume = SystemClock.elapsedRealtime() - startTime;
            // RaceConnectTask builds its list with the address at index 0 and the connected
            // channel at index 1.
            InetSocketAddress raceOptAddress = (InetSocketAddress) fastestList.get(0);
            SocketChannel socketChannel = (SocketChannel) fastestList.get(1);
            try {
                String host = socketChannel == null ? "null" : (socketChannel.socket().getInetAddress() + ":" + socketChannel.socket().getPort());
                UtilLog.d("TCP horse race successed!" + timeConsume + " host " + host);
                AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONNECT, 0, -1, null, timeConsume, "horse race success , optAddress : " + (raceOptAddress == null ? "null " : raceOptAddress + ":" + raceOptAddress.getPort()) + "!", null);
                // Saving the winner lets the next connect try that address directly and skip the
                // race.
                ConstantUtil.INSTANTCE.saveOptimalAddress(raceOptAddress);
                raceConnectExecutor.shutdown();
            } catch (Throwable ee) {
            }

            return socketChannel;
        } catch (Throwable e) {
            // A failed race shuts the pool down too, so its threads end.
            raceConnectExecutor.shutdown();
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_CONNECT, 10112, -1, null, -1, "horse race error!", e);
            UtilLog.e("TCP horse race failed!", e);
            return null;
        }

    }
}
