/*
 * Builds and shows the app's dialogs, text prompts, list, grid and tag choosers, one-row popups
 * and toasts, mostly on top of AppDialog, PopupMenuView and ToastUtils. The public show and create
 * methods feed into four builders. buildDialog makes custom-view OK/Cancel dialogs,
 * buildMediaChooser makes item pickers, showSingleDialog makes two- or three-button prompts and
 * showMessageDialog makes one-button notices. The last two are posted to the main looper, so they
 * may be requested from any thread. Each AppDialog built here is recorded weakly in builtDialogs
 * so that dismissAll and refresh can reach the ones still open. A static showing flag lets only
 * one showSingleDialog dialog be up at a time; dismissal, a failed show, resetShowing, dismissAll
 * and refresh each clear it.
 */
package app.util;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.InputFilter;
import android.text.Selection;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.daltavex.bitmaker.R;
import com.bumptech.glide.Glide;
import com.hjq.toast.ToastUtils;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;
import cache.CacheSignature;
import dialogs.AppDialog;
import me.kareluo.ui.PopupMenuView;
import menu.PopupMenuItem;

public class DialogHelper {
    /**
     * Handler on the main looper. postMessageDialog and postButtonDialog queue through it, so the
     * dialog is built on the UI thread whatever thread the caller is on, and it appears only after
     * the current main-thread task ends.
     */
    private static final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Click handler for the one-row popups from showPopupAt. It calls the listener with a null
     * view, so listeners must not use the view argument. It returns true whichever row was tapped.
     */
    private static boolean onMenuItemClick(View.OnClickListener listener, int position, PopupMenuItem item) {
        if(listener != null) {
            listener.onClick(null);
        }
        return true;
    }

    /**
     * Result of showYesNoPopup: onConfirm when the yes row is tapped, onCancel at once when no
     * popup could be shown.
     */
    public interface ChoiceListener {
        void onConfirm();
        void onCancel();
    }

    // Guards against stacking several button dialogs at once
    private static boolean showing = false;

    /**
     * Clears the one-dialog guard by hand, so the next showSingleDialog call shows again even if a
     * dialog's dismiss listener never ran.
     */
    public static void resetShowing() {
        showing = false;
    }

    // Dialogs built here, held weakly, so dismissAll can close those still open.
    private static final List<WeakReference<AppDialog>> builtDialogs = new ArrayList<>();

    /**
     * Records the dialog weakly and returns it unchanged, so callers can wrap AppDialog.create
     * inline. The weak reference does not keep a dialog, or the activity behind it, alive. The
     * list only grows here; only dismissAll and refresh remove entries.
     */
    private static AppDialog track(AppDialog dialog) {
        synchronized (builtDialogs) {
            builtDialogs.add(new WeakReference<>(dialog));
        }
        return dialog;
    }

