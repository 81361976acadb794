package com.tencent.teg.network.request.http;

import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;

import java.nio.charset.StandardCharsets;

/**
 * A request that sends an optional JSON body and delivers a parsed response of type T.
 */
public abstract class CJsonRequest<T> extends ARequest<T> {

    private static final String PROTOCOL_CONTENT_TYPE = "application/json; charset=utf-8";

    private final Listener<T> listener;

    /** The JSON body, or null for none. */
    private final String requestBody;

    public CJsonRequest(int method, String url, String requestBody, Listener<T> listener,
                        ErrorListener errorListener) {
        // No retry rule is set here; a subclass must set one before the request is sent.
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
    }

    @Override
    public void handleResponse(T response) {
        listener.onResponse(response);
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // UTF-8, matching the charset the Content-Type announces; a null body gives no body, so
        // method -1 becomes GET.
        return requestBody == null ? null : requestBody.getBytes(StandardCharsets.UTF_8);
    }
}
