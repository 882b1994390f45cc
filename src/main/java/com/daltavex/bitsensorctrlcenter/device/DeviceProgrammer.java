/*
 * Sends a code image to a device in 128-byte packets through the service's message queue, all on
 * the main thread, and then waits for a result broadcast. startProgram sets the shared state and
 * posts sendRunnable, which queues one packet, pushes a 5 s timeout back, and posts itself again
 * after 100 ms until every packet is queued, then calls onSuccess on the listeners. Either the
 * result broadcast or the timeout clears waiting, and whichever runs first is the only one that
 * reports. Listeners that say they are finished are dropped after each report. The constructor
 * registers the receiver, and unregister releases it.
 */
package com.daltavex.bitsensorctrlcenter.device;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitsensorctrlcenter.device.custom.BitSensorMessageCustom;

import java.util.ArrayList;

import app.device2.DeviceConnector;
import app.util.DialogHelper;

/**
 * 写入固件或自定义代码
 */
public class DeviceProgrammer {

    private final LocalService service;//服务管理器
    private final Activity activity;//程序界面
    private final Handler handler;
    private final ArrayList<ProgramListener> listeners = new ArrayList<>();//固件保存后的结果侦听器
    private boolean sending = false;
    private boolean waiting = false;//是否正在等待设备的回复
    private int deviceType = -1;//单片机型号
    private int packetIndex = -1;//固件分包发送的当前序号
    private int packetCount = 0;//固件总分包数
    private byte[] data;//固件内容
    private final Runnable timeoutRunnable = this::onTimeout;

    Runnable sendRunnable = new Runnable() {
        @Override
        public void run() {
            // -1 means startProgram has not set a type yet; nothing is sent and no timeout is
            // re-armed.
            if (deviceType == -1) {//设备类型不应该是-1
                return;
            }

            SensorMessage sensorMessage = BitSensorMessageCustom.getCodePackageMessage(deviceType, data, packetIndex, packetCount);
            // A null package aborts the whole run; waiting stays true, so the pending timeout
            // still fires later.
            if (sensorMessage == null) {//数据包出错
                notifyDone(false);
                return;
            }

            // The sound is kept only for packet -1 while sending is false, so in a run that starts
            // at 0 every packet is silent.
            if (packetIndex >= 0 || sending) {
                sensorMessage.setShootSound(false);//只有第1个包允许提示音，其它的不要提示音
            }

            service.enqueueSensorMessage(sensorMessage);
            handler.removeCallbacks(timeoutRunnable);
            // Each queued packet moves the timeout to 5 s after that send.
            handler.postDelayed(timeoutRunnable, 5000);

            // With 300 bytes, packetCount is 3: a public run sends indices -1, 0, 1 and 2 (four
            // messages) and a private run sends 0, 1 and 2.
            packetIndex = packetIndex + 1;//下一个数据
            if (packetIndex < packetCount) {//发送下一个
                handler.postDelayed(sendRunnable, 100);
            } else {
                // The pending 5 s onTimeout stays, so an unanswered program is reported.
                handler.removeCallbacks(sendRunnable);//清空延时队列
                // onSuccess only means every packet was queued; whether the device stored the code
                // arrives later, through the broadcast or the timeout.
                notifyDone(true);
                data = null;
            }
        }
    };

    private void onTimeout() {
        // Does nothing once the result broadcast has already cleared waiting.
        if (waiting) {
            waiting = false;
            DeviceConnector deviceConnector = service.getConnection();
            if (deviceConnector != null && deviceConnector.isAutoReconnect() && deviceConnector.isConnected()) {
                for (ProgramListener listener : listeners) {
                    // With a connected, auto-reconnecting link the timeout is reported to
                    // listeners as a success instead of showing a toast.
                    listener.onResult(true, deviceType, 0xf2);
                }
            } else {
                DialogHelper.showToastText("保存到设备超时, 请重试🙁");
            }

            //移除已结束的侦听器
            for (int i = listeners.size() - 1; i >= 0; i--) {
                if (listeners.get(i).isFinished()) {
                    listeners.remove(i);
                }
            }
        }
    }

    public boolean getWaiting() {
        return waiting;
    }

    public void setWaiting(boolean waiting) {
        this.waiting = waiting;
    }

    public boolean getSending() {
        return sending;
    }