    /**
     * Closes every dialog built here that is still showing.
     */
    public static void dismissAll() {
        // Strong references are copied out under the lock and the list is emptied, so the dismiss
        // calls below run with the lock released. Dialogs already collected are simply dropped.
        List<AppDialog> open = new ArrayList<>();
        synchronized (builtDialogs) {
            for (WeakReference<AppDialog> ref : builtDialogs) {
                AppDialog dialog = ref.get();
                if (dialog != null) open.add(dialog);
            }
            builtDialogs.clear();
        }
        for (AppDialog dialog : open) {
            try {
                // Only dialogs still showing are dismissed. A failure on one is printed and does
                // not stop the rest.
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reset even when no tracked dialog was open, so the next button dialog is not blocked
        // after this call.
        showing = false;
    }

    /**
     * Forgets dialogs that are no longer showing, and clears the one-dialog guard when none is
     * left, e.g. after the screen was left while a dialog was open.
     */
    public static void refresh() {
        boolean anyShowing = false;
        synchronized (builtDialogs) {
            Iterator<WeakReference<AppDialog>> it = builtDialogs.iterator();
            while (it.hasNext()) {
                AppDialog dialog = it.next().get();
                // An entry is removed when its dialog was collected or has stopped showing;
                // showing dialogs stay tracked.
                if (dialog == null || !dialog.isShowing()) {
                    it.remove();
                } else {
                    anyShowing = true;
                }
            }
        }
        // The guard is cleared only when no tracked dialog of any kind is showing. An open input
        // dialog or chooser keeps it set.
        if (!anyShowing) showing = false;
    }


    /**
     * Toast from a string resource with gravity and duration both passed as 0.
     */
    public static void showToast(int id) {
        showToastResId(id, 0, 0);
    }

    public static void showToastWithGravity(int id, int gravity) {
        showToastResId(id, gravity, 0);
    }

    /**
     * Closes a popup from the delayed callback in showPopupAt. Any exception from dismiss is
     * printed and ignored.
     */
    private static void dismissPopup(PopupMenuView popupMenu2) {
        try {
            popupMenu2.dismiss();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Resolves the prompt resource with the anchor's context when there is an anchor, otherwise
     * with the activity, which must then be non-null.
     */
    public static void showYesNoDialog(Activity activity, View anchor, int id, boolean withPopup, ChoiceListener choiceListener) {
        Context context = anchor != null ? anchor.getContext() : activity;
        showYesNoPopup(activity, anchor, context.getString(id), withPopup, choiceListener);
    }

    /**
     * Row 0 is the disabled title and returns false. Row 1 is the yes row and is the only one that
     * calls onConfirm; any other row just returns true.
     */
    private static boolean onYesNoItemClick(ChoiceListener choiceListener, int position, PopupMenuItem item) {
        switch (position) {
            case 0:
                return false;
            case 1:
                choiceListener.onConfirm();
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Shows a two-row popup under the anchor: the title as a disabled first row, then a yes row.
     * When withPopup is false or there is no anchor, nothing is shown and onCancel runs
     * immediately, so the caller gets a negative answer instead of a prompt. In the popup path
     * onCancel is never called here, and only a yes tap reaches the listener.
     */
    public static void showYesNoPopup(Activity activity, View anchor, String title, boolean withPopup, ChoiceListener choiceListener) {
        if(withPopup && anchor!=null) {
            PopupMenuView popupMenu2 = new PopupMenuView(activity);
            popupMenu2.setOrientation(LinearLayout.VERTICAL);
            ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new PopupMenuItem(title).withEnabled(false));
            menuItems.add(new PopupMenuItem(activity.getString(R.string.yes)));
            popupMenu2.setMenuItems(menuItems);
            popupMenu2.setOnMenuClickListener((position, item) -> onYesNoItemClick(choiceListener, position, item));
            popupMenu2.show(anchor);
        }else {
            choiceListener.onCancel();
        }
    }

    public static void showToastText(CharSequence text) {
        showToastTextWithLength(text, 0, 0);
    }

    /**
     * One-button notice titled with the app's message string. It is posted, so it appears after
     * the current main-thread task.
     */
    public static void showTextMessage(Activity activity, CharSequence message) {
        showTextMessageDismiss(activity, message, activity.getString(R.string.message), null);
    }

    public static void showTextMessageWithTitle(Activity activity, CharSequence message, String title) {
        showTextMessageDismiss(activity, message, title, null);
    }

    public static void showToastTextWithGravity(CharSequence text, int gravity) {
        showToastTextWithLength(text, gravity, 0);
    }

    /**
     * OK/Cancel prompt titled with the query string. The callback runs only on OK; Cancel runs
     * nothing because no negative callback is passed on.
     */
    public static void showQueryDialog(Activity activity, CharSequence message, View.OnClickListener callback) {
        showQueryDialogWithTitle(activity, message, activity.getString(R.string.query), callback);
    }

    /**
     * Result of the text input dialogs. onInput receives the trimmed text, possibly empty;
     * onCancel covers both the Cancel button and a cancel gesture.
     */
    public interface InputListener {
        void onCancel();
        void onInput(String text);
    }

    /**
     * Like InputListener, but onConfirm also receives the checkbox state at the moment of
     * confirming.
     */
    public interface CheckInputListener {
        void onCancel();
        void onConfirm(String text, boolean checked);

    }

    /**
     * Input dialog with no filter. A non-null content prefills the field and is selected.
     */
    public static void showInputDialog(Activity activity, String title, CharSequence message, String content, InputListener inputListener) {
        showFilteredInputDialog(activity, title,message, content, inputListener, null);
    }

    /**
     * hint is passed on as prefilled content, not as an EditText hint, so it appears as selected,
     * editable text.
     */
    public static void showInputDialogWithHint(Activity activity, String title, String hint, InputListener inputListener) {
        showHintFilteredInputDialog(activity, title, hint, inputListener, null);
    }

    /**
     * Input dialog with a checkbox under the field. hint again becomes the prefilled content, and
     * a null checkTitle hides the box.
     */
    public static void showInputCheckDialogWithTitle(Activity activity, String title, String hint, CharSequence checkTitle, boolean checked, CheckInputListener inputListener) {
        showInputCheckDialog(activity, title, null, hint, checkTitle, checked, inputListener, null);
    }

    /**
     * OK button of the plain input dialog. It reports the field text with surrounding whitespace
     * trimmed, so "  ab " arrives as "ab" and blank input as "".
     */
    private static void onInputPositive(InputListener inputListener, EditText inputEditText, DialogInterface dialog, int id) {
        if(inputListener!=null) {
            inputListener.onInput(inputEditText.getText().toString().trim());
        }
    }

    private static void onInputNegative(InputListener inputListener, DialogInterface dialog, int id) {
        if(inputListener != null){
            inputListener.onCancel();
        }
    }

    /**
     * Runs the listener first and dismisses afterwards when close is set, so the listener still
     * sees the dialog open and can read its views.
     */
    private static void onPositiveClick(DialogInterface.OnClickListener listener, AppDialog dialog, boolean close, View v) {
        listener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
        if(close) {
            dialog.dismiss();
        }
    }

    private static void onNegativeClick(DialogInterface.OnClickListener listener, AppDialog dialog, boolean close, View v) {
        listener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        if(close){
            dialog.dismiss();
        }
    }

    /**
     * A back-press or outside-touch cancel is reported as a negative click. Without a negative
     * callback it is ignored.
     */
    private static void onCancelNegative(DialogInterface.OnClickListener negListener, AppDialog dialog, DialogInterface d1) {
        if(negListener != null) {
            negListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
        }
    }

    /**
     * Builds a vertical layout holding an optional message and a single-line white EditText, wraps
     * it with buildDialog (OK and Cancel, auto-closing) and shows it at once. An optional
     * InputFilter limits what can be typed. The OK button and the dialog's action click both
     * report the trimmed text; Cancel or a cancel gesture calls onCancel.
     */
    public static void showFilteredInputDialog(Activity activity, String title, CharSequence message, String content, InputListener inputListener, InputFilter filter) {
        final EditText inputEditText = new EditText(activity);
        inputEditText.setSingleLine();
        inputEditText.setTextColor(Color.WHITE);
        inputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if(filter!=null){
            inputEditText.setFilters(new InputFilter[]{filter});
        }
        inputEditText.setFocusable(true);
        inputEditText.setFocusableInTouchMode(true);
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);
        if(message!=null) {
            TextView textView = new TextView(activity);
            textView.setTextColor(Color.WHITE);
            textView.setText(message);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            // Margins are raw pixels, 10 on each side, with no density scaling.
            layoutParams1.setMargins(10, 10, 10, 10);
            textView.setLayoutParams(layoutParams1);
            ll.addView(textView);
        }
        ll.addView(inputEditText);
        // buildDialog makes the dialog non-cancelable. Its cancel listener still maps any cancel
        // to onCancel.
        AppDialog inputDialog = buildDialog(activity, ll, title, (dialog, id) -> {
            onInputPositive(inputListener, inputEditText, dialog, id);
        }, (dialog, id) -> {
            onInputNegative(inputListener, dialog, id);
        }, true);

        // The action click reports the same trimmed text as OK and then always dismisses.
        inputDialog.setActionClick(v -> {
            if (inputListener != null) {
                inputListener.onInput(inputEditText.getText().toString().trim());
            }
            inputDialog.dismiss();
        });

        // Once the dialog is shown, this waits 200 ms, raises the keyboard, sets the text to
        // itself and selects all of it. Any prefilled content is therefore highlighted for
        // overwriting.
        inputDialog.setOnShowListener(di -> inputEditText.postDelayed(() -> {

            AppUtils2.showKeyboard(inputEditText);
            inputEditText.setText(inputEditText.getText().toString());
            Selection.selectAll(inputEditText.getText());
        }, 200));
        // The keyboard is hidden on every dismissal, whether by OK, Cancel or the action click.
        inputDialog.withDismissListener(dialog -> AppUtils2.hideKeyboardForView(inputEditText));
        inputDialog.withPositiveText(activity.getString(android.R.string.ok)).show();
        // content is set after show(), so it replaces whatever the field held. The delayed
        // select-all above later selects it again.
        if (content != null) {
            inputEditText.setText(content);
            inputEditText.selectAll();
        }
        // When a window exists, this requests the soft keyboard as visible for it and also calls
        // the input method manager directly.
        Window window = inputDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(inputEditText, 0);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    }

    /**
     * message is passed as prefilled content, not as a message line above the field.
     */
    public static void showHintFilteredInputDialog(Activity activity, String title, String message, InputListener inputListener, InputFilter filter) {
        showFilteredInputDialog(activity, title, null, message, inputListener, filter);
    }

    /**
     * Sets the duration on ToastUtils' shared toast object, then shows the text.
     */
    public static void showToastTextWithLength(CharSequence text, int gravity, int duration) {
        ToastUtils.getToast().setDuration(duration);
        ToastUtils.show(text);
    }

    public static void showToastTextWithDuration(CharSequence text, int duration) {
        showToastTextWithLength(text, 0, duration);
    }

    public static void showToastWithDuration(int resId, int duration) {
        showToastResId(resId, 0, duration);
    }

    public static void showToastResId(int resId, int gravity, int duration) {
        ToastUtils.getToast().setDuration(duration);
        ToastUtils.show(resId);
    }

    /**
     * Reports the trimmed text and the box state. The state is reported even when the box is
     * hidden.
     */
    private static void onCheckInputPositive(CheckInputListener inputListener, EditText inputEditText, CheckBox checkBox, DialogInterface dialog, int id) {
        if(inputListener!=null) {
            inputListener.onConfirm(inputEditText.getText().toString().trim(), checkBox.isChecked());
        }
    }

    private static void onCheckInputNegative(CheckInputListener inputListener, DialogInterface dialog, int id) {
        if(inputListener != null){
            inputListener.onCancel();
        }
    }

    private static void dismissDialog(AppDialog dialog, View v1) {
        dialog.dismiss();
    }

    /**
     * One-button notice. The single button is the negative one, labelled confirmText, and it only
     * dismisses. The dialog is cancelable and shows the info icon, and onDismiss, which may be
     * null, is attached as its dismiss listener. Failures while building or showing are printed
     * and swallowed, so the caller is never told.
     */
    private static void showMessageDialog(Activity activity, String title, CharSequence message, String confirmText, DialogInterface.OnDismissListener onDismiss){
        try {
            AppDialog dialog;
            dialog = track(AppDialog.create(activity));
            dialog.withTitle(title)
                    .withMessage(message)
                    .withNegativeText(confirmText)
                    .setNegativeClick(v -> dismissDialog(dialog, v))
                    .withCancelable(true)
                    .withIcon(android.R.drawable.ic_dialog_info)
                    .withDuration(100)
                    .withDismissListener(onDismiss);
            dialog.show();
        }catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action click of the check dialog. It reports the same values as OK and then always
     * dismisses.
     */
    private static void onCheckInputAction(CheckInputListener inputListener, EditText inputEditText, CheckBox checkBox, AppDialog inputDialog, View v) {
        if (inputListener != null) {
            inputListener.onConfirm(inputEditText.getText().toString().trim(), checkBox.isChecked());
        }
        inputDialog.dismiss();
    }

    /**
     * Single-column list that closes after a pick and has no positive button.
     */
    public static AppDialog createListDialog(Activity activity, String title, CharSequence message, ArrayList<String> stringList,
                                             DialogInterface.OnClickListener listener, String negText,
                                             View.OnClickListener negCallback) {
        return createItemDialog(activity, title, message, stringList, listener, negText, negCallback, true, 1);
    }

    /**
     * Posts so the notice is built on the main thread. The activity is referenced until the posted
     * task runs.
     */
    public static void postMessageDialog(final Activity activity, final CharSequence text, final String title, final DialogInterface.OnDismissListener onDismiss, final String confirmText) {
        mainHandler.post(() -> showMessageDialog(activity, title, text, confirmText, onDismiss));
    }

    public static void showMessage(Activity activity, int messageRes) {
        showMessageWithDismiss(activity, messageRes, R.string.message, null);
    }

    /**
     * Forwards to buildMediaChooser without a positive button. flat becomes its singleChoice
     * (close on pick), and horizontal becomes the column count.
     */
    public static AppDialog createItemDialog(Activity activity, String title, CharSequence message, ArrayList<String> names,
                                             DialogInterface.OnClickListener listener, String negText, View.OnClickListener negCallback, boolean flat, int horizontal) {
        return buildMediaChooser(activity, title, message, names, listener, negText, negCallback, flat, horizontal, null, null);
    }


    public static void cancelToast() {
        ToastUtils.cancel();
    }

    /**
     * A short toast telling that a slow job (such as the voice engine) is starting.
     */
    public static void showStartingStatus() {
        showToastTextWithDuration("启动中...", 0);
    }

    /**
     * These checks are case-sensitive suffix tests: "clip.mp4" counts as video, "CLIP.MP4" does
     * not. buildMediaChooser uses all three checks to decide whether a list of paths gets file
     * rows.
     */
    public static boolean isVideoFile(String fileName) {
        return fileName.endsWith(".mp4") || fileName.endsWith(".3gp") || fileName.endsWith(".mov");
    }

    public static boolean isAudioFile(String fileName) {
        return fileName.endsWith(".mp3") || fileName.endsWith(".wav") || fileName.endsWith(".m4a");
    }

    /**
     * .bitlnk and .html count as images here, so such paths also get the file-row layout, each
     * with its own icon branch.
     */
    public static boolean isImageFile(String fileName) {
        return fileName.endsWith(".png") || fileName.endsWith(".jpg") || fileName.endsWith(".bmp") || fileName.endsWith(".jpeg") || fileName.endsWith(".gif") || fileName.endsWith(".svg") || fileName.endsWith(".bitlnk") || fileName.endsWith(".html");
    }

    public static void showMessageWithDismiss(final Activity activity, int messageRes, int titleRes, final DialogInterface.OnDismissListener onDismissListener) {
        showAlert(activity, messageRes, titleRes, onDismissListener, android.R.string.ok);
    }

    /**
     * Builds a multi-select list from names without showing it. checks is a '|'-separated list of
     * names to pre-check, each piece matched with names.indexOf. Only the first of duplicate names
     * can be pre-checked, and unknown or empty pieces are skipped. With names [a, b, c], "a||x|c"
     * checks rows 0 and 2. OK joins the selected names, each followed by '|', in HashSet iteration
     * order rather than guaranteed row order, then calls onInput. With no listener, OK gets no
     * click handler.
     */
    public static AppDialog showMultiChoiceDialog(Activity activity, String dialogTitle, CharSequence message
            , String checks, ArrayList<String> names, InputListener inputListener) {

        AppDialog dialog = track(AppDialog.create(activity));
        dialog.withTitle(dialogTitle).withIcon(R.drawable.ic_dornevia_white_24dp).withDuration(100);
        dialog.withMessage(null);
        View view = View.inflate(activity, R.layout.dialog_list_grid, null);
        TextView textView;
        if (message != null) {
            textView = view.findViewById(R.id.textViewText);
            textView.setVisibility(View.VISIBLE);
            textView.setText(message);
        }
        final ListView listView = view.findViewById(R.id.listViewContent);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);

        listView.setAdapter(new ItemAdapter<String>(activity, android.R.layout.simple_list_item_checked, names) {
            @Override
            protected void convert(ItemViewHolder holder, String item, int pos) {
                CheckedTextView checkedTextView = (CheckedTextView) holder.getView(android.R.id.text1);
                checkedTextView.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorText));
                // Rows read "index - name", e.g. "0 - a", where the index is the row position.
                checkedTextView.setText(pos + " - " + item);
            }
        });
        listView.setVisibility(View.VISIBLE);
        // checks must be non-null. An empty string splits into one empty piece, which the loop
        // skips.
        String[] checkStrings = checks.split("\\|");
        Set<Integer> selectedIds = new HashSet<>();
        for (String iCame : checkStrings) {
            if (iCame.length() == 0) {
                continue;
            }

            int pos = names.indexOf(iCame);

            if (pos >= 0) {
                selectedIds.add(pos);
                listView.setItemChecked(pos, true);
            }
        }

        // itemView is cast to CheckedTextView, which holds for the simple_list_item_checked
        // layout. The ListView has already toggled the row when this runs, so isChecked gives the
        // new state, and selectedIds stays in step with the visible checks.
        listView.setOnItemClickListener((parent, itemView, position, id) -> {

            CheckedTextView checkedTextView = (CheckedTextView) itemView;
            if (checkedTextView.isChecked()) {
                selectedIds.add(position);
            } else {
                selectedIds.remove(position);
            }
        });

        dialog.setCustomView(view, activity);
        dialog.withPositiveText(activity.getString(R.string.ok));
        dialog.withNegativeText(activity.getString(R.string.cancel)).setNegativeClick(v -> dialog.dismiss());
        if (inputListener != null) {
            dialog.setPositiveClick(v -> {
                StringBuilder stringBuilder = new StringBuilder();
                for (Integer selectedPos : selectedIds) {
                    stringBuilder.append(names.get(selectedPos));
                    stringBuilder.append("|");
                }

                // An empty selection gives ""; otherwise the string ends with a trailing '|', e.g.
                // "a|c|".
                inputListener.onInput(stringBuilder.toString());
                dialog.dismiss();
            });
        }
        return dialog;

    }

    /**
     * All three resources are resolved with the activity before posting, so a bad id throws on the
     * caller's thread, not inside the posted task.
     */
    public static void showAlert(final Activity activity, int messageRes, int titleRes, final DialogInterface.OnDismissListener onDismissListener, int confirmRes) {
        postMessageDialog(activity, activity.getString(messageRes), activity.getString(titleRes), onDismissListener, activity.getString(confirmRes));
    }

    public static void showTextMessageDismiss(final Activity activity, final CharSequence text, final String title, final DialogInterface.OnDismissListener onDismiss) {
        postMessageDialog(activity, text, title, onDismiss, activity.getString(android.R.string.ok));
    }

    public static void showQueryDialogWithTitle(final Activity activity, final CharSequence message, String title, final View.OnClickListener okCallback) {
        showConfirmDialog(activity, message, title, okCallback, null);
    }

    /**
     * iconClicked is cleared before the listener runs, so a row tap reads false. close dismisses
     * after the listener.
     */
    private static void onListItemClick(DialogInterface.OnClickListener clickListener, AppDialog dialog, boolean close, AdapterView<?> parent, View view, int position, long id) {
        if (clickListener != null) {
            dialog.iconClicked = false;
            clickListener.onClick(dialog, position);
        }
        if (close) {
            dialog.dismiss();
        }

    }

    private static void scrollListTo(ListView listView, int position) {
        listView.smoothScrollToPosition(position);
    }

    /**
     * Copies the array into a list, then builds the same single-column, close-on-pick chooser as
     * createListDialog.
     */
    public static AppDialog createStringArrayDialog(Activity activity, String dialogTitle, CharSequence message, String[] arr, DialogInterface.OnClickListener listener, String negText, View.OnClickListener negCallback) {
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,arr);
        return createItemDialog(activity, dialogTitle, message, list, listener, negText, negCallback, true, 1);
    }

    /**
     * Two buttons, posted and subject to the one-dialog guard. If a button dialog is already up
     * when the task runs, this request is dropped.
     */
    public static void showTwoButtonDialog(Activity activity, CharSequence message, String title, String posText, final View.OnClickListener posCallback, String negText, final View.OnClickListener negCallback) {
        postButtonDialog(activity, message, title, posText, posCallback, negText, negCallback, null, null);
    }

    /**
     * Array variant of buildMediaChooser. It passes close, the column count and the optional
     * positive button through unchanged.
     */
    public static AppDialog createStringArrayChoiceDialog(Activity activity, String dialogTitle, CharSequence message, String[] arr,
                                                          DialogInterface.OnClickListener listener, String negText,
                                                          View.OnClickListener negCallback, boolean close,
                                                          int horizontal,
                                                          String posText, View.OnClickListener posCallback){
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list,arr);
        return buildMediaChooser(activity, dialogTitle, message, list, listener, negText,
                negCallback, close, horizontal, posText, posCallback);
    }

