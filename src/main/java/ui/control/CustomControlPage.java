/*
 * Hosts a page of user-defined controls that a running block program creates at runtime:
 * joysticks, meters, seek bars, switches, text views, charts and buttons with image, dot-matrix
 * and LED variants. Every add method first looks for a component of the same type and index and
 * returns it if found. Otherwise it builds a model, has the host's message store create the view,
 * and hands it to addComponentView, which scales it, positions it on contentLayout and records it
 * in the components list. A daemon timer polls that list every 10 ms, posting a UI-thread redraw
 * of highlighted components and periodically requesting a remote photo; the page also offers a
 * draggable crosshair that reports coordinates in dp.
 */
package ui.control;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipDescription;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.Size;
import android.view.DragEvent;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.hjq.toast.ToastUtils;

import java.util.ArrayList;

import app.control.button.ButtonModel;
import app.control.button.ChartModel;
import app.control.button.ComponentFactory.ComponentType;
import app.control.button.ComponentModel;
import app.control.button.ComponentView;
import app.control.button.CameraController;
import app.control.button.JoystickModel;
import app.control.button.MeterModel;
import app.control.button.SeekBarModel;
import app.control.button.SwitchModel;
import app.control.button.TextModel;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.ViewSizeUtils;

public class CustomControlPage extends BasePage {

    private ViewGroup readOnlyLayout;
    private TextView coordinateText;
    private ImageView restartImage;
    private ViewGroup contentLayout;
    private ImageView coordinateImage;

    /**
     * Null means no timer is running; startUpdateTimer creates one only in that state, and
     * stopUpdateTimer resets it to null so the timer can be started again.
     */
    private java.util.Timer updateTimer = null;

    /**
     * Canvas size in dp, cached by getCanvasSize once its width exceeds 1. addComponentView and
     * addButton read it directly, so it must already be filled in before components are added.
     */
    private Size canvasSize = null;
    /**
     * Number of 10 ms timer ticks to wait between remote-capture checks; because the check is
     * tick++ >= refreshInterval, the default of 4 fires on every fifth tick, that is every 50 ms.
     */
    private int refreshInterval = 4;

    /**
     * Components in the order they were added; touched on the UI thread and read by the timer
     * thread, which copies it to an array before iterating.
     */
    private final ArrayList<ComponentView<?>> components = new ArrayList<>();

    public CustomControlPage(CameraController host, ControlPanel panel) {
        super(host, R.layout.bitblock_ctrlpage_custom, panel);
        // The timer starts here, so the page begins polling for highlighted components as soon as
        // it is constructed.
        startUpdateTimer();
    }


    /**
     * Drag shadow drawn as a large crosshair centred on the finger, so the user can see the exact
     * point whose coordinates are shown.
     */
    private static class DotShadowBuilder extends View.DragShadowBuilder {

        private final Paint paint = new Paint();
        private int width, height;

        DotShadowBuilder(View shadowView) {
            super(shadowView);
            paint.setStrokeWidth(2);
        }

        @Override
        public void onDrawShadow(Canvas canvas) {
            // The grey lines are offset by 2 px and drawn before the white ones, so they show up
            // as a drop shadow that keeps the cross visible on a light background.
            paint.setColor(0xff999999);
            canvas.drawLine(0, height / 2f + 2, width, height / 2f + 2, paint);
            canvas.drawLine(width / 2f + 2, 0, width / 2f + 2, height, paint);

            paint.setColor(Color.WHITE);
            canvas.drawLine(0, height / 2f, width, height / 2f, paint);
            canvas.drawLine(width / 2f, 0, width / 2f, height, paint);
        }

        @Override
        public void onProvideShadowMetrics(Point size, Point touch) {
            // The shadow is 16 times the size of the dragged view, so the cross lines reach far
            // across the page; for a 24×24 px view this gives a 384×384 px shadow.
            width = getView().getWidth() * 16;
            height = getView().getHeight() * 16;
            size.set(width, height);
            // Placing the touch point at the centre puts the crossing of the lines directly under
            // the finger.
            touch.set(width / 2, height / 2);
        }
    }

