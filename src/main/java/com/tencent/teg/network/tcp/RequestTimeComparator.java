package com.tencent.teg.network.tcp;

import com.tencent.teg.network.request.NetworkRequest;

import java.util.Comparator;

/**
 * Comparator that orders requests by their birth time.
 */
final class RequestTimeComparator implements Comparator {
    
    RequestTimeComparator(TcpTransport transport) {
        this.owner = transport;
    }
    
    final TcpTransport owner;
    
    @Override
    public final int compare(Object lhs, Object rhs) {

        NetworkRequest<?> left = (NetworkRequest<?>) lhs;
        NetworkRequest<?> right = (NetworkRequest<?>) rhs;
        if (left.getReqBirthTime() < right.getReqBirthTime()) {
            return -1;
        }
        if (left.getReqBirthTime() > right.getReqBirthTime()) {
            return 1;
        }
        return 0;
    }
}
