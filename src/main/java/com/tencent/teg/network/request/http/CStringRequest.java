package com.tencent.teg.network.request.http;

import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.CDefaultRetryRule;

import java.io.UnsupportedEncodingException;

/**
 * A request for retrieving the response body at a given URL as a String, decoded with the
 * charset of its Content-Type.
 */
public class CStringRequest extends ARequest<String> {

    private final Listener<String> listener;

    /**
     * Creates a new GET request.
     */
    public CStringRequest(String url, Listener<String> listener, ErrorListener errorListener) {
        // Method 0 forces GET, where ARequest's default would be -1.
        this(0, url, listener, errorListener);
    }

    /**
     * Creates a new request with the given method.
     */
    public CStringRequest(int method, String url, Listener<String> listener,
                          ErrorListener errorListener) {
        super(method, url, errorListener);
        this.listener = listener;
        // Every string request gets the default retry rule, which supplies its timeout.
        this.setRetryRule(new CDefaultRetryRule());
    }

    @Override
    public CResponse<String> parseNetworkResponse(CNetworkResponse response) {
        try {
            // The charset comes from the response's Content-Type; an unknown name throws
            // UnsupportedEncodingException, which becomes an NParseError.
            String parsed = new String(response.data, HttpHeaderParser.parseCharset(response.headers));
            // Cache metadata built from the same headers travels with the result.
            return CResponse.success(parsed, HttpHeaderParser.parseCacheHeaders(response));
        } catch (UnsupportedEncodingException e) {
            return CResponse.error(new NParseError(e));
        }
    }

    @Override
    public void handleResponse(String response) {
        listener.onResponse(response);
    }
}
