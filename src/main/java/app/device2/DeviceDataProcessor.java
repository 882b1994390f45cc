/*
 * Queues raw device packets and parses them on a daemon thread. enqueueData feeds a bounded queue
 * that runLoop drains into processPacket. processPacket checks the header (bytes 0 and 1 zero,
 * byte 2 address, byte 3 type, byte 4 code), keeps one BitFrameDecoder per "type,addr" key in
 * devicesByKey, and turns each code into state updates or broadcasts. Completed sensor frames are
 * not broadcast directly: they are collected in pendingSensors, and a 20 ms timer flushes them as
 * DU_<addr> broadcasts. devicesByKey is guarded by this object's monitor, and pendingSensors by
 * its own lock.
 */
package app.device2;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import app.util.AppUtils;
import app.util.DialogHelper;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ArrayBlockingQueue;

public class DeviceDataProcessor {
    /**
     * Identifies one sensor of one device; toString gives "deviceIdString,sensorNo", which
     * pendingSensors uses as its map key, so repeated updates for the same sensor collapse into
     * one entry.
     */
    public static class SensorKey {
        public int sensorNo;
        public int deviceAddr;
        public String deviceIdString;

        public SensorKey(int sensorNo, int deviceAddr, String deviceIdString) {
            this.sensorNo = sensorNo;
            this.deviceAddr = deviceAddr;
            this.deviceIdString = deviceIdString;
        }

        @Override
        public int hashCode() {
            return toString().hashCode();
        }


        @Override
        public String toString() {
            return deviceIdString + "," + sensorNo;
        }
    }

    private final Context context;
    private final Thread processorThread;
    private final Timer timer;
    /**
     * Keyed by SensorKey.toString, so it holds at most one entry per device and sensor between two
     * timer flushes.
     */
    private final Map<String, SensorKey> pendingSensors;
    private final Map<String, BitFrameDecoder> devicesByKey = new LinkedHashMap<>();//以业务类型和地址拼出的唯一键,存放设备列表
    private boolean running = false;
    /**
     * Bounded at 1000 packets; when it is full, enqueueData drops the oldest packet rather than
     * blocking the caller.
     */
    private final ArrayBlockingQueue<byte[]> dataQueue = new ArrayBlockingQueue<>(1000);

    public DeviceDataProcessor(Context context) {
        this.context = context;
        pendingSensors = new HashMap<>();//待发送的传感器
        timer = new Timer("UpdatedSensor",true);
        timer.schedule(new TimerTask() {
            // Reused between runs; toArray fills it when the map has at most 10 entries and
            // otherwise returns a larger new array, which then replaces it.
            private SensorKey[]  pendingBuffer= new SensorKey[10];
            private int pendingCount = 0;
            @Override
            public void run() {
                if (context == null) {
                    return;
                }
                synchronized (pendingSensors) {
                    // The count is taken before toArray, so the loop below reads only this flush's
                    // entries and never stale ones left in the reused buffer.
                    pendingCount = pendingSensors.size();
                    if (pendingCount == 0) {
                        return;
                    }
                    pendingBuffer = pendingSensors.values().toArray(pendingBuffer);
                    pendingSensors.clear();
                }
                // Broadcasts are sent after leaving the lock, so addPendingSensor on the processor
                // thread is not blocked while sendBroadcast runs.
                for (int i = 0; i < pendingCount; i++) {
                    SensorKey key = pendingBuffer[i];
                    sendDuBroadcast(context,key.deviceIdString,key.deviceAddr,key.sensorNo);
                }
            }
        },20,20);
        // Started last, after the queue and timer exist, so runLoop never sees a partly built
        // object.
        processorThread = new Thread(() -> runLoop(),"DeviceDataProcessor");
        processorThread.setDaemon(true);
        processorThread.start();
    }

    //读取解码器中编号62的数值并打包
    public static int getDeviceStatus(BitFrameDecoder decoder) {
        if (decoder == null) {
            return 0;
        }
        // A null decoder yields 0, which has no flag bits set, while every packed value has bit 15
        // or bit 31 set.
        return packSensorValue(decoder.getIntValue(62));
    }

