/*
 * Tests commands pushed from a PushServer to the TCP channel as MqttExpandAck messages, along with
 * the MqttExpand ack the client sends back. Each ack carries the command's ruleId and a retcode. A
 * local HttpServer serves the files that config and patch commands name. setUp turns logging off
 * and clears the cached tcp config before anything else. It then starts the push server, which
 * writes its address into the config, before it opens the channel and waits until the channel is
 * ready. The test covers a setting command, a config download checked by MD5, malformed commands
 * and a patch download.
 */
package com.tencent.teg.module.cloud;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.tencent.android.tpush.im.protocol.wire.MqttExpand;
import com.tencent.android.tpush.im.protocol.wire.MqttExpandAck;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;
import com.tencent.teg.network.request.mqtt.CMqttDataHandler;
import com.tencent.teg.network.tcp.TcpChannelTest;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;

import java.io.File;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.HexFormat;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import pushserver.PushServer;

/** Commands pushed as expand-acks change settings and are acked back to the server. */
@RunWith(RobolectricTestRunner.class)
public class CloudConfigTest {
    /**
     * Maps a request path to its response body; a path with no entry gets a 404 with no body.
     */
    private final Map<String, byte[]> pages = new ConcurrentHashMap<>();
    private PushServer server;
    private HttpServer http;

    @Before
    public void setUp() throws Exception {
        AndroidUtil.context = RuntimeEnvironment.getApplication();
        ConstantUtil.setLogDefaultOpen(0);
        ConstantUtil.INSTANTCE.clearConfigCache("tcp");
        // The server has to start before initTcpChannel, because startServer is what stores the
        // address the channel connects to.
        server = TcpChannelTest.startServer();
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        http.createContext("/", ex -> {
            byte[] body = pages.get(ex.getRequestURI().getPath());
            // A length of -1 tells HttpServer that there is no response body.
            ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
            if (body != null) {
                ex.getResponseBody().write(body);
            }
            ex.close();
        });
        http.start();
        AndroidUtil.initTcpChannel(AndroidUtil.context, new CMqttDataHandler());
        // An advance of 0 runs the main looper without moving the clock, and the connection is not
        // ready until the looper runs.
        TcpChannelTest.await(0, TcpChannelTest::ready);
    }

    @After
    public void tearDown() throws Exception {
        AndroidUtil.closeTcpChannel();
        server.stop();
        http.stop(0);
        ConstantUtil.setLogDefaultOpen(0);
        ConstantUtil.INSTANTCE.clearConfigCache("tcp");
    }

    private void push(int command, String json) throws Exception {
        MqttExpandAck m = new MqttExpandAck((byte) command, json);
        m.setMessageId(MqttWireMessage.getNextMessageId());
        // push returns how many clients got the message, so 1 shows the channel is connected.
        assertEquals(1, server.push(m));
    }

    /** Pushes a command and returns the JSON of its ack (an MqttExpand with the same ruleId). */
    private JSONObject command(int command, String json, String ruleId) throws Exception {
        push(command, json);
        JSONObject[] ack = new JSONObject[1];
        // Scans every message the server has received on each poll; a later ack with the same
        // ruleId replaces an earlier one.
        TcpChannelTest.await(0, () -> {
            for (MqttWireMessage m : server.received()) {
                if (m instanceof MqttExpand && new JSONObject(((MqttExpand) m).json).getString("ruleId").equals(ruleId)) {
                    ack[0] = new JSONObject(((MqttExpand) m).json);
                }
            }
            return ack[0] != null;
        });
        return ack[0];
    }

