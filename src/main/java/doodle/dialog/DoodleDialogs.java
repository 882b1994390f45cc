/*
 * Static helpers that build translucent, title-less dialogs over an activity: a single-line text
 * editor, a generic title/message/two-button dialog that also backs the confirmation helper, and
 * an image picker hosted inside a dialog. Each helper gets its dialog from createDialog, shows it,
 * inflates a layout as its content and wires the clicks. Every button and picker action dismisses
 * the dialog before calling the caller's listener, and each helper returns the dialog already
 * showing.
 */
package doodle.dialog;

import util.DeviceUtil;

import app.doodle.util.GeometryUtils;

import android.app.Activity;
import android.app.Dialog;
import android.text.Editable;
import android.text.Html;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import cn.hzw.doodle.R;
import cn.hzw.doodle.imagepicker.ImageSelectorView;

import java.util.List;

public class DoodleDialogs {
	/**
	 * Reads FLAG_FULLSCREEN from the host activity's window and picks the matching translucent
	 * theme, so the dialog follows whether the activity is fullscreen.
	 */
	private static Dialog createDialog(Activity activity) {
        boolean full = (activity.getWindow().getAttributes().flags & WindowManager
                .LayoutParams.FLAG_FULLSCREEN) != 0;
        // 创建Dialog并设置样式主题
        if (full) {
            return new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        } else {
            return new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar);
        }
	}

    public static Dialog showConfirm(final Activity activity, String title, String message,
                             final View.OnClickListener enterListener, final View.OnClickListener cancelListener) {
        // The cancel text goes in btn01 and the enter text in btn02. The listeners are passed in
        // (btn02, btn01) order, so enterListener is attached to the enter button and
        // cancelListener to the cancel button.
        return DoodleDialogs.showMessageDialog(
                activity,
                title,
                message,
                activity.getString(R.string.doodle_cancel),
                activity.getString(R.string.doodle_enter),
                enterListener,
                cancelListener);
    }

    public static Dialog showTextEditor(final Activity activity, String text, final View.OnClickListener enterListener,
                                        final View.OnClickListener cancelListener) {
        // The fullscreen check is repeated here because the result is needed again below, to
        // decide whether GeometryUtils.attach is applied to the window.
        boolean full = (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0;
        // 创建Dialog并设置样式主题
        final Dialog dialog = createDialog(activity);

        final Window window = dialog.getWindow();
        // With ADJUST_RESIZE the window resizes when the soft keyboard opens, so the keyboard does
        // not cover the input field.
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        dialog.show();
        // 设置内容视图
        final ViewGroup rootView = (ViewGroup) View.inflate(activity, R.layout.doodle_create_text, null);
        // A click that reaches the root view closes the dialog without calling either listener.
        rootView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
        dialog.setContentView(rootView);

        if (full) {
            GeometryUtils.attach(dialog.getWindow());
        }

        // 获取内容视图中的控件
        final EditText input = (EditText) rootView.findViewById(R.id.doodle_selectable_edit);
        final View cancelBtn = rootView.findViewById(R.id.doodle_text_cancel_btn);
        final TextView enterBtn = (TextView) rootView.findViewById(R.id.doodle_text_enter_btn);

        // Keeps Enter enabled only while the trimmed text is non-empty. For example, "  " trims to
        // "", so the button is disabled and turns grey (0xffb3b3b3). Any visible character enables
        // it and makes it dark (0xff232323).
        input.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }
			
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (TextUtils.isEmpty((input.getText() + "").trim())) {
                    enterBtn.setEnabled(false);
                    enterBtn.setTextColor(0xffb3b3b3);
                } else {
                    enterBtn.setEnabled(true);
                    enterBtn.setTextColor(0xff232323);
                }
			}
            
            @Override
            public void afterTextChanged(Editable s) {

            }
        });
        // 设置要显示的文字
        input.setText(text == null ? "" : text);

        // 取消按钮
        cancelBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss(); // 关闭Dialog
                if (cancelListener != null) {
                    cancelListener.onClick(cancelBtn);
                }
            }
        });

        // 确定按钮
        enterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss(); // 关闭Dialog
                if (enterListener != null) {
                    // The trimmed text reaches enterListener through the button's tag, so the
                    // listener reads it with v.getTag(). The tag is set only when a listener is
                    // present.
                    enterBtn.setTag((input.getText() + "").trim());
                    enterListener.onClick(enterBtn);
                }
            }
        });

        return dialog;
    }

    public static Dialog showMessageDialog(final Activity activity, String title, String message, String btn01,
                                           String btn02, final View.OnClickListener listenerBtn02, final View.OnClickListener listenerBtn01) {
        // 创建Dialog并设置样式主题
        final Dialog dialog = createDialog(activity);
        final Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        DeviceUtil.applyWindowStyle(dialog.getWindow(), true, false);
        
        dialog.show();
        // Back and touches outside the dialog also dismiss it, but neither calls a button
        // listener.
        dialog.setCancelable(true);
        dialog.setCanceledOnTouchOutside(true);
        final View view = View.inflate(activity, R.layout.doodle_dialog, null);
        dialog.setContentView(view);

        // An empty or null title hides both the title and its divider.
        if (TextUtils.isEmpty(title)) {
            dialog.findViewById(R.id.dialog_title).setVisibility(View.GONE);
            dialog.findViewById(R.id.dialog_list_title_divider).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.dialog_title)).setText(title);
        }

        // The message is parsed as HTML, so callers may pass simple markup, and literal '<' or '&'
        // characters must be escaped.
        if (TextUtils.isEmpty(message)) {
            dialog.findViewById(R.id.dialog_enter_msg).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.dialog_enter_msg)).setText(Html.fromHtml(message));
        }

        // A button whose text is empty is hidden, which makes a single-button dialog possible.
        if (TextUtils.isEmpty(btn01)) {
            dialog.findViewById(R.id.dialog_enter_btn_01).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.dialog_enter_btn_01)).setText(btn01);
        }

        if (TextUtils.isEmpty(btn02)) {
            dialog.findViewById(R.id.dialog_enter_btn_02).setVisibility(View.GONE);
        } else {
            ((TextView) dialog.findViewById(R.id.dialog_enter_btn_02)).setText(btn02);
        }

        // A single listener dispatches on the view ID. The background only dismisses the dialog;
        // each button dismisses it and then calls its own listener if that listener is not null.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == R.id.dialog_bg) {
                    dialog.dismiss();
                } else if (v.getId() == R.id.dialog_enter_btn_02) {
                    dialog.dismiss(); // 关闭Dialog
                    if (listenerBtn02 != null) {
                        listenerBtn02.onClick(v);
                    }
                } else if (v.getId() == R.id.dialog_enter_btn_01) {
                    dialog.dismiss(); // 关闭Dialog
                    if (listenerBtn01 != null) {
                        listenerBtn01.onClick(v);
                    }
                }
            }
        };
        view.findViewById(R.id.dialog_bg).setOnClickListener(onClickListener);
        view.findViewById(R.id.dialog_enter_btn_01).setOnClickListener(onClickListener);
        view.findViewById(R.id.dialog_enter_btn_02).setOnClickListener(onClickListener);

        return dialog;
    }

    public static Dialog showImageSelector(final Activity activity, final ImageSelectorView.ImageSelectorListener listener) {
        // 创建Dialog并设置样式主题
        final Dialog dialog = createDialog(activity);
        final Window window = dialog.getWindow();
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        dialog.show();
        // 设置内容视图
        final ViewGroup rootView = (ViewGroup) View.inflate(activity, R.layout.doodle_create_bitmap, null);
        rootView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog.setContentView(rootView);

        final ViewGroup container = (ViewGroup) dialog.findViewById(R.id.doodle_image_selector_container);

        // The picker's own cancel and enter callbacks dismiss the dialog and then forward to the
        // caller's listener, which may be null. onEnter passes on the selected path list
        // unchanged.
        ImageSelectorView view = new ImageSelectorView(activity, false, 1, null, new ImageSelectorView.ImageSelectorListener() {
            @Override
            public void onCancel() {
                dialog.dismiss();
                if (listener != null) {
                    listener.onCancel();
                }
            }

            @Override
            public void onEnter(List<String> imagePathList) {
                dialog.dismiss();
                if (listener != null) {
                    listener.onEnter(imagePathList);
                }
            }
        });

        // The picker is shown as a four-column grid and is added into the layout's container
        // rather than replacing the dialog content.
        view.setColumnCount(4);
        container.addView(view);
        
        return dialog;
    }
}
