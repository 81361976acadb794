package com.tencent.teg.network.request.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.tencent.teg.network.image.CacheEntity;
import com.tencent.teg.network.response.CNetworkResponse;
import com.tencent.teg.util.Constants;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpHeaderParserTest {

    private static CacheEntity parse(Map<String, String> headers) {
        return HttpHeaderParser.parseCacheHeaders(new CNetworkResponse(new byte[0], headers));
    }

    private static void assertTtlIn(long ms, Map<String, String> headers) {
        long before = System.currentTimeMillis();
        long ttl = parse(headers).ttl - ms;
        assertTrue(ttl >= before && ttl <= System.currentTimeMillis());
    }

    @Test
    public void cacheHeadersTakeMaxAgeElseExpiresMinusDateAndNoCacheGivesNull() {
        Map<String, String> headers = new HashMap<>();
        headers.put("date", "Mon, 01 Jan 2024 00:00:00 GMT");
        headers.put("Expires", "Mon, 01 Jan 2024 00:02:00 GMT");
        headers.put("ETag", "\"v1\"");
        assertTtlIn(120_000, headers);
        assertEquals(1704067200000L, parse(headers).serverDate);
        assertEquals("\"v1\"", parse(headers).etag);

        headers.put("cache-control", "public, max-age=60");
        assertTtlIn(60_000, headers);

        headers.put("cache-control", "max-age=60, no-cache");
        assertNull(parse(headers));
    }

    @Test
    public void charsetComesFromContentTypeElseTheDefault() {
        Map<String, String> headers = new HashMap<>();
        headers.put("Content-Type", "text/html; charset=ISO-8859-1");
        assertEquals("ISO-8859-1", HttpHeaderParser.parseCharset(headers));
        headers.put("Content-Type", "text/html");
        assertEquals(Constants.CHARSET_NAME, HttpHeaderParser.parseCharset(headers));
    }
}
