package com.tencent.teg.network.response;

import com.tencent.teg.network.error.NetworkError;

/**
 * Callback interface for delivering error responses.
 */
public interface ErrorListener {
    /**
     * Callback method that an error has occurred.
     */
    public void onErrorResponse(NetworkError error);
}
