/*
 * Shows one 3D printer's state and sends its stop and Z-axis commands. The constructor registers
 * value fields for the sensor numbers. onInitView binds layout views to those numbers and wires
 * the three buttons. onReceiveData then reacts to each decoded frame: it updates the help URL, the
 * nozzle view visibility, the progress text and the remaining time. The remaining-time value also
 * sets the printing flag. That flag must be updated before the buttons act, because stop works
 * only while printing and the Z buttons only while idle. Each command takes its frame kind from
 * the latest frame given by getData.
 */
package com.daltavex.bitsensorctrlcenter.device.bitprinter3d;

import android.annotation.SuppressLint;
import android.text.Html;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import java.util.Locale;

import app.wifi.WifiScanUtil;

import app.util.DialogHelper;

import app.ui.NumberInputDialog;

import app.device2.BitFrameDecoder;

import view.ChoiceField;
import view.ScaledField;

public class DeviceViewBitPrinter3D extends DeviceView {
    private TextView textViewOnline;        //当前连接状态
    private TextView textViewExtruder1;     //第一个喷头温度
    private TextView textViewExtruder2;     //第二个喷头温度
    private TextView textViewHeatedBed;     //热床温度
    private TextView textViewProgress;      //打印进度
    private TextView textViewZDown;      //Z轴下降按钮
    private TextView textViewZUp;      //Z轴上升按钮
    private TextView textViewStop;          //停止按钮
    private TextView textViewRemainTime;    //剩余时间
    private ViewGroup layoutRemainTime;     //剩余时间的View组
    /**
     * Only onReceiveData writes this, from the remaining-time sensor. It stays false until a
     * remaining-time value of 0 or more arrives.
     */
    private boolean printing = false;       //当前是否打印中

    public DeviceViewBitPrinter3D(String deviceTitle) {
        super(deviceTitle);
        this.sensorChartCount = 3;      //图表曲线的个数

        //定义传感器的值范围
        addSensorItem(new ChoiceField(BitSensorMessageBitPrinter3D.SENSOR_NO_ONLINE, "", new String[]{getContext().getString(R.string.disconnected), getContext().getString(R.string.connected)}));
        addSensorItem(new ScaledField(BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER1_TEMP, "", "", 10.0).show());
        addSensorItem(new ScaledField(BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER2_TEMP, "", "", 10.0).show());
        addSensorItem(new ScaledField(BitSensorMessageBitPrinter3D.SENSOR_NO_HEATEDBED_TEMP, "", "", 10.0).show());
        // Unlike the three temperature fields, the progress and Z fields are added without show().
        addSensorItem(new ScaledField(BitSensorMessageBitPrinter3D.SENSOR_NO_PROGRESS, "", "%", 10.0));
        addSensorItem(new ScaledField(BitSensorMessageBitPrinter3D.SENSOR_NO_Z, "", "mm", 10.0));
    }

    @Override
    protected String getDefaultDeviceName() {
        return BitSensorMessageBitPrinter3D.DEFAULT_DEVICE_NAME;
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.device_bitprinter3d;
    }

    @Override
    public int getDeviceType() {
        return BitSensorMessageBitPrinter3D.DEVICE_TYPE;
    }

