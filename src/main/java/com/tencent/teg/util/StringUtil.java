package com.tencent.teg.util;

/**
 * String helpers used across the library.
 */
public enum StringUtil {
    INSTANCE;

    public static boolean isEmpty(CharSequence s) {
        return s == null || s.length() == 0;
    }

    /**
     * Pads s with spaces on the right, or cuts it, to exactly length characters.
     */
    public static String fixedLengthString(String s, int length) {
        // null is treated as "", so the result is length spaces.
        StringBuilder sb = new StringBuilder(s == null ? "" : s);
        while (sb.length() < length) {
            sb.append(' ');
        }
        // Cuts longer input: ("ab", 4) gives "ab  ", ("abcdef", 3) gives "abc". A negative length
        // throws.
        return sb.substring(0, length);
    }

    /**
     * Lowercase hex of the bytes, two characters per byte.
     */
    public static String toHex(byte[] bytes) {
        StringBuilder sb = new StringBuilder(bytes.length * 2);
        for (byte b : bytes) {
            // The mask undoes sign extension: byte 0xF0 is -16, and -16 >> 4 is -1, which the mask
            // turns into index 15.
            sb.append(Constants.HEX_CHARS.charAt((b >> 4) & 0x0F)).append(Constants.HEX_CHARS.charAt(b & 0x0F));
        }
        return sb.toString();
    }
}
