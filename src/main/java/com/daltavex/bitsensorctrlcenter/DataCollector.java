/*
 * Periodically writes sensor readings of the user-chosen devices to log files. A
 * CollectOptionsDialog picks the devices, the interval and the change-only mode, and confirming it
 * starts a java.util.Timer. At each interval the timer task either collects at once, or, when the
 * service is connected, sends refresh messages and collects on a daemon thread 3 s later. While
 * the host stays disconnected, the task waits up to ten minutes and then stops. Icon changes and
 * most messages are posted to a main-thread Handler. setCloudIcon must be called before starting,
 * because cloudIcon is used without a null check.
 */
package com.daltavex.bitsensorctrlcenter;

import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.widget.ImageView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.chart.DataLogger;

import app.device2.BitFrameDecoder;
import app.device2.BitValue;
import app.util.DialogHelper;
import app.util.WakeLockHolder;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

import view.Field2;

public class DataCollector {
    private final UIOperation host;
    private ImageView cloudIcon;
    private final Handler mainHandler;
    private CollectOptionsDialog plan;
    /**
     * Reset to false on each start and set to true at the end of every collectData pass, even a
     * failed one.
     */
    private boolean collectDone = false;
    /**
     * Read on the main thread by collectRunnable, so a blink queued after a stop cannot bring back
     * the collecting icon.
     */
    private boolean collecting = false;
    /**
     * Holds at most one timer; it is null whenever stopCollecting has run.
     */
    private java.util.Timer timer = null;

    public DataCollector(UIOperation host) {
        this.host = host;
        this.mainHandler = new Handler(Looper.getMainLooper());
        // The dialog is built once and reused, and onPlanConfirmed runs when the user confirms it.
        plan = new CollectOptionsDialog(host.getActivity(), this::onPlanConfirmed);
    }

    private void onPlanConfirmed() {
        // An empty device selection starts nothing and leaves any earlier setting of nativeReady
        // unchanged.
        if (plan.getSelectedDeviceIds().size() == 0) {
            host.showMessage("采集未启动,未勾选设备！");
            return;
        }

        // In change-only mode, collectData skips values it has already flagged, except on the
        // first round.
        AppConfig.nativeReady = plan.isCollectOnChange();
        startCollecting();
    }

    private void onStopConfirmed(View view) {
        stopCollecting();
    }

    /**
     * True only on the first pass after a start, so each hidden value is written at least once
     * even in change-only mode.
     */
    private boolean firstRound = true;

    private void showIdleIcon() {
        cloudIcon.setImageResource(R.drawable.cloud_normal);
    }

