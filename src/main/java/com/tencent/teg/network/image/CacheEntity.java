package com.tencent.teg.network.image;

import java.util.Map;

/**
 * Cache metadata of a response, filled by {@code HttpHeaderParser.parseCacheHeaders}.
 */
public class CacheEntity {

    /** The response body. */
    public byte[] data;

    /** ETag for cache coherency. */
    public String etag;

    /** Date of the response as reported by the server, in ms (0 when absent). */
    public long serverDate;

    /** Last-Modified date of the resource, in ms (0 when absent). */
    public long lastModified;

    /** Time (ms since epoch) at which the entry expires. */
    public long ttl;

    /** Time (ms since epoch) at which the entry should be refreshed. */
    public long softTtl;

    /** The response headers. */
    public Map<String, String> headers;
}
