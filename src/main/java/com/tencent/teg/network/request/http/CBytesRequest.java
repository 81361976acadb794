package com.tencent.teg.network.request.http;

import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.CDefaultRetryRule;
import com.tencent.teg.util.Constants;

/**
 * A request for retrieving a byte array response with a listener passed in.
 */
public class CBytesRequest extends ARequest<byte[]> {

    /**
     * Used for setting the request body content type to octet-stream.
     */
    private static final String PROTOCOL_CONTENT_TYPE = String.format("application/octet-stream; charset=%s",
            Constants.CHARSET_NAME);

    private final Listener<byte[]> listener;

    /**
     * byte data for the request body.
     */
    private final byte[] requestBody;

    /**
     * Creates a new request with the default method (-1).
     *
     * @param url        URL to fetch the byte[] at
     * @param requestBody byte data for the request body
     * @param listener   Listener to receive the byte[] response
     */
    public CBytesRequest(String url, byte[] requestBody, Listener<byte[]> listener,
                         ErrorListener errorListener) {
        // The -1 is passed straight to the base constructor; this class never interprets the
        // method value itself.
        this(-1, url, requestBody, listener, errorListener);
    }

    /**
     * Creates a new request with the given method.
     *
     * @param method        the request method to use
     * @param url        URL to fetch the byte[] at
     * @param requestBody byte data for the request body
     * @param listener   Listener to receive the byte[] response
     */
    public CBytesRequest(int method, String url, byte[] requestBody, Listener<byte[]> listener,
                         ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        this.requestBody = requestBody;
        // Every instance gets a new CDefaultRetryRule with its no-argument settings.
        this.setRetryRule(new CDefaultRetryRule());
    }

    @Override
    public void handleResponse(byte[] response) {
        // The listener is called without a null check, so a non-null listener is required.
        listener.onResponse(response);
    }

    @Override
    public CResponse<byte[]> parseNetworkResponse(CNetworkResponse response) {
        // The body is passed on unchanged; cache metadata comes only from the response headers.
        return CResponse.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public String getBodyContentType() {
        return PROTOCOL_CONTENT_TYPE;
    }

    @Override
    public byte[] getBody() {
        // Returns the same array given to the constructor. Changes the caller makes to it later
        // are what getBody returns.
        return requestBody;
    }
}
