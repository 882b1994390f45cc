/*
 * Drives the device-info page of the control panel: a header with battery, connection and project
 * state, plus a list with one row per sensor or actuator value. The parent ControlPanel supplies
 * the value list; BoardManager.getParamItems supplies the matching field descriptions by the same
 * position. Live values arrive as EventBus events and redraw single rows. Tapping a row expands
 * its controls, and those controls push new values through the activity's JSParser, subject to
 * canSend. setupViews must run first, because every other method uses the views it binds. release
 * unregisters from EventBus.
 */
package ui.control;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.BatteryManager;
import android.text.Html;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitblockly.ui.BlocklyInputDialog;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.start.SplashActivity;
import com.daltavex.bitsensorctrlcenter.utils.ui.BlurImageView;
import com.daltavex.bittoy.BrandConfig;
import com.daltavex.bittoy.Product;
import com.flask.colorpicker.ColorPickerView;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;
import java.util.ArrayList;
import java.util.Locale;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;
import anim.ViewAnimations;
import app.selection.BrandChooseFragment;
import app.vision.SensorNames;
import app.control.button.CameraController;
import app.device2.DeviceConnector;
import app.device2.DeviceInfo;
import app.device2.Dimensions;
import app.article.ArticleDocument;
import httpclient.HttpCallback;
import math.MathUtils;
import view.Field2;
import app.block.pin.ModuleFactory;
import app.dornevia.web.Downloader;
import app.colorpicker.ColorPickerBuilder;
import menu.PopupMenuItem;
import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.AppUtils2;

/**
 * The header views come either from the page root or from an inflated list header. setupViews
 * records which layout was used in hasHeaderView, and list positions are shifted by one whenever
 * that flag is set.
 */
public class SensorInfoPage extends BasePage {
    private View addSensorLayout;
    private View editButton;
    private CheckBox simulationCheck;
    private TextView programNameText;
    private ListView sensorList;
    private ItemAdapter<Double> sensorAdapter;
    private ImageView boardImage;
    private TextView phoneVoltageText;
    private TextView batteryVoltageText;
    private TextView batteryLowText;
    private ProgressBar batteryProgress;
    private ImageView appModeImage;
    private View syncSensorsButton;
    private ImageView remoteRxImage;
    private ImageView remoteTxImage;
    /**
     * Cleared while the user drags a row's seek bar and restored on release, so incoming sensor
     * events do not rebind the row under the finger; onEvent checks it before redrawing.
     */
    private boolean sensorUpdatesEnabled = true;
    /**
     * True when the board image and device controls sit in a ListView header. List position 0 is
     * then the header, so each sensor index equals the list position minus one.
     */
    private boolean hasHeaderView;
    private TextView noSensorText;
    private View rmOnlineButton;
    private TextView deviceAddrText;
    /**
     * Set by onHide and cleared by onShow; onEvent redraws rows only while it is true.
     */
    private boolean resumed = false;
    /**
     * Index, in sensor coordinates (header already subtracted), of the row whose control panel is
     * expanded; -1 means none. refresh resets it, and a second tap on the same row resets it too.
     */
    private int selectedIndex = -1;

    /**
     * Hands the page layout and the panel listener to BasePage; views are not bound until
     * setupViews.
     */
    SensorInfoPage(CameraController controller, ControlPanel listener) {
        super(controller, R.layout.bitblock_ctrlpage_info, listener);
    }

