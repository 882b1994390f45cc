/*
 * Shows and controls a plant-care device: decoded sensor frames fill text views and a PlantPanel
 * list, and user actions become control messages for the device. Sensor fields are registered in
 * the constructor, views and click handlers are bound in onInitView, and onReceiveData copies each
 * updated field into the views and the plant list. Plant hours, sunlight hours and named presets
 * are kept in a private SharedPreferences file. Edited plant hours stay local until the send
 * button pushes the plant count and every plant's minutes to the device and then requests a
 * refresh; the cancel button requests a refresh instead.
 */
package com.daltavex.bitsensorctrlcenter.device.plant;

import android.content.Context;
import android.content.SharedPreferences;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;

import java.util.ArrayList;
import java.util.Map;

import app.device2.BitFrameDecoder;
import app.ui.NumberInputDialog;
import app.util.AppUtils2;
import app.util.DialogHelper;
import dialogs.AppDialog;

import view.ChoiceField;
import view.Field2;
import view.PlainField;
import view.TextField;

/**
 * The PlantPanel list always holds one more item than the plant count (count 3 gives four items).
 * Item 0 receives exposure minutes but not soil values, so index arithmetic differs between the
 * arrays handled in onReceiveData.
 */
public class DeviceViewPlant extends DeviceView {

    private TextView textViewWaterLevel = null;
    private TextView textViewPlantLight = null;
    private TextView textViewIndoorLihgt = null;
    private TextView textViewLightWidth = null;
    private TextView textViewMirrorLight = null;
    private TextView textViewMirrorStartThreshold = null;
    private TextView textViewSunLightHours = null;
    private TextView textViewPlantCount = null;
    private LinearLayout listviewPlants = null;

    private ImageView buttonModifyLightWidth = null;
    private ImageView buttonSetAsStartThreshold = null;
    private ImageView buttonModifyStartThreshold = null;
    private ImageView buttonModifySunLightHours = null;
    private ImageView buttonModifyCount = null;
    private Button buttonSendTimesToDevice = null;
    private Button buttonCancelSendTimesToDevice = null;
    private Button buttonLoadPreset = null;
    private Button buttonSavePreset = null;
    private ToggleButton toggleButtonTimeMode = null;

    private PlantPanel plantItemAdapter = null;

    /**
     * Holds the saved plant hours, sunlight hours and every preset, whose keys start with "]]".
     */
    private SharedPreferences sharedPreferences = null;

    /**
     * Joins every item's plan hours with commas and then strips the trailing comma. For example,
     * items with 2, 3 and 4 hours build "2,3,4," and return "2,3,4". An empty list returns "".
     */
    private String getCurrentPlantTimesString() {
        String result = "";
        int count = plantItemAdapter.getItemCount();
        if (count <= 0) return "";

        for (int i = 0; i < count; i++) {
            PlantItem item = plantItemAdapter.getItem(i);
            result = result + item.getPlanHours() + ",";
        }
        // 去掉末尾的半角逗号
        if (result.length() > 0) result = result.substring(0,result.length()-1);
        return result;
    }

