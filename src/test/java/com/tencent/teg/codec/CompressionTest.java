/*
 * Checks that compression type 1 from AndroidUtil round-trips both strings and byte arrays through
 * gzip, and that type 2 gives no codec.
 */
package com.tencent.teg.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

import com.tencent.teg.util.AndroidUtil;

import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CompressionTest {

    @Test
    public void gzipRoundTripsTextAndBytesAndOtherTypesAreNull() throws Exception {
        Codec gzip = AndroidUtil.getCompression(1);
        String text = "hello gzip, hello gzip, hello gzip";
        String packed = gzip.encode(text);
        // The encoded form must differ from the input, which shows the codec really transformed
        // the string.
        assertNotEquals(text, packed);
        assertEquals(text, gzip.decode(packed));

        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        byte[] packedBytes = gzip.encodeBytes(bytes);
        // 0x1f is the first byte of the gzip magic number, so the output is real gzip data.
        assertEquals((byte) 0x1f, packedBytes[0]);
        assertArrayEquals(bytes, gzip.decodeBytes(packedBytes));

        // Only type 1 is known here; type 2 returns null rather than throwing.
        assertNull(AndroidUtil.getCompression(2));
    }
}
