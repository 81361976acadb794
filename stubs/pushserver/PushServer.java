/*
 * Stand-in for the push server, which cannot be had. Listens on 127.0.0.1, decodes what clients
 * send with the same wire classes, prints it, and answers: CONNACK (0) to CONNECT, PINGRESP to
 * PINGREQ, a PUBACK with the same message id to a PUBLISH with qos > 0 (unless silent).
 * PUBACK and EXPAND from a client are only printed. Lines typed on standard input are pushed to
 * every client: pub <topic> <text...> (PUBLISH, qos 1) and
 * cmd <number> <json...> (expand-ack command).
 * Run: java -cp target/classes pushserver.PushServer <port> (port 0 = any free port).
 */
package pushserver;

import com.tencent.android.tpush.im.protocol.MqttException;
import com.tencent.android.tpush.im.protocol.wire.MqttConnack;
import com.tencent.android.tpush.im.protocol.wire.MqttExpandAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPingResp;
import com.tencent.android.tpush.im.protocol.wire.MqttPubAck;
import com.tencent.android.tpush.im.protocol.wire.MqttPublish;
import com.tencent.android.tpush.im.protocol.wire.MqttWireMessage;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class PushServer {

    private final int requestedPort;
    private final List<Socket> clients = new CopyOnWriteArrayList<>();
    private final List<MqttWireMessage> received = new CopyOnWriteArrayList<>();
    private volatile boolean silent;
    private ServerSocket server;
    private Thread acceptThread;

    public PushServer(int port) {
        this.requestedPort = port;
    }

    /** Binds the socket, then accepts clients on a background thread. */
    public void start() throws IOException {
        server = new ServerSocket(requestedPort, 50, InetAddress.getByName("127.0.0.1"));
        acceptThread = new Thread(this::acceptLoop, "push-server-accept");
        acceptThread.setDaemon(true);
        acceptThread.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    /** Closes the server socket and every client socket. */
    public void stop() {
        close(server);
        for (Socket s : clients) {
            close(s);
        }
        clients.clear();
    }

    /** Every message received from any client, in arrival order (thread-safe). */
    public List<MqttWireMessage> received() {
        return received;
    }

    /** When true, a PUBLISH with qos &gt; 0 (a business request) gets no PUBACK. */
    public void setSilent(boolean silent) {
        this.silent = silent;
    }

    /** Sends a message to every connected client; returns how many got it. */
    public int push(MqttWireMessage message) throws MqttException {
        byte[] packet = message.getSendByte();
        int sent = 0;
        for (Socket s : clients) {
            try {
                write(s, packet);
                sent++;
            } catch (IOException e) {
                clients.remove(s);
                close(s);
            }
        }
        return sent;
    }

    private void acceptLoop() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                clients.add(s);
                System.out.println("client connected: " + s.getRemoteSocketAddress());
                Thread t = new Thread(() -> serve(s), "push-server-client");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // server socket closed by stop()
            }
        }
    }

    /** Reads first byte + remaining length + body, decodes, records, prints, answers. */
    private void serve(Socket s) {
        try {
            DataInputStream in = new DataInputStream(new BufferedInputStream(s.getInputStream()));
            int first;
            while ((first = in.read()) != -1) {
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(first);
                long length = 0;
                int multiplier = 1;
                int digit;
                do {
                    digit = in.readUnsignedByte();
                    packet.write(digit);
                    length += (digit & 0x7F) * (long) multiplier;
                    multiplier *= 128;
                } while ((digit & 0x80) != 0);
                byte[] body = new byte[(int) length];
                in.readFully(body);
                packet.write(body);
                try {
                    MqttWireMessage m = MqttWireMessage.createWireMessage(packet.toByteArray());
                    received.add(m);
                    System.out.println("received: " + m);
                    MqttWireMessage reply = answer(m);
                    if (reply != null) {
                        write(s, reply.getSendByte());
                    }
                } catch (MqttException e) {
                    System.out.println("bad packet: " + e.getMessage());
                }
            }
        } catch (IOException e) {
            // client gone or socket closed
        } finally {
            clients.remove(s);
            close(s);
            System.out.println("client disconnected: " + s.getRemoteSocketAddress());
        }
    }

    private MqttWireMessage answer(MqttWireMessage m) {
        switch (m.getType()) {
            case MqttWireMessage.MESSAGE_TYPE_CONNECT:
                return new MqttConnack(0);
            case MqttWireMessage.MESSAGE_TYPE_PINGREQ:
                return new MqttPingResp();
            case MqttWireMessage.MESSAGE_TYPE_PUBLISH:
                MqttPublish p = (MqttPublish) m;
                return p.getQos() > 0 && !silent ? new MqttPubAck(p.topicName, p.getMessageId(), 0, 0, 0, (byte) 0) : null;
            default:
                return null;
        }
    }

    /** Handles one operator line: {@code pub <topic> <text...>} or {@code cmd <number> <json...>}. */
    void command(String line) throws MqttException {
        String[] parts = line.trim().split("\\s+", 3);
        MqttWireMessage m;
        if (parts.length == 3 && parts[0].equals("pub")) {
            m = new MqttPublish(parts[1], 0, parts[2].getBytes(StandardCharsets.UTF_8), 1);
        } else if (parts.length == 3 && parts[0].equals("cmd")) {
            m = new MqttExpandAck(Byte.parseByte(parts[1]), parts[2]);
        } else {
            System.out.println("usage: pub <topic> <text...> | cmd <number> <json...>");
            return;
        }
        m.setMessageId(MqttWireMessage.getNextMessageId());
        System.out.println("pushed to " + push(m) + " client(s): " + m);
    }

    private static void write(Socket s, byte[] packet) throws IOException {
        synchronized (s) {
            OutputStream out = s.getOutputStream();
            out.write(packet);
            out.flush();
        }
    }

    private static void close(AutoCloseable c) {
        try {
            if (c != null) {
                c.close();
            }
        } catch (Exception ignored) {
            // closing anyway
        }
    }

    public static void main(String[] args) throws Exception {
        PushServer server = new PushServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("push server listening on 127.0.0.1:" + server.getPort());
        BufferedReader stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = stdin.readLine()) != null; ) {
            try {
                server.command(line);
            } catch (Exception e) {
                System.out.println("cannot push: " + e);
            }
        }
        server.acceptThread.join();
    }
}
