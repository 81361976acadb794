/*
 * Stand-in for the push protocol's expand-ack, a command pushed by the server (type 15; outside
 * code no registry serves). Body: message id (2 bytes), command (1), then the JSON text up to
 * the end of the body.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MqttExpandAck extends MqttWireMessage {

    public final byte command;
    public final String resultJson;

    /** The message id is set by the caller ({@link #setMessageId}). */
    public MqttExpandAck(byte command, String resultJson) {
        super(MESSAGE_TYPE_EXPANDACK);
        this.command = command;
        this.resultJson = resultJson;
    }

    MqttExpandAck(DataInputStream in) throws IOException {
        super(MESSAGE_TYPE_EXPANDACK);
        msgId = in.readUnsignedShort();
        command = in.readByte();
        resultJson = readRest(in);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(msgId);
        out.writeByte(command);
        out.write(resultJson.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return super.toString() + " command=" + command + " json=" + resultJson;
    }
}
