/*
 * Stand-in for the push protocol's PUBLISH (outside code no registry serves).
 * qos in bits 1-2 of the first byte. Body: topic string, message id (2 bytes, only when
 * qos > 0), useId (8 bytes), then the payload up to the end of the body.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MqttPublish extends MqttWireMessage {

    public final String topicName;
    public final long useId;
    private final byte[] payload;
    private final int qos;

    /** The message id is set by the caller ({@link #setMessageId}) when qos &gt; 0. */
    public MqttPublish(String topicName, long useId, byte[] payload, int qos) {
        super(MESSAGE_TYPE_PUBLISH);
        this.topicName = topicName;
        this.useId = useId;
        this.payload = payload;
        this.qos = qos;
    }

    MqttPublish(int qos, DataInputStream in) throws IOException {
        super(MESSAGE_TYPE_PUBLISH);
        this.qos = qos;
        topicName = readString(in);
        if (qos > 0) {
            msgId = in.readUnsignedShort();
        }
        useId = in.readLong();
        payload = in.readAllBytes();
    }

    public byte[] getPayload() throws MqttException {
        return payload;
    }

    public int getQos() {
        return qos;
    }

    @Override
    protected byte getFlags() {
        return (byte) (qos << 1);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        writeString(out, topicName);
        if (qos > 0) {
            out.writeShort(msgId);
        }
        out.writeLong(useId);
        out.write(payload);
    }

    @Override
    public String toString() {
        return super.toString() + " qos=" + qos + " topic=" + topicName + " useId=" + useId
                + " payload=" + new String(payload, StandardCharsets.UTF_8);
    }
}
