/*
 * Checks that CMqttDataHandler.read keeps partial input between calls and reports success only
 * once a whole MQTT packet has arrived. The bytes come through a CircularByteBuffer that the test
 * writes in pieces. The test also covers two packets written at once and read back one per call.
 */
package com.tencent.teg.network.request.mqtt;

import static org.junit.Assert.assertEquals;

import com.Ostermiller.util.CircularByteBuffer;
import com.tencent.android.tpush.im.protocol.wire.MqttPingResp;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.teg.util.Constants;

import java.io.InputStream;
import java.io.OutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CMqttDataHandlerTest {

    @Test
    public void readsPacketSplitAcrossReadsAndTwoPacketsInOneRead() throws Exception {
        CircularByteBuffer buffer = new CircularByteBuffer(-1, false); // as SocketIoHandler feeds it
        OutputStream out = buffer.getOutputStream();
        InputStream in = buffer.getInputStream();
        CMqttDataHandler handler = new CMqttDataHandler();

        MqttPublish big = new MqttPublish("t", 0, new byte[200], 1); // remaining length in 2 bytes
        big.setMessageId(7);
        byte[] packet = big.getSendByte();
        int[] cuts = {0, 2, 10, packet.length}; // split inside the length, then inside the body
        // The first two pieces leave the packet incomplete, so isSuccess becomes true only after
        // the third read.
        for (int i = 0; i < 3; i++) {
            out.write(packet, cuts[i], cuts[i + 1] - cuts[i]);
            handler.read(in);
            assertEquals(i == 2, handler.isSuccess());
        }
        // The message id and the 200-byte payload survive being reassembled from three reads.
        assertEquals(7, handler.getResult().getMessageId());
        assertEquals(200, ((MqttPublish) handler.getResult().result).getPayload().length);

        // Both packets arrive in one write; the first read yields the ping response tagged
        // TCP_HEARTBEAT, and the second read takes the PUBACK from the bytes left over.
        out.write(new MqttPingResp().getSendByte());
        out.write(new MqttPubAck("t", 9, 0, 0, 0, (byte) 0).getSendByte());
        handler.read(in);
        assertEquals(Constants.TCP_HEARTBEAT, handler.getResult().getTag());
        handler.read(in);
        assertEquals(true, handler.isSuccess());
        assertEquals(9, handler.getResult().getMessageId());
        // Nothing is left in the buffer after the two packets.
        assertEquals(0, in.available());
    }
}
