/*
 * Keeps a list of keyboard layouts for a piano device and sends a chosen layout to it on a
 * channel. The first three layouts are built in. Any further layouts are custom ones read from the
 * sensor preferences as strings holding a name and eight key codes, and presetNames runs parallel
 * to those custom rows. showDialog opens the list: a tap sends the layout, and a long press on a
 * custom layout asks before deleting it and rewriting the stored set.
 */
package com.daltavex.bitsensorctrlcenter.device.piano;

import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Set;
import java.util.TreeSet;

import app.util.DialogHelper;

import dialogs.AppDialog;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;

public class PianoPresetManager {

    private UIOperation controller;
    /**
     * Each entry holds nine ints. Index 0 is the drawable for built-in rows (0 for custom rows),
     * and indices 1 to 8 are the codes that playPreset sends. Row i ≥ 3 belongs to
     * presetNames.get(i - 3).
     */
    private ArrayList<int[]> presetList;
    private ItemAdapter<int[]> presetAdapter;
    /**
     * Set by showDialog and read at send time, including by delayed SendKeyRunnables.
     */
    private int channel = 0;
    private AppDialog dialog = null;
    private Handler handler = new Handler(Looper.getMainLooper());
    private ArrayList<String> presetNames = new ArrayList<>();

    public PianoPresetManager(UIOperation controller) {
        this.controller = controller;

        // The adapter is constructed with presetList, so presetList must be loaded first.
        loadPresets();

        presetAdapter = new ItemAdapter<int[]>(controller.getContext(),
                R.layout.item_image_center, presetList) {

            @Override
            protected void convert(ItemViewHolder holder, int[] data,
                    int position) {

                holder.getConvertView().setMinimumHeight(120);

                // the first three entries are built-in layouts, the rest are custom presets
                if (position >= 3 && position < (3 + presetNames.size())) {
                    holder.setImageResource(R.id.imageViewImage,
                            R.drawable.keyboard_custom);

                    // Custom rows share one image and show their stored name under a fixed label.
                    // Built-in rows show their own image from data[0] and no text.
                    holder.setText(R.id.textViewTitle, "自定义\n"
                            + presetNames.get(position - 3));
                } else {
                    holder.setImageResource(R.id.imageViewImage,
                            data[0]);
                    holder.setText(R.id.textViewTitle, "");
                }
            }

        };
    }

    /**
     * Returns false for a null or empty string or for one already stored, comparing whole strings.
     * loadPresets keeps only strings with nine space-separated fields. Only the preferences change
     * here, so an existing manager's list stays as it is until a new manager is constructed.
     */
    public static boolean savePreset(String name) {
        if (name == null || name.length() == 0)
            return false;

        Set<String> availableSets = AppConfig.getSensorPrefs()
                .getStringSet("bitPianoPresets", null);

        if (availableSets != null && availableSets.contains(name)) {
            // 该名称已经存在
            return false;
        }

        Set<String> ss;
        if (availableSets == null) {
            ss = new TreeSet<String>();
        } else {
            // The set from getStringSet is copied because SharedPreferences callers must not
            // modify that instance.
            ss = new TreeSet<String>(availableSets);
        }

        ss.add(name);

        SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
        editor.putStringSet("bitPianoPresets", ss).apply();
        return true;
    }

    private static void onDialogClick(DialogInterface dialog, int which) {
    }

    private void createDialog() {

        LinearLayout linearRoot = new LinearLayout(controller.getContext());
        linearRoot.setBackgroundColor(Color.WHITE);
        linearRoot.setAlpha(1);

        // The container height is given in pixels: 800, or 1200 on large screens.
        int h = 800;
        if (AppConfig.isLargeScreen())
            h = 1200;

        ViewGroup.LayoutParams layoutParams =
                new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                        h);
        linearRoot.setLayoutParams(layoutParams);

        linearRoot.setOrientation(LinearLayout.VERTICAL);

        // 创建列表视图
        ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        ListView listView = new ListView(controller.getContext());
        listView.setLayoutParams(lp);
        linearRoot.addView(listView);
        listView.setAdapter(presetAdapter);
        listView.setOnItemClickListener(
                (parent, view, position, id) -> onItemClick(parent, view, position, id));

        listView
                .setOnItemLongClickListener((parent, view, position, id) -> onItemLongClick(parent, view, position, id));

