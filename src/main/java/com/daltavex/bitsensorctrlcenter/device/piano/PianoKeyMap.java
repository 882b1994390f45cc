/*
 * Maps the numeric key codes of a piano device to display labels and to short notation tokens, and
 * shows a dialog for picking a new code for one key. showKeyConfig builds the dialog, connects
 * eight group buttons to a KeyGridAdapter, and fills a ListView with the codes of the chosen
 * group, labelled through keyNames. In a row, tapping the radio button sends that code to the
 * device without changing the selection. Tapping the image reports the code to the
 * OnKeySelectListener and closes the dialog. The adapter's groupButtons must be added in group
 * order before selectGroup can highlight the right button.
 */
package com.daltavex.bitsensorctrlcenter.device.piano;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import app.util.AppUtils2;
import app.util.DialogHelper;

import dialogs.AppDialog;

public class PianoKeyMap {

    /**
     * Codes come in blocks of up to eight, each starting one above a multiple of 16 (for example
     * 49 = 16 × 3 + 1). Codes are appended in ascending order, so SparseArray.append can add each
     * one at the end instead of inserting it into sorted position.
     */
    public static SparseArray<String> keyNames = new SparseArray<String>();

    static {
        // The first four blocks, 17 to 72, are notes from F3 up to C6. Each note label ends with
        // the matching keyCodes token in parentheses.
        keyNames.append(17, "F3 (.4)");
        keyNames.append(18, "F#3(.4+)");
        keyNames.append(19, "G3 (.5)");
        keyNames.append(20, "G#3(.5+)");
        keyNames.append(21, "A3 (.6)");
        keyNames.append(22, "A#3(.6+)");
        keyNames.append(23, "B3 (.7)");
        keyNames.append(24, "C4 (1)");
        keyNames.append(33, "C#4(1+)");
        keyNames.append(34, "D4 (2)");
        keyNames.append(35, "D#4(2+)");
        keyNames.append(36, "E4 (3)");
        keyNames.append(37, "F4 (4)");
        keyNames.append(38, "F#4(4+)");
        keyNames.append(39, "G4 (5)");
        keyNames.append(40, "G#4(5+)");

        keyNames.append(49, "A4 (6)");
        keyNames.append(50, "A#4(6+)");
        keyNames.append(51, "B4 (7)");
        keyNames.append(52, "C5 (1.)");
        keyNames.append(53, "C#5(1.+)");
        keyNames.append(54, "D5 (2.)");
        keyNames.append(55, "D#5(2.+)");
        keyNames.append(56, "E5 (3.)");
        keyNames.append(65, "F5 (4.)");
        keyNames.append(66, "F#5(4.+)");
        keyNames.append(67, "G5 (5.)");
        keyNames.append(68, "G#5(5.+)");
        keyNames.append(69, "A5 (6.)");
        keyNames.append(70, "A#5(6.+)");
        keyNames.append(71, "B5 (7.)");
        keyNames.append(72, "C6 (1..)");

        // The last four blocks hold function labels rather than notes, and selectGroup does not
        // show them strictly block by block.
        keyNames.append(81, "慢摇滚");
        keyNames.append(82, "摇滚");
        keyNames.append(83, "NewNew");
        keyNames.append(84, "迪斯科");
        keyNames.append(85, "March");
        keyNames.append(86, "探戈");
        keyNames.append(87, "桑巴");
        keyNames.append(88, "布鲁斯");

        keyNames.append(97, "钢琴");
        keyNames.append(98, "风琴");
        keyNames.append(99, "小提琴");
        keyNames.append(100, "小号琴");
        keyNames.append(101, "曼陀林");
        keyNames.append(102, "铃声");
        keyNames.append(103, "音乐盒");
        keyNames.append(104, "吉他");

        keyNames.append(113, "音量加");
        keyNames.append(114, "音量减");
        keyNames.append(115, "速度加");
        keyNames.append(116, "速度减");
        keyNames.append(117, "大鼓/鸟叫");
        keyNames.append(118, "小鼓/狗叫");
        keyNames.append(119, "吊拔/鸭子");
        keyNames.append(120, "乡拔/青蛙");

        keyNames.append(129, "录音");
        keyNames.append(130, "停止");
        keyNames.append(131, "回放");
        keyNames.append(132, "单曲循环");
        keyNames.append(133, "全部歌曲");
        keyNames.append(134, "鼓声动物切换");
        keyNames.append(135, "节奏编程");
        keyNames.append(136, "单键弹奏");
    }

    /**
     * Holds the same codes keyed by short tokens. For example, "1" → 24, which keyNames labels "C4
     * (1)", and "t3" → 115, the third code of the block that starts at 113.
     */
    public static Map<String, Integer> keyCodes = new HashMap<>();

