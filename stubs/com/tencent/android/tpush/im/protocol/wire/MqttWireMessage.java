/*
 * Stand-in for the push protocol's wire message (outside code no registry serves).
 * A packet is the MQTT fixed header (type in the high nibble of the first byte, flags in the
 * low nibble), the remaining length as an MQTT variable byte integer (encodeMBI),
 * then exactly that many body bytes. Strings are UTF-8 with a 2-byte length prefix.
 */
package com.tencent.android.tpush.im.protocol.wire;

import com.tencent.android.tpush.im.protocol.ExceptionHelper;
import com.tencent.android.tpush.im.protocol.MqttException;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

public abstract class MqttWireMessage {

    public static final byte MESSAGE_TYPE_CONNECT = 1;
    public static final byte MESSAGE_TYPE_CONNACK = 2;
    public static final byte MESSAGE_TYPE_PUBLISH = 3;
    public static final byte MESSAGE_TYPE_PUBACK = 4;
    public static final byte MESSAGE_TYPE_PINGREQ = 12;
    public static final byte MESSAGE_TYPE_PINGRESP = 13;
    public static final byte MESSAGE_TYPE_EXPAND = 14;
    public static final byte MESSAGE_TYPE_EXPANDACK = 15;

    private static int lastMessageId = 0;

    private final byte type;
    protected int msgId;

    protected MqttWireMessage(byte type) {
        this.type = type;
    }

    public byte getType() {
        return type;
    }

    public int getMessageId() {
        return msgId;
    }

    public void setMessageId(int msgId) {
        this.msgId = msgId;
    }

    /** Next message id, 1..65535 then back to 1. */
    public static synchronized int getNextMessageId() {
        lastMessageId = lastMessageId % 65535 + 1;
        return lastMessageId;
    }

    /** Low nibble of the first byte. */
    protected byte getFlags() {
        return 0;
    }

    protected abstract void writeBody(DataOutputStream out) throws IOException;

    /** The whole packet: fixed header, remaining length, body. */
    public byte[] getSendByte() throws MqttException {
        try {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            writeBody(new DataOutputStream(body));
            ByteArrayOutputStream packet = new ByteArrayOutputStream(body.size() + 5);
            packet.write((type << 4) | getFlags());
            packet.write(encodeMBI(body.size()));
            body.writeTo(packet);
            return packet.toByteArray();
        } catch (IOException e) {
            throw new MqttException(MqttException.REASON_CODE_CLIENT_EXCEPTION, e);
        }
    }

    /** MQTT variable byte integer: 7 bits a byte, low bits first, high bit = more bytes follow. */
    public static byte[] encodeMBI(long number) {
        ByteArrayOutputStream out = new ByteArrayOutputStream(4);
        do {
            byte digit = (byte) (number % 128);
            number /= 128;
            if (number > 0) {
                digit |= 0x80;
            }
            out.write(digit);
        } while (number > 0);
        return out.toByteArray();
    }

    /** Decodes one whole packet (fixed header + remaining length + body). */
    public static MqttWireMessage createWireMessage(byte[] packet) throws MqttException {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(packet));
            int first = in.readUnsignedByte();
            long length = 0;
            int multiplier = 1;
            int digit;
            do {
                digit = in.readUnsignedByte();
                length += (digit & 0x7F) * (long) multiplier;
                multiplier *= 128;
            } while ((digit & 0x80) != 0);
            if (in.available() != length) {
                throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_INVALID_MESSAGE);
            }
            switch ((first >>> 4) & 0x0F) {
                case MESSAGE_TYPE_CONNECT: return new MqttConnect(in);
                case MESSAGE_TYPE_CONNACK: return new MqttConnack(in);
                case MESSAGE_TYPE_PUBLISH: return new MqttPublish((first >>> 1) & 0x03, in);
                case MESSAGE_TYPE_PUBACK: return new MqttPubAck(in);
                case MESSAGE_TYPE_PINGREQ: return new MqttPingReq();
                case MESSAGE_TYPE_PINGRESP: return new MqttPingResp();
                case MESSAGE_TYPE_EXPAND: return new MqttExpand(in);
                case MESSAGE_TYPE_EXPANDACK: return new MqttExpandAck(in);
                default: throw ExceptionHelper.createMqttException(MqttException.REASON_CODE_INVALID_MESSAGE);
            }
        } catch (IOException e) {
            throw new MqttException(MqttException.REASON_CODE_INVALID_MESSAGE, e);
        }
    }

    protected static void writeString(DataOutputStream out, String s) throws IOException {
        byte[] b = (s == null ? "" : s).getBytes(StandardCharsets.UTF_8);
        if (b.length > 0xFFFF) {
            throw new IOException("string longer than 65535 bytes");
        }
        out.writeShort(b.length);
        out.write(b);
    }

    protected static String readString(DataInputStream in) throws IOException {
        byte[] b = new byte[in.readUnsignedShort()];
        in.readFully(b);
        return new String(b, StandardCharsets.UTF_8);
    }

    /** The rest of the body as UTF-8 text (for JSON carried at the end of a body). */
    protected static String readRest(DataInputStream in) throws IOException {
        return new String(in.readAllBytes(), StandardCharsets.UTF_8);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + " type=" + type + " id=" + msgId;
    }
}
