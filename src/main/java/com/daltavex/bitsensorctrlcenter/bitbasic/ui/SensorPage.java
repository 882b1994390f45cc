/*
 * Manages the editable list of sensors on the main board: adding, replacing, deleting, reordering
 * and clearing rows, while keeping the module manager, channel ownership and the program page in
 * step. Adding or editing opens the search panel with one shared listener; its selectedIndex and
 * replacing fields say where the result goes. A pick may pass through a sub-type, pin or address
 * dialog, then goes to addSensorInternal, which validates the module, claims channels, registers
 * it and calls insertSensor. Each row index matches a program variable letter ('a' plus the
 * index), so inserts, moves and deletes are forwarded to the program page and refused while that
 * letter is in use. Views, the search panel and the voice controller are created in onCreatePanel
 * and are null before it.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.Html;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.coordinatorlayout.widget.CoordinatorLayout;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.deviceui.SensorUIItem;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.dialog.SensorPinDialog;
import com.daltavex.bitsensorctrlcenter.utils.ui.sdlv.DragListView;
import com.daltavex.bitsensorctrlcenter.utils.ui.sdlv.Menu;
import com.daltavex.bitsensorctrlcenter.utils.ui.sdlv.SlideAndDragListView;
import com.hjq.toast.ToastUtils;

import speech2.AsrPanel;
import speech2.AsrResult;
import speech2.VoiceController;

import app.block.pin.BaseBlock;
import app.block.pin.Channel;
import app.block.pin.ConfigBlock;
import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.OnePinBlock;
import app.block.pin.TwoPinBlock;
import app.block.pin.PinType;

import app.util.AudioHelper;
import app.util.DialogHelper;
import app.ui.ViewAnimator2;

import sensor.module.AccelerometerModule;
import sensor.module.ColorSensorModule;
import sensor.module.SensorModule;

import device.module.Cx6Module;
import device.module.Ix1Module;

import app.dornevia.web.Downloader;

import host.ProgramHost;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Objects;

/**
 * Registers itself in onCreatePanel and setDragEnabled as the listener for deletes, drags, clicks,
 * long clicks and scrolls of its own list view.
 */
public class SensorPage extends ClearablePanel implements SlideAndDragListView.OnItemDeleteListener, DragListView.OnDragListener, SlideAndDragListView.OnListItemLongClickListener, SlideAndDragListView.OnListItemClickListener, SlideAndDragListView.OnListScrollListener {
    /**
     * Backing list handed to both the adapter and the drag listener, so reorders made by dragging
     * act on the same entries the adapter shows.
     */
    private final ArrayList<BaseBlock> sensors;
    private final SensorListAdapter adapter;
    /**
     * Search panel used to pick a module type; assigned in onCreatePanel, so cancelPending and
     * isPending must not run before that.
     */
    private SensorSearchPanel controller;
    private TextView lineCountView;
    /**
     * Single listener reused for every add and edit; addSensor and editSensor overwrite its fields
     * right before showing the panel, so only one pending pick exists at a time.
     */
    private final SensorActionListener pendingAction;
    private ImageView boardImageView;
    /**
     * Set by a long click outside edit mode so that the next click does not also toggle the
     * selection; that click clears it again.
     */
    private boolean suppressClick;
    private VoiceController asrDialog;
    /**
     * Start index of the current drag, recorded in onDragViewStart and read in onDragViewDown to
     * tell the program page where the variable moved from.
     */
    private int dragPosition;
    private SlideAndDragListView listView;

    private class SensorActionListener implements SensorSearchPanel.SensorSearchListener {
        /**
         * Target row: -1 appends at the end; any other value is the row to insert at or to
         * replace.
         */
        int selectedIndex = -1;
        /**
         * When true, the picked module replaces the row at selectedIndex instead of being
         * inserted.
         */
        boolean replacing = false;

