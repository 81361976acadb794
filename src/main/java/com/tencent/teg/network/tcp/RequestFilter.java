package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.NetworkRequest;

/**
 * Filter of the Request
 */
public interface RequestFilter {
    
    /**
     * Returns true for the requests the caller should act on, such as those to cancel.
     */
    boolean matches(NetworkRequest<?> request);
    
}
