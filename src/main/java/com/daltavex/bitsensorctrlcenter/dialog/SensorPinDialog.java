/*
 * Shows a dialog that edits a sensor's control setting: one int with a control type above a 6-bit
 * pin number. show splits pinValue and fills a type spinner whose choices depend on sensorType. It
 * also fills a pin spinner with the module's digital channels minus a fixed exclusion list, and
 * preselects both spinners. onConfirm packs the selection again and hands it to PinSelectListener.
 * With typeFixed, the type spinner is locked at index 2 and a pin is required.
 */
package com.daltavex.bitsensorctrlcenter.dialog;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;

import androidx.appcompat.widget.AppCompatSpinner;

import com.daltavex.bitmaker.R;
import com.google.blockly.android.ui.fieldview.BasicFieldDropdownView;

import app.block.pin.Channel;
import app.block.pin.ModuleManager;
import app.block.pin.PinType;
import app.util.DialogHelper;
import dialogs.AppDialog;

import java.util.HashSet;
import java.util.Set;

// 设置传感器是否控制主板和其控制引脚
public class SensorPinDialog {
    /**
     * Receives the packed setting, or 0 for no control.
     */
    public interface PinSelectListener {
        void onPinSelected(int pinValue);
    }

    /**
     *
     * @param activity Activity
     * @param moduleManager 模块管理器
     * @param sensorType    当前传感器类型常数
     * @param pinValue  当前传感器控制状态，低6位代表 0-63 引脚，右移6位后的值表示控制类型
     * @param listener  当用户选择后，向上回调 返回设置
     * @param typeFixed  控制类型不能变（用于 16位控制引脚）
     */
    static public void show(Activity activity,
                            ModuleManager moduleManager,
                            int sensorType, int pinValue,
                            PinSelectListener listener,
                            boolean typeFixed
                            ) {

        // 设置控制引脚对话框 - 选择
        View rootView = LayoutInflater.from(activity).inflate(R.layout.dialog_set_sensor_ctrlpin, null);

        AppCompatSpinner spinnerType = (AppCompatSpinner) rootView.findViewById(R.id.spinnerType);
        AppCompatSpinner spinnerPins = (AppCompatSpinner) rootView.findViewById(R.id.spinnerPinNo);

        BasicFieldDropdownView.setUnFocusable(spinnerType);
        BasicFieldDropdownView.setUnFocusable(spinnerPins);

        ArrayAdapter<String> spinnerTypeAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        spinnerTypeAdapter.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
        spinnerType.setAdapter(spinnerTypeAdapter);

        ArrayAdapter<String> spinnerPinsAdapter = new ArrayAdapter<>(activity, android.R.layout.simple_spinner_item);
        spinnerPinsAdapter.setDropDownViewResource(R.layout.sensor_spinner_dropdown_item);
        spinnerPins.setAdapter(spinnerPinsAdapter);

        // 初始化传感器和引脚状态
        final int ctrl_type = (pinValue >> 6);
        // Example: pinValue 138 gives type 138 >> 6 = 2 and pin 138 & 0x3F = 10.
        int ctrl_pin = (pinValue & 0x3F);

        // 显示 控制模式
        spinnerTypeAdapter.add("无控制口");
        // Only sensor types 45, 11 and 46 get control choices; any other type keeps just the
        // no-control entry. The list index is used as the packed control type.
        if (sensorType == 45) {
            spinnerTypeAdapter.add("有控制口 - 单触发");
            spinnerTypeAdapter.add("有控制口 - 16位数据");
        } else if (sensorType == 11 || sensorType == 46) {
            spinnerTypeAdapter.add("有控制口 - 单输出");
            spinnerTypeAdapter.add("有控制口 - 16位数据");
        }

        // Index 0 of the pin list always means no pin, which onConfirm reads as pin 0.
        spinnerPinsAdapter.add("0 - 无控制口");
        if (typeFixed) {
            spinnerType.setSelection(2);
            spinnerType.setEnabled(false);
        } else {
            // A stored type with no matching entry falls back to index 0, no control.
            if (ctrl_type < spinnerTypeAdapter.getCount()) {
                spinnerType.setSelection(ctrl_type);
            } else {
                spinnerType.setSelection(0);
            }
        }

        // 填充 数字类型的 引脚到下拉框
        Set<PinType> support = new HashSet<>();
        support.add(PinType.PIN_TYPE_DIGITAL);
        int sel = 0;

        // 不可用的引脚
        final String FORBIDDEN_PINS = ",6,7,19,18,12,13,";
        // Commas around both the list and the pin make the match exact: pin 1 becomes ",1," and is
        // not found inside ",19," or ",18,".
        for (Channel ch : moduleManager.findChannelsWith(support)) {
            final int pinNo = ch.getChannelId();
            // 跳过非法引脚
            if (FORBIDDEN_PINS.contains("," + pinNo + ",")) continue;

            spinnerPinsAdapter.add(pinNo + " - " + moduleManager.resolveChannelName(pinNo+""));

            // Keeps the list index of the stored pin. If that pin is excluded or absent, sel stays
            // 0, the no-pin entry.
            if (ctrl_pin == pinNo) {
                sel = spinnerPinsAdapter.getCount()-1;
            }
        }

        // With no control type, the pin spinner shows no pin whatever pin was stored.
        if (spinnerType.getSelectedItemPosition() == 0) {
            spinnerPins.setSelection(0);
        } else {
            spinnerPins.setSelection(sel);
        }

        AppDialog dlg = DialogHelper.buildDialog(activity, rootView, "设置控制口",
                null, null, false);

        dlg
                .withNegativeText(activity.getString(R.string.cancel))
                .setNegativeClick(v -> dismissDialog(dlg, v));
        dlg
                .withPositiveText(activity.getString(R.string.action_settings))
                .setPositiveClick(v -> {
                    onConfirm(spinnerType, spinnerPins, typeFixed, listener, dlg, v);
                });

        dlg.show();
    }