        dialog =
                DialogHelper.buildDialog(controller.getActivity(), linearRoot, "选择键盘布局", null,
                        (dialog, which) -> onDialogClick(dialog, which),
                        true);
    }

    /**
     * Layout 0 carries only its image. Its zero codes are never sent, because playPreset handles
     * position 0 with a single message.
     */
    private void loadPresets() {
        // 读取配置
        presetList = new ArrayList<int[]>();
        int[] p0 = new int[9];
        p0[0] = R.drawable.keyboard1;
        presetList.add(p0);

        int[] p1 = new int[9];
        p1[0] = R.drawable.keyboard2;
        p1[1] = 19;
        p1[2] = 21;
        p1[3] = 23;
        p1[4] = 24;
        p1[5] = 34;
        p1[6] = 36;
        p1[7] = 37;
        p1[8] = 39;
        presetList.add(p1);

        int[] p2 = new int[9];
        p2[0] = R.drawable.keyboard3;
        p2[1] = 49;
        p2[2] = 51;
        p2[3] = 52;
        p2[4] = 54;
        p2[5] = 56;
        p2[6] = 65;
        p2[7] = 84;
        p2[8] = 130;
        presetList.add(p2);

        Set<String> availablePresets =
                AppConfig.getSensorPrefs().getStringSet("bitPianoPresets", null);
        if (availablePresets != null) {
            // The TreeSet sorts the stored strings, so custom rows appear in alphabetical order of
            // the full string.
            Set<String> ss = new TreeSet<>(availablePresets);

            for (String preset : ss) {
                // A name containing a space produces more than nine fields, so that entry is
                // skipped. "mine 19 21 23 24 34 36 37 39" gives nine fields and becomes a row
                // named mine.
                String[] values = preset.split(" ");
                if (values.length != 9)
                    continue;
                int[] data = new int[9];
                data[0] = 0;
                try {
                    for (int i = 1; i < 9; i++) {
                        data[i] = Integer.parseInt(values[i]);
                    }

                    presetList.add(data);
                } catch (Exception e) {
                    continue;
                }
                // The name is added only after presetList.add succeeds. An entry with a
                // non-numeric code is skipped entirely, which keeps presetNames aligned with rows
                // from index 3.
                presetNames.add(values[0]);
            }
        }
    }

    private void onItemClick(AdapterView<?> parent, View view, int position,
                             long id) {
        playPreset(position);
        DialogHelper.showToastText("正在发送键盘布局");
    }

    /**
     * Returning true consumes the long press, so the item click does not also fire and send the
     * layout.
     */
    private boolean onItemLongClick(AdapterView<?> parent, View view,
                                    int position, long id) {
        confirmDelete(position);
        return true;
    }

    /**
     * Removes the name and the row together to keep the offset of 3, then rewrites the stored set
     * from what remains.
     */
    private void deletePreset(int position, View view) {
        presetNames.remove(position - 3);
        presetList.remove(position);
        savePresets();
        DialogHelper.showToastTextWithDuration("删除成功！", 1);
        presetAdapter.notifyDataSetChanged();
    }

    /**
     * Position 0 sends a single message with type 11 and value 1. Any other position sends eight
     * messages, one from slot i at i × 200 ms. For example, in the second built-in layout, code 19
     * goes at 0 ms with type 8 and code 39 goes at 1400 ms with type 7.
     */
    private void playPreset(int position) {
        if (position == 0) {
            controller.sendMessage(SensorMessage
                    .getControlMessage(channel, 11, 1));
            return;
        }
        for (int i = 0; i < 8; i++) {
            int[] preset = presetList.get(position);
            int pitch = preset[i + 1];

            SendKeyRunnable key = new SendKeyRunnable();
            // Slots 0 to 7 map to types 8, 1, 2, 6, 5, 4, 3 and 7.
            switch (i) {
                case 7:
                    key.keyType = 7;
                    break;
                case 6:
                    key.keyType = 3;
                    break;
                case 5:
                    key.keyType = 4;
                    break;
                case 4:
                    key.keyType = 5;
                    break;
                case 3:
                    key.keyType = 6;
                    break;
                case 2:
                    key.keyType = 2;
                    break;
                case 1:
                    key.keyType = 1;
                    break;
                case 0:
                    key.keyType = 8;
                    break;
                default:
                    break;
            }
            key.keyValue = pitch;
            handler.postDelayed(key, i * 200);
        }
    }

    /**
     * keyType and keyValue are filled in before posting, but channel is read when run() executes.
     */
    private class SendKeyRunnable implements Runnable {
        public int keyType;
        public int keyValue;

        @Override
        public void run() {
            controller.sendMessage(SensorMessage
                    .getControlMessage(channel, keyType, keyValue));
        }
    }

    /**
     * Writes strings in the format that loadPresets parses, for example "mine 19 21 23 24 34 36 37
     * 39". The new set replaces the old one, so stored entries that loadPresets skipped are
     * dropped.
     */
    private void savePresets() {
        Set<String> ss = new TreeSet<String>();
        for (int i = 0; i < presetNames.size(); i++) {
            String presetString = presetNames.get(i);
            int[] preset = presetList.get(i + 3);
            for (int j = 1; j < 9; j++) {
                presetString += " " + preset[j];
            }
            ss.add(presetString);
        }

        AppConfig.getSensorPrefsEditor().putStringSet("bitPianoPresets", ss)
                .apply();
    }

    /**
     * Built-in rows and positions past the end are refused with a toast. Otherwise a confirmation
     * shows the name and is given deletePreset for this position.
     */
    public void confirmDelete(int position) {
        if (position < 3 || position >= presetList.size()) {
            DialogHelper.showToastTextWithDuration("该项不可删除！", 3);
            return;
        }

        DialogHelper.showQueryDialog(controller.getActivity(), "确定要删除该项吗？\n"
                + presetNames.get(position - 3), (view) -> deletePreset(position, view));
    }

    /**
     * The channel is stored before the dialog is shown, and the dialog is created only on the
     * first call.
     */
    public void showDialog(int channel) {
        this.channel = channel;
        if (dialog == null)
            createDialog();
        dialog.show();
    }
}
