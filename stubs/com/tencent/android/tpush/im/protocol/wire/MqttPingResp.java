package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataOutputStream;

/** Stand-in for the push protocol's PINGRESP (outside code no registry serves): no body. */
public class MqttPingResp extends MqttWireMessage {

    public MqttPingResp() {
        super(MESSAGE_TYPE_PINGRESP);
    }

    @Override
    protected void writeBody(DataOutputStream out) {
    }
}
