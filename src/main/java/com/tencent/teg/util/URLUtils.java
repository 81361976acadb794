package com.tencent.teg.util;

// Only handed out by AndroidUtil.getURLUtils(); nothing calls members on it.
public enum URLUtils {
    INSTANCE
}
