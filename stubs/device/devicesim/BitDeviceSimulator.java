// Stand-in for a sensor/robot device (a main board behind a Wi-Fi gateway), on loopback. It speaks
// the frame protocol the app reads and writes (DeviceConnector.ConnectedThread, SensorMessage):
// every frame is 55 56 L ~L P[0..L-1] CS, with CS the sum of P modulo 256.
//  - UDP: answers the discovery query "get device\n" with "id\nversion.code\nname".
//  - TCP (data port): on each connection, and on each refresh request (an empty D below), it sends
//    its name frame (code B8, name 00 ID3..ID0) and one sensor frame (code FF, a 2-byte entry
//    0x40|key hi lo) per value it holds, after its display config (code BC) when it has one; the first frame from a new type and address is what makes
//    the app list a new device. The newest open connection carries its frames; when it closes, the
//    newest still open does again (a check that connects and closes leaves the data link served).
//  - It applies the app's frames P = 00 ADDR 00 00 D...: a control D = 03 cmd hi lo sets value
//    cmd and reports it back as a sensor frame;
//    FF FF is the keep-alive; B7 name [00 ID] renames it (and takes the ID, as registration gives it) and B9 new moves it to a new address,
//    after which it reports again. Frames with a wrong ~L or checksum are counted and dropped.
//    Program packets D = 04 count index bytes are kept; with answerPrograms on, the last one is
//    answered with a result frame (code BA, 0 = saved).
//  - Boards added with add(board) sit behind the same link, each with its own type and address.
//  - startTicking(ms) moves every value by one each period, as live sensors do.
//  - A board restart: "0 " (STK500 GET_SYNC) outside a frame enters its bootloader, which answers
//    the STK500v1 exchange (sync, parameters, signature of an ATmega328P, paged flash writes) and
//    the command "2 " + code (1 clears the kept program) until "Q " leaves it.
//  - attach(in, out) serves the same protocol over any stream pair (a Bluetooth or USB link).
//  - HTTP (optional): GET /info gives the device's JSON (name, camera path), as a gateway does;
//    the Wi-Fi module's /cgi-bin/rmconf.sh?action=testwifi and /cgi-bin/wificonf.sh (action get,
//    set, restart_network) keep its router settings.
//  - main(): java devicesim.BitDeviceSimulator [--udp 9996] [--tcp 9999] [--http 10001]
//    [--cgi 80 (-1: none)] [--tick 1000] TYPE[:ADDR[:NAME]]...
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
    private volatile long deviceId;
    private final Map<Integer, Integer> values = new TreeMap<>();
    private final List<byte[]> received = new ArrayList<>();
    private final List<Closeable> sockets = new ArrayList<>();
    private volatile OutputStream current;
    private final List<OutputStream> open = new ArrayList<>();
    private int keepAlives;
    private int links;
    private Socket lastLink;
    private int badFrames;
    private volatile byte[] display;
    private BitDeviceSimulator gateway = this;
    private final List<BitDeviceSimulator> boards = new ArrayList<>();
    private volatile boolean answerPrograms;
    private final Map<Integer, byte[]> packets = new TreeMap<>();
    private volatile byte[] program;
    private volatile boolean booting;
    private final byte[] flash = new byte[32768];
    private int flashEnd;
    private int eepromClears;
    private final Map<String, String> wifi = new TreeMap<>();
    private int ledTests;
    private int networkRestarts;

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

    /** Another board behind this one's link. */
    public BitDeviceSimulator add(BitDeviceSimulator board) {
        board.gateway = this;
        boards.add(board);
        return this;
    }

    public BitDeviceSimulator answerPrograms(boolean on) {
        answerPrograms = on;
        return this;
    }

    /** The program bytes last saved, or null (none, or cleared). */
    public byte[] getProgram() {
        return program;
    }

    /** The flash written through the bootloader, up to its last written byte. */
    public synchronized byte[] getFlash() {
        return java.util.Arrays.copyOf(flash, flashEnd);
    }

    public synchronized int getEepromClears() {
        return eepromClears;
    }

    /** The Wi-Fi module's settings (NETWORK_STA_SSID, ...), LED tests and network restarts. */
    public synchronized Map<String, String> getWifi() {
        return new TreeMap<>(wifi);
    }

    public synchronized int getLedTests() {
        return ledTests;
    }

    public synchronized int getNetworkRestarts() {
        return networkRestarts;
    }

    /** Moves every value of every board by one each period (wrapping at 1024), reporting it. */
    public void startTicking(long periodMs) {
        start("sim-tick", () -> {
            while (true) {
                try {
                    Thread.sleep(periodMs);
                } catch (InterruptedException e) {
                    return;
                }
                for (BitDeviceSimulator b : all()) {
                    for (int key : b.keys()) {
                        b.setValue(key, (b.getValue(key) + 1) & 0x3FF);
                        b.sendValue(key);
                    }
                }
            }
        });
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
                    String body = info ? "{\"version\":1,\"name\":\"" + name + "\",\"camera\":\"/?action=snapshot\"}"
                            : cgi(line.toString());
                    String head = (body != null ? "HTTP/1.0 200 OK" : "HTTP/1.0 404 Not Found")
                            + "\r\nContent-Type: application/json\r\nContent-Length: "
                            + (body = body == null ? "" : body).getBytes(StandardCharsets.UTF_8).length + "\r\nConnection: close\r\n\r\n";
                    s.getOutputStream().write((head + body).getBytes(StandardCharsets.UTF_8));
                    s.getOutputStream().flush();
                }
            }
        });
        return server.getLocalPort();
    }

    /** The Wi-Fi module's /cgi-bin answer to a request line, or null (not found). */
    private synchronized String cgi(String request) {
        String[] target = request.split(" ")[1].split("\\?", 2);
        Map<String, String> q = new TreeMap<>();
        for (String kv : target.length > 1 ? target[1].split("&") : new String[0]) {
            String[] p = kv.split("=", 2);
            q.put(p[0], p.length > 1 ? java.net.URLDecoder.decode(p[1], StandardCharsets.UTF_8) : "");
        }
        String action = q.getOrDefault("action", "");
        if (target[0].equals("/cgi-bin/rmconf.sh") && action.equals("testwifi")) {
            ledTests++;
            return "ok";
        }
        if (!target[0].equals("/cgi-bin/wificonf.sh")) return null;
        wifi.putIfAbsent("NETWORK_STA_DISABLE", "1");
        wifi.putIfAbsent("NETWORK_STA_SSID", "");
        wifi.putIfAbsent("NETWORK_AP_DISABLE", "0");
        if (action.equals("set")) {
            if (q.containsKey("sta_disable")) wifi.put("NETWORK_STA_DISABLE", q.get("sta_disable"));
            if (q.containsKey("sta_ssid")) wifi.put("NETWORK_STA_SSID", q.get("sta_ssid"));
            if (q.containsKey("sta_pass")) wifi.put("NETWORK_STA_PASS", q.get("sta_pass"));
            return "ok";
        }
        if (action.equals("restart_network")) {
            networkRestarts++;
            return "ok";
        }
        if (!action.equals("get")) return null;
        StringBuilder json = new StringBuilder("{");
        for (String k : new String[]{"NETWORK_STA_DISABLE", "NETWORK_STA_SSID", "NETWORK_AP_DISABLE"}) {
            json.append(json.length() > 1 ? "," : "").append('"').append(k).append("\":\"").append(wifi.get(k)).append('"');
        }
        return json.append('}').toString();
    }

    /** Sends raw bytes on the current link (e.g. a broken frame); nothing while in the bootloader. */
    public boolean sendRaw(byte[] bytes) {
        OutputStream out = gateway.current;
        if (out == null || gateway.booting) return false;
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
        synchronized (open) {
            open.add(out);
            current = out;
        }
        for (BitDeviceSimulator b : all()) b.sendAll();
        try {
            while (true) {
                byte[] p = readFrame(in);
                if (p == null) break;
                if (p == BOOT) bootloader(in, out);
                else if (p.length > 0) apply(p);
            }
        } finally {
            synchronized (open) {
                open.remove(out);
                if (current == out) current = open.isEmpty() ? null : open.get(open.size() - 1);
            }
        }
    }

    /** The next good payload, an empty array for a dropped frame, or null at end of stream. */
    private byte[] readFrame(InputStream in) throws IOException {
        int b = -1;
        int prev;
        do {
            prev = b;
            b = in.read();
            if (b < 0) return null;
            if (prev == 0x30 && b == 0x20) return BOOT;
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

    private static final byte[] BOOT = new byte[0];

    /** The board's STK500v1 bootloader, entered after a GET_SYNC; it leaves on LEAVE_PROGMODE. */
    private void bootloader(InputStream in, OutputStream out) throws IOException {
        booting = true;
        int address = 0;
        try {
            synchronized (out) {
                out.write(new byte[]{0x14, 0x10});
                out.flush();
            }
            while (true) {
                int c = in.read();
                if (c < 0) return;
                byte[] reply = {0x14, 0x10};
                if (c == 0x41) {
                    int parm = in.read();
                    reply = new byte[]{0x14, (byte) (parm == 0x80 ? 2 : 4), 0x10};
                } else if (c == 0x42) {
                    in.readNBytes(20);
                } else if (c == 0x45) {
                    in.readNBytes(in.read() - 1);
                } else if (c == 0x55) {
                    address = in.read() | (in.read() << 8);
                } else if (c == 0x64) {
                    int n = (in.read() << 8) | in.read();
                    in.read(); // memory type
                    byte[] page = in.readNBytes(n);
                    synchronized (this) {
                        System.arraycopy(page, 0, flash, address * 2, n);
                        flashEnd = Math.max(flashEnd, address * 2 + n);
                    }
                } else if (c == 0x75) {
                    reply = new byte[]{0x14, 0x1E, (byte) 0x95, 0x0F, 0x10};
                } else if (c != 0x30 && c != 0x50 && c != 0x51 && c != 0x32) {
                    continue; // not a command
                }
                if (in.read() != 0x20) reply = new byte[]{0x15};
                synchronized (out) {
                    out.write(reply);
                    out.flush();
                }
                if (c == 0x51 && reply.length > 1) return;
                if (c == 0x32 && reply.length > 1 && in.read() == 1) {
                    program = null;
                    synchronized (this) {
                        eepromClears++;
                    }
                }
            }
        } finally {
            booting = false;
        }
    }

    private List<BitDeviceSimulator> all() {
        List<BitDeviceSimulator> list = new ArrayList<>();
        list.add(this);
        list.addAll(boards);
        return list;
    }

    private synchronized List<Integer> keys() {
        return new ArrayList<>(values.keySet());
    }

    private void apply(byte[] p) {
        synchronized (this) {
            received.add(p);
        }
        if (p.length < 4 || p[0] != 0) return;
        int n = p.length - 4;
        if (n == 0) {
            for (BitDeviceSimulator b : all()) b.sendAll();
        } else if (n == 2 && (p[4] & 0xFF) == 0xFF && (p[5] & 0xFF) == 0xFF) {
            synchronized (this) {
                keepAlives++;
            }
        } else {
            for (BitDeviceSimulator b : all()) b.applyOwn(p);
        }
    }

    /** A frame for one board: name, address, control or program packet. */
    private void applyOwn(byte[] p) {
        int to = p[1] & 0xFF;
        int n = p.length - 4;
        if (n >= 3 && p[4] == 0x04 && to == addr) {
            int count = p[5] & 0xFF;
            if (p.length == 7) return; // the empty packet that opens an upload
            synchronized (this) {
                if (p[6] == 0) packets.clear();
                packets.put(p[6] & 0xFF, java.util.Arrays.copyOfRange(p, 7, p.length));
                if (packets.size() < count) return;
                java.io.ByteArrayOutputStream code = new java.io.ByteArrayOutputStream();
                for (byte[] part : packets.values()) code.writeBytes(part);
                packets.clear();
                program = code.toByteArray();
            }
            if (answerPrograms) sendRaw(frame(payload(0xBA, (byte) 0)));
        } else if (n >= 2 && (p[4] & 0xFF) == 0xB7 && to == addr) {
            int end = 5;
            while (end < p.length && p[end] != 0) end++;
            name = new String(p, 5, end - 5, StandardCharsets.UTF_8);
            if (end + 4 < p.length) deviceId = ((p[end + 1] & 0xFFL) << 24) | ((p[end + 2] & 0xFF) << 16) | ((p[end + 3] & 0xFF) << 8) | (p[end + 4] & 0xFF);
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

    public static void main(String[] args) throws Exception {
        int udp = 9996, tcp = 9999, http = 10001, cgi = 80;
        long tick = 1000;
        List<BitDeviceSimulator> devices = new ArrayList<>();
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--udp": udp = Integer.parseInt(args[++i]); break;
                case "--tcp": tcp = Integer.parseInt(args[++i]); break;
                case "--http": http = Integer.parseInt(args[++i]); break;
                case "--cgi": cgi = Integer.parseInt(args[++i]); break;
                case "--tick": tick = Long.parseLong(args[++i]); break;
                default:
                    String[] t = args[i].split(":", 3);
                    int type = Integer.parseInt(t[0]);
                    int addr = t.length > 1 ? Integer.parseInt(t[1]) : devices.size() + 1;
                    devices.add(new BitDeviceSimulator(t.length > 2 ? t[2] : "Board " + type, type, addr,
                            0x10000 + devices.size()).setValue(1, 0).setValue(2, 512).answerPrograms(true));
            }
        }
        if (devices.isEmpty()) {
            System.err.println("usage: BitDeviceSimulator [--udp N] [--tcp N] [--http N] [--cgi N|-1] [--tick MS] TYPE[:ADDR[:NAME]]...");
            System.exit(2);
        }
        BitDeviceSimulator gw = devices.get(0);
        for (BitDeviceSimulator d : devices.subList(1, devices.size())) gw.add(d);
        System.out.println("udp " + gw.startUdp(udp) + ", tcp " + gw.startTcp(tcp) + ", http " + gw.startHttp(http)
                + (cgi >= 0 ? ", cgi " + gw.startHttp(cgi) : "") + " on " + InetAddress.getLoopbackAddress().getHostAddress());
        gw.startTicking(tick);
        Thread.currentThread().join();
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
