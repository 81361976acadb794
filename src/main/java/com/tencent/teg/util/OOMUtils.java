package com.tencent.teg.util;

// Only handed out by AndroidUtil.getOOMUtils(); nothing calls members on it.
public enum OOMUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