    public static void showConfirmDialog(Activity activity, CharSequence message, String title,
                                         final View.OnClickListener okCallback, final View.OnClickListener negCallback) {
        showTwoButtonDialog(activity, message, title, activity.getString(android.R.string.ok), okCallback, activity.getString(android.R.string.cancel), negCallback);
    }

    public static AppDialog createSimpleChoiceDialog(Activity activity, String dialogTitle, String[] arr, DialogInterface.OnClickListener listener, String text, View.OnClickListener negCallback) {
        ArrayList<String> list = new ArrayList<>();
        Collections.addAll(list, arr);
        return createItemDialog(activity, dialogTitle, null, list, listener, text, negCallback, true, 1);
    }

    /**
     * Negative button of the chooser: runs the optional callback, then always dismisses.
     */
    private static void onDialogButtonClick(View.OnClickListener negCallback, AppDialog dialog, View view) {
        if (negCallback != null) {
            negCallback.onClick(view);
        }
        dialog.dismiss();
    }

    /**
     * A cancel of the chooser calls the callback with a null view.
     */
    private static void onDialogCancel(View.OnClickListener onClickListener, DialogInterface dialog) {
        if (onClickListener != null) {
            onClickListener.onClick(null);
        }
    }

    /**
     * okCallback is non-null here, because buildMediaChooser wires this handler only when a
     * callback is given.
     */
    private static void onConfirmClick(View.OnClickListener okCallback, AppDialog dialog, View view) {
        okCallback.onClick(view);
        dialog.dismiss();
    }

