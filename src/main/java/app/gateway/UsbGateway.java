/*
 * Runs the device connection over a USB serial adapter driven by UsbDriver. A connect thread waits
 * until the adapter is present and permitted, configures it, builds two piped stream pairs and
 * starts a session with UsbPipeThreads. In that session one daemon thread copies bytes read from
 * USB into the pipe the session reads. A second daemon thread takes what the session writes and
 * sends it to USB in chunks of at most 13 bytes. Cancelling closes the driver and the pipes. One
 * instance is kept per data sink.
 */
package app.gateway;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.Looper;
import android.util.Pair;

import app.device2.DeviceConnector;
import app.device2.DeviceDataProcessor;
import app.usb.UsbDriver;

import com.daltavex.bitcore.sensormessage.MessageQueueSender;
import com.daltavex.bitcore.sensormessage.SensorMessage;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

public class UsbGateway extends DeviceConnector {
    private static UsbGateway instance = null;
    private final UsbDriver usbDriver;
    /**
     * Used by onReady to run the found-device broadcast on the main thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public UsbGateway(Context context, DeviceDataProcessor dataSink) {
        super(context, dataSink, false);
        setNetworkInfo("USB模式");
        UsbManager manager = (UsbManager) context.getSystemService(Context.USB_SERVICE);
        // The driver is created once per instance with the given USB permission action string, so
        // each new instance from getInstance has its own driver.
        usbDriver = new UsbDriver(manager, context, "cn.wch.CH9326UARTDemoDriver.USB_PERMISSION");
    }

    /**
     * Synchronized, so one instance is kept at a time. A call with another dataSink builds a new one
     * from its context and dataSink; with the same dataSink the context is ignored.
     */
    public static synchronized UsbGateway getInstance(Context context, DeviceDataProcessor dataSink) {
        if (instance == null || instance.getDataSink() != dataSink) {
            instance = new UsbGateway(context, dataSink);
        }
        return instance;
    }

    private void broadcastDeviceFound() {
        // The device is announced only when the driver is ready and a device is attached.
        // Otherwise nothing is sent.
        if (usbDriver.isReady() && usbDriver.getDevice() != null) {
            Intent intent = new Intent();
            intent.setAction("DEVICE_GATEWAY_FINDER_ACTION");
            intent.putExtra("mode", 1);
            intent.putExtra("name", "USB设备");
            intent.putExtra("addr", "usb");
            getContext().sendBroadcast(intent);
        }
    }

    @Override
    public boolean isSupported() {
        return usbDriver.isReady();
    }

    @Override
    public void onSensorMessage(MessageQueueSender messageQueue) {
        // Each sensor message tick enqueues the same fixed two-byte message, with its shoot sound
        // turned off.
        messageQueue.enqueue(new SensorMessage(0, new byte[]{(byte) 0xFF, (byte) 0xFF}).setShootSound(false));
    }

    @Override
    public void onReady() {
        mainHandler.post(this::broadcastDeviceFound);
    }

    @Override
    public void sendState(int connState) {
        super.sendState(connState);
    }

    @Override
    protected ConnectThread createConnectThread() {
        // With no selected device there is nothing to connect to, so no thread is made.
        if (getCurrentDevice() == null) {
            return null;
        }
        return new UsbConnectThread();
    }

    @Override
    public int getDeviceMode() {
        return 3;
    }

    /**
     * No commands are supported, so every command, including null, reports failure.
     */
    @Override
    public boolean runCommand(String command) {
        return false;
    }

    @Override
    public void onAttach(Activity activity) {
    }

    @Override
    public void onBeforeConnect() {
    }

    public class UsbConnectThread extends ConnectThread {
        private volatile boolean running = true;
        private Pair<PipedInputStream, PipedOutputStream> outPipe;
        private Pair<PipedInputStream, PipedOutputStream> inPipe;

        public UsbConnectThread() {
            super();
            setName("UsbHidConnectThread");
        }

