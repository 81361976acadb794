/*
 * Stand-in for the push protocol's MQTT exception (outside code no registry serves): a checked
 * exception named by its reason code.
 */
package com.tencent.android.tpush.im.protocol;

public class MqttException extends Exception {

    private static final long serialVersionUID = 1L;

    /** A failure inside the client (e.g. while encoding). */
    public static final int REASON_CODE_CLIENT_EXCEPTION = 0;
    /** A packet that cannot be decoded. */
    public static final int REASON_CODE_INVALID_MESSAGE = 32108;

    public MqttException(int reasonCode) {
        this(reasonCode, null);
    }

    public MqttException(int reasonCode, Throwable cause) {
        super("MQTT error " + reasonCode, cause);
    }
}
