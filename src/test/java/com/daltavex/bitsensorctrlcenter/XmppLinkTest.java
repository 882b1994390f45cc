package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.await;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.rowOf;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

import org.jivesoftware.smack.XMPPConnection;
import org.jivesoftware.smack.packet.Message;
import org.jivesoftware.smack.tcp.XMPPTCPConnection;
import org.jivesoftware.smack.util.stringencoder.Base64;
import org.junit.After;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.jxmpp.jid.impl.JidCreate;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;

import app.device2.DeviceConnector;
import app.device2.LabeledItem;
import app.gateway.IotGatewayMode;
import app.messaging.XmppConnManager;
import app.messaging.model.ImageDataElement;
import app.messaging.model.ParamElement;

/**
 * Job 4 (remote link and its messages), against a real XMPP server on loopback: the saved account
 * is tapped and logs in, the online remote gateway is listed and chosen; a control goes out as
 * "senctrl", the gateway's data comes back into the device registry; photos and alarms.
 */
@RunWith(RobolectricTestRunner.class)
public class XmppLinkTest {

    private static LoopbackXmpp xmpp;
    private Set<Thread> before;

    /** One server for the class, stopped after the last test's clients are gone. */
    @AfterClass
    public static void stopServer() {
        if (xmpp != null) xmpp.close();
        xmpp = null;
    }

    @Before
    public void setUp() throws Exception {
        LoopbackXmpp.resetApp(); // an earlier class's client holds that class's context
        // made inside a test: made in @BeforeClass, outside the test's environment, its TLS never got through
        if (xmpp == null) xmpp = new LoopbackXmpp("lab", "secret1");
        before = new HashSet<>(Thread.getAllStackTraces().keySet());
    }

    /** The service's end stops the link as leaving the app does; its threads end before the next test. */
    @After
    public void tearDown() throws Exception {
        XMPPTCPConnection app = LoopbackXmpp.appConnection();
        UiKit.tearDown();
        xmpp.closeGateway();
        await("link stopped", () -> (app == null || !app.isConnected()) && !LoopbackXmpp.linkThreadsRunning(before)
                && !xmpp.hasSessions()); // the next test binds the same resources
        LoopbackXmpp.resetApp();
    }

    /** The saved account tapped, logged in; the gateway the server lists chosen. */
    static IotGatewayMode chooseGateway(ConnectionActivity screen) {
        LinkScreen.chooseType(screen, R.string.device_gateway_type_internet);
        IotGatewayMode link = (IotGatewayMode) screen.localService.getConnection();
        screen.findViewById(R.id.textViewCustomDeviceGatewayTitle).performClick();
        ListView custom = screen.findViewById(R.id.listViewCustomGateways);
        custom.performItemClick(null, 0, 0);
        await("logged in", () -> link.isSupported() && link.isConnected());

        ListView found = screen.findViewById(R.id.listViewDeviceGateways);
        await("the gateway listed", () -> rowOf(found, "Hall") >= 0);
        int row = rowOf(found, "Hall");
        found.performItemClick(null, row, row);
        await("gateway chosen", () -> link.getCurrentServer() != null);
        assertEquals("Bit7", link.getCurrentServer().getId());
        return link;
    }

    private static XMPPTCPConnection start() throws Exception {
        XMPPTCPConnection gateway = xmpp.gateway("lab", "secret1", "Bit7", "Bit7\n1.2.3\nHall");
        AppConfig.getSensorPrefsEditor().putString("XMPPDeviceGatewayList", "[{\"name\":\"Home\","
                + "\"addr\":\"lab@" + LoopbackXmpp.DOMAIN + "\",\"deviceId\":\"Bit42\",\"password\":\"secret1\"}]").commit();
        return gateway;
    }

    private static Message reply(Message to, String body) throws Exception {
        Message m = new Message(JidCreate.from(to.getFrom()), Message.Type.chat);
        m.setBody(body);
        return m;
    }