        /**
         * Validates and builds a module of the given type, claims its channels, and inserts it or
         * swaps it into the list. config and subConfig form the stored configuration as low and
         * high byte, with config -1 meaning the default; only two-pin modules receive config2.
         * Each failure shows a message and returns early; when replacing, it first re-acquires the
         * old module's ports so the old module keeps them.
         */
        private void addSensorInternal(final int typeId, final String name, final String icon, final String title, final int config2, final int config, final int subConfig) {
            BitBasicActivity activity = getHost().getBitBasicActivity();
            // Types at or beyond the count for the current device level are rejected; type 32 is
            // also rejected on device levels 4 and below and gets its own explanation message.
            if (typeId >= ModuleFactory.getTypeCount(activity, getHost().getDeviceLevel()) || getHost().getDeviceLevel() <= 4 && typeId == 32) {
                if (typeId == 32) {
                    DialogHelper.showTextMessage(activity, "当前设备不支持指纹模块。\n\n请把1.0版本的指纹模块当做 \"电平输入\"（如按钮） 或 \"脉冲输入\"（如人体感应） 型传感器使用，详见模块说明书！");
                } else {
                    DialogHelper.showMessage(activity, R.string.not_suport_the_sensor);
                }
                return;
            }
            ModuleManager sm = getHost().getSettings();
            BaseBlock sensor = ModuleFactory.create(sm, typeId);
            // Creation returns null for an unknown type, which is reported instead of added.
            if (sensor == null) {
                DialogHelper.showTextMessage(activity, activity.getString(R.string.cannot_add_the_sensor) + "\n\n该传感器不存在！");
                return;
            }
            // The picked module id is kept in the sensor's UI item (setId below); the row icon
            // comes from the module type.
            BaseBlock old = null;
            // For a replacement, the old row's ports are released first so the new module can
            // claim the same channels; every failure path below restores them through releasePins.
            if (replacing) {
                old = getAdapter().getItem(selectedIndex);
                for (Channel pin : old.getPorts()) {
                    pin.release();
                }
                // The enabled state carries over to the replacement.
                sensor.setEnabled(old.isEnabled());
            }
            if (sensor instanceof SensorModule) {
                // Modules of this kind need channels 18 and 19, named scl and sda here, to exist
                // on the board.
                Channel scl = sm.findChannel(18);
                Channel sda = sm.findChannel(19);
                if (sda == null || scl == null) {
                    DialogHelper.showTextMessageWithTitle(activity,
                            activity.getString(R.string.pin_is_in_use), activity.getString(R.string.cannot_add_the_sensor));
                    if (old != null) {
                        releasePins(old);
                    }
                    return;
                }
                // When the manager is not paired, both channels must also be inactive, so a module
                // already using them blocks the add.
                if (!sm.isPaired()) {
                    if (scl.isActive() || sda.isActive()) {
                        DialogHelper.showTextMessageWithTitle(activity,
                                activity.getString(R.string.i2c_port_is_used_for_non_i2c), activity.getString(R.string.cannot_add_the_sensor));
                        if (old != null) {
                            releasePins(old);
                        }
                        return;
                    }
                }
                // Config -1 takes the module's default period for this device level. Example:
                // period 20 with subConfig 1 gives 20 + (1 << 8) = 276, so the low byte holds the
                // period and the high byte the sub-type.
                if (config == -1) {
                    int p = ((SensorModule) sensor).getPeriod(activity.getDeviceLevel());
                    sensor.setConfig(p + ((subConfig & 0xFF) << 8));
                } else {
                    sensor.setConfig(config + ((subConfig & 0xFF) << 8));
                }
                // Two modules of this kind may not share a low configuration byte unless they have
                // the same type; same-type modules pass this check.
                for (BaseBlock conflictSensor : sm.getModules()) {
                    if (conflictSensor instanceof SensorModule) {
                        if (conflictSensor.getTypeId() != sensor.getTypeId()) {
                            if (conflictSensor.getConfigLow() == sensor.getConfigLow()) {
                                DialogHelper.showTextMessageWithTitle(activity,
                                        activity.getString(R.string.i2c_addr_is_in_use) + "\n\n" + conflictSensor.getFullName(),
                                        activity.getString(R.string.cannot_add_the_sensor));
                                if (old != null) {
                                    releasePins(old);
                                }
                                return;
                            }
                        }
                    }
                }
            } else if (sensor instanceof ConfigBlock) {
                ((ConfigBlock) sensor).setVariant(0);
            } else { // 单、双线模块
                String pinSet = "";
                // A replacement of the same type reuses the old module's channels verbatim, as "6"
                // for one port or "6,7" for two.
                if (old != null && sensor.getTypeId() == old.getTypeId()) {
                    if (old.getPortCount() == 1) {
                        pinSet = "" + old.getPorts().get(0).getChannelId();
                    } else if (old.getPortCount() == 2) {
                        pinSet = "" + old.getPorts().get(0).getChannelId() + "," +
                                old.getPorts().get(1).getChannelId();
                    }
                } else {
                    // Otherwise the old module's channels are kept if they are still offered, else
                    // the first choice is used; an empty list means no usable channel is free.
                    ArrayList<String> pinss = SensorPage.this.getPinChoices(sensor);
                    if (pinss.size() == 0) {
                        DialogHelper.showTextMessageWithTitle(activity,
                                activity.getString(R.string.pin_is_in_use), activity.getString(R.string.cannot_add_the_sensor));
                        if (old != null) {
                            releasePins(old);
                        }
                        return;
                    } else {
                        if (old != null && pinss.contains(old.getPortPair())) {
                            pinSet = old.getPortPair();
                        } else {
                            pinSet = pinss.get(0);
                        }
                    }
                }

                // assignPins shows its own message on failure, so here only the old ports are
                // restored.
                if (!assignPins(sensor, pinSet, config, subConfig)) {
                    if (old != null) {
                        releasePins(old);
                    }
                    return;
                }
            }

            if (sensor instanceof TwoPinBlock) {
                ((TwoPinBlock) sensor).setConfig2(config2);
            }
            // The module is registered with the manager before the list changes, also in the
            // confirmation branch below, where the row update waits for the dialog.
            sm.addModule(sensor);
            // The UI item takes the display name, the picked icon string as its id, and the module
            // type as its ui value.
            SensorUIItem ui = new SensorUIItem();
            ui.setName(name);
            ui.setId(icon);
            ui.setUi(sensor.getTypeId());
            sensor.setUiItem(ui);
            if (replacing) {
                // If the new module uses the same channels as the old one, the swap happens at
                // once; otherwise the user is warned and the swap runs when that dialog closes.
                if (old != null && old.getPortPair().equals(sensor.getPortPair())) {
                    insertSensor(sensor, selectedIndex, replacing);
                    releasePins(old);
                    sm.removeModule(old);
                } else {
                    // 新传感器的端口与原传感器不一致, 先提示用户确认, 然后新传感器接到原有位置
                    final BaseBlock oldSensor = old;
                    DialogHelper.showMessageWithDismiss(activity, R.string.new_sensor_cannot_insert_to_old_sensor, R.string.message,
                            dialog -> onReplaceConfirmed(sensor, oldSensor, sm, dialog));
                }
            } else {
                insertSensor(sensor, selectedIndex, replacing);
            }
        }