    /**
     * Click handler for the cancel label on the read-only banner; when the host app reports mode 1
     * it only shows a toast, otherwise it asks the activity to leave read-only mode.
     */
    private void onCancelReadOnlyClicked(View v) {
        // 按钮点击事件：在只读状态下，单击取消
        if (AppConfig.getHostApp().getAppMode() == 1) {
            ToastUtils.show("控制模式不可取消只读");
        } else {
            BitBlocklyActivity bba = host.getActivity();
            if (bba != null) bba.exitReadOnlyMode();
        }
    }

    /**
     * Restarts or starts the program only when checkRunInterval lets the click through. The toast
     * text depends on whether a program was already running, but runProgram is called in both
     * cases.
     */
    private void onRestartClicked(View v) {
        final BitBlocklyActivity bba = host.getActivity();
        if (bba == null) return;
        if (bba.checkRunInterval(v)) {
            if (bba.isProgramRunning()) {
                DialogHelper.showToast(R.string.restarting);
            } else {
                DialogHelper.showToast(R.string.starting);
            }
            bba.runProgram();
        }
    }

    /**
     * Drag listener on coordinateText. It accepts a drag only if the clip carries the
     * application/bitpos MIME type set in onCoordinateTouch; returning false on
     * ACTION_DRAG_STARTED stops further events for other drags.
     */
    private boolean onCoordinateDrag(View v, DragEvent event) {
        switch (event.getAction()) {
            case DragEvent.ACTION_DRAG_STARTED:     // 开始拖动操作
                // The crosshair icon is dimmed to 0.1 while dragging and restored to 0.3 on
                // ACTION_DRAG_ENDED.
                coordinateImage.setAlpha(.1f); // 拖动开始时，改变透明度
                final ClipDescription clipDescription = event.getClipDescription(); // 获得拖动的数据描述
                return clipDescription.hasMimeType("application/bitpos");
            case DragEvent.ACTION_DRAG_ENTERED:              // 拖动已经插入当前view
                return true;
            case DragEvent.ACTION_DRAG_LOCATION:           // 在拖动view内继续移动
                // Drag coordinates are in pixels relative to the listening view; showCoordinate
                // converts them to dp before displaying them.
                showCoordinate(event.getX(), event.getY());
                return true;
            case DragEvent.ACTION_DRAG_EXITED:               // 拖动在未释放的情况下离开view
                return true;
            case DragEvent.ACTION_DROP:                      // 拖动已经释放
                return true;
            case DragEvent.ACTION_DRAG_ENDED:             // 已结束本次拖动操作
                coordinateImage.setAlpha(.3f); // 拖动结束时，恢复透明度
                // Hiding the text on ACTION_DRAG_ENDED also covers drags dropped outside the view,
                // since that event is sent whether or not a drop happened.
                coordinateText.setVisibility(View.GONE);
                return true;
            default:
                break;
        }
        return true;
    }