    private void startCollecting() {
        // The wake lock is held for the whole run and released in stopCollecting.
        WakeLockHolder wlh = host.getActivity().getWakeLockHolder();
        if (wlh != null) {
            wlh.acquire();
        }

        collectDone = false;
        // Cancelling an earlier timer keeps a restart from leaving two tasks writing in parallel.
        if (timer != null) {
            timer.cancel();
            timer.purge();
        }
        DataLogger.updateFileName();

        firstRound = true;
        timer = new Timer("collectDataTimer");
        // Fixed-delay schedule: the first run comes after 30 ms and later runs every interval
        // seconds, so an interval of 30 gives a period of 30000 ms.
        timer.schedule(new TimerTask() {
            // Per-run state: startTime is when the disconnection was first seen, waiting marks the
            // grace period, and finished makes every later run return at once.
            private long startTime = 0;
            private boolean waiting = false;
            private boolean finished = false;

            /**
             * 显示普通的云图标
             */
            private final Runnable idleRunnable = new Runnable() {
                @Override
                public void run() {
                    // 显示普通的云图标
                    cloudIcon.setImageResource(R.drawable.cloud_normal);
                    // 200毫秒后触发 collectRunnable 恢复采集中的云图标
                    mainHandler.postDelayed(collectRunnable, 200);
                }
            };
            /**
             * 采集中的云图标
             */
            private final Runnable collectRunnable = new Runnable() {
                @Override
                public void run() {
                    if (collecting) {
                        cloudIcon.setImageResource(R.drawable.cloud_collect);
                    }
                }
            };

            // Runs a single collection pass over every selected device: it drops devices with no
            // decoder, no label or no sensor items, then writes each matching hidden entry.
            private void collectData() {
                ArrayList<String> selectedAddresses = plan.getSelectedDeviceIds();
                // 闪烁云图标
                mainHandler.post(idleRunnable);

                try {
                    for (String devid : selectedAddresses) {
                        BitFrameDecoder data = host.getDeviceData(devid);
                        // 检查数据有效性
                        if (data == null) continue;

                        // 如果连接了服务器, 只处理收到新数据的设备
                        if (host.getService().isConnected()) {
                            if (!data.isUpdated()) continue;

                            // Clearing the flag stops the same frame from being written again on
                            // the next remote round.
                            data.clearUpdated();
                        }

                        // 获取设备名称
                        String deviceName = data.getFrame().getLabel();
                        if (deviceName == null || deviceName.length() == 0)
                            continue;

                        // The frame index and device id only go into the file name; the kind
                        // chooses the directory and the sensor item table.
                        int deviceType = data.getFrame().getIndex();
                        int addr = data.getFrame().getKind();
                        long time = data.getFrame().getDeviceId();
                        // 生成文件名
                        String fileNamePart = AppConfig.makeFileName(deviceName, deviceType, time);
                        String fileNameBase = AppConfig.getDeviceDir(fileNamePart, addr);

                        SparseArray<Field2> items = host.getSensorItemsByAddr(addr);
                        if (items == null) continue;

                        // 获取原始数据
                        SparseArray<BitValue> values = data.getEntries();
                        // 遍历解码出来的数据
                        for (int i = 0; i < values.size(); i++) {
                            final int key = values.keyAt(i);

                            Field2 item = items.get(key);
                            if (item == null) continue;

                            BitValue valueMeta = values.get(key);
                            if (!item.isHidden()) continue; // 不是隐藏传感器
                            // nativeReady is the change-only setting from the dialog; outside the
                            // first round, entries flagged by an earlier pass are skipped.
                            if (!firstRound && AppConfig.nativeReady && valueMeta.isFlag()) continue; // 非第一轮时, 跳过已经收集过的数据

                            valueMeta.setFlag(true); // 标记数据已经收集
                            String fileName = item.getShortLabel();
                            // An integer value gives one record at base/label+key; for example,
                            // base "d", label "T" and key 3 give "d/T3".
                            Integer num = data.getIntValue(key); // 有整数值, 写一条记录
                            if (num != null) {
                                String filePath = fileNameBase + "/" + fileName + key;
                                DataLogger.writeRecord(DataCollector.this, item, fileName, filePath, item.formatValue(data, num));
                            } else { // 尝试获取数组部分
                                // With no integer value the entry is read as bytes, and an entry
                                // that has neither is skipped.
                                byte[] arr = data.getByteArray(key);
                                if (arr == null) continue;
                                // 每个字节写一条记录
                                for (int idx = 0; idx < arr.length; idx++) {
                                    // One record per byte, numbered from 1, so key 3 with two
                                    // bytes gives "d/T3/1" and "d/T3/2"; & 0xFF formats byte 0xFF
                                    // as 255, not -1.
                                    String filePath = fileNameBase + "/" + fileName + key + "/" + (idx + 1);
                                    DataLogger.writeRecord(DataCollector.this, item, fileName + key + "-" + (idx + 1), filePath, item.formatValue(data, arr[idx] & 0xFF));
                                }
                            }
                        }
                    }
                } finally {
                    // The finally block also runs when a write throws, so the next pass is still
                    // not treated as the first.
                    collectDone = true;
                    firstRound = false;
                }
            }

            private void onNetworkDown() {
                stopCollecting();
                host.showMessage("网络断开，自动停止采集！");
            }

            private void onNetworkError() {
                host.showErrorToast("网络异常，等待恢复10分钟！");
            }

            // Collects 3 s after the refresh messages were sent; any exception, including an
            // interruption, is swallowed.
            private void delayedCollect() {
                try {
                    Thread.sleep(3000);
                    collectData();
                } catch (Exception ignore) {
                }
            }

            @Override
            public void run() {
                if (finished) return;

                // Three cases: connected resets the grace period, a first disconnected run starts
                // it, and later disconnected runs check the ten-minute limit.
                if (host.isConnected()) {
                    waiting = false;
                    if (host.getService().isConnected()) {
                        // 通知服务器收集信息
                        for (String devid : plan.getSelectedDeviceIds()) {
                            BitFrameDecoder decoder = host.getDeviceData(devid);
                            if (decoder != null) {
                                host.sendMessage(SensorMessage.getRefreshMessage(decoder.getFrame().getKind()));
                            }
                        }

                        // 执行数据收集的 action
                        Thread collectThread = new Thread(() -> delayedCollect(), "RemoteCollector");
                        collectThread.setDaemon(true);
                        collectThread.start();
                    } else {
                        try {
                            // Exceptions are swallowed because an uncaught exception in a
                            // TimerTask would end the Timer thread.
                            collectData();
                        } catch (Exception ignore) {
                        }
                    }
                } else if (waiting) { // 已经等待的
                    // The limit is 10 * 60000 = 600000 ms, counted from the first disconnected
                    // run.
                    if (System.currentTimeMillis() - startTime > 10 * 60000) {
                        mainHandler.post(() -> onNetworkDown());
                        // stopCollecting runs later on the main thread, so finished blocks the
                        // runs that come before the timer is cancelled.
                        finished = true;
                    }
                } else {
                    waiting = true;
                    startTime = System.currentTimeMillis();
                    mainHandler.post(() -> onNetworkError());
                }
            }
        }, 30, plan.getInterval() * 1000);

        host.showErrorToast("开始采集数据...");
        cloudIcon.setImageResource(R.drawable.cloud_collect);
        collecting = true;
    }