    //将原始传感器值打包为带标志位的整数
    public static int packSensorValue(int rawSensorValue) {
        //type表示传感器类型
        int type = ((rawSensorValue >> 12) & 0xf);
        int sensorValue;
        int subIndex;
        // Type 0 uses an 11-bit value with a 1-bit subIndex; every other type uses a 9-bit value
        // with a 3-bit subIndex.
        if (type == 0) {
            subIndex = ((rawSensorValue >> 11) & 1);
            sensorValue = (rawSensorValue & 0x7ff);
        } else {
            subIndex = ((rawSensorValue >> 9) & 7);
            sensorValue = (rawSensorValue & 0x1ff);
        }
        if (subIndex == 0) {
            return (sensorValue | 0x8000);                  //直接返回
        }
        int scale_max;
        int scale_min;
        switch (type) {
            case 1:
                scale_max = 420;
                scale_min = 320;
                break;
            case 2:
                scale_max = 360;
                scale_min = 300;
                break;
            case 3:
                scale_max = 140;
                scale_min = 100;
                break;
            case 4:
                scale_max = 240;
                scale_min = 170;
                break;
            case 5:
                scale_max = 160;
                scale_min = 110;
                break;
            case 0:
            case 6:
            default:
                // Type 0 with subIndex 1, type 6 and types 7 to 15 all land here unscaled.
                return (sensorValue << 16) | 0x80000000;  //不做换算,直接返回
        }

        // The multiplication binds before the shift on the return line, so the high half holds
        // subIndex*sensorValue; with at most 7*511 = 3577 it fits in 16 bits.
        int percent = (int) Math.ceil(100.0f * (sensorValue - scale_min) / (scale_max - scale_min));

        if (percent < 0) {
            // A value below scale_min drops both the value and the percent and reports only the
            // two flags.
            return 0x80008000;
        }
        percent = Math.min(percent, 100);                     //限制在0~100
        return (percent | (subIndex * sensorValue << 16)) | 0x80008000;
    }

    public static byte[] extractPayload(byte[] data, int data_len) {
        // Requires data_len > 4 so that the code byte at index 4 exists; data_len 5 yields an
        // empty, non-null payload.
        if (data == null || data.length < data_len || data_len <= 4) {
            return null;
        }
        //把主Code去掉, 留下数据载荷
        int code = data[4] & 0xff;
        switch (code) {
            case 0xB8://设备名称和ID
            case 0xFF://传感器数据
            case 0xBA://运行结果
            case 0xBB://用户程序
            case 0xBC://显示设置
            case 0xBD://报错
            case 0xBE:
                break;
            default:
                return null;
        }
        // The payload is bytes 5 to data_len-1; the 4-byte header and the code byte are stripped.
        byte[] payload = new byte[data_len - 5];
        System.arraycopy(data, 5, payload, 0, payload.length);
        return payload;
    }

    private void runLoop() {
        running = true;
        // take blocks until a packet arrives; the interrupt sent by stop wakes it and breaks the
        // loop, while clearing running alone only ends it after the next packet.
        while (running) {
            try {
                byte[] data = dataQueue.take();
                processPacket(data,data.length);
            } catch (InterruptedException e) {
                Log.e("DeviceDataProcessor", "退出接收器");
                break;
            }
        }
        running = false;
    }

