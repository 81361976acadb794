/*
 * Tests HTTP requests sent through AndroidUtil.sendHttpRequest against a local HttpServer whose
 * handle method answers by path. Got acts as both the listener and the error listener of a
 * request. It records the value or error, the number of calls, and whether every call came on the
 * main looper. Callbacks are posted to the main looper, so await runs that looper on every poll.
 * The release latch holds /slow and /block until a test or tearDown counts it down, which lets
 * tests force timeouts and fill the request pool.
 */
package com.tencent.teg.network;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.tencent.teg.network.error.NParseError;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.http.CBytesRequest;
import com.tencent.teg.network.request.http.CClearCacheRequest;
import com.tencent.teg.network.request.http.CJsonArrayRequest;
import com.tencent.teg.network.request.http.CStringRequest;
import com.tencent.teg.network.request.http.ImageGifRequest;
import com.tencent.teg.network.response.ErrorListener;
import com.tencent.teg.network.response.Listener;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class HttpChannelTest {

    /**
     * A GIF header followed by a zero byte and 0xff, so the image request has to pass non-text
     * bytes through unchanged.
     */
    private static final byte[] GIF = {'G', 'I', 'F', '8', '9', 'a', 0, (byte) 0xff};

    /**
     * Counts requests that reached the server, per path; this counts retries and shows when a
     * cancelled request was never sent.
     */
    private final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    private final CountDownLatch release = new CountDownLatch(1);
    /**
     * A cached pool gives each blocked handler its own thread, so requests held on release do not
     * stall the others.
     */
    private final ExecutorService serverPool = Executors.newCachedThreadPool();
    private HttpServer server;
    private String base;
    private Context app;

    /** Listener and error listener of one request: what it got, how often, and on which thread. */
    static final class Got<T> implements Listener<T>, ErrorListener {
        /**
         * The fields are volatile because the callbacks run on the main looper while the test
         * thread polls them.
         */
        volatile T value;
        volatile NetworkError error;
        volatile int calls;
        volatile boolean onMain = true;

        @Override public void onResponse(T response) { value = response; called(); }
        @Override public void onErrorResponse(NetworkError e) { error = e; called(); }
        /**
         * onMain starts true and is combined with each call, so a single call off the main looper
         * leaves it false.
         */
        private void called() { calls++; onMain &= Looper.myLooper() == Looper.getMainLooper(); }
    }

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        AndroidUtil.context = app;
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setExecutor(serverPool);
        server.createContext("/", this::handle);
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown() {
        // Frees any handler still waiting on release before the server stops.
        release.countDown();
        server.stop(0);
        serverPool.shutdownNow();
    }

    private void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath();
        hits.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        int status = 200;
        String type = "text/plain; charset=utf-8";
        byte[] body;
        switch (path) {
            // In ISO-8859-1, "é" is the single byte 0xE9, which is not valid UTF-8, so "café"
            // comes back only if the charset in Content-Type is used.
            case "/latin1": type = "text/plain; charset=ISO-8859-1"; body = "café".getBytes(ISO_8859_1); break;
            case "/echo":
                // Echoes the method, the request Content-Type and the body, so the test can check
                // all three.
                body = (ex.getRequestMethod() + " " + ex.getRequestHeaders().getFirst("Content-Type") + " "
                        + new String(ex.getRequestBody().readAllBytes(), UTF_8)).getBytes(UTF_8);
                break;
            case "/array": type = "application/json"; body = "[1,\"two\"]".getBytes(UTF_8); break;
            case "/gif": type = "image/gif"; body = GIF; break;
            case "/missing": status = 404; body = "gone".getBytes(UTF_8); break;
            // Both paths wait up to 10 s for release and then send the default body.
            case "/slow": case "/block":
                try {
                    release.await(10, TimeUnit.SECONDS);
                } catch (InterruptedException ignored) {
                }
                // fall through
            default: body = "<html>not json</html>".getBytes(UTF_8);
        }
        ex.getResponseHeaders().set("Content-Type", type);
        // A client that timed out has closed its end, so a failed write is expected here.
        try (OutputStream out = ex.getResponseBody()) {
            ex.sendResponseHeaders(status, body.length);
            out.write(body);
        } catch (IOException ignored) {
            // the client gave up (timeout)
        }
    }

    /**
     * Runs the main looper's pending tasks every 5 ms, for up to 10 s, so that posted callbacks
     * reach Got.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void stringGetIsDecodedWithContentTypeCharsetOnMainThread() throws Exception {
        Got<String> got = new Got<>();
        AndroidUtil.sendHttpRequest(app, new CStringRequest(base + "/latin1", got, got));
        await(() -> got.calls > 0);
        assertEquals("café", got.value);
        assertTrue(got.onMain);
    }

    @Test
    public void bytesPostJsonArrayAndGifReachTheirListeners() throws Exception {
        Got<byte[]> posted = new Got<>();
        Got<JSONArray> array = new Got<>();
        Got<byte[]> gif = new Got<>();
        AndroidUtil.sendHttpRequest(app, new CBytesRequest(base + "/echo", "payload".getBytes(UTF_8), posted, posted));
        AndroidUtil.sendHttpRequest(app, new CJsonArrayRequest(base + "/array", array, array));
        AndroidUtil.sendHttpRequest(app, new ImageGifRequest(base + "/gif", gif, gif));
        await(() -> posted.calls + array.calls + gif.calls == 3);
        // CBytesRequest sends a POST with the body as given and the content type
        // application/octet-stream; charset=UTF-8.
        assertEquals("POST application/octet-stream; charset=UTF-8 payload", new String(posted.value, UTF_8));
        assertEquals("two", array.value.getString(1));
        assertArrayEquals(GIF, gif.value);
    }

    @Test
    public void statusAndParseFailuresReachErrorListener() throws Exception {
        Got<String> missing = new Got<>();
        Got<JSONArray> notJson = new Got<>();
        AndroidUtil.sendHttpRequest(app, new CStringRequest(base + "/missing", missing, missing));
        // /html matches no case, so it gets the HTML default body, which fails to parse as a JSON
        // array.
        AndroidUtil.sendHttpRequest(app, new CJsonArrayRequest(base + "/html", notJson, notJson));
        await(() -> missing.calls + notJson.calls == 2);
        assertEquals(404, missing.error.code);
        // A 404 status becomes the error's code, with the message "HTTP status 404".
        assertEquals("HTTP status 404", missing.error.getMessage());
        assertTrue(notJson.error instanceof NParseError);
        assertTrue(missing.onMain && notJson.onMain);
    }

    @Test
    public void slowServerIsRetriedThenTimesOut() throws Exception {
        Got<byte[]> got = new Got<>();
        // The image timeout is read when the request is built, so it is lowered only for the
        // constructor and restored in finally for the other tests.
        int timeout = Constants.HTTP_IMAGE_TIMEOUT_MS;
        ImageGifRequest request;
        try {
            Constants.HTTP_IMAGE_TIMEOUT_MS = 150;
            request = new ImageGifRequest(base + "/slow", got, got);
        } finally {
            Constants.HTTP_IMAGE_TIMEOUT_MS = timeout;
        }
        AndroidUtil.sendHttpRequest(app, request); // the image rule: tried once, retried twice
        await(() -> got.calls > 0);
        // Three hits, one attempt and two retries, each giving up after about 150 ms because
        // release is never counted down.
        assertEquals(3, hits.get("/slow").get());
        assertEquals("HTTP timeout", got.error.getMessage());
        // The last failure keeps the SocketTimeoutException as its cause.
        assertTrue(got.error.getCause() instanceof SocketTimeoutException);
    }

    @Test
    public void requestCancelledByTagBeforeItRunsCallsNeitherListener() throws Exception {
        // More blocked requests than the pool has workers (at most 4): the tagged one stays queued.
        Got<String> blockers = new Got<>();
        // Sixteen requests held on release fill every worker, so the tagged request stays in the
        // queue.
        for (int i = 0; i < 16; i++) {
            AndroidUtil.sendHttpRequest(app, new CStringRequest(base + "/block", blockers, blockers));
        }
        Got<String> got = new Got<>();
        AtomicBoolean finished = new AtomicBoolean();
        // Overriding finish shows when the request was ended, even though neither listener is
        // called for it.
        CStringRequest request = new CStringRequest(base + "/latin1", got, got) {
            @Override
            public void finish(String tag) {
                super.finish(tag);
                finished.set(true);
            }
        };
        String tag = "cancel-me";
        request.setTag(tag);
        AndroidUtil.sendHttpRequest(app, request);
        // Cancelled while it is still queued; once release frees the workers, it is finished
        // without being sent.
        AndroidUtil.cancelHttpRequest(app, tag);
        release.countDown();
        // Waiting for all 16 blocked requests as well gives a late delivery to got time to show
        // up.
        await(() -> finished.get() && blockers.calls == 16);
        assertEquals(0, got.calls);
        // No hit on /latin1 means the cancelled request never reached the server.
        assertNull(hits.get("/latin1"));
    }

    @Test
    public void clearCacheRequestClearsCallerCacheAndCallsBackOnMainThread() throws Exception {
        AtomicBoolean cleared = new AtomicBoolean();
        AtomicReference<Boolean> onMain = new AtomicReference<>();
        // The first action clears the cache and the second is the callback; the test checks that
        // both ran and that the callback ran on the main looper.
        AndroidUtil.sendHttpRequest(app, new CClearCacheRequest(() -> cleared.set(true),
                () -> onMain.set(Looper.myLooper() == Looper.getMainLooper())));
        await(() -> onMain.get() != null);
        assertTrue(cleared.get());
        assertTrue(onMain.get());
    }
}
