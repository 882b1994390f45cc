/*
 * Manages one connection to a sensor device and reports its state to the screens through
 * broadcasts. setDevice or startConnect tears down the old threads on a worker thread while
 * ConnectProgress polls on the main thread until both are dead, then schedules startConnectThread
 * 500 ms later. A subclass's ConnectThread hands its streams to beginSession. beginSession either
 * starts a ConnectedThread that parses framed data into the DeviceDataProcessor, or uses the link
 * for a pending command or firmware upload. Every state change goes through sendState to the
 * main-thread handler, which owns connState and serverInfo.
 */
package app.device2;

import app.programmer.UploadError;
import app.programmer.FirmwareUploader;
import app.util.AppUtils;
import app.util.BitmapLoadTask;
import app.util.DialogHelper;
import firmware.BurnType;
import firmware.FirmwareBurner;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.MessageQueueSender;
import com.daltavex.reslib.R;
import com.hjq.toast.ToastUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public abstract class DeviceConnector {
    /**
     * State last applied by the handler on the main thread: 0 and 4 store the not-connected text,
     * 1 the connecting text, 2 the device name; it is never stored as 4.
     */
    private volatile int connState = 0;
    private boolean autoReconnect = false;
    private final Context context;
    private final DeviceDataProcessor dataSink;
    /**
     * Holds the copy made by setDevice, or null when no device is chosen; the reader thread checks
     * it after its loop ends, hence volatile.
     */
    protected volatile DeviceInfo currentDevice = null;

    // State
    private volatile String networkInfo = "";
    private volatile  String serverInfo = "";
    /**
     * While non-null, beginSession routes the next link to command mode or firmware upload instead
     * of the read loop; those paths set it back to null.
     */
    private String command = null;

    // Pending command
    protected String pendingCommand = null;

    /**
     * Guarded by synchronizing on the list itself; acquireTask keeps at most four entries.
     */
    private final ArrayList<BitmapLoadTask> activeTasks = new ArrayList<>();
    private final BitmapLoadTask.BitmapLoadCallback taskFactory = this::onTaskFinished;
    protected BitmapListener bitmapListener = null;

    /**
     * Message 1 carries a state in arg1 and updates connState and serverInfo before broadcasting;
     * message 2 is what sendState(3) becomes and rebroadcasts state 3 without touching either
     * field.
     */
    private final Handler handler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
        if (msg.what == 1) {
                    connState = msg.arg1;
                    // Send intent to update UI
                    Intent intent = new Intent();
                    intent.setAction("BITSENSOR_CONN_STATE");
                    // Taken before the switch, so for state 4 the broadcast carries 4 even though
                    // the stored state becomes 0 below.
                    intent.putExtra("serverConnState", connState);
                    intent.putExtra("networkInfo", networkInfo);

            switch (connState) {
                case 0:
                    serverInfo = context.getString(R.string.device_not_connected);
                    break;
                case 1:
                    String info = "";
                    String addr = "";
                    if (currentDevice != null) {
                        info = currentDevice.getName();
                        addr = currentDevice.getAddress();
                    }
                        if (info != null && info.length() != 0) {
                            // With no address, a device whose name equals this literal is shown as
                            // that literal alone instead of with the connecting prefix.
                            if ((addr == null || addr.length() == 0) && info.compareTo("断开连接")==0) {
                                serverInfo = "断开连接";
                            } else
                                serverInfo = context.getString(R.string.connecting) + ": " + info;
                        } else {
                            serverInfo = "请选择设备";
                        }
                        break;
                case 2:
                    if (currentDevice != null)
                        serverInfo = currentDevice.getName();
                        else
                        serverInfo = "未知设备";

                    break;
                case 3:
                    serverInfo = context.getString(R.string.device_not_connected);
                    break;
                case 4:
                    // State 4 comes from startConnectThread when no connect thread could be built;
                    // storing 0 keeps isConnected and a later onStart reporting not connected.
                    connState = 0;
                    serverInfo = context.getString(R.string.device_not_connected);
                    break;
            }

                    intent.putExtra("serverInfo", serverInfo);
                    context.sendBroadcast(intent);
                    return true;
                }
                else if (msg.what == 2) {
                    // Send intent to update UI
                    Intent intent = new Intent();
                    intent.setAction("BITSENSOR_CONN_STATE");
                    // No serverInfo extra is added here, and the stored state is left as it was.
                    intent.putExtra("serverConnState", 3);
                    intent.putExtra("networkInfo", networkInfo);
                    context.sendBroadcast(intent);
                    return true;
                }


        return false;
        }
    });

    public DeviceConnector(Context context, DeviceDataProcessor dataSink, boolean autoReconnect) {
        this.autoReconnect = autoReconnect;
        this.context = context;
        this.dataSink = dataSink;
    }

    /**
     * Owns the stream pair of an established link; run reads frames until the stream ends or the
     * thread is stopped, then may ask for a gateway restart.
     */
    public class ConnectedThread extends Thread{
        protected final InputStream input;
        protected final OutputStream output;
        private final RetryPolicy retryPolicy;
        protected volatile boolean running = true;

        public ConnectedThread(InputStream input, OutputStream output, RetryPolicy retryPolicy) {
            this.retryPolicy = retryPolicy;
            this.input = input;
            this.output = output;
            setName("ConnectedThread");
            setDaemon(true);
        }

        /**
         * Clearing running first and then closing both streams makes a read blocked in readLoop
         * return or throw, so the loop ends; close errors are ignored.
         */
        public void close(){
            running = false;
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                }
            }
            if (output != null) {
                try {
                    output.close();
                } catch (IOException e) {
                }
            }
        }

        /**
         * Set on end of stream and on every rejected frame; consumeFlag reads and clears it in one
         * synchronized step for takeDataFlag.
         */
        private volatile boolean dataFlag = false;

        public synchronized boolean consumeFlag() {
            boolean fret = dataFlag;
            dataFlag = false;
            return fret;
        }

        protected synchronized void markFlag() {
            dataFlag = true;
        }

        /**
         * Frames are 0x55, 0x56, a length N from 1 to 255, the complement of N, N payload bytes,
         * then a checksum byte. Example: N = 4 must be followed by 0xFB, since ~0xFB & 0xFF =
         * 0x04; the loop then waits for 5 more bytes.
         */
        protected void readLoop() throws Exception {
            final int TYPE_4B = 0;
            final int TYPE_2B = 1;
            final int TYPE_2BD = 2;
            final int TYPE_1DATA = 3;

            int fsm = TYPE_4B;
            boolean good;

            int E1 = 0;
            int dataLost;
            int byteValue, retries = 0;

            while (running) {
                byteValue = input.read();
                if (byteValue == -1) {
                    markFlag();
                    // The retry policy decides whether reading goes on after end of stream
                    if (retryPolicy != null) {
                        retries++;
                        // retries counts consecutive end-of-stream reads, starting at 1, and is
                        // reset by any byte that arrives; a retry also drops any partial header.
                        // With no policy, or when it refuses, the loop returns and run decides on
                        // reconnecting.
                        if (retryPolicy.shouldRetry(retries)) {
                            fsm = TYPE_4B;
                            continue;
                        }
                    }
                    return;
                }
                retries = 0;
                byteValue &= 0xFF;

                switch (fsm) {
                    case TYPE_4B:
                        // Any other byte is skipped while hunting for the sync byte.
                        if (byteValue == 0x55)
                            fsm = TYPE_2B;
                        break;

                    case TYPE_2B:
                        if (byteValue == 0x56) fsm = TYPE_2BD;
                        else if (byteValue == 0x55) {
                            // Repeated sync byte, keep waiting for 0x56
                        } else {
                            markFlag();
                            fsm = TYPE_4B;
                        }

                        break;

                    case TYPE_2BD:
                        // After the mask only 0 takes this branch, so zero-length frames are
                        // rejected.
                        if (byteValue <= 0) {
                            markFlag();
                            fsm = TYPE_4B;
                        } else {
                            E1 = byteValue;
                            fsm = TYPE_1DATA;
                        }

                        break;

                    case TYPE_1DATA:
                        // The byte after the length must be its bitwise complement; otherwise the
                        // frame is dropped before any payload is read.
                        dataLost = 0xFF & (~byteValue);
                        good = false;

                        do {
                            if (E1 != dataLost) {
                                break;
                            }
                            int length_data = E1 + 1; // Crc and data included
                            // Waits up to about 200 ms; if the bytes still have not arrived, the
                            // next check drops the frame and flags it.
                            waitForBytes(input, length_data);

                            if (input.available() < length_data) {
                                break;    // no bytes
                            }
                            byte[] buffer = new byte[E1];
                            // A single read call must return the whole payload; a short read
                            // counts as a lost frame.
                            int len = input.read(buffer, 0, buffer.length);
                            if (len != E1) {   // 数据错误
                                break;
                            }
                            int vCrc = BitFrameDecoder.checksum(buffer, 0, buffer.length);
                            int oldCrc = input.read();
                            // A -1 from end of stream fails this test, as does any mismatch with
                            // the checksum byte masked to 0..255.
                            if (oldCrc < 0 || vCrc != (oldCrc & 0xFF)) {
                                break;    // crc error
                            }
                            // Only payloads starting with two zero bytes reach the sink; other
                            // valid frames count as good and are dropped without setting the flag.
                            if (buffer.length >= 2 && (buffer[0] & 0xFF) == 0x00 && (buffer[1] & 0xFF) == 0x00) {
                                dataSink.enqueueData(buffer);
                            }
                            good = true;
                        } while (false);

                        if (!good) {
                            markFlag();
                            if (AppUtils.debuggable)
                                Log.w("DeviceGateway", String.format(Locale.getDefault(), "** data lost: %02X", byteValue));
                        }
                        // Every outcome returns to hunting, so after a failed frame resync starts
                        // from the next unread byte.
                        fsm = TYPE_4B;
                        break;
                }
            }
        }
        /**
         * Runs on the caller's thread and flushes after each write; returns false when there is no
         * output stream or the write throws.
         */
        public boolean write(byte[] out)
        {
            if (output != null)
            {
                try {
                    output.write(out);
                    output.flush();
                } catch (Exception e) {
                    if (AppUtils.debuggable) {
                            String message = e.getMessage();
                            if (message == null){
                                message = "Exception";
                            }
                            Log.e(getClass().getName(), message);
                    }
                    return false;
                }
                return true;
            }
            return false;
        }
        /**
         * Polls available() every 1 ms and gives up after 201 failed checks without throwing, so
         * the caller must check the count again.
         */
        protected void waitForBytes(InputStream ins, int datalen) throws IOException, InterruptedException {
            int max_tries = 200;
            while (ins.available()< datalen){
                Thread.sleep(1);
                max_tries--;
                if(max_tries < 0){
                    break;
                }
            }
        }

        /**
         * An interrupted reader (from beginSession or stopConnectedThread) returns without
         * reporting state 0 or requesting a restart. A loop that ended by itself goes on to the
         * reconnect logic below.
         */
        public void run(){
            sendState(2);
            try {
                readLoop();
            } catch (Exception e) {
                if (AppUtils.debuggable)
                    e.printStackTrace();
            }

            if (isInterrupted())
                return;

            // The loop ended while a device is still set: wait 2 s in mode 2 and 500 ms otherwise
            // before deciding whether to restart.
            if (currentDevice != null){
                if (getDeviceMode()== 2) {

                    try {
                        Thread.sleep(2000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                } else {

                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }

                if(AppUtils.debuggable)
                    Log.e("readSensorData", "读取失败,重新连接设备网关....");

                // Not when the device was cleared (reset, disconnect) during the wait: the restart
                // would go to whatever connector the service holds by then.
                if (getDeviceMode()!= 2 && currentDevice != null){
                    Intent intent = new Intent();
                    intent.setAction("BITSENSOR_GATEWAY_ACTION");
                    intent.putExtra("cmd", "restart");
                    context.sendBroadcast(intent);
                }

            }
            // Reached on every ending that was not interrupted, including mode 2 and no device, so
            // the screens fall back to not connected.
            sendState(0);
        }

    }
    /**
     * Subclasses implement cancel to abort a connect in progress; stopConnection interrupts the
     * thread before calling it.
     */
    public abstract class ConnectThread extends Thread{
        public abstract void cancel();
    };

    /**
     * Written on the main thread and on the worker that runs stopConnection, and read by the
     * isIdle polls, hence volatile.
     */
    private volatile ConnectThread connectThread = null;
    private volatile ConnectedThread connectedThread = null;

    /**
     * Main-thread guard: true from startConnectWithDialog until the progress poll finds both
     * threads idle; start requests made in between are ignored.
     */
    private boolean starting = false;
    private final ConnectProgress progressTask = new ConnectProgress();

    /**
     * 带连接进度条的连接
     */
    private class ConnectProgress implements Runnable {

        private CompletionCallback completion = null;
        private int elapsed = 0;
        private ProgressDialog dialog = null;
        private boolean showDialog = false;

        /**
         * Posted 5 s after the dialog is first created, so the dialog cannot be dismissed during
         * that time.
         */
        private void makeCancelable() {
            dialog.setCancelable(true);
        }

        /**
         * Removes any queued poll so that restarting the progress never leaves two poll chains
         * running.
         */
        private void resetProgress() {
            handler.removeCallbacks(this);
            elapsed = 0;
            if (dialog != null)
                dialog.hide();
        }

        /**
         * The dialog is built once, with the first activity passed, and reused on later calls; a
         * null activity switches to a toast.
         */
        public void start(CompletionCallback finished, Activity activity) {
            this.completion = finished;
            resetProgress();
            if (activity == null) {
                showDialog = false;

            } else {
                if (dialog == null) {
                    dialog = new ProgressDialog(activity);
                    dialog.setMessage("连接延时较大, 请等待...");
                    dialog.setCancelable(false);
                    handler.postDelayed(this::makeCancelable, 5000);
                }
                showDialog = true;
            }
        }

        @Override
        public void run() {
            if (!isIdle()) {
                // still doesn't finished try to connect
                if (elapsed == 10) {
                    if (showDialog){
                        try {
                            dialog.show();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }
                    else
                        ToastUtils.show("连接延时较大, 请等待...");
                }

                if (elapsed <= 10)
                    elapsed++;
                handler.postDelayed(progressTask, 50);

            } else {

                // Complete
                connectThread = null;
                connectedThread = null;
                // A null completion, as used by setDevice(null) and reset, means no reconnect
                // follows, so only state 0 is reported.
                if (completion != null){
                    completion.onFinished();
                }
                else {
                    sendState(0);
                }

                resetProgress();
                starting = false;
            }
        }
    }

    public void setCommand(String command){
        this.command = command;
    }

    public String getCommand(){
        return command;
    }


    /**
     * Send network info with intent
     * @param netInfo 网络信息
     */
    public void setNetworkInfo(String netInfo){
        this.networkInfo = netInfo;
    }

    /**
     * Return network info
     * @return 网络信息
     */
    public String getNetworkInfo(){
        return networkInfo;
    }

    /**
     * Returns null when four tasks are outstanding; each task leaves the list through
     * onTaskFinished.
     */
    public BitmapLoadTask acquireTask() {
        synchronized (activeTasks) {
            if (activeTasks.size() < 4) {
                BitmapLoadTask x = new BitmapLoadTask(taskFactory);
                activeTasks.add(x);
                return x;
            } else
                return null;
        }
    }

    /**
     * Every finished task is reported with single set to false.
     */
    private void onTaskFinished(Bitmap result, BitmapLoadTask runner) {
        synchronized (activeTasks) {
            activeTasks.remove(runner);
        }
        if (bitmapListener != null)
            bitmapListener.onBitmap(result, false);
    }

    public BitmapListener getBitmapListener() {
        return bitmapListener;
    }

    public abstract void onBeforeConnect();

    /**
     * Must run on the main thread. Cancelling a scheduled startConnect first stops an older
     * schedule from opening a link during the teardown. Stopping runs on a worker because
     * stopConnectedThread joins the reader.
     */
    public void startConnectWithDialog(CompletionCallback finished, Activity activity) {
        handler.removeCallbacks(startConnect);
        AppConfig.checkMainThread();
        if (starting)
            return;
        starting = true;

        onBeforeConnect();

        // Stop the current connection on another thread
        new Thread(DeviceConnector.this::stopConnection).start();

        // Poll for result
        progressTask.start(finished, activity);
        handler.post(progressTask);
    }

    /**
     * Reads each volatile field once, so a field set to null concurrently cannot fail between the
     * null check and isAlive.
     */
    public boolean isIdle() {
        // Thread is idle if it has not started or stopped
        ConnectThread ct = connectThread;
        ConnectedThread cdt = connectedThread;
        return (ct == null || !ct.isAlive())
                && (cdt == null || !cdt.isAlive());
    }

    /**
     * Takes and clears the error flag of the connected thread.
     *
     * @return true if a frame error was flagged since the last call.
     */
    public synchronized boolean takeDataFlag() {
        // False when no reader is running, for example during a command or upload session.
        return connectedThread != null && connectedThread.consumeFlag();
    }

    /**
     * Check if some command is pending to be sent to device
     */
    public boolean hasCommand() {
        return command != null;
    }

    public boolean isAutoReconnect(){
        return autoReconnect;
    }

    /**
     * connState changes only when the handler runs, so this lags a sendState call by one
     * main-thread message.
     */
    public synchronized boolean isConnected() {
        return connState == 2;
    }

    /**
     * Receives the stream pair of a new link. The previous reader is interrupted but its streams
     * are not closed here. Under a pending command the link serves command mode or upload and
     * connectedThread stays null, so sendData returns false meanwhile.
     */
    protected synchronized void beginSession(ConnectedThread thread) {
        if (connectedThread != null) {
            connectedThread.interrupt();
        }

        sendState(2);

        if (hasCommand()) {
            connectedThread = null;
            if (thread.input != null && thread.output != null){
                String command = getCommand();
                // Only this exact string selects command mode 1; any other non-null command is
                // passed to the firmware burner.
                if(command.equals("*CleanEEPROM")){
                    runCommandMode(thread, 1);
                }
                else
                    startFirmwareUpload(thread);
            }
            else {
                // With a stream missing only a toast is shown, and the command stays pending.
                DialogHelper.showToastTextWithDuration("当前设备网关不支持配置固件", 3);
            }
        } else {
            connectedThread = thread;
            connectedThread.start();
        }
    }

    private void startFirmwareUpload(ConnectedThread thread) {

        // onProgress, onFinished and onCancelled use the intent that onRestartPrompt creates, so
        // the burner must call onRestartPrompt before them.
        final FirmwareUploader.UploadListener listener = new FirmwareUploader.UploadListener() {
            private String errorMessage;
            private Intent intent;

            @Override
            public void onProgress(int n, int total) {

                intent.putExtra("message", "正在烧写固件(" + total + "字节)");
                intent.putExtra("showProgress", -1);
                intent.putExtra("progress", n);
                context.sendBroadcast(intent);
            }

            @Override
            public void onFinished(boolean good) {
                intent.putExtra("progress", 101);
                if (good) {
                    intent.putExtra("message", "烧写固件成功！自动重连设备...");
                } else {
                    if (errorMessage != null)
                        intent.putExtra("message", errorMessage);
                    else
                        intent.putExtra("message", "烧写固件失败，请重试！");
                }

                context.sendBroadcast(intent);
                thread.close();
                // Set only when the upload finishes, not when it is cancelled.
                AppConfig.burnFinished = true;
                restartGateway();
            }

            @Override
            public void onError(UploadError error) {
                // Kept until onFinished, where it replaces the default failure text.
                errorMessage = "失败:" + error.getMessage();
            }

            @Override
            public void onCancelled() {
                intent.putExtra("showProgress", 0);
                context.sendBroadcast(intent);
                DialogHelper.showToastTextWithDuration("已取消上传固件", 0);
                thread.close();
                restartGateway();
            }

            @Override
            public void onRestartPrompt() {
                // Clearing the command here means the reconnect after the restart opens a normal
                // reading session.
                setCommand(null);
                errorMessage = null;

                intent = new Intent("ACTION_PROGRESS_DIALOG");
                intent.putExtra("message", "立刻点击主控上的重启按钮");
                intent.putExtra("showProgress", 1);
                intent.putExtra("progress", -1);
                context.sendBroadcast(intent);
            }
        };

        Thread t = new Thread(() -> uploadFirmware(thread, listener));
        t.setDaemon(true);
        t.start();
    }

    /**
     * Blocks this daemon thread while the pending command string and the thread's raw streams are
     * passed to the burner.
     */
    private void uploadFirmware(ConnectedThread thread, FirmwareUploader.UploadListener listener) {
        sendState(2);

        FirmwareBurner transfer = new FirmwareBurner();
        transfer.burn(command, BurnType.DORNEVIA_BITMAKE, thread.input, thread.output, listener);
    }

    /**
     * Drops any scheduled connect, forgets the device and tears down without a dialog; a null
     * completion means state 0 is reported once idle. The listener is cleared only after that.
     */
    public void reset() {
        onStop();
        currentDevice = null;
        startConnectWithDialog(null, null);
        bitmapListener = null;
    }

    /**
     * Both messages are handled in order on the main thread: the stored state becomes 0, then a
     * state-3 broadcast follows.
     */
    public void resetState() {
        sendState(0);
        sendState(3);
    }

    public void setDevice(DeviceInfo newDevice, Activity activity) {
        if (newDevice == null) {
            // Disconnect and connect to null
            currentDevice = null;
            startConnectWithDialog(null, activity);
            return;
        } else {
            // Stores a copy, so later changes to the caller's object do not reach the connection.
            currentDevice = newDevice.clone();
            startConnect(activity);
        }
    }

    /**
     * Disconnect and start connect thread.
     *
     * @param activity Activity. For showing progress dialog
     */
    public void startConnect(Activity activity) {
        // The completion schedules startConnectThread 500 ms after the old threads are found dead.
        startConnectWithDialog(this::schedulePoll, activity);
    }

    /**
     * Removing before posting leaves at most one pending start, however often the completion
     * fires.
     */
    private void schedulePoll() {
        handler.removeCallbacks(startConnect);
        handler.postDelayed(startConnect, 500);
    }

    private final Runnable startConnect = this::startConnectThread;

    /**
     * Synchronized like beginSession, so it never sees connectedThread halfway through a session
     * swap.
     */
    public synchronized boolean sendData(byte[] data) {
        if (connectedThread != null) {
            return connectedThread.write(data);
        } else
            return false;
    }

    public void setPendingCommand(String cmd) {
        pendingCommand = cmd;
    }

    public void setBitmapListener(BitmapListener listener) {
        bitmapListener = listener;
    }

    public Context getContext() {
        return context;
    }

    public int getConnState() {
        return connState;
    }

    public DeviceDataProcessor getDataSink() {
        return dataSink;
    }

    public DeviceInfo getCurrentDevice() {
        return currentDevice;
    }

    protected abstract ConnectThread createConnectThread();

    public abstract int getDeviceMode();

    public abstract boolean isSupported();

    public abstract void onSensorMessage(MessageQueueSender msg);

    public abstract void onAttach(Activity activity);

    public abstract void onReady();

    /**
     * Called once by LocalService after the connector is created for its mode.
     */
    public void open() {
        onStart();
    }

    /**
     * Reports the new link's state and network info to the screens.
     */
    public void onStart() {
        sendState(connState);
    }

    /**
     * Drops a connect that was scheduled but has not started yet.
     */
    public void onStop() {
        handler.removeCallbacks(startConnect);
    }

    /**
     * Network event 0 is a connectivity change and 1 a Wi-Fi supplicant change. The base only
     * reports new network info.
     */
    public void onNetworkChanged(int eventType) {
        // The base class reports state 3 whatever eventType is.
        sendState(3);
    }

    public int getMode() {
        return getDeviceMode();
    }

    public boolean isRemote() {
        return getDeviceMode() == 1;
    }

    /**
     * Runs on the main thread from the delayed post. A null from createConnectThread is reported
     * as state 4, which the handler shows and stores as not connected.
     */
    public void startConnectThread() {
        AppConfig.checkMainThread();

        // Start the thread to connect with the given device
        connectThread = createConnectThread();

        boolean wasNull = connectThread == null;

        if (connectThread != null) {
            connectThread.setDaemon(true);
            connectThread.start();
        }

        if (wasNull){
            sendState(4);
        }

    }


    /**
     * Closing the streams ends readLoop, and join blocks until run has returned, which is why
     * stopConnection is run off the main thread.
     */
    protected void stopConnectedThread() {
        if (connectedThread != null) {
            try {
                connectedThread.interrupt();
                connectedThread.close();

                if (connectedThread != null) {
                    connectedThread.join();
                }
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            connectedThread = null;
        }
    }

    private void stopConnection() {
        if (connectThread != null) {
            try {
                connectThread.interrupt();
                connectThread.cancel();
            } catch (Exception ignored) {
                ignored.printStackTrace();
            }
            connectThread = null;
        }
        stopConnectedThread();
    }

    public static void broadcastRestart(Context context) {
        Intent intent = new Intent();
        intent.setAction("BITSENSOR_GATEWAY_ACTION");
        intent.putExtra("cmd", "restart");
        context.sendBroadcast(intent);
    }

    private void restartGateway() {
        // The command is cleared before the restart broadcast so the reconnect does not repeat the
        // upload or command.
        setCommand(null);
        // Send intent to restart gateway

        Intent intent = new Intent();
        intent.setAction("BITSENSOR_GATEWAY_ACTION");
        intent.putExtra("cmd", "restart");
        context.sendBroadcast(intent);
    }

    public boolean runPendingCommand() {
        return runCommand(pendingCommand);
    }

    /**
     * Returns true for any non-null input, even when no task ran because there is no listener or
     * all four tasks are busy.
     */
    public boolean runCommand(String xml) {
        if (xml == null) {
            return false;
        }

        if (bitmapListener != null) {
            AsyncTask task = acquireTask();
            if (task != null)
                task.execute(xml);
        }
        return true;
    }


    /**
     * Posts a connection state to the main thread; state 3 is sent as message 2.
     * @param state connection state
     */
    public synchronized void sendState(int state) {
        // One handler processes all messages in order, so states sent from one thread arrive in
        // the order they were sent.
        Message msg;
        if (state == 3)
            msg = handler.obtainMessage(2);
        else {
            msg = handler.obtainMessage(1);
            msg.arg1 = state;
        }
        handler.sendMessage(msg);
    }

    public interface CompletionCallback {

        void onFinished();
    }

    private void runCommandMode(final ConnectedThread thread, final int cmd) {
        setCommand(null);
        Thread t = new Thread(new Runnable() {
            // Drains stale input, sends the command character followed by 0x20, waits 200 ms, then
            // accepts only the two-byte reply 0x14 0x10. Fewer than two bytes means failure; extra
            // bytes are discarded by the next call's skip.
            private boolean sendAndExpectAck(char expectedCommand) throws IOException, InterruptedException {
                byte[] buf = new byte[2];

                InputStream input = thread.input;
                input.skip(input.available());

                OutputStream os = thread.output;
                os.write(new byte[]{(byte) expectedCommand, 0x20});
                os.flush();

                Thread.sleep(200);

                // 计数值
                int nr = thread.input.available();
                if (nr >= buf.length) {
                    thread.input.read(buf);

                    if (buf[0] == 0x14 && buf[1] == 0x10) {
                        Log.d("enterMode", "ok" + expectedCommand);
                        return true;
                    }
                }
                return false;
            }

            private void sendProgress(String msg, int progress) {
                // Send intent to update UI
                Intent intent = new Intent("ACTION_PROGRESS_DIALOG");
                intent.putExtra("message", msg);
                intent.putExtra("showProgress", 1);
                intent.putExtra("progress", progress);
                intent.putExtra("isBurnFirmware", true);
                context.sendBroadcast(intent);
            }


            @Override
            public void run() {
                sendState(2);

                try {
                    // 重置
                    sendProgress("立刻点击主控上的重启按钮", -1);
                    boolean resetOK = false;
                    // 26 attempts of at least 200 ms each give the user roughly 5 s to press the
                    // restart button.
                    for (int i = 0; i < 26; i++) {
                        if (sendAndExpectAck('0')) {
                            resetOK = true;
                            break;
                        }
                    }

                    if (resetOK) {
                        sendProgress("正在执行命令...", 50);
                        if (sendAndExpectAck('2')) {
                            OutputStream output = thread.output;
                            // The command byte is written raw, with no reply checked until the 'Q'
                            // exchange.
                            output.write((byte) cmd);
                            output.flush();

                            if (sendAndExpectAck('Q')) {
                                // 成功
                                sendProgress("命令执行成功...", 100);
                                // Both paths send 100 and then 101, the same final value that the
                                // upload listener sends.
                                sendProgress("命令执行成功...", 101);

                                return;
                            }
                        }
                    }
                    // 失败

                    sendProgress("命令执行失败...", 100);
                    sendProgress("命令执行失败...", 101);

                } catch (IOException | InterruptedException ignored) {
                    // On an I/O error or interrupt no failure progress is sent, but the finally
                    // block still closes the link and requests a restart.
                    ignored.printStackTrace();
                } finally {
                    thread.close();
                    AppConfig.burnFinished = true;
                    restartGateway();
                }
            }
        });

        t.setDaemon(true);
        t.start();
    }

    public interface BitmapListener {
        void onBitmap(Bitmap bitmap, boolean single);
    }

    public interface RetryPolicy {
        /**
         * currentCount is the number of consecutive end-of-stream reads, starting at 1.
         */
        boolean shouldRetry(int currentCount);
    }
}
