/*
 * Stand-in for the live-data server that the remote monitoring screen (MyFamilyJianHuActivity,
 * through com.solvanex.patient.tcp.TCPClient) connects to, written for this project from that
 * screen's code. A TCP server on a loopback port; the app is pointed at it through the system
 * property patient.live (see address()). Every message either way has its length as a varint
 * before it. The app subscribes with the varints 200, uid and unsubscribes with 202. The server
 * sends each subscriber the readings it is given for that uid, each as varint status 200, varint
 * payload length, the payload (length-delimited bytes) and its check code (sint32: the sum of the
 * payload's bytes). A payload is a type byte, a 4-byte length of the rest, then by type: 201 (head
 * device) spo2, pulse, ultrasound (2 bytes), posture, sport, temperature ((raw + 200) / 10 °C),
 * speed; 203 (chest device) heart rate, breath rate, ultrasound (2 bytes), posture. A uid with no
 * readings yet gets status 14, value 0 (device not online).
 */
package com.solvanex.standin;

import com.google.protobuf.CodedInputStream;
import com.google.protobuf.CodedOutputStream;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

public class LiveDataServer {
    private final ServerSocket serverSocket;
    /** The uid each connection subscribed to ("" until it does). */
    private final Map<Socket, String> subscribers = new ConcurrentHashMap<>();
    /** The last payload of each type given for each uid. */
    private final Map<String, Map<Integer, byte[]>> latest = new ConcurrentHashMap<>();

    private LiveDataServer(ServerSocket serverSocket) {
        this.serverSocket = serverSocket;
        Thread accept = new Thread(this::accept, "live-data-server");
        accept.setDaemon(true);
        accept.start();
    }

    /** Starts a server on a free loopback port. */
    public static LiveDataServer start() throws IOException {
        return new LiveDataServer(new ServerSocket(0, 50, InetAddress.getLoopbackAddress()));
    }

    /** host:port, the value for the system property patient.live. */
    public String address() {
        return "127.0.0.1:" + serverSocket.getLocalPort();
    }

    public void stop() throws IOException {
        serverSocket.close();
        for (Socket socket : subscribers.keySet()) {
            socket.close();
        }
    }

    /** New readings of the uid's head device, sent to its subscribers. */
    public void sendHead(String uid, int spo2, int pulse, int ultrasound, int posture, int sport, double temperature, int speed) {
        give(uid, 201, spo2, pulse, ultrasound >> 8, ultrasound, posture, sport, (int) Math.round(temperature * 10) - 200, speed);
    }

    /** New readings of the uid's chest device, sent to its subscribers. */
    public void sendChest(String uid, int heartRate, int breathRate, int ultrasound, int posture) {
        give(uid, 203, heartRate, breathRate, ultrasound >> 8, ultrasound, posture);
    }

    private void give(String uid, int type, int... values) {
        byte[] payload = new byte[5 + values.length];
        payload[0] = (byte) type;
        payload[4] = (byte) values.length;
        for (int i = 0; i < values.length; i++) {
            payload[5 + i] = (byte) values[i];
        }
        latest.computeIfAbsent(uid, u -> new TreeMap<>()).put(type, payload);
        for (Map.Entry<Socket, String> subscriber : subscribers.entrySet()) {
            if (subscriber.getValue().equals(uid)) {
                send(subscriber.getKey(), payload);
            }
        }
    }

    private void accept() {
        while (!serverSocket.isClosed()) {
            try {
                Socket socket = serverSocket.accept();
                subscribers.put(socket, "");
                Thread read = new Thread(() -> read(socket), "live-data-client");
                read.setDaemon(true);
                read.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** Reads the connection's commands until it closes. */
    private void read(Socket socket) {
        try {
            CodedInputStream in = CodedInputStream.newInstance(socket.getInputStream());
            while (!in.isAtEnd()) {
                CodedInputStream message = CodedInputStream.newInstance(in.readRawBytes(in.readRawVarint32()));
                int command = message.readUInt32();
                if (command == 200) {
                    String uid = String.valueOf(message.readUInt32());
                    subscribers.put(socket, uid);
                    Map<Integer, byte[]> payloads = latest.get(uid);
                    if (payloads == null) {
                        send(socket, 14, 0, null);
                    } else {
                        for (byte[] payload : payloads.values()) {
                            send(socket, payload);
                        }
                    }
                } else if (command == 202) {
                    subscribers.put(socket, "");
                }
            }
        } catch (IOException e) {
            // the connection is gone
        }
        subscribers.remove(socket);
    }

    private void send(Socket socket, byte[] payload) {
        send(socket, 200, payload.length, payload);
    }

    private void send(Socket socket, int status, int value, byte[] payload) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            CodedOutputStream message = CodedOutputStream.newInstance(bytes);
            message.writeUInt32NoTag(status);
            message.writeUInt32NoTag(value);
            if (payload != null) {
                int sum = 0;
                for (byte b : payload) {
                    sum += b & 0xFF;
                }
                message.writeByteArrayNoTag(payload);
                message.writeSInt32NoTag(sum);
            }
            message.flush();
            synchronized (socket) {
                OutputStream out = socket.getOutputStream();
                CodedOutputStream framed = CodedOutputStream.newInstance(out);
                framed.writeUInt32NoTag(bytes.size());
                framed.flush();
                out.write(bytes.toByteArray());
                out.flush();
            }
        } catch (IOException e) {
            subscribers.remove(socket);
        }
    }
}
