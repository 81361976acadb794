/*
 * Clears a cache through the request pipeline. The work happens inside isCanceled, which wipes the
 * cache, queues the optional callback on the main thread and reports the request as canceled, and
 * the request asks for IMMEDIATE priority.
 */
package com.tencent.teg.network.request.http;

import android.os.Handler;
import android.os.Looper;

import com.tencent.teg.network.cache.ICache;
import com.tencent.teg.network.request.ARequest;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.network.response.CResponse;
import com.tencent.teg.network.retry.CDefaultRetryRule;

public class CClearCacheRequest extends ARequest<Object> {
    private final ICache cache;
    private final Runnable callback;


    /**
     * Creates a new request that clears the given cache.
     *
     * @param cache    ICache to clear
     * @param callback Callback to invoke when cache is cleared
     */
    public CClearCacheRequest(ICache cache, Runnable callback) {
        // Takes no URL and no error listener; the cache and the callback are the only state the
        // request uses.
        super(0, null, null);
        this.cache = cache;
        this.callback = callback;
        this.setRetryRule(new CDefaultRetryRule());
    }

    @Override
    public boolean isCanceled() {
        // Each call clears the cache and posts the callback again, because nothing here records
        // that this already ran.
        cache.clear();
        if (callback != null) {
            Handler handler = new Handler(Looper.getMainLooper());
            // postAtFrontOfQueue runs the callback on the main looper ahead of messages already
            // waiting there.
            handler.postAtFrontOfQueue(callback);
        }
        return true;
    }

    @Override
    public CResponse<Object> parseNetworkResponse(CNetworkResponse response) {
        return null;
    }

    @Override
    public void handleResponse(Object response) {
    }

    @Override
    public Priority getPriority() {
        return Priority.IMMEDIATE;
    }
}
