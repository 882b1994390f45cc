/*
 * Runs the device connection over an XMPP account instead of a local link. A connect thread logs
 * in with the chosen device's saved credentials, picks the remote gateway named in the device's
 * extra and opens a piped stream. Bytes written into that pipe with sendBytes are split into
 * frames by XmppStreamReader and handed to the data sink. Outgoing packets are reshaped by
 * sendEncodedPacket, Base64-encoded behind a "senctrl " header and sent as a chat message to the
 * current server. The class also keeps one shared instance per data sink and offers a menu for
 * system info, password change and alarm settings.
 */
package app.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.daltavex.bitcore.sensormessage.MessageQueueSender;
import com.daltavex.bitmaker.R;
import com.daltavex.bitremote.xmpp.msgtask.PhotoTask;
import com.daltavex.bitsensorctrlcenter.device.camera_car.AlarmSettingsController;
import com.daltavex.utils.bitlan.ServerDeviceInfo;
import com.hjq.toast.ToastUtils;

import app.device2.DeviceConnector;
import app.device2.DeviceDataProcessor;
import app.device2.LabeledItem;
import dialogs.AppDialog;
import app.messaging.BitMessageAddress;
import app.messaging.XmppConnManager;
import app.messaging.callback.MsgTaskManager;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.wifi.NetworkUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;

import org.jivesoftware.smack.util.stringencoder.Base64;

public class IotGatewayMode extends DeviceConnector {
    /**
     * Shared instance handed out by getInstance. It is replaced whenever a different non-null data
     * sink is passed in.
     */
    private static IotGatewayMode instance = null;
    private final XmppConnManager xmppClient;

    /**
     * Target of every chat command sent by sendCommand. It is set on login from the device's extra
     * and cleared by the connect thread's cancel.
     */
    private BitMessageAddress currentServer = null;
    /**
     * Created in onStart and dropped in reset. While it is null, the system info and alarm
     * settings menu entries do nothing.
     */
    private AlarmSettingsController cameraCar = null;

    /**
     * Time in milliseconds of the last accepted menu open, used by onAttach for its one-second
     * guard.
     */
    private long lastClickTime = 0;

    /**
     * Built with no output stream. Writes go through write to sendEncodedPacket instead.
     */
    public class XmppStreamReader extends ConnectedThread {
        public XmppStreamReader(InputStream inputStream) {
            super(inputStream, null, null);
        }

        @Override
        protected void readLoop() throws Exception {
            while (running) {
                // Each frame is one length byte followed by that many bytes. A zero length is
                // skipped; the end of the stream (closed pipe) ends the loop.
                int packageLength = input.read();
                if (packageLength < 0) return;
                if (packageLength > 0) {
                    waitForBytes(input, packageLength);
                    // This only reads the frame when the whole payload is already buffered, so
                    // enqueueData always receives exactly packageLength bytes, between 1 and 255.
                    if (input.available() >= packageLength) {
                        byte[] data = new byte[packageLength];
                        input.read(data, 0, packageLength);
                        getDataSink().enqueueData(data);
                    }
                }
            }
        }

        /**
         * Outgoing data from the session does not go to a stream. It is reshaped and sent as an
         * XMPP chat message, and the return value is true whatever sendEncodedPacket reports.
         */
        @Override
        public boolean write(byte[] data) {
            sendEncodedPacket(data);
            return true;
        }
    }

    /**
     * Both entries are trimmed before the checks. If they differ, or the password is shorter than
     * six characters (for example "abc12" has five), a message is shown and the dialog stays open
     * for another try.
     */
    private void onPasswordConfirm(EditText newPasswordEdit, EditText confirmPasswordEdit,
                                   Activity activity, String curUser, AppDialog dialogHelper, View view2) {
        String newPassword = newPasswordEdit.getText().toString().trim();

        if (!newPassword.equals(confirmPasswordEdit.getText().toString().trim())) {
            DialogHelper.showTextMessage(activity, "两次输入的密码不同！");
            return;
        }

        if (newPassword.length() < 6) {
            DialogHelper.showTextMessage(activity, "密码长度必须>=6个字符！");
            return;
        }

        DialogHelper.showToastText("密码已发送，请等待！");

        // On success, the saved password for curUser is updated so that later logins use the new
        // one.
        if (xmppClient.changePassword(newPassword)) {
            GatewayListController.updateSavedPassword(activity, curUser, newPassword);

            DialogHelper.showTextMessage(activity,
                    "密码修改成功，下次登录需要执行以下操作（建议马上执行）：\n" +
                            "1.切换到Wi-Fi局域网模式，进入设备网关的\"远程登录\"配置，修改密码！\n" +
                            "2.切换到物联网模式，重新登录。");
        } else {
            DialogHelper.showTextMessage(activity, "密码修改失败，请检查网络！");
        }
        // The dialog is dismissed after either outcome of the server call, but not after a
        // validation failure, because those paths return early.
        dialogHelper.dismiss();
    }

