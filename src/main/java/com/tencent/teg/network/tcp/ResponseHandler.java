/*
 * Callbacks for TCP traffic: one for a received packet with an accompanying runnable, one for a
 * request's successful response, and one for a request's error as a NetworkError.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.NetworkRequest;
import com.tencent.teg.network.response.CResponse;

public interface ResponseHandler {
    /**
     * 收包回调
     */
    void onResponse(CResponse<?> cResponse, Runnable runnable);

    /**
     * 请求成功回调
     */
    void onSuccess(NetworkRequest<?> request, CResponse<?> cResponse);

    /**
     * 请求出错回调
     */
    void onError(NetworkRequest<?> request, NetworkError e);
}