        /**
         * Completes a replacement whose channels differ from the old module's: swaps the row,
         * re-acquires the old module's ports, then drops the old module from the manager.
         * selectedIndex is read when the dialog closes, not when it opened.
         */
        private void onReplaceConfirmed(final BaseBlock replacement, final BaseBlock oldSensor, ModuleManager moduleManager, DialogInterface dialog1) {
            insertSensor(replacement, selectedIndex, true);
            releasePins(oldSensor);
            moduleManager.removeModule(oldSensor);
        }

        /**
         * Callback from the pin dialog for types 11, 45 and 46. The low six bits of period pick a
         * channel that is appended to the name; example: period 0x45 gives 5, so the name gets "
         * ⇳" plus the channel name for "5". The full period becomes config2, with the default
         * config.
         */
        private void onSubTypeSelected(String name, ModuleManager moduleManager, int typeId, String icon, String title, final int period) {
            final int v = (period & 0x3F);
            name = v > 0 ? (name + " ⇳"+moduleManager.resolveChannelName(""+v)) : name;
            addSensorInternal(typeId, name, icon, title, period, -1, 0);
        }

        /**
         * Callback from the sub-type list: the label at the chosen index becomes the name, and its
         * SparseArray key becomes subConfig, which lands in the high byte. Example: a row whose
         * key is 2 stores 2 << 8 plus the default period.
         */
        private void onSubTypeChosen(SparseArray options, final int typeId, String icon, String title, DialogInterface dialog, int which) {
            final String name = (String) options.valueAt(which);
            addSensorInternal(typeId, name, icon, title, 0, -1, options.keyAt(which));
        }

        /**
         * Calls acquire on each port of the module, undoing the release done at the start of a
         * replacement; a null module is ignored.
         */
        private void releasePins(BaseBlock module) {
            if (module == null) return;
            for (Channel pin : module.getPorts()) {
                pin.acquire();
            }
        }

        @Override
        public void onItemPicked(final int typeId, String name, final String icon, final String title) {
            // Types with sub-types, a pin dialog or an address prompt get an extra step before
            // addSensorInternal; every other type is added directly with the default
            // configuration.
            switch (typeId) {
                case 6:
                case 27:
                case 40:
                // Picks the label table by type; type 6 falls through to the last table.
                case 41: {
                    SparseArray options;
                    if (typeId == 41) {
                        options = ColorSensorModule.LABELS;
                    } else if (typeId == 27) {
                        options = AccelerometerModule.LABELS;
                    } else if (typeId == 40) {
                        options = Cx6Module.labels;
                    } else {
                        options = Ix1Module.labels;
                    }
                    Activity activity = getHost().getActivity();
                    ArrayList<String> list = new ArrayList<String>();
                    for (int i = 0; i < options.size(); i++) {
                        String s = (String) options.valueAt(i);
                        // The check mark on the first option appears only in the displayed list;
                        // onSubTypeChosen reads the unmarked label from options.
                        if (i == 0) {
                            s = "✓ " + s;
                        }
                        list.add(s);
                    }
                    DialogHelper.createListDialog(
                            activity,
                            "选择子类型",
                            null,
                            list,
                            (dialog, which) -> onSubTypeChosen(options, typeId, icon, title, dialog, which),
                            activity.getString(android.R.string.cancel),
                            null
                    ).show();
                }
                return;
                case 11:
                case 45:
                case 46: {
                    BitBasicActivity activity = getHost().getBitBasicActivity();
                    ModuleManager moduleManager = getHost().getSettings();
                    // Type 11 keeps board 0 and a dialog that is not fixed; 45 and 46 pass their
                    // own board values, and only 46 is fixed.
                    int board = 0;
                    boolean fixed = false;
                    if(typeId == 45) {
                        board = 78;
                        fixed = false;
                    } else if(typeId == 46) {
                        board = 142;
                        fixed = true;
                    }
                    SensorPinDialog.show(activity,moduleManager,typeId, board, period->{
                        onSubTypeSelected(name, moduleManager, typeId, icon, title, period);
                    },fixed);
                }
                return;
                case 44: { // I2C传感器
                    BitBasicActivity activity = getHost().getBitBasicActivity();
                    // The address is typed as "main-sub"; for example, "60-3" gives master 60 and
                    // slave 3, stored as config 60 + (3 << 8) = 828.
                    DialogHelper.showInputDialog(activity,"I2C地址配置", "输入格式：主地址-子地址，中间用\"-\"分隔。\n主地址范围8～119(不可与其他已添加的I2C传感器重复)，子地址范围0～7。","", new DialogHelper.InputListener() {
                        @Override
                        public void onCancel() {
                            DialogHelper.showToastText("未设置地址，无法添加");
                        }

                        @Override
                        public void onInput(String text) {
                            // With limit 2, everything after the first dash stays in s[1], so
                            // "60-3-1" fails to parse there and is then rejected by the range
                            // check.
                            String[] s = text.split("-",2);
                            if(s.length == 1) {
                                DialogHelper.showTextMessage(activity, "主地址和子地址必须用\"-\"分隔");
                                return;
                            }
                            // A parse failure leaves -1, which the range check rejects with the
                            // same message as an out-of-range value.
                            int master = -1;
                            try {
                                master = Integer.parseInt(s[0]);
                            } catch (Exception ignore){
                            }
                            if(master < 8 || master > 119) {
                                DialogHelper.showTextMessage(activity, "主地址必须在 8～119 之间");
                                return;
                            }
                            int slave = -1;
                            try {
                                slave = Integer.parseInt(s[1]);
                            } catch (Exception ignore){
                            }
                            if(slave < 0 || slave > 7) {
                                DialogHelper.showTextMessage(activity, "子地址必须在 0～7 之间");
                                return;
                            }
                            // master is passed as config and slave as subConfig.
                            addSensorInternal(typeId, name, icon, title, 0, master, slave);
                        }
                    });
                }
                return;
                default:
                    addSensorInternal(typeId, name, icon, title, 0, -1, 0);
                    return;
            }
        }

