/*
 * Runs a background thread that enforces reply deadlines for the TCP transport's requests, sharing
 * the transport's send and waiting queues with the other threads that use them. While both queues
 * are empty it sleeps until interrupted. When the head of the waiting queue passes its deadline,
 * the request is passed through its retry rule and re-queued on both queues with a fresh start
 * time. When a retry is refused, connection and heartbeat packets close the connection, and other
 * requests receive an error through the connection's handler. shutdown() sets the stop mark before
 * interrupting, so the catch block can tell a stop from a wake-up.
 */
package com.tencent.teg.network.tcp;

import android.os.SystemClock;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.retry.IRetryRule;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.StringUtil;
import com.tencent.teg.util.UtilLog;

import java.util.Queue;

public class TcpWriterThread extends Thread {
    /**
     * Volatile because shutdown() writes it from another thread while run() reads it.
     */
    private volatile boolean isStop = false;
    private Queue<NetworkRequest<?>> sendingReqs;
    /**
     * Requests sent and still waiting for a reply; each one's deadline is its birth time plus its
     * timeout.
     */
    private Queue<NetworkRequest<?>> currentReqs;
    private TcpConnection tcpClient;
    private TcpTransport tcpQueueManager;

    public TcpWriterThread(TcpTransport tcpQueueManager) {
        this.tcpQueueManager = tcpQueueManager;
        this.sendingReqs = tcpQueueManager.getSendQueue();
        this.currentReqs = tcpQueueManager.getWaitingQueue();
        this.tcpClient = tcpQueueManager.getConnection();
    }

    public void shutdown() {
        isStop = true;
        interrupt();
    }

    @Override
    public void run() {
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        while (!isStop) {
            try {
                // Both queues are filled by other threads, which are expected to interrupt this
                // one; the loop re-checks the stop mark and both queues after every wake-up.
                while (!isStop && currentReqs.isEmpty() && sendingReqs.isEmpty()) {
                    // 防止InterruptedException导致状态被清除
                    if (isInterrupted()) {
                        // Clears a pending interrupt first, so that a wake-up meant for the
                        // previous wait does not end this sleep at once; the queues and the stop
                        // mark are checked again, since the interrupt may announce them.
                        Thread.interrupted();
                        continue;
                    }
                    // Sleeps until an interrupt arrives, which lands in the outer catch and
                    // restarts the loop.
                    Thread.sleep(Long.MAX_VALUE);
                }
                if (!tcpClient.isConnected()) {
                    tcpQueueManager.onNetworkUnreachable(new NetworkError("network not reach"));
                }

                NetworkRequest<?> request;
                // Only the head is examined, so a later request with an earlier deadline is not
                // timed out until every request ahead of it has left the queue.
                while ((request = currentReqs.peek()) != null) {
                    // 距离该请求超时的剩余时间
                    long sleepTime = request.getTimeoutMs() + request.getReqBirthTime() - SystemClock.elapsedRealtime();
                    if (sleepTime > 0) {
                        tcpQueueManager.getReaderThread().wakeup();
                        // 防止InterruptedException导致状态被清除
                        if (isInterrupted()) {
                            Thread.interrupted();
                        }
                        // An interrupt during this sleep ends it early, and the loop then re-reads
                        // the head, which may have been answered and removed in the meantime.
                        Thread.sleep(sleepTime);
                    } else {
                        String reportType = "";
                        Throwable lte = null;
                        try {
                            // Removed before the retry decision so that a refused request does not
                            // stay in the waiting queue.
                            currentReqs.remove(request);
                            attemptRetryOnException("", request, new NetworkError(request.getTag() + "timeOut" + " , sleepTime:"
                                    + sleepTime, null));
                            // 重设时间
                            request.setReqBirthTime(SystemClock.elapsedRealtime());
                            // A retried request goes back on both queues: once to be sent again
                            // and once to wait for its new deadline.
                            sendingReqs.add(request);
                            currentReqs.add(request);
                        } catch (NetworkError e) {
                            // A NetworkError means the retry was refused; it is kept so the
                            // finally block can fail the request and report it.
                            reportType = Constants.REPORT_TYPE_PUBLISH;
                            lte = e;
                        } catch (final Throwable e) {
                            reportType = Constants.REPORT_TYPE_PUBLISH;
                            lte = new NetworkError("other reason " + "timeOut.", e);
                        } finally {
                            if (lte != null) {
                                // An untagged request takes the same error path as a tagged
                                // request that is neither a connection nor a heartbeat packet.
                                if (!StringUtil.isEmpty(request.getTag())) {
                                    if (Constants.TCP_CONN.equals(request.getTag())) {
                                        reportType = Constants.REPORT_TYPE_CONNECT;
                                        lte = new NetworkError(
                                                "connPack " + "timeOut" + " , close tcp , wait next heartbeat.");
                                        request.finish("tcp-conn-timeout-close");
                                        // Marks the socket as sleeping before closing it, so the
                                        // next heartbeat, rather than this thread, starts the
                                        // reconnect.
                                        tcpClient.setSocketSleeping(true);
                                        tcpClient.close();
                                    } else if (Constants.TCP_HEARTBEAT.equals(request.getTag())) {
                                        reportType = "";
                                        lte = new NetworkError("heartPack " + "timeOut" + " , reconnect.");
                                        request.finish("tcp-heartbeat-timeout-close");
                                        // A heartbeat timeout shortens the heartbeat interval,
                                        // closes the socket, and then asks the transport to check
                                        // the connection.
                                        tcpClient.reduceTcpHeartInterval();
                                        // 心跳包超时，关闭连接
                                        tcpClient.close();
                                        tcpQueueManager.check();
                                    } else {
                                        // Any other tagged request is failed like an untagged one.
                                        tcpClient.getHandler().dispatchError(request, (NetworkError) lte);
                                    }
                                } else {
                                    //非conn，非heartbeat，正常的waiting or request
                                    tcpClient.getHandler().dispatchError(request, (NetworkError) lte);
                                }
                            }

                            //打印exceptionlist的所有异常，上报
                            while (lte != null) {
                                // Walks the cause chain, logging and reporting each error in turn,
                                // so a wrapped throwable is reported as well as its wrapper.
                                UtilLog.e(lte, lte.getMessage());
                                AndroidUtil.mqttReport(reportType, 10107, -1, null, -1,
                                        lte.getMessage(), lte);
                                lte = lte.getCause();
                            }
                        }
                    }
                }
                // Requests that wait only in sendingReqs (no reply expected) have no deadline:
                // poll for them instead of spinning until the selector takes them.
                if (!sendingReqs.isEmpty()) {
                    // Requests that sit only in the send queue have no deadline here, so they are
                    // polled every 100 ms instead.
                    Thread.sleep(100L);
                }
            } catch (InterruptedException e) {
                // An interrupt only ends the thread after shutdown; otherwise it only wakes the
                // loop.
                if (isStop) {
                    return;
                }
            }
        }
    }

    /**
     * Decides whether a timed-out request may be sent again. Connection and heartbeat packets are
     * always refused; every other request is passed to its retry rule, which refuses by throwing.
     * Each outcome is written to the request's event log together with the timeout read before the
     * rule ran, and a refusal is rethrown to the caller.
     */
    private static void attemptRetryOnException(String logPrefix, NetworkRequest<?> request, NetworkError exception)
            throws NetworkError {
        IRetryRule retryRule = request.getRetryRule();
        int oldTimeout = request.getTimeoutMs();
        try {
            if (!StringUtil.isEmpty(request.getTag()) && (Constants.TCP_CONN.equals(request.getTag())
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
