/*
 * Stand-in for the push protocol's PINGREQ (outside code no registry serves): no body.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataOutputStream;

public class MqttPingReq extends MqttWireMessage {

    public MqttPingReq() {
        super(MESSAGE_TYPE_PINGREQ);
    }

    @Override
    protected void writeBody(DataOutputStream out) {
    }
}