        /**
         * Hiding the search panel resumes voice listening and showing it stops recognition, so the
         * two do not run at once.
         */
        @Override
        public void onHidden() {
            startAsr();
        }

        @Override
        public void onShown() {
            stopAsrListening();
        }
    }

    /**
     * Every field that view setup uses is assigned before getView is called at the end.
     */
    public SensorPage(LayoutInflater inflater, ProgramHost host) {
        super(inflater, R.layout.page_sensor, host);
        this.pendingAction = new SensorActionListener();
        this.suppressClick = false;
        this.controller = null;
        this.sensors = new ArrayList<>();
        adapter = new SensorListAdapter(host,sensors);
        getView();
    }

    /**
     * Places the module in the adapter and updates what depends on it. A negative index appends
     * and scrolls to the end; a replacement swaps the row in place; any other index inserts the
     * row and tells the program page to shift variable letters from that index upward.
     */
    private void insertSensor(BaseBlock sensor, int index, boolean replacing) {
        if (index < 0) {
            adapter.addItem(sensor);
            index = adapter.getCount() - 1;
            listView.smoothScrollToPosition(adapter.getCount());
        } else if (replacing) {
            adapter.removeItem(index);
            adapter.insertItem(index, sensor);
        } else {
            adapter.insertItem(index, sensor);
            getHost().getProgramPage().applyRegisterInsert(index, true);
        }
        SensorUIItem ui = sensor.getUiItem();
        // The row number stored in the UI item matches the final index, including the one computed
        // for an append.
        if (ui != null) ui.setNo(index);
        // A replacement only refreshes program comments, since no row shifted.
        if (replacing) {
            getHost().getProgramPage().getAdapter().refreshComments();
        }
        getHost().setCodeModified(true);
        adapter.setSelectedPosition(index);
        adapter.notifyDataSetChanged();
        // A newly added module that has channels and is not a SensorModule opens its row menu
        // after a 500 ms delay.
        if(!replacing && sensor.getPortCount() > 0 && !(sensor instanceof SensorModule)) {
            listView.postDelayed(adapter::showSensorMenu,500L);
        }
    }

    public SensorListAdapter getAdapter() {
        return adapter;
    }

    /**
     * Claims channels for a one- or two-port module from pinStr, such as "6" or "6,7". A period of
     * -1 becomes 0, and subType goes into the high byte. A nonzero high byte lets the module share
     * channels that are already claimed, through attachPort, when no module of another type holds
     * them. Returns false after showing a message on failure.
     */
    private boolean assignPins(BaseBlock sensor, String pinStr, int period, int subType) {
        Activity activity = getHost().getActivity();
        ModuleManager moduleManager = getHost().getSettings();
        if (period == -1) period = 0;
        // 高字节为子类型, 低字节为配置值
        final int config = ((subType & 0xFF) << 8) + period;
        sensor.setConfig(config);
        if (sensor.getPortCount() == 1) {
            int portNo1;
            boolean added;
            try {
                // A non-numeric string or an unknown channel number throws here and is reported as
                // a pin in use.
                portNo1 = Integer.parseInt(pinStr);
                Channel channel = moduleManager.findChannel(portNo1);
                Objects.requireNonNull(channel);
                added = sensor.addPort(channel);
            } catch (Exception e) {
                DialogHelper.showTextMessageWithTitle(activity, activity.getString(R.string.pin_is_in_use), activity.getString(R.string.cannot_add_the_sensor));
                return false;
            }
            if (!added) {
                // Without a sub-type, a channel that addPort refused is treated as in use.
                if((config & 0xFF00) == 0) {
                    DialogHelper.showTextMessageWithTitle(activity, activity.getString(R.string.pin_is_in_use), activity.getString(R.string.cannot_add_the_sensor));
                    return false;
                }
                // With a sub-type, sharing is refused only when a one-pin module of another type
                // sits on the same channel.
                for (BaseBlock conflictSensor : moduleManager.getModules()) {
                    if (conflictSensor instanceof OnePinBlock) {
                        if (conflictSensor.getTypeId() != sensor.getTypeId()) {
                            if (conflictSensor.getPorts().get(0).getChannelId() == portNo1) {
                                DialogHelper.showTextMessageWithTitle(activity,
                                        activity.getString(R.string.only_insert_one_sensor_subsensors_into_one_port),
                                        activity.getString(R.string.cannot_add_the_sensor));
                                return false;
                            }
                        }
                    }
                }
                sensor.attachPort(moduleManager.findChannel(portNo1));
            }
        } else if (sensor.getPortCount() == 2) {
            int portNo1 = 0;
            int portNo2 = 0;
            try {
                // Example: "6,7" gives 6 and 7; a missing comma leaves no tmp[1], which throws and
                // is reported.
                String[] tmp = pinStr.split(",", 2);
                portNo1 = Integer.parseInt(tmp[0]);
                portNo2 = Integer.parseInt(tmp[1]);
            } catch (Exception e) {
                DialogHelper.showTextMessageWithTitle(activity, activity.getString(R.string.pin_is_in_use), activity.getString(R.string.cannot_add_the_sensor));
                return false;
            }
            if((config & 0xFF00) == 0) {
                Channel pin = moduleManager.findChannel(portNo1);
                if (pin == null || !sensor.addPort(pin)) {
                    DialogHelper.showTextMessageWithTitle(activity, activity.getString(R.string.pin_is_in_use), activity.getString(R.string.cannot_add_the_sensor));
                    return false;
                }
                pin = moduleManager.findChannel(portNo2);
                if (pin == null || !sensor.addPort(pin)) {
                    // The first channel was already claimed, so releasePorts undoes that before
                    // failing.
                    sensor.releasePorts();
                    DialogHelper.showTextMessageWithTitle(activity, activity.getString(R.string.pin_is_in_use), activity.getString(R.string.cannot_add_the_sensor));
                    return false;
                }
            } else {
                // With a sub-type, the pair is refused only if a two-pin module of another type
                // holds exactly these channels in this order; otherwise both are attached without
                // addPort.
                for (BaseBlock conflictSensor : moduleManager.getModules()) {
                    if (conflictSensor instanceof TwoPinBlock) {
                        if (conflictSensor.getTypeId() != sensor.getTypeId()) {
                            if (conflictSensor.getPorts().get(0).getChannelId() == portNo1 &&
                             conflictSensor.getPorts().get(1).getChannelId() == portNo2) {
                                DialogHelper.showTextMessageWithTitle(activity,
                                        activity.getString(R.string.only_insert_one_sensor_subsensors_into_one_port),
                                        activity.getString(R.string.cannot_add_the_sensor));
                                return false;
                            }
                        }
                    }
                }
                sensor.attachPort(moduleManager.findChannel(portNo1));
                sensor.attachPort(moduleManager.findChannel(portNo2));
            }
        }

        return true;
    }

