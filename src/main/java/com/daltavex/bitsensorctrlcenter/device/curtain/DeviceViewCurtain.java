/*
 * Shows the smart curtain device (type 9) with five sensor items, and turns taps, drags and voice
 * commands into control messages addressed to the kind of the latest received frame. Incoming data
 * goes through onReceiveData, which first adopts any reported max light so that the current-light
 * bar and the target-light drag bar are clamped to it. Both bars are offset by one, so progress 0
 * means light 1. updateSensorView then swaps the auto-control buttons. Numeric settings share one
 * click listener that reads a ChannelRange from the tapped view's tag, opens a number dialog and
 * sends the result through applySetting. The senders in this class check getData and skip sending
 * while no frame has arrived.
 */
package com.daltavex.bitsensorctrlcenter.device.curtain;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.ChannelRange;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import app.device2.BitFrameDecoder;
import app.ui.NumberInputDialog;
import app.util.DialogHelper;

import speech2.AsrResultDispatcher;
import speech2.VoiceController;

import java.util.ArrayList;

import view.ChoiceField;
import view.TextField;

/**
 * 智能窗帘设备视图
 */

public class DeviceViewCurtain extends DeviceView {

    private ImageView imageViewSetMaxLight;     //按钮-设置最大光照
    private ImageView imageViewSetTargetLight;  //按钮-设置目标光照值
    private SeekBar seekBarTargetLight;     //目标光照值调节条
    private ProgressBar progressBarCurLight;    //当前光照值显示进度条
    private TextView textViewTargetLight;       //目标光照值
    private TextView textViewCurLight;          //当前光照值
    private TextView textViewCmdStatus;         //手动调节的窗帘状态
    private TextView textViewAutoCtrl;          //自动调节开关
    private Button buttonAutoCtrlOn;            //按钮-启动自动调节
    private Button buttonAutoCtrlOff;           //按钮-关闭自动调节
    private TextView textViewMaxAdjustTime;     //窗帘最大调节时间
    private SharedPreferences sharedPreferences;    //预设值

    /**
     * Stays 15000 until the device reports a max light or the user sets one. The bars use maxLight
     * - 1 as their maximum because progress is one less than the light value.
     */
    private int maxLight = 15000;   //最大光照值

    public DeviceViewCurtain(String deviceName) {
        super(deviceName);
        sensorChartCount = 1;

        setHelpUrl("https://docs.device-maker.example/manual/curtain");

        //传感器项目创建
        addSensorItem(new TextField(0, "当前光照值", "lux").show());
        // Items 0 to 4 line up with the SENSOR_NO_ constants 0 to 4. The max light reading (5) has
        // no item and is handled only in onReceiveData.
        addSensorItem(new TextField(1, "目标光照值", "lux"));
        addSensorItem(new ChoiceField(2, "自动调整", new String[]{"关", "开"}));
        addSensorItem(new TextField(3, "最大调整时间", "s"));
        addSensorItem(new ChoiceField(4, "上次指令", new String[]{"停止", "打开", "关闭"}));

        sharedPreferences = uiOperation.getContext().getSharedPreferences("curtain_presets", Context.MODE_PRIVATE);
    }

    //region 设备视图初始化
    @Override
    protected int getViewResourceId() {
        return R.layout.device_curtain;
    }

