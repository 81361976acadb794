/*
 * Stand-in for the push protocol's expand message, client to server (type 14; outside code no
 * registry serves). Body: message id (2 bytes), appId (4), command (1), return code (1), then
 * the JSON text up to the end of the body.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public class MqttExpand extends MqttWireMessage {

    public final String json;
    public final int appId;
    public final byte command;
    public final byte returnCode;

    /** The message id is set by the caller ({@link #setMessageId}). */
    public MqttExpand(String json, int appId, byte command, byte returnCode) {
        super(MESSAGE_TYPE_EXPAND);
        this.json = json;
        this.appId = appId;
        this.command = command;
        this.returnCode = returnCode;
    }

    MqttExpand(DataInputStream in) throws IOException {
        super(MESSAGE_TYPE_EXPAND);
        msgId = in.readUnsignedShort();
        appId = in.readInt();
        command = in.readByte();
        returnCode = in.readByte();
        json = readRest(in);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeShort(msgId);
        out.writeInt(appId);
        out.writeByte(command);
        out.writeByte(returnCode);
        out.write(json.getBytes(StandardCharsets.UTF_8));
    }

    @Override
    public String toString() {
        return super.toString() + " appId=" + appId + " command=" + command + " returnCode=" + returnCode + " json=" + json;
    }
}
