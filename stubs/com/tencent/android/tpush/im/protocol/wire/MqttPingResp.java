/*
 * Stand-in for the push protocol's PINGRESP (outside code no registry serves): no body.
 */
package com.tencent.android.tpush.im.protocol.wire;

import java.io.DataOutputStream;

public class MqttPingResp extends MqttWireMessage {

    public MqttPingResp() {
        super(MESSAGE_TYPE_PINGRESP);
    }

    @Override
    protected void writeBody(DataOutputStream out) {
    }
}
