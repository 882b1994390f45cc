package com.daltavex.bitsensorctrlcenter;

import static com.daltavex.bitsensorctrlcenter.LinkScreen.findText;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.idle;
import static com.daltavex.bitsensorctrlcenter.LinkScreen.rowOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

/** Job 2: LAN entries added, edited and deleted on the custom tab; kept and listed after a restart. */
@RunWith(RobolectricTestRunner.class)
public class GatewayListTest {

    @After
    public void tearDown() {
        UiKit.tearDown();
    }

    @Test
    public void lanEntriesAreAddedEditedKeptAndDeleted() {
        ConnectionActivity screen = LinkScreen.open();
        LinkScreen.chooseType(screen, R.string.device_gateway_type_wifi);
        screen.findViewById(R.id.textViewCustomDeviceGatewayTitle).performClick();
        screen.findViewById(R.id.textViewAddGateway).performClick();
        fill(ShadowDialog.getLatestDialog(), LAN, "Bench", "127.0.0.1", "9999", "9994");
        ListView custom = screen.findViewById(R.id.listViewCustomGateways);
        assertTrue(rowOf(custom, "Bench") >= 0);

        custom.getOnItemLongClickListener().onItemLongClick(custom, null, 0, 0);
        choose(ShadowDialog.getLatestDialog(), 0); // edit
        fill(ShadowDialog.getLatestDialog(), LAN, "Bench 2", null, "9998", null);
        assertTrue(AppConfig.getSensorPrefs().getString("LanDeviceGatewayList", "").contains("127.0.0.1:9998:9994"));

        // after a restart of the screen the entry is listed again
        screen.finish();
        ConnectionActivity again = LinkScreen.open();
        custom = again.findViewById(R.id.listViewCustomGateways);
        idle(100);
        assertEquals(0, rowOf(custom, "Bench 2"));

        custom.getOnItemLongClickListener().onItemLongClick(custom, null, 0, 0);
        choose(ShadowDialog.getLatestDialog(), 1); // delete
        assertTrue(findText(ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                again.getString(android.R.string.ok)).performClick());
        idle(100);
        assertEquals(0, custom.getAdapter().getCount());
        assertEquals("[]", AppConfig.getSensorPrefs().getString("LanDeviceGatewayList", ""));

        // the remote type keeps XMPP accounts in its own list
        LinkScreen.chooseType(again, R.string.device_gateway_type_internet);
        again.findViewById(R.id.textViewCustomDeviceGatewayTitle).performClick();
        again.findViewById(R.id.textViewAddGateway).performClick();
        fill(ShadowDialog.getLatestDialog(), XMPP, "Home", "lab", "Bit42", "secret1");
        assertEquals(0, rowOf(custom, "Home"));
        String saved = AppConfig.getSensorPrefs().getString("XMPPDeviceGatewayList", "");
        assertTrue(saved, saved.contains("lab@rm.remotehub.example") && saved.contains("Bit42"));
    }

    private static final int[] LAN = {R.id.editTextName, R.id.editTextIP, R.id.editTextDataPort, R.id.editTextVideoPort};
    private static final int[] XMPP = {R.id.editTextName, R.id.editTextUserName, R.id.editTextDeviceId, R.id.editTextPassword};

    private static void fill(Dialog dialog, int[] ids, String... texts) {
        idle(50);
        for (int i = 0; i < ids.length; i++) {
            if (texts[i] != null) ((EditText) dialog.findViewById(ids[i])).setText(texts[i]);
        }
        assertTrue(findText(dialog.getWindow().getDecorView(), dialog.getContext().getString(android.R.string.ok)).performClick());
        idle(200);
    }

    private static void choose(Dialog dialog, int row) {
        idle(50);
        ListView rows = findList(dialog.getWindow().getDecorView());
        rows.performItemClick(null, row, row);
        idle(200);
    }

    static ListView findList(View view) {
        return (ListView) find(view, ListView.class);
    }

    static EditText findEdit(View view) {
        return (EditText) find(view, EditText.class);
    }

    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }
}
