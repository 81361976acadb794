package com.tencent.teg.util;

// Only handed out by AndroidUtil.getPackageUtils(); nothing calls members on it.
public enum PackageUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
