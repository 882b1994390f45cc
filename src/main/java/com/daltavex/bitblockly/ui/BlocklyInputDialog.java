/*
 * Shows a full-screen popup for editing one block value: an EditText with an on-screen digit
 * keypad, a delete/clear key, an insert menu chosen by input type and a long-press edit menu. OK
 * passes the text to OnInputResultListener. show builds the PopupWindow, createContentView
 * inflates the layout and wires every button to keyClickListener or the confirm callback, and
 * onWindowDismissed restores the activity window and posts the caller's dismiss listener. The
 * editText field is assigned in createContentView and used by every handler, so those handlers
 * depend on show having run first. The static showImagePicker and showAudioPicker list files from
 * a folder and either pass the chosen absolute path to a listener or open a preview.
 */
package com.daltavex.bitblockly.ui;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputType;
import android.text.Spanned;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import app.audio.PlayDialogHelper;
import dialogs.AppDialog;
import menu.PopupMenuItem;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.utils.ui.ImagePreviewActivity;
import com.daltavex.zxing.ScanQRCodeActivity;
import com.hjq.toast.ToastUtils;

import app.scan.ServiceBoundActivity;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;

import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.AppUtils2;
import app.util.AudioHelper;

import app.ui.ViewAnimator2;

/**
 * One instance serves one popup; it keeps the activity, the input type, the result callback and
 * the lock state shared by all its handlers.
 */
public class BlocklyInputDialog {

    /**
     * Receives the text entered in the field, or the absolute path chosen in a picker; in locked
     * number mode it can be called several times while the popup stays open.
     */
    public interface OnInputResultListener {
        void onResult(String result);
    }

    /**
     * Never null, because the constructor turns null into an empty string.
     */
    private final String initialText;
    /**
     * Compared with equals against "number", "asr" and "rmdata", so it must be non-null; any other
     * value gets the default insert menu.
     */
    private final String inputType;

    /**
     * May be null; every call site checks it before use.
     */
    private final OnInputResultListener resultListener;
    /**
     * Optional; notifyDismissed calls its onDismiss, which onWindowDismissed posts to the main
     * looper after the popup closes.
     */
    private PopupWindow.OnDismissListener dismissListener = null;

    /**
     * Once set, further show calls on this instance do nothing.
     */
    private boolean showing = false;

    /**
     * Assigned by createContentView and null until show has built the content view.
     */
    private EditText editText;

    /**
     * Held weakly so the popup does not keep the activity alive; show, createContentView and the
     * key handler return early once it has been collected.
     */
    private final WeakReference<BaseActivity> activityRef;

    /**
     * When true, OK reports the value but keeps the popup open. show resets it to false, and the
     * toggle button is visible only in number mode.
     */
    private boolean locked = false;

    // 点击按钮输入
    private final View.OnClickListener keyClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Turns each keypad view into a key code and sends it through sendKeyPress, so the
            // field inserts or deletes at its cursor as it would for a hardware key. The keyboard
            // and insert buttons return before any key event is sent.
            int keyCode;
            BaseActivity activity = activityRef.get();
            if (activity == null) return;
            int id = v.getId();

            if (id == R.id.buttonDot) {
                keyCode = KeyEvent.KEYCODE_PERIOD;
            } else if (id == R.id.buttonN) {
                keyCode = KeyEvent.KEYCODE_MINUS;
            } else if (id == R.id.buttonShowInputMethod) {
                // This branch runs only outside number mode, because number mode gives the button
                // showDirectInputHint instead of this listener.
                editText.setFocusable(true);
                editText.requestFocus();
                AppUtils2.toggleKeyboard(editText);
                return;
            } else if (id == R.id.buttonDelete) {
                keyCode = KeyEvent.KEYCODE_DEL;
                editText.requestFocus();
            } else if (id == R.id.buttonInsert) {
                showInsertMenu(v);
                return;
            } else { // 0~9
                // Digit key codes are consecutive, so the Integer tag set in createContentView is
                // added to KEYCODE_0: tag 7 gives KEYCODE_7. Any other view using this listener
                // needs an Integer tag, or the cast fails.
                keyCode = KeyEvent.KEYCODE_0 + (Integer) v.getTag();
            }

