package com.tencent.teg.security;

/**
 * Only handed out by AndroidUtil.getSHA1(); nothing calls members on it.
 */
public final class SHA1 {
    /**
     * The one shared instance; the private constructor stops others.
     */
    private static final SHA1 instance = new SHA1();

    private SHA1() {
    }

    public static SHA1 getInstance() {
        return instance;
    }
}
