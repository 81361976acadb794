/*
 * Stand-in for the push protocol's application message (outside code no registry serves): the
 * type of the will message that CMqttConnRequest hands to MqttConnect; no caller passes one.
 */
package com.tencent.android.tpush.im.protocol;

public class MqttMessage {
}
