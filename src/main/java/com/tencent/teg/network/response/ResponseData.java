/*
 * Holds one raw network reply in final fields: status code, body bytes, header map and whether it
 * was served from cache. The two-argument constructor fills in HTTP 200 and a cached flag of
 * false.
 */
package com.tencent.teg.network.response;

import java.net.HttpURLConnection;
import java.util.Map;

/**
 * ResponseData.java
 * Response网络响应封装类
 */
public final class ResponseData {
    
    public ResponseData(int statusCode, byte[] body,
                        Map<String,String> headers, boolean cached) {

        this.statusCode = statusCode;
        this.body = body;
        this.headers = headers;
        this.cached = cached;
    }
    
    public ResponseData(byte[] body,
                        Map<String,String> headers) {

        this(HttpURLConnection.HTTP_OK, body, headers, false);
    }
    
    /** The same value as in {@link java.net.HttpURLConnection}.*/
    public final int statusCode;

    /** Raw data from this response. */
    public final byte[] body;
    
    /** Response headers. */
    public final Map<String, String> headers;

    /**
     * Set only by the four-argument constructor; the short constructor always passes false.
     */
    public final boolean cached;
    
}
