package com.daltavex.bitsensorctrlcenter.website;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;

import org.json.JSONObject;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

/**
 * The stand-in web site (stubs/site, built by its setup.sh) in its own JVM on 127.0.0.1:80/443,
 * with a copy of its data; the test JVM maps the site's host names there and trusts its
 * certificate (surefire argLine). Its own JVM keeps it on the JDK's TLS.
 */
public final class Site {
    public final Path data;
    private final Process server;

    public Site() throws Exception {
        data = Files.createTempDirectory("site");
        Path from = Paths.get("stubs/site/data");
        try (Stream<Path> files = Files.walk(from)) {
            for (Path f : (Iterable<Path>) files::iterator) {
                Files.copy(f, data.resolve(from.relativize(f).toString()),
                        java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
        Path dir = Paths.get(System.getProperty("bitmaker.site.dir", "target/site"));
        server = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
                "-Djava.awt.headless=true", "-cp", dir.resolve("classes").toString(), "site.StandInSite",
                data.toString(), dir.resolve("site.p12").toString(), "standin")
                .redirectErrorStream(true).start();
        // It prints one line once it listens (or why it could not).
        String line = new java.io.BufferedReader(new java.io.InputStreamReader(server.getInputStream())).readLine();
        if (line == null || !line.startsWith("stand-in site")) {
            throw new IllegalStateException("the stand-in site did not start: " + line);
        }
    }

    public void stop() throws Exception {
        server.destroy();
        server.waitFor();
    }

    /** The code the captcha image shows (the site keeps it until a login uses it). */
    String captcha() throws IOException {
        try (Stream<Path> sessions = Files.list(data.resolve("sessions"))) {
            for (Path f : (Iterable<Path>) sessions::iterator) {
                Properties p = new Properties();
                p.load(Files.newBufferedReader(f));
                if (p.getProperty("captcha") != null) return p.getProperty("captcha");
            }
        }
        return null;
    }

    /** Runs the main looper, its clock going with real time, until the condition holds (replies arrive on worker threads). */
    static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(20));
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Finishes the page a web view loaded as a browser would: its client hears the page finished, then
     * the text of the site's answer (redirects not followed) goes to the script the screen ran on it.
     */
    public static void finishPage(WebView web) throws IOException {
        shadowOf(web).getWebViewClient().onPageFinished(web, web.getUrl());
        HttpURLConnection page = (HttpURLConnection) new URL(web.getUrl()).openConnection();
        page.setInstanceFollowRedirects(false);
        String text = new String(page.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        shadowOf(web).getLastEvaluatedJavascriptCallback().onReceiveValue(JSONObject.quote(text));
    }

    /** Screens bind the local HTTP server's service; Robolectric hands over its binder. */
    static void bindHttpService() {
        bind(HttpServerService.class);
    }

    static void bind(Class<? extends android.app.Service> type) {
        Intent bind = new Intent(RuntimeEnvironment.getApplication(), type);
        shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(
                bind, bind.getComponent(), Robolectric.setupService(type).onBind(bind));
    }
}
