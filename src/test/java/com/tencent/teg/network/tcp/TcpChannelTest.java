/*
 * Tests the TCP push channel through AndroidUtil's static methods, against a PushServer or, where
 * a test needs byte-level control, a plain ServerSocket. The client finds the server through the
 * ConstantUtil config entry named "teg_" + env + "tcp". Reflection on AndroidUtil.tcpChannel gives
 * access to the transport, its connection and its threads. The connection becomes ready only after
 * the main looper delivers the CONNACK, and request timers follow the Robolectric clock, so await
 * can run the looper and move the clock. startServer, await and ready are public static so that
 * CloudConfigTest can reuse them.
 */
package com.tencent.teg.network.tcp;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.tencent.android.tpush.im.protocol.wire.MqttConnack;
import com.tencent.android.tpush.im.protocol.wire.MqttPingReq;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.error.NetworkError;
import com.tencent.teg.network.request.mqtt.CMqttDataHandler;
import com.tencent.teg.network.request.mqtt.CMqttRequest;
import com.tencent.teg.network.tcp.horserace.DefaultSocketConnector;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;
import com.tencent.teg.util.Constants;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import pushserver.PushServer;

/** The push channel through AndroidUtil against the stand-in push server. */
@RunWith(RobolectricTestRunner.class)
public class TcpChannelTest {
    /**
     * Lets wait conditions throw checked exceptions from reflection and JSON.
     */
    public interface Cond { boolean ok() throws Exception; }

    /**
     * Holds the original values of the Constants fields a test changes, so tearDown can put them
     * back.
     */
    private final Map<Field, Object> savedTimeouts = new HashMap<>();
    private PushServer server;

    @Before
    public void setUp() throws Exception {
        AndroidUtil.context = RuntimeEnvironment.getApplication();
        ConstantUtil.setLogDefaultOpen(0); // no outside ping in the horse race
        ConstantUtil.INSTANTCE.clearConfigCache("tcp");
        server = startServer();
    }

    @After
    public void tearDown() throws Exception {
        AndroidUtil.closeTcpChannel();
        server.stop();
        for (Map.Entry<Field, Object> e : savedTimeouts.entrySet()) {
            // The fields are static, so they are set with a null target.
            e.getKey().set(null, e.getValue());
        }
    }

    /** Starts a push server and points the cached address list at it. */
    public static PushServer startServer() throws Exception {
        PushServer s = new PushServer(0);
        s.start();
        // The config entry gives the domain and the port, with the port as a string.
        ConstantUtil.INSTANTCE.updateConfig("teg_" + ConstantUtil.INSTANTCE.getCurrentEnv("tcp") + "tcp",
                new JSONObject().put("domain", "127.0.0.1").put("port", String.valueOf(s.getPort())));
        return s;
    }