    /**
     * Fills one list row from field i of BoardManager.getParamItems and its current value item, so
     * position i in the adapter must match index i in that sparse array. Only the row equal to
     * selectedIndex, and only when a JSParser exists, shows the control strip. Every listener is
     * set again on each bind and captures this bind's item, type and device code, so a button acts
     * on the value shown at the last redraw. Returns early when the activity is gone or no field
     * exists at that index.
     */
    @SuppressLint({"DefaultLocale", "ClickableViewAccessibility"})
    private void bindSensorItem(ItemViewHolder holder, Double item, int i) {
        BitBlocklyActivity baseActivity = host.getActivity();
        if (baseActivity == null) return;

        // valueAt works by storage order, not by key, so the row order follows the sparse array's
        // ascending keys.
        SparseArray<Field2> sensorItems = BoardManager.getParamItems();
        Field2 sensor = sensorItems.valueAt(i);
        if (sensor == null) {
            Log.e("sensorItems", sensorItems.toString());
            return;
        }
        int type = sensor.getType();

        holder.setText(R.id.textViewSensorName, sensor.getShortLabel());
        holder.setText(R.id.textViewSensorType, sensor.getUnitName());
        // The variable label is one letter offset by the field type, for example type 2 gives 'c'.
        holder.setText(R.id.textViewVarName, "" + (char) ('a' + type));

        // The port column shows the channel name that the program's controller resolves from the
        // field suffix, not the raw suffix.
        holder.setText(R.id.textViewPortId, baseActivity.getProgramDocument().getController().resolveChannelName(sensor.getSuffix()));


        String sensorProductId = sensor.getPrefix();
        holder.setText(R.id.textViewModuleID, sensorProductId);


        // Unknown module codes fall back to the generic sensor icon. The resolved icon id is used
        // again below to choose the button set.
        Integer iconId = ModuleFactory.iconByCode.get(sensorProductId);

        if (iconId == null) iconId = R.drawable.mod_sensor;
        BlurImageView imageViewBoard = holder.getView(R.id.imageViewBoard);
        imageViewBoard.setImageResource(iconId);
        final int unitIndex = sensor.getUnitIndex();

        // Besides returning the text, this call sets the blur and glow colour of the row icon as a
        // side effect.
        String valueText = formatSensorValue(sensor, item, imageViewBoard);
        holder.setText(R.id.textViewValue, valueText);
        holder.setTag(R.id.imageViewModHelp, sensorProductId);
        holder.setOnClickListener(R.id.imageViewModHelp, v -> openModuleHelp(baseActivity, v));

        // Controls stay hidden on every other row. Because ListView recycles row views, the
        // explicit hide in both else branches keeps an old expanded strip from showing on a reused
        // row.
        if (selectedIndex == i) {
            final JSParser parser = baseActivity.getJsParser();
            if (parser != null) {
                holder.setVisible(R.id.layoutCtrls, true);

                final int deviceCode = BoardManager.getDeviceCode();
                final int order = sensor.getOrder();
                // LED handling depends only on unit index 41; isColor narrows it to order 1, which
                // opens the colour picker instead of the number input.
                boolean isLed = unitIndex == 41;
                boolean isColor = isLed && order == 1;

                holder.setOnClickListener(R.id.imageViewSetValue, v -> handleSetValueClick(isLed, unitIndex, isColor, item, baseActivity, parser, type, deviceCode, v));

                holder.setOnClickListener(R.id.imageViewDn, v -> decrementValue(item, unitIndex, isLed, parser, type, deviceCode, v));

                holder.setOnClickListener(R.id.imageViewUp, v -> incrementValue(item, unitIndex, isLed, parser, type, deviceCode, v));


                RangeSeekBar seekBarValue = holder.getView(R.id.seekbarValue);
                seekBarValue.setIndicatorTextDecimalFormat("0");

                // Seek bar range and the starting thumb position depend on the unit. Unit 42 is
                // shown as a ratio from 3 to 100 percent, unit 2 as 0..1023, and all others as
                // -1023..1023. The value is clamped into the chosen range, so 1500 on a unit-2 row
                // shows as 1023.
                int valueAsInt = item.intValue();
                if (unitIndex == 42) {
                    seekBarValue.setRange(3, 100);
                    seekBarValue.setTickMarkTextArray(new CharSequence[]{"3", "50", "100"});
                    // getRatio gives a fraction that is scaled to percent. A ratio of 0.5 puts the
                    // thumb at 50, and anything under 0.03 is held at the bar's minimum of 3.
                    valueAsInt = (int) (MathUtils.getRatio(valueAsInt) * 100);
                    if (valueAsInt > 100) {
                        valueAsInt = 100;
                    } else if (valueAsInt < 3) {
                        valueAsInt = 3;
                    }
                } else {
                    if (unitIndex == 2) {// 模拟量0-1023
                        seekBarValue.setRange(0, 1023);
                        seekBarValue.setTickMarkTextArray(new CharSequence[]{"0", "500", "1023"});
                        if (valueAsInt > 1023) {
                            valueAsInt = 1023;
                        } else if (valueAsInt < 0) {
                            valueAsInt = 0;
                        }
                    } else { // 数字量和pwm量 -1023~1023
                        seekBarValue.setRange(-1023, 1023);
                        seekBarValue.setTickMarkTextArray(new CharSequence[]{"-1023", "0", "1023"});
                        if (valueAsInt > 1023) {
                            valueAsInt = 1023;
                        } else if (valueAsInt < -1023) {
                            valueAsInt = -1023;
                        }
                    }
                }
                // A final copy is taken because valueAsInt is reassigned above and cannot be
                // captured directly.
                final int value = valueAsInt;
                seekBarValue.setOnRangeChangedListener(new OnRangeChangedListener() {
                    @Override
                    public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {

                    }

                    // 暂停传感器值刷新
                    @Override
                    public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                        sensorUpdatesEnabled = false;
                    }

                    // 恢复刷新并发送滑块值
                    @Override
                    public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                        sensorUpdatesEnabled = true;
                        // For unit 42 the thumb percent is turned back into a value with withRatio
                        // against the row's current value, so progress 50 sends withRatio(item,
                        // 0.5). Other units send the thumb position as is.
                        int sendValue = unitIndex == 42 ?
                                MathUtils.withRatio(item.intValue(), view.getLeftSeekBar().getProgress() / 100.0f)
                                : (int) view.getLeftSeekBar().getProgress();
                        if (canSend(true)) {
                            // LED rows accept writes only while the simulation box is checked; a
                            // toast is shown otherwise. The same rule appears in every send path
                            // below except sendZero, sendOne and the hold button.
                            if (isLed && !simulationCheck.isChecked()) {
                                DialogHelper.showToastText("仿真模式下才可以设置");
                            } else {
                                parser.SendSensor(type, sendValue, deviceCode, 0.02);
                            }
                        }
                    }
                });
                // The progress is set only when it differs, so a redraw does not move a thumb that
                // already shows the value.
                if ((int) seekBarValue.getLeftSeekBar().getProgress() != value) {
                    seekBarValue.setProgress(value);
                }
                holder.setOnClickListener(R.id.textViewSendZero, v -> sendZero(parser, type, deviceCode, v));

                // These six module icons get a hold-to-send button: only the "1" button is shown,
                // and it sends 1 on press and 0 on release. Its click listener is cleared, so a
                // tap does not send a third value.
                if (iconId == R.drawable.mod_il5 || iconId == R.drawable.mod_il6
                        || iconId == R.drawable.mod_il7
                        || iconId == R.drawable.mod_ip1
                        || iconId == R.drawable.mod_ip2
                        || iconId == R.drawable.mod_ip3) {

                    holder.setVisible(R.id.textViewSendZero, false);
                    holder.setVisible(R.id.textViewSendOne, true);
                    // Listener slots on recycled rows keep whatever the last bind put there, so
                    // each branch sets or clears both the touch and the click handler it relies
                    // on.
                    holder.setOnTouchListener(R.id.textViewSendOne, (v, event) -> handleTouchOne(parser, type, deviceCode, v, event));
                    holder.setOnClickListener(R.id.textViewSendOne, null);

                } else {
                    // Unit 42 rows show only the zero button. Non-icon rows with other units get
                    // separate click-to-send buttons for 0 and 1, with the hold handler removed.
                    if (unitIndex == 42) {
                        holder.setVisible(R.id.textViewSendZero, true);
                        holder.setVisible(R.id.textViewSendOne, false);

                    } else {
                        holder.setVisible(R.id.textViewSendZero, true);
                        holder.setVisible(R.id.textViewSendOne, true);

                        holder.setOnTouchListener(R.id.textViewSendOne, null);
                        holder.setOnClickListener(R.id.textViewSendOne, v -> sendOne(parser, type, deviceCode, v));
                    }
                }
            } else {
                holder.setVisible(R.id.layoutCtrls, false);
            }
        } else {
            holder.setVisible(R.id.layoutCtrls, false);
        }

    }

    /**
     * Returns the display text for a value and, as a side effect, sets the blur level and colour
     * of the given icon. When the module is compatible with the field, the value drives the glow.
     * When it is not, the icon is dimmed and units 35, 11 and 41 (order 0) get decoded text. Any
     * other case returns the value with two decimals.
     */
    @SuppressLint("DefaultLocale")
    public static String formatSensorValue(Field2 sensor, Double item, BlurImageView imageViewBoard) {
        int unitIndex = sensor.getUnitIndex();
        // Locale.CHINA fixes the decimal separator to a dot, so 3.14159 becomes "3.14" whatever
        // the device locale.
        String valueText = String.format(Locale.CHINA, "%.2f", item);
        // isCompatible pairs the unit index with the field order; the branch chosen here decides
        // whether the value lights the icon or is decoded into text.
        boolean isCompatibleModule = ModuleFactory.isCompatible(unitIndex, sensor.getOrder());
        if (isCompatibleModule) { // 当前积木类型和所选模块类型兼容
            String sensorSuffix = sensor.getSuffix();
            // Units 41 and 42 treat the value as a packed colour. The icon glows in that colour at
            // blur 13, and the text is three zero-padded channels, for example "255,000,128".
            if (unitIndex == 42 || unitIndex == 41) {
                int color = item.intValue();
                imageViewBoard.setBlur(13, color);
                valueText = String.format(Locale.CHINA, "%03d,%03d,%03d"
                        , Color.red(color), Color.green(color), Color.blue(color));
                Log.e("get:", valueText);
            } else if (ModuleFactory.isOutput(unitIndex) && (sensorSuffix.equals("5") || sensorSuffix.equals("6,7"))) {
                // The value is compared to exact 1 and 0 first; a Double unboxes here, so 1.0
                // matches the first test.
                if (item == 1D) {
                    imageViewBoard.setBlur(13, Color.RED);
                } else if (item == 0) {
                    imageViewBoard.setBlur(0, Color.RED);
                } else if (item > 665D || item < 0D) {
                    imageViewBoard.setBlur(20, Color.RED);
                } else {
                    // Integer division gives a stepped glow, for example 350 gives 350 / 35 + 1 =
                    // 11 and 34 gives 1.
                    imageViewBoard.setBlur(item.intValue() / 35 + 1, Color.RED);
                }

            } else {
                // Any other compatible module glows fully for a nonzero value and stays dark for
                // zero.
                imageViewBoard.setBlur(item == 0 ? 0 : 13, Color.RED);
            }

        } else {
            imageViewBoard.setBlur(0, Color.RED);
            // Unit 35 packs a 16-bit display word: the top two bits choose the format and the low
            // 14 bits hold a signed number.
            if (unitIndex == 35) {
                // Example: 0x4000 | 123 gives format 1 and d = 123.
                int type = (item.intValue() & 0b1100_0000_0000_0000) >> 14;
                int d = item.intValue() & 0b0011_1111_1111_1111;
                boolean isNeg = (d & 0b0010_0000_0000_0000) != 0;

                // Bit 13 is the sign of the 14-bit field. OR-ing every higher bit extends it to a
                // negative int, so a field of 0x3FFF becomes -1.
                if (isNeg) d = d | 0b1111_1111_1111_1111_1100_0000_0000_0000;

                if (type == 0) {
                    // Format 0 splits four digits into two pairs, for example 1234 gives "12 34".
                    // Three-digit negatives keep a leading minus, for example -250 gives "-250".
                    // Values from -99 to 999 return an empty string.
                    if (d >= 9999) {
                        return "99 99";
                    } else if (d >= 1000) {
                        return String.format("%02d %02d", d / 100, d % 100);
                    } else if (d <= -100 && d >= -999) {
                        d = -d;
                        return String.format("-%01d%02d", d / 100, d % 100);
                    } else {
                        // The method returns here directly, so the valueText assignments after
                        // this block do not run for formats 0 to 2.
                        return "";
                    }
                } else if (type == 1) {
                    if (d >= 9999) {
                        return "999.9";
                    } else if (d >= 0) {
                        // Format 1 shows one decimal place by dividing by ten: 123 gives "012.3",
                        // and -45 reaches the next branch and gives "-04.5".
                        return String.format("%03d.%01d", d / 10, d % 10);
                    } else if (d >= -999) {
                        d = -d;
                        return String.format("-%02d.%01d", d / 10, d % 10);
                    } else {
                        return "";
                    }
                } else if (type == 2) {
                    if (d >= 0 && d <= 9999) {
                        // Format 2 reads the number as HHMM, for example 930 gives "09:30";
                        // negative or oversized values give "".
                        return String.format("%02d" + ":" + "%02d", d / 100, d % 100);
                    } else {
                        return "";
                    }
                }
                // Format 3 has no layout and yields empty text.
                valueText = "";
            } else if (unitIndex == 11) { // 矩阵
                // Unit 11 keeps the low byte as an 8-digit bit pattern and the next byte as an
                // optional prefix, for example 0x0305 gives "3:00000101" and 0x0005 gives
                // "00000101".
                int v1 = item.intValue() & 0xff;
                int v2 = item.intValue() >> 8 & 0xff;

                String binString = Integer.toBinaryString(v1);

                StringBuilder sb2 = new StringBuilder();
                // toBinaryString drops leading zeros, so zeros are added until the pattern is
                // eight characters long.
                for (int i = 0; i < 8 - binString.length(); i++) sb2.append("0");
                sb2.append(binString);
                if (v2 != 0) {
                    valueText = v2 + ":" + sb2.toString();
                } else {
                    valueText = sb2.toString();
                }
            } else if (unitIndex == 41 && sensor.getOrder() == 0) { // 彩色传感器or色环传感器
                int colorIndex = item.intValue();
                // The index is checked against the name table. Out-of-range values keep the
                // two-decimal text, and a valid index such as 2 gives colorNames[2] + "(2)".
                if (colorIndex >= 0 && colorIndex < SensorNames.colorNames.length) {
                    valueText = SensorNames.colorNames[colorIndex] + "(" + colorIndex + ")";
                }
            }
        }
        return valueText;
    }

    /**
     * Reads the sticky battery broadcast without registering a real receiver. Any EXTRA_PLUGGED
     * value other than 0 counts as plugged in, including the -1 default used when the extra is
     * absent.
     */
    public static boolean isPluggedIn(Context context) {
        Intent intent = context.registerReceiver(null,
                new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int chargePlug = intent.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1);
        return chargePlug != 0;
    }

    /**
     * Decodes a device battery word and updates the header text, colour and low-battery banner.
     * Bit 15 selects the percent format; otherwise the word carries a voltage.
     */
    public void updateBatteryStatus(int voltage) {
        BitBlocklyActivity baseActivity = host.getActivity();
        if (baseActivity == null) return;

        batteryProgress.setVisibility(View.GONE);
        String text;
        batteryVoltageText.setTextColor(AppUtils2.getColorSafe(batteryVoltageText.getContext(), R.color.colorPrimaryBlueMedium));
        // In percent mode the low byte is the level. For example 0x8000 | 25 shows 25% in red with
        // a fading warning. At 1% or less the warning stays visible, and a running program is
        // stopped.
        if ((0x8000 & voltage) != 0) {//单位是百分比
            int voltageCap = voltage & 0x00ff;
            if (voltageCap <= 30) {
                batteryVoltageText.setTextColor(AppUtils2.getColorSafe(batteryVoltageText.getContext(), R.color.colorPrimaryRed));
                // The stop happens only while a program runs, so repeated reports at 1% do not
                // post the message again once it has stopped.
                if (voltageCap <= 1) {
                    batteryLowText.setText(String.format((AppConfig.isEnglish() ? "Device Power too Low" : "设备电量太低") + "：%1$d%%", voltageCap));
                    batteryLowText.setVisibility(View.VISIBLE);
                    if (baseActivity.isProgramRunning()) {
                        baseActivity.stopProgram();
                        // Message code 11 goes through the host's handler, and the text is chosen
                        // by the English setting at this point.
                        host.postMessageObj(11, AppConfig.isEnglish() ? "The device battery is too low to run, please charge it" : "电量太低，无法运行，请充电");
                    }
                } else {
                    batteryLowText.setText(String.format(batteryLowText.getContext().getString(R.string.device_power_low) + "：%1$d%%", voltageCap));
                    ViewAnimations.toggleFade(batteryLowText, 3, 1000);
                }
            } else {
                batteryLowText.setVisibility(View.GONE);
            }

            text = String.format(baseActivity.getString(R.string.device) + "：%1$d%%", voltageCap);
        } else {//单位是伏
            // In volt mode bits 16 to 26 hold hundredths of a volt, for example 370 << 16 shows
            // "3.70V".
            int voltageV = (voltage >> 16) & 0x07ff;
            text = String.format(baseActivity.getString(R.string.device) + "：%1$.2fV", voltageV / 100f);
        }

        batteryVoltageText.setText(text);
    }

    /**
     * Rebuilds the page header for the current app mode, board type, connection and project.
     * clearBattery wipes the battery readout; otherwise the progress spinner shows only when a
     * battery text already exists. The expanded row is collapsed as well.
     */
    public void refresh(boolean clearBattery) {
        final BitBlocklyActivity baseActivity = host.getActivity();
        if (baseActivity == null) return;

        JSParser parser = baseActivity.getJsParser();
        if (parser != null) {
            // The remote indicators follow the MQTT client's connection state, and only when a
            // parser exists.
            setRemoteVisible(parser.getMqttClient().isConnected());
        }

        if (clearBattery) {
            batteryProgress.setVisibility(View.GONE);
            batteryVoltageText.setText("");
            batteryLowText.setVisibility(View.GONE);
        } else {
            batteryProgress.setVisibility(batteryVoltageText.getText().length() > 0 ? View.VISIBLE : View.GONE);
        }

        // Positions may have changed since the last bind, so the expanded row is reset before the
        // list next redraws.
        selectedIndex = -1;
        final int appMode = AppConfig.getHostApp().getAppMode();
        switch (appMode) {
            case 2:
                appModeImage.setImageResource(R.drawable.ic_appmode_beginner_128dp);
                break;
            case 1:
                appModeImage.setImageResource(R.drawable.ic_appmode_application_128dp);
                break;
            default:
                appModeImage.setImageResource(R.drawable.ic_appmode_expert_128dp);
                break;
        }
        final BoardManager.BoardType boardType = BoardManager.getBoardType();
        // Sensor editing is offered only on eBitMaker boards outside app mode 1, and not for the
        // "cx8" main board, the "KaZi" brand or a document that disallows sensor editing.
        if (boardType == BoardManager.BoardType.eBitMaker) {
            if (appMode == 1) {
                addSensorLayout.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
            } else if (BoardManager.getMainBoardId().equals("cx8") || AppConfig.brandIdName.equals("KaZi") || !baseActivity.getProgramDocument().isSensorEditable()) {
                addSensorLayout.setVisibility(View.GONE);
                editButton.setVisibility(View.GONE);
            } else {
                // The add-sensor prompt shows only while the panel has no sensor values yet.
                addSensorLayout.setVisibility(listener.getSensorValues().size() == 0 ? View.VISIBLE : View.GONE);
                editButton.setVisibility(View.VISIBLE);
            }
        } else {
            addSensorLayout.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
        }
        switch (boardType) {
            case ePianoMini:
                boardImage.setImageResource(R.drawable.board_piano_mini);
                break;
            case eBalanceCar:
                boardImage.setImageResource(R.drawable.board_balance_car);
                break;
            case ePiano:
                boardImage.setImageResource(R.drawable.board_piano);
                break;
            case eBitMaker:
                boardImage.setImageResource(BoardManager.getCurrentBoardIcon());
                break;
        }

        // The sync button exists in both layouts; it is visible only for a connected link in
        // device mode 0.
        if (syncSensorsButton != null) {
            DeviceConnector conn = null;
            LocalService localService = baseActivity.getLocalService();
            if (localService != null) conn = localService.getConnection();
            syncSensorsButton.setVisibility(conn != null
                    && conn.getDeviceMode() == 0
                    && conn.isConnected() ? View.VISIBLE : View.GONE);
        }

        refreshProjectInfo();
        deviceAddrText.setText(String.valueOf(BoardManager.getDeviceCode()));
        // The tag is set only in the header layout, where the empty text is toggled here from the
        // adapter count rather than by setEmptyView.
        if (noSensorText.getTag() != null) {
            noSensorText.setVisibility(sensorAdapter.getCount() > 0 ? View.GONE : View.VISIBLE);
        }

    }

    /**
     * Shows the phone battery percent and warns when it is low, unless the phone is charging. At
     * 10% or less a fading banner appears, but only if no other warning is visible. At 3% or less
     * message 11 is also posted, once per call.
     */
    public void updatePhoneBattery(int voltage) {
        final Activity baseActivity = host.getActivity();
        if (baseActivity == null) return;

        String text = String.format(baseActivity.getString(R.string.phone) + "：%1$d%%", voltage);
        phoneVoltageText.setText(text);
        //如果手机是充电状态，则不提示电量低
        if (isPluggedIn(host.getAppContext())) return;

        if (voltage <= 10) {
            if (batteryLowText.getVisibility() != View.VISIBLE) {
                batteryLowText.setText(String.format(AppConfig.isEnglish() ? "Phone Power Low：%1$d%%"
                        : "手机电量低：%1$d%%", voltage));
                ViewAnimations.toggleFade(batteryLowText, 5, 1000);
            }
            if (voltage <= 3) {
                host.postMessageObj(11, String.format(AppConfig.isEnglish() ? "The phone battery is below %1$d percent, please charge" : "手机电量低于百分之%1$d, 请给手机充电", voltage));
            }
        }
    }

    /**
     * 非默认品牌时显示产品帮助页，返回true表示已处理
     */
    public boolean tryOpenHelp() {
        // Brands other than "BitMake" handle help themselves. Returns true to tell the caller to
        // stop, even when only a "no help" toast was shown or the activity is gone. Returns false
        // only for the default brand.
        if (!AppConfig.brandIdName.equals("BitMake")) {
            BitBlocklyActivity baseActivity = host.getActivity();
            // Returning true here keeps callers from opening the default help page with no
            // activity.
            if (baseActivity == null) return true;

            BrandConfig bc = BrandChooseFragment.loadBrandConfig(AppConfig.brandIdName);
            if (bc != null) {
                ArticleDocument article = baseActivity.getProgramDocument();
                String idName = article.getProductIdName();

                for (Product p : bc.products) {
                    if (p.idName.equals(idName)) {
                        WebViewDialog.showWebviewDialog(baseActivity, p.helpUrl, false, AppConfig.brandIdName, idName, false);
                        return true;
                    }
                }
            }
            DialogHelper.showToast(R.string.no_help_infomation);
            return true;
        }
        return false;
    }

    /**
     * Shows the three share actions in the order handleMenuItem expects by index: export as app
     * file, temporary share, publish.
     */
    public void showShareMenu(View v) {
        BitBlocklyActivity baseActivity = host.getActivity();
        if (baseActivity == null) return;

        me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(baseActivity);
        menu.setOrientation(1);
        ArrayList<PopupMenuItem> items = new ArrayList<>();
        items.add(new PopupMenuItem(baseActivity.getString(R.string.share_project_with_app)));
        items.add(new PopupMenuItem(baseActivity.getString(R.string.share_project_temperary)));
        items.add(new PopupMenuItem(baseActivity.getString(R.string.publish_to_my_works)));
        menu.setMenuItems(items);
        menu.setOnMenuClickListener((i, item) -> handleMenuItem(baseActivity, i, item));
        menu.show(v);
    }

    /**
     * The program is reloaded before any action, so the workspace file exported or shared matches
     * the current editor state. Returns the result of publishWork for index 2 and true otherwise.
     */
    private boolean handleMenuItem(BitBlocklyActivity baseActivity, int i, PopupMenuItem item) {
        baseActivity.reloadCurrentProgram();
        switch (i) {
            case 0:
                File project = new File(baseActivity.getWorkspaceFilePath());
                ProjectBrowserActivity.exportAsBitapp(baseActivity, project, baseActivity.findViewById(R.id.progressView));
                break;
            case 1:
                project = new File(baseActivity.getWorkspaceFilePath());
                ProjectBrowserActivity.shareFile(project.getAbsolutePath(), baseActivity.findViewById(R.id.progressView), baseActivity);
                break;
            case 2:
                return publishWork(baseActivity);
        }

        return true;

    }

    /**
     * Refuses to publish in app mode 1 and returns false. Incomplete articles, meaning empty text
     * or keywords of ten characters or fewer, open a three-button dialog: publish now with
     * defaults, cancel, or edit the article. Complete articles are shared at once, and true is
     * returned in both of those cases.
     */
    public boolean publishWork(BitBlocklyActivity baseActivity) {
        if (AppConfig.getHostApp().getAppMode() == 1) {
            DialogHelper.showToastText(AppConfig.isEnglish() ? "Can not publish works to the website under control mode" : "控制模式下，不可发布作品到网站");
            return false;
        }
        File workspaceFile = new File(baseActivity.getWorkspaceFilePath());
        ArticleDocument articleDocument = baseActivity.getProgramDocument();
        // The keyword test counts characters, so "a, b, c" (7 characters) is treated as
        // incomplete.
        if (articleDocument.getArticleText().length() == 0 || articleDocument.getKeywords().length() <= 10) {
            DialogHelper.postButtonDialog(baseActivity, Html.fromHtml(
                    AppConfig.isEnglish() ?
                            "The <font color=yellow>keywords or content</font> of the article are incomplete,You can <font color=yellow>Edit and republish</font> or <font color=yellow>Publish immediately</font>。<br><br>Statement: the material in the work, only for personal use, if there is infringement, please delete" :
                            "作品文章的<font color=yellow>关键字</font> 或者 <font color=yellow>内容</font>不完整，您可以选择 <font color=yellow>编辑文章</font>后重新发布 或者 <font color=yellow>立即发布</font>。<br><br>声明：作品中的素材，仅为个人学习使用，如有侵权请删除"),
                    baseActivity.getString(R.string.query),
                    AppConfig.isEnglish() ? "Publish" : "立即发布",
                    view -> publishProject(articleDocument, baseActivity, workspaceFile, view),
                    baseActivity.getString(R.string.cancel),
                    null,
                    baseActivity.getString(R.string.buttonEditArticle),
                    view -> editArticleFromPublish(baseActivity, view)
            );
        } else {
            ProjectBrowserActivity.shareArticle(workspaceFile, baseActivity, baseActivity.findViewById(R.id.progressView));
        }

        return true;
    }

    /**
     * Redraws one visible row in place, without notifying the adapter, so other rows and scroll
     * position are untouched. sensorId is a sensor index; header shifting converts the visible
     * range into the same terms. Rows outside the visible range are skipped and picked up when
     * they scroll in.
     */
    public void updateSensorRow(int sensorId, Double value) {
        int first = sensorList.getFirstVisiblePosition();
        int last = sensorList.getLastVisiblePosition();
        if (hasHeaderView) {
            first--;
            last--;
        }
        int offset = sensorId - first;
        // For example, with rows 3 to 8 visible, sensorId 2 or 9 returns here and sensorId 5 gives
        // offset 2.
        if (offset < 0 || sensorId > last) return;

        // getChildAt counts only attached child views, which start at the first visible position.
        View itemView = sensorList.getChildAt(offset);
        ItemViewHolder holder = (ItemViewHolder) itemView.getTag();

        bindSensorItem(holder, value, sensorId);
    }

    /**
     * Updates the project name and the simulation box from the current document and connection. A
     * missing sensor permission adds a marker and makes the name open the permission dialog;
     * otherwise the click handler is removed.
     */
    public void refreshProjectInfo() {
        BitBlocklyActivity baseActivity = host.getActivity();
        if (baseActivity == null) return;
        ArticleDocument doc = baseActivity.getProgramDocument();
        if (doc != null) {
            String name = doc.getName();
            if (SplashActivity.lacksSensorPermissions()) {
                name += " ⛔";
                programNameText.setOnClickListener(v -> showPermissionDialog(baseActivity, v));
            }else {
                programNameText.setOnClickListener(null);
            }
            programNameText.setText(name);
        }

        LocalService localService = baseActivity.getLocalService();
        if (localService != null) {
            DeviceConnector conn = localService.getConnection();
            if (conn != null) {
                int connState = conn.getConnState();
                // Connection states 0 and 4 show the simulation box as checked. setChecked fires
                // the checked-change listener, which recolours the label.
                simulationCheck.setChecked(connState == 0 || connState == 4);
            }
        }
    }

    /**
     * Toggles the remote-online button and both traffic indicators together.
     */
    public void setRemoteVisible(boolean visible) {
        int visibility = visible ? View.VISIBLE : View.GONE;
        rmOnlineButton.setVisibility(visibility);
        remoteRxImage.setVisibility(visibility);
        remoteTxImage.setVisibility(visibility);
    }

    /**
     * Makes the receive indicator visible if needed and blinks it once over 100 ms. The transmit
     * indicator below behaves the same way.
     */
    public void flashRemoteRx() {
        if (remoteRxImage.getVisibility() != View.VISIBLE) {
            remoteRxImage.setVisibility(View.VISIBLE);
        }
        ViewAnimations.toggleFade(remoteRxImage, 1, 100);
    }

    public void flashRemoteTx() {
        if (remoteTxImage.getVisibility() != View.VISIBLE) {
            remoteTxImage.setVisibility(View.VISIBLE);
        }
        ViewAnimations.toggleFade(remoteTxImage, 1, 100);
    }

    /**
     * Decides whether a value may be sent. Returns false only when the connection is in state 1,
     * and then, if asked, shows a connect hint 500 ms later. With no activity, no service or no
     * connection it returns true.
     */
    public boolean canSend(boolean showHint) {
        BitBlocklyActivity baseActivity = host.getActivity();
        if (baseActivity == null) return true;

        LocalService localService = baseActivity.getLocalService();
        if (localService != null) {
            DeviceConnector conn = localService.getConnection();
            // 需要先连接设备或开启仿真
            if (conn != null && conn.getConnState() == 1) {
                // The hint is posted with a delay instead of shown immediately, so it appears
                // after the tap that triggered it is handled.
                if (showHint) host.getHandler().postDelayed(() -> showConnectHint(baseActivity), 500);
                return false;
            }
        }
        return true;
    }

    /**
     * Switches the connection to simulation by clearing its device, then confirms with a toast;
     * nothing happens without a service or a connection.
     */
    public void enableSimulation(BitBlocklyActivity baseActivity) {
        LocalService localService = baseActivity.getLocalService();
        if (localService != null) {
            DeviceConnector conn = localService.getConnection();
            if (conn != null) {
                // A null device is what puts the connection into simulation here; the toast
                // follows the call.
                conn.setDevice(null, baseActivity);
                DialogHelper.showToast(R.string.simulation_mode_is_enabled);
            }
        }
    }

    /**
     * Binds all views and listeners for whichever layout the current mode and orientation inflate.
     * It also creates the sensor adapter over the panel's value list and registers the page with
     * EventBus. The battery banner and remote indicators are looked up in the activity, not the
     * page root, because they live outside this page's view tree.
     */
    @Override
    protected void setupViews(ViewGroup root) {
        final BitBlocklyActivity baseActivity = host.getActivity();
        if (baseActivity == null) return;

        hasHeaderView = false;
        boardImage = null;

        phoneVoltageText = root.findViewById(R.id.textViewPhoneVoltage);
        batteryVoltageText = root.findViewById(R.id.textViewBatteryVoltage);
        // These views are found through the activity, so they must exist in the activity layout.
        batteryLowText = baseActivity.findViewById(R.id.textViewBatteryLow);
        batteryProgress = root.findViewById(R.id.progressBarGetBattery);
        addSensorLayout = root.findViewById(R.id.layoutAlertAddSensor);

        appModeImage = root.findViewById(R.id.imageViewAppMode);
        editButton = root.findViewById(R.id.imageViewEdit);
        TextView editArticle = root.findViewById(R.id.buttonEditArticle);
        editArticle.setOnClickListener(v -> onEditArticleClick(baseActivity, v));

        editButton.setOnClickListener(new EditClickListener(baseActivity));
        simulationCheck = root.findViewById(R.id.checkBoxSimulation);
        simulationCheck.setOnClickListener(v -> toggleSimulation(baseActivity, v));

        simulationCheck.setOnCheckedChangeListener((buttonView, isChecked) -> updateSimulationColor(buttonView, isChecked));

        programNameText = root.findViewById(R.id.textViewProgramName);
        root.findViewById(R.id.textViewImageManage).setOnClickListener(new ImageManageClickListener(baseActivity));
        root.findViewById(R.id.textViewRecordManage).setOnClickListener(new RecordManageClickListener(baseActivity));
        root.findViewById(R.id.textViewAIManage).setOnClickListener(new AiManageClickListener(baseActivity));

        sensorList = root.findViewById(R.id.listViewOnlineSensor);

        // App mode 1 in landscape uses the small board image, which also opens main-board help on
        // tap; other cases use the full board image.
        if (AppConfig.getHostApp().getAppMode() == 1 && baseActivity.isLandscape()) {
            boardImage = root.findViewById(R.id.imageViewBoardSmall);
            if (boardImage != null) {
                boardImage.setOnClickListener(v -> openMainBoardHelp(baseActivity, v));
            }
        } else {
            boardImage = root.findViewById(R.id.imageViewBoard);
        }
        noSensorText = root.findViewById(R.id.textViewNoSensor);
        View imageViewBoardHelp = root.findViewById(R.id.imageViewBoardHelp);

        // If neither layout provides a board image, the board block is inflated as a list header.
        // The header then supplies the board image, help button, address, sync and remote buttons.
        if (boardImage == null) {
            hasHeaderView = true;
            View headerView = LayoutInflater.from(baseActivity).inflate(R.layout.board_view, null);
            boardImage = headerView.findViewById(R.id.imageViewBoard);
            sensorList.addHeaderView(headerView);
            imageViewBoardHelp = headerView.findViewById(R.id.imageViewBoardHelp);
            deviceAddrText = headerView.findViewById(R.id.textViewDeviceAddr);
            syncSensorsButton = headerView.findViewById(R.id.textViewSyncSensors);
            rmOnlineButton = headerView.findViewById(R.id.textViewRMOnline);
            // The tag marks the header layout for refresh, which then toggles the empty text
            // itself.
            noSensorText.setTag(1);
        } else {
            deviceAddrText = root.findViewById(R.id.textViewDeviceAddr);
            syncSensorsButton = root.findViewById(R.id.textViewSyncSensors);
            rmOnlineButton = root.findViewById(R.id.textViewRMOnline);
            // Without a header, ListView shows this text on its own when the adapter is empty.
            sensorList.setEmptyView(noSensorText);
        }

        // Looked up once here; setRemoteVisible and the flash methods assume these exist.
        remoteRxImage = baseActivity.findViewById(R.id.imageViewRemoteRx);
        remoteTxImage = baseActivity.findViewById(R.id.imageViewRemoteTx);

        syncSensorsButton.setOnClickListener(v -> onSyncClick(baseActivity, v));
        imageViewBoardHelp.setOnClickListener(v -> onBoardHelpClick(baseActivity, v));

        // The adapter wraps the panel's value list directly, so notifyDataSetChanged picks up
        // changes the panel makes to that list.
        sensorAdapter = new ItemAdapter<Double>(host.getAppContext(), R.layout.item_online_sensor, listener.getSensorValues()) {
            @Override
            protected void convert(ItemViewHolder holder, Double item, int position) {
                bindSensorItem(holder, item, position);
            }
        };
        sensorList.setAdapter(sensorAdapter);

        sensorList.setOnItemClickListener((parent, view, position, id) -> onSensorItemClick(parent, view, position, id));

        if (AppConfig.getHostApp().getAppMode() == 1) {
            root.findViewById(R.id.layoutButtons).setVisibility(View.GONE);
            if (baseActivity.isLandscape()) root.findViewById(R.id.imageViewBoardSmall).setVisibility(View.VISIBLE);
            editButton.setVisibility(View.GONE);
        }

        // Registration comes last, so events only arrive after every view and the adapter are
        // bound; release unregisters.
        EventBus.getDefault().register(this);
    }

    /**
     * Toggles the expanded row and redraws the list. A tap on the header row is ignored. Tapping
     * the last or first visible row scrolls after 300 ms, giving the expanded controls time to lay
     * out before the scroll.
     */
    private void onSensorItemClick(AdapterView parent, View view, int position, long id) {
        int lastIndex = sensorList.getLastVisiblePosition();
        int firstIndex = sensorList.getFirstVisiblePosition();
        if (hasHeaderView) {
            // After this shift, position and the visible bounds are in sensor coordinates, the
            // same as selectedIndex.
            if (position == 0) return;
            lastIndex--;
            firstIndex--;
            position--;
        }
        // A second tap on the expanded row collapses it; a tap on any other row moves the
        // expansion there.
        if (selectedIndex == position) {
            selectedIndex = -1;
        } else {
            selectedIndex = position;
        }
        sensorAdapter.notifyDataSetChanged();

        // The scroll targets are read again when the delayed call runs, not at tap time.
        if (position == lastIndex) {
            host.getHandler().postDelayed(this::scrollToLastItem, 300);

        } else if (position == firstIndex) {
            host.getHandler().postDelayed(this::scrollToFirstItem, 300);
        }

    }

    /**
     * Clearing the flag stops onEvent from redrawing rows.
     */
    @Override
    public void onShow() {
        resumed = false;
    }

    /**
     * Unregisters first and checks beforehand, so a second release call does not fail on an
     * unregistered subscriber.
     */
    @Override
    public void release() {
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.release();
    }

    /**
     * Sets the flag that lets onEvent redraw rows, then asks the panel to refresh without a full
     * rebuild.
     */
    @Override
    public void onHide() {
        resumed = true;
        listener.refreshPanels(false);
    }

    /**
     * Runs on the main thread because it touches views. A non-negative index redraws that one row;
     * a negative index redraws the whole list. Events are dropped while the flag is clear or a
     * seek bar is held.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ControlPanel.SensorEvent2 event) {
        if (resumed && sensorUpdatesEnabled) {
            if (event.index >= 0) {
                updateSensorRow(event.index, event.value);
            } else {
                sensorAdapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * Handles the set-value button. It blocks when sending is not allowed and blocks LEDs outside
     * simulation. Colour rows open a colour picker and send the picked colour; all other rows open
     * a number input and send the parsed value.
     */
    private void handleSetValueClick(boolean isLed, int unitIndex, boolean isColor, Double item, BitBlocklyActivity baseActivity, JSParser parser, int type, int deviceCode, View v) {
        if (!canSend(true)) return;

        // The LED test comes before the colour test, so an LED colour row outside simulation gets
        // the toast and no picker.
        if (isLed && !simulationCheck.isChecked()) {
            DialogHelper.showToastText("仿真模式下才可以设置");
        } else if (unitIndex == 42 || isColor) {
            int color = item.intValue();
            // The stored value may lack alpha, so it is forced opaque for the picker.
            color = color | 0xff000000;
            // Opaque black becomes white as the start colour, so a value of 0 opens the picker on
            // white.
            if (color == 0xff000000) color = 0xffffffff;
            ColorPickerBuilder builder = ColorPickerBuilder.with(baseActivity)
                    .setTitle(baseActivity.getString(R.string.choose_color))
                    .initialColor(color)
                    .wheelType(ColorPickerView.WHEEL_TYPE.FLOWER)
                    .density(12)
                    .setOnColorSelectedListener((i) -> sendRgbColor(parser, type, deviceCode, i))
                    .setPositiveButton(R.string.close, SensorInfoPage::ignoreColorDialogClose);
            builder.prepare();
            Dialog dialog = builder.build();
            // In landscape the dialog's own window hides the navigation bar; the dismiss listener
            // then restores immersive mode for the activity.
            if (baseActivity.isLandscape()) {
                Window window = dialog.getWindow();
                if (window != null) {
                    window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                }
            }
            // Dismissal includes the close button, whose own callback does nothing.
            dialog.setOnDismissListener(dialogInterface -> onColorDialogDismiss(baseActivity, dialogInterface));

            dialog.show();
        } else {
            // The number input passes its text to sendTextValue, which parses it.
            new BlocklyInputDialog(baseActivity, "", "number",
                    (inputText) -> sendTextValue(parser, type, deviceCode, inputText)
            ).show(v);
        }
    }

    /**
     * Close-button callback for the colour picker; closing sends nothing, because colours are sent
     * on selection.
     */
    private static void ignoreColorDialogClose(DialogInterface dialogInterface, int i, Integer[] integers) {
    }

    /**
     * Restores immersive mode after the colour dialog closes, in landscape only.
     */
    private static void onColorDialogDismiss(BitBlocklyActivity baseActivity, DialogInterface dialogInterface) {
        if (baseActivity.isLandscape()) {
            AppUtils2.enterImmersiveMode(baseActivity);
        }

    }

    /**
     * Text that Double.parseDouble cannot read, such as "abc", shows an invalid-input toast and
     * sends nothing.
     */
    private static void sendTextValue(JSParser parser, int type, int deviceCode, String s) {
        try {
            parser.SendSensor(type, Double.parseDouble(s), deviceCode, 0.02);
        } catch (Exception e) {
            DialogHelper.showToastText("输入无效");
        }
    }

    /**
     * Steps the row value down by 10 and sends it, subject to canSend and the LED simulation rule.
     * Unit 42 steps its ratio down by 0.1 instead. The step starts from the value captured at the
     * last bind, not from any value sent since.
     */
    private void decrementValue(Double item, int unitIndex, boolean isLed, JSParser parser, int type, int deviceCode, View v) {
        int value = item.intValue();

        if (unitIndex == 42) {
            // The ratio is held between 0.03 and 1, matching the seek bar's 3..100 range; a ratio
            // of 0.08 steps to 0.03, not to -0.02.
            float angle = MathUtils.getRatio(value) - 0.1f;
            if (angle < 0.03f) angle = 0.03f;
            else if (angle > 1.0f) angle = 1;
            value = MathUtils.withRatio(value, angle);

        } else {
            // Results are clamped to the signed 16-bit range, so -32770 becomes -32768.
            value -= 10;
            if (value < -32768) value = -32768;
            else if (value > 32767) value = 32767;
        }

        if (canSend(true)) {
            if (isLed && !simulationCheck.isChecked()) {
                DialogHelper.showToastText("仿真模式下才可以设置");
            } else {
                parser.SendSensor(type, value, deviceCode, 0.02);
            }
        }
    }

    /**
     * Mirror of decrementValue: steps up by 10, or by 0.1 in ratio for unit 42, with the same
     * clamps and send rules.
     */
    private void incrementValue(Double item, int unitIndex, boolean isLed, JSParser parser, int type, int deviceCode, View v) {
        int value = item.intValue();
        if (unitIndex == 42) {
            float angle = MathUtils.getRatio(value) + 0.1f;
            if (angle < 0.03f) angle = 0.03f;
            else if (angle > 1.0f) angle = 1;
            value = MathUtils.withRatio(value, angle);

        } else {
            value += 10;
            if (value < -32768) value = -32768;
            else if (value > 32767) value = 32767;
        }

        if (canSend(true)) {
            if (isLed && !simulationCheck.isChecked()) {
                DialogHelper.showToastText("仿真模式下才可以设置");
            } else {
                parser.SendSensor(type, value, deviceCode, 0.02);
            }
        }
    }

    /**
     * Sends 0 when allowed; unlike the step and set buttons, it has no LED simulation check.
     */
    private void sendZero(JSParser parser, int type, int deviceCode, View v) {
        if (canSend(true)) {
            parser.SendSensor(type, 0, deviceCode, 0.02);
        }
    }

    /**
     * Sends 1 on finger down and 0 on release or cancel, giving a press-and-hold signal. It
     * returns false in every case, so the touch is not consumed and the view still gets its normal
     * touch handling.
     */
    private boolean handleTouchOne(JSParser parser, int type, int deviceCode, View v, MotionEvent event) {
        if (canSend(true)) {
            int action = event.getAction();
            // Move events fall through without sending, so only the two edges of a press reach the
            // device.
            if (action == MotionEvent.ACTION_DOWN) {
                parser.SendSensor(type, 1, deviceCode, 0.02);
            } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                parser.SendSensor(type, 0, deviceCode, 0.02);
            }
        } else {
            return false;
        }
        return false;
    }

    /**
     * Sends 1 on a tap when sending is allowed.
     */
    private void sendOne(JSParser parser, int type, int deviceCode, View v) {
        if (canSend(true)) {
            parser.SendSensor(type, 1, deviceCode, 0.02);
        }
    }

    /**
     * Opens the article editor from the page button.
     */
    private static void onEditArticleClick(BitBlocklyActivity baseActivity, View v) {
        baseActivity.showEditArticle();
    }

    /**
     * Index 1 of the simulation menu is the connect item; index 0 is a text-only notice and does
     * nothing.
     */
    private static boolean handleSimulationMenu(BitBlocklyActivity baseActivity, int i, PopupMenuItem item) {
        if (i == 1) {
            baseActivity.checkBeforeConnect();
            return true;
        }
        return false;
    }

    /**
     * Runs after the checkbox has already flipped. A newly checked box turns simulation on. An
     * unchecked box is set back to checked, and a menu offers to connect instead, because leaving
     * simulation requires a connection.
     */
    private void toggleSimulation(BitBlocklyActivity baseActivity, View v) {
        if (simulationCheck.isChecked()) {
            enableSimulation(baseActivity);
        } else {

            // The box is re-checked before the anchor test, so it stays checked even when no menu
            // can be shown.
            simulationCheck.setChecked(true);
            View anchor = baseActivity.getAnchorView();
            if (anchor == null) return;

            me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(baseActivity);
            menu.setOrientation(1);
            ArrayList<PopupMenuItem> items = new ArrayList<>();
            items.add(new PopupMenuItem(AppConfig.isEnglish() ? "Connect to exit simulation mode" : "连接设备后才能退出仿真模式"));
            items.add(new PopupMenuItem(baseActivity.getString(R.string.connect)).setIcon(AppUtils2.getDrawableSafe(baseActivity, R.drawable.ic_connecting_white_24dp)));
            menu.setMenuItems(items);
            menu.setOnMenuClickListener((i, item) -> handleSimulationMenu(baseActivity, i, item));
            menu.show(anchor);
        }
    }

    /**
     * Colours the simulation label with the accent colour while checked and blue otherwise; every
     * setChecked call passes through here.
     */
    private static void updateSimulationColor(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            buttonView.setTextColor(AppUtils2.getColorSafe(buttonView.getContext(), R.color.colorAccent));
        } else {
            buttonView.setTextColor(AppUtils2.getColorSafe(buttonView.getContext(), R.color.colorPrimaryBlueMedium));
        }
    }

    /**
     * Opens the web help page for the current main board, or shows a toast when no board id is
     * set.
     */
    private static void openMainBoardHelp(BitBlocklyActivity baseActivity, View v) {
        String mainBoardId = BoardManager.getMainBoardId();
        if (mainBoardId.length() > 0) {
            ArticleDocument article = baseActivity.getProgramDocument();
            WebViewDialog.showWebviewDialog(baseActivity,
                    "https://m.modules.example/?mod=" + mainBoardId,
                    false,
                    AppConfig.brandIdName,
                    article.getProductIdName(),
                    false);
        } else {
            DialogHelper.showToastText("没有该主控模块的帮助信息");
        }
    }

    /**
     * Replaces the document's sensor setup with the connected device's own. It makes two requests
     * to the device's address, the second only after the first succeeds. Program and UI are
     * written together and then synced, and the panels are fully rebuilt. A failed first request
     * shows a toast; a failed second request changes nothing.
     */
    private void syncSensorsFromDevice(final Dimensions info, final BitBlocklyActivity baseActivity, View view) {
        Downloader.open("http://" + info.getAddress() + ":10001/info?c=sensor", new HttpCallback() {
            @Override
            public void onError(int code, String message) {
                DialogHelper.showToastText("同步失败，请检查连接");
            }

            @Override
            public void onSuccess(String sensors) {
                // The first response is kept in the closure until the second arrives, so the
                // document is not changed by half a sync.
                Downloader.open("http://" + info.getAddress() + ":10001/info?c=ui", new HttpCallback() {

                    @Override
                    public void onError(int code, String message) {

                    }

                    @Override
                    public void onSuccess(String ui) {
                        ArticleDocument articleDocument = baseActivity.getProgramDocument();
                        // The order matters: syncSensors runs after both the program and the UI
                        // text are stored.
                        articleDocument.setProgram(sensors);
                        articleDocument.setUi(ui);
                        articleDocument.syncSensors();
                        listener.refreshPanels(true);
                        DialogHelper.showToastText("同步成功");
                    }
                });
            }
        });

    }

    /**
     * Opens the article editor from the publish dialog's edit button.
     */
    private static void editArticleFromPublish(BitBlocklyActivity baseActivity, View v) {
        baseActivity.showEditArticle();
    }

    /**
     * Explains the missing permissions and offers a button that opens the app's system settings.
     */
    private static void showPermissionDialog(BitBlocklyActivity baseActivity, View v) {
        DialogHelper.showTwoButtonDialog(baseActivity,
                baseActivity.getString(R.string.permission_usage_info),
                "缺少权限",
                "权限管理",
                view -> openPermissionSettings(baseActivity, view),
                baseActivity.getString(R.string.cancel),
                null
        );
    }

    /**
     * Opens the app's system settings page.
     */
    private static void openPermissionSettings(BitBlocklyActivity baseActivity, View view) {
        AppUtils.openAppSettings(baseActivity);
    }
    /**
     * Fills missing article fields with defaults, then reloads and shares. The default keywords
     * are 19 characters in English and 12 in Chinese, both longer than the 10 that publishWork
     * requires.
     */
    private static void publishProject(ArticleDocument articleDocument, BitBlocklyActivity baseActivity, File workspaceFile, View v) {
        if (articleDocument.getArticleText().length() == 0) {
            articleDocument.setArticleText(articleDocument.getName());
        }
        // The test is a character count, matching publishWork's check.
        if (articleDocument.getKeywords().length() <= 10) {
            articleDocument.setKeywords(AppConfig.isEnglish() ? "temporary, , , , , " : "临时, , , , , ");
        }

        baseActivity.reloadCurrentProgram();
        ProjectBrowserActivity.shareArticle(workspaceFile, baseActivity, baseActivity.findViewById(R.id.progressView));
    }
    /**
     * Board help button: brand help is tried first, and the default board help page opens only for
     * the default brand.
     */
    private void onBoardHelpClick(BitBlocklyActivity baseActivity, View v) {
        if (tryOpenHelp()) return;
        String mainBoardId = BoardManager.getMainBoardId();
        if (mainBoardId.length() > 0) {
            ArticleDocument article = baseActivity.getProgramDocument();
            WebViewDialog.showWebviewDialog(baseActivity,
                    "https://m.modules.example/?mod=" + mainBoardId,
                    false,
                    AppConfig.brandIdName,
                    article.getProductIdName(),
                    false);
        } else {
            DialogHelper.showToastText("没有该主控模块的帮助信息");
        }
    }

    /**
     * Offers to copy the sensor setup from the connected device after a confirmation, but only
     * when the current device is a Dimensions. Any other device shows the failure toast; a missing
     * connection returns without a message.
     */
    private void onSyncClick(BitBlocklyActivity baseActivity, View view) {

        DeviceConnector conn = null;
        LocalService localService = baseActivity.getLocalService();
        if (localService != null) conn = localService.getConnection();
        if (conn == null) return;
        DeviceInfo currentDevice = conn.getCurrentDevice();
        // The cast is needed because only Dimensions supplies the address that the sync requests
        // use.
        if (currentDevice instanceof Dimensions) {
            Dimensions info = (Dimensions) currentDevice;
            DialogHelper.showQueryDialog(baseActivity, "下载远程设备的传感器配置，会覆盖当前的传感器配置，要继续吗？",
                    v -> syncSensorsFromDevice(info, baseActivity, v));
        } else {
            DialogHelper.showToastText("同步失败，请检查连接");
        }
    }

    /**
     * Scrolls to whatever is last visible when the delayed call runs, after the expanded row has
     * grown.
     */
    private void scrollToLastItem() {
        sensorList.smoothScrollToPosition(sensorList.getLastVisiblePosition());
    }

    private void scrollToFirstItem() {
        sensorList.smoothScrollToPosition(sensorList.getFirstVisiblePosition());
    }
    /**
     * Shows a connect-or-simulate hint anchored to the simulation box, dismissed after 5000 ms.
     */
    private void showConnectHint(BitBlocklyActivity baseActivity) {
        DialogHelper.showPopupMenu(baseActivity,
                simulationCheck,
                "请连接设备或者开启仿真",
                R.drawable.connection,
                false,
                5000,
                null);
    }

    /**
     * Module help button: brand help first, then the module page for the product id stored in the
     * view's tag by bindSensorItem. An empty or missing tag shows a "no module help" toast.
     */
    private void openModuleHelp(BitBlocklyActivity baseActivity, View view) {
        if (tryOpenHelp()) return;
        // The tag is tested as a String, so a recycled view with some other tag falls back to the
        // empty id.
        String pid = view.getTag() instanceof String ? (String) view.getTag() : "";
        if (pid.length() > 0)
            WebViewDialog.showWebviewDialog(baseActivity,
                    "https://m.modules.example/?mod=" + pid,
                    false,
                    AppConfig.brandIdName,
                    baseActivity.getProgramDocument().getProductIdName(),
                    false);
        else
            DialogHelper.showToast(R.string.no_moudle_help_info);
    }

    /**
     * Sends the picked colour through SetSensor, unlike the other send paths, which use
     * SendSensor; the channels are logged first.
     */
    private static void sendRgbColor(JSParser parser, int type, int deviceCode, int i) {
        Log.e("rgb:", String.format(Locale.CHINA, "%d,%d,%d", Color.red(i), Color.green(i), Color.blue(i)));
        parser.SetSensor(type, i, deviceCode, 0.02);
    }

    /**
     * Opens the block editor for the current workspace after a stop-program query. Confirming
     * stops the running program first. Cancelling reloads the current program and opens the editor
     * anyway.
     */
    private class EditClickListener implements View.OnClickListener {

        private final BitBlocklyActivity activity;
        private long lastClickTime;

        public EditClickListener(BitBlocklyActivity baseActivity) {
            activity = baseActivity;
            lastClickTime = 0;
        }

        @Override
        public void onClick(View view) {
            // Taps within 2000 ms of the last accepted one are ignored, so a double tap cannot
            // open two dialogs or editors.
            if (System.currentTimeMillis() - lastClickTime < 2000) return;
            lastClickTime = System.currentTimeMillis();
            // The running flag is passed to the dialog helper, which decides from it how to ask;
            // both choices end in opening the editor.
            DialogHelper.showYesNoDialog(activity, view, R.string.program_stop_query, activity.isProgramRunning(), new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    activity.stopProgram();
                    BoardManager.openBitBasicEditor(activity, activity.getWorkspaceFilePath(), 0);
                }

                @Override
                public void onCancel() {
                    activity.reloadCurrentProgram();
                    BoardManager.openBitBasicEditor(activity, activity.getWorkspaceFilePath(), 0);
                }
            });
        }
    }

    /**
     * Same 2000 ms guard and stop query as the edit button; both answers open the image manager
     * for the device model, and only confirm stops the program.
     */
    private class ImageManageClickListener implements View.OnClickListener {

        private final BitBlocklyActivity activity;
        private long lastClickTime;

        public ImageManageClickListener(BitBlocklyActivity baseActivity) {
            activity = baseActivity;
            lastClickTime = 0;
        }

        @Override
        public void onClick(View view) {
            if (System.currentTimeMillis() - lastClickTime < 2000) return;
            lastClickTime = System.currentTimeMillis();

            DialogHelper.showYesNoDialog(activity, view, R.string.program_stop_query, activity.isProgramRunning(), new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    activity.stopProgram();
                    BitBlocklyActivity.openImageManager(activity, BitBlocklyActivity.getDeviceModel());
                }

                @Override
                public void onCancel() {
                    BitBlocklyActivity.openImageManager(activity, BitBlocklyActivity.getDeviceModel());
                }
            });
        }
    }

    /**
     * Same pattern for the audio recording manager, keyed by the workspace title.
     */
    private class RecordManageClickListener implements View.OnClickListener {

        private final BitBlocklyActivity activity;
        private long lastClickTime;

        public RecordManageClickListener(BitBlocklyActivity baseActivity) {
            activity = baseActivity;
            lastClickTime = 0;
        }

        @Override
        public void onClick(View view) {
            if (System.currentTimeMillis() - lastClickTime < 2000) return;
            lastClickTime = System.currentTimeMillis();
            DialogHelper.showYesNoDialog(activity, view, R.string.program_stop_query, activity.isProgramRunning(), new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    activity.stopProgram();
                    BitBlocklyActivity.openAudioManager(activity, BitBlocklyActivity.getWorkspaceTitle());
                }

                @Override
                public void onCancel() {
                    BitBlocklyActivity.openAudioManager(activity, BitBlocklyActivity.getWorkspaceTitle());
                }
            });
        }
    }

    /**
     * Same pattern for the AI manage dialog; only confirm stops the program before it opens.
     */
    private class AiManageClickListener implements View.OnClickListener {
        private final BitBlocklyActivity activity;
        private long lastClickTime;
        public AiManageClickListener(BitBlocklyActivity baseActivity) {
            activity = baseActivity;
            lastClickTime = 0;
        }

        @Override
        public void onClick(View view) {
            if (System.currentTimeMillis() - lastClickTime < 2000) return;
            lastClickTime = System.currentTimeMillis();
            DialogHelper.showYesNoDialog(activity, view, R.string.program_stop_query, activity.isProgramRunning(), new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    activity.stopProgram();
                    ProjectBrowserActivity.showAiManageDialog(activity);
                }

                @Override
                public void onCancel() {
                    ProjectBrowserActivity.showAiManageDialog(activity);
                }
            });
        }
    }
}
