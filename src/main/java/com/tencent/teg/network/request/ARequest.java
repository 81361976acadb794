package com.tencent.teg.network.request;

import com.tencent.teg.network.response.ErrorListener;

/**
 * A request built from a URL; the method defaults to -1 (POST with a body, else GET).
 */
public abstract class ARequest<T> extends NetworkRequest<T> {

    public ARequest(String url, ErrorListener errorListener) {
        // No retry rule is set here; getTimeoutMs needs one before the request is fetched.
        this(-1, url, errorListener);
    }

    public ARequest(int method, String url, ErrorListener errorListener) {
        super(method, url, errorListener);
    }
}
