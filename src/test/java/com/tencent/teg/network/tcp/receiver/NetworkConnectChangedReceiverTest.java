/*
 * Tests, under Robolectric, how connectivity and Wi-Fi signal broadcasts affect the TCP layer. A
 * connected network makes the receiver rebuild the TCP channel. Signal-level changes set or clear
 * TcpConnection.weakNetwork, but only while Wi-Fi is connected. The helpers fake network state
 * through the ConnectivityManager and WifiManager shadows, then broadcast and drain the main
 * looper so every receiver has run before the asserts. tearDown resets the static channel, the
 * weak flag and the log switch, which outlive this test.
 */
package com.tencent.teg.network.tcp.receiver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.NetworkInfo.DetailedState;
import android.net.wifi.WifiManager;

import com.tencent.teg.network.request.mqtt.CMqttDataHandler;
import com.tencent.teg.network.tcp.TcpConnection;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.ConstantUtil;

import java.net.InetAddress;
import java.net.ServerSocket;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
public class NetworkConnectChangedReceiverTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * One intent serves both to send the connectivity broadcast and to ask the shadow which
     * receivers match it.
     */
    private final Intent change = new Intent(ConnectivityManager.CONNECTIVITY_ACTION);

    @After
    public void tearDown() throws Exception {
        AndroidUtil.closeTcpChannel();
        // weakNetwork is static, so a true left here would leak into later tests.
        TcpConnection.weakNetwork = false;
        ConstantUtil.setLogDefaultOpen(1);
    }

    private void broadcast(Intent intent) {
        app.sendBroadcast(intent);
        // sendBroadcast only queues delivery; idling the main looper runs each matching onReceive
        // before the caller asserts.
        ShadowLooper.idleMainLooper();
    }

    private void wifi(boolean up) {
        // The last argument is the connected flag, so the Wi-Fi entry's state and connectivity
        // both follow up.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(up ? DetailedState.CONNECTED
                : DetailedState.DISCONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, up);
        var cm = shadowOf(app.getSystemService(ConnectivityManager.class));
        cm.setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        // Mobile is always reported disconnected, so Wi-Fi alone decides whether the device is
        // online.
        cm.setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                DetailedState.DISCONNECTED, ConnectivityManager.TYPE_MOBILE, 0, true, false));
        // A null active network is what the receiver sees as no connection at all.
        cm.setActiveNetworkInfo(up ? wifi : null);
        broadcast(change);
    }

    /**
     * levelPercent is a fraction: 0.5f gives level 2 of 0..4, and 1f gives the top level.
     */
    private void rssi(float levelPercent) {
        ShadowWifiManager.setSignalLevelInPercent(levelPercent);
        broadcast(new Intent(WifiManager.RSSI_CHANGED_ACTION));
    }

    @Test
    public void connectedNetworkRechecksChannelAndWifiLevelSetsWeakNetwork() throws Exception {
        AndroidUtil.context = app;
        // Turns UtilLog output off for this test; tearDown turns it back on.
        ConstantUtil.setLogDefaultOpen(0);
        ConstantUtil.INSTANTCE.setCurrentEnv("tcp", "online");
        int port;
        // Binding port 0 on loopback picks a free port, and closing the socket leaves nothing
        // listening there, so the channel's connects stay local and are refused.
        try (ServerSocket closed = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = closed.getLocalPort();
        }
        JSONObject ips = new JSONObject().put("port", String.valueOf(port));
        // Every address list of the online tcp config points at loopback, and they share that one
        // port.
        for (String list : new String[] {"cm", "uc", "tc", "cap", "domain"}) {
            ips.put(list, "127.0.0.1");
        }
        ConstantUtil.INSTANTCE.updateConfig("teg_onlinetcp", ips);

        // Closing keeps the context and handler, so checkTcpChannel rebuilds the channel, which
        // registers the channel's own receiver again.
        AndroidUtil.initTcpChannel(app, new CMqttDataHandler());
        AndroidUtil.closeTcpChannel();
        // This receiver, registered directly, is the first and, while offline, the only match for
        // the connectivity action.
        app.registerReceiver(new NetworkConnectChangedReceiver(),
                new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));

        wifi(false);
        // With Wi-Fi down, the channel has not registered a receiver of its own.
        assertEquals(1, shadowOf(app).getReceiversForIntent(change).size());
        wifi(true);
        // The extra receiver shows the connected broadcast made the channel rebuild.
        assertEquals(2, shadowOf(app).getReceiversForIntent(change).size());

        rssi(0.5f); // level 2 of 0..4
        // Half strength counts as a weak network.
        assertTrue(TcpConnection.weakNetwork);
        rssi(1f);
        // Full strength clears the flag again.
        assertFalse(TcpConnection.weakNetwork);

        // Once Wi-Fi is down, the same half-strength reading no longer marks the network weak.
        wifi(false);
        rssi(0.5f);
        assertFalse(TcpConnection.weakNetwork);
    }
}
