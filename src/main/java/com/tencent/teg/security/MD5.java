package com.tencent.teg.security;

import com.tencent.teg.util.StringUtil;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * MD5 digests as lowercase hex.
 */
public final class MD5 {
    /**
     * The one shared instance; the private constructor below stops any other being made.
     */
    private static final MD5 instance = new MD5();

    private MD5() {
    }

    public static MD5 getInstance() {
        return instance;
    }

    /**
     * Digest of the UTF-8 bytes of s, e.g. "abc" gives 900150983cd24fb0d6963f7d28e17f72.
     */
    public String digest(String s) {
        return digest(s.getBytes(StandardCharsets.UTF_8));
    }

    public String digest(byte[] bytes) {
        try {
            // A new MessageDigest is taken per call because instances keep state and are not
            // thread-safe, so the shared MD5 object can be used from any thread.
            return StringUtil.toHex(MessageDigest.getInstance("MD5").digest(bytes));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e); // every Java platform has MD5
        }
    }
}