    private static void dismissDialog(AppDialog dialogHelper, View view3) {
        dialogHelper.dismiss();
    }

    /**
     * Runs when the dialog is dismissed by any path and hides the soft keyboard for both fields.
     * The fields' text is not touched.
     */
    private static void clearPasswordFields(EditText newPasswordEdit, EditText confirmPasswordEdit, DialogInterface dialog1) {
        AppUtils2.hideKeyboardForView(newPasswordEdit);
        AppUtils2.hideKeyboardForView(confirmPasswordEdit);
    }

    private void showChangePasswordDialog(Activity activity) {
        LayoutInflater layoutInflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View inflate = layoutInflater.inflate(R.layout.dialog_change_password, null);

        EditText newPasswordEdit = inflate.findViewById(R.id.editTextNewPassword);
        EditText confirmPasswordEdit = inflate.findViewById(R.id.editTextNewPassword2);
        TextView textView = inflate.findViewById(R.id.textViewCurUserName);

        // This reads the same "UserName" setting that startConnectThread saves from the selected
        // device.
        String curUser = xmppClient.getPref("UserName");
        textView.setText("当前已登录账号：\n" + curUser);

        AppDialog dialogHelper = DialogHelper.buildDialog(activity, inflate,
                "修改密码", null, null, false);

        dialogHelper.setPositiveText("确认修改").setPositiveClick(view2 ->
                onPasswordConfirm(newPasswordEdit, confirmPasswordEdit, activity, curUser, dialogHelper, view2));

        dialogHelper.setNegativeText(activity.getString(android.R.string.cancel)).setNegativeClick(view3 -> dismissDialog(dialogHelper, view3));

        dialogHelper.setOnDismissListener(dialog1 -> clearPasswordFields(newPasswordEdit, confirmPasswordEdit, dialog1));

        dialogHelper.show();
    }

    public IotGatewayMode(Context context, DeviceDataProcessor dataSink) {
        super(context, dataSink, true);
        setNetworkInfo(context.getString(R.string.iot_mode));

        // Each construction adds one more MsgTaskManager callback to the shared client's message
        // store.
        xmppClient = XmppConnManager.getInstance(getContext(), false);
        MsgTaskManager callback = new MsgTaskManager(xmppClient);
        xmppClient.getMessageStore().addCallback(callback);
    }

    /**
     * A new data sink (a new service) gets a new instance; a null one asks for the current one
     * (SenCtrlTask).
     */
    public static IotGatewayMode getInstance(Context context, DeviceDataProcessor dataSink) {
        // A null dataSink never replaces an existing instance. When there is no instance yet, a
        // null dataSink builds one with a null sink.
        if (instance == null || (dataSink != null && instance.getDataSink() != dataSink)) {
            instance = new IotGatewayMode(context, dataSink);
        }
        return instance;
    }

    private void releaseCameraCar() {
        if (cameraCar != null) {
            cameraCar = null;
        }
    }

    /**
     * Support depends on the XMPP login state, so it is false until the connect thread gets a
     * successful login.
     */
    @Override
    public boolean isSupported() {
        return xmppClient.isLoggedIn();
    }

    @Override
    public void reset() {
        releaseCameraCar();
        PhotoTask.setBitmapListener(null);
        super.reset();
    }

    @Override
    public void onStart() {
        super.onStart();

        if (cameraCar == null) {
            cameraCar = new AlarmSettingsController(this);
        }
    }

    @Override
    public void onSensorMessage(MessageQueueSender messageQueue) {
        getXmppClient().sendKeepAlive();
    }

