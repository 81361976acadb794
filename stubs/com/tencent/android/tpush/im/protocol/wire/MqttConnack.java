/*
 * Stand-in for the push protocol's CONNACK (outside code no registry serves). Body: flags byte
 * (0), return code byte.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MqttConnack extends MqttWireMessage {

    private final int returnCode;

    public MqttConnack(int returnCode) {
        super(MESSAGE_TYPE_CONNACK);
        this.returnCode = returnCode;
    }

    MqttConnack(DataInputStream in) throws IOException {
        super(MESSAGE_TYPE_CONNACK);
        in.readUnsignedByte();
        returnCode = in.readUnsignedByte();
    }

    /** 0 = accepted. */
    public int getReturnCode() {
        return returnCode;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeByte(0);
        out.writeByte(returnCode);
    }

    @Override
    public String toString() {
        return super.toString() + " returnCode=" + returnCode;
    }
}
