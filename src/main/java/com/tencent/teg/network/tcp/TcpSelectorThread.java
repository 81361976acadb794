/*
 * Runs the IO loop for the TcpConnection taken from the TcpTransport at construction. Each pass
 * starts a connect when needed, blocks in select, then writes queued requests and reads replies
 * through the SocketIoHandler attached to the connection's key. Other threads call wakeup() after
 * queuing sends, so a blocked select returns and the key gains OP_WRITE. They call requestStop()
 * to end the loop. A failure is logged and reported with a numeric code, the connection is closed,
 * the transport's check() runs, and the loop continues until stop is requested.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.error.NInnerError;
import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.error.NUnexpectedDataError;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UtilLog;

import java.io.IOException;
import java.nio.channels.NoConnectionPendingException;
import java.nio.channels.NotYetConnectedException;
import java.nio.channels.SelectionKey;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * 所有tcp通道的控制中枢
 * 所有IO相关的操作，都交给这个线程执行
 */
public final class TcpSelectorThread extends Thread {
    private TcpTransport manager;
    private TcpConnection connection;
    /**
     * volatile so a value set by requestStop on another thread is seen by the loop test and by the
     * InterruptedException handler.
     */
    private volatile boolean stopRequested = false;

    public TcpSelectorThread(TcpTransport m) {
        manager = m;
        connection = m.getConnection();
    }

    /**
     * 退出建连和读写线程
     */
    public final void requestStop() {
        // The flag is set before the interrupt, so the InterruptedException handler reads true and
        // returns instead of starting another pass.
        stopRequested = true;
        interrupt();
    }

    @Override
    public final void run() {
        // A near-top Android priority, so selector IO is not starved by
        // other threads.
        android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_URGENT_AUDIO);
        Throwable error = null;
        int code = 0;

