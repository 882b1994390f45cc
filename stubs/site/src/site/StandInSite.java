// Stand-in for the vendor's web site (portal, sign-in, brand service and downloads), which is not
// rebuilt: it answers the paths the app calls, under any of the placeholder host names, from the
// files in its data folder (users/, brand/, templates/, files/) and keeps its sessions
// and who added which brand (brandusers/) there.
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.Color;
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
    /** 0-9 as 3x5 dots, row by row from the top, the first dot in the highest bit. */
    private static final int[] DIGITS = {0x7B6F, 0x2C97, 0x73E7, 0x72CF, 0x5BC9, 0x79CF, 0x79EF, 0x7249, 0x7BEF, 0x7BCF};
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
                    studentList(ex, user);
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
            case "/Student/PreviewArticle.aspx":
                // title and content come base64-coded, "=" sent as "{" and line ends as "}".
                html(ex, "<h1>" + esc(unbase64(q.getOrDefault("title", ""))) + "</h1><div class=\"article\">"
                        + unbase64(q.getOrDefault("content", "")) + "</div>");
                return;
            case "/Student/NDetailsArticle.aspx":
                Properties article = safe(q.get("id"))
                        ? load(data.resolve("articles").resolve(q.get("id") + ".properties")) : new Properties();
                // The page tells the app's bridge who wrote it.
                html(ex, "<h1>" + esc(article.getProperty("title", "")) + "</h1><div class=\"article\">"
                        + article.getProperty("content", "") + "</div><script>if (window.bitmakerWebView) "
                        + "bitmakerWebView.getPageAuthor(\"" + esc(article.getProperty("author", "")) + "\");</script>");
                return;
            case "/Newashx/UpBitWZ.ashx":
                publishArticle(ex, q);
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
        // The digits drawn from a 3x5 dot pattern each, 4 pixels a dot (no fonts needed).
        BufferedImage image = new BufferedImage(72, 28, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(Color.WHITE);
        g.fillRect(0, 0, 72, 28);
        g.setColor(Color.DARK_GRAY);
        for (int i = 0; i < code.length(); i++) {
            int rows = DIGITS[code.charAt(i) - '0'];
            for (int dot = 0; dot < 15; dot++) {
                if ((rows >> (14 - dot) & 1) != 0) g.fillRect(6 + i * 16 + dot % 3 * 4, 4 + dot / 3 * 4, 4, 4);
            }
        }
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
                // The student's page comes back in place of the form (a redirect would lose the cookie).
                studentList(ex, name);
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

    /** sic = base64("user::password"); a refusal answers {"r":"0"}, a sign-in {"r":"1"} or, with r=, that page. */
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
        if (ok && next != null && !next.isEmpty()) {
            redirect(ex, next);
        } else {
            send(ex, 200, "application/json", (ok ? "{\"r\":\"1\"}" : "{\"r\":\"0\"}").getBytes(StandardCharsets.UTF_8));
        }
    }

    private void studentList(HttpExchange ex, String user) throws IOException {
        html(ex, "<h2>" + esc(profile(user).getProperty("name", user)) + "</h2>\n<ul class=\"stu_list\"></ul>");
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
            brands(ex, q.getOrDefault("user", ""));
        } else if (m.equals("Brand") && a.equals("config") && !Files.isRegularFile(data.resolve("brand").resolve(q.get("idn") + ".json"))) {
            json(ex, "{\"result\":false}"); // an unknown brand: a reply without a brand
        } else if (m.equals("Brand") && (a.equals("config") || a.equals("prjTpl")) && safe(q.get("idn"))) {
            file(ex, a.equals("config") ? "/brand/" + q.get("idn") + ".json" : "/templates/" + q.get("idn") + ".xml");
        } else if (m.equals("Brand") && (a.equals("addUser") || a.equals("removeUser")) && safe(q.get("idn"))) {
            brandUser(ex, a.equals("addUser"), q.get("idn"), user);
        } else if (m.equals("Bluetooth")) {
            bluetooth(ex, a, q);
        } else if (m.equals("DeviceUI")) {
            deviceUi(ex, a, q);
        } else if (m.equals("DeviceArticle") && a.equals("getArticleId") && safe(q.get("deviceId"))) {
            String id = load(data.resolve("devices").resolve(q.get("deviceId") + ".properties")).getProperty("articleId");
            json(ex, id == null ? "{\"result\":false}" : "{\"result\":true,\"articleId\":\"" + id + "\"}");
        } else if (m.equals("DeviceArticle") && a.equals("uploadBitmakerFile") && safe(q.get("articleId"))) {
            attachFile(ex, q);
        } else if (m.equals("FwMarket") && a.equals("get") && safe(q.get("id"))) {
            attachment(ex, data.resolve("firmware").resolve(q.get("id")));
        } else {
            send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** The "brand" records of brand/IDN.json for each brand the user added (brandusers/), as a list. */
    private void brands(HttpExchange ex, String user) throws IOException {
        StringBuilder list = new StringBuilder();
        try (java.util.stream.Stream<Path> files = Files.list(data.resolve("brand"))) {
            for (Path f : (Iterable<Path>) files::iterator) {
                String idn = f.getFileName().toString().replace(".json", "");
                if (!load(data.resolve("brandusers").resolve(idn + ".properties")).containsKey(user)) continue;
                String config = new String(Files.readAllBytes(f), StandardCharsets.UTF_8);
                int start = config.indexOf('{', config.indexOf("\"brand\""));
                list.append(list.length() == 0 ? "" : ",").append(config, start, config.indexOf('}', start) + 1);
            }
        }
        json(ex, "[" + list + "]");
    }

    /** brandusers/IDN.properties: the signed-in users who added the brand (a known one) to their list. */
    private void brandUser(HttpExchange ex, boolean add, String idn, String user) throws IOException {
        Path file = data.resolve("brandusers").resolve(idn + ".properties");
        Properties users = load(file);
        boolean ok = user != null && Files.isRegularFile(data.resolve("brand").resolve(idn + ".json"))
                && (add || users.containsKey(user));
        if (ok) {
            if (add) {
                users.setProperty(user, "1");
            } else {
                users.remove(user);
            }
            store(users, file);
        }
        json(ex, "{\"result\":" + ok + "}");
    }

    /** The one file in dir, sent as a download under its name. */
    private void attachment(HttpExchange ex, Path dir) throws IOException {
        Path file = null;
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                file = files.findFirst().orElse(null);
            }
        }
        if (file == null) {
            send(ex, 404, "text/plain", new byte[0]);
            return;
        }
        ex.getResponseHeaders().add("Content-Disposition", "attachment;filename=" + file.getFileName());
        send(ex, 200, "application/octet-stream", Files.readAllBytes(file));
    }

    // ---- the cloud Bluetooth locks, device UIs and articles ----------------------------------------

    /** bluetooth/MAC.properties: who locked the module (user, email) and its name; values stay URL-encoded. */
    private void bluetooth(HttpExchange ex, String a, Map<String, String> q) throws IOException {
        String mac = q.getOrDefault("mac", "");
        Path file = data.resolve("bluetooth").resolve(mac.replace(':', '-') + ".properties");
        Properties lock = safe(mac.replace(':', '-')) ? load(file) : new Properties();
        String user = dec(q.getOrDefault("username", ""));
        switch (a) {
            case "getmacs": {
                StringBuilder macs = new StringBuilder();
                Path dir = data.resolve("bluetooth");
                if (Files.isDirectory(dir)) {
                    try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                        for (Path f : (Iterable<Path>) files::iterator) {
                            Properties p = load(f);
                            if (!user.equalsIgnoreCase(p.getProperty("user"))) continue;
                            String name = f.getFileName().toString();
                            macs.append(macs.length() == 0 ? "" : ",").append("{\"mac\":\"")
                                    .append(name.substring(0, name.length() - 11).replace('-', ':'))
                                    .append("\",\"name\":\"").append(enc(p.getProperty("name", ""))).append("\"}");
                        }
                    }
                }
                json(ex, "{\"result\":true,\"macs\":[" + macs + "]}");
                return;
            }
            case "add":
                if (lock.getProperty("user") != null) {
                    json(ex, "{\"result\":false,\"username\":\"" + enc(lock.getProperty("user"))
                            + "\",\"email\":\"" + enc(lock.getProperty("email", "")) + "\"}");
                    return;
                }
                lock.setProperty("user", user);
                lock.setProperty("email", dec(q.getOrDefault("email", "")));
                lock.setProperty("name", dec(q.getOrDefault("name", "")));
                store(lock, file);
                json(ex, "{\"result\":true}");
                return;
            case "remove":
                if (lock.getProperty("user") != null && !lock.getProperty("user").equalsIgnoreCase(user)) {
                    json(ex, "{\"result\":false,\"info\":\"" + enc("只有锁定者才能解锁") + "\"}");
                    return;
                }
                Files.deleteIfExists(file);
                json(ex, "{\"result\":true}");
                return;
            case "checkmac":
                json(ex, lock.getProperty("user") == null ? "{\"result\":false}"
                        : "{\"result\":true,\"username\":\"" + enc(lock.getProperty("user"))
                        + "\",\"email\":\"" + enc(lock.getProperty("email", "")) + "\"}");
                return;
            default:
                send(ex, 404, "text/plain", new byte[0]);
        }
    }

    /** devices/ID.properties: name, ui, updateTime (URL-encoded as sent) and a linked articleId; id -1 registers a device. */
    private void deviceUi(HttpExchange ex, String a, Map<String, String> q) throws IOException {
        String id = q.getOrDefault("deviceId", "");
        if (!id.matches("-?[0-9]+")) {
            json(ex, "{\"result\":false,\"info\":\"" + enc("设备id无效") + "\"}");
            return;
        }
        Path dir = Files.createDirectories(data.resolve("devices"));
        if (a.equals("setDeviceUI")) {
            if (id.equals("-1")) {
                long next = 1;
                try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                    for (Path f : (Iterable<Path>) files::iterator) {
                        next = Math.max(next, Long.parseLong(f.getFileName().toString().replace(".properties", "")) + 1);
                    }
                }
                id = String.valueOf(next);
            }
            Properties device = load(dir.resolve(id + ".properties"));
            device.setProperty("name", q.getOrDefault("deviceName", ""));
            device.setProperty("ui", q.getOrDefault("deviceUI", ""));
            device.setProperty("updateTime", q.getOrDefault("updateTime", ""));
            store(device, dir.resolve(id + ".properties"));
            json(ex, "{\"result\":true,\"deviceId\":\"" + id + "\"}");
        } else if (a.equals("getDeviceUI") && Files.isRegularFile(dir.resolve(id + ".properties"))) {
            Properties device = load(dir.resolve(id + ".properties"));
            json(ex, "{\"result\":true,\"deviceId\":\"" + id + "\",\"deviceName\":\"" + device.getProperty("name", "")
                    + "\",\"deviceUI\":\"" + device.getProperty("ui", "") + "\",\"updateTime\":\""
                    + device.getProperty("updateTime", "") + "\"}");
        } else {
            json(ex, "{\"result\":false,\"info\":\"" + enc("没有该设备的界面") + "\"}");
        }
    }

    /** articles/AID.properties: the signed-in author's article (title, content, keywords, productIdName). */
    private void publishArticle(HttpExchange ex, Map<String, String> q) throws IOException {
        String sic = q.getOrDefault("sic", "").replaceAll("\\s", "").replace('-', '+').replace('_', '/');
        String[] account = new String(Base64.getDecoder().decode(sic), StandardCharsets.UTF_8).split("::", 2);
        if (account.length != 2 || !checkPassword(account[0], account[1])) {
            json(ex, "{\"result\":false,\"info\":\"请先登录\"}");
            return;
        }
        Path dir = Files.createDirectories(data.resolve("articles"));
        int aid = 1;
        if (q.containsKey("aid") && q.get("aid").matches("[0-9]+")) {
            aid = Integer.parseInt(q.get("aid"));
        } else {
            try (java.util.stream.Stream<Path> files = Files.list(dir)) {
                for (Path f : (Iterable<Path>) files::iterator) {
                    String name = f.getFileName().toString();
                    if (name.endsWith(".properties")) aid = Math.max(aid, Integer.parseInt(name.replace(".properties", "")) + 1);
                }
            }
        }
        Properties article = new Properties();
        article.setProperty("author", account[0]);
        for (String key : new String[]{"title", "content", "keywords", "productIdName"}) {
            article.setProperty(key, q.getOrDefault(key, ""));
        }
        store(article, dir.resolve(aid + ".properties"));
        json(ex, "{\"result\":true,\"aid\":" + aid + "}");
    }

    /** The project file of an article (multipart f_file[]), kept as articles/AID/NAME; links the device. */
    private void attachFile(HttpExchange ex, Map<String, String> q) throws IOException {
        String aid = q.get("articleId");
        String name = q.getOrDefault("f_file[]#filename", "");
        if (!Files.isRegularFile(data.resolve("articles").resolve(aid + ".properties")) || !safe(name)) {
            json(ex, "{\"result\":false,\"info\":\"" + enc("没有该文章") + "\"}");
            return;
        }
        Path dir = Files.createDirectories(data.resolve("articles").resolve(aid));
        Files.write(dir.resolve(name), q.get("f_file[]").getBytes(StandardCharsets.ISO_8859_1));
        String deviceId = q.getOrDefault("deviceId", "");
        if (deviceId.matches("[0-9]+") && !deviceId.equals("4294967295")) {
            Path file = Files.createDirectories(data.resolve("devices")).resolve(deviceId + ".properties");
            Properties device = load(file);
            device.setProperty("articleId", aid);
            store(device, file);
        }
        json(ex, "{\"result\":true}");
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

    /** A file under data/files/ by its URL path (brand/ lives beside it), a folder there as NAME.zip; an article's project file. */
    private void file(HttpExchange ex, String path) throws IOException {
        java.util.regex.Matcher project = java.util.regex.Pattern
                .compile("/2/upfile/bitmakerfile/[0-9]+/([0-9]+)\\.bitapp\\.zip").matcher(path);
        Path file = project.matches()
                ? data.resolve("articles").resolve(project.group(1)).resolve(project.group(1) + ".bitapp.zip")
                : path.startsWith("/brand/") || path.startsWith("/templates/")
                ? data.resolve(path.substring(1)) : data.resolve("files").resolve(path.substring(1));
        Path folder = Paths.get(file.toString().replaceFirst("\\.zip$", ""));
        if (!path.contains("..") && path.endsWith(".zip") && Files.isDirectory(folder)) {
            send(ex, 200, "application/zip", zip(folder));
            return;
        }
        if (path.contains("..") || !Files.isRegularFile(file)) {
            send(ex, 404, "text/html", "<h1>404</h1>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = name.endsWith(".json") ? "application/json" : name.endsWith(".xml") ? "text/xml; charset=utf-8"
                : name.endsWith(".png") ? "image/png" : name.endsWith(".jpg") ? "image/jpeg" : name.endsWith(".htm") || name.endsWith(".html")
                ? "text/html; charset=utf-8" : "application/octet-stream";
        send(ex, 200, type, Files.readAllBytes(file));
    }

    /** The files under folder, zipped under the folder's name. */
    private static byte[] zip(Path folder) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (java.util.zip.ZipOutputStream out = new java.util.zip.ZipOutputStream(bytes);
             java.util.stream.Stream<Path> files = Files.walk(folder)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile).sorted()::iterator) {
                out.putNextEntry(new java.util.zip.ZipEntry(folder.getParent().relativize(f).toString()));
                out.write(Files.readAllBytes(f));
                out.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    private static Properties load(Path file) throws IOException {
        Properties p = new Properties();
        if (Files.isRegularFile(file)) {
            try (Reader r = Files.newBufferedReader(file, StandardCharsets.UTF_8)) {
                p.load(r);
            }
        }
        return p;
    }

    private static void store(Properties p, Path file) throws IOException {
        Files.createDirectories(file.getParent());
        try (Writer w = Files.newBufferedWriter(file, StandardCharsets.UTF_8)) {
            p.store(w, null);
        }
    }

    private static String enc(String s) {
        return java.net.URLEncoder.encode(s, StandardCharsets.UTF_8);
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return s;
        }
    }

    private static String unbase64(String s) {
        try {
            return new String(Base64.getMimeDecoder().decode(s.replace(' ', '+').replace('{', '=').replace("}", "")), StandardCharsets.UTF_8);
        } catch (IllegalArgumentException e) {
            return "";
        }
    }

    private static void json(HttpExchange ex, String body) throws IOException {
        send(ex, 200, "application/json; charset=utf-8", body.getBytes(StandardCharsets.UTF_8));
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

    /** The fields of a multipart/form-data body; a file part keeps its bytes (as ISO-8859-1 text) and its name under "NAME#filename". */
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
            int fileAt = part.indexOf("filename=\"");
            if (fileAt >= 0 && fileAt < split) {
                map.put(name + "#filename", part.substring(fileAt + 10, part.indexOf('"', fileAt + 10)));
                map.put(name, value);
            } else {
                map.put(name, new String(value.getBytes(StandardCharsets.ISO_8859_1), StandardCharsets.UTF_8));
            }
        }
        return map;
    }
}