    /**
     * Posts to the main looper. A null neuText means no neutral button.
     */
    public static void postButtonDialog(Activity activity, CharSequence message, String title, String posText, final View.OnClickListener posCallback, String negText, final View.OnClickListener negCallback, final String neuText, final View.OnClickListener neuCallback) {
        mainHandler.post(() -> showSingleDialog(activity, title, message, posText, posCallback, negText, negCallback, neuText, neuCallback));
    }

    /**
     * An iconRes of 0 means no icon. A non-zero id is resolved with the anchor's context, so the
     * anchor must then be non-null.
     */
    public static void showPopupMenu(Activity activity, View anchor, CharSequence message, int iconRes, boolean before, int duration, View.OnClickListener onItemClick) {
        Drawable drawable = null;
        if(iconRes !=0){
            drawable = AppUtils2.getDrawableSafe(anchor.getContext(), iconRes);
        }
        showPopupMenuWithIcon(activity, anchor, message, drawable, before, duration, onItemClick);
    }

    public static void showPopupMenuWithIcon(Activity activity, View anchor, CharSequence message, Drawable drawable, boolean before, int duration, View.OnClickListener onItemClick) {
        showPopupAt(activity, anchor, message, drawable, before, duration, onItemClick, null);
    }

    /**
     * Shows a one-row popup holding the message and an optional icon before or after the text. It
     * appears at the anchor, or at point when one is given, and closes after duration ms. A
     * duration of zero or less becomes 10000. A null anchor shows nothing. The activity, when
     * given, is the popup's context; otherwise the anchor's context is used.
     */
    public static void showPopupAt(Activity activity, View anchor, CharSequence message, Drawable drawable, boolean before, int duration, View.OnClickListener onItemClick, Point point) {
        if (anchor == null) {
            return;
        }
        if (duration <= 0) {
            duration = 10000;
        }
        Context context = activity==null?anchor.getContext():activity;
        PopupMenuView popupMenu = new PopupMenuView(context);
        popupMenu.setOrientation(LinearLayout.VERTICAL);

        ArrayList<PopupMenuItem> popupMenuItems = new ArrayList<>();
        PopupMenuItem popupMenuItem = new PopupMenuItem(message);
        if (drawable != null) {
            if (before) {
                popupMenuItem.setIconBefore(drawable);
            } else {
                popupMenuItem.setIconAfter(drawable);
            }
        }
        popupMenuItems.add(popupMenuItem);

        popupMenu.setMenuItems(popupMenuItems);
        popupMenu.setOnMenuClickListener((position, item) -> onMenuItemClick(onItemClick, position, item));

        if(point==null) {
            popupMenu.show(anchor);
        }else {
            popupMenu.show(anchor, point);
        }

        // The timed dismissal is queued whether or not the row is tapped first.
        anchor.postDelayed(() -> dismissPopup(popupMenu), duration);

    }