    /**
     * Returns the channel strings offered for a module, or an empty list when none fit. Modules
     * without ports, and SensorModules, get an empty list and a toast. A one-port module gets
     * single numbers from the active channels of its pin types; a two-port module gets pairs built
     * from a bitmask of free fixed pairs.
     */
    ArrayList<String> getPinChoices(BaseBlock module) {
        BitBasicActivity activity = getHost().getBitBasicActivity();
        if (module.getPortCount() == 0 || module instanceof SensorModule) {
            DialogHelper.showToastText("不需要设置端口");
            return new ArrayList<>();
        }
        ModuleManager moduleManager = activity.getSettings();
        HashSet<PinType> types = new HashSet<>(module.getPinTypes());
        // Only channels of the module's pin types that findActiveChannels returns are considered.
        ArrayList<Channel> pins = moduleManager.findActiveChannels(types);
        if (module.getPortCount() == 1) {
            boolean isCx5 = BoardManager.getMainBoardId().equals("cx5");
            ArrayList<String> tmpList = new ArrayList<>();
            for (Channel p : pins) {
                int pinNo = p.getChannelId();
                // Channels 8 to 11 are always skipped, types 24 and 25 also skip 14 to 17, and on
                // the board checked by isCx5 only 2, 3, 6, 14, 15, 16, 19, 22 and 23 pass this
                // step.
                if (pinNo >= 8 && pinNo <= 11 ||
                        (module.getTypeId() == 25 || module.getTypeId() == 24) && pinNo >= 14 && pinNo <= 17 ||
                        isCx5 && !(pinNo==15 || pinNo==16 || pinNo==14 || pinNo==2 || pinNo==3 || pinNo==19) && !(pinNo == 6 || pinNo == 22 || pinNo == 23)) {
                    continue;
                }
                boolean pwmOnE = module.getTypeId() == 9 || module.getTypeId() == 10 ||
                        module.getTypeId() == 12 || module.getTypeId() == 37 || module.getTypeId() == 42;
                boolean pwmOnOther = pinNo == 12 || pinNo == 13 || pinNo == 6 || pinNo == 7 || pinNo == 19 || pinNo == 18;
                // Types 9, 10, 12, 37 and 42 may use any pin except 13, 7 and 18. Every other type
                // may use any pin except 6, 7, 12, 13, 18 and 19. So on cx5 a type outside that
                // group is offered 2, 3, 14, 15, 16, 22 and 23.
                if (pwmOnE ? pinNo != 13 && pinNo != 7 && pinNo != 18 : !pwmOnOther) {
                    // Pins in this set are appended in scan order, and any other pin is pushed to
                    // the front.
                    if (pinNo == 2 || pinNo == 3 || pinNo >= 8 && pinNo <= 13 || pinNo == 6 || pinNo == 7 || pinNo == 18 || pinNo == 19) {
                        // Example: scanning 2, 4, 5 in that order yields "5", "4", "2".
                        tmpList.add("" + pinNo);
                    } else {
                        tmpList.add(0,"" + pinNo);
                    }
                }
            }
            return tmpList;
        } else {
            // 位0: 6/7 空闲, 位1: 12/13 空闲, 位2: 18/19 空闲
            Channel pin = moduleManager.findChannel(7);
            Channel pin2 = moduleManager.findChannel(6);
            boolean flag4;
            // A pair counts as free only if neither channel is active; a channel missing from the
            // board counts as free.
            if ((pin != null && pin.isActive()) || (pin2 != null && pin2.isActive())) {
                flag4 = false;
            } else {
                flag4 = true;
            }

            pin = moduleManager.findChannel(13);
            pin2 = moduleManager.findChannel(12);
            boolean flag5;
            if ((pin != null && pin.isActive()) || (pin2 != null && pin2.isActive())) {
                flag5 = false;
            } else {
                flag5 = true;
            }

            pin = moduleManager.findChannel(18);
            pin2 = moduleManager.findChannel(19);
            boolean flag6;
            if ((pin != null && pin.isActive()) || (pin2 != null && pin2.isActive())) {
                flag6 = false;
            } else {
                flag6 = true;
            }

            // Example: with 6/7 and 18/19 free but 12 active, the mask is 1 | 4 = 5.
            return getPinOptions((flag4 ? 1 : 0) | (flag5 ? 2 : 0) | (flag6 ? 4 : 0), module.getTypeId());
        }
    }