    @Override
    public void onNetworkChanged(int networkState) {
        // Only state 0 is handled here. It refreshes the network label and then reports state 3.
        // Every other value is ignored.
        switch (networkState) {
            case 0:
                NetworkInfo networkInfo = null;
                ConnectivityManager mConnectivityManager = (ConnectivityManager) getContext().getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
                if (mConnectivityManager != null) {
                    networkInfo = mConnectivityManager.getActiveNetworkInfo();
                }

                // With no active network the label shows the no-network text. An active network
                // that is not connected leaves the previous label in place.
                if (networkInfo == null) {
                    setNetworkInfo(getContext().getString(R.string.iot_mode_no_network));
                } else if (networkInfo.isConnected()) {
                    switch (networkInfo.getType()) {
                        case ConnectivityManager.TYPE_WIFI:
                            setNetworkInfo(getContext().getString(R.string.iot_mode_wifi));
                            break;
                        case ConnectivityManager.TYPE_MOBILE:
                            setNetworkInfo(getContext().getString(R.string.iot_mode_mobile));
                            break;
                        default:
                            setNetworkInfo(getContext().getString(R.string.iot_mode_other));
                            break;
                    }
                }

                sendState(3);

                break;
        }
    }

    public boolean sendBytes(byte[] buffer) {
        // The field is copied into a local first, so the null check and the write use the same
        // stream even if cancel clears the field in between. A write fails with IOException once
        // the pipe is closed, and then false is returned.
        PipedOutputStream pipe = xmppPipe;
        if (pipe != null) {
            try {
                pipe.write(buffer);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return false;
    }

    /**
     * Returns false when no server is selected, or when the client returns null for the send.
     */
    public boolean sendCommand(String command) {
        String toServer = null;
        if (currentServer != null) {
            toServer = xmppClient.sendChatMessage(
                    currentServer.getType(), currentServer.getId(), command);
        }

        return (toServer != null);
    }

    /**
     * The result is always 7 bytes, fixed except at index 2, which holds the low 8 bits of value
     * (300 becomes 44).
     */
    public byte[] buildControlPacket(int value) {
        byte[] buffer = new byte[7];
        buffer[0] = 6;
        buffer[1] = 0;
        buffer[2] = (byte) value;
        buffer[3] = 0;
        buffer[4] = 0;
        buffer[5] = 1;
        buffer[6] = (byte) 0xFF;

        return buffer;
    }

    public boolean sendEncodedPacket(byte[] data) {
        byte[] packet;
        // The input must have at least 9 bytes, because index 8 is read. The packet drops the
        // first 3 bytes and the last byte, then replaces its first byte with data[2]. For a
        // 12-byte input the packet holds data[3..10] with packet[0] = data[2], which is 8 bytes.
        if (data[8] == 3) {
            //类型为3的数据包在末尾追加控制包
            byte[] appended = buildControlPacket(data[5] & 0xff);
            // When the type byte is 3, a control packet built from data[5] is appended. For the
            // same 12-byte input this gives 8 + 7 = 15 bytes.
            packet = new byte[data.length - 4 + appended.length];
            //去掉前3字节和最后1字节，首字节取data[2]
            System.arraycopy(data, 3, packet, 0, data.length - 4);
            packet[0] = data[2];
            System.arraycopy(appended, 0, packet, data.length - 4, appended.length);
        } else {
            packet = new byte[data.length - 4];
            //去掉前3字节和最后1字节，首字节取data[2]
            System.arraycopy(data, 3, packet, 0, data.length - 4);
            packet[0] = data[2];
        }

        //加上"senctrl "的消息类型头
        String commandHead = "senctrl ";
        // The header is plain text and the packet follows it as Base64, so the receiving side must
        // strip "senctrl " before decoding.
        String command = commandHead + Base64.encodeToString(packet, 0, packet.length);
        return sendCommand(command);
    }

    /**
     * The connection state is re-sent after the change so listeners can pick up the new target.
     */
    public void setCurrentServer(BitMessageAddress currentServer) {
        this.currentServer = currentServer;
        sendState(getConnState());
    }

    /**
     * Photo results arrive through PhotoTask, so the listener is registered there as well as in
     * the base class. reset clears it there again.
     */
    @Override
    public void setBitmapListener(BitmapListener listener) {
        super.setBitmapListener(listener);
        PhotoTask.setBitmapListener(listener);
    }

    @Override
    public void onAttach(final Activity activity) {
        if (!isSupported()) {
            DialogHelper.showToastTextWithDuration("只有登录远程账号后\n才能打操作菜单", 2);
            return;
        }

        //防止连续点击，产生重复操作
        if ((System.currentTimeMillis() - lastClickTime) < 1000) {
            DialogHelper.showToastWithDuration(R.string.click_one_per_second_quickest, 2);
            return;
        }
        // Only accepted opens update the timestamp. After an open at 1000 ms, a click at 1800 ms
        // is refused (800 < 1000) and one at 2000 ms is accepted.
        lastClickTime = System.currentTimeMillis();

        DialogHelper.createSimpleChoiceDialog(activity, "远程设备网关配置",
                new String[]{
                        "系统信息(当前网关)",
                        "修改密码(当前账号)",
                        "警报设置(当前网关)",
                },
                (dialog1, which) -> {
                    // The indices follow the menu array. Entries 0 and 2 need the current server
                    // to be in the online list, and entry 1 only needs the account to be logged
                    // in.
                    switch (which) {
                        case 0:
                            if (isCurrentServerOnline()) {
                                if (cameraCar != null) {
                                    cameraCar.showSystemInfo(activity);
                                }
                            } else {
                                DialogHelper.showToastText("请选择 在线远程设备网关");
                            }
                            break;

                        case 1:
                            if (isSupported()) {
                                showChangePasswordDialog(activity);
                            } else {
                                DialogHelper.showToastText("请登录远程账号后配置");
                            }
                            break;

                        case 2:
                            if (isCurrentServerOnline()) {
                                if (cameraCar != null) {
                                    cameraCar.showSettings(activity);
                                }
                            } else {
                                DialogHelper.showToastText("请选择 在线远程设备网关");
                            }
                            break;

                        default:
                            break;
                    }
                },
                activity.getString(android.R.string.cancel), null).show();
    }

    /**
     * Written by the connect thread after a successful login and closed and cleared by cancel.
     * sendBytes feeds the session's reader through it.
     */
    private PipedOutputStream xmppPipe = null;

    public class XmppConnectThread extends ConnectThread {
        private volatile boolean running = true;

        public XmppConnectThread() {
            super();
            setName("XmppConnectThread");
        }

        @Override
        public void cancel() {
            // Closing the pipe lets the reader side see the end of the stream. The device prefix
            // (the chosen server's name shown with the account) is cleared here.
            running = false;

            if (xmppPipe != null) {
                try {
                    xmppPipe.close();
                } catch (IOException e) {

                }
                xmppPipe = null;
            }

            xmppClient.closeConnection();

            currentServer = null;

            LabeledItem device = (LabeledItem) getCurrentDevice();
            if (device != null) {
                device.setPrefix("");
            }
        }

        @Override
        public void run() {
            LabeledItem device = (LabeledItem) getCurrentDevice();
            if (device == null) {
                return;
            }

            // The loop reports state 1 before each attempt. It retries after a missing network or
            // a -1 login result and stops on any other result.
            while (running) {
                sendState(1);

                if (!NetworkUtil.isNetworkConnected(getContext())) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    sendState(4);
                    continue;
                }

                // The login uses the UserName, Password and Resource settings that
                // startConnectThread saved just before the thread started.
                int result = xmppClient.login();
                switch (result) {
                    case -1:
                        try {
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        sendState(4);
                        break;

                    // Result 0 is treated as wrong credentials. Retrying would fail the same way,
                    // so cancel tears down the connection and the loop ends.
                    case 0:
                        ToastUtils.show("登录失败，用户名或密码错误");
                        sendState(4);
                        cancel();
                        running = false;
                        break;

                    // If cancel ran during login, this returns before any pipe or session is made.
                    // Otherwise the device's extra, when present, names the server that all
                    // commands will go to.
                    case 1:
                        if (!running) {
                            return;
                        }

                        if (device.getExtra() != null) {
                            setCurrentServer(new BitMessageAddress(device.getExtra()));
                        }

                        // The output end is stored before the reader starts, so sendBytes can feed
                        // the session as soon as it begins.
                        xmppPipe = new PipedOutputStream();
                        try {
                            PipedInputStream pipedInput = new PipedInputStream(xmppPipe);
                            beginSession(new XmppStreamReader(pipedInput));
                        } catch (IOException e) {
                            e.printStackTrace();
                            sendState(4);
                        }

                        // The loop ends here whether or not the session started. After an
                        // IOException, state 4 is the only report.
                        running = false;
                        break;

                    default:
                        running = false;
                        break;
                }
            }
        }
    }

    @Override
    public void onBeforeConnect() {

    }

    @Override
    public void startConnectThread() {
        // The selected device supplies the credentials: its address becomes the user name, its
        // detail the password, and its title builds the client resource.
        LabeledItem device = (LabeledItem) this.currentDevice;
        if (this.currentDevice == null) {
            return;
        }

        xmppClient.saveSetting("UserName", device.getAddress());
        xmppClient.saveSetting("Password", device.getDetail());
        xmppClient.saveSetting("Resource", BitMessageAddress.buildAddress(device.getTitle(),
                BitMessageAddress.EndpointType.CLIENT));

        super.startConnectThread();
    }

    @Override
    public void onReady() {
        // A null list is reported as one broadcast with mode 3. An empty list sends no broadcasts
        // at all.
        ArrayList<BitMessageAddress> onlineServers = xmppClient.getOnlineContacts(BitMessageAddress.EndpointType.SERVER);
        if (onlineServers == null) {
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 3);
            intent.putExtra("message", "获取在线设备失败");
            getContext().sendBroadcast(intent);
            return;
        }

        for (BitMessageAddress server : onlineServers) {
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 1);
            String deviceInfo = ServerDeviceInfo.getServerNameDisplayFromStatusText(server.getLabel());
            // A display text such as "Gate(2.1)" is split at the last "(" into name "Gate" and
            // version "2.1", and the address becomes the body plus "  |  v2.1". Text without a
            // closing ")" is sent with an empty name.
            if (deviceInfo.endsWith(")")) {
                int versionHeader = deviceInfo.lastIndexOf("(");
                String deviceName = deviceInfo.substring(0, versionHeader);
                String deviceVersion = deviceInfo.substring(versionHeader + 1, deviceInfo.length() - 1);
                intent.putExtra("name", deviceName);
                intent.putExtra("addr", server.getBody() + "  |  v" + deviceVersion);
            } else {
                intent.putExtra("name", "");
                intent.putExtra("addr", server.getBody());
            }

            getContext().sendBroadcast(intent);
        }
    }

