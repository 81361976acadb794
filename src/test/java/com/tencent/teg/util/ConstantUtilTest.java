/*
 * Tests the ConstantUtil singleton: the log switch that gates UtilLog, versioned cloud configs
 * feeding the typed getters, environment selection, the cached address lists and the saved optimal
 * address. setUp selects tcp/online and clears both parsed config caches so every test starts from
 * defaults. tearDown puts the environment and the log switch back for other tests.
 */
package com.tencent.teg.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.net.InetSocketAddress;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class ConstantUtilTest {
    private final ConstantUtil cu = ConstantUtil.INSTANTCE;

    // The enum keeps its caches between tests while the preferences start empty.
    @Before
    public void setUp() throws Exception {
        AndroidUtil.context = RuntimeEnvironment.getApplication();
        cu.setCurrentEnv("tcp", "online");
        cu.clearConfigCache("tcp");
        cu.clearConfigCache("http");
    }

    @After
    public void tearDown() throws Exception {
        cu.setCurrentEnv("tcp", "online");
        ConstantUtil.setLogDefaultOpen(1);
    }

    /**
     * Scans Robolectric's captured log entries; each test uses its own marker text so that lines
     * from other tests cannot match.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogs().stream().anyMatch(l -> l.msg.contains(text));
    }

    @Test
    public void logSwitchTurnsUtilLogOffAndOn() throws Exception {
        ConstantUtil.setLogDefaultOpen(0);
        assertFalse(ConstantUtil.isLogOpen());
        UtilLog.d("constant-util-silent");
        assertFalse(logged("constant-util-silent"));

        ConstantUtil.setLogDefaultOpen(1);
        assertTrue(ConstantUtil.isLogOpen());
        UtilLog.d("constant-util-loud");
        assertTrue(logged("constant-util-loud"));
    }

    @Test
    public void versionedConfigFeedsGettersAndBadJsonFallsBack() throws Exception {
        // With nothing saved, both getters fall back to the Constants defaults.
        assertEquals(Constants.DEFAULT_TCP_MAX_RETRIES, cu.getTcpMaxRetries());
        assertEquals(Constants.HTTP_DEFAULT_MAX_RETRIES, cu.getHttpMaxRetries());

        // Cloud config clears the parsed cache after saving the current env's config.
        assertEquals(0, ConstantUtil.saveVersionConfig("tcp", "online", "12",
                "{\"tcp_default_conn_timeout\":7}"));
        // Without this clear, the getter would keep returning the parsed value it cached earlier.
        cu.clearConfigCache("tcp");
        // The stored 7 comes back as 7000, a seconds-to-milliseconds scaling.
        assertEquals(7000, cu.getTcpConnTimeout());

        // the bad version's digits stand inside the good one's: only the bad entry is dropped
        assertEquals(0, ConstantUtil.saveVersionConfig("tcp", "online", "2", "not json"));
        cu.clearConfigCache("tcp");
        // The timeout is still 7000, so the unparsable text replaced nothing.
        assertEquals(7000, cu.getTcpConnTimeout());
        // getReportConfigInfo returns JSON whose conf object maps "type.env" to the version kept;
        // 12 proves the version 2 entry was dropped.
        JSONObject conf = new JSONObject(cu.getReportConfigInfo()).getJSONObject("conf");
        assertEquals(12, conf.getInt("tcp.online"));
    }

    @Test
    public void envAddressesAndOptimalAddress() throws Exception {
        // setCurrentEnv reports success, and getCurrentEnv reads the choice back; switching back
        // to online makes the config key below the one in use.
        assertTrue(cu.setCurrentEnv("tcp", "test"));
        assertEquals("test", cu.getCurrentEnv("tcp"));
        assertTrue(cu.setCurrentEnv("tcp", "online"));

        JSONObject ips = new JSONObject().put("port", "9000");
        for (String list : new String[] {"cm", "uc", "tc", "cap", "domain"}) {
            ips.put(list, "127.0.0.1");
        }
        cu.updateConfig("teg_onlinetcp", ips);
        List<InetSocketAddress> cached = cu.getCachedAddresses();
        assertFalse(cached.isEmpty());
        for (InetSocketAddress a : cached) {
            assertEquals(new InetSocketAddress("127.0.0.1", 9000), a);
        }

        // The optimal address is stored separately from the lists and read back with its own port
        // 9001.
        cu.saveOptimalAddress(new InetSocketAddress("127.0.0.1", 9001));
        InetSocketAddress optimal = cu.getOptimalAddress();
        assertEquals(9001, optimal.getPort());
        assertTrue(optimal.getAddress().isLoopbackAddress());
    }
}
