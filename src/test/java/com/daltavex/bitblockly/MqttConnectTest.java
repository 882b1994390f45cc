package com.daltavex.bitblockly;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BlockEditorTest;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.UiKit;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

import org.eclipse.paho.android.service.MqttService;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;

import app.vision.EditorHost;

/**
 * Job 5 (MQTT): a program run in the editor creates the MQTT client and starts its connect to the
 * broker the code names (left encoded); its publish block hands the message to the MQTT service.
 * Names resolve only through the test hosts file (jdk.net.hosts.file), which does not hold that
 * broker, so the connect fails at the lookup inside the JVM and no packet leaves (run-tests.sh
 * also gives each run a network with only loopback).
 */
@RunWith(RobolectricTestRunner.class)
public class MqttConnectTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void aRunningProgramConnectsItsMqttClient() throws Exception {
        // without the hosts file (pom.xml's argLine) the lookup would go to DNS: stop here
        assertNotNull(System.getProperty("jdk.net.hosts.file"));
        File f = BlockEditorTest.project("remote", "<xml xmlns=\"http://www.w3.org/1999/xhtml\">"
                + "<block type=\"start\" id=\"startblock\" x=\"0\" y=\"0\"><statement name=\"DO\">"
                + "<block type=\"controls_delay\" id=\"d\"><value name=\"SECONDS\"><shadow type=\"math_number\" id=\"n\"><field name=\"NUM\">1</field></shadow></value><next>"
                + "<block type=\"mqtt_publish\" id=\"m\"><field name=\"TOPIC\">light</field><value name=\"VALUE\">"
                + "<shadow type=\"text\" id=\"t\"><field name=\"TEXT\">on</field></shadow></value></block></next></block></statement></block></xml>");
        AppConfig.brandIdName = "BitMake";
        UiKit.bindService(BitMakeService.class);
        UiKit.bindService(HttpServerService.class);
        UiKit.bindService(MqttService.class);
        BitBlocklyActivity editor = UiKit.open(BitBlocklyActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                BitBlocklyActivity.class).putExtra("filePath", f.getAbsolutePath()));
        assertTrue(EditorHost.await(() -> !editor.getController().getWorkspace().getRootBlocks().isEmpty()));
        editor.getRunButton().performClick();
        assertTrue(EditorHost.await(() -> ShadowLog.getLogsForTag("JSParser").stream()
                .anyMatch(l -> l.msg.startsWith("MQTT connect failed") && l.msg.contains("UnknownHostException"))));
        assertFalse(editor.getJsParser().getMqttClient().isConnected());
        // The program's publish block reaches the MQTT service, which holds it back unconnected.
        assertTrue(EditorHost.await(() -> ShadowLog.getLogsForTag("MqttConnection").stream()
                .anyMatch(l -> l.msg.equals("Client is not connected, so not sending message"))));
        EditorHost.idle(1200); // the editor's start-up chain after binding ends before the services go
    }
}
