package com.daltavex.bitsensorctrlcenter;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.DhcpInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.RuntimeEnvironment;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;

import app.device2.DeviceInfo;

/** Opens the connection screen as the app does, with the services bound, on a loopback network. */
final class LinkScreen {
    private LinkScreen() {
    }

    static ConnectionActivity open() {
        Application app = RuntimeEnvironment.getApplication();
        // The phone's Wi-Fi: on, with loopback as its address, mask and gateway.
        WifiManager wifi = (WifiManager) app.getSystemService(Context.WIFI_SERVICE);
        wifi.setWifiEnabled(true);
        DhcpInfo dhcp = new DhcpInfo();
        dhcp.ipAddress = 0x0100007F;
        dhcp.gateway = 0x0100007F;
        dhcp.netmask = 0xFFFFFFFF;
        shadowOf(wifi).setDhcpInfo(dhcp);
        AppConfig.brandIdName = "BitMake"; // the brand the user chose at the start
        UiKit.bindService(BitMakeService.class);
        UiKit.bindService(HttpServerService.class);
        ConnectionActivity screen = UiKit.open(ConnectionActivity.class, new Intent().putExtra("autoClose", false));
        await("service bound", () -> screen.localService != null);
        return screen;
    }

    /** Taps the gateway-type icon and picks the type named by the string resource. */
    static void chooseType(ConnectionActivity screen, int typeName) {
        screen.findViewById(R.id.imageViewChangeConnectType).performClick();
        idle(50);
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(findText(popup.getContentView(), screen.getString(typeName)).performClick());
        idle(400);
    }

    static int rowOf(ListView list, String text) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            String shown = item instanceof DeviceInfo ? ((DeviceInfo) item).getName() : String.valueOf(item);
            if (shown.contains(text)) return i;
        }
        return -1;
    }

    static String shownState(ConnectionActivity screen) {
        return ((TextView) screen.findViewById(R.id.textViewServerConnState)).getText().toString();
    }

    static View findText(View view, String text) {
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(text)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper (and the real clock) until the condition holds, 20 s at most. */
    static void await(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            idle(50);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
