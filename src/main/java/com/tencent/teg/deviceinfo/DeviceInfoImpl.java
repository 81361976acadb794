package com.tencent.teg.deviceinfo;

import android.content.Context;

public class DeviceInfoImpl implements DeviceInfo {
    private final Context context;

    public DeviceInfoImpl(Context context) {
        this.context = context;
    }
}
