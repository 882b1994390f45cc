// Stand-in for a sensor/robot device (a main board behind a Wi-Fi gateway), on loopback. It speaks
// the frame protocol the app reads and writes (DeviceConnector.ConnectedThread, SensorMessage):
// every frame is 55 56 L ~L P[0..L-1] CS, with CS the sum of P modulo 256.
//  - UDP: answers the discovery query "get device\n" with "id\nversion.code\nname".
//  - TCP (data port): on each connection, and on each refresh request (an empty D below), it sends
//    its name frame (code B8, name 00 ID3..ID0) and one sensor frame (code FF, a 2-byte entry
//    0x40|key hi lo) per value it holds, after its display config (code BC) when it has one; the first frame from a new type and address is what makes
//    the app list a new device.
//  - It applies the app's frames P = 00 ADDR 00 00 D...: a control D = 03 cmd hi lo sets value
//    cmd and reports it back as a sensor frame;
//    FF FF is the keep-alive; B7 name [00 ID] renames it and B9 new moves it to a new address,
//    after which it reports again. Frames with a wrong ~L or checksum are counted and dropped.
//  - attach(in, out) serves the same protocol over any stream pair (a Bluetooth or USB link).
//  - HTTP (optional): GET /info gives the device's JSON (name, camera path), as a gateway does.
package devicesim;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

public class BitDeviceSimulator implements Closeable {
    private volatile String name;
    private final int type;
    private volatile int addr;
    private final long deviceId;
    private final Map<Integer, Integer> values = new TreeMap<>();
    private final List<byte[]> received = new ArrayList<>();
    private final List<Closeable> sockets = new ArrayList<>();
    private volatile OutputStream current;
    private int keepAlives;
    private int links;
    private Socket lastLink;
    private int badFrames;
    private volatile byte[] display;

    public BitDeviceSimulator(String name, int type, int addr, long deviceId) {
        this.name = name;
        this.type = type;
        this.addr = addr;
        this.deviceId = deviceId;
    }

    public synchronized BitDeviceSimulator setValue(int key, int value) {
        values.put(key, value);
        return this;
    }

    /** The display config a custom board (type 242) reports: two bytes a row, port | kind << 5 and ui. */
    public BitDeviceSimulator setDisplay(byte... config) {
        display = config;
        return this;
    }

    public synchronized Integer getValue(int key) {
        return values.get(key);
    }

    /** Frame around a payload: 55 56 L ~L P CS. */
    public static byte[] frame(byte[] payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = 0x55;
        f[1] = 0x56;
        f[2] = (byte) payload.length;
        f[3] = (byte) ~payload.length;
        int sum = 0;
        for (int i = 0; i < payload.length; i++) {
            f[4 + i] = payload[i];
            sum += payload[i];
        }
        f[f.length - 1] = (byte) sum;
        return f;
    }

    /** Device-to-app payload 00 00 ADDR TYPE CODE DATA. */
    public byte[] payload(int code, byte... data) {
        byte[] p = new byte[5 + data.length];
        p[2] = (byte) addr;
        p[3] = (byte) type;
        p[4] = (byte) code;
        System.arraycopy(data, 0, p, 5, data.length);
        return p;
    }

    public int startUdp(int queryPort) throws IOException {
        DatagramSocket udp = new DatagramSocket(queryPort, InetAddress.getLoopbackAddress());
        track(udp);
        start("sim-udp", () -> {
            byte[] buf = new byte[64];
            while (!udp.isClosed()) {
                DatagramPacket query = new DatagramPacket(buf, buf.length);
                udp.receive(query);
                if ("get device\n".equals(new String(query.getData(), 0, query.getLength(), StandardCharsets.UTF_8))) {
                    byte[] reply = ("Bit" + deviceId + "\n2.0.50\n" + name + "\n").getBytes(StandardCharsets.UTF_8);
                    udp.send(new DatagramPacket(reply, reply.length, query.getSocketAddress()));
                }
            }
        });
        return udp.getLocalPort();
    }

    public int startTcp(int dataPort) throws IOException {
        ServerSocket server = listen(dataPort);
        start("sim-tcp", () -> {
            while (!server.isClosed()) {
                Socket s = server.accept();
                track(s);
                synchronized (this) {
                    links++;
                    lastLink = s;
                }
                start("sim-link", () -> serve(s.getInputStream(), s.getOutputStream()));
            }
        });
        return server.getLocalPort();
    }

