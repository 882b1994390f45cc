package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.httpserver.LocalServerTest.await;
import static com.daltavex.bitsensorctrlcenter.httpserver.LocalServerTest.body;
import static com.daltavex.bitsensorctrlcenter.httpserver.LocalServerTest.form;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.net.InetAddress;
import java.util.Collections;
import java.util.List;

import org.bitlet.weupnp.GatewayDiscover;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowWifiInfo;

import upnpsim.UpnpRouterSimulator;

/** The remote access screen: server switch, allow once, QR code, screen sharing, UPnP on a loopback router. */
@RunWith(RobolectricTestRunner.class)
public class RemoteAccessTest {

    /** The phone's Wi-Fi interface, where UPnP discovery searches, is the loopback one (robolectric.properties). */
    @Implements(GatewayDiscover.class)
    public static class WifiOnLoopback {
        @Implementation
        protected List<InetAddress> getLocalInetAddresses(boolean ipv4, boolean ipv6, boolean ipv4First) {
            return Collections.singletonList(InetAddress.getLoopbackAddress());
        }
    }

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void userStartsServerAllowsOnceSharesAndMapsRouterPort() throws Exception {
        WifiManager wifi = (WifiManager) RuntimeEnvironment.getApplication().getSystemService(Context.WIFI_SERVICE);
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setInetAddress(InetAddress.getLoopbackAddress());
        shadowOf(wifi).setConnectionInfo(info);
        try (UpnpRouterSimulator router = new UpnpRouterSimulator("127.0.0.1")) {
            UiKit.setUpScreens();
            RemoteAccessAppActivity screen = UiKit.open(RemoteAccessAppActivity.class, null);
            View root = screen.getWindow().getDecorView();
            UiKit.clickDialog(screen.getString(android.R.string.ok));
            TextView lan = screen.findViewById(R.id.textViewLanUrl);
            assertTrue(await(() -> lan.getText().toString().equals("http://127.0.0.1:10001")));

            // allow once: the first browser that asks takes it, and the switch goes off
            Switch once = screen.findViewById(R.id.switchOpenAccessOnce);
            assertTrue(once.isChecked());
            assertTrue(body(form("/", null, "ac=")).contains("upload"));
            assertTrue(await(() -> !once.isChecked()));

            screen.findViewById(R.id.imageViewShareLan).performClick();
            assertTrue(await(() -> UiKit.find(UiKit.dialog().getWindow().getDecorView(), screen.getString(R.string.share_qr_code)) != null));
            ImageView qr = UiKit.dialog().findViewById(R.id.imageViewContent);
            assertNotNull(((BitmapDrawable) qr.getDrawable()).getBitmap());
            UiKit.dialog().dismiss();

            // screen sharing: the grant screen asks for capture consent; denied, the switch goes back off
            UiKit.click(root, "屏幕共享");
            Intent grant = shadowOf(screen).getNextStartedActivity();
            assertEquals(ScreenShotActivity.class.getName(), grant.getComponent().getClassName());
            ScreenShotActivity ask = UiKit.open(ScreenShotActivity.class, grant);
            UiKit.idle(100);
            ShadowActivity.IntentForResult consent = shadowOf(ask).getNextStartedActivityForResult();
            assertEquals(10387, consent.requestCode);
            shadowOf(ask).receiveResult(consent.intent, Activity.RESULT_CANCELED, null);
            assertTrue(ask.isFinishing());
            UiKit.idle(1100);
            assertFalse(((Switch) screen.findViewById(R.id.switchEnableScreenShot)).isChecked());

            UiKit.click(root, "开启外网访问");
            TextView wan = screen.findViewById(R.id.textViewWanUrl);
            assertTrue(await(() -> wan.getText().toString().equals("http://127.0.0.1:10001")));
            assertEquals("127.0.0.1:10001", router.mappings.get(10001));
            UiKit.click(root, "关闭外网访问");
            assertTrue(await(router.mappings::isEmpty));

            UiKit.click(root, "允许局域网访问");
            assertTrue(await(() -> lan.getText().toString().equals("未开启")));
            UiKit.click(root, "允许局域网访问");
            assertTrue("the switch stays in reach", await(() -> lan.getText().toString().startsWith("http")));
        }
    }

    @Test
    public void noRouterOnTheNetworkIsTold() throws Exception {
        UiKit.setUpScreens();
        RemoteAccessAppActivity screen = UiKit.open(RemoteAccessAppActivity.class, null);
        UiKit.clickDialog(screen.getString(android.R.string.ok));
        UiKit.click(screen.getWindow().getDecorView(), "开启外网访问");
        assertTrue(await(() -> UiKit.find(UiKit.dialog().getWindow().getDecorView(), "找不到网关") != null));
    }
}