    /**
     * Shows a button dialog unless one from here is already up, in which case the request is
     * dropped silently. Each button dismisses the dialog before its callback runs. The dialog is
     * non-cancelable, yet any cancel is still routed to negCallback with a null view.
     */
    private static void showSingleDialog(Activity activity, String title, CharSequence message, String posText, View.OnClickListener posCallback, String negText, View.OnClickListener negCallback, final String neuText, final View.OnClickListener neuCallback) {
        if (showing) {
            return;
        }

        // Set before building, so another request arriving meanwhile is refused. The catch clears
        // it again if building or showing throws.
        showing = true;
        try {
            AppDialog dialog = track(AppDialog.create(activity));
            dialog.withTitle(title).withMessage(message)
                    .withPositiveText(posText).setPositiveClick(v -> {
                dialog.dismiss();
                if (posCallback != null) {
                    posCallback.onClick(v);
                }
            })
                    .withNegativeText(negText).setNegativeClick(v -> {
                dialog.dismiss();
                if (negCallback != null) {
                    negCallback.onClick(v);
                }
            }).withCancelable(false)
                    .withIcon(R.drawable.ic_dornevia_white_24dp).withDuration(100);
            // The neutral button exists only when neuText is non-null, and its callback may be
            // null.
            if (neuText != null) {
                dialog.withNeutralText(neuText);
                dialog.setNeutralClick(v -> {
                    dialog.dismiss();
                    if (neuCallback != null) {
                        neuCallback.onClick(v);
                    }
                });
            }
            dialog.setOnCancelListener(dialog1 -> {
                if (negCallback != null) {
                    negCallback.onClick(null);
                }
            });
            // Clearing the guard on dismissal is what lets the next button dialog through.
            dialog.withDismissListener(di -> showing = false);
            dialog.show();
        }catch (Exception e) {
            e.printStackTrace();
            showing = false;
        }
    }

