package dialogs;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.inputmethod.EditorInfo;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * The app's own dialog: a dark panel with an icon and title row, an optional message, an optional
 * custom view and up to three buttons (negative, neutral, positive). The with* and set*Click
 * methods chain, so a dialog is built in one statement and then shown.
 */
public class AppDialog extends Dialog {

    /**
     * Set by list dialogs before they call their item listener: true when the row's icon, not the
     * row itself, was tapped.
     */
    public boolean iconClicked = false;

    private final LinearLayout panel;
    private final ImageView iconView;
    private final TextView titleView;
    private final ScrollView messageScroll;
    private final TextView messageView;
    private final FrameLayout customFrame;
    private final LinearLayout buttonRow;
    private final Button negativeButton;
    private final Button neutralButton;
    private final Button positiveButton;

    private View.OnClickListener actionClick;
    private ListAdapter adapter;
    private Object boundAdapter;
    private int duration = 0;

    public AppDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        int pad = dp(12);
        panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        GradientDrawable bg = new GradientDrawable();
        bg.setColor(0xff2b2f36);
        bg.setCornerRadius(dp(6));
        panel.setBackground(bg);
        panel.setPadding(pad, pad, pad, pad);

        LinearLayout header = new LinearLayout(context);
        header.setOrientation(LinearLayout.HORIZONTAL);
        header.setGravity(Gravity.CENTER_VERTICAL);
        iconView = new ImageView(context);
        iconView.setVisibility(View.GONE);
        header.addView(iconView, new LinearLayout.LayoutParams(dp(28), dp(28)));
        titleView = new TextView(context);
        titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18);
        titleView.setTypeface(Typeface.DEFAULT_BOLD);
        titleView.setPadding(dp(8), 0, 0, 0);
        header.addView(titleView, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        panel.addView(header);

        messageScroll = new ScrollView(context);
        messageView = new TextView(context);
        messageView.setTextColor(0xffe0e0e0);
        messageView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        messageView.setPadding(0, pad, 0, pad);
        messageScroll.addView(messageView);
        messageScroll.setVisibility(View.GONE);
        panel.addView(messageScroll, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        customFrame = new FrameLayout(context);
        customFrame.setVisibility(View.GONE);
        panel.addView(customFrame, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        buttonRow = new LinearLayout(context);
        buttonRow.setOrientation(LinearLayout.HORIZONTAL);
        buttonRow.setGravity(Gravity.END);
        negativeButton = makeButton(context);
        neutralButton = makeButton(context);
        positiveButton = makeButton(context);
        buttonRow.addView(negativeButton);
        buttonRow.addView(neutralButton);
        buttonRow.addView(positiveButton);
        buttonRow.setVisibility(View.GONE);
        panel.addView(buttonRow, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        // Each button dismisses the dialog until a click handler is given.
        negativeButton.setOnClickListener(v -> dismiss());
        neutralButton.setOnClickListener(v -> dismiss());
        positiveButton.setOnClickListener(v -> dismiss());
    }

    public static AppDialog create(Context context) {
        return new AppDialog(context);
    }

    public static AppDialog newInstance(Context context) {
        return new AppDialog(context);
    }

    private Button makeButton(Context context) {
        Button button = new Button(context);
        button.setAllCaps(false);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(0xff3d6fb4);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.setMargins(dp(6), dp(6), 0, 0);
        button.setLayoutParams(lp);
        button.setVisibility(View.GONE);
        return button;
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getContext().getResources().getDisplayMetrics());
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(panel);
        Window window = getWindow();
        if (window != null) {
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout((int) (getContext().getResources().getDisplayMetrics().widthPixels * 0.9), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    @Override
    public void show() {
        bindActionClick(customFrame);
        super.show();
        if (duration > 0) {
            panel.setAlpha(0f);
            panel.setScaleX(0.9f);
            panel.setScaleY(0.9f);
            panel.animate().alpha(1f).scaleX(1f).scaleY(1f).setDuration(duration).start();
        }
    }

    /**
     * The keyboard's action key (Done, Go...) in any text field of the custom view runs the action
     * click.
     */
    private void bindActionClick(View view) {
        if (actionClick == null) {
            return;
        }
        if (view instanceof EditText) {
            ((EditText) view).setOnEditorActionListener((v, actionId, event) -> {
                if (actionId == EditorInfo.IME_NULL && (event == null || event.getAction() != android.view.KeyEvent.ACTION_DOWN)) {
                    return true;
                }
                actionClick.onClick(v);
                return true;
            });
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                bindActionClick(group.getChildAt(i));
            }
        }
    }

    public AppDialog withTitle(CharSequence title) {
        titleView.setText(title);
        titleView.setVisibility(TextUtils.isEmpty(title) ? View.GONE : View.VISIBLE);
        return this;
    }

    public AppDialog setTitleText(CharSequence title) {
        return withTitle(title);
    }

    /**
     * A null message hides the message area.
     */
    public AppDialog withMessage(CharSequence message) {
        messageView.setText(message);
        messageScroll.setVisibility(message == null ? View.GONE : View.VISIBLE);
        return this;
    }

    public AppDialog setMessageText(CharSequence message) {
        return withMessage(message);
    }

    public AppDialog withIcon(int resId) {
        if (resId == 0) {
            iconView.setVisibility(View.GONE);
        } else {
            iconView.setImageResource(resId);
            iconView.setVisibility(View.VISIBLE);
        }
        return this;
    }

    /**
     * Length in ms of the fade and zoom with which the panel appears; 0 shows it at once.
     */
    public AppDialog withDuration(int duration) {
        this.duration = duration;
        return this;
    }

    /**
     * A modeless dialog (false) lets touches outside it reach the screen behind.
     */
    public AppDialog setModal(boolean modal) {
        Window window = getWindow();
        if (window != null) {
            if (modal) {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            } else {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            }
        }
        return this;
    }

    /**
     * Whether the screen behind the dialog is dimmed.
     */
    public AppDialog setShowShadow(boolean show) {
        Window window = getWindow();
        if (window != null) {
            if (show) {
                window.addFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            } else {
                window.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            }
        }
        return this;
    }

    public AppDialog withCancelable(boolean cancelable) {
        setCancelable(cancelable);
        setCanceledOnTouchOutside(cancelable);
        return this;
    }

    public AppDialog withDismissListener(OnDismissListener listener) {
        setOnDismissListener(listener);
        return this;
    }

    private AppDialog withButtonText(Button button, CharSequence text) {
        button.setText(text);
        button.setVisibility(text == null ? View.GONE : View.VISIBLE);
        boolean any = positiveButton.getVisibility() == View.VISIBLE || negativeButton.getVisibility() == View.VISIBLE
                || neutralButton.getVisibility() == View.VISIBLE;
        buttonRow.setVisibility(any ? View.VISIBLE : View.GONE);
        return this;
    }

    public AppDialog withPositiveText(CharSequence text) {
        return withButtonText(positiveButton, text);
    }

    public AppDialog setPositiveText(CharSequence text) {
        return withPositiveText(text);
    }

    public AppDialog withNegativeText(CharSequence text) {
        return withButtonText(negativeButton, text);
    }

    public AppDialog setNegativeText(CharSequence text) {
        return withNegativeText(text);
    }

    public AppDialog withNeutralText(CharSequence text) {
        return withButtonText(neutralButton, text);
    }

    public AppDialog setPositiveClick(View.OnClickListener listener) {
        positiveButton.setOnClickListener(listener);
        return this;
    }

    public AppDialog setNegativeClick(View.OnClickListener listener) {
        negativeButton.setOnClickListener(listener);
        return this;
    }

    public AppDialog setNeutralClick(View.OnClickListener listener) {
        neutralButton.setOnClickListener(listener);
        return this;
    }

    /**
     * Runs when the keyboard's action key is pressed in a text field of the custom view.
     */
    public AppDialog setActionClick(View.OnClickListener listener) {
        actionClick = listener;
        if (isShowing()) {
            bindActionClick(customFrame);
        }
        return this;
    }

    /**
     * Puts view below the message, replacing any earlier custom view.
     */
    public AppDialog setCustomView(View view, Context context) {
        customFrame.removeAllViews();
        if (view != null) {
            if (view.getParent() instanceof ViewGroup) {
                ((ViewGroup) view.getParent()).removeView(view);
            }
            customFrame.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            customFrame.setVisibility(View.VISIBLE);
        } else {
            customFrame.setVisibility(View.GONE);
        }
        return this;
    }

    /**
     * Keeps the adapter of the list shown in the custom view, for callers that refresh it later.
     */
    public AppDialog setAdapter(ListAdapter adapter) {
        this.adapter = adapter;
        return this;
    }

    /**
     * Keeps the adapter (of any list kind, e.g. a RecyclerView's) that fills the custom view, so
     * handlers can refresh it through getAdapter.
     */
    public AppDialog bindAdapter(Object adapter) {
        this.boundAdapter = adapter;
        return this;
    }

    /** The adapter given to setAdapter, else the one given to bindAdapter. */
    public Object getAdapter() {
        return adapter != null ? adapter : boundAdapter;
    }

    /** Size in dp of the title icon. */
    public AppDialog iconSize(int sizeDp) {
        ViewGroup.LayoutParams lp = iconView.getLayoutParams();
        lp.width = dp(sizeDp);
        lp.height = dp(sizeDp);
        iconView.setLayoutParams(lp);
        return this;
    }
}
