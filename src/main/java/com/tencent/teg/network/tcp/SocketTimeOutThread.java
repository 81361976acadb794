package com.tencent.teg.network.tcp;

import android.os.SystemClock;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.retry.IRetryRule;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.StringUtils;
import com.tencent.teg.util.UtilLog;

import java.util.Queue;

/**
 * Watchdog for in-flight TCP requests: sleeps until the oldest request in currentReqs is due, then
 * retries it or fails it. It only ever reads the queues handed over by the queue manager at
 * construction.
 */
public class SocketTimeOutThread extends Thread {
    private volatile boolean isStop = false;
    private Queue<ARequest<?>> sendingReqs;
    private Queue<ARequest<?>> currentReqs;
    private SocketInputThread inputThread;
    private CTcpClient tcpClient;
    private CTcpQueueManager tcpQueueManager;

    public SocketTimeOutThread(CTcpQueueManager tcpQueueManager) {
        this.tcpQueueManager = tcpQueueManager;
        this.sendingReqs = tcpQueueManager.getSendingReqs();
        this.currentReqs = tcpQueueManager.getCurrentReqs();
        this.inputThread = tcpQueueManager.getInputThread();
        this.tcpClient = tcpQueueManager.getTcpClient();
    }

    public void stopThread() {
        isStop = true;
        interrupt();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (true) {
            try {
                // Idle wait with no deadline; the thread only wakes when another thread interrupts
                // it after queueing a request.
                while (currentReqs.isEmpty() && sendingReqs.isEmpty()) {
                    // 防止InterruptedException导致状态被清除
                    if (isInterrupted()) {
                        // Clears a pending interrupt first, so that a wake-up meant for the
                        // previous wait does not end this sleep at once.
                        Thread.interrupted();
                    }
                    Thread.sleep(Long.MAX_VALUE);
                }
                // With the socket gone no reply can arrive, so every pending request is failed
                // before any timeout is checked.
                if (!tcpClient.isSocketConnected()) {
                    tcpQueueManager.clearReqs(new NetworkError("network not reach"));
                }

                ARequest<?> request;
                while ((request = currentReqs.peek()) != null) {
                    // 距离该请求超时的剩余时间
                    long sleepTime = request.getTimeoutMs() + request.getReqBirthTime() - SystemClock.elapsedRealtime();
                    if (sleepTime > 0) {
                        // While waiting on the head request, the input thread is signalled to keep
                        // reading replies.
                        inputThread.sendMsg();
                        // 防止InterruptedException导致状态被清除
                        if (isInterrupted()) {
                            Thread.interrupted();
                        }
                        Thread.sleep(sleepTime);
                    } else {
                        String reportType = "";
                        Throwable lte = null;
                        try {
                            // Removed before the retry decision so that a request that gives up is
                            // not left in the queue.
                            currentReqs.remove(request);
                            attemptRetryOnException("", request, new NetworkError(request.getTag() + "timeOut" + " , sleepTime:"
                                    + sleepTime, null));
                            // 重设时间
                            request.setReqBirthTime(SystemClock.elapsedRealtime());
                            sendingReqs.add(request);
                            currentReqs.add(request);
                        } catch (NetworkError e) {
                            reportType = Constants.REPORT_TYPE_PUBLISH;
                            lte = e;
                        } catch (final Throwable e) {
                            reportType = Constants.REPORT_TYPE_PUBLISH;
                            lte = new NetworkError("other reason " + "timeOut.", e);
                        } finally {
                            if (lte != null) {
                                if (!StringUtils.isEmpty(request.getTag())) {
                                    if (Constants.TCP_CONN.equals(request.getTag())) {
                                        reportType = Constants.REPORT_TYPE_CONN;
                                        lte = new NetworkError(
                                                "connPack " + "timeOut" + " , close tcp , wait next heartbeat.");
                                        request.finish("tcp-conn-timeout-close");
                                        // A connect packet that times out closes the socket and
                                        // marks it as sleeping, so the next heartbeat reconnects.
                                        tcpClient.setSocketSleeped(true);
                                        tcpClient.close();
                                    } else if (Constants.TCP_HEARTBEAT.equals(request.getTag())) {
                                        reportType = "";
                                        lte = new NetworkError("heartPack " + "timeOut" + " , reconnect.");
                                        request.finish("tcp-heartbeat-timeout-close");
                                        // A heartbeat timeout lowers the heartbeat interval,
                                        // closes the socket and asks the queue manager to check
                                        // the connection again.
                                        tcpClient.reduceTcpHeartSecond();
                                        // 心跳包超时，关闭连接
                                        tcpClient.close();
                                        tcpQueueManager.check();
                                    } else {
                                        // A tagged request that is neither conn nor heartbeat
                                        // leaves the inner loop with no error handler called; the
                                        // outer loop then checks the queues again.
                                        break;
                                    }
                                } else {
                                    //非conn，非heartbeat，正常的waiting or request
                                    tcpClient.getHandler().handleError(request, (NetworkError) lte);
                                }
                            }

                            //打印exceptionlist的所有异常，上报
                            while (lte != null) {
                                UtilLog.e(lte, lte.getMessage());
                                AndroidUtil.mqttReport(reportType, 10107, -1, null, -1,
                                        lte.getMessage(), lte);
                                lte = lte.getCause();
                            }
                        }
                    }
                }
            } catch (InterruptedException e) {
                // An interrupt only ends the thread after stopThread; otherwise it only wakes the
                // loop.
                if (isStop) {
                    return;
                }
            }
        }
    }

    /**
     * Conn and heartbeat requests are never retried; every other request is passed to its retry
     * rule, which throws NetworkError to give up. Either way an event records the timeout in use.
     */
    private static void attemptRetryOnException(String logPrefix, ARequest<?> request, NetworkError exception)
            throws NetworkError {
        IRetryRule retryRule = request.getRetryRule();
        int oldTimeout = request.getTimeoutMs();
        try {
            if (!StringUtils.isEmpty(request.getTag()) && (Constants.TCP_CONN.equals(request.getTag())
                    || Constants.TCP_HEARTBEAT.equals(request.getTag()))) {
                throw exception;
            } else {
                retryRule.retry(exception);
            }

        } catch (NetworkError e) {
            request.addEvent(String.format("%s-tcp-timeout-giveup [timeout=%s]", logPrefix, oldTimeout));
            throw e;
        }
        request.addEvent(String.format("%s-tcp-retry [timeout=%s]", logPrefix, oldTimeout));
    }
}
