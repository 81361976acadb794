/*
 * Each connectivity broadcast reads whether wifi and mobile are connected and hands signal
 * monitoring to the active network. Wifi is watched through an RSSI broadcast receiver, mobile
 * through a phone-state listener, and neither is active while no network is connected. Both
 * monitors set the shared static TcpConnection.weakNetwork. While any network is up and the adjust
 * flag is on, each broadcast also triggers a TCP channel check.
 */
package com.tencent.teg.network.tcp.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.PhoneStateListener;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;

import com.tencent.teg.network.tcp.TcpConnection;
import com.tencent.teg.util.AndroidUtil;
import com.tencent.teg.util.Constants;
import com.tencent.teg.util.NetworkUtil;
import com.tencent.teg.util.UtilLog;

/**
 * Tracks whether wifi or mobile data is up, and switches signal monitoring to match, so that
 * TcpConnection.weakNetwork follows the signal of the active network.
 */
public class NetworkConnectChangedReceiver extends BroadcastReceiver {
    /**
     * Context of the latest broadcast, which the register and listen helpers below use.
     */
    private Context ctx;

    private enum netState {
        UNABLE, WIFI, GPRS
    }

    /**
     * Last network handled, so a repeated broadcast for the same network does not register its
     * monitor again.
     */
    private volatile netState networkState = netState.UNABLE;
    private BroadcastReceiver rssiReceiver;
    /**
     * Static, so the manager and listener are shared by every instance of this receiver; unlisten
     * relies on the manager stored by the last listen.
     */
    public static TelephonyManager tel;
    public static MyPhoneStateListener listener;

    @Override
    public void onReceive(Context context, Intent intent) {
        ctx = context;

        UtilLog.d("tcp network changed.");
        ConnectivityManager manager = (ConnectivityManager) ctx.getSystemService(Context.CONNECTIVITY_SERVICE);

        // wifi
        NetworkInfo wifi = manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
        // mobile
        NetworkInfo gprs = manager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);

        UtilLog.d("网络状态改变,wifi:" + (wifi == null ? "null" : wifi.isConnected()) + ",mobile:"
                + (gprs == null ? "null" : gprs.isConnected()));

        if (wifi != null && wifi.isConnected() && networkState != netState.WIFI) {
            networkState = netState.WIFI;
            unlistenPhoneStateListener();
            registerRssiReceiver();
        }

        // When wifi and mobile are both connected, this block runs after the wifi block and wins:
        // the state ends as GPRS and the RSSI receiver is unregistered again.
        if (gprs != null && gprs.isConnected() && networkState != netState.GPRS) {
            networkState = netState.GPRS;
            unregisterRssiReceiver();
            listenPhoneStateListener();
        }

        if ((gprs != null && gprs.isConnected()) || (wifi != null && wifi.isConnected())) {
            if (Constants.TCP_ADJUST_NETWORK_STATE) {
                AndroidUtil.checkTcpChannel();
            }
        } else {
            // 无网络
            networkState = netState.UNABLE;
            unregisterRssiReceiver();
            unlistenPhoneStateListener();
        }

    }

    private void registerRssiReceiver() {
        if (rssiReceiver == null) {
            rssiReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    int level = NetworkUtil.getWifiSignalLevel(context);
                    UtilLog.d("tcp WifiSignalLevel : %d", level);
                    // Signal levels below 4 count as a weak network.
                    if (level < 4) {
                        TcpConnection.weakNetwork = true;
                    } else {
                        TcpConnection.weakNetwork = false;
                    }
                }
            };
        }
        IntentFilter filter = new IntentFilter();
        filter.addAction(WifiManager.RSSI_CHANGED_ACTION);
        // The same receiver object is reused each time the state enters WIFI.
        ctx.registerReceiver(rssiReceiver, filter);
    }

    private void unregisterRssiReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; that and any other failure are ignored.
        try {
            if (rssiReceiver != null) {
                ctx.unregisterReceiver(rssiReceiver);
            }
        } catch (Throwable e) {
        }
    }

    private void listenPhoneStateListener() {
        if (listener == null) {
            listener = new MyPhoneStateListener();
        }
        tel = (TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE);
        tel.listen(listener, PhoneStateListener.LISTEN_SIGNAL_STRENGTHS);
    }

    private void unlistenPhoneStateListener() {
        if (listener != null) {
            tel.listen(listener, PhoneStateListener.LISTEN_NONE);
        }
    }

    /**
     * Turns cell signal into an ASU value and sets low mode when the level is below great.
     */
    private static class MyPhoneStateListener extends PhoneStateListener {
        private int ASU = 0;

        private int SIGNAL_STRENGTH_GREAT = 3;
        private int SIGNAL_STRENGTH_GOOD = 2;
        private int SIGNAL_STRENGTH_MODERATE = 1;
        private int SIGNAL_STRENGTH_POOR = 0;
        private int SIGNAL_STRENGTH_NONE_OR_UNKNOWN = -1;

        /*
         * Get the Signal strength from the provider, each time there is an
         * update
         */
        @Override
        public void onSignalStrengthsChanged(SignalStrength signalStrength) {
            super.onSignalStrengthsChanged(signalStrength);
            if (signalStrength.isGsm()) {
                // For GSM this value is already in ASU: 0 to 31, or 99 when unknown.
                ASU = signalStrength.getGsmSignalStrength();
                UtilLog.d("tcp Gsm");
            } else {
                int dbm = -1;

                // see android.telephony.SignalStrength.getDbm()
                if (signalStrength.getEvdoDbm() < 0) {
                    UtilLog.d("tcp Evdo");
                    dbm = signalStrength.getEvdoDbm();
                } else if (signalStrength.getCdmaDbm() < 0) {
                    // see android.telephony.SignalStrength.getCdmaDbm()
                    UtilLog.d("tcp Cdma");
                    dbm = signalStrength.getCdmaDbm();
                }

                // When neither the EVDO nor the CDMA reading is negative, ASU keeps its previous
                // value.
                if (dbm < 0) {
                    // Converts dBm to ASU; for example, -85 dBm gives (-85 + 113) / 2 = 14.
                    ASU = Math.round((dbm + 113.0F) / 2.0F);
                }

            }
            // Only a GREAT level, meaning ASU of 16 or more, counts as a strong signal; an ASU of
            // 14 maps to GOOD and still sets weakNetwork.
            if (getGsmLevel() < SIGNAL_STRENGTH_GREAT) {
                TcpConnection.weakNetwork = true;
            } else {
                TcpConnection.weakNetwork = false;
            }
            UtilLog.d("tcp ASU : %d", ASU);
        }

        private int getGsmLevel() {
            int level;
            // ASU 99 marks an unknown strength and is grouped with very low readings.
            if (ASU <= 2 || ASU == 99) {
                level = SIGNAL_STRENGTH_NONE_OR_UNKNOWN;
            } else if (ASU >= 16) {
                level = SIGNAL_STRENGTH_GREAT;
            } else if (ASU >= 12) {
                level = SIGNAL_STRENGTH_GOOD;
            } else if (ASU >= 9) {
                level = SIGNAL_STRENGTH_MODERATE;
            } else {
                level = SIGNAL_STRENGTH_POOR;
            }
            return level;
        }
    }

}
