/*
 * Stand-in for the push protocol's exception factory (outside code no registry serves).
 */
package com.tencent.android.tpush.im.protocol;

public final class ExceptionHelper {

    private ExceptionHelper() {
    }

    public static MqttException createMqttException(int reasonCode) {
        return new MqttException(reasonCode);
    }
}
