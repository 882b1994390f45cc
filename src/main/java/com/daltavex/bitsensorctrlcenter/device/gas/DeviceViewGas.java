/*
 * Builds the gas experiment box panel: six measured channels plus two calibration-coefficient
 * channels, a temperature dial, an info dialog and a password-guarded calibration flow. Incoming
 * frames go through onReceiveData, which picks the light unit and lets the base class process the
 * frame. It then pushes the temperature into BitSensorMessageGas and the coefficient codes into
 * the per-frame stores of OxygenSensorItem and FormaldehydeSensor. The calibration dialog works
 * the other way: it derives a coefficient from a reference value and the current raw reading,
 * sends its code as a control message, and schedules a refresh request two seconds later.
 */
package com.daltavex.bitsensorctrlcenter.device.gas;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;

import app.util.AppUtils2;
import app.util.DialogHelper;

import app.device2.BitFrameDecoder;
import app.device2.BitValue;

import dialogs.AppDialog;

import view.TextField;

/**
 * 气体环境多参数实验箱（温度、湿度、光照、氧气、甲醛、二氧化碳）
 */
public class DeviceViewGas extends DeviceView {

    private TextView textViewO2 = null;
    private TextView textViewCO2 = null;
    private TextView textViewCH2O = null;

    /**
     * Shows temperature only; temperature is not added to sensorViews.
     */
    private DashboardViewPrimary dashboardView = null;
    private TextView textViewIlluminance = null;
    private TextView textViewRH = null;

    private Button button_calibration = null;

    public DeviceViewGas(String deviceName) {
        super(deviceName);

        // Six charts cover the measured channels; the two coefficient channels below are
        // registered without show().
        sensorChartCount = 6;

        addSensorItem(new OxygenSensorItem(BitSensorMessageGas.SENSOR_NO_O2, "氧气浓度").show());
        addSensorItem(new FormaldehydeSensor(BitSensorMessageGas.SENSOR_NO_CH2O, "甲醛浓度").show());
        addSensorItem(new TextField(BitSensorMessageGas.SENSOR_NO_CO2, "二氧化碳浓度", "ppm").show());
        addSensorItem(new TextField(BitSensorMessageGas.SENSOR_NO_TEMP, "环境温度", "℃").show());
        addSensorItem(new TextField(BitSensorMessageGas.SENSOR_NO_RH, "环境湿度", "%").show());
        addSensorItem(new TextField(BitSensorMessageGas.SENSOR_NO_ILLUMINANCE, "环境光照", "%").show());


        // These channels carry the calibration codes read in onReceiveData, so they have no unit.
        addSensorItem(new TextField(BitSensorMessageGas.SENSOR_NO_O2_COEFFICIENT, "氧气浓度校准系数", ""));
        addSensorItem(new TextField(BitSensorMessageGas.SENSOR_NO_CH2O_COEFFICIENT, "甲醛浓度校准系数", ""));
    }

    @Override
    protected String getDefaultDeviceName() {
        return BitSensorMessageGas.DEFAULT_DEVICE_NAME;
    }

    @Override
    public int getDeviceType() {
        return BitSensorMessageGas.DEVICE_TYPE;
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.device_gas;
    }

    @Override
    protected void onInitView(View view) {
        textViewO2 = view.findViewById(R.id.textViewO2);
        textViewCO2 = view.findViewById(R.id.textViewCO2);
        textViewCH2O = view.findViewById(R.id.textViewCH2O);

        dashboardView = view.findViewById(R.id.dashboardView);
        dashboardView.setRange(-10, 100, 11, 5);
        dashboardView.setRealTimeValue(25);
        dashboardView.setHeaderText("环境温度(℃)");

        textViewIlluminance = view.findViewById(R.id.textViewIlluminance);
        textViewRH = view.findViewById(R.id.textViewRH);

        // Temperature is left out because the dial shows it, and the coefficient channels have no
        // view.
        sensorViews.append(BitSensorMessageGas.SENSOR_NO_O2, textViewO2);
        sensorViews.append(BitSensorMessageGas.SENSOR_NO_CO2, textViewCO2);
        sensorViews.append(BitSensorMessageGas.SENSOR_NO_CH2O, textViewCH2O);
        sensorViews.append(BitSensorMessageGas.SENSOR_NO_RH, textViewRH);
        sensorViews.append(BitSensorMessageGas.SENSOR_NO_ILLUMINANCE, textViewIlluminance);

        ImageView buttonInfo = view.findViewById(R.id.buttonInfo);
        buttonInfo.setOnClickListener(v -> {
            // Static reference text about formaldehyde, carbon dioxide and oxygen levels.
            DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(), "甲醛：0.1mg/m3以下为安全值\n\n二氧化碳：大气中的CO2浓度一般为300ppm。\n作物的二氧化碳补偿点 80 ~ 150ppm，这时由于二氧化碳的浓度过低，叶片的光合作用基本停止。\n\n氧气：空气中一般占20.95%", "传感器相关知识");
        });

