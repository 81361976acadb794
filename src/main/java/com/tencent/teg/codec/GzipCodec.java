/*
 * Compresses and expands byte arrays with GZIP, supplying the byte half that StringCodec builds
 * on; getInstance hands out one shared instance. encodeBytes writes the whole input through a
 * GZIPOutputStream into memory, and decodeBytes reads a GZIPInputStream in 1 KB chunks until end
 * of stream.
 */
package com.tencent.teg.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/**
 * Gzip 解码编码器
 *
 */
public final class GzipCodec extends StringCodec {
    private static GzipCodec instance = new GzipCodec();

    public static Codec getInstance() {
        return instance;
    }

    @Override
    public final byte[] encodeBytes(byte[] bValue) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        GZIPOutputStream gos = new GZIPOutputStream(baos);
        gos.write(bValue);
        // Closing finishes the deflate data and writes the GZIP trailer; reading baos before this
        // would give truncated output.
        gos.close();
        byte[] encode = baos.toByteArray();
        baos.close();
        return encode;
    }

    @Override
    public final byte[] decodeBytes(byte[] bValue) throws Exception {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ByteArrayInputStream bais = new ByteArrayInputStream(bValue);
        // Input that is not GZIP throws here, before the try, so there is nothing yet to close.
        GZIPInputStream gis = new GZIPInputStream(bais);
        byte[] encode;
        try {
            byte[] buffer = new byte[1024];
            int offset = -1;
            while ((offset = gis.read(buffer)) != -1) {
                // Writes only the bytes read on this pass, since read may return fewer than 1024.
                baos.write(buffer, 0, offset);
            }
            encode = baos.toByteArray();

        } finally {
            gis.close();
            bais.close();
            baos.close();
        }
        return encode;
    }
}