    /**
     * 这个方法当其子类创建了View后被执行，目的是让其子类可以初始化自己的子View
     */
    @Override
    protected void onInitView(View view) {

        textViewOnline = view.findViewById(R.id.textViewOnline);
        textViewExtruder1 = view.findViewById(R.id.textViewExtruder1);
        textViewExtruder2 = view.findViewById(R.id.textViewExtruder2);
        textViewHeatedBed = view.findViewById(R.id.textViewHeatedBed);
        textViewProgress = view.findViewById(R.id.textViewProgress);
        textViewRemainTime = view.findViewById(R.id.textViewRemainTime);
        textViewStop = view.findViewById(R.id.textViewStop);

        textViewZUp = view.findViewById(R.id.textViewZUp);
        textViewZDown = view.findViewById(R.id.textViewZDown);
        // This is a local, not a field, because the Z height view is only reached through
        // sensorViews.
        TextView textViewZ = view.findViewById(R.id.textViewZ);

        layoutRemainTime = view.findViewById(R.id.layoutRemainTime);

        // Six sensor numbers are bound to views here. Remaining time and IP get no binding, so
        // onReceiveData handles them itself.
        sensorViews.append(BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER1_TEMP, textViewExtruder1);
        sensorViews.append(BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER2_TEMP, textViewExtruder2);
        sensorViews.append(BitSensorMessageBitPrinter3D.SENSOR_NO_HEATEDBED_TEMP, textViewHeatedBed);
        sensorViews.append(BitSensorMessageBitPrinter3D.SENSOR_NO_PROGRESS, textViewProgress);
        sensorViews.append(BitSensorMessageBitPrinter3D.SENSOR_NO_ONLINE, textViewOnline);
        sensorViews.append(BitSensorMessageBitPrinter3D.SENSOR_NO_Z, textViewZ);

        //点击“停止”的处理
        textViewStop.setOnClickListener(view1 -> {
            // Stopping is refused unless the last remaining-time value marked the printer as
            // printing.
            if (!printing) {
                DialogHelper.showToastTextWithDuration("必须在打印的时候才能停止!", 3);
                return;
            }

            //输入确认码后才发送停止命令
            new NumberInputDialog(uiOperation.getActivity(),
                    "", 0, 123456,
                    0, 1, input -> {
                // The callback goes on only when the entered number equals 123456. Any other value
                // shows an error and sends nothing.
                if (input != 123456) {
                    DialogHelper.showTextMessage(uiOperation.getActivity(), "输入的值不对!");
                    return;
                }
                // With no frame to take the kind from, no command can be addressed, so the user is
                // asked to retry.
                BitFrameDecoder frameDecoder = getData();
                if (frameDecoder == null) {
                    DialogHelper.showTextMessage(uiOperation.getActivity(), "命令发送失败, 请稍后再试!");
                    return;
                }
                // The stop command carries the current frame kind, CONTROLLED_NO_STOP and the
                // value 1.
                uiOperation.sendMessage(BitSensorMessageBitPrinter3D.getControlMessage(frameDecoder.getFrame().getKind(), BitSensorMessageBitPrinter3D.CONTROLLED_NO_STOP, 1));
            }).show(true, false, false);
        });

        //点击“Z下降”的处理
        textViewZDown.setOnClickListener(view1 -> {
            // Z moves are blocked while printing, which is the mirror of the stop button's check.
            if (printing) {
                DialogHelper.showToastTextWithDuration("正在打印, 无法控制Z轴移动", 3);
                return;
            }

            BitFrameDecoder frameDecoder = getData();
            if (frameDecoder == null) {
                DialogHelper.showTextMessage(uiOperation.getActivity(), "命令发送失败, 请稍后再试!");
                return;
            }
            // Down sends -1 on CONTROLLED_NO_Z, and the Z-up handler sends +1.
            uiOperation.sendMessage(BitSensorMessageBitPrinter3D.getControlMessage(frameDecoder.getFrame().getKind(), BitSensorMessageBitPrinter3D.CONTROLLED_NO_Z, -1));
            // A refresh 3000 ms later is scheduled only when the current task's mode is 1. In any
            // other mode the new height waits for the next frame.
            if (uiOperation.getCurrentTask().getMode() == 1) {
                //3秒钟后刷新数据
                scheduleRefreshDevice(3000);
            }
        });

        //点击“Z上升”的处理
        textViewZUp.setOnClickListener(view1 -> {
            if (printing) {
                DialogHelper.showToastTextWithDuration("正在打印, 无法控制Z轴移动", 3);
                return;
            }

            BitFrameDecoder frameDecoder = getData();
            if (frameDecoder == null) {
                DialogHelper.showTextMessage(uiOperation.getActivity(), "命令发送失败, 请稍后再试!");
                return;
            }
            uiOperation.sendMessage(BitSensorMessageBitPrinter3D.getControlMessage(frameDecoder.getFrame().getKind(), BitSensorMessageBitPrinter3D.CONTROLLED_NO_Z, 1));
            if (uiOperation.getCurrentTask().getMode() == 1) {
                //3秒钟后刷新数据
                scheduleRefreshDevice(3000);
            }
        });
    }

