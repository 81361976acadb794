package com.tencent.teg.network;

import com.tencent.teg.network.request.NetworkRequest;

/**
 * A channel that sends requests and delivers their responses: the TCP transport, or the HTTP
 * channel from {@link HttpChannelFactory}.
 */
public interface TcpChannel {

    /**
     * Queues a request for sending.
     */
    <T> NetworkRequest<T> addRequest(NetworkRequest<T> request);

    /**
     * Cancels every queued or waiting request with this tag.
     */
    void cancelAll(Object tag);

    /**
     * Checks the connection and reconnects when it is gone.
     */
    void check();

    /**
     * Closes the channel and stops its threads.
     */
    void stop();

    /**
     * Fails every queued and waiting request.
     */
    void onNetworkUnreachable(Throwable tx);

    /**
     * Called by a request when it is finished.
     */
    void onRequestFinished(NetworkRequest<?> request);
}