        try {
            while (!stopRequested) {
                //对socket通道建连、检测通道选择
                try {
                    // Connect is only started when the connection is neither open nor parked
                    // after a connPack timeout (isSocketSleeping, cleared by reconnect()).
                    if (!connection.isConnected() && !connection.isSocketSleeping()) {
                        connection.connect();
                    }
                    // A zero count means select returned with nothing ready, for example after
                    // wakeup() or an interrupt; the 100 ms sleep keeps the loop from spinning, and
                    // an interrupt during it lands in the InterruptedException handler.
                    if (connection.getSelector().select() <= 0) {
                        Thread.sleep(100L);
                    }
                    // A selector returns at once while its thread's interrupt flag is set, so the
                    // flag is cleared here to let the next select block again.
                    if (isInterrupted()) {
                        interrupted();
                    }
                    Iterator<SelectionKey> selectedKeys = connection.getSelector().selectedKeys()
                            .iterator();
                    SocketChannel channel;
                    SelectionKey key;
                    SocketIoHandler ioHandler;
                    //处理读写任务
                    while (selectedKeys.hasNext()) {
                        key = selectedKeys.next();

                        // The selector never removes keys from its selected set, so each key must
                        // be removed here or it would be reported again on the next pass.
                        selectedKeys.remove();

                        if (!key.isValid()) {
                            continue;
                        }

                        //写输出
                        if (key.isWritable() && (key.equals(connection.getSelectionKey()))) {
                            channel = (SocketChannel) key.channel();
                            ioHandler = (SocketIoHandler) key.attachment();
                            // A true result keeps write interest so select fires again for the
                            // rest; false leaves only read interest, so an always-writable socket
                            // does not wake select on every pass.
                            boolean isSwitchInterest = ioHandler.writeRequests(channel);
                            // Changing interestOps on a key whose channel is closed throws
                            // CancelledKeyException, hence the open check.
                            if (channel.isOpen()) {
                                if (isSwitchInterest) {
                                    key.interestOps(SelectionKey.OP_WRITE
                                            | SelectionKey.OP_READ);
                                } else {
                                    key.interestOps(SelectionKey.OP_READ);
                                }
                            }
                        }

                        //读输入
                        if (key.isReadable() && (key.equals(connection.getSelectionKey()))) {
                            channel = (SocketChannel) key.channel();
                            ioHandler = ((SocketIoHandler) key.attachment());
                            ioHandler.onReadable(channel);
                            if (channel.isOpen()) {
                                // After a read, write interest is set again so anything queued
                                // meanwhile is sent on the next select.
                                key.interestOps(SelectionKey.OP_WRITE
                                        | SelectionKey.OP_READ);
                            }
                        }
                    }
                } catch (InterruptedException e) {
                    // An interrupt from requestStop ends the thread, with the finally block still
                    // running; any other interrupt just starts a new pass.
                    if (stopRequested) {
                        return;
                    } else {
                        continue;
                    }
                } catch (NotYetConnectedException e) {
                    // Thrown while the channel is not yet connected; the pass is retried without a
                    // report.
                    continue;
                } catch (IOException e) {
                    // Example: an IOException gives code 10103 and a NetworkError wrapping it, so
                    // the report walk logs the NetworkError and then the IOException, both with
                    // 10103.
                    code = 10103;
                    error = new NetworkError(code, "TcpClient发生IO异常，链路可能被关闭", e);
                } catch (NInnerError e) {
                    code = 10104;
                    error = new NetworkError(code, "TcpClient发生内部异常", e);
                } catch (NUnexpectedDataError e) {
                    code = 10108;
                    error = new NetworkError(code, "TcpClient发生非预期数据异常", e);
                } catch (NParseError e) {
                    // Parse failures share code 10104 with inner errors.
                    code = 10104;
                    error = new NetworkError(code, "TcpClient数据解析异常", e);
                }catch (NoConnectionPendingException e){
                    code = 10110;
                    error = new NetworkError(code, "TcpClient正在连接网络，等待唤醒即可", e);
                } catch (Exception e) {
                    code = 10109;
                    error = new NetworkError(code, "TcpClient发生未知异常", e);
                }
                if (error != null) {
                    // Walks the cause chain, logging and reporting each link with the same code;
                    // the walk leaves error null, so the finally block does not report this chain
                    // a second time.
                    while (error != null) {
                        UtilLog.e(error, error.getMessage());
                        AndroidUtil.mqttReport(Constants.REPORT_TYPE_CLICK, code, -1, null, -1, error.getMessage(), error);
                        error = error.getCause();//递归打印堆栈并上报
                    }
                    // Closing before check() means the next pass tests isConnected again before
                    // selecting.
                    connection.close();
                    manager.check();
                }
            }

        } finally {
            // A connect that finished while stop() ran (close() skips a connect in progress).
            if (stopRequested) {
                connection.close();
            }
            // error is non-null here only when the thread leaves before an in-loop report walk has
            // finished.
            if (error != null) {
                Throwable err = error;
                while (err != null) {
                    UtilLog.e(err, err.getMessage());
                    AndroidUtil.mqttReport(Constants.REPORT_TYPE_CLICK, code, -1, null, -1, err.getMessage(), err);
                    err = err.getCause();//递归打印堆栈并上报
                }
                connection.close();
                manager.check();
            }
        }
    }

    /**
     * 主动唤醒线程，触发开始写socket操作
     * 需要check目前的socketChannel选择器
     */
    public final boolean wakeup() {
        try {
            // Does nothing unless the key exists, is still valid and the transport's send queue
            // holds something.
            if (connection.getSelectionKey() != null && connection.getSelectionKey().isValid()
                    && !manager.getSendQueue().isEmpty()) {
                // The selector is woken both before and after the interest change, so a select
                // already blocking returns and the next one sees OP_WRITE.
                connection.getSelector().wakeup();
                synchronized (connection.getSelectionKey()) {
                    connection.getSelectionKey().interestOps(SelectionKey.OP_WRITE | SelectionKey.OP_READ);
                }
                connection.getSelector().wakeup();
            }
        } catch (Exception ex) {
            // Any failure, such as the key being cancelled between the validity check and
            // interestOps, is reported with code 10111 and handed to check().
            AndroidUtil.mqttReport(Constants.REPORT_TYPE_CLICK, 10111, -1, null, -1, "Tcp wakeup error", ex);
            manager.check();
        }
        // Every path shown returns true, including the failure path.
        return true;
    }
}
