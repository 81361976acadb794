package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.MqttMessage;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Stand-in for the push protocol's CONNECT (outside code no registry serves).
 * Body: connect flags byte (0x02 clean session, 0x04 will, 0x18 will qos, 0x40 password,
 * 0x80 user name), keep-alive (2 bytes), clientId (4 bytes), strings sdkVer, mId, clientIp,
 * reportConfig, then if flagged: will topic + will payload (2-byte length), user name, password.
 * A null sdkVer/mId/clientIp/reportConfig is sent as "".
 */
public class MqttConnect extends MqttWireMessage {

    public final int clientId;
    public final boolean cleanSession;
    public final int keepAliveInterval;
    public final String userName;
    public final char[] password;
    public final MqttMessage willMessage;
    public final String willDestination;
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
        this.userName = userName;
        this.password = password;
        this.willMessage = willMessage;
        this.willDestination = willDestination;
        this.sdkVer = sdkVer;
        this.mId = mId;
        this.clientIp = clientIp;
        this.reportConfig = reportConfig;
    }

    MqttConnect(DataInputStream in) throws IOException {
        super(MESSAGE_TYPE_CONNECT);
        int flags = in.readUnsignedByte();
        cleanSession = (flags & 0x02) != 0;
        keepAliveInterval = in.readUnsignedShort();
        clientId = in.readInt();
        sdkVer = readString(in);
        mId = readString(in);
        clientIp = readString(in);
        reportConfig = readString(in);
        if ((flags & 0x04) != 0) {
            willDestination = readString(in);
            byte[] payload = new byte[in.readUnsignedShort()];
            in.readFully(payload);
            willMessage = new MqttMessage(payload);
            willMessage.setQos((flags >>> 3) & 0x03);
        } else {
            willDestination = null;
            willMessage = null;
        }
        userName = (flags & 0x80) != 0 ? readString(in) : null;
        password = (flags & 0x40) != 0 ? readString(in).toCharArray() : null;
    }

    @Override
    protected void writeBody(DataOutputStream out) throws IOException {
        int flags = (cleanSession ? 0x02 : 0) | (userName != null ? 0x80 : 0) | (password != null ? 0x40 : 0);
        if (willMessage != null) {
            flags |= 0x04 | (willMessage.getQos() << 3);
        }
        out.writeByte(flags);
        out.writeShort(keepAliveInterval);
        out.writeInt(clientId);
        writeString(out, sdkVer);
        writeString(out, mId);
        writeString(out, clientIp);
        writeString(out, reportConfig);
        if (willMessage != null) {
            writeString(out, willDestination);
            out.writeShort(willMessage.getPayload().length);
            out.write(willMessage.getPayload());
        }
        if (userName != null) {
            writeString(out, userName);
        }
        if (password != null) {
            writeString(out, new String(password));
        }
    }

    @Override
    public String toString() {
        return super.toString() + " clientId=" + clientId + " sdkVer=" + sdkVer + " mId=" + mId
                + " clientIp=" + clientIp + " keepAlive=" + keepAliveInterval + " report=" + reportConfig;
    }
}