    /**
     * Same construction as showFilteredInputDialog, with a CheckBox under the field that starts as
     * checked. With a null checkTitle the box is hidden, but its starting state is still reported
     * on confirm. For example, checked=true gives onConfirm(text, true).
     */
    public static void showInputCheckDialog(Activity activity, String title, CharSequence message, String content, CharSequence checkTitle, boolean checked, CheckInputListener checkInputListener, InputFilter filter) {
        final EditText inputEditText = new EditText(activity);
        inputEditText.setSingleLine();
        inputEditText.setTextColor(Color.WHITE);
        inputEditText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        if(filter!=null){
            inputEditText.setFilters(new InputFilter[]{filter});
        }
        inputEditText.setFocusable(true);
        inputEditText.setFocusableInTouchMode(true);
        CheckBox checkBox = new CheckBox(activity);
        checkBox.setChecked(checked);
        if(checkTitle==null) {
            checkBox.setVisibility(View.GONE);
        }else {
            checkBox.setTextColor(Color.WHITE);
            checkBox.setText(checkTitle);
        }
        LinearLayout ll = new LinearLayout(activity);
        ll.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        ll.setLayoutParams(layoutParams);
        if(message!=null) {
            TextView textView = new TextView(activity);
            textView.setTextColor(Color.WHITE);
            textView.setText(message);
            LinearLayout.LayoutParams layoutParams1 = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            layoutParams1.setMargins(10, 10, 10, 10);
            textView.setLayoutParams(layoutParams1);
            ll.addView(textView);
        }
        ll.addView(inputEditText);
        // The box goes below the field, which follows the optional message.
        ll.addView(checkBox);
        AppDialog inputDialog = buildDialog(activity, ll, title, (dialog, id) -> {
            onCheckInputPositive(checkInputListener, inputEditText, checkBox, dialog, id);
        }, (dialog, id) -> {
            onCheckInputNegative(checkInputListener, dialog, id);
        }, true);
        inputDialog.setActionClick(v -> {
            onCheckInputAction(checkInputListener, inputEditText, checkBox, inputDialog, v);
        });
        inputDialog.setOnShowListener(di -> inputEditText.postDelayed(() -> {
            AppUtils2.showKeyboard(inputEditText);
            inputEditText.setText(inputEditText.getText().toString());
            Selection.selectAll(inputEditText.getText());
        }, 200));
        inputDialog.withDismissListener(dialog -> AppUtils2.hideKeyboardForView(inputEditText));
        inputDialog.withPositiveText(activity.getString(android.R.string.ok)).show();
        if (content != null) {
            inputEditText.setText(content);
            inputEditText.selectAll();
        }
        Window window = inputDialog.getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
            InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (inputMethodManager != null) {
                inputMethodManager.showSoftInput(inputEditText, 0);
                inputMethodManager.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
            }
        }

    }

    /**
     * Builds, but does not show, a non-cancelable dialog around contentView. OK and Cancel buttons
     * are added only for non-null callbacks. Each button calls its listener with the matching
     * BUTTON_ constant and dismisses afterwards when autoClose is set. A system cancel is passed
     * to negCallback as a negative click.
     */
    public static AppDialog buildDialog(Activity activity, View contentView, String dlgTitle, final DialogInterface.OnClickListener okCallback, final DialogInterface.OnClickListener negCallback, final boolean autoClose) {
        AppDialog dialog = track(AppDialog.create(activity));
        dialog.withTitle(dlgTitle).withCancelable(false).withIcon(R.drawable.ic_dornevia_white_24dp).withDuration(100);
        if (contentView != null) {
            // The message is cleared so that only the custom view shows.
            dialog.withMessage(null);
            dialog.setCustomView(contentView, activity);
        }
        if (okCallback != null) {
            dialog.withPositiveText(activity.getString(android.R.string.ok)).setPositiveClick(v -> onPositiveClick(okCallback, dialog, autoClose, v));
        }
        if (negCallback != null) {
            dialog.withNegativeText(activity.getString(android.R.string.cancel)).setNegativeClick(v -> onNegativeClick(negCallback, dialog, autoClose, v));
        }

        dialog.setOnCancelListener(d -> onCancelNegative(negCallback, dialog, d));
        return dialog;
    }


    /**
     * Builds a chooser over files without showing it. A horizontal value above 1 gives a grid with
     * that many columns. At 1 or below the list has one column, and its last entry decides the
     * content. An absolute path with a media, image, .bitlnk or .html suffix gives file rows with
     * icons. Otherwise 10 or more entries give a tag cloud, and fewer give plain rows. Taps pass
     * the position to listener, and singleChoice dismisses afterwards. A null files list leaves
     * only the title and buttons.
     */
    public static AppDialog buildMediaChooser(final Activity activity, String ssTitle, CharSequence prompt, final ArrayList<String> files, final DialogInterface.OnClickListener listener, final String cancel, final View.OnClickListener onCancel, final boolean singleChoice, int horizontal, String ok, final View.OnClickListener okCallback) {
        // A non-positive column count means a single column scrolled to that position
        int xOffset = 0;
        // For example, horizontal -7 becomes one column with xOffset 7, so the list scrolls to row
        // 7. Values 0 and 1 both scroll to row 0.
        if (horizontal <= 0) {
            xOffset = Math.abs(horizontal);
            horizontal = 1;
        }
        AppDialog dialog = track(AppDialog.create(activity));
        dialog.withTitle(ssTitle).withIcon(R.drawable.ic_dornevia_white_24dp).withDuration(100);

        if (files != null) {
            dialog.withMessage(null);
            View view = View.inflate(activity, R.layout.dialog_list_grid, null);
            TextView textView;
            if (prompt != null) {
                textView = view.findViewById(R.id.textViewText);
                textView.setVisibility(View.VISIBLE);
                textView.setText(prompt);
            }

            ItemAdapter<String> adapter;
            if (horizontal == 1) {
                // An empty list leaves filePath empty. It fails the startsWith test, and since its
                // size is below 10 it falls through to plain rows.
                String filePath = "";
                if (files.size() > 0) {
                    filePath = files.get(files.size() - 1);
                }

                TagContainerLayout tagContainerLayout;
                // Only the last entry is tested. Earlier entries that are not absolute paths are
                // still shown, as text rows, by the else branch in convert.
                if (filePath.startsWith("/") && (isImageFile(filePath) || isVideoFile(filePath) || isAudioFile(filePath))) {
                    adapter = new ItemAdapter<String>(activity, R.layout.item_file_center, files) {
                        @Override
                        protected void convert(ItemViewHolder holder, String name, int pos) {
                            if (name.startsWith("/")) {
                                // The display name is the part after the last '/'. Names ending in
                                // .png or .wav also lose that four-character suffix:
                                // /sdcard/pics/cat.png shows as "cat", while cat.jpg keeps its
                                // suffix.
                                int tail = name.lastIndexOf("/");
                                String iconName;
                                if (name.endsWith(".png") || name.endsWith(".wav")) {
                                    iconName = name.substring(tail + 1, name.length() - 4);
                                } else {
                                    iconName = name.substring(tail + 1);
                                }
                                File file = new File(name);
                                String s = null;
                                // Large files show their size in red
                                if (file.length() > 5 * 1024 * 1000) {
                                    s = String.format(Locale.getDefault(), "%.1fKB", ((float) file.length() / 1024));
                                    s = iconName + " <small><font color=red>" + s + "</font></small>";
                                }

                                int tvTitleId = R.id.textViewTitle;
                                TextView textView = (TextView) holder.getView(tvTitleId);
                                // Names go through Html.fromHtml so the size markup renders. Any
                                // '<' or '&' in a file name is read as markup as well.
                                final Spanned spanned = Html.fromHtml(s != null ? s : iconName);
                                textView.setText(spanned);
                                holder.setTextColor(tvTitleId, Color.WHITE);
                                if (isAudioFile(name)) {
                                    holder.setImageResource(R.id.imageViewIcon, android.R.drawable.ic_media_play);
                                }
                                else if (name.endsWith(".bitlnk")) {
                                    // A .bitlnk file is read as a MediaLink. A target whose type
                                    // is not mp4 is loaded by Glide from its path, an mp4 target
                                    // gets a video icon, and an unreadable link gets an error
                                    // icon.
                                    final MediaLink bitlnkInfo = MediaLink.read(file);
                                    if (bitlnkInfo != null) {
                                        if (!bitlnkInfo.getType().equals("mp4")) {
                                            Glide.with(activity).load(bitlnkInfo.getPath())
                                                    .signature(new CacheSignature(file.lastModified())).into((ImageView) holder.getView(R.id.imageViewIcon));
                                        } else {
                                            holder.setImageResource(R.id.imageViewIcon, android.R.drawable.presence_video_away);
                                        }
                                    } else {
                                        holder.setImageResource(R.id.imageViewIcon, android.R.drawable.stat_notify_error);
                                    }
                                } else if (name.endsWith(".html")) {
                                    holder.setImageResource(R.id.imageViewIcon, android.R.drawable.ic_dialog_map);
                                } else {
                                    // Other images load through Glide, with the file's
                                    // last-modified time given as the signature, which Glide mixes
                                    // into its cache key.
                                    Glide.with(activity).load(name)
                                            .signature(new CacheSignature(file.lastModified())).into((ImageView) holder.getView(R.id.imageViewIcon));
                                }
                                holder.setVisible(R.id.imageViewIcon, true);
                                int id = R.id.imageViewIcon;
                                // Icon taps set iconClicked to true before calling the listener,
                                // so the listener can tell them from row taps. Icon taps never
                                // dismiss the dialog.
                                holder.setOnClickListener(id, v -> {
                                    if (listener != null) {
                                        dialog.iconClicked = true;
                                        listener.onClick(dialog, pos);
                                    }
                                });
                            } else {
                                // Entries that are not absolute paths show as HTML text with no
                                // icon.
                                TextView textView = (TextView) holder.getView(R.id.textViewTitle);
                                final Spanned spanned = Html.fromHtml(name);
                                textView.setText(spanned);
                                holder.setVisible(R.id.imageViewIcon, false);
                            }

                        }

                    };
                    tagContainerLayout = null;
                } else if (files.size() >= 10) {
                    tagContainerLayout = view.findViewById(R.id.tagContainerLayout);
                    adapter = null;
                } else {
                    adapter = new ItemAdapter<String>(activity, R.layout.item_file_center, files) {
                        @Override
                        protected void convert(ItemViewHolder holder, String name, int pos) {
                            holder.setVisible(R.id.imageViewIcon, false);
                            int tvTitleId = R.id.textViewTitle;
                            holder.setTextColor(tvTitleId, Color.WHITE);
                            TextView textView = (TextView) holder.getView(tvTitleId);
                            final Spanned spanned = Html.fromHtml(name);

                            textView.setText(spanned);
                        }

                    };
                    tagContainerLayout = null;
                }

                if (tagContainerLayout != null) {
                    tagContainerLayout.setVisibility(View.VISIBLE);
                    // files is passed as is, so the index a tag click reports matches the position
                    // in files.
                    tagContainerLayout.setTags(files);
                    tagContainerLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
                        @Override
                        public void onTagLongClick(int position, String i) {

                        }

                        @Override
                        public void onTagCrossClick(int i) {

                        }

                        @Override
                        public void onTagClick(int index, String s) {
                            if (listener != null) {
                                dialog.iconClicked = false;
                                listener.onClick(dialog, index);
                            }
                            if (singleChoice) {
                                dialog.dismiss();
                            }
                        }

                        @Override
                        public void onSelectedTagDrag(int position, String text) {

                        }
                    });
                } else {
                    ListView listView = view.findViewById(R.id.listViewContent);
                    listView.setVisibility(View.VISIBLE);
                    listView.setAdapter(adapter);
                    listView.setOnItemClickListener((parent, view1, position, id) -> onListItemClick(listener, dialog, singleChoice, parent, view1, position, id));
                    // xOffset is copied into a final local for the lambda. The scroll runs 500 ms
                    // later, after the list has had time to lay out its rows.
                    int n = xOffset;
                    listView.postDelayed(() -> scrollListTo(listView, n), 500);
                }
            } else {
                GridView gridView = view.findViewById(R.id.gridViewEmotions);
                gridView.setVisibility(View.VISIBLE);
                // Grid mode, reached only when horizontal is above 1.
                gridView.setNumColumns(horizontal);
                adapter = new ItemAdapter<String>(activity, R.layout.item_image_center, files) {
                    @Override
                    protected void convert(ItemViewHolder holder, String name, int pos) {
                        int tvTitleId = R.id.textViewTitle;
                        TextView textView = (TextView) holder.getView(tvTitleId);
                        final Spanned spanned = Html.fromHtml(name);

                        textView.setText(spanned);
                        // ~0x20000000 is 0xDFFFFFFF, white with alpha 0xDF. Each cell also gets a
                        // fixed blue background.
                        holder.setTextColor(tvTitleId, ~0x20000000);
                        holder.getConvertView().setBackgroundColor(0xff2d7cd6);
                        ViewGroup.LayoutParams layoutParams = holder.getConvertView().getLayoutParams();
                        if (layoutParams != null) {
                            WindowManager wm = (WindowManager) activity.getSystemService(Context.WINDOW_SERVICE);
                            if (wm != null) {
                                DisplayMetrics displayMetrics = new DisplayMetrics();
                                wm.getDefaultDisplay().getMetrics(displayMetrics);
                                // Cell height is 160 px when either screen side exceeds 1600 px,
                                // otherwise 100 px. So 1080x2340 gives 160 and 720x1280 gives 100.
                                // The height is set only when the cell already has layout params.
                                if (displayMetrics.heightPixels > 1600 || displayMetrics.widthPixels > 1600) {
                                    layoutParams.height = 160;
                                } else {
                                    layoutParams.height = 100;
                                }
                            } else {
                                layoutParams.height = 100;
                            }
                        }
                        holder.getConvertView().setLayoutParams(layoutParams);
                    }

                };
                gridView.setAdapter(adapter);
                gridView.setOnItemClickListener((parent, view1, position, id) -> {
                    if (listener != null) {
                        dialog.iconClicked = false;
                        listener.onClick(dialog, position);
                    }
                    if (singleChoice) {
                        dialog.dismiss();
                    }
                });
            }

            // The tag-cloud branch passes null here.
            dialog.setAdapter(adapter);
            dialog.setCustomView(view, activity);
        }
        // Either a callback or a label turns on the negative button and makes the dialog
        // non-cancelable. With neither, the dialog is cancelable and has no negative button. A
        // null label falls back to the platform Cancel string.
        if (onCancel != null || cancel != null) {
            dialog.withCancelable(false);
            if (cancel == null) {
                dialog.withNegativeText(activity.getString(android.R.string.cancel));
            } else {
                dialog.withNegativeText(cancel);
            }
            dialog.setNegativeClick(v -> {
                onDialogButtonClick(onCancel, dialog, v);
            });
        } else {
            dialog.withCancelable(true);
        }

        // Set in every case, so a cancel with a null onCancel does nothing.
        dialog.setOnCancelListener(dialog1 -> onDialogCancel(onCancel, dialog1));
        // The positive button appears only when okCallback is given. Its text defaults to the
        // platform OK string, and a click runs okCallback and then dismisses.
        if (okCallback != null) {
            if (ok == null) {
                ok = activity.getString(android.R.string.ok);
            }
            dialog.withPositiveText(ok).setPositiveClick(v -> {
                onConfirmClick(okCallback, dialog, v);
            });
        }

        return dialog;
    }


}
