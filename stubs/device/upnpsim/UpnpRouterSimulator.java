// Stand-in for a home router with UPnP port mapping (an Internet Gateway Device), on loopback.
//  - SSDP: joins 239.255.255.250:1900 on the loopback interface and answers each M-SEARCH with
//    the search target and the LOCATION of its description.
//  - HTTP on 127.0.0.1 (any free port): /desc.xml describes the device with a
//    WANCommonInterfaceConfig and a WANIPConnection service; /ctl answers the WANIPConnection
//    SOAP actions GetStatusInfo, GetExternalIPAddress, GetSpecificPortMappingEntry,
//    AddPortMapping and DeletePortMapping (fault 714 for a port with no mapping). It keeps its
//    mappings in memory; the external address it reports is given at start.
// Run alone: java UpnpRouterSimulator.java [externalAddress]
package upnpsim;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.Closeable;
import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MulticastSocket;
import java.net.NetworkInterface;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpnpRouterSimulator implements Closeable {
    private static final String WAN_IP = "urn:schemas-upnp-org:service:WANIPConnection:1";

    /** External port to "client:port", as AddPortMapping set it. */
    public final Map<Integer, String> mappings = new ConcurrentHashMap<>();
    private final String externalAddress;
    private final HttpServer http;
    private final MulticastSocket ssdp;

    public UpnpRouterSimulator(String externalAddress) throws IOException {
        this.externalAddress = externalAddress;
        InetAddress loopback = InetAddress.getLoopbackAddress();
        http = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        http.createContext("/desc.xml", ex -> reply(ex, 200, description()));
        http.createContext("/ctl", this::control);
        http.start();
        ssdp = new MulticastSocket(1900);
        ssdp.joinGroup(new InetSocketAddress(InetAddress.getByName("239.255.255.250"), 0),
                NetworkInterface.getByInetAddress(loopback));
        Thread t = new Thread(this::answerSearches, "upnp-ssdp");
        t.setDaemon(true);
        t.start();
    }

    private void answerSearches() {
        byte[] buf = new byte[2048];
        while (!ssdp.isClosed()) {
            try {
                DatagramPacket p = new DatagramPacket(buf, buf.length);
                ssdp.receive(p);
                String msg = new String(p.getData(), 0, p.getLength(), StandardCharsets.UTF_8);
                Matcher st = Pattern.compile("(?im)^ST:\\s*(\\S+)").matcher(msg);
                if (!msg.startsWith("M-SEARCH") || !st.find()) continue;
                String answer = "HTTP/1.1 200 OK\r\nCACHE-CONTROL: max-age=120\r\nST: " + st.group(1)
                        + "\r\nUSN: uuid:router-standin::" + st.group(1) + "\r\nEXT:\r\nLOCATION: http://127.0.0.1:"
                        + http.getAddress().getPort() + "/desc.xml\r\n\r\n";
                byte[] out = answer.getBytes(StandardCharsets.UTF_8);
                ssdp.send(new DatagramPacket(out, out.length, p.getSocketAddress()));
            } catch (IOException e) {
                return;
            }
        }
    }

    private static String service(String type, String url) {
        return "<service><serviceType>" + type + "</serviceType><serviceId>" + url + "</serviceId><controlURL>/"
                + url + "</controlURL><eventSubURL>/evt</eventSubURL><SCPDURL>/scpd.xml</SCPDURL></service>";
    }

    private String description() {
        return "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
                + "<deviceType>urn:schemas-upnp-org:device:InternetGatewayDevice:1</deviceType>"
                + "<friendlyName>Router stand-in</friendlyName><serviceList>"
                + service("urn:schemas-upnp-org:service:WANCommonInterfaceConfig:1", "cif")
                + "</serviceList><deviceList><device><deviceType>urn:schemas-upnp-org:device:WANConnectionDevice:1"
                + "</deviceType><serviceList>" + service(WAN_IP, "ctl")
                + "</serviceList></device></deviceList></device></root>";
    }

    private void control(HttpExchange ex) throws IOException {
        String action = ex.getRequestHeaders().getFirst("SOAPAction").replace("\"", "");
        action = action.substring(action.indexOf('#') + 1);
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String out = "";
        switch (action) {
            case "GetStatusInfo":
                out = "<NewConnectionStatus>Connected</NewConnectionStatus>";
                break;
            case "GetExternalIPAddress":
                out = "<NewExternalIPAddress>" + externalAddress + "</NewExternalIPAddress>";
                break;
            case "AddPortMapping":
                mappings.put(Integer.parseInt(arg(body, "NewExternalPort")),
                        arg(body, "NewInternalClient") + ":" + arg(body, "NewInternalPort"));
                break;
            case "GetSpecificPortMappingEntry":
            case "DeletePortMapping":
                String to = action.startsWith("Get") ? mappings.get(Integer.parseInt(arg(body, "NewExternalPort")))
                        : mappings.remove(Integer.parseInt(arg(body, "NewExternalPort")));
                if (to == null) {
                    reply(ex, 500, envelope("<s:Fault><detail><UPnPError><errorCode>714</errorCode>"
                            + "<errorDescription>NoSuchEntryInArray</errorDescription></UPnPError></detail></s:Fault>"));
                    return;
                }
                if (action.startsWith("Get")) {
                    int colon = to.lastIndexOf(':');
                    out = "<NewInternalPort>" + to.substring(colon + 1) + "</NewInternalPort><NewInternalClient>"
                            + to.substring(0, colon) + "</NewInternalClient><NewEnabled>1</NewEnabled>"
                            + "<NewPortMappingDescription></NewPortMappingDescription><NewLeaseDuration>0</NewLeaseDuration>";
                }
                break;
            default:
                reply(ex, 500, envelope("<s:Fault><detail><UPnPError><errorCode>401</errorCode></UPnPError></detail></s:Fault>"));
                return;
        }
        reply(ex, 200, envelope("<u:" + action + "Response xmlns:u=\"" + WAN_IP + "\">" + out + "</u:" + action + "Response>"));
    }

    private static String arg(String body, String name) {
        Matcher m = Pattern.compile("<" + name + ">([^<]*)</" + name + ">").matcher(body);
        return m.find() ? m.group(1) : "";
    }

    private static String envelope(String inner) {
        return "<?xml version=\"1.0\"?><s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + inner + "</s:Body></s:Envelope>";
    }

    private static void reply(HttpExchange ex, int status, String text) throws IOException {
        byte[] b = text.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "text/xml; charset=\"utf-8\"");
        ex.sendResponseHeaders(status, b.length);
        try (OutputStream o = ex.getResponseBody()) {
            o.write(b);
        }
    }

    @Override
    public void close() {
        ssdp.close();
        http.stop(0);
    }

    public static void main(String[] args) throws Exception {
        try (UpnpRouterSimulator router = new UpnpRouterSimulator(args.length > 0 ? args[0] : "127.0.0.1")) {
            System.out.println("UPnP router stand-in: SSDP on the loopback interface, HTTP " + router.http.getAddress());
            Thread.currentThread().join();
        }
    }
}
