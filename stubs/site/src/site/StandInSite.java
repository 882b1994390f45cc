// Stand-in for the vendor's web site (portal, sign-in, brand service and downloads), which is not
// rebuilt: it answers the paths the app calls, under any of the placeholder host names, from the
// files in its data folder (users/, brands.json, brand/, files/) and keeps its sessions there.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StandInSite {
    private static final String COOKIE = "ASP.NET_SessionId";
    private final Path data;
    private final SecureRandom random = new SecureRandom();
    private HttpServer http;
    private HttpsServer https;

    public StandInSite(Path data) {
        this.data = data;
    }

    /** Listens on loopback: plain HTTP on httpPort, HTTPS on httpsPort with the key in keystore (PKCS12). */
    public void start(int httpPort, int httpsPort, Path keystore, char[] password) throws Exception {
        InetAddress loopback = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(keystore)) {
            ks.load(in, password);
        }
        // The JDK's own TLS, also where a test runner has put another provider first.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(ks, password);
        SSLContext ssl = SSLContext.getInstance("TLS", "SunJSSE");
        ssl.init(kmf.getKeyManagers(), null, null);
        https = HttpsServer.create(new InetSocketAddress(loopback, httpsPort), 16);
        https.setHttpsConfigurator(new HttpsConfigurator(ssl));
        https.createContext("/", this::handle);
        https.start();
        http = HttpServer.create(new InetSocketAddress(loopback, httpPort), 16);
        http.createContext("/", this::handle);
        http.start();
    }

    public void stop() {
        if (http != null) http.stop(0);
        if (https != null) https.stop(0);
    }

    /** Usage: StandInSite DATA_DIR KEYSTORE.p12 PASSWORD [HTTP_PORT HTTPS_PORT] */
    public static void main(String[] args) throws Exception {
        int httpPort = args.length > 3 ? Integer.parseInt(args[3]) : 80;
        int httpsPort = args.length > 4 ? Integer.parseInt(args[4]) : 443;
        new StandInSite(Paths.get(args[0])).start(httpPort, httpsPort, Paths.get(args[1]), args[2].toCharArray());
        System.out.println("stand-in site on 127.0.0.1:" + httpPort + " and :" + httpsPort + ", data " + args[0]);
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            Map<String, String> q = parse(ex.getRequestURI().getRawQuery());
            if ("POST".equals(ex.getRequestMethod())) {
                String type = ex.getRequestHeaders().getFirst("Content-Type");
                byte[] body = ex.getRequestBody().readAllBytes();
                if (type == null || !type.startsWith("multipart/")) {
                    q.putAll(parse(new String(body, StandardCharsets.UTF_8)));
                } else {
                    q.putAll(multipart(body, type));
                }
            }
            route(ex, ex.getRequestURI().getPath(), q);
        } catch (RuntimeException e) {
            send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            ex.close();
        }
    }

    private void route(HttpExchange ex, String path, Map<String, String> q) throws IOException {
        Properties session = session(ex);
        String user = session == null ? null : session.getProperty("user");
        switch (path) {
            case "/Public/VerifyCode.aspx":
                captcha(ex, session);
                return;
            case "/Login.aspx":
                login(ex, session, q);
                return;
            case "/api/SignIn.aspx":
                signIn(ex, session, q);
                return;
            case "/Student/Slist.aspx":
                if (user == null) {
                    redirect(ex, "/Login.aspx");
                } else {
                    html(ex, "<h2>" + esc(profile(user).getProperty("name", user)) + "</h2>\n<ul class=\"stu_list\"></ul>");
                }
                return;
            case "/Student/PersonInfo.aspx":
                if (user == null) {
                    redirect(ex, "/Login.aspx");
                } else {
                    personInfo(ex, user);
                }
                return;
            case "/Student/Exit.aspx":
                if (session != null) {
                    session.remove("user");
                    saveSession(session);
                }
                html(ex, "<p>bye</p>");
                return;
            case "/2/":
                api(ex, q, user);
                return;
            default:
                file(ex, path);
        }
    }

    // ---- sign-in -------------------------------------------------------------------------------

    private void captcha(HttpExchange ex, Properties session) throws IOException {
        if (session == null) {
            session = new Properties();
            session.setProperty("id", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
        }
        String code = String.valueOf(1000 + random.nextInt(9000));
        session.setProperty("captcha", code);
        saveSession(session);
        BufferedImage image = new BufferedImage(72, 28, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 72, 28);
        g.setColor(Color.DARK_GRAY);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 20));
        g.drawString(code, 10, 21);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.getProperty("id") + "; path=/");
        send(ex, 200, "image/png", png.toByteArray());
    }

    private void login(HttpExchange ex, Properties session, Map<String, String> q) throws IOException {
        String message = "";
        if (q.containsKey("__VIEWSTATE")) {
            String name = q.getOrDefault("ctl00$ContentPlaceHolder1$Txt_Name", "");
            String code = q.getOrDefault("ctl00$ContentPlaceHolder1$CheckCode", "");
            if (session == null || !code.equalsIgnoreCase(session.getProperty("captcha", ""))) {
                message = "验证码错误";
            } else if (!checkPassword(name, q.get("ctl00$ContentPlaceHolder1$Txt_Pwd"))) {
                message = "用户名或密码错误";
            } else {
                session.setProperty("user", name);
                session.remove("captcha");
                saveSession(session);
                redirect(ex, "/Student/Slist.aspx");
                return;
            }
            if (session != null) {
                session.remove("captcha");
                saveSession(session);
            }
        }
        html(ex, "<form method=\"post\" action=\"Login.aspx\">"
                + "<input type=\"hidden\" name=\"__VIEWSTATE\" value=\"login\">"
                + "<input type=\"hidden\" name=\"__VIEWSTATEGENERATOR\" value=\"stand-in\">"
                + "<input type=\"hidden\" name=\"__EVENTVALIDATION\" value=\"" + random.nextInt(1 << 30) + "\">"
                + "<span id=\"message\">" + esc(message) + "</span>"
                + "<input name=\"ctl00$ContentPlaceHolder1$Txt_Name\"><input name=\"ctl00$ContentPlaceHolder1$Txt_Pwd\" type=\"password\">"
                + "<input name=\"ctl00$ContentPlaceHolder1$CheckCode\"><img src=\"Public/VerifyCode.aspx?\"></form>");
    }

    /** sic = base64("user::password"); t=1 answers JSON, r= sends the browser on to that page. */
    private void signIn(HttpExchange ex, Properties session, Map<String, String> q) throws IOException {
        String sic = q.getOrDefault("sic", "").replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        String[] parts;
        try {
            parts = new String(Base64.getDecoder().decode(sic), StandardCharsets.UTF_8).split("::", 2);
        } catch (IllegalArgumentException e) {
            parts = new String[]{""};
        }
        boolean ok = parts.length == 2 && checkPassword(parts[0], parts[1]);
        if (ok) {
            if (session == null) {
                session = new Properties();
                session.setProperty("id", Long.toHexString(random.nextLong() & Long.MAX_VALUE));
            }
            session.setProperty("user", parts[0]);
            saveSession(session);
            ex.getResponseHeaders().add("Set-Cookie", COOKIE + "=" + session.getProperty("id") + "; path=/");
        }
        String next = q.get("r");
        if (next != null && !next.isEmpty()) {
            redirect(ex, ok ? next : "/Login.aspx");
        } else {
            send(ex, 200, "application/json", (ok ? "{\"r\":\"1\"}" : "{\"r\":\"0\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void personInfo(HttpExchange ex, String user) throws IOException {
        Properties p = profile(user);
        StringBuilder schools = new StringBuilder();
        for (String school : p.getProperty("schools", p.getProperty("school", "")).split(",")) {
            if (school.isEmpty()) continue;
            schools.append("<option").append(school.equals(p.getProperty("school")) ? " selected=\"selected\"" : "")
                    .append('>').append(esc(school)).append("</option>");
        }
        html(ex, "<input id=\"ua\" value=\"" + esc(user) + "\">"
                + "<input id=\"ContentPlaceHolder1_Name\" value=\"" + esc(p.getProperty("name", "")) + "\">"
                + "<input id=\"ContentPlaceHolder1_phone\" value=\"" + esc(p.getProperty("phone", "")) + "\">"
                + "<input id=\"email\" value=\"" + esc(p.getProperty("email", "")) + "\">"
                + "<select id=\"ContentPlaceHolder1_School\">" + schools + "</select>"
                + "<img id=\"imgShow\" src=\"" + esc(p.getProperty("avatar", "")) + "\">");
    }

    private boolean checkPassword(String user, String password) throws IOException {
        return user != null && !user.isEmpty() && password != null
                && password.equals(profile(user).getProperty("password"));
    }

    /** users/NAME.properties: password, name, phone, email, school, schools, avatar. */
    private Properties profile(String user) throws IOException {
        Properties p = new Properties();
        Path file = data.resolve("users").resolve(user + ".properties");
        if (!user.contains("/") && !user.contains("..") && Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    // ---- the /2/?m=..&a=.. service ------------------------------------------------------------

    private void api(HttpExchange ex, Map<String, String> q, String user) throws IOException {
        String m = q.getOrDefault("m", ""), a = q.getOrDefault("a", "");
        if (m.equals("Brand") && a.equals("brands")) {
            file(ex, "/brands.json");
        } else if (m.equals("Brand") && (a.equals("config") || a.equals("prjTpl")) && safe(q.get("idn"))) {
            file(ex, "/brand/" + q.get("idn") + (a.equals("config") ? ".json" : ".templates.json"));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    // ---- sessions and files --------------------------------------------------------------------

    private Properties session(HttpExchange ex) throws IOException {
        String header = ex.getRequestHeaders().getFirst("Cookie");
        if (header == null) return null;
        for (String part : header.split(";")) {
            String[] kv = part.trim().split("=", 2);
            if (kv.length == 2 && kv[0].equals(COOKIE) && kv[1].matches("[0-9a-f]+")) {
                Path file = data.resolve("sessions").resolve(kv[1]);
                if (!Files.isRegularFile(file)) return null;
                Properties p = new Properties();
                try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                    p.load(r);
                }
                return p;
            }
        }
        return null;
    }

    private void saveSession(Properties session) throws IOException {
        Path dir = Files.createDirectories(data.resolve("sessions"));
        try (Writer w = Files.newBufferedWriter(dir.resolve(session.getProperty("id")), StandardCharsets.UTF_8)) {
            session.store(w, null);
        }
    }

    /** A file under data/files/ by its URL path (brands.json and brand/ live beside it). */
    private void file(HttpExchange ex, String path) throws IOException {
        Path file = path.equals("/brands.json") || path.startsWith("/brand/")
                ? data.resolve(path.substring(1)) : data.resolve("files").resolve(path.substring(1));
        if (path.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/html", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".htm") || name.endsWith(".html")
                ? "text/html; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    private static boolean safe(String name) {
        return name != null && name.matches("[A-Za-z0-9_.-]+") && !name.contains("..");
    }

    private void html(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "text/html; charset=utf-8",
                ("<!DOCTYPE html><html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    private static void redirect(HttpExchange ex, String location) throws IOException {
        ex.getResponseHeaders().add("Location", location);
        send(ex, 302, "text/html", new byte[0]);
    }

    private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().add("Content-Type", type);
        ex.getResponseHeaders().add("Cache-Control", "no-cache");
        ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        if (body.length > 0) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> map = new LinkedHashMap<>();
        if (query == null || query.isEmpty()) return map;
        for (String pair : query.split("&")) {
            String[] kv = pair.split("=", 2);
            map.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                    kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }
        return map;
    }

    /** The fields of a multipart/form-data body by name (a file part gives its content as text). */
    private static Map<String, String> multipart(byte[] body, String type) {
        Map<String, String> map = new LinkedHashMap<>();
        String boundary = "--" + type.substring(type.indexOf("boundary=") + 9);
        String text = new String(body, StandardCharsets.ISO_8859_1);
        for (String part : text.split(java.util.regex.Pattern.quote(boundary))) {
            int split = part.indexOf("\r\n\r\n");
            int nameAt = part.indexOf("name=\"");
            if (split < 0 || nameAt < 0 || nameAt > split) continue;
            String name = part.substring(nameAt + 6, part.indexOf('"', nameAt + 6));
            String value = part.substring(split + 4, Math.max(split + 4, part.length() - 2));
            map.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
        }
        return map;
    }
}
