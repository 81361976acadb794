package com.tencent.teg.util;

// Only handed out by AndroidUtil.getMemoryUtils(); nothing calls members on it.
public enum MemoryUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
