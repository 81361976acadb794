/*
 * Turns a byte codec into a string codec: encode converts the text to bytes in charset, runs
 * encodeBytes and Base64-encodes the result, while decode reverses those steps.
 */
package com.tencent.teg.codec;

import android.util.Base64;
import com.tencent.teg.util.Constants;

/**
 * 字符串编解码包装
 *
 */
public abstract class StringCodec implements Codec {
    /**
     * Public, static and mutable, so it is shared by every subclass; changing it between encode
     * and decode garbles the text.
     */
    public static String charset = Constants.CHARSET_NAME;

    @Override
    public final String encode(String value) throws Exception {
        byte[] bytes = value.getBytes(charset);
        // The compressed bytes are Base64-encoded so the result stays a plain string.
        return Base64.encodeToString(this.encodeBytes(bytes), Base64.DEFAULT);
    }

    @Override
    public final String decode(String value) throws Exception {
        // Base64.DEFAULT output carries line breaks, which this decode accepts.
        byte[] bytes = Base64.decode(value, Base64.DEFAULT);
        byte[] encode = this.decodeBytes(bytes);
        return new String(encode, charset);
    }
}