    public int startHttp(int infoPort) throws IOException {
        ServerSocket server = listen(infoPort);
        start("sim-http", () -> {
            while (!server.isClosed()) {
                try (Socket s = server.accept()) {
                    InputStream in = s.getInputStream();
                    StringBuilder line = new StringBuilder();
                    for (int c = in.read(); c >= 0 && c != '\n'; c = in.read()) line.append((char) c);
                    boolean info = line.toString().startsWith("GET /info");
                    String body = info ? "{\"version\":1,\"name\":\"" + name + "\",\"camera\":\"/?action=snapshot\"}" : "";
                    String head = (info ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found")
                            + "\r\nContent-Type: application/json\r\nContent-Length: "
                            + body.getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n";
                    s.getOutputStream().write((head + body).getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                }
            }
        });
        return server.getLocalPort();
    }

    /** Sends raw bytes on the current link (e.g. a broken frame). */
    public boolean sendRaw(byte[] bytes) {
        OutputStream out = current;
        if (out == null) return false;
        try {
            synchronized (out) {
                out.write(bytes);
                out.flush();
            }
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public boolean sendValue(int key) {
        Integer v = getValue(key);
        return v != null && sendRaw(frame(payload(0xFF, (byte) (0x40 | key), (byte) (v >> 8), (byte) (int) v)));
    }

    /** Payloads of the good frames received, oldest first. */
    public synchronized List<byte[]> received() {
        return new ArrayList<>(received);
    }

    public synchronized int getKeepAlives() {
        return keepAlives;
    }

    public synchronized int getBadFrames() {
        return badFrames;
    }

    public boolean isLinked() {
        return current != null;
    }

    /** TCP connections accepted so far (the discovery probe counts too). */
    public synchronized int getLinks() {
        return links;
    }

    /** Closes the latest TCP link, as a device that loses power; the server keeps listening. */
    public void dropLink() throws IOException {
        Socket s;
        synchronized (this) {
            s = lastLink;
        }
        if (s != null) s.close();
    }

    @Override
    public void close() {
        synchronized (sockets) {
            for (Closeable c : sockets) {
                try {
                    c.close();
                } catch (IOException ignored) {
                }
            }
            sockets.clear();
        }
        current = null;
    }

    /** Serves a link given as streams (e.g. a Bluetooth socket's), on its own thread. */
    public void attach(InputStream in, OutputStream out) {
        start("sim-link", () -> serve(in, out));
    }

    private void serve(InputStream in, OutputStream out) throws IOException {
        current = out;
        sendAll();
        try {
            while (true) {
                byte[] p = readFrame(in);
                if (p == null) break;
                if (p.length > 0) apply(p);
            }
        } finally {
            if (current == out) current = null;
        }
    }

    /** The next good payload, an empty array for a dropped frame, or null at end of stream. */
    private byte[] readFrame(InputStream in) throws IOException {
        int b;
        do {
            b = in.read();
            if (b < 0) return null;
        } while (b != 0x55);
        if (in.read() != 0x56) return bad();
        int len = in.read();
        int inv = in.read();
        if (len <= 0 || inv < 0 || ((~inv) & 0xFF) != len) return bad();
        byte[] p = new byte[len];
        int sum = 0;
        for (int i = 0; i < len; i++) {
            int c = in.read();
            if (c < 0) return null;
            p[i] = (byte) c;
            sum += c;
        }
        int cs = in.read();
        if (cs < 0) return null;
        return (sum & 0xFF) == cs ? p : bad();
    }

    private synchronized byte[] bad() {
        badFrames++;
        return new byte[0];
    }

    private void apply(byte[] p) {
        synchronized (this) {
            received.add(p);
        }
        if (p.length < 4 || p[0] != 0) return;
        int to = p[1] & 0xFF;
        int n = p.length - 4;
        if (n == 0) {
            sendAll();
        } else if (n == 2 && (p[4] & 0xFF) == 0xFF && (p[5] & 0xFF) == 0xFF) {
            synchronized (this) {
                keepAlives++;
            }
        } else if (n >= 2 && (p[4] & 0xFF) == 0xB7 && to == addr) {
            int end = 5;
            while (end < p.length && p[end] != 0) end++;
            name = new String(p, 5, end - 5, StandardCharsets.UTF_8);
            sendAll();
        } else if (n == 2 && (p[4] & 0xFF) == 0xB9 && to == addr) {
            addr = p[5] & 0xFF;
            sendAll();
        } else if (n >= 4 && p[4] == 0x03 && (to == addr || to == 0xFF)) {
            int key = p[5] & 0x3F;
            setValue(key, (short) (((p[6] & 0xFF) << 8) | (p[7] & 0xFF)));
            sendValue(key);
        }
    }

    /** The name frame, then every value. */
    private void sendAll() {
        byte[] id = {0, (byte) (deviceId >> 24), (byte) (deviceId >> 16), (byte) (deviceId >> 8), (byte) deviceId};
        byte[] nameBytes = name.getBytes(StandardCharsets.UTF_8);
        byte[] data = new byte[nameBytes.length + 5];
        System.arraycopy(nameBytes, 0, data, 0, nameBytes.length);
        System.arraycopy(id, 0, data, nameBytes.length, 5);
        if (display != null) sendRaw(frame(payload(0xBC, display)));
        sendRaw(frame(payload(0xB8, data)));
        List<Integer> keys;
        synchronized (this) {
            keys = new ArrayList<>(values.keySet());
        }
        for (int key : keys) sendValue(key);
    }

    private ServerSocket listen(int port) throws IOException {
        ServerSocket server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(InetAddress.getLoopbackAddress(), port));
        track(server);
        return server;
    }

    private void track(Closeable c) {
        synchronized (sockets) {
            sockets.add(c);
        }
    }

    private interface Task {
        void run() throws IOException;
    }

    private static void start(String threadName, Task task) {
        Thread t = new Thread(() -> {
            try {
                task.run();
            } catch (IOException ignored) {
                // closed
            }
        }, threadName);
        t.setDaemon(true);
        t.start();
    }
}