    /**
     * Applies a preset saved as "lightWidth startThreshold sunHours hourList". Each part has its
     * own try block, so a bad number skips only that step.
     */
    private void loadConfig(String s) {
        String config = sharedPreferences.getString(s, "");
        if (config.length()== 0) {
            return;
        }
        BitFrameDecoder data = getData();
        if (data == null) return;

        Integer value;
        // With no plant items the saved string ends in a space, and split drops the trailing empty
        // part, so it yields three parts and nothing is applied.
        String[] items = config.split(" ");
        if (items.length == 4) {
            try {
                value = Integer.parseInt(items[0]);
                // The first part is sent with control code 2, the same code the light-width dialog
                // uses.
                uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 2, value));
            } catch (Exception e) { }
            try {
                value = Integer.parseInt(items[1]);
                uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 1, value));
            } catch (Exception e) { }
            try {
                value = Integer.parseInt(items[2]);
                setSunlightHours(value, false, false);
            } catch (Exception e) { }
            try {
                // The hour list hides the send and cancel buttons when it finishes, so showing
                // them must come after it. The loaded values then wait for the user to send them.
                loadPlanExposureHoursFromString(items[3], false);
                buttonSendTimesToDevice.setVisibility(View.VISIBLE);
                buttonCancelSendTimesToDevice.setVisibility(View.VISIBLE);
            } catch (Exception e) { }
        }
    }



    /**
     * The number of plant entries is one less than the number of comma-separated parts, which
     * matches the extra item 0. For example, "5,6,7" sets the plant count to 2, giving three
     * items, and assigns 5, 6 and 7 in order.
     */
    private void loadPlanExposureHoursFromString(String hourlist, boolean updateUI) {
        if (hourlist != null) {
            String[] hourItems = hourlist.split(",");
            int count = hourItems.length - 1;
            setPlantCount(count, updateUI);

            // Hours are applied only when the list size matches. setPlantCount resizes the list
            // only when decoded data exists, so without data the hours are not applied. A
            // non-numeric part throws NumberFormatException; loadConfig catches it.
            if (hourItems.length == plantItemAdapter.getItemCount()) {
                for(int i = 0; i < hourItems.length; i++){
                    PlantItem plantItem = plantItemAdapter.getItem(i);
                    plantItem.setPlanHours(Integer.parseInt(hourItems[i]));
                }
            }
        }

        // Runs even for a null list, so the times are refreshed and both send buttons are hidden
        // in every case.
        plantItemAdapter.updateTimes();
        buttonSendTimesToDevice.setVisibility(View.GONE);
        buttonCancelSendTimesToDevice.setVisibility(View.GONE);
    }

    /**
     * Sends one control-code-3 message per item, then one refresh. The plan hours are persisted
     * even when no data is available, so local state is kept when nothing is sent.
     */
    private void saveAllTimes() {
        int count = plantItemAdapter.getItemCount();
        if (count <= 0) return;

        BitFrameDecoder data = getData();
        if (null != data) {
            for (int i = 0; i< count; i++) {
                PlantItem plantItem = plantItemAdapter.getItem(i);
                int plantIndex = i;
                // The item index goes in the high bits and the minutes in the low byte. For
                // example, item 2 with 90 minutes gives (2 << 8) | 90 = 602. Minutes above 255
                // lose their upper bits.
                int controlData = (plantIndex << 8) | (plantItem.getExposureMinutes() & 0xFF);
                uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 3, controlData));
            }

            // 最后刷新一次数据
            SensorMessage message = getRefreshMessage();
            if (null != message) sendMessage(message);
        }

        String hourlist = getCurrentPlantTimesString();
        // 保存曝光时间到sp
        SharedPreferences.Editor editor = sharedPreferences.edit();
        editor.putString("planExposureHours", hourlist);
        editor.apply();
    }

    /**
     * Negative counts are clamped to 0, and nothing happens without decoded data. The list is
     * resized only when the count changes, so existing items are kept.
     */
    private void setPlantCount(int plantCount, boolean update) {
        if (plantCount < 0) plantCount = 0;
        BitFrameDecoder data = getData();
        if (data == null) return;

        if (plantCount != (plantItemAdapter.getItemCount() - 1)) {
            plantItemAdapter.setItemCount(plantCount + 1);
        }

        // The item at index 0 is the plant-count field added first in the constructor. It formats
        // the label from the decoded frame.
        Field2 f = sensorItems.get(0);
        textViewPlantCount.setText(f.toHtml(data, plantCount));

        // Only with update set is the count sent as control code 0 and a refresh requested.
        // Otherwise the change is local.
        if (update) {
            uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 0, plantCount));
            SensorMessage message = getRefreshMessage();
            if (null != message) sendMessage(message);
        }
    }

    /**
     * Always sets the panel's hours and the label. The save flag persists the value under
     * "sunLightHours". The update flag recomputes the panel times. Nothing is sent to the device
     * here.
     */
    private void setSunlightHours(int hours, boolean save, boolean update) {
        plantItemAdapter.setExposureHours(hours);
        textViewSunLightHours.setText("日照时间：" + hours + "小时");

        if (save) {
            // 保存日照时间到sp
            SharedPreferences.Editor editor = sharedPreferences.edit();
            editor.putInt("sunLightHours", hours);
            editor.apply();
        }

        if (update) {
            plantItemAdapter.updateTimes();
        }
    }

    @Override
    public int getSensorChartCount() {
        // Before onInitView creates the panel, this returns 3. After that it adds the panel's item
        // count, including item 0.
        return 3 + (plantItemAdapter != null ? plantItemAdapter.getItemCount():0);
    }

    @Override
    protected String getDefaultDeviceName() {
        return "生态家园";
    }

    /**
     * Field ids 0 to 6 and 8 to 10 are registered here. Ids 7 and 11 are read directly in
     * onReceiveData.
     */
    public DeviceViewPlant(String deviceName) {
        super(deviceName);
        addSensorItem(new TextField(0, "花盆数量",""));
        addSensorItem(new TextField(1, "反光镜光照值","").show());
        addSensorItem(new TextField(2, "反光镜启动阈值",""));
        addSensorItem(new TextField(3, "当前花盆未照射时光照值","").show());
        addSensorItem(new TextField(4, "当前花盆光照值","").show());
        addSensorItem(new TextField(5, "花盆有无光照差值",""));

        addSensorItem(new PlainField(6, "花盆接收光照射的时间"));
        addSensorItem(new ChoiceField(8, "水箱水位", new String[]{"低","高"}));
        addSensorItem(new PlainField(9, "土壤湿度").show());
        addSensorItem(new PlainField(10, "土壤湿度阈值"));

        // Presets, plant hours and sunlight hours share this one preferences file.
        sharedPreferences = uiOperation.getContext().getSharedPreferences("plant_preferences", Context.MODE_PRIVATE);
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.device_plant;
    }

    @Override
    protected void onInitView(View rootView) {
        textViewWaterLevel = (TextView)rootView.findViewById(R.id.textViewWaterLevel);
        textViewPlantLight = (TextView)rootView.findViewById(R.id.textViewPlantLight);
        textViewIndoorLihgt = (TextView)rootView.findViewById(R.id.textViewIndoorLihgt);
        textViewLightWidth = (TextView)rootView.findViewById(R.id.textViewLightWidth);
        textViewMirrorLight = (TextView)rootView.findViewById(R.id.textViewMirrorLight);
        textViewMirrorStartThreshold = (TextView)rootView.findViewById(R.id.textViewMirrorStartThreshold);
        textViewPlantCount = (TextView)rootView.findViewById(R.id.textViewPlantCount);
        textViewSunLightHours = (TextView)rootView.findViewById(R.id.textViewSunLightHours);

        listviewPlants = (LinearLayout)rootView.findViewById(R.id.listviewPlants);
        // The panel starts empty. Received or restored plant counts resize it through
        // setPlantCount.
        plantItemAdapter = new PlantPanel(listviewPlants);
        plantItemAdapter.setItemCount(0);
        // Forwards the panel's control code and value unchanged to the device, using the frame
        // kind of the current data. Nothing is sent while no data is decoded.
        plantItemAdapter.setListener((controlCode, value) -> {
            BitFrameDecoder data = getData();
            if (null != data) {
                uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), controlCode, value));
            }
        });

        // The keys are the field ids from the constructor, so each view is paired with its field.
        // Field 8 is the water level and field 4 is the current plant light.
        sensorViews.append(8, textViewWaterLevel);
        sensorViews.append(4, textViewPlantLight);
        sensorViews.append(3, textViewIndoorLihgt);
        sensorViews.append(5, textViewLightWidth);
        sensorViews.append(1, textViewMirrorLight);
        sensorViews.append(2, textViewMirrorStartThreshold);

        buttonModifyLightWidth = (ImageView) rootView.findViewById(R.id.buttonModifyLightWidth);
        buttonModifyLightWidth.setOnClickListener((v)-> {
            BitFrameDecoder data = getData();
            if (null == data) return;

            // The dialog starts at field 5, or 0 if that field is missing. The entered value is
            // sent as control code 2 using the data captured at click time.
            Integer value = data.getIntValue(5);
            if (value == null) value = 0;

            NumberInputDialog dialog = new NumberInputDialog(uiOperation.getActivity(), "输入阈值宽度", value, 1023, 0, 1, (inputvalue) -> {
                uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 2, inputvalue));
            });
            dialog.show(true, false, false);

        });

        buttonSetAsStartThreshold = (ImageView) rootView.findViewById(R.id.buttonSetAsStartThreshold);
        buttonSetAsStartThreshold.setOnClickListener((v)-> {
            DialogHelper.showQueryDialog(uiOperation.getActivity(), "确定要把 \"当前反光镜光照值\" 设为 \"反光镜启动阈值\" 吗?",  new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                // The data is read again when the user confirms, so the mirror light value sent as
                // control code 1 is the latest one. A missing value sends nothing.
                BitFrameDecoder data = getData();
                if (null == data) return;

                Integer value = data.getIntValue(1);

                if (value != null) {
                    uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 1, value));
                }

                }
            });


        });

        buttonModifyStartThreshold = (ImageView) rootView.findViewById(R.id.buttonModifyStartThreshold);
        buttonModifyStartThreshold.setOnClickListener((v)-> {
            BitFrameDecoder data = getData();
            if (null == data) return;

            // Edits field 2 the same way as the light width above, but sends control code 1.
            Integer value = data.getIntValue(2);
            if (value == null) value = 0;

            NumberInputDialog dialog = new NumberInputDialog(uiOperation.getActivity(), "输入反光镜启动阈值", value, 1023, 0, 1, (inputvalue) -> {
                uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 1, inputvalue));
            });
            dialog.show(true, false, false);
        });



        buttonModifySunLightHours = (ImageView) rootView.findViewById(R.id.buttonModifySunLightHours);
        buttonModifySunLightHours.setOnClickListener((v)-> {
            AppDialog dialog = null;
            String[] items = new String[] {"1","2","3","4","5","6","7","8","9","10","11","12","13","14","15","16","17","18","19","20","21","22","23","24"};
            dialog=DialogHelper.createSimpleChoiceDialog(uiOperation.getActivity(), "设置日照时间(小时)", items, (dialog0, which) -> {
                // The choice index 0 to 23 maps to hours 1 to 24. The value is saved and the times
                // are recomputed, but only locally.
                int hours = 1 + which;
                setSunlightHours(hours, true,true);
            }, uiOperation.getContext().getString(android.R.string.cancel), null);
            dialog.show();
        });

        buttonModifyCount = (ImageView) rootView.findViewById(R.id.buttonModifyCount);
        buttonModifyCount.setOnClickListener((v)-> {
            String[] items = new String[] {"1","2","3","4","5","6","7","8","9","10"};
            AppDialog dialog=DialogHelper.createSimpleChoiceDialog(uiOperation.getActivity(), "修改花盆数量", items, (dialog0, which) -> {
                // The choice index maps to 1 to 10 plants. The update flag is false, so the device
                // is changed only by the send button.
                int plantCount = 1 + which;
                setPlantCount(plantCount, false);
            }, uiOperation.getContext().getString(android.R.string.cancel), null);
            dialog.show();
        });


        buttonSendTimesToDevice = (Button) rootView.findViewById(R.id.buttonSendTimesToDevice);
        buttonCancelSendTimesToDevice = (Button) rootView.findViewById(R.id.buttonCancelSendTimesToDevice);
        buttonCancelSendTimesToDevice.setVisibility(View.GONE);
        // Cancelling drops local edits by hiding both buttons and asking the device to resend its
        // values.
        buttonCancelSendTimesToDevice.setOnClickListener((v)-> {
            BitFrameDecoder data = getData();
            if (null == data) return;
            buttonSendTimesToDevice.setVisibility(View.GONE);
            buttonCancelSendTimesToDevice.setVisibility(View.GONE);
            uiOperation.sendMessage(SensorMessage.getRefreshMessage(data.getFrame().getKind()));

        });
        buttonSendTimesToDevice.setVisibility(View.GONE);
        buttonSendTimesToDevice.setOnClickListener((v)-> {
            // Sends the plant count first (count = items - 1) with a refresh, then every item's
            // minutes, and hides both buttons afterwards.
            setPlantCount(plantItemAdapter.getItemCount()-1, true);
            saveAllTimes();
            buttonSendTimesToDevice.setVisibility(View.GONE);
            buttonCancelSendTimesToDevice.setVisibility(View.GONE);
        });

        buttonLoadPreset = (Button) rootView.findViewById(R.id.buttonLoadPreset);
        buttonLoadPreset.setOnClickListener((v)-> {
            ArrayList<String> arrayList=new ArrayList<>();
            Map<String, ?> records = sharedPreferences.getAll();
            // Only keys with the "]]" prefix are presets. The prefix is removed for display and
            // added back when one is chosen, so "]]summer(3花盆)" is listed as "summer(3花盆)".
            for (String key : records.keySet()) {
                if (key.startsWith("]]")) {
                    arrayList.add(key.substring(2));
                }
            }
            // The array is filled by toArray before the dialog uses it, so the click handler can
            // index items with the chosen position.
            String[] items = new String[arrayList.size()];
            AppDialog dialog=DialogHelper.createSimpleChoiceDialog(uiOperation.getActivity(), "预设值列表", arrayList.toArray(items), (dialog0, which) -> {
                final String s = "]]" + items[which];
                AppDialog dialog1=DialogHelper.buildDialog(uiOperation.getActivity(), null, uiOperation.getContext().getString(R.string.please_choose_operation), null, null, false);
                dialog1.setMessageText("选定配置名：" + s.substring(2) + "\n\n注意：点“加载配置”后要点按钮“保存到设备”生效。");
                dialog1.setOnCancelListener(null);
                dialog1.setPositiveText("加载该配置").setPositiveClick(v1 -> {
                    // Loading only stages the values. The dialog text tells the user to press the
                    // save-to-device button.
                    loadConfig(s);
                    dialog1.dismiss();
                });
                dialog1.setNegativeText("删除该配置").setNegativeClick(v1 -> {
                    SharedPreferences.Editor editor = sharedPreferences.edit();
                    // Deleting removes only the selected key. The list is rebuilt the next time
                    // this button is pressed.
                    editor.remove(s);
                    editor.apply();
                    dialog1.dismiss();
                });
                dialog1.show();
            }, uiOperation.getContext().getString(android.R.string.cancel), null);
            dialog.show();
        });

        buttonSavePreset = (Button) rootView.findViewById(R.id.buttonSavePreset);
        buttonSavePreset.setOnClickListener((v)-> {
            final EditText editText = new EditText(uiOperation.getContext());
            editText.setTextColor(AppUtils2.getColorSafe(uiOperation.getContext(), R.color.colorText));
            AppDialog dialog = DialogHelper.buildDialog(uiOperation.getActivity(), editText, "输入预设名称", null, (dialog1,which)->{}, true);
            dialog.setMessageText("注意：配置名末尾会自动添加当前花盆的个数。");
            dialog.setPositiveText("保存").setPositiveClick(arg0 -> {
                // The name is trimmed, and an empty name shows an error. The dialog closes only
                // for a non-empty name, even if saving then fails because data is missing.
                String configName = editText.getText().toString().trim();
                if (configName.length() > 0) {
                    dialog.dismiss();

                    BitFrameDecoder data = getData();
                    Integer lightWidth = data != null ? data.getIntValue(5) : null;
                    Integer startThreshold = data != null ? data.getIntValue(2) : null;

                    if (lightWidth != null && startThreshold != null) {
                        // The parts are joined by spaces in the order loadConfig expects: field 5,
                        // field 2, sunlight hours, then the comma list.
                        String s = lightWidth + " " + startThreshold + " " + plantItemAdapter.getExposureHours() + " " + getCurrentPlantTimesString();

                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        // The key adds the plant count, so "summer" with four items becomes
                        // "]]summer(3花盆)". Saving the same name with the same count overwrites it.
                        editor.putString("]]" + configName + "(" + (plantItemAdapter.getItemCount()-1) + "花盆)", s);
                        editor.apply();
                    } else {
                        DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(), "数据未完全获取，请先刷新设备界面", "保存失败");
                    }

                } else {
                    DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(), "预设名称不可为空", "保存失败");

                }
            });
            dialog.show();
        });

        toggleButtonTimeMode = (ToggleButton) rootView.findViewById(R.id.toggleButtonTimeMode);
        toggleButtonTimeMode.setOnClickListener((v)-> {
            BitFrameDecoder data = getData();
            if (null == data) return;

            int value;
            // Checked sends 1 and unchecked sends 0 with control code 6. onReceiveData sets this
            // toggle from field 11.
            Boolean aBoolean = ((ToggleButton) v).isChecked();
            if (aBoolean) value = 1; else value = 0;

            uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), 6, value));

        });

        // Restores the sunlight hours, 8 when none are saved, and the plan hours, without sending
        // anything or refreshing the device.
        int sunHours = sharedPreferences.getInt("sunLightHours", 8);
        setSunlightHours(sunHours,false,false);
        loadPlanExposureHoursFromString(sharedPreferences.getString("planExposureHours",null),false);
    }

    @Override
    protected boolean onReceiveData(int deviceId) {
        // The base class decides whether the frame is usable. After that, deviceId -1 updates
        // every field below and any other id updates only its own field.
        if (!super.onReceiveData(deviceId)) return false;

        BitFrameDecoder data = getData();

        if (deviceId == -1 || deviceId == 0) {
            Integer value = data.getIntValue(0); // 花盆数量
            if (value != null) {
                // The received count goes through setPlantCount without sending it back, so the
                // list resizes to count + 1 items.
                setPlantCount(value, false);
            }
        }
        if (deviceId == -1 || deviceId == 9) { // 土壤湿度
            byte[] soilHumidities = data.getByteArray(9);
            if (soilHumidities != null) {
                // Soil byte i goes to item 1 + i, skipping item 0. The & 0xFF gives 0 to 255, and
                // bytes with no matching item are ignored.
                for (int i = 0; i < soilHumidities.length;) {
                    PlantItem item = plantItemAdapter.getItem(1 + i);
                    if (null != item) {
                        item.setSoilHumidity(soilHumidities[i] & 0xFF);
                    }
                    i++;
                }
            }
        }
        if (deviceId == -1 || deviceId == 10) { // 土壤湿度阈值
            byte[] soilHumidityThresholds = data.getByteArray(10);
            if (soilHumidityThresholds != null) {
                // The thresholds use the same 1 + i mapping as the soil humidity above.
                for (int i = 0; i < soilHumidityThresholds.length;) {
                    PlantItem item = plantItemAdapter.getItem(1 + i);
                    if (null != item) {
                        item.setHumidityThreshold(soilHumidityThresholds[i] & 0xFF);
                    }
                    i++;
                }
            }
        }
        if (deviceId == -1 || deviceId == 6) { // 花盆接收光照射的时间
            byte[] plantLightExposureMinutes = data.getByteArray(6);
            if (plantLightExposureMinutes != null) {
                // Unlike the soil arrays, exposure byte i goes to item i, starting at item 0.
                for (int i = 0; i < plantLightExposureMinutes.length; i++) {
                    PlantItem plantItem = plantItemAdapter.getItem(i);
                    if (plantItem != null) {
                        plantItem.setExposureMinutes(plantLightExposureMinutes[i] & 0xFF);
                    }
                }
            }
        }
        if (deviceId == -1 || deviceId == 7) { // 当前花盆曝光时间(2byte)
            Integer value = data.getIntValue(7);
            if (value != null) {
                // The low byte is the plant index and the upper bits are the remaining minutes.
                // For example, 773 (0x0305) gives index 5 and 3 minutes.
                int plantIndex = value & 0xFF;
                int remainedMinutes = value >> 8;
                plantItemAdapter.updateSunlight(plantIndex, remainedMinutes);
            }
        }
        if (deviceId == -1 || deviceId == 11) { // 日照模式
            Integer value = data.getIntValue(11);
            if (value != null) {
                // Only a low byte of 1 checks the toggle; any other value unchecks it.
                int lowbyte = value & 0xFF;
                if (lowbyte == 1) {
                    toggleButtonTimeMode.setChecked(true);
                } else {
                    toggleButtonTimeMode.setChecked(false);
                }
            }
        }
        return true;
    }

    @Override
    public int getDeviceType() {
        return 7;
    }
}