    private boolean processPacket(byte[] data, int data_len) {
        if (data == null || data.length < data_len || data_len < 4) {
            return false;
        }

        if (((data[0] & 0xff) != 0) || ((data[1] & 0xff) != 0)) {
            return false;//前两字节须为0
        }
        int type = data[3] & 0xff;
        int addr = data[2] & 0xff;
        // The same "type,addr" string is also the deviceIdString in every broadcast sent from
        // here.
        String newDeviceId = type + "," + addr;//以  设备类型+设备编号  作为设备列表的key
        synchronized (this) {
            BitFrameDecoder onG = devicesByKey.get(newDeviceId);
            // 首次收到该设备数据时新建解码器
            if (onG == null) {
                onG = new BitFrameDecoder(type, addr);
                putDevice(newDeviceId, onG);
                // 类型不为242时直接创建设备视图
                if (type != 242) {
                    Intent intent = new Intent();
                    intent.setAction("BITSENSOR_NEW_DEVICE_VIEW");
                    intent.putExtra("deviceIdString", newDeviceId);
                    intent.putExtra("deviceType", type);
                    intent.putExtra("senderName", "com.daltavex.bitmaker");
                    context.sendBroadcast(intent);
                    // Marking the frame saved here stops the 0xB8 branch from announcing the view
                    // a second time.
                    onG.getFrame().setSaved(true);//先认为已经建好视图
                }
            }
            // 这里开始解析数据
            byte[] payload = extractPayload(data,data_len);
            if(payload == null){//无载荷
                // Code 185 (0xB9) is not accepted by extractPayload, so a bare 5-byte 0xB9 packet
                // is reported to DU_<addr> listeners with sensorNo -3.
                if(data_len==5 && (data[4] & 0xff) == 185){
                    sendDuBroadcast(context, newDeviceId, addr, -3);
                }
                return false;
            }
            int code = data[4] & 0xff;
            switch (code) {
                case 0xff://传感器数据
                    // feed returns true only once a whole sensor frame has been assembled; partial
                    // fragments return false below.
                    boolean release = onG.feed(payload);
                    if (release) {
                        // The low 6 bits of the first payload byte pick the sensor, so sensorNo
                        // ranges from 0 to 63.
                        int sensorNo = (payload[0] & 0x3f);
                        // This queues a DU_<addr> broadcast for the next 20 ms tick instead of
                        // sending it now.
                        addPendingSensor(sensorNo,addr,newDeviceId);
                        if (AppUtils.debuggable) {
                            if(payload.length>2){
                                int feedcounter = ((payload[1] << 8) + (payload[2] & 0xff));
                                Log.e("sensor==", newDeviceId + ": "+ feedcounter+": " + sensorNo);
                            }else {
                                Log.e("sensor==", newDeviceId + ": "+ payload[1]+": " + sensorNo);
                            }
                        }
                        return true;
                    }
                    return false;//传感器数据尚未完整
                case 0xBA://运行结果
                    // A result frame without its byte would end this thread (runLoop catches only
                    // interrupts), so it is dropped.
                    if (payload.length < 1) return false;
                    Bundle bundle = new Bundle();
                    int ret = payload[0] & 0xff;
                    bundle.putInt("ret", ret);
                    bundle.putInt("deviceAddr", addr);
                    bundle.putInt("deviceType", type);
                    sendBundleBroadcast(context, "PROGRAM_RESULT_ACTION_STRING", bundle);
                    return true;
                case 0xBB://用户程序
                    Bundle bundle1 = new Bundle();
                    bundle1.putByteArray("code", payload);
                    sendBundleBroadcast(context, "PROGRAM_RECEIVED_ACTION_STRING", bundle1);
                    return true;
                case 0xBC://显示设置
                    if (type == 242) {
                        // For type 242, receiving display settings marks the decoder ready and
                        // stores them on the frame; other types ignore this code and return false.
                        onG.setReady(true);
                        onG.getFrame().setPayload(payload);
                        if (onG.getFrame().isNamed()) {
                            Intent intent = new Intent();
                            intent.setAction("BITSENSOR_NEW_DEVICE_VIEW");
                            intent.putExtra("deviceIdString", newDeviceId);
                            intent.putExtra("deviceType", type);
                            intent.putExtra("senderName", "com.daltavex.bitmaker");
                            context.sendBroadcast(intent);
                            onG.getFrame().setSaved(true);
                        }
                        if (AppUtils.debuggable) {
                            Log.e("processData", "addr: " + addr + ", showSet: " +payload.length);
                        }
                        return true;
                    }
                    return false;
                case 0xBD://报错
                    if (payload.length < 2) return false;
                    // Byte 0 minus byte 1 gives the reported line; for example, bytes 12 and 3
                    // give "第 9 行附近", while a negative difference omits the line.
                    int offset = (payload[0] & 0xff) - (payload[1] & 0xff);
                    String errorInfo;
                    if (offset < 0) {
                        errorInfo = "用户程序执行错误,已停止执行!\n设备: " + onG.getFrame().getLabel() + "\n请检查程序和设备电源电量.";
                    } else {
                        errorInfo = "用户程序执行错误,已停止执行!\n设备: " + onG.getFrame().getLabel() + ", 第 " + offset + " 行附近\n请检查程序和设备电源电量.";
                    }
                    // The error text replaces the decoder's name and is shown as a toast; the
                    // method still returns false.
                    onG.setName(errorInfo);
                    DialogHelper.showToastTextWithLength(errorInfo, 3, 1);
                    return false;
                case 0xB8://设备名称和ID
                    // 0xFFFFFFFF stays as the id when the payload carries no id.
                    long deviceId = 0xFFFFFFFFL;
                    byte[] name = payload;
                    // An id is present when the byte five from the end is 0 and acts as a
                    // separator; for example, 'A','B',0,1,2,3,4 gives name "AB" and id 0x01020304,
                    // read big-endian and kept unsigned in a long.
                    if (payload.length >= 5 && payload[payload.length - 5] == 0) {//有ID,末尾4字节为设备ID
                        long id1 = ((payload[payload.length - 4] << 24) & 0xff000000L) | ((payload[payload.length - 3] << 16) & 0xff0000L);
                        long id2 = ((payload[payload.length - 2] << 8) & 0xff00L) | (payload[payload.length - 1] & 0xffL);
                        deviceId = id1 | id2;
                        onG.getFrame().setDeviceId(deviceId);
                        // A payload of just the separator and the id leaves the name empty.
                        if (payload.length == 5) {
                            name = null;
                        } else {
                            name = new byte[payload.length - 5];
                            System.arraycopy(payload, 0, name, 0, name.length);
                        }
                    }
                    if (type == 242) {
                        // A type 242 view is announced here only if 0xBC already stored display
                        // settings and no announcement has happened yet.
                        if (!onG.getFrame().isSaved() && onG.getFrame().getPayload() != null) {
                            Intent intent = new Intent();
                            intent.setAction("BITSENSOR_NEW_DEVICE_VIEW");
                            intent.putExtra("deviceIdString", newDeviceId);
                            intent.putExtra("deviceType", type);
                            intent.putExtra("senderName", "com.daltavex.bitmaker");
                            context.sendBroadcast(intent);
                            onG.getFrame().setSaved(true);
                        }
                    }
                    String newName;
                    if (name != null) {
                        // Decodes the bytes with the platform default charset.
                        newName = new String(name);
                    } else {
                        newName = "";
                    }
                    onG.getFrame().setLabel(newName);
                    if (AppUtils.debuggable) {
                        Log.e("processData", "addr: " + addr + ", DeviceName: " + newName + ", id: " + deviceId);
                    }
                    // sensorNo -2 tells DU_<addr> listeners that the name or id has changed.
                    sendDuBroadcast(context, newDeviceId, addr, -2);
                    return true;
                case 0xBE:
                    // A 0xBE payload is stored only when it is exactly 15 bytes long; any other
                    // length is ignored.
                    if (payload.length == 15) {
                        onG.setRaw(payload);
                    }
                    return false;
            }
        }
        return false;
    }

