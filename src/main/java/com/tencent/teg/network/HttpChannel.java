/*
 * Each added request is numbered, tracked in currentRequests and run by perform on the executor.
 * It stays tracked until the request's own finish calls onRequestFinished. That set is what
 * cancelAll and onNetworkUnreachable walk. The worker path and onNetworkUnreachable can both try
 * to answer the same request, and deliver lets only the first one through. fetch reads the
 * request's timeout again on each attempt, so a retry rule that changes its current timeout
 * affects the next try.
 */
package com.tencent.teg.network;

import android.text.TextUtils;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.tcp.ExecutorDelivery;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP channel: runs each request with {@link HttpURLConnection} on a worker thread and
 * delivers its outcome through an {@link ExecutorDelivery}. A timeout asks the request's retry
 * rule and tries again with its new timeout; when the rule gives up, the error is delivered.
 */
final class HttpChannel implements TcpChannel {

    /**
     * Counts from 1 per channel, and compareTo uses it to order requests of equal priority.
     */
    private final AtomicInteger sequence = new AtomicInteger();
    /** Requests added and not yet finished. */
    private final Set<NetworkRequest<?>> currentRequests =
            Collections.newSetFromMap(new ConcurrentHashMap<NetworkRequest<?>, Boolean>());
    private final ExecutorService executor;
    private final ExecutorDelivery delivery;

    HttpChannel(ExecutorService executor, ExecutorDelivery delivery) {
        this.executor = executor;
        this.delivery = delivery;
    }

    @Override
    public <T> NetworkRequest<T> addRequest(final NetworkRequest<T> request) {
        // Links the request to this channel so that its finish reaches onRequestFinished and
        // leaves currentRequests.
        request.setSendQueue(this);
        request.setSeq(sequence.incrementAndGet());
        request.addEvent("http-add-to-queue");
        // Tracked before submitting, so cancelAll and onNetworkUnreachable can reach it even while
        // it waits for a worker thread.
        currentRequests.add(request);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                perform(request);
            }
        });
        return request;
    }

    private <T> void perform(NetworkRequest<T> request) {
        // Called once only: CClearCacheRequest does its work here and answers true.
        if (request.isCanceled()) {
            // Canceled before a worker picked it up: it finishes with no outcome delivered.
            request.finish("http-canceled");
            return;
        }
        // The loop repeats only after a timeout that the retry rule accepts; every other path
        // delivers once and returns.
        while (true) {
            try {
                CResponse<T> response = request.parseNetworkResponse(fetch(request));
                // A parsed response that is not a success is delivered as an error carrying its
                // own error.
                deliver(request, response, response.isSuccess() ? null : response.error);
                return;
            } catch (SocketTimeoutException e) {
                try {
                    request.addEvent("http-timeout-retry");
                    request.getRetryRule().retry(new NetworkError("HTTP timeout", e));
                } catch (NetworkError error) {
                    deliver(request, null, error);
                    return;
                }
            } catch (NetworkError e) {
                deliver(request, null, e);
                return;
            } catch (Exception e) {
                deliver(request, null, new NetworkError(e));
                return;
            }
        }
    }

    private static CNetworkResponse fetch(NetworkRequest<?> request) throws IOException, NetworkError {
        HttpURLConnection conn = (HttpURLConnection) new URL(request.getUrl()).openConnection();
        try {
            conn.setConnectTimeout(request.getTimeoutMs());
            conn.setReadTimeout(request.getTimeoutMs());
            conn.setUseCaches(false);
            byte[] body = request.getBody();
            // Method 1 always POSTs, even with no body (an empty one is written); -1 POSTs only
            // with a body, so -1 with a null body is a GET.
            if (request.getMethod() == 1 || (request.getMethod() == -1 && body != null)) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setRequestProperty("Content-Type", request.getBodyContentType());
                OutputStream out = conn.getOutputStream();
                try {
                    out.write(body == null ? new byte[0] : body);
                } finally {
                    out.close();
                }
            }
            int status = conn.getResponseCode();
            // A non-2xx status fails the request with the status as code, e.g. 404 gives code 404,
            // and it is not retried.
            if (status < 200 || status > 299) {
                throw new NetworkError(status, "HTTP status " + status, null);
            }
            // HttpURLConnection lists the status line under a null key, which is skipped; repeated
            // headers are joined, e.g. two Set-Cookie values become "a, b".
            Map<String, String> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
            for (Map.Entry<String, List<String>> header : conn.getHeaderFields().entrySet()) {
                if (header.getKey() != null) {
                    headers.put(header.getKey(), TextUtils.join(", ", header.getValue()));
                }
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            InputStream in = conn.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            return new CNetworkResponse(bytes.toByteArray(), headers);
        } finally {
            // Disconnecting in finally releases the connection on the error paths too.
            conn.disconnect();
        }
    }

    /** Delivers one outcome per request: a later one (e.g. after onNetworkUnreachable) is dropped. */
    private void deliver(NetworkRequest<?> request, CResponse<?> response, NetworkError error) {
        // Locking on the request makes the check and the mark one step, so the worker and
        // onNetworkUnreachable cannot both deliver.
        synchronized (request) {
            if (request.isRespHandled()) {
                return;
            }
            request.respHandled();
        }
        if (error == null) {
            delivery.onSuccess(request, response);
        } else {
            delivery.onError(request, error);
        }
    }

    @Override
    public void cancelAll(Object tag) {
        for (NetworkRequest<?> request : currentRequests) {
            // Tags are compared by identity, so an equal but distinct String does not match;
            // cancel only sets the flag that perform checks before the first attempt.
            if (request.getTag() == tag) {
                request.cancel();
            }
        }
    }

    /** Nothing to check: HTTP keeps no connection. */
    @Override
    public void check() {
    }

    @Override
    public void stop() {
        // shutdown lets submitted requests run to the end but refuses new ones.
        executor.shutdown();
    }

    @Override
    public void onNetworkUnreachable(Throwable tx) {
        for (NetworkRequest<?> request : currentRequests) {
            // Each tracked request gets code 10100 now; its worker may still run, and its later
            // outcome is dropped by deliver.
            deliver(request, null, new NetworkError(10100, tx));
        }
    }

    @Override
    public void onRequestFinished(NetworkRequest<?> request) {
        currentRequests.remove(request);
    }
}
