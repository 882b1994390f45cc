/*
 * Backs the sensor list of a program editor. It draws each block row in convert, keeps each
 * block's SensorUIItem in step with its ports, label and list position, and shows an operation bar
 * only on the selected row. Insert, delete, port swap and the sensor menu first require the host
 * to be in edit mode; otherwise they call host.queryEnterEditable instead. Every change to a
 * block's state calls host.setCodeModified(true). The sensor menu depends on convert having stored
 * the Edit view of the selected row, so it can only open after that row has been drawn.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.content.DialogInterface;
import android.graphics.Color;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.deviceui.DeviceUI;
import com.daltavex.bitcore.deviceui.SensorUIItem;
import com.daltavex.bitmaker.R;

import adapter.BaseListAdapter;
import host.ProgramHost;

import app.block.pin.BaseBlock;
import app.block.pin.Channel;
import app.block.pin.ConfigBlock;
import app.block.pin.ModuleFactory;
import app.block.pin.ModuleManager;
import app.block.pin.PinType;
import app.block.pin.TwoPinBlock;

import adapter.ItemViewHolder;

import menu.PopupMenuItem;

import sensor.module.SensorModule;

import app.util.AppUtils2;
import app.util.DialogHelper;

import app.dornevia.web.Downloader;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Set;

public class SensorListAdapter extends BaseListAdapter<BaseBlock> {

    /**
     * Indexed directly by each row's UI type number in convert to build the "name(number)" UI type
     * label.
     */
    private static final String[] uiTypeNames = ModuleFactory.typeNames;

    private final ProgramHost host;

    /**
     * Set by convert only while it draws the selected row. showSensorMenu anchors its popup to
     * this view and gives up when the reference is null or cleared.
     */
    private WeakReference<View> editViewRef = null;

    /**
     * Shared by every row's show checkbox. The block comes from the view tag, so one listener
     * serves all rows.
     */
    private final View.OnClickListener showCheckListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the block, set on the checkbox in convert.
            BaseBlock block = (BaseBlock) v.getTag();
            CheckBox cb = (CheckBox) v;
            // Reads the checkbox state after the click has already toggled it, so the block's
            // enabled flag follows what the user now sees.
            block.setEnabled(cb.isChecked());
            if (cb.isChecked()) {
                // Shows a warning toast only when the sensor is switched on.
                DialogHelper.showToastText("注意:请不要显示值变化频繁的传感器,会影响软硬件运行速度!");
            }

            host.setCodeModified(true);
        }
    };

    private final View.OnClickListener operationClickListener = new View.OnClickListener() {

        // Menu index 0 is cancel and 1 is delete, matching the order the items are added in
        // onClick. The host removes the row.
        private boolean onDeleteChoice(int position, int choice, PopupMenuItem item) {
            if (choice == 1) {
                host.onSensorSelected(position);
            }

            return true;
        }

        // item.getIndex() is the list row stored on the menu item when the candidates were built,
        // not the menu position. Both blocks are known to hold exactly one port. Example: row 2 on
        // port A and row 5 on port B end as row 2 on B and row 5 on A.
        private boolean onSwapChoice(int position, int choice, PopupMenuItem item) {
            int selectedPos = item.getIndex();

            BaseBlock selectedBlock = getItem(selectedPos);
            BaseBlock block = getItem(position);

            Channel selectedPort = selectedBlock.getPorts().get(0);
            Channel port = block.getPorts().get(0);

            // Clears each block's port list and puts the other block's port in, so neither block
            // holds its old channel afterwards.
            selectedBlock.getPorts().clear();
            selectedBlock.getPorts().add(port);

            block.getPorts().clear();
            block.getPorts().add(selectedPort);

            SensorListAdapter.this.notifyDataSetChanged();

            String portName = port.getName();
            String selectedName = selectedPort.getName();
            // A port with no name is shown by its channel id as text.
            DialogHelper.showToastTextWithDuration("传感器端口已交换( " + (portName == null ? "" + port.getChannelId() : portName)
                    + " 和 " + (selectedName == null ? "" + selectedPort.getChannelId() : selectedName) + " )", 1);

            host.setCodeModified(true);
            return true;
        }

        @Override
        public void onClick(View v) {
            BitBasicActivity context = host.getBitBasicActivity();
            // Read once at click time, so the popup callbacks below act on the row that was
            // selected when the menu opened.
            final int position = getSelectedPosition();

            if (v.getId() == R.id.textViewInsert) {

                if (!host.isEditMode()) {
                    host.queryEnterEditable(v);
                    return;
                }

                host.onItemClicked(position);

            } else if (v.getId() == R.id.textViewDelete) {

                if (!host.isEditMode()) {
                    host.queryEnterEditable(v);
                    return;
                }

                // Item 0 is cancel and item 1 is delete; onDeleteChoice relies on this order.
                me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(SensorListAdapter.this.context);

                ArrayList<PopupMenuItem> items = new ArrayList<>();

                items.add(new PopupMenuItem(SensorListAdapter.this.context.getString(android.R.string.cancel)));
                items.add(new PopupMenuItem(SensorListAdapter.this.context.getString(R.string.delete)));

                popupMenu.setMenuItems(items);
                popupMenu.setOnMenuClickListener((choice, item) -> onDeleteChoice(position, choice, item));
                popupMenu.show(v);
            } else if (v.getId() == R.id.textViewEdit) {

                showSensorMenu();

            } else if (v.getId() == R.id.textViewSwapPinNo) {
                if (!host.isEditMode()) {
                    host.queryEnterEditable(v);
                    return;
                }

                BaseBlock block = getItem(position);
                // Only single-port blocks can swap, because onSwapChoice moves just the first port
                // of each block.
                if(block.getPorts().size() != 1) {
                    DialogHelper.showToastText("该端口不可交换！");
                    return;
                }

                me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(context);
                popupMenu.setOrientation(1);

                ArrayList<PopupMenuItem> items = new ArrayList<>();
                Set<PinType> pinTypes = block.getPinTypes();
                // Lists every other single-port row whose pin types overlap with the selected
                // block's pin types. A row with no common pin type is skipped.
                for (int i = 0; i < getCount(); i++) {
                    if(i == position) {
                        continue;
                    }

                    BaseBlock swap = getItem(i);
                    if (swap.getPorts().size() != 1)
                        continue;

                    Set<PinType> pinTypes2 = swap.getPinTypes();
                    // retainAll works on the set returned by swap.getPinTypes(), and only the size
                    // of what remains is checked.
                    pinTypes2.retainAll(pinTypes);
                    if (pinTypes2.size() <= 0) {
                        continue;
                    }

                    Channel port = swap.getPorts().get(0);
                    String portName = port.getName();
                    if (portName == null) {
                        portName = "" + port.getChannelId();
                    }
                    PopupMenuItem item = new PopupMenuItem(swap.getSuffix() + ". " + swap.getDisplayName() + " : "
                            + SensorListAdapter.this.context.getString(R.string.port) + " " + portName);
                    // Stores the list row on the menu item, because the menu position differs from
                    // the row once rows are skipped.
                    item.setIndex(i);
                    items.add(item);
                }
                if(items.size() == 0) {
                    DialogHelper.showToastText("没有可交换端口！");
                    return;
                }

                popupMenu.setMenuItems(items);
                popupMenu.setOnMenuClickListener((choice, item) -> onSwapChoice(position, choice, item));
                popupMenu.show(v);
            } else if (v.getId() == R.id.textViewSensorHelp) {
                BaseBlock block = getItem(position);

                String moduleFullName = block.getLabel();
                // Help is looked up by the block's label. An empty label only shows a toast.
                if (moduleFullName.length() > 0) {
                    Downloader.openWebPage(context, "https://m.modulehelp.example/?mod=" + moduleFullName);
                } else {
                    DialogHelper.showToast(R.string.no_moudle_help_info);
                }
            }

        }
    };

    private me.kareluo.ui.PopupMenuView popupMenu = null;

    public SensorListAdapter(ProgramHost host, ArrayList<BaseBlock> items) {
        // Each row is inflated from the item_sensor_define layout.
        super(host.getActivity(), R.layout.item_sensor_define, items);
        this.host = host;
    }

    /**
     * Clears the selection, which hides the operation bar, and marks the adapter dirty through the
     * base class.
     */
    public void reset() {
        setSelectedPosition(-1);

        super.setDirty(true);
    }

    @Override
    protected void convert(ItemViewHolder holder, BaseBlock item, int position) {
        // Runs each time a row is bound, so the sensor page count is refreshed on every redraw.
        host.getSensorPage().updateCount();

        holder.setOnClickListener(R.id.checkBoxShow, showCheckListener);
        holder.setTag(R.id.checkBoxShow, item);

        String portAlias;
        // Config blocks label their value as an initial value; all other blocks label it as a
        // port.
        if (item instanceof ConfigBlock) {
            portAlias = context.getString(R.string.init_value_colon);
        } else {
            portAlias = context.getString(R.string.port_colon);
        }

        String PinName;

        int count = item.getPortCount();
        // With no ports, a config block shows its variant and any other block shows "none".
        if (count == 0) {
            if (item instanceof ConfigBlock) {
                ConfigBlock configBlock = (ConfigBlock) item;
                PinName = "" + configBlock.getVariant();
            } else {
                PinName = context.getString(R.string.none);
            }
        } else {
            ModuleManager modulco = host.getSettings();
            PinName = modulco.resolveChannelName(item.getPortPair());

            // A second port is appended with an arrow only when config2 is positive. Example:
            // config2 = 4 adds the channel name resolved from "4".
            if (item instanceof TwoPinBlock) {
                TwoPinBlock twin = (TwoPinBlock) item;
                int port2 = twin.getConfig2();
                if(port2 > 0) {
                    PinName += " \u21F3" + modulco.resolveChannelName(port2 + "");
                }
            }
        }

        holder.setText(R.id.textViewPinNo, PinName);
        holder.setText(R.id.textViewPinNoName, portAlias);

        int iconResId = item.getDefaultIconResId();
        // Zero means the block has no icon of its own, so the generic sensor icon is used.
        if (iconResId == 0) {
            iconResId = R.drawable.mod_sensor;
        }
        holder.setImageResource(R.id.imageViewBoard, iconResId);

        holder.setVisible(R.id.layoutAlertUpdateSensor, false);

        // save or check ui designer id to sensor item
        int ui;
        SensorUIItem uiItem = item.getUiItem();
        // An existing UI item is repaired in place: a negative UI type falls back to the block's
        // type id, and the port id is always rewritten from the block's current ports.
        if (uiItem != null) {    // existed sensor designer
            int uiType = uiItem.getUi();
            if (uiType < 0) {
                uiType = item.getTypeId();
                uiItem.setUi(uiType);
            }
            // Filling in a port id that was empty counts as a change to the code.
            if (item.getPortCount() > 0 && uiItem.getPortId().length() == 0) {
                host.setCodeModified(true);
            }
            uiItem.setPortId(item.getPortPair());

            ui = uiType;

            // An empty id is filled from the label and marks the code modified. If the label is
            // empty too, the name turns pink and the update alert shows.
            if (uiItem.getId().length() == 0) {
                host.setCodeModified(true);

                String labelName = item.getLabel();
                if (labelName.length() > 0) {
                    uiItem.setId(labelName);
                    holder.setTextColor(R.id.textViewSensorName, Color.WHITE);
                } else { // can not get module name, Humm, how to find it's designer??
                    holder.setTextColor(R.id.textViewSensorName, 0xffffcccc);
                    holder.setVisible(R.id.layoutAlertUpdateSensor, true);
                }
            } else if (uiItem.isEmptyExceptUIType() && uiType == item.getTypeId()){
                // the name is empty
                holder.setTextColor(R.id.textViewSensorName, 0xffffcccc);
            } else {
                holder.setTextColor(R.id.textViewSensorName, Color.WHITE);
            }
        } else {
            // When a block has no UI item, one is created from the block's port, label, name,
            // index and type id and attached to the block, so later binds take the branch above.
            int uiType = item.getTypeId();
            uiItem = new SensorUIItem();
            uiItem.setPortId(item.getPortPair());
            uiItem.setId(item.getLabel());
            uiItem.setName(item.getName());
            uiItem.setNo(item.getIndex());
            uiItem.setUi(uiType);
            item.setUiItem(uiItem);

            ui = uiType;

            // A new item with no label cannot be tied to a designer, so its name turns red and the
            // update alert shows.
            if (uiItem.getId().length() == 0) { // can not get module name, Humm, how to find it's designer??
                holder.setTextColor(R.id.textViewSensorName, AppUtils2.getColorSafe(host.getActivity(), R.color.color_red));
                holder.setVisible(R.id.layoutAlertUpdateSensor, true);
            }
        }

        holder.setText(R.id.textViewModuleID, item.getLabel());
        holder.setText(R.id.textViewSensorName, item.getDisplayName());

        String typeName;
        if (item instanceof SensorModule) {
            // Sensor modules also show their config low-high range as an address, and never show
            // the invert checkbox.
            typeName = item.getFullName() + "(" + item.getTypeId() + ")";
            typeName += " Addr: " + item.getConfigLow() + "-" + item.getConfigHigh();

            holder.setVisible(R.id.checkBoxInvertLevel, false);
        } else {
            typeName = item.getFullName() + "(" + item.getTypeId() + ")";

            // 电平翻转
            if (item.getTypeId() == 9 || item.getTypeId() == 1) {
                CheckBox checkBox = (CheckBox) holder.getView(R.id.checkBoxInvertLevel);
                checkBox.setVisibility(View.VISIBLE);

                checkBox.setChecked(item.getConfigHigh() == 1);
                checkBox.setTag(item);
                // The click opens the choice dialog. The dialog, not the toggled state, decides
                // the stored value.
                checkBox.setOnClickListener(v -> showInvertDialog(v));
                checkBox.setOnCheckedChangeListener((buttonView, isChecked) -> onInvertChanged(buttonView, isChecked));
            } else {
                holder.setVisible(R.id.checkBoxInvertLevel, false);
            }
        }

        holder.setText(R.id.textViewSensorType, typeName);
        holder.setText(R.id.textViewUIType, uiTypeNames[ui] + "(" + ui + ")");

        holder.setText(R.id.textViewVarName, item.getSuffix());
        holder.setChecked(R.id.checkBoxShow, item.isEnabled());

        // In edit mode the show flag is an editable checkbox. The first row also shows a hint that
        // hides itself when tapped.
        if (host.isEditMode()) {
            holder.setVisible(R.id.checkBoxShow, true);
            holder.setVisible(R.id.textViewShow, false);

            holder.setVisible(R.id.layoutAlert, (position == 0));
            if (position == 0) //  显示提示
            {
                holder.setOnClickListener(R.id.layoutAlert, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        hideView(v);
                    }
                });
            }
        } else
        {
            holder.setVisible(R.id.layoutAlert, false);

            holder.setVisible(R.id.checkBoxShow, false);
            holder.setVisible(R.id.textViewShow, true);

            // Outside edit mode the flag is read-only text, and tapping it asks to enter edit
            // mode.
            if (item.isEnabled()) {
                holder.setTextColor(R.id.textViewShow, AppUtils2.getColorSafe(host.getActivity(), R.color.colorAccent));
                holder.setText(R.id.textViewShow, host.getActivity().getString(R.string.show));
            } else {
                holder.setTextColor(R.id.textViewShow, 0xff666666);
                holder.setText(R.id.textViewShow, context.getString(R.string.hide));
            }
            holder.setOnClickListener(R.id.textViewShow, v -> host.queryEnterEditable(v));
        }

        View itemView = holder.getView(R.id.layoutSensorItem);

        int highlightPos = getHighlightedPosition();
        // The highlighted row gets the highlight background and is drawn at 30% opacity. Other
        // rows are reset to full opacity, because row views are reused.
        if (highlightPos == position) {
            itemView.setBackgroundResource(R.drawable.listitem_selector_highlight2);
            itemView.setAlpha(0.3f);
        } else {
            itemView.setBackgroundResource(R.drawable.listitem_selector);
            holder.getView(R.id.layoutSensorItem).setAlpha(1.0f);
        }
        int selectedIndex = getSelectedPosition();
        // Operation buttons are wired only on the selected row. The Edit view is remembered here
        // for showSensorMenu.
        if (selectedIndex == position) {
            holder.setVisible(R.id.layoutOperation, true);
            holder.setOnClickListener(R.id.textViewInsert, operationClickListener);
            holder.setOnClickListener(R.id.textViewEdit, operationClickListener);

            holder.setOnClickListener(R.id.textViewDelete, operationClickListener);

            holder.setOnClickListener(R.id.textViewSwapPinNo, operationClickListener);

            holder.setOnClickListener(R.id.textViewSensorHelp, operationClickListener);

            editViewRef = new WeakReference<>(holder.getView(R.id.textViewEdit));
        } else {
            holder.setVisible(R.id.layoutOperation, false);
        }
    }

    public void dismissPopupMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
    }

    private static void onInvertChanged(CompoundButton buttonView, boolean isChecked) {
    }

    private static void hideView(View v) {
        v.setVisibility(View.GONE);
    }

    /**
     * which is the dialog index: 0 keeps the original level and 1 inverts it. It is saved through
     * setConfigPair(0, which), and the checkbox is set to match.
     */
    private void applyInvertChoice(View self, DialogInterface dialog, int which) {
        BaseBlock item = (BaseBlock) self.getTag();
        item.setConfigPair(0, which);
        host.setCodeModified(true);

        CheckBox cb = (CheckBox) self;
        cb.setChecked((which == 1));
    }

    /**
     * On cancel, inverts the checkbox again, undoing the toggle that the click made before the
     * dialog opened.
     */
    private static void toggleCheckBox(View self, View v) {
        CheckBox cb = (CheckBox) self;
        cb.setChecked(!cb.isChecked());
    }

    private void showInvertDialog(View self) {
        String title = "是否翻转电平";
        String message = "电平类传感器一般情况如：按钮按下输出1，电灯输入1点亮等。部分模块如果电平与之相反，则需要翻转电平。\n\n注意：2021年9月以前的主控不支持翻转电平的功能！";
        String items[] = {"原始电平（默认）", "翻转电平"};
        DialogHelper.createStringArrayDialog(host.getActivity(), title, message, items,
                (dialog, which) -> applyInvertChoice(self, dialog, which),
                host.getActivity().getString(android.R.string.cancel),
                v -> toggleCheckBox(self, v)).show();
    }

    /**
     * Menu layout from showSensorMenu: 0 changes the sensor, 1 renames it, and from 2 on each
     * entry matches portChoices[choice - 2].
     */
    private boolean handleSensorMenuItem(int selectedPosition, BaseBlock item, BitBasicActivity context, ArrayList portChoices, int choice, PopupMenuItem choiceItem) {
        if (choice == 0) { // change sensor
            host.getSensorPage().editSensor(selectedPosition);

            return true;
        } else if (choice == 1) { // rename it
            SensorUIItem uiItem = item.getUiItem();
            if (uiItem != null) {

                DialogHelper.showInputDialogWithHint(host.getActivity(), SensorListAdapter.this.context.getString(R.string.rename),
                        uiItem.getName(), new DialogHelper.InputListener() {
                            @Override
                            public void onCancel() {

                            }

                            @Override
                            public void onInput(String text2) {
                                // A blank name after trimming falls back to the block's own name
                                // instead of being saved empty.
                                String txt = text2.trim();
                                if (txt.length() == 0) {
                                    txt = item.getName();
                                }

                                uiItem.setName(txt);

                                context.setCodeModified(true);
                                SensorListAdapter.this.notifyDataSetChanged();
                            }
                        });
            }

            return true;
        }

        // move the sensor to the chosen port(s)
        ModuleManager modulco = host.getSettings();
        // Example: choice 3 picks portChoices[1]. The old ports are released before the new
        // channels are added.
        String selectedPort = (String) portChoices.get(choice - 2);
        item.releasePorts(); // release all ports for the new started sensor occupied

        // A comma means a two-port pair, for example "3,4", which adds channel 3 and then channel
        // 4 in that order.
        if (selectedPort.contains(",")) {
            String[] portPair = selectedPort.split(",");
            int port1 = Integer.parseInt(portPair[0]);
            int port2 = Integer.parseInt(portPair[1]);
            item.addPort(modulco.findChannel(port1));
            item.addPort(modulco.findChannel(port2));
        } else {
            int portId = Integer.parseInt(selectedPort);
            item.addPort(modulco.findChannel(portId));
        }

        notifyDataSetChanged();

        host.setCodeModified(true);
        return true;
    }

    private void clearPopupMenu() {
        popupMenu = null;
    }

    public void showSensorMenu() {
        // Only one sensor menu is shown at a time. The dismiss listener set below clears the field
        // again.
        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        final int selectedPosition = getSelectedPosition();
        // Stops when no row is selected or the selected row's Edit view is no longer available.
        if(selectedPosition < 0) {
            return;
        }

        View v = null;
        if (this.editViewRef != null)
            v = this.editViewRef.get();

        if (v == null) {
            return;
        }

        if (!host.isEditMode()) {
            host.queryEnterEditable(v);
            return;
        }

        final BaseBlock item = getItem(selectedPosition);

        // Raw list of port strings from the sensor page. Each is either a single id or a
        // comma-separated pair, as handleSensorMenuItem expects.
        final ArrayList portChoices = host.getSensorPage().getPinChoices(item);

        popupMenu = new me.kareluo.ui.PopupMenuView(host.getActivity());
        popupMenu.setOrientation(1);

        ArrayList<PopupMenuItem> items = new ArrayList<>();

        // change sensor
        PopupMenuItem deleteItem = new PopupMenuItem(context.getString(R.string.change_sensor));
        deleteItem.setIcon(AppUtils2.getDrawableSafe(context, R.drawable.ic_editor_mode_edit));
        items.add(deleteItem);

        // rename it
        PopupMenuItem renameItem = new PopupMenuItem(context.getString(R.string.rename));
        renameItem.setIcon(AppUtils2.getDrawableSafe(context, R.drawable.ic_editor_mode_edit));
        items.add(renameItem);

        final BitBasicActivity activity = host.getBitBasicActivity();
        final ModuleManager modulco = activity.getSettings();

        String currentChoice;
        // Port entries are added only for a block that already has ports. The first one gets the
        // white icon and the rest get gray icons.
        if(item.getPortCount() > 0) {
            currentChoice = context.getString(R.string.selected_port) + modulco.resolveChannelName(item.getPortPair());

            if (portChoices.size() > 0) {
                boolean first = true;
                for (Object selectedPort : portChoices) {
                    String portLabel = modulco.resolveChannelName((String) selectedPort);
                    PopupMenuItem menuItem = new PopupMenuItem(portLabel);
                    if (first) {
                        menuItem.setIcon(AppUtils2.getDrawableSafe(context, R.drawable.ic_round_right_white_24dp));
                        first = false;
                    } else {
                        menuItem.setIcon(AppUtils2.getDrawableSafe(context, R.drawable.ic_round_right_gray_24dp));
                    }

                    items.add(menuItem);
                }
            } else {
                // Disabled placeholder that takes index 2 when there are no other ports.
                PopupMenuItem menuItem = new PopupMenuItem(context.getString(R.string.no_more_port));
                menuItem.setEnabled(false);
                items.add(menuItem);

            }
        } else {
            currentChoice = context.getString(R.string.selected_port) + context.getString(R.string.none);
        }

        // The current port is shown last as a disabled entry, so it does not move the port entries
        // that start at index 2.
        PopupMenuItem portItem = new PopupMenuItem(currentChoice);
        portItem.setEnabled(false);
        items.add(portItem);

        popupMenu.setMenuItems(items);
        popupMenu.setOnMenuClickListener((choice, menuItem) -> this.handleSensorMenuItem(selectedPosition, item, activity, portChoices, choice, menuItem));

        // Clearing the field on dismiss lets dismissPopupMenu and the next showSensorMenu skip a
        // popup that is already gone.
        popupMenu.setOnDismissListener(() -> SensorListAdapter.this.clearPopupMenu());

        popupMenu.show(v);
    }

    public void addItem(BaseBlock block) {
        insertItem(getCount(), block);
    }

    /**
     * A null block is ignored. After inserting, every block and UI item is renumbered to its row.
     */
    public void insertItem(int position, BaseBlock block) {
        if (block == null) {
            return;
        }

        super.insertAt(position, block, false);
        renumberItems();

        notifyDataSetChanged();
    }

    public BaseBlock removeItem(int position) {
        // Clears the selection first, so no row keeps an operation bar that points at a shifted
        // position.
        setSelectedPosition(-1);

        BaseBlock block = super.removeAt(position,false);
        renumberItems();

        notifyDataSetChanged();
        return block;
    }

    /**
     * Scans from the end for the last row whose index is smaller than the block's index and
     * inserts after it. Example: indexes 0,1,3,5 and a new block with index 4 goes at row 3. If no
     * row is smaller, the block goes first. Rows are not renumbered here.
     */
    public void insertSorted(final BaseBlock block) {
        if (block == null) {
            return;
        }

        // find it's position to insert
        int count = getCount();
        for (int i = count - 1; i >= 0; i--) {
            BaseBlock item = getItem(i);
            int index = item.getIndex();
            if (index < block.getIndex()) {
                int pos = i + 1;
                super.insertAt(pos,block, false);

                notifyDataSetChanged();
                return;
            }
        }

        super.insertAt(0, block, false);

        notifyDataSetChanged();
    }


    /**
     * Collects UI items in list order, refreshing each item's init code from the block description
     * and its port id from the current ports. Blocks without a UI item are left out.
     */
    public DeviceUI buildDeviceUI() {
        DeviceUI deviceUI = new DeviceUI();

        deviceUI.setMainBoardId(BoardManager.getMainBoardId());
        deviceUI.setDeviceName(host.getCodeEditor().getDeviceName());
        deviceUI.setDeviceId(host.getDeviceUid());

        ArrayList<SensorUIItem> uis = deviceUI.getSensorUIs();
        // If the new DeviceUI has no sensor list, it is returned without sensors.
        if (uis != null) {

            for (int i = 0; i < getCount(); i++) {

                BaseBlock item = getItem(i);

                SensorUIItem uiItem = item.getUiItem();

                if (uiItem != null) {
                    uiItem.setInitCode(item.getDescription());
                    uiItem.setPortId(item.getPortPair());

                    uis.add(uiItem);
                }
            }
        }

        return deviceUI;
    }

    /**
     * Makes each block's index and its UI item's number equal to its list row, for example 0 to 3
     * after inserting into a three-row list.
     */
    public void renumberItems() {

        for (int i = 0; i < getCount(); i++) {
            BaseBlock item = getItem(i);
            item.setIndex(i);

            SensorUIItem uiItem = item.getUiItem();
            if (uiItem != null) {
                uiItem.setNo(i);
            }
        }
    }
}