    private String resource(String path, byte[] content) throws Exception {
        // Null content gives the md5 "0", which is not a 32-character hex digest and so cannot
        // match a real download. The returned fragment closes the JSON object that the caller
        // opened with its ruleId.
        String md5 = content == null ? "0" : HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(content));
        return ",\"resource\":{\"url\":\"http://127.0.0.1:" + http.getAddress().getPort() + path + "\",\"md5\":\"" + md5 + "\"}}";
    }

    @Test
    public void pushedCommandChangesSettingAndIsAcked() throws Exception {
        assertFalse(ConstantUtil.isLogOpen());
        // Command 111 with "all":1 turns logging on, and the ack reports SUCCESS.
        assertEquals(ReturnCode.SUCCESS, command(111, "{\"all\":1,\"ruleId\":\"r1\"}", "r1").getInt("retcode"));
        assertTrue(ConstantUtil.isLogOpen());
    }

    @Test
    public void configAndPatchDownloadsAreCheckedAndBadCommandsAcked() throws Exception {
        String env = ConstantUtil.INSTANTCE.getCurrentEnv("tcp");
        // The config file is a JSON array with one entry. It sets tcp_default_conn_timeout to 3
        // under the current env and version 7, and asks for a flush.
        byte[] list = new JSONArray().put(new JSONObject().put("flush", 1).put("content", "{\"tcp_default_conn_timeout\":3}")
                .put("cfg", new JSONObject().put("env", env).put("name", "tcp").put("version", "7"))).toString().getBytes(UTF_8);
        pages.put("/conf", list);
        int before = ConstantUtil.INSTANTCE.getTcpConnTimeout();
        // The starting value must differ from 3000, so that reading 3000 later proves the download
        // was applied.
        assertNotEquals(3000, before);
        // A wrong MD5 is acked as FAIL_MD5 and leaves the setting unchanged.
        assertEquals(ReturnCode.FAIL_MD5, command(101, "{\"ruleId\":\"c1\"" + resource("/conf", null), "c1").getInt("retcode"));
        assertEquals(before, ConstantUtil.INSTANTCE.getTcpConnTimeout());

        push(111, "{not json"); // reported, no ack: the channel goes on
        // A command without the setting field is still acked, with retcode -3.
        assertEquals(-3, command(111, "{\"ruleId\":\"b1\"}", "b1").getInt("retcode"));
        // The substring strips the array brackets so the one entry can be parsed, copied with
        // empty content and wrapped again. Its MD5 is correct, so the download passes the check
        // but is not saved, and the ack is FAIL_UPDATE.
        byte[] empty = new JSONArray().put(new JSONObject(new String(list, UTF_8).substring(1, list.length - 1))
                .put("content", "")).toString().getBytes(UTF_8);
        pages.put("/empty", empty);
        assertEquals(ReturnCode.FAIL_UPDATE, command(101, "{\"ruleId\":\"c3\"" + resource("/empty", empty), "c3").getInt("retcode"));
        // The same file with its correct MD5 is saved; the content's 3 is read back as 3000.
        assertEquals(ReturnCode.SUCCESS, command(101, "{\"ruleId\":\"c2\"" + resource("/conf", list), "c2").getInt("retcode"));
        assertEquals(3000, ConstantUtil.INSTANTCE.getTcpConnTimeout());
        // c3's acks went out before c2 was pushed: a failed save is not acked as success as well
        assertEquals(1, server.received().stream().filter(m -> m instanceof MqttExpand
                && ((MqttExpand) m).json.contains("\"c3\"")).count());

        byte[] patch = "patch bytes".getBytes(UTF_8);
        pages.put("/patch", patch);
        // A patch command writes to patch/wup_talk.zip under the app's files directory.
        File file = new File(AndroidUtil.context.getFilesDir(), "patch/wup_talk.zip");
        // For a patch, a digest that does not match is acked as FAIL_UPDATE, and no file is
        // written.
        assertEquals(ReturnCode.FAIL_UPDATE, command(107, "{\"ruleId\":\"p1\"" + resource("/patch", null), "p1").getInt("retcode"));
        assertFalse(file.exists());
        // With the right digest, the downloaded bytes are stored as they are.
        assertEquals(ReturnCode.SUCCESS, command(107, "{\"ruleId\":\"p2\"" + resource("/patch", patch), "p2").getInt("retcode"));
        assertArrayEquals(patch, Files.readAllBytes(file.toPath()));
    }
}