    @Override
    public boolean runCommand(String command) {
        // A null command is sent as the chat command "photo". Any other command goes to the base
        // class.
        if (command == null) {
            return sendCommand("photo");
        }

        return super.runCommand(command);
    }

    @Override
    protected ConnectThread createConnectThread() {
        // With no selected device no thread is created, so the XMPP thread's own null-device check
        // only covers a device cleared after creation.
        if ((LabeledItem) getCurrentDevice() == null) {
            return null;
        }

        return new XmppConnectThread();
    }

    public BitMessageAddress getCurrentServer() {
        return currentServer;
    }

    public XmppConnManager getXmppClient() {
        return xmppClient;
    }

    public boolean isCurrentServerOnline() {
        return isServerOnline(currentServer);
    }

    /**
     * Shows the remote gateway's camera as a device card, as WifiGatewayDevice.queryDeviceInfo
     * does for a LAN gateway. Its photos come through PhotoTask.
     */
    public void queryRemoteDevices() {
        // The broadcast only describes the device card. The photos themselves reach the listener
        // through PhotoTask.
        Intent intent = new Intent("BITSENSOR_NEW_DEVICE_VIEW");
        intent.putExtra("deviceIdString", "241,241");
        intent.putExtra("deviceType", 241);
        intent.putExtra("senderName", "com.daltavex.bitmaker");
        getContext().sendBroadcast(intent);
    }

    /**
     * This fetches the online server list on each call and compares raw addresses exactly, so a
     * null list or a logged-out client counts as offline.
     */
    public boolean isServerOnline(BitMessageAddress server) {
        if (isSupported() && server != null) {
            ArrayList<BitMessageAddress> onlineServers = xmppClient.getOnlineContacts(BitMessageAddress.EndpointType.SERVER);
            if (onlineServers == null) {
                return false;
            }

            for (BitMessageAddress address : onlineServers) {
                if (server.getRaw().compareTo(address.getRaw()) == 0) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * This mode number differs from UsbGateway's 3.
     */
    @Override
    public int getDeviceMode() {
        return 1;
    }
}
