package com.tencent.teg.util;

// Only handed out by AndroidUtil.getNativeLibraryUtils(); nothing calls members on it.
public enum NativeLibraryUtils {
    /**
     * The single constant is the only instance that can exist.
     */
    INSTANCE
}
