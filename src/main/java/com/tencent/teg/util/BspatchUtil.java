package com.tencent.teg.util;

// Only handed out by AndroidUtil.getBspatchUtil(); nothing calls members on it.
public enum BspatchUtil {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