    public CollectOptionsDialog getPlan() {
        return plan;
    }

    public boolean isCollecting() {
        return collecting;
    }

    public boolean isCollectDone() {
        return collectDone;
    }

    public void setCloudIcon(ImageView cloudIcon) {
        this.cloudIcon = cloudIcon;
    }

    /**
     * When disconnected, any collection is stopped and a warning is shown. Otherwise the button
     * either asks to stop or opens the dialog with a minimum interval of 30 s for remote or 1 s
     * for local.
     */
    public void onCollectClick() {
        if (!host.isConnected()) {
            if (collecting) {
                stopCollecting();
            }

            host.showErrorToast("当前没有连接到服务器, 不能采集数据");
            return;
        }

        if (collecting) {
            DialogHelper.showQueryDialog(host.getActivity(), "确定要停止采集数据吗?", this::onStopConfirmed);
        } else {
            if (host.getService().isConnected()) {
                plan.setMinInterval(30); // 远端监控, 最低时间间隔30s
            } else {
                plan.setMinInterval(1);
            }
            plan.show();
        }
    }

    public void onStopRequested() {
        stopCollecting();
    }

    /**
     * Safe to call repeatedly: the toast appears only when a timer existed, but the wake lock
     * release and the icon reset happen on every call.
     */
    public void stopCollecting() {
        if (timer != null) {
            timer.cancel();
            timer.purge();
            timer = null;
            host.showErrorToast("已停止采集数据");
        }

        WakeLockHolder wlh = host.getActivity().getWakeLockHolder();
        if (wlh != null) {
            wlh.release();
        }

        collecting = false;

        // 显示默认的图标
        mainHandler.postDelayed(() -> showIdleIcon(), 500);
    }
}
