package com.daltavex.bitsensorctrlcenter.website;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Job 5: the BitWifi module update. A stand-in module on a loopback address answers the version
 * check over HTTP, and an OpenSSH server there takes the connection; the login, which the native
 * library holds, is refused by its stand-in, and the update stops there.
 */
@RunWith(RobolectricTestRunner.class)
public class BitWifiUpdaterTest {
    private static final String MODULE = "127.0.0.2";
    private HttpServer http;
    private final java.util.concurrent.atomic.AtomicInteger checks = new java.util.concurrent.atomic.AtomicInteger();
    private Process sshd;

    @After
    public void stopModule() throws Exception {
        if (http != null) http.stop(0);
        if (sshd != null) {
            sshd.destroy();
            sshd.waitFor();
        }
    }

    private void startModule(String version) throws Exception {
        http = HttpServer.create(new InetSocketAddress(InetAddress.getByName(MODULE), 80), 4);
        http.createContext("/cgi-bin/update.sh", ex -> {
            byte[] body = ("{\"c\":\"" + version + "\"}").getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(200, body.length);
            ex.getResponseBody().write(body);
            ex.close();
            checks.incrementAndGet();
        });
        http.start();
        Path dir = Files.createTempDirectory("sshd");
        Path key = dir.resolve("host_key");
        new ProcessBuilder("ssh-keygen", "-q", "-t", "ed25519", "-N", "", "-f", key.toString()).start().waitFor();
        new File("/run/sshd").mkdirs();
        sshd = new ProcessBuilder("/usr/sbin/sshd", "-D", "-e", "-f", "/dev/null", "-o", "ListenAddress=" + MODULE,
                "-o", "Port=22", "-o", "HostKey=" + key, "-o", "PidFile=none", "-o", "UsePAM=no")
                .redirectErrorStream(true).redirectOutput(dir.resolve("log").toFile()).start();
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket(MODULE, 22)) {
                return;
            } catch (java.io.IOException e) {
                Thread.sleep(50);
            }
        }
    }

    @Test
    public void updateRunsUpToTheRefusedLogin() throws Exception {
        startModule("60");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        BitWifiUpdater updater = new BitWifiUpdater(activity, MODULE, new BitWifiUpdater.UpdateListener() {
            @Override
            public void onUpdateAvailable(BitWifiUpdater sender) {
                events.add("available");
            }

            @Override
            public void onUpdateFailed(BitWifiUpdater sender, String errMessage) {
                events.add(errMessage);
            }

            @Override
            public void onCheckFailed(BitWifiUpdater sender) {
                events.add("check failed");
            }
        });
        updater.checkUpdate();
        Site.waitFor(() -> !events.isEmpty());
        assertEquals("available", events.get(0));

        updater.startUpdate();
        Site.waitFor(() -> events.size() > 1);
        assertEquals("文件传输失败2！", events.get(1));
    }

    @Test
    public void currentModuleOffersNoUpdate() throws Exception {
        startModule("64");
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        List<String> events = new ArrayList<>();
        new BitWifiUpdater(activity, MODULE, new BitWifiUpdater.UpdateListener() {
            @Override
            public void onUpdateAvailable(BitWifiUpdater sender) {
                events.add("available");
            }

            @Override
            public void onUpdateFailed(BitWifiUpdater sender, String errMessage) {
                events.add(errMessage);
            }

            @Override
            public void onCheckFailed(BitWifiUpdater sender) {
                events.add("check failed");
            }
        }).checkUpdate();
        int[] ticks = {0};
        Site.waitFor(() -> checks.get() > 0 && ++ticks[0] > 25);
        assertTrue(events.toString(), events.isEmpty());
    }
}
