package com.tencent.teg.util;

// Only handed out by AndroidUtil.getPropertyUtils(); nothing calls members on it.
public enum PropertyUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
