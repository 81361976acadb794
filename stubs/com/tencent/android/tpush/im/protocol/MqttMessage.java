package com.tencent.android.tpush.im.protocol;

/** Stand-in for the push protocol's application message (outside code no registry serves): payload and qos. */
public class MqttMessage {

    private final byte[] payload;
    private int qos;

    public MqttMessage(byte[] payload) {
        this.payload = payload;
    }

    public byte[] getPayload() {
        return payload;
    }

    public int getQos() {
        return qos;
    }

    public void setQos(int qos) {
        this.qos = qos;
    }
}