            sendKeyPress(editText, keyCode);
        }
    };

    /**
     * Only stores state; nothing is inflated until show calls createContentView.
     */
    public BlocklyInputDialog(BaseActivity activity,
                              String initialText,
                              String inputType,
                              OnInputResultListener resultListener) {

        this.activityRef = new WeakReference<>(activity);
        this.resultListener = resultListener;
        this.initialText = initialText == null ? "" : initialText;
        this.inputType = inputType;
    }

    /**
     * Inflates dialog_input, stores the field in editText and attaches every listener. OK, OK1 and
     * Cancel share confirmListener, which tells them apart by view id. Returns null if the
     * activity is gone.
     */
    private View createContentView(View.OnClickListener confirmListener) {
        BaseActivity activity = activityRef.get();
        if (activity == null) return null;

        View view = LayoutInflater.from(activity).inflate(R.layout.dialog_input, null);

        // 绑定按钮事件
        TextView buttonOK = view.findViewById(R.id.buttonOK);
        buttonOK.setOnClickListener(confirmListener);
        view.findViewById(R.id.buttonCancel).setOnClickListener(confirmListener);
        view.findViewById(R.id.buttonOK1).setOnClickListener(confirmListener);

        // 输入按钮事件
        TextView buttonDot = view.findViewById(R.id.buttonDot);
        TextView buttonN = view.findViewById(R.id.buttonN);
        ImageView buttonShowInputMethod = view.findViewById(R.id.buttonShowInputMethod);
        ImageView buttonDelete = view.findViewById(R.id.buttonDelete);
        TextView buttonInsert = view.findViewById(R.id.buttonInsert);

        editText = view.findViewById(R.id.editText);
        editText.setLongClickable(true);

        // A long press opens the paste, copy-all and clear menu, and its true result consumes the
        // press.
        editText.setOnLongClickListener(v -> {
            return showEditMenu(activity, v);
        });

        // Only the Done action is handled, and it hides the keyboard.
        editText.setOnEditorActionListener((v, actionId, event) -> onEditorAction(v, actionId, event));

        // 处理键盘输入和点按输入
        if (inputType.equals("number")) {
            // Number mode makes the field non-focusable, so tapping it does not raise the
            // keyboard. Entry comes from the keypad, and the keyboard button only shows a hint.
            editText.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
            editText.setFocusable(false);
            buttonShowInputMethod.setOnClickListener(BlocklyInputDialog::showDirectInputHint);
        } else {
            // Other modes use multi-line free text, and the keyboard button toggles the soft
            // keyboard through keyClickListener.
            editText.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
            editText.setFocusable(true);
            buttonShowInputMethod.setOnClickListener(keyClickListener);
        }

        // The initial value is preselected, so the first typed or keyed character replaces it
        // instead of being appended.
        editText.setText(initialText);
        editText.selectAll();

        // 设置点击、焦点事件
        editText.setOnClickListener(v -> onEditClick(v));
        // On focus the text is selected again, and in number mode the keyboard is hidden 100 ms
        // later.
        editText.setOnFocusChangeListener((v, hasFocus) -> onEditFocusChange(v, hasFocus));
        // A long press empties the field. The click listener set on the next line still handles
        // ordinary taps.
        buttonDelete.setOnLongClickListener(v -> onClearLongClick(v));
        buttonDelete.setOnClickListener(keyClickListener);

        buttonDot.setOnClickListener(keyClickListener);
        buttonN.setOnClickListener(keyClickListener);
        buttonInsert.setOnClickListener(keyClickListener);

        // 设置数字按钮监听器并绑定标签
        TextView button0 = view.findViewById(R.id.button0);
        TextView button1 = view.findViewById(R.id.button1);
        TextView button2 = view.findViewById(R.id.button2);
        TextView button3 = view.findViewById(R.id.button3);
        TextView button4 = view.findViewById(R.id.button4);
        TextView button5 = view.findViewById(R.id.button5);
        TextView button6 = view.findViewById(R.id.button6);
        TextView button7 = view.findViewById(R.id.button7);
        TextView button8 = view.findViewById(R.id.button8);
        TextView button9 = view.findViewById(R.id.button9);

        button0.setOnClickListener(keyClickListener);
        button1.setOnClickListener(keyClickListener);
        button2.setOnClickListener(keyClickListener);
        button3.setOnClickListener(keyClickListener);
        button4.setOnClickListener(keyClickListener);
        button5.setOnClickListener(keyClickListener);
        button6.setOnClickListener(keyClickListener);
        button7.setOnClickListener(keyClickListener);
        button8.setOnClickListener(keyClickListener);
        button9.setOnClickListener(keyClickListener);

        // keyClickListener reads these tags to compute the key code for each digit button.
        button0.setTag(0);
        button1.setTag(1);
        button2.setTag(2);
        button3.setTag(3);
        button4.setTag(4);
        button5.setTag(5);
        button6.setTag(6);
        button7.setTag(7);
        button8.setTag(8);
        button9.setTag(9);
        return view;
    }

    // 点击获取编辑文本
    private boolean onEditMenuClick(BaseActivity activity, int index, PopupMenuItem item) {
        // index follows the order in which showEditMenu adds items: 0 pastes, 1 copies all, 2
        // clears. Paste replaces the current selection; with "1234" and characters 1 to 3
        // selected, pasting "X" gives "1X4" with the cursor at 2. A null clipboard counts as
        // empty, so the paste just deletes the selection.
        CharSequence clipboardText;
        switch (index) {
            case 0:  // 粘贴到输入框
                clipboardText = AppUtils.getClipboardText(AppUtils.getClipboardManager(activity)); //获取剪贴板文本
                if (clipboardText == null) clipboardText = "";

                int start = editText.getSelectionStart();
                int end = editText.getSelectionEnd();
                editText.getText().replace(start, end, clipboardText);
                editText.setSelection(start + clipboardText.length()); // 将光标放在粘贴完成后的末尾
                break;

            case 1: // 复制全部文本到剪切板
                AppUtils.copyToClipboard(activity, editText.getText());
                break;

            case 2: // 清空
                editText.setText("");
                break;
        }

        return true; // 菜单处理完消费掉这个事件
    }

    /**
     * From API 26 the menu is anchored to the long-pressed view. On older versions it is placed at
     * the field's screen position, using the blockly_overlay_buttons view of the activity as the
     * parent. Any exception while showing is caught and reported as a toast. Always returns true
     * so the long press is consumed.
     */
    private boolean showEditMenu(BaseActivity activity, View anchorView) {
        // 1. 构造菜单项

        final ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
        // 2. 添加菜单选项
        menuItems.add(new PopupMenuItem(R.string.paste));
        menuItems.add(new PopupMenuItem(R.string.copy_all));
        menuItems.add(new PopupMenuItem(R.string.clear));

        me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(activity);
        popupMenu.setMenuItems(menuItems);
        popupMenu.setOnMenuClickListener((position, menuitem) -> onEditMenuClick(activity, position, menuitem));

        // 4. 显示菜单
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                popupMenu.show(anchorView);
            } else {
                View rootView = activity.findViewById(R.id.blockly_overlay_buttons);
                int[] location = new int[2];
                editText.getLocationOnScreen(location); // 获取相对于整个屏幕的位置

                int x = location[0];                      // 左侧 X 坐标
                int y = location[1] - popupMenu.b();// 顶部 Y 坐标 - 菜单视图高度

                popupMenu.showAtLocation(rootView, Gravity.TOP | Gravity.START, x, y);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("插入异常，该版本的系统不支持");
        }

        return true;
    }

    /**
     * Handles only IME_ACTION_DONE. It hides the keyboard through the helper and again through
     * InputMethodManager when one is active, then returns true to consume the action; any other
     * action returns false and keeps default handling.
     */
    private static boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            AppUtils2.hideKeyboardForView(v);

            InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null && imm.isActive()) {
                imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
            }

            return true;
        }
        return false;
    }

    /**
     * Used only in number mode, where typing goes through the on-screen digit buttons.
     */
    private static void showDirectInputHint(View v) {
        DialogHelper.showToastText("直接点击数字输入");
    }

    /**
     * In number mode a tap on the field hides any keyboard that appeared.
     */
    private void onEditClick(View v) {
        if (inputType.equals("number")) {
            AppUtils2.hideKeyboardForView(editText);
        }
    }

    /**
     * Only hides the soft keyboard for the field; onEditFocusChange runs it 100 ms after the field
     * gains focus in number mode.
     */
    private void refocusInput() {
        AppUtils2.hideKeyboardForView(editText);
    }

    private void onEditFocusChange(View v, boolean hasFocus) {
        if (hasFocus) {
            editText.selectAll();

            if (inputType.equals("number")) {
                // The hide is delayed 100 ms so it runs after the focus change has finished.
                editText.postDelayed(this::refocusInput, 100);
            }
        }
    }

    private boolean onClearLongClick(View v) {
        editText.setText("");
        editText.requestFocus();

        // 不消费事件：事件继续传递到 button.onclick
        return false;
    }

    /**
     * Flips locked and matches the button to it: the unlock label on a highlighted tab background,
     * or the lock label with background resource 0, which removes the background.
     */
    private void onLockToggle(TextView buttonLock, View v1) {
        locked = !locked;
        if (locked) {
            buttonLock.setText("解锁");
            buttonLock.setBackgroundResource(R.drawable.selected_tab_style);
        } else {
            buttonLock.setText("锁定");
            buttonLock.setBackgroundResource(0);
        }
    }

    /**
     * Sends a down event and then an up event straight to the field, so the field does not need
     * focus. These are the same events its key listener handles for a hardware key press.
     */
    public static void sendKeyPress(EditText editText, int keyCode) {
        // 使用 KeyEvent.ACTION_DOWN 和 KeyEvent.ACTION_UP 模拟按钮按下
        KeyEvent downEvent = new KeyEvent(KeyEvent.ACTION_DOWN, keyCode);
        editText.dispatchKeyEvent(downEvent);

        KeyEvent upEvent = new KeyEvent(KeyEvent.ACTION_UP, keyCode);
        editText.dispatchKeyEvent(upEvent);
    }

    /**
     * Lists the folder whose path BitBlocklyActivity.getDeviceModel returns. If the folder lists
     * nothing (File.list gives null when the path is not a readable directory), it asks whether to
     * open the image manager. Otherwise it shows the manage entry followed by the viewable and
     * video files, and onImageItemSelected handles the pick.
     */
    public static void showImagePicker(Activity activity, OnInputResultListener resultListener) {
        String folderPath = BitBlocklyActivity.getDeviceModel();
        // 获取当前目录
        File folder = new File(folderPath);
        String[] filenames = folder.list();
        if (filenames == null || filenames.length == 0) {
            DialogHelper.showQueryDialog(activity,
                    AppConfig.isEnglish() ?
                            "No picture files! Do you want to add some images？" :
                            "没有图片文件！需要到图片管理中添加吗？", (v1) -> BlocklyInputDialog.openImageManager(activity, v1));
        } else {
            // 5. 获取文件夹对象
            ArrayList<File> fileList = new ArrayList<>();
            // Only names that AppConfig treats as viewable or video files are kept; when the
            // folder holds only other files, the list shows just the manage entry.
            for (String filename : filenames) {
                if (AppConfig.isViewableFile(filename) || AppConfig.isVideoFile(filename)) {
                    fileList.add(new File(folder, filename));
                }
            }
            // Sorting happens before the display list is built, so list position i + 1 is the i-th
            // sorted file.
            Collections.sort(fileList, new ProjectBrowserActivity.FileNameComparator());

            // Index 0 is always the manage entry, which onImageItemSelected checks for before
            // reading a path.
            ArrayList<String> namelist = new ArrayList<>();
            if (AppConfig.isEnglish()) {
                namelist.add("<font color=#CCCCCC><i>☞ Manage Images</i></font>"); // "打开图片管理"
            } else {
                namelist.add("<font color=#CCCCCC><i>☞ 打开图片管理</i></font>"); // "打开图片管理"
            }

            for (File file : fileList) {
                namelist.add(file.getAbsolutePath());
            }

            // The lambda captures namelist, so the selected position indexes the same list that is
            // displayed.
            DialogHelper.createListDialog(activity,
                            activity.getString(R.string.doodle_select_image),
                            null,
                            namelist,
                            (dialog, which) -> onImageItemSelected(activity, namelist, resultListener, dialog, which),
                            activity.getString(android.R.string.cancel),
                            null)
                    .show();
        }
    }

    /**
     * The choices alternate 0 and 1, so the parity of the position gives the value: position 5 ("1
     * - 有障碍物") yields "1". The result is one character long, so setSelection(1) puts the cursor at
     * the end.
     */
    private void onBinaryDigitSelected(DialogInterface dialog1, int which) {
        String value = which % 2 == 0 ? "0" : "1"; // 偶数 0，奇数 1
        editText.setText(value);
        editText.setSelection(1); // 将光标放在末尾
    }

    /**
     * The choice positions 0 to 4 equal their values, so position 3 yields "3" and replaces the
     * whole field.
     */
    private void onDigitSelected(DialogInterface dialog1, int which) {
        String value = String.valueOf(which);
        editText.setText(value);
        editText.setSelection(1); // 将光标放在末尾
    }

    /**
     * Follows the InputFilter contract: null keeps the inserted text, and an empty string rejects
     * the whole chunk. Pasting "102" is therefore rejected entirely, not trimmed to "10".
     */
    private static CharSequence binaryDigitsFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!(c == '0' || c == '1')) {
                return ""; // 不允许
            }
        }
        return null; // 允许
    }

    /**
     * Like binaryDigitsFilter but accepts Character.isDigit characters and A to F in either case;
     * one other character rejects the whole insertion.
     */
    private static CharSequence hexDigitsFilter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        for (int i = start; i < end; i++) {
            char c = source.charAt(i);
            if (!(Character.isDigit(c) || "ABCDEFabcdef".contains(String.valueOf(c)))) {
                return ""; // 不允许
            }
        }
        return null; // 允许
    }

    /**
     * Keeps only the text after the first space, so "回车 kb:enter,0" inserts "kb:enter,0"; a
     * snippet without a space is inserted whole. A focused field gets the text at the selection
     * start. Otherwise the field is focused, the cursor moved to the end, and the text appended.
     */
    private void insertSnippet(String[] snippets, DialogInterface dialog1, int which) {
        String textToInsert = snippets[which];
        String[] parts = textToInsert.split(" ", 2); // 分割成两部分
        if (parts.length == 2) {
            textToInsert = parts[1]; // 只使用第二部分
        }
        // 插入选定的文本
        int cursorPosition = editText.getSelectionStart(); // 获取当前光标位置
        if (editText.isFocused()) {
            Editable currentText = editText.getText();
            currentText.insert(cursorPosition, textToInsert); // 在光标位置插入文本
        } else {
            editText.requestFocus();
            editText.setSelection(editText.getText().length()); // 将光标放在粘贴完成后的末尾
            editText.getText().append(textToInsert);
        }
    }

    /**
     * Dispatches on the item id, not its position. Id 1 inserts the title's text after the first
     * space, so "运算符 +" inserts "+". Id 2 starts a QR scan, 12 and 13 show choice lists, 14 and 15
     * convert binary or hex input to decimal, 16 lists keyboard commands, and 17 opens a web page.
     * Always returns true.
     */
    private boolean onInsertMenuClick(BaseActivity activity, int position, PopupMenuItem item) {
        switch (item.getId()) {
            case 1:
                String textToInsert = item.getTitle().toString();

                String[] parts = textToInsert.split(" ", 2); // 分割成两部分
                if (parts.length == 2) {
                    textToInsert = parts[1]; // 只使用第二部分
                } else {
                    textToInsert = item.getTitle().toString();
                }

                // 插入选定的文本
                int cursorPosition = editText.getSelectionStart(); // 获取当前光标位置
                if (editText.isFocused()) {
                    Editable currentText = editText.getText();
                    currentText.insert(cursorPosition, textToInsert); // 在光标位置插入文本
                } else {
                    editText.requestFocus();
                    editText.setSelection(editText.getText().length()); // 将光标放在粘贴完成后的末尾
                    editText.getText().append(textToInsert);
                }
                break;

            case 2:
                // The field is handed to BitBlocklyActivity and given focus with the cursor at the
                // end before the scan starts. The scan activity is started with request code 113.
                if (activity instanceof BitBlocklyActivity) {
                    ((BitBlocklyActivity) activity).setEditText(editText);
                }

                if (!editText.isFocused()) {
                    editText.requestFocus();
                    editText.setSelection(editText.getText().length()); // 将光标放在粘贴完成后的末尾
                }

                Intent intent = new Intent(activity, ScanQRCodeActivity.class);
                activity.startActivityForResult(intent, 113);
                break;

            case 12:
                // The choice replaces the whole field through onBinaryDigitSelected.
                DialogHelper.createSimpleChoiceDialog(
                        activity,
                        "选择传感器值",
                        new String[]{"0 - 关闭", "1 - 打开", "0 - 低电平", "1 - 高电平", "0 - 无障碍物", "1 - 有障碍物", "0 - 无人", "1 - 有人"},
                        (dialog, which) -> onBinaryDigitSelected(dialog, which),
                        activity.getString(android.R.string.cancel),
                        null).show();
                break;

            case 13:
                DialogHelper.createSimpleChoiceDialog(
                        activity,
                        "选择平衡车动作",
                        new String[]{"0 - 停止", "1 - 前进", "2 - 后退", "3 - 左转", "4 - 右转"},
                        (dialog, which) -> onDigitSelected(dialog, which),
                        activity.getString(android.R.string.cancel),
                        null).show();
                break;

            case 14:
                // 二进制转十进制
                DialogHelper.showHintFilteredInputDialog(activity,
                        "请输入二进制数", "",
                        new DialogHelper.InputListener() {
                            @Override
                            public void onInput(String value) {
                                int decimal;
                                try {
                                    decimal = Integer.parseInt(value, 2);
                                } catch (NumberFormatException e) {
                                    DialogHelper.showToastText("无效的二进制数");
                                    return;
                                }
                                String decimalStr = String.valueOf(decimal);

                                editText.setText(decimalStr);
                                editText.setSelection(1);
                            }

                            @Override
                            public void onCancel() {
                            }
                        },
                        (source, start, end, dest, dstart, dend) -> binaryDigitsFilter(source, start, end, dest, dstart, dend)
                );
                break;

            case 15: // 十六进制转十进制
                // Parsed base 16 after hexDigitsFilter, so "1F" gives "31" and "FF" gives "255".
                // Empty input, or a value above 7FFFFFFF, shows the invalid-number toast and
                // leaves the field unchanged.
                DialogHelper.showHintFilteredInputDialog(activity,
                        "请输入十六进制数", "",
                        new DialogHelper.InputListener() {
                            @Override
                            public void onInput(String value) {
                                int decimal;
                                try {
                                    decimal = Integer.parseInt(value, 16);
                                } catch (NumberFormatException e) {
                                    DialogHelper.showToastText("无效的十六进制数");
                                    return;
                                }
                                String decimalStr = String.valueOf(decimal);

                                editText.setText(decimalStr);
                                editText.setSelection(1);
                            }

                            @Override
                            public void onCancel() {
                            }
                        },
                        (source, start, end, dest, dstart, dend) -> hexDigitsFilter(source, start, end, dest, dstart, dend)
                );
                break;

            case 16:
                // 网页键盘命令 *
                String[] snippets = new String[]{
                        "上 kb:up,0", "下 kb:down,0", "左 kb:left,0", "右 kb:right,0", "回车 kb:enter,0",
                        "空格 kb:space,0", "ESC kb:esc,0", "上一页 kb:pgup,0", "下一页 kb:pgdown,0", "TAB kb:tab,0",
                        "删除 kb:del,0", "退格 kb:backspace,0", "Fn kb:f1~12,0", "字母 kb:a~z,0", "数字 kb:0~9,0"
                };

                // The list shows each label with its command, and insertSnippet inserts only the
                // command part at the cursor.
                DialogHelper.createStringArrayDialog(
                                activity,
                                "网页键盘命令",
                                "命令格式 kb:按键,0按下后自动抬起/1按下/2抬起，例如 kb:a,0 表示按下a键后自动抬起",
                                snippets,
                                (dialog, which) -> insertSnippet(snippets, dialog, which),
                                activity.getString(android.R.string.cancel),
                                null)
                        .show();

                break;

            case 17:
                // Opens a fixed web page in a WebViewDialog; the field is not changed.
                WebViewDialog.showWebviewDialog(
                        activity,
                        "http://www.maker-site.example/2/webapps/index.html",
                        false, null, null, false);
                break;
        }

        return true;
    }

    private static void openImageManager(Activity activity, View v) {
        BitBlocklyActivity.openImageManager(activity, BitBlocklyActivity.getDeviceModel());
    }

    /**
     * Position 0 opens the image manager. Any other position is a file path. If the dialog, cast
     * to AppDialog, reports that its icon was clicked, the file is previewed: .html paths open as
     * file URLs in a WebViewDialog, but only from a ServiceBoundActivity, and other viewable or
     * video files open in ImagePreviewActivity. A plain click passes the path to the listener.
     */
    private static void onImageItemSelected(Activity activity, ArrayList<String> imageList, OnInputResultListener resultListener, DialogInterface dialog1, int which0) {
        if (which0 == 0) { // 图片管理
            BitBlocklyActivity.openImageManager(activity, BitBlocklyActivity.getDeviceModel());
            return;
        }

        String imgFilename = imageList.get(which0);
        AppDialog dialog = (AppDialog) dialog1;
        if (dialog.iconClicked) {
            // 打开预览
            if (imgFilename.endsWith(".html")) {
                if (activity instanceof ServiceBoundActivity) {
                    WebViewDialog.showWebviewDialog(
                            (ServiceBoundActivity) activity,
                            "file://" + imgFilename,
                            false,
                            null, null, false);
                } else {
                    DialogHelper.showToastText("无法预览");
                }
            } else if (AppConfig.isViewableFile(imgFilename) || AppConfig.isVideoFile(imgFilename)) {
                Intent intent = new Intent(activity, ImagePreviewActivity.class);
                intent.putExtra("imgUrl", imgFilename);
                intent.putExtra("clickToClose", true);
                intent.putExtra("showEditButton", false);

                activity.startActivity(intent);
            }
        } else {
            if (resultListener != null) resultListener.onResult(imgFilename);
        }
    }

    /**
     * Builds insert items for the current input type, each with an id that onInsertMenuClick
     * dispatches on. In the default case, items are added only when the activity is a
     * BitBlocklyActivity. An empty list shows a two-second toast and no menu.
     */
    private void showInsertMenu(View anchorView) {
        BaseActivity activity = activityRef.get();
        if (activity == null) return;

        // 1. 构造菜单项
        ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
        switch (this.inputType) {
            case "asr": {
                PopupMenuItem item = new PopupMenuItem("语音识别分隔符 /");
                item.setId(1);
                menuItems.add(item);
                item = new PopupMenuItem("匹配任意字符串 *");
                item.setId(1);
                menuItems.add(item);
                item = new PopupMenuItem("任务计划时间符 #");
                item.setId(1);
                menuItems.add(item);
                item = new PopupMenuItem("语音任务未识别 @未识别");
                item.setId(1);
                menuItems.add(item);
                item = new PopupMenuItem("扫描二维码插入");
                item.setId(2);
                menuItems.add(item);
            }
            break;

            case "number": {
                PopupMenuItem item = new PopupMenuItem("常用传感器值");
                item.setId(12);
                menuItems.add(item);
                item = new PopupMenuItem("平衡车动作");
                item.setId(13);
                menuItems.add(item);
                item = new PopupMenuItem("二进制转十进制");
                item.setId(14);
                menuItems.add(item);
                item = new PopupMenuItem("十六进制转十进制");
                item.setId(15);
                menuItems.add(item);
            }
            break;

            case "rmdata": {
                PopupMenuItem item = new PopupMenuItem("远程语音提示 *voice");
                item.setId(1);
                menuItems.add(item);
                item = new PopupMenuItem("远程连接成功 *online");
                item.setId(1);
                menuItems.add(item);
                item = new PopupMenuItem("远程连接断开 *offline");
                item.setId(1);
                menuItems.add(item);
                item = new PopupMenuItem("扫描二维码插入");
                item.setId(2);
                menuItems.add(item);
            }
            break;

            default:
                if (activity instanceof BitBlocklyActivity) {
                    PopupMenuItem item = new PopupMenuItem("运算符 +");
                    item.setId(1);
                    menuItems.add(item);
                    item = new PopupMenuItem("运算符 -");
                    item.setId(1);
                    menuItems.add(item);
                    item = new PopupMenuItem("运算符 *");
                    item.setId(1);
                    menuItems.add(item);
                    item = new PopupMenuItem("运算符 /");
                    item.setId(1);
                    menuItems.add(item);
                    item = new PopupMenuItem("列表分隔符 |");
                    item.setId(1);
                    menuItems.add(item);
                    item = new PopupMenuItem("扫描二维码插入");
                    item.setId(2);
                    menuItems.add(item);
                    item = new PopupMenuItem("网页键盘命令");
                    item.setId(16);
                    menuItems.add(item);
                    item = new PopupMenuItem(R.string.more);
                    item.setId(17);
                    menuItems.add(item);
                } else if (activity instanceof OfflineBitBlocklyActivity) {
                }
        }

        // Reached by an OfflineBitBlocklyActivity or any other activity in the default case, since
        // those add no items.
        if (menuItems.size() == 0) {
            DialogHelper.showToastTextWithDuration("无可插入项！", 2);
            return;
        }

        // The keyboard is hidden before the menu is shown.
        AppUtils2.hideKeyboardForView(editText);

        me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(activity);
        popupMenu.setMenuItems(menuItems);
        popupMenu.setOrientation(1);
        popupMenu.setOnMenuClickListener((position, menuitem) -> onInsertMenuClick(activity, position, menuitem));

        // 4. 显示菜单
        try {
            // Same placement as showEditMenu: anchored from API 26, otherwise positioned at the
            // field's screen location, with failures reported as a toast.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                popupMenu.show(anchorView);
            } else {
                View rootView = activity.findViewById(R.id.blockly_overlay_buttons);
                int[] location = new int[2];
                editText.getLocationOnScreen(location); // 获取相对于整个屏幕的位置

                int x = location[0];                      // 左侧 X 坐标
                int y = location[1] - popupMenu.b(); // 顶部 Y 坐标 - 菜单视图高度

                popupMenu.showAtLocation(rootView, Gravity.TOP | Gravity.START, x, y);
            }
        } catch (Exception e) {
            e.printStackTrace();
            ToastUtils.show("插入异常，该版本的系统不支持");
        }
    }

    private static void openAudioManager(Activity activity, View v) {
        BitBlocklyActivity.openAudioManager(activity, BitBlocklyActivity.getWorkspaceTitle());
    }

    /**
     * Same flow as showImagePicker, but it lists the folder from
     * BitBlocklyActivity.getWorkspaceTitle, keeps only AppConfig audio files, and offers the audio
     * manager when nothing is listed.
     */
    public static void showAudioPicker(Activity activity, OnInputResultListener resultListener) {
        String folderPath = BitBlocklyActivity.getWorkspaceTitle();
        // 获取当前目录
        File folder = new File(folderPath);
        String[] filenames = folder.list();
        if (filenames == null || filenames.length == 0) {
            DialogHelper.showQueryDialog(activity,
                    AppConfig.isEnglish() ?
                            "No audio files! Do you want to add some audios？" :
                            "没有声音文件！需要到声音管理中添加吗？",
                    (v1) -> BlocklyInputDialog.openAudioManager(activity, v1));
        } else {
            // 5. 获取文件夹对象
            ArrayList<File> fileList = new ArrayList<>();
            for (String filename : filenames) {
                if (AppConfig.isAudioFile(filename)) {
                    fileList.add(new File(folder, filename));
                }
            }
            Collections.sort(fileList, new ProjectBrowserActivity.FileNameComparator());

            // Index 0 is again the manage entry, so file positions start at 1.
            ArrayList<String> namelist = new ArrayList<>();
            if (AppConfig.isEnglish()) {
                namelist.add("<font color=#CCCCCC><i>☞ Manage Audios</i></font>"); // "打开声音管理"
            } else {
                namelist.add("<font color=#CCCCCC><i>☞ 打开声音管理</i></font>"); // "打开声音管理"
            }

            for (File file : fileList) {
                namelist.add(file.getAbsolutePath());
            }

            DialogHelper.createListDialog(activity,
                            activity.getString(R.string.select_audio),
                            null,
                            namelist,
                            (dialog, which) -> onAudioItemSelected(activity, namelist, resultListener, dialog, which),
                            activity.getString(android.R.string.cancel),
                            null)
                    .show();
        }
    }

    /**
     * Position 0 opens the audio manager. Otherwise an icon click plays the file in a record-play
     * dialog, and a plain click passes its path to the listener.
     */
    private static void onAudioItemSelected(Activity activity,
                                            ArrayList<String> audioList,
                                            OnInputResultListener resultListener,
                                            DialogInterface dialog1,
                                            int which0) {
        if (which0 == 0) { // 音频管理
            BitBlocklyActivity.openAudioManager(activity, BitBlocklyActivity.getWorkspaceTitle());
            return;
        }

        String audioFilename = audioList.get(which0);
        AppDialog dialog = (AppDialog) dialog1;
        if (dialog.iconClicked) {
            // 打开预览
            PlayDialogHelper.showRecordPlayDialog(activity, audioFilename, true);
        } else {
            if (resultListener != null) resultListener.onResult(audioFilename);
        }
    }

    /**
     * Runs from a posted message, so the caller's listener sees the popup already closed and the
     * activity window restored.
     */
    private void notifyDismissed() {
        if (dismissListener != null) {
            dismissListener.onDismiss();
        }
    }

    /**
     * Undoes what show set up: the dim, immersive mode in landscape, and the keyboard. The
     * dismiss listener is posted, so it runs after this callback has returned.
     */
    private void onWindowDismissed(BaseActivity activity) {
        // Undoes the 0.5 dim that show applied; it has an effect only where setWindowAlpha acts.
        setWindowAlpha(activity, 1.0f);

        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            AppUtils2.enterImmersiveMode(activity);
        }

        AppUtils2.hideKeyboardForView(editText);
        // 在主线程上通知关闭监听器
        new Handler(Looper.getMainLooper()).post(this::notifyDismissed);
    }

    /**
     * OK and OK1 pass the current text to the listener. When locked, the popup stays open: the
     * text is selected so the next entry replaces it, a click sound plays and a 50 ms vibration
     * confirms the entry. Unlocked, or with Cancel or any other id, the window is dismissed, which
     * runs onWindowDismissed.
     */
    private void onConfirmClick(BaseActivity activity, PopupWindow window, View v2) {
        if (v2.getId() == R.id.buttonOK || v2.getId() == R.id.buttonOK1) {
            String userInput = editText.getText().toString();
            if (resultListener != null) resultListener.onResult(userInput);
            if (locked) {
                editText.selectAll();
                AppConfig.getHostApp().playClickSound();
                AudioHelper.vibrate(activity, 50L);
            } else {
                window.dismiss();
            }
        } else {
            window.dismiss(); // 取消：关闭窗口
        }
    }

    /**
     * Runs 300 ms after show. It makes the window focusable, which landscape mode had left off,
     * and update() applies that to the popup already on screen. It then shakes the insert button.
     */
    private static void onPopupShown(PopupWindow window, View view) {
        window.setFocusable(true);
        window.update();

        View buttonInsert = view.findViewById(R.id.buttonInsert);
        ViewAnimator2.shake(buttonInsert, 10);
    }

    /**
     * Returns without change on API levels above KITKAT_WATCH, so the dim applies only up to API
     * 20. Any alpha below 1 adds FLAG_DIM_BEHIND and 1.0 clears it; show passes 0.5 and dismissal
     * passes 1.0.
     */
    public void setWindowAlpha(Activity activity, float alpha) {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH) return;

        Window window = activity.getWindow();
        WindowManager.LayoutParams layoutParams = window.getAttributes();
        layoutParams.alpha = alpha;
        if (alpha < 1) {
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        } else {
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }
        window.setAttributes(layoutParams);
    }

    /**
     * Replaces any earlier listener; null turns off notification.
     */
    public void setOnDismissListener(PopupWindow.OnDismissListener dismissListener) {
        this.dismissListener = dismissListener;
    }

    /**
     * Order matters. The showing flag guards against reuse. createContentView must run before any
     * code that touches the field or the layout's buttons. The landscape focus setting is made
     * before showAtLocation and reversed by the delayed onPopupShown. The dismiss listener is
     * attached before the window is shown.
     */
    public void show(View parentView) {
        BaseActivity activity = activityRef.get();
        if (showing || activity == null) return;
        showing = true;

        // Fills the parent, so the layout covers the whole screen behind its own controls.
        PopupWindow window = new PopupWindow(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);

        View rootView = createContentView(v -> onConfirmClick(activity, window, v));
        if (rootView == null) return;

        // In landscape the popup keeps the immersive, fullscreen, no-navigation flags and starts
        // unfocusable; onWindowDismissed re-enters immersive mode on the activity.
        if (activity.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
            rootView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
            window.setFocusable(false); // 横屏时先不设置焦点
        }
        rootView.postDelayed(() -> onPopupShown(window, rootView), 300);

        // 初始状态
        locked = false;

        TextView buttonLock = rootView.findViewById(R.id.buttonLock);
        buttonLock.setOnClickListener(v1 -> onLockToggle(buttonLock, v1));
        if (inputType.equals("number")) {
            buttonLock.setVisibility(View.VISIBLE);
        } else {
            buttonLock.setVisibility(View.GONE);
        }

        window.setContentView(rootView);
        window.setOutsideTouchable(true);
        // Gives the popup a transparent, non-null background; PopupWindow needs a background to
        // handle outside touches and back-key dismissal on older platform versions.
        window.setBackgroundDrawable(new BitmapDrawable(activity.getResources(), (Bitmap) null));
        // Lets the soft keyboard show over the popup and pans the window so the field stays
        // visible.
        window.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);

        setWindowAlpha(activity, 0.5f);
        window.setOnDismissListener(() -> onWindowDismissed(activity));

        // Centered on the window of parentView, with no offset.
        window.showAtLocation(parentView, Gravity.CENTER, 0, 0);
    }
}