    @Test
    public void accountLogsInGatewayIsChosenFramesGoBothWays() throws Exception {
        XMPPTCPConnection gateway = start();
        ConnectionActivity screen = LinkScreen.open();
        IotGatewayMode link = chooseGateway(screen);

        screen.localService.enqueueSensorMessage(SensorMessage.getControlMessage(2, 7, 4, -300));
        Message sent = xmpp.next("senctrl CAAC"); // L 8, address 2
        assertEquals("lab@" + LoopbackXmpp.DOMAIN + "/CBit42#", sent.getFrom().toString());
        String[] body = sent.getBody().split(" ");
        assertEquals("senctrl", body[0]);
        // [L][00 ADDR 00 00 03 cmd hi lo], then the control packet for ADDR
        assertArrayEquals(new byte[]{8, 0, 2, 0, 0, 3, 4, (byte) 0xFE, (byte) 0xD4, 6, 0, 2, 0, 0, 1, (byte) 0xFF},
                Base64.decode(body[1]));

        // the gateway reports sensor 5 = 99 of device type 7 at address 2
        gateway.sendStanza(reply(sent, "senctrl " + Base64.encodeToString(new byte[]{7, 0, 0, 2, 7, (byte) 0xFF, 5, 99})));
        await("report in the registry", () -> screen.localService.getMonitor().getDevice("7,2") != null
                && Integer.valueOf(99).equals(screen.localService.getMonitor().getDevice("7,2").getIntValue(5)));
        assertTrue(link.isConnected());
    }

    /** A password changed from the menu is the one the service logs in with on the next connect. */
    @Test
    public void changedPasswordServesTheNextLogin() throws Exception {
        start();
        ConnectionActivity screen = LinkScreen.open();
        IotGatewayMode link = chooseGateway(screen);
        XmppConnManager client = XmppConnManager.getInstance(screen, false);
        XMPPConnection old = client.getConnection();

        link.onAttach(screen);
        GatewayListTest.findList(UiKit.dialog().getWindow().getDecorView()).performItemClick(null, 1, 1);
        View form = UiKit.dialog().getWindow().getDecorView();
        ((EditText) form.findViewById(R.id.editTextNewPassword)).setText("secret22");
        ((EditText) form.findViewById(R.id.editTextNewPassword2)).setText("secret22");
        UiKit.clickDialog("确认修改");
        assertTrue(AppConfig.getSensorPrefs().getString("XMPPDeviceGatewayList", "").contains("\"password\":\"secret22\""));
        LabeledItem saved = (LabeledItem) LocalService.parseMessageJson(AppConfig.getSensorPrefs().getString("lastConnJson", ""));
        assertEquals("secret22", saved.getDetail());

        DeviceConnector.broadcastRestart(screen);
        await("old link closed", () -> !old.isConnected());
        await("logged in again", () -> link.isConnected() && client.isLoggedIn());
    }

    /** Messages: a photo asked for comes back in parts; system info from the menu; an alarm. */
    @Test
    public void photoSystemInfoAndAlarmsReachTheirTasks() throws Exception {
        XMPPTCPConnection gateway = start();
        ConnectionActivity screen = LinkScreen.open();
        IotGatewayMode link = chooseGateway(screen);

        AtomicReference<Bitmap> shown = new AtomicReference<>();
        link.setBitmapListener((bitmap, single) -> shown.set(bitmap));
        assertTrue(link.runCommand(null));
        Message ask = xmpp.next("photo");
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(6, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        String data = Base64.encodeToString(png.toByteArray());
        int half = data.length() / 2;
        for (int k = 2; k >= 1; k--) {
            Message part = reply(ask, "photo");
            part.addExtension(new ImageDataElement(3, k == 1 ? data.substring(0, half) : data.substring(half), k + "/2"));
            gateway.sendStanza(part);
        }
        await("photo shown", () -> shown.get() != null);
        assertEquals(6, shown.get().getWidth());

        link.onAttach(screen);
        ListView menu = GatewayListTest.findList(UiKit.dialog().getWindow().getDecorView());
        menu.performItemClick(null, 0, 0); // system info
        Message sys = xmpp.next("alarmconfig");
        assertEquals("alarmconfig getsysinfo", sys.getBody());
        gateway.sendStanza(reply(sys, "alarmconfig sysinfo 1024,512,256"));
        await("system info shown", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).contains("申请内存：512 B"));

        Message alarm = reply(sys, "alarminfo");
        alarm.addExtension(new ParamElement("2026/12/14 10:00:00\nHall\nmotion$@$door\n7", false));
        gateway.sendStanza(alarm);
        await("alarm kept", () -> !BitSensorApplication.getAlarmInfoDataList().isEmpty()
                && "motion\ndoor".equals(BitSensorApplication.getAlarmInfoDataList().get(0).get("info")));
    }
}
