/*
 * Slider view. It loads min, max and value from a SeekBarModel into a RangeSeekBar, writes user
 * changes back to the model, and reports down, drag and up events to the workspace matcher under
 * "seekbar:<index>:<event>" keys. While a touch is held, a 100 ms timer sends at most one drag
 * event per tick, and only if the value changed since the last tick. The bar length can arrive
 * from another thread through setPendingLevel and is applied on the next updateView. inflateView
 * assigns the sub-views that updateView uses, so it must run first.
 */
package app.control.button;

import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import app.ui.BitfontTagHandler;
import app.util.AppUtils2;
import app.util.ViewSizeUtils;

import com.daltavex.bitblockly.StringMatcher;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitmaker.R;
import com.jaygoo.widget.RangeSeekBar;
import com.jaygoo.widget.OnRangeChangedListener;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 滑动条虚拟组件。
 *
 */
public class SeekBarComponent extends ComponentView<SeekBarModel> implements PendingLevelListener {
    private TextView nameView;
    private TextView valueView;
    // 滑动条
    private RangeSeekBar seekBar;
    private final CameraController host;

    // 在子线程中接收到的值
    private int pendingLevel = -1;
    // HTML是否等待设置
    private boolean htmlPending = true;

    public SeekBarComponent(CameraController host, SeekBarModel model) {
        super(host.getAppContext(), model);
        this.host = host;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.seekbar);
    }

    private void sendDownEvent() {
        StringMatcher matcher = getWorkspace();
        if (matcher == null) {
            return;
        }
        SeekBarModel sb = getComponent();
        // The second argument is the index as a string. Each of the three event senders returns
        // silently when no workspace is set.
        matcher.matches("seekbar:" + sb.getIndex() + ":down", "" + sb.getIndex());
    }

    private void sendDragEvent() {
        StringMatcher matcher = getWorkspace();
        if (matcher == null) {
            return;
        }
        SeekBarModel sb = getComponent();
        matcher.matches("seekbar:" + sb.getIndex() + ":drag", "" + sb.getIndex());
    }

    private void sendUpEvent() {
        StringMatcher matcher = getWorkspace();
        if (matcher == null) {
            return;
        }
        SeekBarModel sb = getComponent();
        matcher.matches("seekbar:" + sb.getIndex() + ":up", "" + sb.getIndex());
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            setInfoText(getUniqueName());
            // 点击拖动区域时显示事件块菜单
            View dragView = getDragView();
            if (dragView != null) {
                dragView.setOnClickListener(v -> showEditor(v));
            }

        }
    }

    private void showEditor(View v) {
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        activity.showComponentEventBlocks(v, ComponentFactory.ComponentType.ctrlUIComponentTypeSeekBar, getComponent().getIndex());
    }


    @Override
    public void updateView() {
        SeekBarModel seekBarModel = getComponent();

        // 应用在子线程中设置的进度条长度
        if (pendingLevel >= 0) {
            // The pending level is taken as dp and scaled by the model's scaleX. The first layout
            // pass instead uses viewScale.
            applyProgress(pendingLevel, false, false);
            pendingLevel = -1;
        }

        if (htmlPending) {
            // 首次更新时设置名称
            htmlPending = false;
            // Runs of two spaces become "&nbsp; " so HTML does not collapse them. Four spaces give
            // "&nbsp; &nbsp; ".
            String html = "<html><body>" + seekBarModel.getHtmlText().replaceAll(" {2}", "&nbsp; ") + "</body></html>";
            nameView.setText(
                    Html.fromHtml(html, null, new BitfontTagHandler(host.getAppContext(), "bitfont")));
        }

        // The value is a double, so 42 shows as "42.0", while the bar gets the truncated int.
        valueView.setText(String.valueOf(seekBarModel.getNumericValue()));
        seekBar.setRange(seekBarModel.getMin(), seekBarModel.getMax());
        int progress = (int) seekBarModel.getNumericValue();
        seekBar.setProgress(progress);
        // 发送拖动事件
        sendDragEvent();
    }

    @Override
    protected View inflateView() {
        View view = super.inflateView();
        nameView = view.findViewById(R.id.textName);
        valueView = view.findViewById(R.id.textValue);
        seekBar = view.findViewById(R.id.viewCtrl);
        seekBar.setIndicatorTextDecimalFormat("0");

        // 初始化长度
        seekBar.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                applyProgress(seekBar.getWidth(), true, true);
                seekBar.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // 为滑动条设置回调
        seekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
            // Set on the UI thread in onRangeChanged and cleared by the timer thread. The lock
            // makes the timer's read-and-clear a single step.
            private volatile boolean changed = false;
            private Timer timer;
            private boolean released = false;
            private final Object lock = new Object();

            @Override
            public void onRangeChanged(RangeSeekBar view, float
                    min, float max, boolean isFromUser) {
                if (isFromUser) {
                    SeekBarModel seekBarModel = getComponent();
                    // Only the left thumb's value is used, truncated to an int and clamped by
                    // setValueInt.
                    seekBarModel.setValueInt((int) min);
                    valueView.setText(String.valueOf(seekBarModel.getNumericValue()));
                    synchronized (lock) {
                        changed = true;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {
                sendDownEvent();
                released = false;
                // A timer left from an earlier touch is cancelled, so only one timer ticks at a
                // time.
                if (timer != null) {
                    timer.cancel();
                }
                // 在按下时启动不间断的回调drag
                timer = new Timer();
                // The first tick comes after 100 ms and then every 100 ms, so rapid changes are
                // batched into at most one drag event per tick.
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        boolean isChanged;
                        synchronized (lock) {
                            isChanged = changed;
                            if (isChanged) {
                                changed = false;
                            }
                        }
                        if (isChanged) {
                            sendDragEvent();
                        }
                        // 如果松开了就退出循环
                        if (released) {
                            timer.cancel();
                        }
                    }
                }, 100, 100);

            }

            @Override
            public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                // 在松开时即停止
                released = true;
                // The up event is sent at once, so it can arrive before the final batched drag
                // event.
                sendUpEvent();
            }
        });
        return view;
    }

    /**
     * 可在子线程中调用此方法设置进度条长度
     *
     * @param level 进度条长度
     */
    @Override
    public void setPendingLevel(int level) {
        // Only stores the value; nothing is resized until updateView next runs.
        this.pendingLevel = level;
    }

    private void applyProgress(int level, boolean isPixel, boolean showIndicator) {

        if (isPixel) {
            level = AppUtils2.pxToDp(getContext(), level);
        }
        // Lengths under 50 dp are raised to 50, so a pending level of 20 gives a 50 dp bar.
        if (level < 50) {
            level = 50;
        }

        int lengthDp = level;
        int lengthPx = AppUtils2.dpToPx(getContext(), lengthDp);

        SeekBarModel seekBarModel = getComponent();
        if (showIndicator) {
            // Only the width is given here. The first layout pass scales by viewScale, and pending
            // levels scale by scaleX.
            ViewSizeUtils.setSizeScaled(seekBar, lengthPx, -1, seekBarModel.getViewScale(), 1);
        }
        else {
            ViewSizeUtils.setSizeScaled(seekBar, lengthPx, -1, seekBarModel.getScaleX(), 1);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.blockly_item_seekbar;
    }


}
