package com.tencent.teg.deviceinfo;

/**
 * Device facts handed out by AndroidUtil.getDeviceInfo; nothing calls members on it yet.
 */
public interface DeviceInfo {
}
