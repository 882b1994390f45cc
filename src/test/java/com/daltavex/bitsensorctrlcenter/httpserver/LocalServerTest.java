package com.daltavex.bitsensorctrlcenter.httpserver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.UiKit;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The local web server on 127.0.0.1:10001: the access code (allow once, cookie), pages and uploads. */
@RunWith(RobolectricTestRunner.class)
public class LocalServerTest {
    static final String BASE = "http://127.0.0.1:" + HttpServerService.PORT;

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void accessCodeGuardsPagesAndUploads() throws Exception {
        HttpServerService server = UiKit.bindService(HttpServerService.class);
        server.startServer();
        assertTrue("started, allowing once", await(server::isAllowAccessOnce));

        HttpURLConnection c = request("/projects", null);
        assertTrue("no code: the access page", body(c).contains("访问码"));
        c = form("/", null, "ac=");
        assertTrue("allowed once: the home page", body(c).contains("upload"));
        String cookie = c.getHeaderField("Set-Cookie");
        assertEquals("ac=" + server.getAccessCode(), cookie);
        assertFalse("only once", server.isAllowAccessOnce());
        assertTrue(body(form("/", null, "ac=")).contains("访问码"));

        File firmware = new File(AppConfig.firmwareDir, "car.bitfw");
        firmware.delete();
        assertTrue("no cookie, no upload", body(upload(null, "firmware", "car.bitfw")).contains("访问码"));
        assertFalse(firmware.exists());
        assertTrue(body(upload(cookie, "firmware", "car.bitfw")).contains("上传文件成功"));
        assertEquals("FW1", new String(java.nio.file.Files.readAllBytes(firmware.toPath()), StandardCharsets.UTF_8));

        // bitmaker files go only into the project folder
        File outside = new File(AppConfig.firmwareDir).getParentFile();
        c = upload(cookie, "bitmaker", "a.bitmaker", "dest", outside.getPath());
        assertEquals(500, c.getResponseCode());
        new File(AppConfig.bitmakeDir, "Car.bitapp").mkdirs();
        assertTrue(body(request("/projects", cookie)).contains("Car"));
    }

    public static boolean await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 300 && !condition.getAsBoolean(); i++) {
            UiKit.idle(50);
            Thread.sleep(50);
        }
        return condition.getAsBoolean();
    }

    public static HttpURLConnection request(String path, String cookie) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(BASE + path).openConnection();
        if (cookie != null) c.setRequestProperty("Cookie", cookie);
        return c;
    }

    /**
     * Parameters go in a form body: AndServer 1.x finds handlers by the whole request URI, which
     * only the platform's Apache HTTP (4.0) cuts at the query.
     */
    public static HttpURLConnection form(String path, String cookie, String params) throws IOException {
        HttpURLConnection c = request(path, cookie);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = c.getOutputStream()) {
            out.write(params.getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    /** Posts the form the pages hold: type, further fields, then one file (content "FW1"). */
    static HttpURLConnection upload(String cookie, String type, String name, String... fields) throws IOException {
        HttpURLConnection c = request("/upload", cookie);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "multipart/form-data; boundary=XyZ");
        StringBuilder b = new StringBuilder(part("type") + type + "\r\n");
        for (int i = 0; i < fields.length; i += 2) b.append(part(fields[i])).append(fields[i + 1]).append("\r\n");
        b.append("--XyZ\r\nContent-Disposition: form-data; name=\"upfile\"; filename=\"").append(name)
                .append("\"\r\nContent-Type: application/octet-stream\r\n\r\nFW1\r\n--XyZ--\r\n");
        try (OutputStream out = c.getOutputStream()) {
            out.write(b.toString().getBytes(StandardCharsets.UTF_8));
        }
        return c;
    }

    private static String part(String name) {
        return "--XyZ\r\nContent-Disposition: form-data; name=\"" + name + "\"\r\n\r\n";
    }

    public static String body(HttpURLConnection c) throws IOException {
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        assertNotNull(in);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        in.transferTo(out);
        return out.toString("UTF-8");
    }
}
