/*
 * Matches requests whose tag is the very same object as the given tag, compared by reference with
 * ==, so an equal but distinct string does not match.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.NetworkRequest;

/**
 * Filter of the Request
 */
final class TagFilter implements RequestFilter {
    
    TagFilter(TcpTransport transport, Object tag) {
        this.owner = transport;
        this.tag = tag;
    }

    final TcpTransport owner;
    
    private final Object tag;
    
    @Override
    public final boolean matches(NetworkRequest<?> request) {
        return request.getTag() == tag;
    }
}
