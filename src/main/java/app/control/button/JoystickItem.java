/*
 * Shows a joystick with a title and direction arrows, writes the stick position into JoystickModel
 * and reports events to the workspace as "joystick:<index>:down", ":drag" or ":up". onEnd sends
 * the down event and starts a daemon thread that, every 100 ms, sends one drag event if onScroll
 * has flagged a change since the last tick. onStart stops that thread and sends either an up event
 * or a zero-position drag event. pendingMove is the flag shared between the gesture callbacks and
 * that thread, guarded by the listener's lock. setConstraint and setPendingLevel only queue
 * changes, which updateView applies.
 */
package app.control.button;

import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import com.daltavex.bitblockly.StringMatcher;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.ui.joystick.Joystick;
import com.daltavex.bitmaker.R;

import app.ui.BitfontTagHandler;

import app.util.AppUtils2;
import app.util.ViewSizeUtils;

import gesture.GestureListener;

public class JoystickItem extends ComponentView<JoystickModel> implements PendingLevelListener {
    private final CameraController host;
    private View arrowUp;
    private View arrowDown;
    private View arrowLeft;
    private View arrowRight;
    private int pendingIndex = -1;

    private Joystick joystick;
    private TextView nameText;
    private boolean firstUpdate = true;
    /**
     * True while a position change from onScroll has not yet been sent as a drag event; the repeat
     * thread clears it when it sends one.
     */
    private volatile Boolean pendingMove = false;
    /**
     * Replaced on each onEnd; onStart and setVisible interrupt it.
     */
    private Thread repeatThread = null;
    /**
     * Set when host.colorIndices contains this joystick's index; then onStart sends only an up
     * event instead of zeroing the model and sending a drag event.
     */
    private boolean hasPreset = false;
    /**
     * Starts true so the first updateView applies the initial NONE constraint and the arrow
     * visibility.
     */
    private boolean constraintDirty = true;
    private Joystick.MotionConstraint motionConstraint = Joystick.MotionConstraint.NONE;

    public JoystickItem(CameraController host, JoystickModel component) {
        super(host.getAppContext(), component);
        this.host = host;

        // 松手时是否只发送松开事件
        if (host.colorIndices.contains(component.getIndex())) {
            hasPreset = true;
        }
    }

    private void sendDownEvent() {
        StringMatcher workspace = getWorkspace();
        if (workspace == null) return;

        JoystickModel component = getComponent();
        // For index 3 this sends "joystick:3:down" with "3" as the second argument; with no
        // workspace it does nothing.
        String eventId = "joystick:" + component.getIndex() + ":" + "down";
        String selectedId = "" + component.getIndex();
        workspace.matches(eventId, selectedId);
    }

    private void sendDragEvent() {
        StringMatcher workspace = getWorkspace();
        if (workspace == null) return;

        JoystickModel component = getComponent();
        String eventId = "joystick:" + component.getIndex() + ":" + "drag";
        String selectedId = "" + component.getIndex();
        workspace.matches(eventId, selectedId);
    }

    private void sendUpEvent() {
        StringMatcher workspace = getWorkspace();
        if (workspace == null) return;

        JoystickModel component = getComponent();
        String eventId = "joystick:" + component.getIndex() + ":" + "up";
        String selectedId = "" + component.getIndex();
        workspace.matches(eventId, selectedId);
    }

    private void openMenu(View view) {
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) return;

