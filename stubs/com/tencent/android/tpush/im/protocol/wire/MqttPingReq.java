package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataOutputStream;

/** Stand-in for the push protocol's PINGREQ (outside code no registry serves): no body. */
public class MqttPingReq extends MqttWireMessage {

    public MqttPingReq() {
        super(MESSAGE_TYPE_PINGREQ);
    }

    @Override
    protected void writeBody(DataOutputStream out) {
    }
}
