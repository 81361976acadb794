package com.tencent.teg.network.response;

import java.util.Map;

/**
 * The raw body and headers of a network response, handed to
 * {@code NetworkRequest.parseNetworkResponse}.
 */
public final class CNetworkResponse {

    /** Raw data of the response body. */
    public final byte[] data;

    /** Response headers. */
    public final Map<String, String> headers;

    /**
     * Keeps the given array and map themselves, so later changes to them show through this
     * response.
     */
    public CNetworkResponse(byte[] data, Map<String, String> headers) {
        this.data = data;
        this.headers = headers;
    }
}
