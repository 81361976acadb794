/*
 * Stand-in for the push protocol's PUBACK (outside code no registry serves).
 * Body: message id (2 bytes), appId (4), seq (8), retCode (4), reserved (1), topic string.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MqttPubAck extends MqttWireMessage {

    public final String topicName;
    public final int appId;
    /** The number the client read off the pushed content. */
    public final long seq;
    public final int retCode;
    public final byte reserved;

    public MqttPubAck(String topicName, int messageId, int appId, long seq, int retCode, byte reserved) {
        super(MESSAGE_TYPE_PUBACK);
        this.topicName = topicName;
        this.msgId = messageId;
        this.appId = appId;
        this.seq = seq;
        this.retCode = retCode;
        this.reserved = reserved;
    }

    MqttPubAck(DataInputStream in) throws IOException {
        super(MESSAGE_TYPE_PUBACK);
        msgId = in.readUnsignedShort();
        appId = in.readInt();
        seq = in.readLong();
        retCode = in.readInt();
        reserved = in.readByte();
        topicName = readString(in);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(msgId);
        out.writeInt(appId);
        out.writeLong(seq);
        out.writeInt(retCode);
        out.writeByte(reserved);
        writeString(out, topicName);
    }

    @Override
    public String toString() {
        return super.toString() + " topic=" + topicName + " appId=" + appId + " seq=" + seq + " retCode=" + retCode;
    }
}
