package com.tencent.teg.util;

// Only handed out by AndroidUtil.getApkUtils(); nothing calls members on it.
public enum ApkUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
