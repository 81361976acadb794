/*
 * Stand-in for the push protocol's CONNECT (outside code no registry serves).
 * Body: connect flags byte (0x02 clean session), keep-alive (2 bytes), clientId (4 bytes), then
 * the strings sdkVer, mId, clientIp and reportConfig; a null one is sent as "". The user name,
 * password and will arguments are taken as the callers pass them (null) and not sent.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class MqttConnect extends MqttWireMessage {

    public final int clientId;
    public final boolean cleanSession;
    public final int keepAliveInterval;
    public final String sdkVer;
    public final String mId;
    public final String clientIp;
    /** The report-config JSON. */
    public final String reportConfig;

    public MqttConnect(int clientId, boolean cleanSession, int keepAliveInterval, String userName,
            char[] password, MqttMessage willMessage, String willDestination, String sdkVer,
            String mId, String clientIp, String reportConfig) {
        super(MESSAGE_TYPE_CONNECT);
        this.clientId = clientId;
        this.cleanSession = cleanSession;
        this.keepAliveInterval = keepAliveInterval;
        this.sdkVer = sdkVer;
        this.mId = mId;
        this.clientIp = clientIp;
        this.reportConfig = reportConfig;
    }

    MqttConnect(DataInputStream in) throws IOException {
        super(MESSAGE_TYPE_CONNECT);
        cleanSession = (in.readUnsignedByte() & 0x02) != 0;
        keepAliveInterval = in.readUnsignedShort();
        clientId = in.readInt();
        sdkVer = readString(in);
        mId = readString(in);
        clientIp = readString(in);
        reportConfig = readString(in);
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        out.writeByte(cleanSession ? 0x02 : 0);
        out.writeShort(keepAliveInterval);
        out.writeInt(clientId);
        writeString(out, sdkVer);
        writeString(out, mId);
        writeString(out, clientIp);
        writeString(out, reportConfig);
    }

    @Override
    public String toString() {
        return super.toString() + " clientId=" + clientId + " sdkVer=" + sdkVer + " mId=" + mId
                + " clientIp=" + clientIp + " keepAlive=" + keepAliveInterval + " report=" + reportConfig;
    }
}
