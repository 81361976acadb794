/*
 * Turns a response's headers into a CacheEntity whose expiry is counted from the local clock, and
 * picks the charset for decoding bodies. Every lookup goes through the linear scan in header and
 * every date through parseDate, so a missing or malformed value becomes null or 0 rather than an
 * exception.
 */
package com.tencent.teg.network.request.http;

import com.tencent.teg.network.image.CacheEntity;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.util.Constants;

import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * Reads cache metadata and the charset from HTTP response headers. Header names are matched
 * case-insensitively.
 */
public final class HttpHeaderParser {

    private HttpHeaderParser() {
    }

    /**
     * Builds the cache entry of a response from its Date, Cache-Control (max-age), Expires, ETag
     * and Last-Modified headers; null when Cache-Control says no-cache or no-store.
     */
    public static CacheEntity parseCacheHeaders(CNetworkResponse response) {
        long now = System.currentTimeMillis();
        Map<String, String> headers = response.headers;
        long serverDate = parseDate(header(headers, "Date"));
        long expires = parseDate(header(headers, "Expires"));
        long maxAge = -1;
        String cacheControl = header(headers, "Cache-Control");
        if (cacheControl != null) {
            // Tokens are compared exactly after trimming, so "No-Cache" is not matched; if several
            // max-age tokens parse, the last one wins.
            for (String token : cacheControl.split(",")) {
                token = token.trim();
                if (token.equals("no-cache") || token.equals("no-store")) {
                    return null;
                } else if (token.startsWith("max-age=")) {
                    try {
                        // Skips the 8 characters of "max-age="; an unparseable number keeps the
                        // previous value.
                        maxAge = Long.parseLong(token.substring(8));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
        }
        long ttl = 0;
        // max-age takes precedence over Expires: max-age=60 gives now + 60000, max-age=0 gives
        // now.
        if (maxAge >= 0) {
            ttl = now + maxAge * 1000;
        } else if (serverDate > 0 && expires >= serverDate) {
            // Expires counts as a span from the server's Date, so clock skew does not matter: Date
            // 12:00:00 and Expires 12:05:00 give now + 300000. With no Date, or Expires before
            // Date, ttl stays 0.
            ttl = now + (expires - serverDate);
        }
        CacheEntity entity = new CacheEntity();
        entity.data = response.data;
        entity.etag = header(headers, "ETag");
        entity.serverDate = serverDate;
        entity.lastModified = parseDate(header(headers, "Last-Modified"));
        entity.ttl = ttl;
        entity.softTtl = ttl;
        entity.headers = headers;
        return entity;
    }

    /**
     * The charset parameter of Content-Type, else {@link Constants#CHARSET_NAME}.
     */
    public static String parseCharset(Map<String, String> headers) {
        String contentType = header(headers, "Content-Type");
        if (contentType != null) {
            for (String param : contentType.split(";")) {
                String[] pair = param.trim().split("=", 2);
                if (pair.length == 2 && pair[0].trim().equalsIgnoreCase("charset")) {
                    // For "text/html; charset=UTF-8" this returns "UTF-8"; the value is returned
                    // as written, quotes included.
                    return pair[1].trim();
                }
            }
        }
        return Constants.CHARSET_NAME;
    }

    /**
     * Returns the first case-insensitive match; a null map gives null.
     */
    private static String header(Map<String, String> headers, String name) {
        if (headers != null) {
            for (Map.Entry<String, String> entry : headers.entrySet()) {
                if (name.equalsIgnoreCase(entry.getKey())) {
                    return entry.getValue();
                }
            }
        }
        return null;
    }

    /** Parses an RFC 1123 date in ms, 0 when absent or malformed. */
    private static long parseDate(String value) {
        if (value == null) {
            return 0;
        }
        try {
            // Built per call because SimpleDateFormat is not thread-safe; it accepts dates such as
            // "Sun, 06 Nov 1994 08:49:37 GMT".
            SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("GMT"));
            return format.parse(value).getTime();
        } catch (Exception e) {
            return 0;
        }
    }
}