    /**
     * Maps the free-pair mask to channel strings. Types 28, 14 and 39 list each pair in the
     * opposite order to the default; type 43 always gets only "6,7"; type 40 gets its fixed list
     * regardless of the mask. The 12/13 pair is offered only on the two boards tested in
     * hasDualPin. Example: mask 5 for any other type gives "6,7" and "19,18".
     */
    private static ArrayList<String> getPinOptions(int i, int moduleTypeId) {
        String board = BoardManager.getMainBoardId();
        boolean hasDualPin = board.equals("tw02") || board.equals("cx2");
        ArrayList<String> list = new ArrayList<>();
        if (moduleTypeId == 28 || moduleTypeId == 14 || moduleTypeId == 39) {
            if ((i & 1) != 0) {
                list.add("7,6");
            }
            if ((i & 2) != 0) {
                if(hasDualPin) list.add("13,12");
            }
            if ((i & 4) != 0) {
                list.add("18,19");
            }
        } else if (moduleTypeId == 43) {
            list.add("6,7");
        } else if (moduleTypeId == 40) {
            list.add("6,7");
            if(hasDualPin) list.add("12,13");
            list.add("19,18");
        } else {
            if ((i & 1) != 0) {
                list.add("6,7");
            }
            if ((i & 2) != 0) {
                if(hasDualPin) list.add("12,13");
            }
            if ((i & 4) != 0) {
                list.add("19,18");
            }
        }
        return list;
    }

    /**
     * Hides the search panel if it is open, dropping any pending pick.
     */
    void cancelPending() {
        if (controller.isShowing()) {
            controller.hide();
        }
    }

    /**
     * Empties the list and the manager's modules together and marks the code modified; nothing
     * here checks program usage.
     */
    public void clearSensors() {
        adapter.reset();
        getHost().getSettings().clearModules();
        getHost().setCodeModified(true);
    }

    private void onClearConfirmed(View view) {
        clearSensors();
    }

    /**
     * Outside edit mode, asks to enter it. In edit mode, the first row whose letter the program
     * uses blocks the clear and is named; example: a used third row yields 'c'. With no rows,
     * nothing is asked.
     */
    private void onClearClick(View view) {
        if (getHost().isEditMode()) {
            boolean b = false;
            int i = 0;
            while (true) {
                if (i >= adapter.getCount()) {
                    break;
                }
                if (getHost().getProgramPage().hasRegisterUsage(i)) {
                    b = true;
                    break;
                }
                i++;
            }
            if (!b) {
                if (adapter.getCount() > 0) {
                    DialogHelper.showQueryDialog(getHost().getActivity(), "是否要清除所有传感器?",
                            v -> onClearConfirmed(v));
                }
            } else {
                DialogHelper.showTextMessageWithTitle(getHost().getActivity(), Html.fromHtml("传感器 <font color=yellow>" + (char) ('a' + i) + "</font> 已被使用！<br><br><small>请先删除与该传感器相关的<font color=yellow>设备程序</font>, 才能清空传感器!</small>"), "无法清空");
            }
        } else {
            getHost().queryEnterEditable(view);
        }
    }

    /**
     * In edit mode a long press on add opens voice search; returning true consumes the long press.
     */
    private boolean onAddLongClick(View view) {
        if (getHost().isEditMode()) {
            asrDialog.showAndStart();
        } else {
            getHost().queryEnterEditable(view);
        }
        return true;
    }

    private void onAddClick(View view) {
        if (getHost().isEditMode()) {
            addSensor(-1);
        } else {
            getHost().queryEnterEditable(view);
        }
    }

    private static void hideBoard(ViewGroup layoutBoard, View view) {
        layoutBoard.setVisibility(View.GONE);
    }

    /**
     * Opens the help page for the current main board id; an empty id shows a toast instead.
     */
    private void onHelpClick(View view) {
        BitBasicActivity activity = getHost().getBitBasicActivity();
        String url = BoardManager.getMainBoardId();
        if (url.length() > 0) {
            url = "https://m.sensorboard.example/?mod=" + url;
            Downloader.openWebPage(activity, url);
        } else {
            DialogHelper.showToastText("没有该主控模块的帮助信息");
        }
    }

    /**
     * Flips the board panel between visible and gone.
     */
    private static void toggleBoard(ViewGroup layoutBoard, View view) {
        if (layoutBoard.getVisibility() == View.VISIBLE) {
            layoutBoard.setVisibility(View.GONE);
        } else {
            layoutBoard.setVisibility(View.VISIBLE);
        }
    }

    private void onFooterAddClick(View view) {
        if (getHost().isEditMode()) {
            addSensor(-1);
        } else {
            getHost().queryEnterEditable(view);
        }
    }

    /**
     * Closes the row's swipe menu once the in-use warning is dismissed.
     */
    private void onDeleteWarningDismiss(DialogInterface dialog) {
        listView.closeMenu();
    }

    /**
     * Shifts program variable letters down from the deleted row and marks the code modified.
     */
    private void onSensorDeleted(int position) {
        getHost().getProgramPage().applyRegisterInsert(position, false);
        getHost().setCodeModified(true);
    }

