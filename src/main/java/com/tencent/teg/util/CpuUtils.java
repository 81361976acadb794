package com.tencent.teg.util;

// Only handed out by AndroidUtil.getCpuUtils(); nothing calls members on it.
public enum CpuUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