        /**
         * Closes the writer that feeds the session's input and the reader that drains the
         * session's output. Each close has its own try, so a failure in one still lets the other
         * run.
         */
        private void closePipes() {
            try {
                if (outPipe != null) {
                    outPipe.second.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            try {
                if (inPipe != null) {
                    inPipe.first.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        @Override
        public void cancel() {
            running = false;
            if (usbDriver.isReady()) {
                usbDriver.close();
            }
            closePipes();
            // State 0 is sent on cancel unless the connection state is 2, in which case that state
            // is kept.
            if (UsbGateway.this.getConnState() != 2) {
                UsbGateway.this.sendState(0);
            }
        }

        @Override
        public void run() {
            if (!usbDriver.isReady()) {
                UsbGateway.this.sendState(4);
                running = false;
                return;
            }
            // Each pass reports state 1 and waits 500 ms. It retries while no device is attached,
            // and reports state 4 and retries while permission is missing. The loop ends once a
            // session starts or the device selection is cleared.
            while (running) {
                if (UsbGateway.this.getCurrentDevice() == null) {
                    return;
                }
                UsbGateway.this.sendState(1);
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (usbDriver.getDevice() == null) {
                    continue;
                }
                if (!usbDriver.hasPermission()) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    UsbGateway.this.sendState(4);
                    continue;
                }
                // The configure values are passed to the driver as they are. A cancel that arrives
                // during configuration stops the thread before any pipes are made.
                usbDriver.configure(10, 4, 1, 4);
                if (!running) {
                    return;
                }
                try {
                    PipedInputStream outInputStream = new PipedInputStream();
                    PipedOutputStream outWriteStream = new PipedOutputStream(outInputStream);
                    outPipe = new Pair<>(outInputStream, outWriteStream);
                    PipedInputStream inReadStream = new PipedInputStream();
                    PipedOutputStream inWriteStream = new PipedOutputStream(inReadStream);
                    inPipe = new Pair<>(inReadStream, inWriteStream);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    running = false;
                    UsbGateway.this.sendState(4);
                    closePipes();
                    return;
                }
                // outPipe carries data from USB into the session, and inPipe carries data from the
                // session to USB. UsbPipeThreads takes them in that order.
                UsbGateway.this.beginSession(new UsbPipeThreads(outPipe, inPipe));
                return;
            }
        }
    }

    public class UsbPipeThreads extends ConnectedThread {
        private Thread readThread = null;
        private Thread writeThread = null;
        private volatile boolean running2 = true;

        public UsbPipeThreads(final Pair<PipedInputStream, PipedOutputStream> readPipe, final Pair<PipedInputStream, PipedOutputStream> writePipe) {
            // The session reads from readPipe's input end and writes into writePipe's output end.
            // The two threads below connect the other ends to the driver.
            super(readPipe.first, writePipe.second, null);

            writeThread = new Thread(new Runnable() {
                final byte[] buffer = new byte[13];

                @Override
                public void run() {
                    try {
                        Thread.sleep(500);
                        // After an initial 500 ms delay, each pass sends at most 13 pending bytes.
                        // For example, 30 pending bytes go out as 13, 13 and 4 over three passes.
                        // The 1 ms sleep keeps the polling from spinning.
                        while (running2) {
                            int n = writePipe.first.available();
                            if (n > 0) {
                                if (n > buffer.length) {
                                    n = buffer.length;
                                }
                                n = writePipe.first.read(buffer, 0, n);
                                usbDriver.writeData(buffer, n);
                            }

                            Thread.sleep(1);
                        }

                    } catch (IOException | InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            });
            writeThread.setName("usbWriteThread");
            writeThread.setDaemon(true);
            writeThread.start();

            readThread = new Thread(new Runnable() {
                final byte[] buffer = new byte[64];
                int count;

                @Override
                public void run() {
                    while (running2) {
                        // Up to 64 bytes per read are pushed into the session's input pipe and
                        // flushed, so the session's reader is woken promptly.
                        count = usbDriver.readData(buffer, buffer.length);
                        if (count > 0) {
                            try {
                                readPipe.second.write(buffer, 0, count);
                                readPipe.second.flush();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            });
            readThread.setName("usbRecvThread");
            readThread.setDaemon(true);
            readThread.start();
        }

        @Override
        public void close() {
            // Clearing the flag ends both loops at their next check. The interrupt wakes the write
            // thread from its sleep, and being daemons the threads cannot keep the process alive.
            running2 = false;

            try {
                if (writeThread != null) {
                    writeThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            try {
                if (readThread != null) {
                    readThread.interrupt();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            super.close();
        }
    }
}
