/*
 * Orders requests by birth time, earliest first, so a priority queue built with it has the oldest
 * request at its head. Equal times compare as 0, leaving their relative order open.
 */
package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.NetworkRequest;

import java.util.Comparator;

/**
 * Comparator that orders requests by their birth time.
 */
final class RequestTimeComparator implements Comparator<NetworkRequest<?>> {
    
    RequestTimeComparator(TcpTransport transport) {
        this.owner = transport;
    }
    
    final TcpTransport owner;
    
    @Override
    public final int compare(NetworkRequest<?> left, NetworkRequest<?> right) {

        if (left.getReqBirthTime() < right.getReqBirthTime()) {
            return -1;
        }
        if (left.getReqBirthTime() > right.getReqBirthTime()) {
            return 1;
        }
        return 0;
    }
}
