package com.tencent.teg.network.response;

/**
 * Callback interface for delivering parsed responses.
 */
public interface Listener<T> {
    /**
     * Called when a response is received.
     */
    public void onResponse(T response);
}