    static {
        keyCodes.put(".4", 17);
        keyCodes.put(".4+", 18);
        keyCodes.put(".5", 19);
        keyCodes.put(".5+", 20);
        keyCodes.put(".6", 21);
        keyCodes.put(".6+", 22);
        keyCodes.put(".7", 23);
        keyCodes.put("1", 24);
        keyCodes.put("1+", 33);
        keyCodes.put("2", 34);
        keyCodes.put("2+", 35);
        keyCodes.put("3", 36);
        keyCodes.put("4", 37);
        keyCodes.put("4+", 38);
        keyCodes.put("5", 39);
        keyCodes.put("5+", 40);
        keyCodes.put("6", 49);
        keyCodes.put("6+", 50);
        keyCodes.put("7", 51);
        keyCodes.put("1.", 52);
        keyCodes.put("1.+", 53);
        keyCodes.put("2.", 54);
        keyCodes.put("2.+", 55);
        keyCodes.put("3.", 56);
        keyCodes.put("4.", 65);
        keyCodes.put("4.+", 66);
        keyCodes.put("5.", 67);
        keyCodes.put("5.+", 68);
        keyCodes.put("6.", 69);
        keyCodes.put("6.+", 70);
        keyCodes.put("7.", 71);
        keyCodes.put("1..", 72);

        keyCodes.put("j1", 81);
        keyCodes.put("j2", 82);
        keyCodes.put("j3", 83);
        keyCodes.put("j4", 84);
        keyCodes.put("j5", 85);
        keyCodes.put("j6", 86);
        keyCodes.put("j7", 87);
        keyCodes.put("j8", 88);

        keyCodes.put("y1", 97);
        keyCodes.put("y2", 98);
        keyCodes.put("y3", 99);
        keyCodes.put("y4", 100);
        keyCodes.put("y5", 101);
        keyCodes.put("y6", 102);
        keyCodes.put("y7", 103);
        keyCodes.put("y8", 104);

        keyCodes.put("t1", 113);
        keyCodes.put("t2", 114);
        keyCodes.put("t3", 115);
        keyCodes.put("t4", 116);
        keyCodes.put("t5", 117);
        keyCodes.put("t6", 118);
        keyCodes.put("t7", 119);
        keyCodes.put("t8", 120);

        keyCodes.put("r1", 129);
        keyCodes.put("r2", 130);
        keyCodes.put("r3", 131);
        keyCodes.put("r4", 132);
        keyCodes.put("r5", 133);
        keyCodes.put("r6", 134);
        keyCodes.put("r7", 135);
        keyCodes.put("r8", 136);
    }

    /**
     * Looks up a code by its full display label, not by a keyCodes token, scanning in ascending
     * code order. For example, "C4 (1)" gives 24 while "1" gives 0. 0 means no match and is not a
     * code in keyNames; a null argument also yields 0.
     */
    public static int keyCodeOf(String key) {
        for (int i = 0; i < keyNames.size(); i++) {
            if (keyNames.valueAt(i).equals(key))
                return keyNames.keyAt(i);
        }
        return 0;
    }

    /**
     * Called from onImageClick with the picked code, just before the dialog is dismissed.
     */
    public static interface OnKeySelectListener {
        public void onKeySelected(int keyCode);
    }

    /**
     * Click handlers for the eight group buttons. Group n shows the codes listed under case n of
     * KeyGridAdapter.selectGroup.
     */
    private static void selectGroup0(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(0);
    }

    private static void selectGroup1(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(1);
    }

    private static void selectGroup2(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(2);
    }

    private static void selectGroup3(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(3);
    }

    private static void selectGroup4(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(4);
    }

    private static void selectGroup5(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(5);
    }

    private static void selectGroup6(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(6);
    }

    private static void selectGroup7(KeyGridAdapter adapter, View v) {
        adapter.selectGroup(7);
    }

