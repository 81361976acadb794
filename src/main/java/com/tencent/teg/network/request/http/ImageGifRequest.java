/*
 * Fetches a resource as raw bytes at LOW priority, with an image-specific timeout, retry count and
 * backoff, and hands the unparsed body to the listener.
 */
package com.tencent.teg.network.request.http;

import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.network.retry.CDefaultRetryRule;
import com.tencent.teg.util.Constants;

public class ImageGifRequest extends ARequest<byte[]>{

    private final Listener<byte[]> mListener;

    public ImageGifRequest(String url, Listener<byte[]> listener, ErrorListener errorListener) {
        super(0, url, errorListener);
        // Uses the image constants instead of the default rule, so these fetches wait and retry on
        // their own terms.
        this.setRetryRule(new CDefaultRetryRule(Constants.HTTP_IMAGE_TIMEOUT_MS,
                Constants.HTTP_IMAGE_MAX_RETRIES, Constants.HTTP_IMAGE_BACKOFF_FACTOR));
        mListener = listener;
    }

    @Override
    public Priority getPriority() {
        return Priority.LOW;
    }

    @Override
    public CResponse<byte[]> parseNetworkResponse(CNetworkResponse response) {
        // The body is passed through unchanged, with cache headers parsed from the response, so
        // the listener gets exactly the bytes received.
        return CResponse.success(response.data, HttpHeaderParser.parseCacheHeaders(response));
    }

    @Override
    public void handleResponse(byte[] response) {
        mListener.onResponse(response);
    }
}