    /**
     * When z is true, the new icon is zoomed in with an animation.
     */
    void updateBoardIcon(boolean z) {
        boardImageView.setImageResource(BoardManager.getCurrentBoardIcon());
        if (z) {
            ViewAnimator2.zoomIn(boardImageView, 0, 200L, new AccelerateInterpolator(), true);
        }
    }

    void updateCount() {
        lineCountView.setText(String.valueOf(adapter.getCount()));
    }

    /**
     * Opens the search panel to add a module at position, where -1 appends. Refused at 20 rows,
     * and also when the letter the new row would get is already a plain program variable; example:
     * with 3 rows, the new letter is 'd'.
     */
    public void addSensor(int position) {
        if (adapter.getCount() >= 20) {
            DialogHelper.showTextMessage(getHost().getActivity(), "无法添加传感器!\n传感器的个数最大为20个.");
            return;
        }
        // 新传感器的变量名若与程序中已使用的普通变量名重合, 则禁止添加
        if(getHost().getProgramPage().hasRegisterUsage(adapter.getCount())) {
            char oldSensorChange = (char) ('a' + adapter.getCount());
            DialogHelper.showTextMessage(getHost().getActivity(), "传感器变量名最大值即将增加为 " + oldSensorChange + "\n与程序中存在的普通变量名重合, 不可添加!\n请把程序中的普通变量名 " + oldSensorChange + " 改为其之后的字母, 然后再添加传感器.\n建议普通变量名从 z 开始向前使用.");
            return;
        }
        // Any open row popup is dismissed before the panel shows.
        adapter.dismissPopupMenu();
        pendingAction.selectedIndex = position;
        pendingAction.replacing = false;
        controller.show(pendingAction);
    }

    @Override
    public void onItemDelete(View removedView, int itemId) {
        adapter.removeItem(itemId);
    }