        activity.showComponentEventBlocks(view, ComponentFactory.ComponentType.ctrlUIComponentTypeJoystick, getComponent().getIndex());
    }

    /**
     * Sizes the joystick as a square of at least 84 dp, so a 60 dp request becomes 84 dp. The same
     * scale is passed for both axes.
     */
    private void resizeJoystick(int targetSize, boolean px, boolean fromPreference) {
        // 最小需要保存的尺寸(dp)
        final int MIN_JOY_SIZE = 84;

        int dp;
        if (px) {
            dp = AppUtils2.pxToDp(getContext(), targetSize);
        } else {
            dp = targetSize;
        }
        if (dp < MIN_JOY_SIZE) {
            dp = MIN_JOY_SIZE;
        }
        int targetPx = AppUtils2.dpToPx(getContext(), dp);

        // 调整到用户设置的尺寸
        JoystickModel component = getComponent();
        float scale;
        if (fromPreference) {
            scale = component.getViewScale();
        } else {
            scale = component.getScaleX();
        }
        ViewSizeUtils.setSizeScaled(joystick, targetPx, targetPx, scale, scale);
    }

    public void setConstraint(Joystick.MotionConstraint newConstraint) {
        motionConstraint = newConstraint;
        constraintDirty = true;
        // The arrows and the joystick's constraint change only on the next updateView; here the
        // item is just marked dirty and highlighted.
        setHighlighted(true);
    }

    @Override
    public void setPendingLevel(int newLevel) {
        pendingIndex = newLevel;
    }

    @Override
    protected View inflateView() {
        View view = super.inflateView();

        nameText = view.findViewById(R.id.textName);
        joystick = view.findViewById(R.id.viewCtrl);
        arrowDown = view.findViewById(R.id.imageViewDown);
        arrowLeft = view.findViewById(R.id.imageViewLeft);
        arrowUp = view.findViewById(R.id.imageViewUp);
        arrowRight = view.findViewById(R.id.imageViewRight);

        // 调整摇杆尺寸为当前页面设置的尺寸
        ViewTreeObserver vto = joystick.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeJoystick(joystick.getWidth(), true, true);
                // 只执行一次!!
                joystick.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        joystick.setJoystickListener(new GestureListener() {
            // Set by onEnd so that the first onScroll afterwards sends a drag event at once
            // instead of waiting for the thread's next tick.
            private boolean pendingStart = false;
            private final Object lock = new Object();

            private void repeatLoop() {
                // Ends when the thread's interrupt flag is seen or when sleep is interrupted.
                // However many scrolls happen within one 100 ms tick, at most one drag event is
                // sent per tick.
                while (!Thread.interrupted()) {
                    boolean send = false;
                    // 取数据
                    synchronized (lock) {
                        if (JoystickItem.this.pendingMove) {
                            JoystickItem.this.pendingMove = false;
                            send = true;
                        }
                    }
                    // The interrupt flag is checked again after the flag is taken, so an interrupt
                    // arriving in between skips that send.
                    if (send && !Thread.interrupted()) {
                        sendDragEvent();
                    }

                    // 延时
                    try {
                        Thread.sleep(100); // 100ms
                    } catch (InterruptedException e) {
                        break;
                    }
                }
            }

            private final Runnable repeatTask = this::repeatLoop;

            @Override
            public void onScroll(float xValue, float yValue) {
                JoystickModel component = getComponent();

                // The model is written only for axes whose value changed; valueChanged records
                // whether either one did.
                boolean valueChanged = false;
                float oldX = component.getXValue();
                if (xValue != oldX) {
                    component.setXValue(xValue);
                    valueChanged = true;
                }
                float oldY = component.getYValue();
                if (yValue != oldY) {
                    component.setYValue(yValue);
                    valueChanged = true;
                }

                if (pendingStart) {
                    pendingStart = false;
                    synchronized (lock) {
                        JoystickItem.this.pendingMove = false;
                    }
                    sendDragEvent();
                } else {
                    synchronized (lock) {
                        // ORing keeps an earlier unsent change flagged until the thread takes it,
                        // even when this scroll changed nothing.
                        JoystickItem.this.pendingMove = JoystickItem.this.pendingMove || valueChanged;
                    }
                }
            }

            @Override
            public void onStart() {
                synchronized (lock) {
                    JoystickItem.this.pendingMove = false;
                }

                // The try around interrupt also swallows the exception raised when no thread has
                // been started yet.
                try {
                    repeatThread.interrupt();
                } catch (Exception ignored) {
                }

                if (hasPreset) {
                    sendUpEvent();
                } else {
                    // 需要把状态修改到松手
                    JoystickModel component = getComponent();
                    component.setXValue(0F);
                    component.setYValue(0F);
                    sendDragEvent();
                }
            }

            @Override
            public void onEnd() {
                // The down event is sent first, then any running repeat thread is stopped before a
                // new one is created, so only the newest thread stays referenced.
                sendDownEvent();

                if (repeatThread != null && repeatThread.isAlive()) {
                    repeatThread.interrupt();
                }
                repeatThread = new Thread(repeatTask);
                // Runs as a daemon thread, so it does not keep the JVM alive.
                repeatThread.setDaemon(true);
                repeatThread.setName("Joystick");
                // pendingStart is set before start so the first scroll is sent directly.
                pendingStart = true;
                repeatThread.start();
            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.joystick);
    }

    @Override
    public int getLayoutId() {
        return R.layout.blockly_item_joystick;
    }

    @Override
    public void setVisible(boolean visible) {
        // When shown, the info text is set and a click on the drag handle opens this joystick's
        // event blocks. In both cases the repeat thread is interrupted.
        super.setVisible(visible);
        if (visible) {
            setInfoText(getUniqueName());

            View dragView = getDragView();
            if (dragView != null) {
                dragView.setOnClickListener(this::openMenu);
            }
        }

        try {
            repeatThread.interrupt();
        } catch (Exception ignored) {
        }
    }

    @Override
    public void updateView() {
        JoystickModel myComponent = getComponent();
        TextModel myBaseComponent = myComponent;

        // 尺寸为可选项
        if (pendingIndex >= 0) {
            // A queued size is in dp and uses getScaleX() instead of the view-scale preference.
            resizeJoystick(pendingIndex, false, false);
            pendingIndex = -1;
        }

        // 标题变更延迟到初始显示时刷新一致性
        String htmlString = myBaseComponent.getHtmlText();
        if (firstUpdate) {
            firstUpdate = false;
            BitfontTagHandler.applyBitfont(nameText, htmlString);
        }

        // 空格用 &nbsp; 代替
        String newText = "<html><body>" + htmlString.replaceAll(" {2}", "&nbsp; ") + "</body></html>";
        // Each pair of spaces becomes "&nbsp; " so that Html.fromHtml keeps the run. For example,
        // four spaces give "&nbsp; &nbsp; ".
        nameText.setText(Html.fromHtml(newText, null, new BitfontTagHandler(host.getAppContext(), "bitfont")));

        if (constraintDirty) {
            joystick.setMotionConstraint(motionConstraint);
            // HORIZONTAL hides the up and down arrows, VERTICAL hides left and right, and NONE or
            // any other value shows all four. INVISIBLE keeps their space in the layout.
            switch (motionConstraint) {
                case HORIZONTAL:
                    arrowUp.setVisibility(View.INVISIBLE);
                    arrowDown.setVisibility(View.INVISIBLE);
                    arrowLeft.setVisibility(View.VISIBLE);
                    arrowRight.setVisibility(View.VISIBLE);
                    break;
                case VERTICAL:
                    arrowUp.setVisibility(View.VISIBLE);
                    arrowDown.setVisibility(View.VISIBLE);
                    arrowLeft.setVisibility(View.INVISIBLE);
                    arrowRight.setVisibility(View.INVISIBLE);
                    break;
                case NONE:
                default:
                    arrowUp.setVisibility(View.VISIBLE);
                    arrowDown.setVisibility(View.VISIBLE);
                    arrowLeft.setVisibility(View.VISIBLE);
                    arrowRight.setVisibility(View.VISIBLE);
                    break;
            }
        }
    }
}