    /**
     * Polls up to 10 s, running the main looper and moving the clock by advanceMs each round
     * (advanceMs &lt; 0: the main looper is left alone).
     */
    public static void await(long advanceMs, Cond done) throws Exception {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.ok()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            // A negative advance leaves the looper alone; otherwise the looper runs first and then
            // the clock moves.
            if (advanceMs >= 0) {
                shadowOf(Looper.getMainLooper()).idle();
                ShadowSystemClock.advanceBy(Duration.ofMillis(advanceMs));
            }
            Thread.sleep(10);
        }
    }

    static TcpTransport transport() throws Exception {
        // tcpChannel is a private static field, so it is read through reflection.
        return (TcpTransport) field(AndroidUtil.class, "tcpChannel").get(null);
    }

    public static boolean ready() throws Exception {
        return transport() != null && transport().getConnection().ready;
    }

    private static Field field(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** A qos-1 PUBLISH request whose reply or error is added to results. */
    private static CMqttRequest publish(List<Object> results) throws Exception {
        MqttPublish p = new MqttPublish("t", 0, "x".getBytes(UTF_8), 1);
        p.setMessageId(MqttWireMessage.getNextMessageId());
        // Both the reply and the error go to the same list, so it ends up holding either a PUBACK
        // or a NetworkError.
        return new CMqttRequest(p.getMessageId(), p.getSendByte(), results::add, results::add);
    }

    private long count(Class<?> type, long id) {
        // A negative id counts every message of the type.
        return server.received().stream().filter(m -> type.isInstance(m) && (id < 0 || m.getMessageId() == id)).count();
    }

    @Test
    public void connectsMatchesRepliesHeartbeatsAndAcksPushes() throws Exception {
        assertTrue(AndroidUtil.initTcpChannel(AndroidUtil.context, new CMqttDataHandler()));
        await(0, TcpChannelTest::ready);
        // The first packet the server sees is CONNECT, and after connecting the server's address
        // is saved as the optimal address.
        assertEquals(MqttWireMessage.MESSAGE_TYPE_CONNECT, server.received().get(0).getType());
        assertEquals(new InetSocketAddress("127.0.0.1", server.getPort()), ConstantUtil.INSTANTCE.getOptimalAddress());

        // two requests and a heartbeat in flight: each reply reaches its own request
        List<Object> r1 = new CopyOnWriteArrayList<>(), r2 = new CopyOnWriteArrayList<>();
        CMqttRequest a = publish(r1), b = publish(r2);
        assertTrue(AndroidUtil.sendTcpRequest(a));
        assertTrue(AndroidUtil.sendTcpRequest(b));
        // This broadcast makes the channel send a PINGREQ while both requests are still waiting.
        AndroidUtil.context.sendBroadcast(new Intent("com.tencent.android.teg.tcp.heartbeatIntent"));
        await(0, () -> r1.size() + r2.size() == 2 && count(MqttPingReq.class, -1) == 1
                && transport().getWaitingQueue().isEmpty());
        assertEquals(a.getMessageId(), ((MqttPubAck) r1.get(0)).getMessageId());
        assertEquals(b.getMessageId(), ((MqttPubAck) r2.get(0)).getMessageId());

        // a digit run longer than a long is no seq
        MqttPublish push = new MqttPublish("news", 0, "hello 42 123456789012345678901".getBytes(UTF_8), 1);
        push.setMessageId(MqttWireMessage.getNextMessageId());
        assertEquals(1, server.push(push));
        await(0, () -> server.received().stream().anyMatch(m -> m instanceof MqttPubAck && ((MqttPubAck) m).seq == 42));
        // The toast shows the topic and the content.
        assertTrue(ShadowToast.getTextOfLatestToast().contains("news,content:hello 42"));
    }

    /** Opens the channel to a plain socket server, answers its CONNECT and waits until ready. */
    private static Socket rawConnected(ServerSocket raw) throws Exception {
        // Points the cached address at the plain socket before the channel opens.
        ConstantUtil.INSTANTCE.updateConfig("teg_" + ConstantUtil.INSTANTCE.getCurrentEnv("tcp") + "tcp",
                new JSONObject().put("domain", "127.0.0.1").put("port", String.valueOf(raw.getLocalPort())));
        AndroidUtil.initTcpChannel(AndroidUtil.context, new CMqttDataHandler());
        Socket s = raw.accept();
        s.setSoTimeout(5000);
        // Reads and discards the CONNECT, which is expected to arrive in a single read of up to
        // 1024 bytes.
        s.getInputStream().read(new byte[1024]); // CONNECT
        s.getOutputStream().write(new MqttConnack(0).getSendByte());
        await(0, TcpChannelTest::ready);
        return s;
    }

    @Test
    public void largeRequestIsWrittenWholeToASlowReader() throws Exception {
        ServerSocket raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        // A small receive buffer makes the server side fill quickly while the test reads slowly.
        raw.setReceiveBufferSize(4096);
        ConstantUtil.saveVersionConfig("tcp", ConstantUtil.INSTANTCE.getCurrentEnv("tcp"), "1",
                "{\"tcp_default_write_buffer_size\":64}"); // KB: a write finds the socket full
        // Clearing the cache makes the channel read the write buffer size that was just saved.
        ConstantUtil.INSTANTCE.clearConfigCache("tcp");
        try {
            Socket s = rawConnected(raw);
            MqttPublish p = new MqttPublish("big", 0, new byte[256 * 1024], 1);
            p.setMessageId(MqttWireMessage.getNextMessageId());
            int length = p.getSendByte().length;
            // Sent without listeners; only the bytes on the wire are checked.
            AndroidUtil.sendTcpRequest(new CMqttRequest(p.getMessageId(), p.getSendByte(), null, null));
            byte[] chunk = new byte[1024];
            int total = 0;
            while (total < length) { // the last write is partial too
                // Reading 1 KB at a time with a pause keeps the socket full, so the client has to
                // make many partial writes.
                total += s.getInputStream().read(chunk);
                Thread.sleep(1);
            }
            assertEquals(length, total);
            s.close();
        } finally {
            raw.close();
            ConstantUtil.INSTANTCE.clearConfigCache("tcp"); // the preferences go with the test
        }
    }

    @Test
    public void httpFramedPushSplitOverTwoReadsIsParsed() throws Exception {
        ServerSocket raw = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        try {
            Socket s = rawConnected(raw);
            OutputStream out = s.getOutputStream();
            MqttPublish push = new MqttPublish("split", 0, "over two reads".getBytes(UTF_8), 1);
            push.setMessageId(MqttWireMessage.getNextMessageId());
            byte[] body = push.getSendByte();
            // An HTTP response header whose Content-Length frames the MQTT bytes that follow it.
            byte[] head = ("HTTP/1.1 200 OK\r\nContent-Length: " + body.length + "\r\n\r\n").getBytes(UTF_8);
            // The first 20 bytes go alone, and the 300 ms pause makes the client see them in a
            // separate read that ends inside the header.
            out.write(head, 0, 20);
            out.flush();
            Thread.sleep(300);
            out.write(head, 20, head.length - 20);
            out.write(body);
            out.flush();
            // String.valueOf covers a null text before any toast has been shown.
            await(0, () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("split,content:over two reads"));
            s.close();
        } finally {
            raw.close();
        }
    }

    @Test
    public void horseRaceClosesTheChannelsAndThreadsItDoesNotHandOn() throws Exception {
        DefaultSocketConnector connector = new DefaultSocketConnector();
        // This socket never calls accept, so connects succeed through the backlog but nothing ever
        // answers them.
        ServerSocket unaccepted = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        String key = "teg_" + ConstantUtil.INSTANTCE.getCurrentEnv("tcp") + "tcp";
        try {
            // Counts the open file descriptors listed in /proc/self/fd before the races.
            int fds = new File("/proc/self/fd").list().length;
            for (int i = 0; i < 20; i++) { // no optimal address: the race's channel replaces the first
                ConstantUtil.INSTANTCE.updateConfig(key,
                        new JSONObject().put("domain", "127.0.0.1").put("port", String.valueOf(unaccepted.getLocalPort())));
                // Each race's channel is closed right away.
                connector.connect(1000).close();
            }
            // Fewer than 10 new descriptors after 20 races shows that the channels the race did
            // not return were closed.
            assertTrue(new File("/proc/self/fd").list().length - fds < 10);
        } finally {
            unaccepted.close();
        }

        Set<Thread> before = Thread.getAllStackTraces().keySet();
        // The port is now closed, so every connect is refused.
        ConstantUtil.INSTANTCE.updateConfig(key,
                new JSONObject().put("domain", "127.0.0.1").put("port", String.valueOf(unaccepted.getLocalPort())));
        assertNull(connector.connect(1000)); // refused everywhere
        // Waits, without touching the looper, until no new thread named "pool-" is still alive.
        await(-1, () -> Thread.getAllStackTraces().keySet().stream()
                .noneMatch(t -> !before.contains(t) && t.getName().startsWith("pool-")));
    }

    @Test
    public void cancelClearReqsAndTimeoutFailRequests() throws Exception {
        // In this test the server sends no replies to publishes: a and b end only through
        // ClearReqs, and t is sent twice before it fails.
        server.setSilent(true);
        AndroidUtil.initTcpChannel(AndroidUtil.context, new CMqttDataHandler());
        List<Object> rc = new CopyOnWriteArrayList<>(), ra = new CopyOnWriteArrayList<>(),
                rb = new CopyOnWriteArrayList<>(), rt = new CopyOnWriteArrayList<>();
        CMqttRequest c = publish(rc), a = publish(ra), b = publish(rb);
        String tag = "cancel-me";
        c.setTag(tag);
        // connected, but not ready until the main looper delivers the CONNACK: c waits
        await(-1, () -> transport().getConnection().isConnected());
        AndroidUtil.sendTcpRequest(c);
        // Cancelled before the channel is ready; the last checks show c was never sent and got no
        // callback.
        AndroidUtil.cancelTcpRequest(tag);
        await(0, TcpChannelTest::ready);

        AndroidUtil.sendTcpRequest(a);
        AndroidUtil.sendTcpRequest(b);
        await(0, () -> count(MqttPublish.class, a.getMessageId()) + count(MqttPublish.class, b.getMessageId()) == 2);
        // ClearReqs fails every pending request, and each gets a NetworkError with code 10100.
        AndroidUtil.ClearReqs(new IOException("gone"));
        await(0, () -> ra.size() + rb.size() == 2);
        assertEquals(10100, ((NetworkError) ra.get(0)).code);
        assertEquals(10100, ((NetworkError) rb.get(0)).code);

        // Every DEFAULT_TCP_*REQUEST_TIMEOUT constant is set to 300 ms, with its old value saved
        // for tearDown.
        for (Field f : Constants.class.getFields()) {
            if (f.getName().matches("DEFAULT_TCP_.*REQUEST_TIMEOUT")) {
                savedTimeouts.put(f, f.get(null));
                f.set(null, 300);
            }
        }
        List<Object> rg = new CopyOnWriteArrayList<>();
        CMqttRequest t = publish(rt), g = publish(rg);
        g.setTag("tagged");
        AndroidUtil.sendTcpRequest(t);
        AndroidUtil.sendTcpRequest(g);
        // The clock moves 100 ms per round, so both requests time out; t is sent twice before its
        // error, and the tagged g fails too.
        await(100, () -> rt.size() + rg.size() == 2 && count(MqttPublish.class, t.getMessageId()) == 2);
        assertTrue(rt.get(0) instanceof NetworkError);
        assertTrue(rg.get(0) instanceof NetworkError);
        assertEquals(0, count(MqttPublish.class, c.getMessageId()));
        assertTrue(rc.isEmpty());
    }

    @Test
    public void closeStopsThreadsAndCheckReconnectsToOptimalAddress() throws Exception {
        List<Throwable> crashes = new CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        // Collects any uncaught exception from any thread while channels are opened and closed
        // quickly.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        try {
            for (int i = 0; i < 100; i++) { // the reader's connect packet must find the writer started
                assertTrue(AndroidUtil.initTcpChannel(AndroidUtil.context, new CMqttDataHandler()));
                AndroidUtil.closeTcpChannel(); // no thread of the closed channel may crash
            }
            // Gives the closed channels' threads time to run, so that any crash would be recorded.
            Thread.sleep(500);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(handler);
        }
        assertEquals(List.of(), crashes);
        AndroidUtil.initTcpChannel(AndroidUtil.context, new CMqttDataHandler());
        await(0, TcpChannelTest::ready);
        TcpTransport t = transport();
        TcpConnection conn = t.getConnection();
        // writerThread has no getter, so it is read through reflection.
        Thread reader = t.getReaderThread(), writer = (Thread) field(TcpTransport.class, "writerThread").get(t);
        AndroidUtil.closeTcpChannel();
        reader.join(5000);
        writer.join(5000);
        assertFalse(reader.isAlive() || writer.isAlive() || conn.isConnected());

        // the server comes back on another port; the cached list still names the old one
        server.stop();
        server = new PushServer(0);
        server.start();
        // checkTcpChannel must use the saved optimal address, since the cached list still names
        // the old port.
        ConstantUtil.INSTANTCE.saveOptimalAddress(new InetSocketAddress("127.0.0.1", server.getPort()));
        AndroidUtil.checkTcpChannel();
        await(0, TcpChannelTest::ready);
        assertEquals(MqttWireMessage.MESSAGE_TYPE_CONNECT, server.received().get(0).getType());

        AndroidUtil.closeTcpChannel();
        field(AndroidUtil.class, "dataHandler").set(null, null); // as before any initTcpChannel
        // With no data handler set, sendTcpRequest refuses the request and returns false.
        assertFalse(AndroidUtil.sendTcpRequest(publish(new CopyOnWriteArrayList<>())));
    }
}