        button_calibration = view.findViewById(R.id.button_calibration);
        // The calibration flow runs in two dialogs: a password prompt, and then, only on a
        // matching entry, the calibration dialog.
        button_calibration.setOnClickListener(v -> {
            //显示密码验证框
            EditText editText_password = new EditText(uiOperation.getContext());
            editText_password.setHint("输入密码");
            editText_password.setSingleLine();
            editText_password.setTextColor(AppUtils2.getColorSafe(uiOperation.getContext(), R.color.colorText));

            // The positive handler compares the entry with a fixed string; the negative handler
            // does nothing beyond closing.
            AppDialog passwordDialog = DialogHelper.buildDialog(uiOperation.getActivity(), editText_password, "非专业人士请勿操作", (dialog, which) -> {
                String password = editText_password.getText().toString();
                if (password.equals("arx")) {
                    //密码正确
                    View calibrationDialogView = View.inflate(uiOperation.getContext(), R.layout.dialog_calibration, null);
                    View layoutO2 = calibrationDialogView.findViewById(R.id.layoutO2);
                    View layoutCH2O = calibrationDialogView.findViewById(R.id.layoutCH2O);
                    layoutCH2O.setVisibility(View.GONE);

                    RadioGroup radioGroup = calibrationDialogView.findViewById(R.id.radioGroupType);
                    // Shows exactly one reference-input section; any button other than the oxygen
                    // one counts as formaldehyde.
                    radioGroup.setOnCheckedChangeListener((group, checkedId) -> {
                        if (checkedId == R.id.radioButtonO2) {
                            layoutO2.setVisibility(View.VISIBLE);
                            layoutCH2O.setVisibility(View.GONE);
                        } else {
                            layoutCH2O.setVisibility(View.VISIBLE);
                            layoutO2.setVisibility(View.GONE);
                        }
                    });

                    EditText editTextO2 = calibrationDialogView.findViewById(R.id.editTextO2);
                    EditText editTextCH2O = calibrationDialogView.findViewById(R.id.editTextCH2O);
                    EditText editTextTemp = calibrationDialogView.findViewById(R.id.editTextTemp);

                    // The positive button calibrates the selected gas; the negative button,
                    // labelled as a factory reset, sends 65535 instead.
                    DialogHelper.buildDialog(uiOperation.getActivity(), calibrationDialogView, "传感器校准", (calibrationDialog, which1) -> {
                        // The latest frame supplies both the raw reading the coefficient is
                        // derived from and the kind used to address the control message.
                        BitFrameDecoder myData = getData();
                        if (radioGroup.getCheckedRadioButtonId() == R.id.radioButtonO2) {
                            // Calibration needs a raw reading to compare against the reference, so
                            // it stops with a message if none has arrived.
                            Integer rawValue = myData.getIntValue(BitSensorMessageGas.SENSOR_NO_O2);
                            if (rawValue == null) {
                                DialogHelper.showTextMessage(uiOperation.getActivity(), "目前没收到下位机的氧气浓度数据，\n无法校准，请到主界面刷新后重试。");
                                return;
                            }

                            String strValue = editTextO2.getText().toString();
                            // An empty field is rejected before parsing, and a non-numeric one by
                            // the NumberFormatException catch.
                            if (strValue.length() == 0) {
                                DialogHelper.showTextMessage(uiOperation.getActivity(), "参数不可为空");
                                return;
                            }

                            double val;
                            try {
                                val = Double.parseDouble(strValue);
                            } catch (NumberFormatException e) {
                                DialogHelper.showTextMessage(uiOperation.getActivity(), "参数格式错误");
                                return;
                            }
                            // The coefficient is stored for this frame first, then read back as
                            // the integer code that goes to the device.
                            OxygenSensorItem.setRawValue(myData, rawValue, val);

                            int code = OxygenSensorItem.getScaledValue(myData);
                            SensorMessage r = SensorMessage.getControlMessage(myData.getFrame().getKind(), BitSensorMessageGas.CONTROLLED_NO_O2_COEFFICIENT, code);
                            uiOperation.sendMessage(r);
                        } else {
                            Integer rawValue = myData.getIntValue(BitSensorMessageGas.SENSOR_NO_CH2O);
                            if (rawValue == null) {
                                DialogHelper.showTextMessage(uiOperation.getActivity(), "目前没收到下位机的甲醛浓度数据，\n无法校准，请到主界面刷新后重试。");
                                return;
                            }

                            String strValue = editTextCH2O.getText().toString();
                            // Formaldehyde also needs the reference temperature, which feeds the
                            // molar volume in the mg-to-ppm step.
                            String strTemp = editTextTemp.getText().toString();
                            if (strValue.length() == 0 || strTemp.length() == 0) {
                                DialogHelper.showTextMessage(uiOperation.getActivity(), "参数不可为空");
                                return;
                            }

                            double val;
                            double temp;
                            try {
                                val = Double.parseDouble(strValue);
                                temp = Double.parseDouble(strTemp);
                            } catch (NumberFormatException e) {
                                DialogHelper.showTextMessage(uiOperation.getActivity(), "参数格式错误");
                                return;
                            }

                            // For example, raw 70 with reference 0.12 at 27.6 gives a coefficient
                            // ≈ 2.8188 and code 2818, which is the coefficient × 1000, truncated.
                            FormaldehydeSensor.calibrate(myData, rawValue, val, temp);
                            int code = FormaldehydeSensor.getCalibrationCode(myData);
                            SensorMessage r = SensorMessage.getControlMessage(myData.getFrame().getKind(), BitSensorMessageGas.CONTROLLED_NO_CH2O_COEFFICIENT, code);
                            uiOperation.sendMessage(r);
                        }

                        //自动刷新
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Two seconds after sending, a refresh request is posted on the main
                        // thread; it is skipped if getRefreshMessage returns null.
                        handler.postDelayed(() -> {
                            SensorMessage refreshData = getRefreshMessage();
                            if (refreshData != null)
                                sendMessage(refreshData);
                        }, 2000);


                    }, (calibrationDialog, which12) -> {
                        // The reset still needs a frame for its kind; the two branches differ only
                        // in the control channel.
                        BitFrameDecoder myData = getData();
                        if (radioGroup.getCheckedRadioButtonId() == R.id.radioButtonO2) {
                            // FormaldehydeSensor.setCalibrationCode treats any code of 0xFFFF or
                            // more, such as this 65535, as its default coefficient.
                            SensorMessage r = SensorMessage.getControlMessage(myData.getFrame().getKind(), BitSensorMessageGas.CONTROLLED_NO_O2_COEFFICIENT, 65535);
                            uiOperation.sendMessage(r);
                        } else {
                            SensorMessage r = SensorMessage.getControlMessage(myData.getFrame().getKind(), BitSensorMessageGas.CONTROLLED_NO_CH2O_COEFFICIENT, 65535);
                            uiOperation.sendMessage(r);
                        }

                        //自动刷新
                        Handler handler = new Handler(Looper.getMainLooper());
                        // Same delayed refresh as after a calibration.
                        handler.postDelayed(() -> {
                            SensorMessage refreshData = getRefreshMessage();
                            if (refreshData != null)
                                sendMessage(refreshData);
                        }, 2000);
                    }, true).setNegativeText("恢复到出厂设置")
                            .show();
                } else {
                    DialogHelper.showTextMessage(uiOperation.getActivity(), "密码错误");
                }
            }, (dialog, which) -> {

            }, true);

            // Hides the soft keyboard however the password dialog closes.
            passwordDialog.setOnDismissListener((dialog) -> {
                AppUtils2.hideKeyboardForView(editText_password);
            });

            passwordDialog.show();
        });
    }

    @Override
    protected boolean onReceiveData(int no) {

        BitFrameDecoder myData = getData();
        // -1 matches every branch below, so a full frame updates the unit, the temperature and
        // both coefficients.
        if (no == BitSensorMessageGas.SENSOR_NO_ILLUMINANCE || no == -1) {
            BitValue bitValue = myData.getEntry(BitSensorMessageGas.SENSOR_NO_ILLUMINANCE);
            if (bitValue != null) {
                // One-byte light readings are percentages; wider ones are lux.
                if (bitValue.getType() == BitValue.ValueType.ONE_BYTE) {
                    sensorItems.get(BitSensorMessageGas.SENSOR_NO_ILLUMINANCE).setUnit("%");
                } else {
                    sensorItems.get(BitSensorMessageGas.SENSOR_NO_ILLUMINANCE).setUnit("lux");
                }
            }
        }

        // The unit is set before the base handler runs. When the base handler returns false, the
        // temperature and coefficient steps are skipped and false is passed on.
        if (!super.onReceiveData(no))
            return false;

        //温度
        if (no == BitSensorMessageGas.SENSOR_NO_TEMP || no == -1) {
            Integer tempInteger = myData.getIntValue(BitSensorMessageGas.SENSOR_NO_TEMP);
            if (tempInteger != null) {
                // Updating the shared temperature also recomputes the molar volume that
                // FormaldehydeSensor uses for its mg/m3 figure, so it affects every gas view.
                BitSensorMessageGas.setEnvTemperature(tempInteger);
                dashboardView.setRealTimeValue(tempInteger);
            }
        }

        if (no == BitSensorMessageGas.SENSOR_NO_O2_COEFFICIENT || no == -1) {
            Integer code = myData.getIntValue(BitSensorMessageGas.SENSOR_NO_O2_COEFFICIENT);
            if (code != null) {
                // Stores the oxygen coefficient code that the frame reports for this frame.
                OxygenSensorItem.setScaledValue(myData, code);
            }
        }

        if (no == BitSensorMessageGas.SENSOR_NO_CH2O_COEFFICIENT || no == -1) {
            Integer code = myData.getIntValue(BitSensorMessageGas.SENSOR_NO_CH2O_COEFFICIENT);
            if (code != null) {
                // A code of 0xFFFF or more restores the default coefficient; any other code is
                // divided by 1000, so 2818 becomes 2.818.
                FormaldehydeSensor.setCalibrationCode(myData, code);
            }
        }

        return true;
    }
}
