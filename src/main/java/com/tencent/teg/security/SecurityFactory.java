package com.tencent.teg.security;

public enum SecurityFactory {
    INSTANCE;

    /**
     * No cipher type is supported, so every type returns null.
     */
    public static ISecurity create(int type, byte[] key) {
        // Callers must handle null; type and key are never read.
        return null;
    }
}