    /**
     * Without a listener nothing is shown. deviceId is passed on for the messages sent from radio
     * clicks, and currentKeyCode both titles the dialog and marks the matching row as checked.
     */
    public static void showKeyConfig(UIOperation uiOperation, byte deviceId,
                                     int currentKeyCode, OnKeySelectListener keySelectListener) {
        if (keySelectListener == null)
            return;
        View linearRoot =
                View.inflate(uiOperation.getContext(),
                        R.layout.dialog_piano_key_config, null);


        // If currentKeyCode is absent from keyNames, get returns null and string concatenation
        // writes "null" into the title.
        AppDialog dialog =
                DialogHelper.buildDialog(uiOperation.getActivity(), linearRoot, "修改按键: " + keyNames.get(currentKeyCode),
                        null,
                        (dialogInner, which) -> onDialogClick(dialogInner, which),
                        true);


        dialog.show();
        ListView listView = (ListView) linearRoot.findViewById(R.id.listViewPianoKeys);

        // The constructor already calls selectGroup(0), but groupButtons is still empty then, so
        // no button gets coloured yet.
        KeyGridAdapter adapter =
                new KeyGridAdapter(uiOperation, dialog, keySelectListener,
                        deviceId, currentKeyCode, listView);

        Button button1 = (Button) linearRoot.findViewById(R.id.button1);
        Button button2 = (Button) linearRoot.findViewById(R.id.button2);
        Button button3 = (Button) linearRoot.findViewById(R.id.button3);
        Button button4 = (Button) linearRoot.findViewById(R.id.button4);
        Button button5 = (Button) linearRoot.findViewById(R.id.button5);
        Button button6 = (Button) linearRoot.findViewById(R.id.button6);
        Button button7 = (Button) linearRoot.findViewById(R.id.button7);
        Button button8 = (Button) linearRoot.findViewById(R.id.button8);

        // Buttons are added in group order, so index i of groupButtons is the button for group i,
        // which selectGroup uses to colour the active one.
        adapter.getGroupButtons().add(button1);
        adapter.getGroupButtons().add(button2);
        adapter.getGroupButtons().add(button3);
        adapter.getGroupButtons().add(button4);
        adapter.getGroupButtons().add(button5);
        adapter.getGroupButtons().add(button6);
        adapter.getGroupButtons().add(button7);
        adapter.getGroupButtons().add(button8);
        // This second selectGroup(0) runs now that the buttons exist, so button1 is highlighted
        // and the others are greyed.
        adapter.selectGroup(0);

        button1.setOnClickListener(v -> selectGroup0(adapter, v));
        button2.setOnClickListener(v -> selectGroup1(adapter, v));
        button3.setOnClickListener(v -> selectGroup2(adapter, v));
        button4.setOnClickListener(v -> selectGroup3(adapter, v));
        button5.setOnClickListener(v -> selectGroup4(adapter, v));
        button6.setOnClickListener(v -> selectGroup5(adapter, v));
        button7.setOnClickListener(v -> selectGroup6(adapter, v));
        button8.setOnClickListener(v -> selectGroup7(adapter, v));

        listView.setAdapter(adapter);
    }

    /**
     * Backs the list with the codes of one group at a time, and each row's item id is the code
     * itself. selectedKey is set only in the constructor, so the checked row always marks the key
     * being reconfigured, in whichever group it appears.
     */
    public static class KeyGridAdapter extends BaseAdapter {
        private ArrayList<Integer> keys = new ArrayList<Integer>();
        private UIOperation controller;
        private int selectedKey;
        private byte deviceId;
        private AppDialog dialog;
        private OnKeySelectListener listener;
        private ListView listView;
        /**
         * Stays empty until showKeyConfig adds the eight buttons through getGroupButtons.
         */
        private ArrayList<Button> groupButtons = new ArrayList<Button>();

        public KeyGridAdapter(UIOperation controller, AppDialog dialog,
                              OnKeySelectListener listener, byte deviceId, int currentKeyCode,
                              ListView listView) {
            this.controller = controller;
            this.selectedKey = currentKeyCode;
            this.deviceId = deviceId;
            this.dialog = dialog;
            this.listener = listener;
            this.listView = listView;

            selectGroup(0);
        }

        /**
         * Sends the row's code to the device as a control message of type 9. A RadioButton checks
         * itself on click, so any row other than the current key is unchecked again, and only the
         * current key's row stays checked.
         */
        private void onRadioClick(View v) {
            int key = (Integer) v.getTag();

            this.controller.sendMessage(SensorMessage
                    .getControlMessage(deviceId, 9, key));
            if (key != this.selectedKey)
                ((RadioButton) v).setChecked(false);
        }

        /**
         * The code from the view's tag goes to the listener, then the dialog closes. selectedKey
         * is not updated here.
         */
        private void onImageClick(View v) {
            int key = (Integer) v.getTag();
            if (listener != null)
                listener.onKeySelected(key);
            dialog.dismiss();
        }

        private void scrollToTop() {
            listView.smoothScrollToPosition(0);
        }

        /**
         * Every code that selectGroup adds has an entry in keyNames, so this returns a label for
         * each row.
         */
        @Override
        public String getItem(int position) {
            return keyNames.get(keys.get(position));
        }

        public ArrayList<Button> getGroupButtons() {
            return groupButtons;
        }

        @Override
        public int getCount() {
            return keys.size();
        }

        @Override
        public long getItemId(int position) {
            return keys.get(position);
        }