    public static void sendBundleBroadcast(Context context, String action, Bundle bundle) {
        Intent intent = new Intent(action);
        intent.putExtras(bundle);
        context.sendBroadcast(intent);
    }

    public static void sendSensorBroadcast(Context context, String deviceIdString, int sersorNo) {
        // Takes the address from the second field of "type,addr"; a string without a comma or with
        // a non-numeric address throws.
        String addr = deviceIdString.split(",")[1];
        int deviceAddr = Integer.parseInt(addr);
        String duFilter = "DU_" + deviceAddr;
        Intent intent = new Intent(duFilter);
        intent.putExtra("deviceAddr", deviceAddr);
        intent.putExtra("sensorNo", sersorNo);
        intent.putExtra("deviceIdString", deviceIdString);
        context.sendBroadcast(intent);
    }

    public static void sendDuBroadcast(Context context, String deviceIdString, int deviceAddr, int sersorNo) {
        String duFilter = "DU_" + deviceAddr;
        Intent intent = new Intent(duFilter);
        intent.putExtra("deviceAddr", deviceAddr);
        intent.putExtra("sensorNo", sersorNo);
        intent.putExtra("deviceIdString", deviceIdString);
        context.sendBroadcast(intent);
    }

    public synchronized void putDevice(String deviceKey, BitFrameDecoder newDevice) {
        devicesByKey.put(deviceKey, newDevice);
    }

    public boolean enqueueData(byte[] data) {
        if(data!=null){
            try {
                // add throws IllegalStateException when the queue is full, instead of blocking or
                // returning false.
                return dataQueue.add(data);//成功时返回true
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
                // Drops the oldest queued packet to make room; the retry can still fail if another
                // producer refills the slot first.
                dataQueue.poll();
                try {
                    return dataQueue.add(data);
                } catch (IllegalStateException ex2) {
                    ex2.printStackTrace();
                }
            }
        }
        // Reached for null data and when the retry also fails.
        Log.e("DeviceDataProcessor", "数据包太多,丢弃");
        return false;
    }

    public synchronized void clearDevices() {
        devicesByKey.clear();
    }
    public synchronized Map<String, BitFrameDecoder> getDevices() {
        // Returns a copy so callers can iterate without holding the lock; the decoders inside are
        // shared, not copied.
        return new LinkedHashMap<>(devicesByKey);
    }
    public synchronized BitFrameDecoder getDevice(String deviceIdString) {
        return  devicesByKey.get(deviceIdString);
    }


    public synchronized void stop() {
        devicesByKey.clear();
        running = false;
        timer.cancel();
        try {
            processorThread.interrupt();
            // Waits at most 500 ms for the processor thread to finish.
            processorThread.join(500);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }



    public void addPendingSensor(int sensorNo,int deviceAddr, String deviceIdString) {
        synchronized (pendingSensors) {
            SensorKey key = new SensorKey(sensorNo,deviceAddr,deviceIdString);
            // A newer entry for the same device and sensor replaces the older one, so each tick
            // sends at most one broadcast per sensor.
            pendingSensors.put(key.toString(), key);
        }
    }

    public synchronized BitFrameDecoder removeDevice(String deviceIdString) {
        // Returns the removed decoder, or null; the next packet from that device creates a new
        // decoder and announces it again.
        return devicesByKey.remove(deviceIdString);
    }
}
