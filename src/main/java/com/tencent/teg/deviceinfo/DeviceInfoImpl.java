package com.tencent.teg.deviceinfo;

import android.content.Context;
import android.telephony.TelephonyManager;

public class DeviceInfoImpl implements DeviceInfo {
    private final Context context;

    public DeviceInfoImpl(Context context) {
        this.context = context;
    }

    /**
     * The device id, or "" when the permission is denied, the id is unavailable or ctx is null.
     */
    @SuppressWarnings("deprecation")
    public static String getImei(Context ctx) {
        try {
            // Any Throwable gives "": a SecurityException, a null ctx or a missing telephony
            // service alike.
            String id = ((TelephonyManager) ctx.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            return id == null ? "" : id;
        } catch (Throwable t) {
            return "";
        }
    }
}
