package com.tencent.teg.network.tcp;

import android.os.Handler;
import android.os.Looper;

import com.tencent.teg.network.TcpChannel;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.UtilLog;
import com.tencent.teg.util.StringUtil;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * TcpTransport.java
 * 发送请求
 */
public final class TcpTransport implements TcpChannel {

    /** The atomic integer to generate request sequence numbers. */
    private AtomicInteger sequence = new AtomicInteger();
    /** Staging queue for requests which already have an in-flight request. */
    private Map<String, Queue<NetworkRequest<?>>> cacheKeyQueues = new HashMap<>();
    /** Queue for requests which have been send. */
    private Queue<NetworkRequest<?>> waitingQueue = new PriorityBlockingQueue<>(11,new RequestTimeComparator(this));
    /** The queue of send requests. */
    private final PriorityBlockingQueue<NetworkRequest<?>> sendQueue = new PriorityBlockingQueue<>();
    /** Delivers on the main thread. */
    private final ResponseHandler handlerDelivery;
    /** Delivers on the worker thread pool. */
    private final ResponseHandler executorDelivery;
    private TcpSelectorThread readerThread;
    private TcpWriterThread writerThread;
    private ExecutorService executor;
    private TcpConnection connection;
    /**
     * Set while failing requests, so a repeated call returns at once.
     */
    private volatile boolean failureHandling = false;
    private volatile boolean checking = false;
    
    public final TcpConnection getConnection() {

        return connection;
    }

    public final ResponseHandler getHandlerDelivery() {

        return handlerDelivery;
    }

    public final ResponseHandler getExecutorDelivery() {

        return executorDelivery;
    }

    public final PriorityBlockingQueue<NetworkRequest<?>> getSendQueue() {
    
        return sendQueue;
    }

    public final Queue<NetworkRequest<?>> getWaitingQueue() {

        return waitingQueue;
    }

    public final Map<String, Queue<NetworkRequest<?>>> getCacheKeyQueues() {
    
        return cacheKeyQueues;
    }

    public final TcpSelectorThread getReaderThread() {

        return readerThread;
    }

    public TcpTransport(TcpConnection conn) {

        this.connection = conn;
        // This delivery always posts to the main looper.
        this.handlerDelivery = new ExecutorDelivery(new Handler(Looper.getMainLooper()));
        // When the bounded queue is full, the oldest waiting task is dropped for the new one, so
        // deliveries on this path can be lost under load.
        executor = new ThreadPoolExecutor(ConstantUtil.INSTANTCE.getTcpThreadCount(), ConstantUtil.INSTANTCE.getTcpMaxThreadCount(), 60, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(ConstantUtil.INSTANTCE.getTcpQueueCount()),new SocketWorkerThreadFactory(this),new ThreadPoolExecutor.DiscardOldestPolicy());
        this.executorDelivery = new ExecutorDelivery(executor);
        // The connection gets its back-reference before any reader or writer thread is started.
        connection.setTransport(this);
    }
    
    public final void start() {

        UtilLog.d("TCP start!");
        this.readerThread = new TcpSelectorThread(this);
        this.writerThread = new TcpWriterThread(this);
        writerThread.start();
        readerThread.start();
    }

    /**
     * Closes the connection and stops the reader and writer threads. Synchronized with
     * enqueueRequest, so no thread is started for the connection once it is gone.
     */
    @Override
    public final synchronized void stop() {

        UtilLog.d("TCP stop!");
        connection.close();
        connection = null;
        if (readerThread != null) {
            readerThread.requestStop();
        }
        if (writerThread != null) {
            writerThread.shutdown();
        }
    }

    /**
     * Interface method. Fails and clears requests in waitingQueue.
     */
    @Override
    public final void onNetworkUnreachable(Throwable tx) {
        
        if (!failureHandling) {
            failureHandling = true;
            // Requests already waiting are failed once, not a second time from sendQueue.
            sendQueue.removeAll(waitingQueue);
            // From here on, every unacknowledged request is failed from the one list.
            waitingQueue.addAll(sendQueue);
            sendQueue.clear();
            // waitingQueue is a PriorityBlockingQueue; its iterator is a snapshot, so removing
            // during the loop is allowed.
            for (NetworkRequest<?> request : waitingQueue) {
                waitingQueue.remove(request);
                //discard connPack and heartBeat events!
                if (!StringUtil.isEmpty(request.getTag())) {
                    request.finish("tcp-network-not-reachable-close");
                    if (Constants.TCP_CONN.equals(request.getTag()) || Constants.TCP_HEARTBEAT.equals(request.getTag())) {
                        continue;
                    }
                }
                // Every request failed here gets error code 10100.
                NetworkError error = new NetworkError(10100,tx);
                // A positive command is delivered on the main thread, zero or less on the worker
                // pool.
                if (request.getCommand() > 0) {
                    handlerDelivery.onError(request, error);
                } else {
                    executorDelivery.onError(request, error);
                }
            }
            if (!writerThread.isInterrupted()) {    
                writerThread.interrupt();
            }
            failureHandling = false;
        } else {
            return;
        }
    }
    
