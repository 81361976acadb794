package com.tencent.teg.security;

// Only handed out by AndroidUtil.getCRC(); nothing calls members on it.
public enum CRC {
    /**
     * The only instance. It holds no state.
     */
    INSTANCE
}