    public void setSending(boolean sending) {
        this.sending = sending;
    }

    /**
     * 通知侦听器分包发送的结果
     */
    private void notifyDone(boolean isSuccess) {
        if (isSuccess) {
            for (ProgramListener listener : listeners) {
                listener.onSuccess();
            }
        } else {
            for (ProgramListener listener : listeners) {
                listener.onFailure();
            }
        }
    }

    public DeviceProgrammer(LocalService service, Activity activity) {
        this.service = service;
        this.activity = activity;

        // The main looper serialises packets, timeouts and the receiver (which runs on the main
        // thread by default), so the fields are shared without locking.
        handler = new Handler(Looper.getMainLooper());

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("PROGRAM_RESULT_ACTION_STRING");
        // From Android 13 a dynamic receiver must declare its export flag, and
        // RECEIVER_NOT_EXPORTED takes broadcasts only from this app.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.TIRAMISU)
            activity.registerReceiver(resultReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);
        else
            activity.registerReceiver(resultReceiver, intentFilter);
    }

    /**
     * 取消广播侦听
     */
    public void unregister() {
        try {
            // unregisterReceiver throws IllegalArgumentException for a receiver that is not
            // registered, for example on a second call.
            activity.unregisterReceiver(resultReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 添加固件写入结果的侦听
     */
    public void addListener(ProgramListener listener) {
        listeners.add(listener);
    }

    /**
     * 删除固件写入结果的侦听
     */
    public void removeListener(ProgramListener listener) {
        listeners.remove(listener);
    }

    /**
     * 删除所有固件写入结果的侦听
     */
    public void clearListeners() {
        listeners.clear();
    }

    /**
     * 分包写入代码，每包128字节
     *
     * @param codeData   代码
     * @param deviceType 设备类型
     * @param isPublic   true时分包序号从-1开始，否则从0开始
     */
    public void startProgram(byte[] codeData, int deviceType, boolean isPublic) {
        this.deviceType = deviceType;
        data = codeData;
        // codeData must not be null, because its length is read just below.
        packetIndex = isPublic ? -1 : 0;

        packetCount = codeData.length / 128;
        // Ceiling division: 300 bytes is 2 full packets plus a remainder of 44, so 3 packets.
        if (codeData.length % 128 != 0) packetCount++;

        waiting = true;
        // The first packet goes out on a later main-loop pass, not inside this call.
        handler.post(sendRunnable);

        // Runs 5 s after the start or after the last packet sent, replacing any earlier timeout.
        handler.removeCallbacks(timeoutRunnable);
        handler.postDelayed(timeoutRunnable, 5000);
    }

    /**
     * 固件写入结果的侦听器
     */
    public interface ProgramListener {

        /**
         * 固件写入结果
         *
         * @param success    是否成功
         * @param deviceAddr 设备地址
         * @param deviceType 设备类型
         */
        void onResult(boolean success, int deviceAddr, int deviceType);

        /**
         * 分包发送完毕时回调
         */
        void onSuccess();

        /**
         * 数据包出错时回调
         */
        void onFailure();

        /**
         * 侦听器是否已结束
         */
        boolean isFinished();
    }

    private final BroadcastReceiver resultReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (action == null) {
                return;
            }

            if (action.equals("PROGRAM_RESULT_ACTION_STRING")) {//固件写入结果
                int deviceAddr = intent.getIntExtra("deviceAddr", -1);
                int deviceType = intent.getIntExtra("deviceType", -1);
                // A result that arrives after the timeout has already cleared waiting is ignored.
                if (!getWaiting()) return;
                setWaiting(false);

                int resultCode = intent.getIntExtra("ret", -1);
                DialogHelper.cancelToast();//烧写结果来了，就关闭等待窗口
                // Only ret 0 counts as success; any other code, or a missing extra read as -1, is
                // a failure.
                boolean isSuccess0 = resultCode == 0;
                //通知外部代码，单片机烧录结果
                for (ProgramListener listener : listeners) {
                    listener.onResult(isSuccess0, deviceAddr, deviceType);
                }

                //移除已结束的侦听器
                for (int i = listeners.size() - 1; i >= 0; i--) {
                    if (listeners.get(i).isFinished()) {
                        listeners.remove(i);
                    }
                }

            }

        }
    };

}