    /**
     * Touch handler on the crosshair icon: on ACTION_DOWN it shows the coordinate text and starts
     * a drag whose MIME type matches the one onCoordinateDrag checks. Any other action returns
     * false, leaving the event unconsumed.
     */
    private boolean onCoordinateTouch(View v, MotionEvent event) {
        // 按下图片时开始拖动操作
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            coordinateText.setVisibility(View.VISIBLE);
            ClipData data = new ClipData("pos", new String[]{"application/bitpos"}, new ClipData.Item("pos"));
            // 开始拖动
            final DotShadowBuilder shadowBuilder = new DotShadowBuilder(v);
            v.startDrag(data, shadowBuilder, null, 0);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Tapping empty page content asks the activity to hide its modify views; the listener is
     * attached in setActive(true).
     */
    private void onContentClicked(View v) {
        final BitBlocklyActivity bba = host.getActivity();
        if (bba == null) return;
        bba.hideModifyViews();
    }

    /**
     * 添加控件
     */
    public void addComponentView(ComponentView<?> component) {
        // Returns early when there is no activity or no program is running. The component is then
        // neither stored nor shown, although the add methods still return it to their caller.
        final BitBlocklyActivity bba = host.getActivity();
        if (bba == null || !bba.isProgramRunning()) return;

        final android.content.Context context = host.getActivity();
        if (context == null) return;

        // The first component switches the background from the dotted pattern to plain white.
        if (components.size() == 0) {
            contentLayout.setBackgroundColor(Color.WHITE);
        }

        components.add(component);

        //获取组件的View
        final View view = component.getView();

        //设置组件的大小
        final ComponentModel model = component.getComponent();
        // Scale factors are the canvas size in dp divided by fixed reference sizes that depend on
        // orientation. For example, a landscape canvas 1570 dp wide gives a view scale of 1570 /
        // 785 = 2.0.
        if (bba.isLandscape()) {
            //横屏设置组件的大小
            model.setViewScale(canvasSize.getWidth() / 785f);
            model.setAnchor(canvasSize.getHeight() / 345f);
        } else {
            //竖屏设置组件的大小
            model.setViewScale(canvasSize.getWidth() / 393f);
            model.setAnchor(canvasSize.getHeight() / 637f);
        }
        // The activity's scale factors are applied both to the model and to the margins below, so
        // size and position are scaled consistently.
        model.setScaleXY(bba.getScaleX(), bba.getScaleY());

        //设置组件的位置
        ViewSizeUtils.setMarginScaled(view,
                AppUtils2.dpToPx(context, model.getX()),
                AppUtils2.dpToPx(context, model.getY()),
                bba.getScaleX(),
                bba.getScaleY());

        //将View添加到屏幕上
        contentLayout.addView(view);
    }

    //创建并附加一个摇杆控件
    public ComponentView addJoystick(int id, int x, int y, String text, String blockId) {
        // If a joystick with this index already exists, a message carrying the type ordinal and
        // index is posted and the existing view is returned instead of a new one.
        final int componentType = ComponentType.ctrlUIComponentTypeJoystick.ordinal();
        final ComponentView existComponent = findComponent(componentType, id);
        if (existComponent != null) {
            host.postMessageWithArgs(20, componentType, id);
            return existComponent;
        }

        // Text starting with i# is shown as the literal label [Image] rather than the raw string.
        String textModified = text.startsWith("i#") ? "[Image]" : text;

        final JoystickModel componentModel = new JoystickModel();
        componentModel.setBlockId(blockId);
        componentModel.setText(textModified);
        componentModel.setPosition(x, y);
        componentModel.setIndex(id);

        // The host's message store builds the concrete view for the model; addComponentView then
        // sizes, positions and attaches it.
        final ComponentView componentView = host.getMessageStore().createComponent(host, componentModel);
        addComponentView(componentView);
        return componentView;
    }

    //创建并附加一个仪表控件
    public ComponentView addMeter(int id, int x, int y, String text, String blockId) {
        // Same reuse rule as addJoystick: an existing meter with this index is returned after a
        // message is posted with its type and index.
        final int componentType = ComponentType.ctrlUIComponentTypeMeter.ordinal();
        final ComponentView existComponent = findComponent(componentType, id);
        if (existComponent != null) {
            host.postMessageWithArgs(20, componentType, id);
            return existComponent;
        }

        String textModified = text.startsWith("i#") ? "[Image]" : text;

        final MeterModel componentModel = new MeterModel();
        componentModel.setBlockId(blockId);
        componentModel.setText(textModified);
        componentModel.setPosition(x, y);
        componentModel.setIndex(id);

        final ComponentView componentView = host.getMessageStore().createComponent(host, componentModel);
        addComponentView(componentView);
        return componentView;
    }

    //创建并附加横向滑动条控件
    public ComponentView addSeekBar(int id, int x, int y, String text, String blockId) {
        // An existing seek bar with the same index is reused rather than added again.
        final int componentType = ComponentType.ctrlUIComponentTypeSeekBar.ordinal();
        final ComponentView existComponent = findComponent(componentType, id);
        if (existComponent != null) {
            host.postMessageWithArgs(20, componentType, id);
            return existComponent;
        }

        String textModified = text.startsWith("i#") ? "[Image]" : text;

        final SeekBarModel componentModel = new SeekBarModel();
        componentModel.setBlockId(blockId);
        componentModel.setText(textModified);
        componentModel.setPosition(x, y);
        componentModel.setIndex(id);

        final ComponentView componentView = host.getMessageStore().createComponent(host, componentModel);
        addComponentView(componentView);
        return componentView;
    }

    //创建并附加Switch控件
    public ComponentView addSwitch(int id, int x, int y, String text, String blockId) {
        // An existing switch with the same index is reused rather than added again.
        final int componentType = ComponentType.ctrlUIComponentTypeSwitch.ordinal();
        final ComponentView existComponent = findComponent(componentType, id);
        if (existComponent != null) {
            host.postMessageWithArgs(20, componentType, id);
            return existComponent;
        }

        String textModified = text.startsWith("i#") ? "[Image]" : text;

        final SwitchModel componentModel = new SwitchModel();
        componentModel.setBlockId(blockId);
        componentModel.setText(textModified);
        componentModel.setPosition(x, y);
        componentModel.setIndex(id);

        final ComponentView componentView = host.getMessageStore().createComponent(host, componentModel);
        addComponentView(componentView);
        return componentView;
    }

    //创建并附加TextView控件
    public ComponentView addTextView(int id, int x, int y, String text, String blockId) {
        // An existing text view with the same index is reused rather than added again.
        final int componentType = ComponentType.ctrlUIComponentTypeTextView.ordinal();
        final ComponentView existComponent = findComponent(componentType, id);
        if (existComponent != null) {
            host.postMessageWithArgs(20, componentType, id);
            return existComponent;
        }

        String textModified = text.startsWith("i#") ? "[Image]" : text;

        final TextModel componentModel = new TextModel();
        componentModel.setBlockId(blockId);
        componentModel.setText(textModified);
        componentModel.setPosition(x, y);
        componentModel.setIndex(id);

        final ComponentView componentView = host.getMessageStore().createComponent(host, componentModel);
        addComponentView(componentView);
        return componentView;
    }

    //移除所有组件
    public void removeAllComponents() {
        // Views are removed from the layout first, then each component's onShown is called before
        // the list is emptied, so findComponent will not return any of them afterwards.
        contentLayout.removeAllViews();
        for (ComponentView<?> component : components) {
            component.onShown();
        }
        components.clear();
    }

    //查找已经存在的组件
    public ComponentView findComponent(int componentType, int index) {
        ComponentModel componentModel;
        for (ComponentView<?> cv : components) {
            componentModel = cv.getComponent();
            if (componentModel.getType().ordinal() == componentType && componentModel.getIndex() == index) {
                return cv;
            }
        }
        return null;
    }

    //返回自定义UI的大小
    public Size getCanvasSize() {
        // A cached size wider than 1 is returned as is. The 1×1 fallback, or a 0×0 size measured
        // before layout, fails this test and is computed again on the next call.
        if (canvasSize != null && canvasSize.getWidth() > 1) {
            return canvasSize;
        }

        android.content.Context context = host.getActivity();
        if (context != null) {
            // Pixel sizes are converted to dp so that the canvas size is in the same unit as
            // component positions, which addComponentView converts back with dpToPx.
            int width = AppUtils2.pxToDp(context, contentLayout.getWidth());
            int height = AppUtils2.pxToDp(context, contentLayout.getHeight());
            canvasSize = new Size(width, height);
        } else {
            canvasSize = new Size(1, 1);
        }
        return canvasSize;
    }

    public void hideReadOnlyLayout() {
        if (readOnlyLayout != null) readOnlyLayout.setVisibility(View.GONE);
    }

    /**
     * Locks the page by hiding the crosshair, switching to a dark background, making the content
     * unclickable and hiding the read-only banner.
     */
    public void lockPage() {
        coordinateImage.setVisibility(View.GONE);
        contentLayout.setBackgroundColor(AppUtils2.getColorSafe(contentLayout.getContext(), R.color.colorPrimaryBlueDark));
        contentLayout.setClickable(false);
        hideReadOnlyLayout();
    }

    /**
     * Passing true restores the dotted background, the crosshair and the content click listener.
     * Both true and false call bindStream and set the visibility of every component; the read-only
     * banner is shown again only while the bottom bar is visible.
     */
    public void setActive(boolean active) {
        if (active) {
            coordinateImage.setVisibility(View.VISIBLE);
            contentLayout.setBackgroundResource(R.drawable.dot_bg);
            contentLayout.setOnClickListener(this::onContentClicked);
        }
        host.bindStream();
        for (ComponentView<?> component : components) {
            component.setVisible(active);
        }

        BitBlocklyActivity bba = host.getActivity();
        if (bba != null && bba.isBottomBarVisible())
            showReadOnlyLayout();
    }

    public void setRefreshInterval(int refreshInterval) {
        this.refreshInterval = refreshInterval;
    }

    /**
     * 显示触摸点坐标
     */
    public void showCoordinate(float x, float y) {
        // All values are converted from px to dp so they match the units used for component
        // positions and canvas size.
        final android.content.Context context = host.getActivity();
        if (context == null) return;

        int w = AppUtils2.pxToDp(context, contentLayout.getWidth());
        int h = AppUtils2.pxToDp(context, contentLayout.getHeight());
        int x2 = AppUtils2.pxToDp(context, x);
        int y2 = AppUtils2.pxToDp(context, y);
        // The label moves to the bottom when the touch is in the top 30% and to the top when it is
        // below 60%; between those bands its gravity stays as it was. For example, with h = 600,
        // y2 = 150 is below 180, so the text is placed at the bottom.
        if (y2 < h * 0.3) {
            coordinateText.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        } else if (y2 > h * 0.6) {
            coordinateText.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        String s = "X: " + x2 + ", Y: " + y2 + "\nW:" + w + ", H:" + h;
        coordinateText.setText(s);
    }

    public void showReadOnlyLayout() {
        if (readOnlyLayout != null) readOnlyLayout.setVisibility(View.VISIBLE);
    }

    /**
     * Spinner created the first time startWaiting runs and reused afterwards; stopWaiting only
     * hides it and never removes it.
     */
    private android.widget.ProgressBar waitingView = null;
    private final Runnable stopWaiting = () -> {
        if (waitingView != null) waitingView.setVisibility(View.GONE);
    };

    /**
     * Shows a spinner over the page while a remote picture is on its way, for at most the given
     * time in tenths of a second. May be called from any thread.
     */
    public void startWaiting(int tenths) {
        // All view work is posted to contentLayout, which is why callers may be on any thread.
        contentLayout.post(() -> {
            if (waitingView == null) {
                waitingView = new android.widget.ProgressBar(contentLayout.getContext());
                android.widget.FrameLayout.LayoutParams lp = new android.widget.FrameLayout.LayoutParams(
                        ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER);
                ((ViewGroup) contentLayout.getParent()).addView(waitingView, lp);
            }
            waitingView.setVisibility(View.VISIBLE);
            // Any pending hide is cancelled before a new one is scheduled, so the latest call sets
            // the deadline; for example, tenths = 25 hides the spinner after 2500 ms.
            contentLayout.removeCallbacks(stopWaiting);
            contentLayout.postDelayed(stopWaiting, tenths * 100L);
        });
    }

    /**
     * The restart icon is shown when there are no components and hidden otherwise; each branch
     * changes visibility only when the current state differs.
     */
    public void updateRestartVisibility(boolean noComponents) {
        if (restartImage.getVisibility() != View.VISIBLE) {
            if (noComponents) {
                restartImage.setVisibility(View.VISIBLE);
            }
        } else if (!noComponents) {
            restartImage.setVisibility(View.GONE);
        }
    }

    public void startUpdateTimer() {
        if (updateTimer == null) {

            // The timer thread is a daemon, so it does not keep the process alive. The task runs
            // every 10 ms after an initial 10 ms delay.
            updateTimer = new java.util.Timer("ViewUpdateTimer", true);
            updateTimer.schedule(new java.util.TimerTask() {

                // Runs on the UI thread. It clears the highlight flag and redraws every
                // highlighted component, so several highlighted components are refreshed in a
                // single post.
                private final Runnable refreshRunnable = new Runnable() {
                    @Override
                    public void run() {
                        ComponentView<?> view;
                        final int count = components.size();
                        for (int i = 0; i < count; i++) {
                            view = components.get(i);
                            if (view != null && view.isHighlighted()) {
                                view.setHighlighted(false);
                                view.updateView();
                            }
                        }
                    }
                };

                private int tick = 0;

                @Override
                public void run() {
                    // The list is copied to an array before it is scanned on the timer thread, so
                    // the scan does not iterate the list directly.
                    final ComponentView<?>[] snapshot = components.toArray(new ComponentView<?>[0]);
                    final int count = snapshot.length;
                    ComponentView<?> view;
                    for (int i = 0; i < count; i++) {
                        view = snapshot[i];
                        if (view != null && view.isHighlighted()) {
                            //进行UI刷新
                            contentLayout.post(refreshRunnable);
                            // One post per tick is enough because refreshRunnable scans the whole
                            // list itself.
                            break;
                        }
                    }
                    // With refreshInterval = 4, tick goes 0, 1, 2, 3, 4 and resets on the fifth
                    // run, so the capture check happens every 50 ms; takeRemotePhoto is called on
                    // the timer thread.
                    if (tick++ >= refreshInterval) {
                        tick = 0;
                        if (host.isRemoteCaptureRequested()) host.takeRemotePhoto();
                    }
                }
            }, 10, 10);
        }
    }

    public void stopUpdateTimer() {
        if (updateTimer != null) {
            // After cancel, purge drops the cancelled task, and the null lets startUpdateTimer
            // create a fresh timer later.
            updateTimer.cancel();
            updateTimer.purge();
            updateTimer = null;
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void setupViews(ViewGroup viewGroup) {
        // Looks up the page's views and attaches their listeners; every later method relies on
        // these fields having been set here.
        readOnlyLayout = viewGroup.findViewById(R.id.layoutReadOnly);
        readOnlyLayout.findViewById(R.id.textViewCancelReadOnly).setOnClickListener(this::onCancelReadOnlyClicked);
        coordinateText = viewGroup.findViewById(R.id.textViewCoordinate);

        restartImage = viewGroup.findViewById(R.id.imageViewRestart);
        restartImage.setOnClickListener(this::onRestartClicked);

        contentLayout = viewGroup.findViewById(R.id.layoutContent);
        contentLayout.setBackground(AppUtils2.getDrawableSafe(contentLayout.getContext(), R.drawable.dot_bg));
        // The drag listener is on coordinateText, so drag positions are reported relative to that
        // view; the drag itself starts from the touch listener on coordinateImage.
        coordinateText.setOnDragListener(this::onCoordinateDrag);

        coordinateImage = viewGroup.findViewById(R.id.imageViewCoordinate);
        coordinateImage.setOnTouchListener(this::onCoordinateTouch);
    }

    @Override
    public void release() {
        // Components are removed before the base class releases the page.
        removeAllComponents();
        super.release();
    }

    @Override
    public void onHide() {
        super.onHide();
        // When the page is hidden, the restart icon is shown if no component was ever added or all
        // have been removed.
        updateRestartVisibility(components.size() == 0);
    }

    /**
     * Like the other add methods it reuses an existing button with the same index. The text prefix
     * also selects a layout: i# or q# for image buttons, l# for dot-matrix buttons and e# for LED
     * buttons, each of which is highlighted so the timer redraws it.
     */
    public ComponentView addButton(int id, int x, int y, String text, String blockId) {
        final int buttonType = ComponentType.ctrlUIComponentTypeButton.ordinal();
        final ComponentView existComponent = findComponent(buttonType, id);
        if (existComponent != null) {
            host.postMessageWithArgs(20, buttonType, id);
            return existComponent;
        }

        final ButtonModel componentModel = new ButtonModel();
        componentModel.setBlockId(blockId);
        componentModel.setPosition(x, y);
        componentModel.setIndex(id);

        String[] args;
        String fileName;
        boolean highlighted = false;
        if (text.startsWith("i#") || text.startsWith("q#")) {
            // With a limit of 4, the file name in the last part may itself contain '#'; any other
            // number of parts skips sizing but still inflates the cached view.
            args = text.split("#", 4);
            if (args.length == 4) {
                try {
                    int w = (int) Float.parseFloat(args[1]);
                    int h = (int) Float.parseFloat(args[2]);
                    fileName = args[3];
                    // When both numbers are non-negative they are used as given. Otherwise, local
                    // image files have their size read from disk, while video files, .bitlnk and
                    // .html files, and http or https URLs are skipped.
                    if (w >= 0 && h >= 0) {
                        componentModel.setWidth(w);
                        componentModel.setHeight(h);
                    } else {
                        if (!AppConfig.isVideoFile(fileName) &&         //视频文件不需计算
                                !fileName.endsWith(".bitlnk") &&        //快捷方式不需计算
                                !fileName.endsWith(".html") &&        //快捷方式不需计算
                                !fileName.startsWith("http:") &&        //在线URL默认不需计算
                                !fileName.startsWith("https:")        //在线URL默认不需计算
                        ) {
                            if (!AppConfig.isViewableFile(fileName)) {
                                fileName += ".png";
                            }
                            // The file name is resolved under a directory named after the device
                            // model, and .png is appended first when the name is not a viewable
                            // file type.
                            fileName = BitBlocklyActivity.getDeviceModel() + "/" + fileName;
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            // inJustDecodeBounds reads only the image dimensions into outWidth and
                            // outHeight without allocating the bitmap.
                            options.inJustDecodeBounds = true;
                            BitmapFactory.decodeFile(fileName, options);
                            if (options.outWidth > 0 && options.outHeight > 0) {
                                // A missing dimension is derived from the aspect ratio. For
                                // example, a 200×100 image with h = 50 and w = -1 gives w = 200 *
                                // 50 / 100 = 100; when both are negative the natural size is used.
                                if (h >= 0) {
                                    w = (options.outWidth * h) / options.outHeight;
                                } else if (w >= 0) {
                                    h = (options.outHeight * w) / options.outWidth;
                                } else {
                                    w = options.outWidth;
                                    h = options.outHeight;
                                }
                                componentModel.setWidth(w);
                                componentModel.setHeight(h);
                            }
                        }
                    }
                    // Bounds are set from whatever w and h hold at this point. A parse failure
                    // throws before this line and leaves the bounds unset, and the failure is only
                    // printed.
                    componentModel.setBounds(new android.graphics.Rect(x, y, x + w, y + h), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            View cachedViewSource = View.inflate(host.getActivity(), R.layout.blockly_item_image_button, null);
            componentModel.setCachedView(cachedViewSource);
            highlighted = true;
        } else if (text.startsWith("l#")) {
            //点阵屏
            args = text.split("#", 4);
            if (args.length == 4) {
                try {
                    int w = (int) Float.parseFloat(args[1]);
                    int h = (int) Float.parseFloat(args[2]);
                    // Dot-matrix buttons default to 100×50 when either number is zero or negative.
                    if (w <= 0) w = 100;
                    if (h <= 0) h = 50;
                    componentModel.setWidth(w);
                    componentModel.setHeight(h);
                    componentModel.setBounds(new android.graphics.Rect(x, y, x + w, y + h), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            View cachedViewSource = View.inflate(host.getActivity(), R.layout.blockly_item_button_dot, null);
            componentModel.setCachedView(cachedViewSource);
            highlighted = true;
        } else if (text.startsWith("e#")) {
            //LED
            args = text.split("#", 4);
            if (args.length == 4) {
                try {
                    int w = (int) Float.parseFloat(args[1]);
                    // LED buttons are square and use only the first number, defaulting to 50 when
                    // it is zero or negative.
                    if (w <= 0) w = 50;
                    componentModel.setWidth(w);
                    componentModel.setHeight(w);
                    componentModel.setBounds(new android.graphics.Rect(x, y, x + w, y + w), true);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            View cachedViewSource = View.inflate(host.getActivity(), R.layout.blockly_item_button_led, null);
            componentModel.setCachedView(cachedViewSource);
            highlighted = true;
        }

        // Buttons keep the full raw text, including the prefix and file name, unlike the other
        // controls, which replace i# text with [Image].
        componentModel.setText(text);

        ComponentView componentView = host.getMessageStore().createComponent(host, componentModel);
        //将组件添加到页面
        addComponentView(componentView);
        // setSize gets the cached canvas size, so getCanvasSize must have run earlier for this
        // value to be non-null.
        componentView.setSize(canvasSize);
        if (highlighted) {
            // Highlighting marks the button for the update timer, whose next tick redraws it on
            // the UI thread and clears the flag.
            componentView.setHighlighted(true);
        }

        return componentView;
    }

    //创建并附加图表控件
    public ComponentView addChart(int id, int x, int y, String text, String blockId) {
        // An existing chart with the same index is reused after a message is posted with its type
        // ordinal and index.
        final int buttonType = ComponentType.ctrlUIComponentTypeChart.ordinal();
        final ComponentView existComponent = findComponent(buttonType, id);
        if (existComponent != null) {
            host.postMessageWithArgs(20, buttonType, id);
            return existComponent;
        }

        String textModified = text.startsWith("i#") ? "[Image]" : text;

        final ChartModel componentModel = new ChartModel();
        componentModel.setBlockId(blockId);
        componentModel.setText(textModified);
        componentModel.setPosition(x, y);
        componentModel.setIndex(id);

        final ComponentView componentView = host.getMessageStore().createComponent(host, componentModel);
        addComponentView(componentView);
        return componentView;
    }
}
