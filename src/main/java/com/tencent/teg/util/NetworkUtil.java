/*
 * Reads the device's connectivity, carrier, wifi and address state through Android system
 * services. The connectivity queries share activeNetwork, so an active network counts only when it
 * is connected. The two wifi queries share wifiManager.
 */
package com.tencent.teg.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;
import android.telephony.TelephonyManager;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Collections;

/**
 * Network state of the device. Every method returns its unknown value (false, -1, 0, "") instead
 * of throwing, e.g. for a null context or a missing permission.
 */
public enum NetworkUtil {
    INSTANCE;

    /**
     * Returns null both when there is no active network and when one exists but is not yet
     * connected, so callers treat the two alike. A null context throws here, and each public
     * caller catches it.
     */
    private static NetworkInfo activeNetwork(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected() ? info : null;
    }

    public static boolean isWifi(Context context) {
        try {
            NetworkInfo info = activeNetwork(context);
            return info != null && info.getType() == ConnectivityManager.TYPE_WIFI;
        } catch (Throwable t) {
            return false;
        }
    }

    public static boolean isMobile(Context context) {
        try {
            NetworkInfo info = activeNetwork(context);
            return info != null && info.getType() == ConnectivityManager.TYPE_MOBILE;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * 10 wifi; 3/4/5 mobile 2G/3G/4G; 1 mobile of unknown subtype, 2 other mobile (e.g. 5G);
     * -1 no connected network or unknown.
     */
    public static int getNetworkType(Context context) {
        // A wifi network returns 10 before its subtype is read, and any other non-mobile type,
        // such as ethernet, returns -1. For mobile, the subtype picks the class: LTE gives 5, HSPA
        // gives 4, EDGE gives 3.
        try {
            NetworkInfo info = activeNetwork(context);
            if (info == null) {
                return -1;
            }
            if (info.getType() == ConnectivityManager.TYPE_WIFI) {
                return 10;
            }
            if (info.getType() != ConnectivityManager.TYPE_MOBILE) {
                return -1;
            }
            switch (info.getSubtype()) {
                // A mobile network whose subtype is unknown (value 0) is kept apart from the
                // unlisted subtypes and gives 1.
                case TelephonyManager.NETWORK_TYPE_UNKNOWN:
                    return 1;
                case TelephonyManager.NETWORK_TYPE_GPRS:
                case TelephonyManager.NETWORK_TYPE_EDGE:
                case TelephonyManager.NETWORK_TYPE_CDMA:
                case TelephonyManager.NETWORK_TYPE_1xRTT:
                case TelephonyManager.NETWORK_TYPE_IDEN:
                case TelephonyManager.NETWORK_TYPE_GSM:
                    return 3;
                case TelephonyManager.NETWORK_TYPE_UMTS:
                case TelephonyManager.NETWORK_TYPE_EVDO_0:
                case TelephonyManager.NETWORK_TYPE_EVDO_A:
                case TelephonyManager.NETWORK_TYPE_HSDPA:
                case TelephonyManager.NETWORK_TYPE_HSUPA:
                case TelephonyManager.NETWORK_TYPE_HSPA:
                case TelephonyManager.NETWORK_TYPE_EVDO_B:
                case TelephonyManager.NETWORK_TYPE_EHRPD:
                case TelephonyManager.NETWORK_TYPE_HSPAP:
                case TelephonyManager.NETWORK_TYPE_TD_SCDMA:
                    return 4;
                case TelephonyManager.NETWORK_TYPE_LTE:
                case TelephonyManager.NETWORK_TYPE_IWLAN:
                    return 5;
                // Any subtype not listed above lands here as 2, including NR, because it has no
                // case of its own.
                default:
                    return 2;
            }
        } catch (Throwable t) {
            return -1;
        }
    }

    /**
     * Operator from the SIM's MCC-MNC: 1 China Telecom (tc), 2 Unicom (uc), 3 Mobile (cm),
     * 0 unknown.
     */
    public static int getOperator(Context context) {
        try {
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String op = tm.getSimOperator();
            // The switch below would throw NullPointerException on a null String, so null is
            // mapped to 0 first. An empty string falls through to the default.
            if (op == null) {
                return 0;
            }
            // Each case is an MCC-MNC pair, where 460 is the country code and the last two digits
            // pick the network. Several pairs map to the same operator.
            switch (op) {
                case "46003": case "46005": case "46011":
                    return 1;
                case "46001": case "46006": case "46009":
                    return 2;
                case "46000": case "46002": case "46004": case "46007": case "46008":
                    return 3;
                default:
                    return 0;
            }
        } catch (Throwable t) {
            return 0;
        }
    }

    /**
     * SSID of the current wifi as the system reports it, "" when unknown.
     */
    public static String getWifiName(Context context) {
        try {
            // The SSID is passed on unchanged, so callers see any surrounding quotes or
            // placeholder the platform returns.
            String ssid = wifiManager(context).getConnectionInfo().getSSID();
            return ssid == null ? "" : ssid;
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * First non-loopback IPv4 address of this device, "" when none.
     */
    public static String getLocalIpAddress() {
        try {
            // getNetworkInterfaces can return null, and Collections.list then throws. The catch
            // below turns that into "".
            for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                for (InetAddress addr : Collections.list(ni.getInetAddresses())) {
                    // Four address bytes means IPv4, so IPv6 addresses (16 bytes) are skipped. The
                    // first match in interface order wins, so with several active interfaces the
                    // choice depends on the system's enumeration.
                    if (!addr.isLoopbackAddress() && addr.getAddress().length == 4) {
                        return addr.getHostAddress();
                    }
                }
            }
        } catch (Throwable t) {
            // unknown
        }
        return "";
    }

    /**
     * Wifi signal level 0..4 from the RSSI, -1 when unknown.
     */
    public static int getWifiSignalLevel(Context context) {
        try {
            // Asking for 5 levels maps the RSSI onto 0..4.
            return WifiManager.calculateSignalLevel(wifiManager(context).getConnectionInfo().getRssi(), 5);
        } catch (Throwable t) {
            return -1;
        }
    }

    private static WifiManager wifiManager(Context context) {
        // The application context is used so that no activity context is held by the WifiManager.
        return (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }
}