    @Override
    public final void check() {
        
        // After stop() there is no connection: a late error from the stopping threads is dropped.
        if (!checking && connection != null) {
            // Prevents a second reconnect from starting while one is already running on this path.
            checking = true;
            UtilLog.d("TCP check!");
            connection.reconnect();
            checking = false;
        }
    }

    /**
     * Cancels all waiting requests matching the filter by marking them as canceled.
     * @param filter The filter used to determine which requests to cancel.
     */
    private void cancelMatching(RequestFilter filter) {

        // Only marks the requests; one still in sendQueue is finished instead of sent when the
        // writer takes it.
        for (NetworkRequest<?> request : waitingQueue) {
            if (filter.matches(request)) {
                request.cancel();
            }
        }
    }
    
    /**
     * Cancels all requests in waitingQueue for the given tag.
     * @throws IllegalArgumentException null tag.
     */
    @Override
    public final void cancelAll(final Object tag) {

        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelMatching(new TagFilter(this, tag));
    }

    /**
     * Add a request to sendQueue and put it in the inFlight queue for polling.
     * @return The passed-in request
     */
    @Override
    public final <T> NetworkRequest<T> addRequest(NetworkRequest<T> request) {

        request.setSendQueue(this);
        // Sequence numbers start at 1 and rise by one for each request added.
        request.setSeq(sequence.incrementAndGet());
        request.addEvent("tcp-add-to-queue : " + request.getTag());

        if (!StringUtil.isEmpty(request.getTag())) {
            if (Constants.TCP_CONN.equals(request.getTag()) || Constants.TCP_HEARTBEAT.equals(request.getTag())) {

                // A connection or heartbeat request that is already waiting returns null and is
                // not sent again.
                if (waitingQueue.contains(request)) {
                    return null;
                } else {
                    waitingQueue.add(request);
                }
                return enqueueRequest(request);

            } else if (Constants.TCP_NOACK.equals(request.getTag()) || Constants.LOG_TAG.equals(request.getTag()) || Constants.CONF_TYPE.equals(request.getTag())) {
                return enqueueRequest(request);
            }
        }

        // Insert request
        waitingQueue.add(request);

        // Process requests in the order they are added.
        synchronized (cacheKeyQueues) {
            String cacheKey = request.getCacheKey();
            // The key being present means a request with it is in flight; later ones wait here and
            // share that request's response.
            if (cacheKeyQueues.containsKey(cacheKey)) {
                // There is already a request in flight. Queue up.
                Queue<NetworkRequest<?>> stagedRequests = cacheKeyQueues.get(cacheKey);
                // A null value means one request is in flight with none waiting yet, so the list
                // is created by the first request that has to wait.
                if (stagedRequests == null) {
                    stagedRequests = new LinkedList<NetworkRequest<?>>();
                }
                stagedRequests.add(request);
                cacheKeyQueues.put(cacheKey, stagedRequests);
                UtilLog.d("IRequest for cacheKey=%s is in flight, putting on hold.", cacheKey);
            } else {
                // Insert 'null' queue for this cacheKey, indicating there is now a request in
                // flight.
                cacheKeyQueues.put(cacheKey, null);
                enqueueRequest(request);
            }
        }
        // A staged request is returned without being sent.
        return request;
    }

    /**
     * Enqueue the event in the process queue, and wake up readerThread, writerThread. Synchronized,
     * so that concurrent callers start at most one new reader and one new writer.
     */
    private synchronized <T> NetworkRequest<T> enqueueRequest(NetworkRequest<T> request) {

        // Only untagged requests trigger a reconnect check when the connection is down.
        if (!connection.isConnected() && StringUtil.isEmpty(request.getTag())) {
            check();
        }
        sendQueue.add(request);
        // A reader or writer that has stopped or died is replaced on the next enqueue.
        if (readerThread == null || !readerThread.isAlive() || readerThread.getState() == Thread.State.TERMINATED) {
            readerThread = new TcpSelectorThread(this);
            readerThread.start();
        }
        readerThread.wakeup();
        // The writer is interrupted so it takes up the newly queued request.
        if (writerThread != null && !writerThread.isInterrupted()) {
            writerThread.interrupt();
        }
        if (writerThread == null || !writerThread.isAlive() || writerThread.getState() == Thread.State.TERMINATED) {
            writerThread = new TcpWriterThread(this);
            writerThread.start();
        }
        return request;
    }
    
    /**
     * Nothing to do here: requests leave the queues in SocketIoHandler or in onNetworkUnreachable.
     */
    @Override
    public final void onRequestFinished(NetworkRequest<?> request) {}

}