    @SuppressLint("SetTextI18n")
    @Override
    protected boolean onReceiveData(int sensorNo) {
        // If the base class rejects the data, nothing below runs and false is passed back to the
        // caller.
        if (!super.onReceiveData(sensorNo)) return false;

        BitFrameDecoder frameDecoder = getData();

        // Each block runs when sensorNo is -1 or equals its own sensor number. Passing -1
        // refreshes every section from one frame.
        if (sensorNo == -1 || sensorNo == BitSensorMessageBitPrinter3D.SENSOR_NO_IP) {
            Integer ip = frameDecoder.getIntValue(BitSensorMessageBitPrinter3D.SENSOR_NO_IP);
            // The IP value is used as the last octet. One of two prefixes is picked by whether the
            // gateway address starts with the first one, then a port and path are appended. For
            // example, 25 becomes the fourth octet.
            if (ip != null && ip > 0) {
                //只有IP不为空, 且值大于0才有效
                String hint = WifiScanUtil.getGatewayAddress(uiOperation.getContext());
                if (hint != null && hint.startsWith("10.10.10.")) {
                    hint = "http://10.10.10.";
                } else {
                    hint = "http://10.10.100.";
                }
                hint = hint + ip + ":3344/#/dashboard";
                //如果收到了IP地址, 那么配置帮助
                setHelpUrl(hint);
            } else {
                // A missing, zero or negative IP clears the help URL.
                setHelpUrl(null);
            }
        }

        if (sensorNo == -1 || sensorNo == BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER1_TEMP) {
            //第一个喷头的温度
            Integer extruder1 = frameDecoder.getIntValue(BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER1_TEMP);

            // The view is hidden when the value is null or at most 0. Visibility changes only when
            // the state actually flips, so repeated frames with the same value do nothing.
            if (extruder1 != null && extruder1 > 0) {
                if (textViewExtruder1.getVisibility() == View.GONE) {
                    textViewExtruder1.setVisibility(View.VISIBLE);
                    sensorItems.get(0).show(); //先显示一下
                }
            } else if (textViewExtruder1.getVisibility() == View.VISIBLE) {
                textViewExtruder1.setVisibility(View.GONE);
                sensorItems.get(0).hide();
            }
        }

        if (sensorNo == -1 || sensorNo == BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER2_TEMP) {
            //第二个喷头的温度
            Integer extruder2 = frameDecoder.getIntValue(BitSensorMessageBitPrinter3D.SENSOR_NO_EXTRUTER2_TEMP);

            if (extruder2 != null && extruder2 > 0) {
                if (textViewExtruder2.getVisibility() == View.GONE) {
                    textViewExtruder2.setVisibility(View.VISIBLE);
                    sensorItems.get(1).show(); //先显示一下
                }
            } else if (textViewExtruder2.getVisibility() == View.VISIBLE) {
                textViewExtruder2.setVisibility(View.GONE);
                sensorItems.get(1).hide();
            }
        }

        if (sensorNo == -1 || sensorNo == BitSensorMessageBitPrinter3D.SENSOR_NO_PROGRESS) {
            Integer progress = frameDecoder.getIntValue(BitSensorMessageBitPrinter3D.SENSOR_NO_PROGRESS);

            // Only a null or negative progress clears the text here. A valid value is left to the
            // view bound in sensorViews.
            if (progress == null || progress < 0) {
                textViewProgress.setText(Html.fromHtml(""));
            }
        }

        if (sensorNo == -1 || sensorNo == BitSensorMessageBitPrinter3D.SENSOR_NO_REMAIN_TIME) {
            Integer remainTime = frameDecoder.getIntValue(BitSensorMessageBitPrinter3D.SENSOR_NO_REMAIN_TIME);

            // A null or negative remaining time means not printing. It hides the remaining-time
            // row and lets the Z buttons work again.
            if (remainTime == null || remainTime < 0) {
                if (layoutRemainTime.getVisibility() == View.VISIBLE)
                    layoutRemainTime.setVisibility(View.GONE);
                printing = false;
            } else {
                if (layoutRemainTime.getVisibility() == View.GONE)
                    layoutRemainTime.setVisibility(View.VISIBLE);
                printing = true;

                // The raw value counts ten-second steps. For example, 745 gives 745/6 = 124
                // minutes, which is 2 h 4 min, and (745 % 6) * 10 = 10 s plus a random 0–9 added
                // to the units digit.
                int minuteSeconds = remainTime / 6;
                int hours = minuteSeconds / 60;
                int minutes = minuteSeconds % 60;
                int seconds = (remainTime % 6) * 10 + (int) (Math.random() * 10);
                textViewRemainTime.setText(Html.fromHtml(String.format(Locale.getDefault(), "", hours, minutes, seconds)));
            }
        }

        // Any update that passed the base check returns true, whichever sections ran.
        return true;
    }

}