    private static void dismissDialog(AppDialog dlg, View v) {
        dlg.dismiss();
    }

    /**
     *  通过回调返回新的控制口设置：低6位为引脚 0 - 63，
     *  控制类型（0代表无控制 1代表单触发 2代表16位控制）左移6位
     */
    static private void onConfirm(AppCompatSpinner spinnerType, AppCompatSpinner spinnerPins, boolean typeFixed,
                                  PinSelectListener listener, AppDialog dlg, View v) {

        // The spinner position is used as the control type, so entry order must match the packed
        // type values.
        final int ctrlType = spinnerType.getSelectedItemPosition();

        // The number is taken from before " - ": "10 - name" gives 10, and the no-pin entry gives
        // 0.
        final String pinNo = (String) spinnerPins.getSelectedItem();
        int ctrlPin = 0;

        // Type 2 with pin 10 is reported as (2 << 6) | 10 = 138; pin numbers must stay within 0–63
        // to fit the low 6 bits.
        if (ctrlType > 0) {
            // 设置有引脚控制指示
            ctrlPin = Integer.parseInt(pinNo.split(" - ")[0]);
            if (ctrlPin == 0) {
                // 未选择引脚
                if (typeFixed) {
                    // 需要设置引脚
                    DialogHelper.showToastText("该传感器必须设置控制口！");
                    // Returns without dismissing, so the dialog stays open until a pin is chosen.
                    return ;
                } else {
                    // 不设置引脚，类型设置为0无控制状态
                    // 返回设置
                    listener.onPinSelected(0);
                }
            } else {
                // 返回带变量的 引脚值
                int value = (ctrlType << 6) | ctrlPin;
                // 返回设置
                listener.onPinSelected(value);
            }
        } else {
            // 返回设置
            listener.onPinSelected(0);
        }

        // Reached on every path except the required-pin toast. listener is called without a null
        // check, so it must be non-null.
        dlg.dismiss();
    }
}