    /**
     * Finishes a drag: the adapter drops the row, rows are renumbered, and the program page moves
     * the variable from the start index to position. onDragViewStart must have run first so that
     * dragPosition is right.
     */
    @Override
    public void onDragViewDown(int position) {
        adapter.onDragDrop(position);
        adapter.renumberItems();
        getHost().getProgramPage().applyRegisterMove(dragPosition, position);
        getHost().setCodeModified(true);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onDragViewMoving(int index) {
        adapter.onDragMoving(index);
    }

    /**
     * Clicking the selected row clears the selection; clicking any other row selects it.
     */
    @Override
    public void onListItemClick(View clickedView, int position) {
        if (suppressClick) {
            suppressClick = false;
        } else {
            if (adapter.getSelectedPosition() == position) {
                adapter.setSelectedPosition(-1);
            } else {
                adapter.setSelectedPosition(position);
            }
            adapter.notifyDataSetChanged();
        }
    }

    @Override
    public void onListItemLongClick(View clickedView, int position) {
        adapter.setSelectedPosition(-1);
        if (getHost().isEditMode()) {
            DialogHelper.showToastText("开始拖动");
        } else {
            suppressClick = true;
            getHost().showEditModePopup(clickedView, false);
        }
    }

    @Override
    public void onDragViewStart(int position) {
        adapter.onDragStart(position);
        dragPosition = position;
        AudioHelper.vibrate(getHost().getActivity(), 50L);
        adapter.notifyDataSetChanged();
    }

    /**
     * Builds the page's views and listeners, and creates the search panel and voice controller
     * that many other methods rely on.
     */
    @Override
    protected void onCreatePanel(View view) {
        listView = view.findViewById(R.id.listViewSensor);
        view.findViewById(R.id.textViewClear).setOnClickListener((v) -> onClearClick(v));
        ImageView imageViewAdd = view.findViewById(R.id.imageViewAdd);
        imageViewAdd.setOnLongClickListener((v) -> onAddLongClick(v));
        imageViewAdd.setOnClickListener((v) -> onAddClick(v));
        ViewGroup layoutBoard = view.findViewById(R.id.layoutBoard);
        view.findViewById(R.id.imageViewClose).setOnClickListener((v) -> hideBoard(layoutBoard, v));
        view.findViewById(R.id.imageViewHelp).setOnClickListener((v) -> onHelpClick(v));
        View label = view.findViewById(R.id.textViewMainBoardHelp);
        label.setVisibility(View.VISIBLE);
        label.setOnClickListener((v) -> toggleBoard(layoutBoard, v));
        boardImageView = view.findViewById(R.id.imageViewBoard);
        updateBoardIcon(false);
        TextView textViewChangeMainBoard = view.findViewById(R.id.textViewChangeMainBoard);
        // The change-board control is hidden unless the brand name matches a fixed value, though
        // its listener is still set.
        if (!AppConfig.brandIdName.equals("BitMake")) {
            textViewChangeMainBoard.setVisibility(View.INVISIBLE);
        }
        textViewChangeMainBoard.setOnClickListener(new View.OnClickListener() {
            // Maps each listed board id to a fixed successor; unlisted ids go to the default, and
            // one listed id maps to itself.
            private String nextBoard(String boardId) {
                String nextBoardId;
                switch (boardId){
                    case "cx5":
                        nextBoardId = "bitai_buddy";
                        break;
                    case "cx8":
                        nextBoardId = "cx8";
                        break;
                    case "tw02":
                        nextBoardId = "cx2";
                        break;
                    case "ev80l":
                        nextBoardId = "tw02";
                        break;
                    case "ev80s":
                        nextBoardId = "ev80l";
                        break;
                    case "bitai_buddy":
                        nextBoardId = "ev80s";
                        break;
                    default:
                        nextBoardId = "cx5";
                        break;
                }
                return nextBoardId;
            }

            @Override
            public void onClick(View v) {
                // Tries successive boards until the manager accepts one for the current modules;
                // reaching the starting id again means none fits, and the board stays unchanged.
                String tmpBoardId = BoardManager.getMainBoardId();
                final ModuleManager sm = getHost().getSettings();
                String nextBoardId = nextBoard(tmpBoardId);
                while(!sm.setBoard(nextBoardId)) {
                    nextBoardId = nextBoard(nextBoardId);
                    if(nextBoardId.equals(tmpBoardId)) {
                        ToastUtils.show("没有合适的主控匹配当前的传感器");
                        return;
                    }
                }
                // On success, the board id, icon, rows, modified flag and search data source are
                // all updated.
                BoardManager.setMainBoardId(nextBoardId);
                updateBoardIcon(true);
                adapter.notifyDataSetChanged();
                getHost().setCodeModified(true);
                controller.setDataSource(sm.getBoard());
            }
        });
        controller = new SensorSearchPanel(view);
        ModuleManager sm = getHost().getSettings();
        controller.setDataSource(sm.getBoard());
        controller.hideCloseButton();
        // The footer holds a second add button and the row counter that updateCount fills.
        View footer = View.inflate(getHost().getActivity(), R.layout.item_bitbasic_footer, null);
        View sensorIcon = footer.findViewById(R.id.imageViewSensor);
        sensorIcon.setVisibility(View.VISIBLE);
        footer.findViewById(R.id.imageViewAdd).setOnClickListener((v) -> onFooterAddClick(v));
        lineCountView = footer.findViewById(R.id.textViewLineCount);
        listView.addFooterView(footer);
        Menu menu = new Menu(true, false, 0);
        listView.setMenu(menu);
        listView.setAdapter(adapter);
        listView.setOnItemDeleteListener(this);
        listView.setOnListItemLongClickListener(this);
        listView.setOnListItemClickListener(this);
        listView.setOnListScrollListener(this);

        // Voice results open the add panel and filter it by the first result, with a fixed set of
        // request and filler words removed; an empty result clears the filter. The filter is
        // applied even when addSensor refuses to open the panel.
        asrDialog = new VoiceController(getHost().getActivity()) {
            @Override
            public void onResults(String[] list, AsrResult from) {
                if(list.length > 0) {
                    addSensor(-1);
                    final String command = list[0].replaceAll("(添加|增加)(.*个)*|传感器|模块|我要|我想|你好|请","");
                    controller.applyFilter(command);
                } else {
                    controller.applyFilter("");
                }
            }
        };
        ((ViewGroup)(view)).addView(
                asrDialog.createPopupView(), new CoordinatorLayout.LayoutParams(-1, -1));
        asrDialog.setTarget(new AsrPanel() {
            @Override
            public void doCommand(int i) {
            }

            @Override
            public void doCommand(VoiceController.MatchResult args) {
            }

            @Override
            public void deselectForAsr() {
            }

            @Override
            public ArrayList<VoiceController.AsrCommand> getAsrCmds() {
                return null;
            }

            @Override
            public boolean canShowAsrDialog() {
                // Voice search is allowed only while page 0 is current; popups and search focus
                // are cleared first.
                if(getHost().getCurrentPage() != 0) return false;
                adapter.dismissPopupMenu();
                controller.getSearchView().clearFocus();
                return true;
            }
        }, "语音搜索");
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    /**
     * Refused while the row's letter is used in the program. Otherwise the row and module are
     * removed at once, and the program letter shift runs 400 ms later with the original position.
     */
    void deleteSensor(final int position) {
        if (getHost().getProgramPage().hasRegisterUsage(position)) {
            DialogHelper.showTextMessageDismiss(getHost().getActivity(),"即将删除的传感器变量名为 " + ((char) ('a' + position)) + "\n已经在程序中被使用, 不可删除!\n请先删除程序中的对该传感器的所有操作, 然后再删除该传感器.", "删除失败",
                    dialog -> onDeleteWarningDismiss(dialog));
        } else {
            BaseBlock sensor = adapter.removeItem(position);
            if(sensor != null) getHost().getSettings().removeModule(sensor);
            getHost().getHandler().postDelayed(() -> onSensorDeleted(position), 400L);
        }
    }

    /**
     * Opens the search panel so that the pick replaces the row at position.
     */
    void editSensor(int position) {
        pendingAction.selectedIndex = position;
        pendingAction.replacing = true;
        controller.show(pendingAction);
    }

    /**
     * asrDialog is null until onCreatePanel has run, hence the checks here and in the next two
     * methods.
     */
    public void stopAsr() {
        if (asrDialog != null) {
            asrDialog.release();
        }
    }

    public void startAsr() {
        if (asrDialog != null) asrDialog.resumeListening();
    }

    public void stopAsrListening() {
        if (asrDialog != null) asrDialog.stopRecognition();
    }

    /**
     * Attaches or detaches this page as the drag listener, passing the shared list either way;
     * does nothing before the list view exists.
     */
    public void setDragEnabled(boolean enabled) {
        DragListView dragLV = listView;
        if (dragLV == null) return;
        if (enabled) {
            dragLV.setOnDragListener(this,sensors);
        } else {
            dragLV.setOnDragListener(null,sensors);
        }
        adapter.notifyDataSetChanged();
    }

    boolean isPending() {
        return controller.isShowing();
    }
}