        /**
         * Click listeners are attached once, when a row is inflated, and read the code from the
         * clicked view's tag. That tag is rewritten on every bind, so a recycled row reports the
         * code it currently shows.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ViewHolder holder;
            if (convertView == null) {
                convertView =
                        View.inflate(dialog.getContext(),
                                R.layout.item_piano_key, null);

                RadioButton radioButton =
                        (RadioButton) convertView
                                .findViewById(R.id.radioButtonPlay);
                radioButton
                        .setOnClickListener((v) -> onRadioClick(v));

                ImageView imageView =
                        (ImageView) convertView.findViewById(R.id.imageViewSelect);
                imageView
                        .setOnClickListener((v) -> onImageClick(v));

                holder = new ViewHolder();
                holder.radioButton = radioButton;
                holder.selectImage = imageView;

                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            int keyCode = keys.get(position);

            holder.radioButton.setText(getItem(position));
            holder.radioButton.setTag(keyCode);
            // A recycled row may still be checked from an earlier bind, so its checked state is
            // set explicitly every time.
            holder.radioButton.setChecked(keyCode == selectedKey);
            holder.selectImage.setTag(keyCode);

            return convertView;
        }

        /**
         * Replaces keys with group groupNo (0 to 7), highlights that group's button, then
         * refreshes the list and scrolls to the top. Groups 0 to 3 are the note blocks starting at
         * 17, 33, 49 and 65. Groups 4 to 7 mix function codes, and 130 appears in both group 4 and
         * group 7.
         */
        public void selectGroup(int groupNo) {
            keys.clear();
            // Only the buttons already present are coloured, so the constructor's call colours
            // nothing. Inactive buttons get opaque light grey (ARGB 0xFFCCCCCC).
            for (int i = 0; i < groupButtons.size(); i++) {
                if (groupNo == i)
                    groupButtons
                            .get(i)
                            .setTextColor(AppUtils2.getColorSafe(controller.getContext(),
                                    R.color.colorText));
                else
                    groupButtons
                            .get(i)
                            .setTextColor(0xFFCCCCCC);
            }

            // Each case adds codes in row order; for example, group 6 lists 134 first and then 117
            // to 120.
            switch (groupNo) {
                case 0:
                    keys.add(17);
                    keys.add(18);
                    keys.add(19);
                    keys.add(20);
                    keys.add(21);
                    keys.add(22);
                    keys.add(23);
                    keys.add(24);
                    break;
                case 1:
                    keys.add(33);
                    keys.add(34);
                    keys.add(35);
                    keys.add(36);
                    keys.add(37);
                    keys.add(38);
                    keys.add(39);
                    keys.add(40);
                    break;
                case 2:
                    keys.add(49);
                    keys.add(50);
                    keys.add(51);
                    keys.add(52);
                    keys.add(53);
                    keys.add(54);
                    keys.add(55);
                    keys.add(56);
                    break;
                case 3:
                    keys.add(65);
                    keys.add(66);
                    keys.add(67);
                    keys.add(68);
                    keys.add(69);
                    keys.add(70);
                    keys.add(71);
                    keys.add(72);
                    break;
                case 4:
                    keys.add(130);
                    keys.add(115);
                    keys.add(116);

                    keys.add(81);
                    keys.add(82);
                    keys.add(83);
                    keys.add(84);
                    keys.add(85);
                    keys.add(86);
                    keys.add(87);
                    keys.add(88);

                    keys.add(132);
                    keys.add(133);

                    break;
                case 5:
                    keys.add(97);
                    keys.add(98);
                    keys.add(99);
                    keys.add(100);
                    keys.add(101);
                    keys.add(102);
                    keys.add(103);
                    keys.add(104);
                    break;
                case 6:
                    keys.add(134);
                    keys.add(117);
                    keys.add(118);
                    keys.add(119);
                    keys.add(120);
                    break;
                case 7:
                    keys.add(113);
                    keys.add(114);

                    keys.add(129);
                    keys.add(130);
                    keys.add(131);
                    keys.add(135);
                    keys.add(136);
                    break;
                // Any other groupNo leaves keys empty and returns before notifying the list or
                // scrolling.
                default:
                    return;
            }
            this.notifyDataSetChanged();

            // The scroll is posted 200 ms later on the main looper instead of running at once, so
            // it comes after the list has been told to rebuild for the new keys.
            new Handler(Looper.getMainLooper()).postDelayed(
                    () -> scrollToTop(), 200);

        }

    }

    /**
     * Caches the two child views found when a row is inflated, and is stored as that row view's
     * tag.
     */
    static class ViewHolder {
        RadioButton radioButton;
        ImageView selectImage;
    }

    private static void onDialogClick(DialogInterface dialog, int which) {
    }
}