    @Override
    protected void onInitView(View view) {
        //注册功能控件
        textViewCurLight = (TextView) view.findViewById(R.id.textViewCurLight);
        textViewTargetLight = (TextView) view.findViewById(R.id.textViewTargetLight);
        textViewAutoCtrl = (TextView) view.findViewById(R.id.textViewAutoCtrl);
        textViewMaxAdjustTime = (TextView) view.findViewById(R.id.textViewMaxAdjustTime);
        textViewCmdStatus = (TextView) view.findViewById(R.id.textViewCmdStatus);

        imageViewSetMaxLight = (ImageView) view.findViewById(R.id.imageViewSetMaxLight);
        Button buttonGoUp = (Button) view.findViewById(R.id.buttonGoUp);
        Button buttonGoDown = (Button) view.findViewById(R.id.buttonGoDown);
        Button buttonStop = (Button) view.findViewById(R.id.buttonStop);
        buttonAutoCtrlOn = (Button) view.findViewById(R.id.buttonAutoCtrlOn);
        buttonAutoCtrlOff = (Button) view.findViewById(R.id.buttonAutoCtrlOff);
        imageViewSetTargetLight = (ImageView) view.findViewById(R.id.imageViewSetTargetLight);
        ImageView imageViewSetValue = (ImageView) view.findViewById(R.id.imageViewSetValue);
        seekBarTargetLight = (SeekBar) view.findViewById(R.id.seekBarTargetLight);
        progressBarCurLight = (ProgressBar) view.findViewById(R.id.progressBarCurLight);
        // Until a max light arrives, both bars span 0 to 14999, which is light 1 to 15000.
        progressBarCurLight.setMax(maxLight - 1);
        seekBarTargetLight.setMax(maxLight - 1);

        //目标光照值变化, 设置目标光照值调节拖动条
        seekBarTargetLight.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Progress p is sent as p + 1: a drag to 0 asks for 1 lux and a drag to 14999 asks
                // for 15000. Only the end of a drag sends, so intermediate positions are not
                // transmitted.
                BitFrameDecoder data = getData();
                if (data == null) {
                    return;
                }
                //发送目标光照值
                SensorMessage msg = SensorMessage.getControlMessage(
                        data.getFrame().getKind(),
                        BitSensorMessageCurtain.CONTROLLED_NO_TARGET_LIGHT,
                        seekBar.getProgress() + 1);

                uiOperation.sendMessage(msg);
            }
        });

        //设置目标光照和最大光照的按钮点击事件
        imageViewSetTargetLight.setOnClickListener(imageViewSetOnclickListener);
        // These two buttons get their ChannelRange tags only when onReceiveData runs. If either is
        // tapped earlier, the listener finds no tag and shows the incomplete-data message.
        imageViewSetMaxLight.setOnClickListener(imageViewSetOnclickListener);

        //点击设置窗帘最大调节时间
        imageViewSetValue.setTag(new ChannelRange(10, 100, 3, sensorItems.get(3).getShortLabel(), null));
        imageViewSetValue.setOnClickListener(imageViewSetOnclickListener);

        //窗帘下移命令
        buttonGoDown.setOnClickListener(view1 -> doCommand(2));

        //窗帘上移命令
        buttonGoUp.setOnClickListener(view12 -> doCommand(1));

        //窗帘停止命令
        buttonStop.setOnClickListener(view13 -> doCommand(0));

        //启动自动调节命令
        buttonAutoCtrlOn.setOnClickListener(view14 -> {
            // The auto buttons send CONTROLLED_NO_AUTO_CTRL_SWITCH with 1 or 0. Which button is
            // visible changes only when the device reports item 2 back through updateSensorView.
            BitFrameDecoder data = getData();
            if (data == null) {
                return;
            }
            //开自动调节命令
            SensorMessage msg = SensorMessage.getControlMessage(
                    data.getFrame().getKind(),
                    BitSensorMessageCurtain.CONTROLLED_NO_AUTO_CTRL_SWITCH,
                    1);
            uiOperation.sendMessage(msg);
        });

        //关闭自动调节命令
        buttonAutoCtrlOff.setOnClickListener(view15 -> {
            BitFrameDecoder data = getData();
            if (data == null) {
                return;
            }
            //关自动调节命令
            SensorMessage msg = SensorMessage.getControlMessage(
                    data.getFrame().getKind(),
                    BitSensorMessageCurtain.CONTROLLED_NO_AUTO_CTRL_SWITCH,
                    0);
            uiOperation.sendMessage(msg);
        });

        //保存预设值(暂无操作)
        Button buttonSavePreset = (Button) view.findViewById(R.id.buttonSavePreset);
        buttonSavePreset.setOnClickListener(view_ -> {
        });

        //加载预设值(暂无操作)
        Button buttonLoadPreset = (Button) view.findViewById(R.id.buttonLoadPreset);
        buttonLoadPreset.setOnClickListener(view_ -> {
        });

        //传感器项目显示控件的注册
        sensorViews.append(2, textViewAutoCtrl);
        sensorViews.append(0, textViewCurLight);
        sensorViews.append(3, textViewMaxAdjustTime);
        sensorViews.append(4, textViewCmdStatus);
        sensorViews.append(1, textViewTargetLight);
    }
    //endregion

    //region 数据接收和处理
    @Override
    protected boolean onReceiveData(int channelIndex) {
        BitFrameDecoder data = getData();
        // channelIndex -1 means the whole frame, so every block runs. Max light is handled first
        // so that the clamps below already use the new value. For example, a report of 20000 makes
        // the bars run 0 to 19999 and the target range 1 to 20000, while the max-light dialog
        // stays fixed at 1 to 15000.
        if (channelIndex == -1 || channelIndex == BitSensorMessageCurtain.SENSOR_NO_MAX_LIGHT) {
            Integer maxLight = data.getIntValue(BitSensorMessageCurtain.SENSOR_NO_MAX_LIGHT);
            // Values below 1 are ignored, which keeps setMax from receiving a negative maximum.
            if (maxLight != null && maxLight >= 1) {
                this.maxLight = maxLight;
                imageViewSetMaxLight.setVisibility(View.VISIBLE);
                //点击设置最大光照
                ChannelRange range = new ChannelRange(1, 15000, 5, "最大光照值", null);
                imageViewSetMaxLight.setTag(range);

                //点击设置目标光照
                range = new ChannelRange(1, this.maxLight, 1, sensorItems.get(1).getShortLabel(), null);
                imageViewSetTargetLight.setTag(range);

                //设置当前光照和滑动条的最大光照
                progressBarCurLight.setMax(this.maxLight - 1);
                seekBarTargetLight.setMax(this.maxLight - 1);
            }
        }

        if (channelIndex == -1 || channelIndex == BitSensorMessageCurtain.SENSOR_NO_CURRENT_LIGHT) {
            Integer curLight = data.getIntValue(BitSensorMessageCurtain.SENSOR_NO_CURRENT_LIGHT);
            // A reading v above 0 becomes progress v - 1, capped at maxLight - 1. With maxLight
            // 15000, a reading of 15000 gives 14999, 20000 also gives 14999, and 0 stays 0.
            if (curLight != null) {
                //安全范围检查
                if (curLight > 0) {
                    curLight -= 1;
                }
                if (curLight >= maxLight) {
                    curLight = maxLight - 1;
                }
                progressBarCurLight.setProgress(curLight);
            }
        }

        if (channelIndex == -1 || channelIndex == BitSensorMessageCurtain.SENSOR_NO_TARGET_LIGHT) {
            Integer targetLight = data.getIntValue(BitSensorMessageCurtain.SENSOR_NO_TARGET_LIGHT);
            // Uses the same mapping as current light. The target-light dialog range is also
            // refreshed so that its upper bound follows maxLight.
            if (targetLight != null) {
                //安全范围检查
                if (targetLight > 0) {
                    targetLight -= 1;
                }
                if (targetLight >= maxLight) {
                    targetLight = maxLight - 1;
                }
                seekBarTargetLight.setProgress(targetLight);

                //点击设置目标光照
                ChannelRange range = new ChannelRange(1, maxLight, 1, sensorItems.get(1).getShortLabel(), null);
                imageViewSetTargetLight.setTag(range);
            }
        }
        // Base handling runs after the bars have been updated.
        return super.onReceiveData(channelIndex);
    }

    /**
     * 显示传感器在界面上
     *
     * @param data              传感器模块
     * @param sensorChannelNo 项目编号
     */
    @Override
    protected void updateSensorView(BitFrameDecoder data, int sensorChannelNo) {
        // Any nonzero auto mode shows only the Off button, while 0 or a missing value shows only
        // On, so exactly one of the two is visible after each report.
        super.updateSensorView(data, sensorChannelNo);
        if (sensorChannelNo == BitSensorMessageCurtain.SENSOR_NO_AUTO_CTRL_SWITCH) {
            Integer AutoCtrlMode = data.getIntValue(sensorChannelNo);
            //如果是0, 不自动控制
            if (AutoCtrlMode != null && AutoCtrlMode != 0) {
                buttonAutoCtrlOn.setVisibility(View.GONE);
                buttonAutoCtrlOff.setVisibility(View.VISIBLE);
            } else {
                buttonAutoCtrlOff.setVisibility(View.GONE);
                buttonAutoCtrlOn.setVisibility(View.VISIBLE);
            }
        }
    }
    //endregion

    //region 在线命令执行响应
    /**
     * 执行控制命令
     * @param matchResult 语音命令结果
     */
    @Override
    public void doCommand(VoiceController.MatchResult matchResult) {
        int commandId = matchResult.index;      //获取结果编号

        // Only indices 0 to 2 raise the notice; these are the positions of the stop, open and
        // close commands in a list that createAsrCmds builds from null. A visible Off button means
        // the device last reported auto mode on. The notice does not block the command, which
        // super still handles.
        if (commandId >= 0 && commandId <= 2) {
            if (buttonAutoCtrlOff.getVisibility() == View.VISIBLE) {
                DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(), "自动调整模式已关闭, 如需自动调整请打开'自动调整'开关", "智能窗帘提示");
            }
        }
        super.doCommand(matchResult);
    }
    //endregion

    //region 语音命令设置控件初始化
    /**
     * 创建语音命令列表, 传入为空时创建窗帘的控制命令
     *
     * @param cmdList 添加的命令列表
     * @return 处理返回的命令列表
     */
    @Override
    protected ArrayList<VoiceController.AsrCommand> createAsrCmds(ArrayList<VoiceController.AsrCommand> cmdList) {
        // A list passed in is returned unchanged. Only null gets the three curtain commands, in
        // the order stop, open, close, each sending CONTROLLED_NO_MANUAL_CTRL with value 0, 1 or
        // 2.
        if (cmdList == null) {
            cmdList = new ArrayList<>();
            //窗帘控制语音命令
            cmdList.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (what, target, data) -> {
                        // The frame is read when the phrase is recognised, so the command goes to
                        // the kind of whatever frame is current then, and is dropped if none has
                        // arrived.
                        BitFrameDecoder data_ = getData();
                        if (data_ == null) {
                            return;
                        }
                        //窗帘停止命令
                        SensorMessage msg = SensorMessage.getControlMessage(
                                data_.getFrame().getKind(),
                                BitSensorMessageCurtain.CONTROLLED_NO_MANUAL_CTRL,
                                0);
                        uiOperation.sendMessage(msg);
                    }), "窗帘停止"));

            cmdList.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (what, target, data) -> {
                        BitFrameDecoder data_ = getData();
                        if (data_ == null) {
                            return;
                        }
                        //窗帘上移命令
                        SensorMessage msg = SensorMessage.getControlMessage(
                                data_.getFrame().getKind(),
                                BitSensorMessageCurtain.CONTROLLED_NO_MANUAL_CTRL,
                                1);
                        uiOperation.sendMessage(msg);
                    }), "窗帘打开"));

            cmdList.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (what, target, data) -> {
                        BitFrameDecoder data_ = getData();
                        if (data_ == null) {
                            return;
                        }
                        //窗帘下移命令
                        SensorMessage msg = SensorMessage.getControlMessage(
                                data_.getFrame().getKind(),
                                BitSensorMessageCurtain.CONTROLLED_NO_MANUAL_CTRL,
                                2);
                        uiOperation.sendMessage(msg);
                    }), "窗帘关闭"));
        }
        return cmdList;
    }
    //endregion

    //region 监听器
    private View.OnClickListener imageViewSetOnclickListener = new View.OnClickListener() {
        private void applySetting(int channelNo, int value) {
            BitFrameDecoder data = getData();
            if (data != null) {
                // Channel 5 is the max light sensor number and goes out as control 4; the bars are
                // resized at once without waiting for the device to report the new value. Other
                // channels pass through unchanged, which works because target light and max adjust
                // time use 1 and 3 as both sensor and control numbers.
                if (channelNo == 5) {
                    //发送最大光照值设置命令
                    uiOperation.sendMessage(SensorMessage.getControlMessage(
                            data.getFrame().getKind(),
                            BitSensorMessageCurtain.CONTROLLED_NO_MAX_LIGHT,
                            value));

                    //同步界面
                    maxLight = value;
                    progressBarCurLight.setMax(maxLight - 1);
                    seekBarTargetLight.setMax(maxLight - 1);
                } else {
                    //发送控制指令
                    uiOperation.sendMessage(SensorMessage.getControlMessage(
                            data.getFrame().getKind(),
                            channelNo,
                            value));
                }
            }
        }

        @Override
        public void onClick(View view) {
            BitFrameDecoder data = getData();
            // The tag is null for the light buttons until onReceiveData has set it, and data is
            // null before the first frame; both cases end in the same message.
            ChannelRange channelRange = (ChannelRange) view.getTag();
            if (data == null || channelRange == null) {
                DialogHelper.showTextMessage(uiOperation.getActivity(), "设备数据不完整，请重新获取设备数据");
                return;
            }
            int channelNo = ((Integer) channelRange.tag);
            // The dialog starts at the device's current reading for that channel, or at the range
            // minimum when that reading is missing, and is bounded by the range's min and max.
            Integer initValue = data.getIntValue(channelNo);
            if (initValue == null) {
                initValue = channelRange.getMinInt();
            }
            new NumberInputDialog(uiOperation.getActivity(),
                    "设置: " + channelRange.label,
                    initValue,
                    channelRange.getMaxInt(),
                    channelRange.getMinInt(), 1,
                    value -> applySetting(channelNo, value)
            ).show(true, false, false);
        }
    };
    //endregion

    //region 在线帮助处理
    @Override
    protected void onDeviceLogoClicked() {
        // Explains the device-side rules for stopping and restarting adjustment. The text is for
        // information only, and nothing here enforces those rules.
        DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(), "窗帘处于调整状态时, " +
                "当目标光照和当前光照相差小于10时停止调整。" +
                "\n\n处于调整状态时, 如果调整时间超过最大调整时间, 仍旧无法调到合适的光照, 则会停止调整。" +
                "\n\n处于自动调整状态时, 调整结束后, 只有当目标光照和当前光照相差大于20且稳定5秒以上, 才会再次调整。" +
                "\n\n注意: 处于自动调整状态时, 如果点击'打开','关闭'或'停止'按钮, 则会关闭自动调整功能。",
                "智能窗帘相关说明");
    }

    //endregion

    //region 设备信息辅助方法
    /**
     * 获取设备类型
     *
     * @return 获取支持的设备类型ID
     */
    @Override
    public int getDeviceType() {
        return BitSensorMessageCurtain.DEVICE_TYPE;
    }

    /**
     * 获取支持语音控制
     *
     * @return 设备是否支持语音控制
     */
    @Override
    public boolean isVoiceCtrlEnabled() {
        return true;
    }

    /**
     * 获取默认设备名称
     * @return 默认设备名称
     */
    @Override
    protected String getDefaultDeviceName() {
        return BitSensorMessageCurtain.DEFAULT_DEVICE_NAME;
    }
    //endregion

}
