package com.tencent.teg.util;

// Only handed out by AndroidUtil.getProcessUtils(); nothing calls members on it.
public enum ProcessUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
