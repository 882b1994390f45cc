/*
 * Base for the control pages. It inflates the layout at construction, and its first getView call
 * binds the subclass buttons, then the shared speaker, camera, motor-swap and gravity controls. As
 * an orientation listener it maps each device pose to a drive angle and speed, and poseState stops
 * a held pose from resending speeds. The gravity switch registers the page as the active panel and
 * holds a wake lock while on. Popup menus assign a sensor index to a motor, servo or speaker slot
 * in the car configuration; the delayed variants select a page first, then post the menu to the
 * main thread.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.annotation.SuppressLint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.ArrayList;
import java.util.Locale;

import me.kareluo.ui.PopupMenuView;
import menu.PopupMenuItem;
import com.daltavex.bitblockly.AppSettings;
import app.util.DialogHelper;
import app.util.OrientationDetector;
import app.util.WakeLockHolder;

/**
 * 控制面板的基类
 */
public abstract class SensorControlPanel implements OrientationDetector.OrientationListener {
    /**
     * Host UI. It supplies the Activity for inflation, dialogs, mode switches, the active-panel
     * setting and the wake lock.
     */
    protected UIOperation activity;
    /**
     * Receives every motor, servo and speaker command, and owns the car configuration that the
     * menus edit.
     */
    protected ControlPanel deviceController;

    // 控制面板的根视图
    private final View rootView;

    // 是否已完成初始化
    private boolean initialized = false;

    //切换马达
    protected ViewGroup swapMotorLayout;

    //摄像头向上指
    protected View cameraUpView;

    //扬声器
    protected View speakerView;

    // 重力感应按钮
    private SwitchButton gravitySwitch = null;
    // 重力感应是否开启
    private boolean gravityEnabled = false;
    /**
     * Speed A drives the straight forward and backward poses and the up/down buttons. Speed C
     * drives the angled poses and the left/right buttons.
     */
    private int defaultSpeedA;
    private int defaultSpeedC;
    /**
     * Offset that adjustSpeed adds to the right side on straight moves.
     */
    private int defaultSpeed;

    //当前电机控制状态

    private int poseState = -1;
    /**
     * Coordinate readouts. They are null until getView, and stay null if the layout lacks them, so
     * every use checks for null.
     */
    private TextView labelX;
    private TextView labelY;
    private TextView labelZ;

    /**
     * The layout is inflated with no parent, and its listeners stay unbound until getView. Speeds
     * are read from settings only here and in loadDefaultSpeeds.
     */
    public SensorControlPanel(UIOperation activity, int layoutResID, ControlPanel deviceController) {
        this.activity = activity;
        this.deviceController = deviceController;
        this.rootView = activity.getActivity().getLayoutInflater().inflate(layoutResID, null);
        loadDefaultSpeeds();
    }

    private void onSpeakerButtonClick(View view) {
        deviceController.ringSpeaker();
    }

    private void onCameraUpClick(View view) {
        deviceController.servoDown();
    }

    private void onCameraDownClick(View view) {
        deviceController.servoUp();
    }

    /**
     * index is the menu position. 0 swaps the left and right motor numbers through a temporary and
     * refreshes the labels; 1 flips the servo inversion flag. Any other index changes nothing but
     * still reports the click as handled.
     */
    private boolean onSwapMenuSelected(int index, PopupMenuItem item) {
        switch (index) {
            case 0:
                int tmp1 = deviceController.getCarConfig().getLeftMotorNo();
                int tmp2 = deviceController.getCarConfig().getRightMotorNo();
                deviceController.getCarConfig().setLeftMotorNo(tmp2);
                deviceController.getCarConfig().setRightMotorNo(tmp1);
                updateLabels();
                DialogHelper.showToastTextWithDuration("已交换左右马达", 1);
                break;
            case 1:
                deviceController.getCarConfig().setServoInvert(!deviceController.getCarConfig().isServoInvert());
                DialogHelper.showToastTextWithDuration("已交换舵机方向", 1);
                break;
        }
        return true;
    }

    private void showSwapMenu(View v) {
        PopupMenuView menu = new PopupMenuView(activity.getContext());
        ArrayList<PopupMenuItem> items = new ArrayList<>();
        // Item order must match the indices handled in onSwapMenuSelected.
        items.add(new PopupMenuItem("交换左右马达"));
        items.add(new PopupMenuItem("交换舵机方向"));
        menu.setMenuItems(items);
        menu.setOnMenuClickListener(this::onSwapMenuSelected);
        menu.show(v);
    }

    private void onGravitySwitchChanged(CompoundButton buttonView, boolean isChecked) {
        setGravityEnabled(isChecked, true);
    }

    /**
     * role is the clicked position; 0 is the header item and returns false, after selectSensor has
     * already run. A motor role first switches the car control mode to 0 if needed, with a warning
     * when the controller reports motors ready. Afterwards at most one toast asks for a side still
     * below 0, left checked first. For example, setting the left motor to 2 while the right is -1
     * prompts for the right motor.
     */
    private boolean onMotorPairMenuSelected(int currentIndex, int index, int role, PopupMenuItem item) {
        AppSettings appSettings = AppSettings.getInstance();
        // 马达使用模式 0，舵机使用模式 1
        int currentMode = appSettings.getCarCtrlMode();
        //保存设定
        deviceController.selectSensor(currentIndex);

        //角色：1=左马达，2=右马达
        switch (role) {
            case 1://左马达
                if (currentMode != 0) {
                    appSettings.switchMode(activity.getActivity(), 0);
                    if (deviceController.isMotorReady()) {
                        DialogHelper.showTextMessage(activity.getActivity(), "马达和舵机不可同时使用，否则达不到预期的效果！");
                    }
                }
                deviceController.setLeftMotorNo(index);
                break;
            case 2://右马达
                if (currentMode != 0) {
                    appSettings.switchMode(activity.getActivity(), 0);
                    if (deviceController.isMotorReady()) {
                        DialogHelper.showTextMessage(activity.getActivity(), "马达和舵机不可同时使用，否则达不到预期的效果！");
                    }
                }
                deviceController.setRightMotorNo(index);
                break;
            default:
                return false;
        }

        if (deviceController.getCarConfig().getLeftMotorNo() < 0) {
            DialogHelper.showToastTextWithDuration("请设定好左马达", 3);
        } else if (deviceController.getCarConfig().getRightMotorNo() < 0) {
            DialogHelper.showToastTextWithDuration("请设定好右马达", 3);
        }
        return true;
    }

    /**
     * -1 means unset; a set index shows as a letter counted from 'a', so 2 appears as 'c'. Items
     * are header, left, right, matching roles 0, 1 and 2 in onMotorPairMenuSelected.
     */
    private void showMotorPairMenu(int index, int currentIndex) {
        int left = deviceController.getCarConfig().getLeftMotorNo();
        int right = deviceController.getCarConfig().getRightMotorNo();
        String text_left = "左马达\u0020(当前未设置)";
        if (left != -1) {
            text_left = "左马达\u0020" + "(已设序号: " + (char) ('a' + left) + " )";
        }
        String text_right = "右马达\u0020(当前未设置)";
        if (right != -1) {
            text_right = "右马达\u0020" + "(已设序号: " + (char) ('a' + right) + " )";
        }

        PopupMenuView menu = new PopupMenuView(activity.getContext());
        menu.setOrientation(1);

        ArrayList<PopupMenuItem> items = new ArrayList<>();
        items.add(new PopupMenuItem(">> 设序号\u0020" + (char) ('a' + index) + "\u0020为\u0020<<"));
        items.add(new PopupMenuItem(text_left));
        items.add(new PopupMenuItem(text_right));

        menu.setMenuItems(items);
        menu.setOnMenuClickListener((pos, item) -> onMotorPairMenuSelected(currentIndex, index, pos, item));

        // Anchors to this page's swap layout, or to the button page's when this layout has none.
        if (swapMotorLayout != null)
            menu.show(swapMotorLayout);
        else
            menu.show(deviceController.getButtonPage().getSwapMotorLayout());
    }

    /**
     * Only role 1, the item below the header, assigns the servo; the header returns false.
     */
    private boolean onServoMenuSelected(int currentIndex, int index, int role, PopupMenuItem item) {
        //保存设定
        deviceController.selectSensor(currentIndex);
        //角色：1=舵机
        switch (role) {
            case 1://舵机
                deviceController.setServoNo(index);
                return true;
            default:
                return false;
        }

    }

    private void showServoMenu(int index, int currentIndex) {
        int servo = deviceController.getCarConfig().getServoNo();
        String text_servo = "舵机（当前未设置）";
        if (servo != -1) {
            text_servo = "舵机\u0020(已设序号: " + (char) ('a' + servo) + " )";
        }

        PopupMenuView menu = new PopupMenuView(activity.getContext());
        menu.setOrientation(1);

        ArrayList<PopupMenuItem> items = new ArrayList<>();
        items.add(new PopupMenuItem(">> 设序号\u0020" + (char) ('a' + index) + "\u0020为\u0020<<"));
        items.add(new PopupMenuItem(text_servo));

        menu.setMenuItems(items);
        menu.setOnMenuClickListener((pos, item) -> onServoMenuSelected(currentIndex, index, pos, item));

        // Falls back to the button page's camera-up view as the menu anchor.
        if (cameraUpView != null)
            menu.show(cameraUpView);
        else
            menu.show(deviceController.getButtonPage().getCameraUpView());
    }

    /**
     * Same flow as onMotorPairMenuSelected, but switches to mode 1. It stores the chosen index in
     * the same left and right motor slots of the car configuration.
     */
    private boolean onServoPairMenuSelected(int currentIndex, int index, int role, PopupMenuItem item) {
        AppSettings appSettings = AppSettings.getInstance();
        // 马达使用模式 0，舵机使用模式 1
        int currentMode = appSettings.getCarCtrlMode();
        //保存设定
        deviceController.selectSensor(currentIndex);

        //角色：1=左舵机，2=右舵机
        switch (role) {
            case 1://左舵机
                if (currentMode != 1) {
                    appSettings.switchMode(activity.getActivity(), 1);
                    if (deviceController.isMotorReady()) {
                        DialogHelper.showTextMessage(activity.getActivity(), "马达和舵机不可同时使用，否则达不到预期的效果！");
                    }
                }
                deviceController.setLeftMotorNo(index);
                break;
            case 2://右舵机
                if (currentMode != 1) {
                    appSettings.switchMode(activity.getActivity(), 1);
                    if (deviceController.isMotorReady()) {
                        DialogHelper.showTextMessage(activity.getActivity(), "马达和舵机不可同时使用，否则达不到预期的效果！");
                    }
                }
                deviceController.setRightMotorNo(index);
                break;
            default:
                return false;
        }

        if (deviceController.getCarConfig().getLeftMotorNo() < 0) {
            DialogHelper.showToastTextWithDuration("请设定好左舵机", 3);
        } else if (deviceController.getCarConfig().getRightMotorNo() < 0) {
            DialogHelper.showToastTextWithDuration("请设定好右舵机", 3);
        }
        return true;
    }

    private void showServoPairMenu(int index, int currentIndex) {
        // Reads the motor slots, since onServoPairMenuSelected writes its picks there.
        int left = deviceController.getCarConfig().getLeftMotorNo();
        int right = deviceController.getCarConfig().getRightMotorNo();
        String text_left = "左舵机\u0020(当前未设置)";
        if (left != -1) {
            text_left = "左舵机\u0020" + "(已设序号: " + (char) ('a' + left) + " )";
        }
        String text_right = "右舵机\u0020(当前未设置)";
        if (right != -1) {
            text_right = "右舵机\u0020" + "(已设序号: " + (char) ('a' + right) + " )";
        }

        PopupMenuView menu = new PopupMenuView(activity.getContext());
        menu.setOrientation(1);

        ArrayList<PopupMenuItem> items = new ArrayList<>();
        items.add(new PopupMenuItem(">> 设序号\u0020" + (char) ('a' + index) + "\u0020为\u0020<<"));
        items.add(new PopupMenuItem(text_left));
        items.add(new PopupMenuItem(text_right));

        menu.setMenuItems(items);
        menu.setOnMenuClickListener((pos, item) -> onServoPairMenuSelected(currentIndex, index, pos, item));

        if (swapMotorLayout != null)
            menu.show(swapMotorLayout);
        else
            menu.show(deviceController.getButtonPage().getSwapMotorLayout());
    }

    /**
     * Only role 1 assigns the speaker; the header item returns false.
     */
    private boolean onSpeakerMenuSelected(int currentIndex, int index, int role, PopupMenuItem item) {
        //保存设定
        deviceController.selectSensor(currentIndex);
        //角色：1=扬声器
        switch (role) {
            case 1://扬声器
                deviceController.setSpeakerNo(index);
                return true;
            default:
                return false;
        }

    }

    private void showSpeakerMenu(int index, int currentIndex) {
        int speaker = deviceController.getCarConfig().getSpeakerNo();
        String text_speaker = "喇叭（当前未设置）";
        if (speaker != -1) {
            text_speaker = "喇叭\u0020(已设序号: " + (char) ('a' + speaker) + " )";
        }

        PopupMenuView menu = new PopupMenuView(activity.getContext());
        menu.setOrientation(1);

        ArrayList<PopupMenuItem> items = new ArrayList<>();
        items.add(new PopupMenuItem(">> 设序号\u0020" + (char) ('a' + index) + "\u0020为\u0020<<"));
        items.add(new PopupMenuItem(text_speaker));

        menu.setMenuItems(items);
        menu.setOnMenuClickListener((pos, item) -> onSpeakerMenuSelected(currentIndex, index, pos, item));

        // Falls back to the button page's speaker view as the menu anchor.
        if (speakerView != null)
            menu.show(speakerView);
        else
            menu.show(deviceController.getButtonPage().getSpeakerView());
    }

    //开启或者关闭重力感应
    private void setGravityEnabled(boolean enabled, boolean isButtonClicked) {
        // The early return keeps repeated calls from repeating the wake lock and stop steps. Only
        // a switch change passes isButtonClicked as true. That registers or clears this panel as
        // the active one and, on disable, blanks the readouts.
        if (gravityEnabled == enabled) return;
        gravityEnabled = enabled;

        if (isButtonClicked) {
            if (enabled) {
                activity.getActivity().setActiveControlPanel(this);
            } else {
                activity.getActivity().setActiveControlPanel(null);

                if (labelX != null) {
                    labelX.setText("X: -");
                }
                if (labelY != null) {
                    labelY.setText("Y: -");
                }
                if (labelZ != null) {
                    labelZ.setText("Z: -");
                }
            }
        }

        WakeLockHolder wakeLockHolder = activity.getActivity().getWakeLockHolder();
        if (enabled) {
            if (wakeLockHolder != null) {
                wakeLockHolder.acquire();
            }
        } else {
            // Disabling ends with a stop command unless the motors are already in the stop pose.
            setStopPose();
            if (wakeLockHolder != null) {
                wakeLockHolder.release();
            }
        }
    }

    //子类自行构造按钮监听器，监听按钮点击，发起控制
    protected abstract void bindControlButtons(View panelView);

    /**
     * These three return null until getView has run on this page. The menus fall back to the
     * button page's views in that case.
     */
    public View getCameraUpView() {
        return cameraUpView;
    }

    public View getSpeakerView() {
        return speakerView;
    }

    public ViewGroup getSwapMotorLayout() {
        return swapMotorLayout;
    }

    //获取面板名字
    public abstract String getPanelName();

    //调整速度，结果小于0或者传入速度小于0，均取0，否则返回加上默认速度的值
    protected int adjustSpeed(int newSpeed) {
        // For example, defaultSpeed 20 and newSpeed 400 give 420. defaultSpeed -50 and newSpeed 30
        // give -20, which is clamped to 0.
        int ret = defaultSpeed + newSpeed;

        if (ret < 0 || newSpeed < 0)
            ret = 0;

        return ret;
    }

    //获取默认速度C
    public int getDefaultSpeedC() {
        return defaultSpeedC;
    }

    //返回是否完成初始化，完成返回 true
    public boolean isInitialized() {
        return initialized;
    }

    /**
     * poseState starts at -1 and takes 0 to 6, one value per pose, so repeated sensor events do
     * not resend the same speeds. The stop pose sends speed 0 to both motors.
     */
    public void setStopPose() {
        // Bypasses driveAtAngle and sends zero straight to the controller.
        if (poseState != 4) {
            deviceController.setMotorSpeed(0, 0);
            poseState = 4;
        }
    }

    public void onRunStarted() {
        // Turns gravity control off before a run, through onRelease.
        onRelease();
    }

    //加载默认速度设置
    public void loadDefaultSpeeds() {
        // The values are cached in fields, so call this again after the settings change.
        AppSettings appSettings = AppSettings.getInstance();
        defaultSpeedA = appSettings.getDefaultSpeedA();
        defaultSpeedC = appSettings.getDefaultSpeedC();
        defaultSpeed = appSettings.getDefaultSpeed();
    }

    @Override
    public void onOrientationChanged(float x, float y, float z) {
        // Only updates the readouts; motor commands come from the tilt and pose callbacks.
        if (labelX != null) {
            labelX.setText(String.format(Locale.getDefault(), "X: %02.3f", x));
        }
        if (labelY != null) {
            labelY.setText(String.format(Locale.getDefault(), "Y: %02.3f", y));
        }
        if (labelZ != null) {
            labelZ.setText(String.format(Locale.getDefault(), "Z: %02.3f", z));
        }
    }

    //按比例计算速度：比例（0~1）乘以基准速度，基准速度未设定时取 1023
    public void moveByRatio(float direction, float ratio, int defaultSpeed) {
        // The parameter shadows the field of the same name. For example, ratio 0.5 with base 0
        // uses 1023, and Math.round(511.5) gives speed 512.
        if (defaultSpeed <= 0) {
            defaultSpeed = 0x3ff;
        }
        int speed = Math.round(ratio * defaultSpeed);
        driveAtAngle(direction, speed);
    }

    @Override
    public void onTiltBackward() {
        setStopPose();
    }

    //传入角度，方向速度，按角度差计算出实际方向速度
    public void driveAtAngle(float direction, int speed) {
        // direction is in degrees, positive for forward and negative for backward. Between 60 and
        // 120, or -120 and -60 (exclusive), it is a straight move with adjustSpeed on the right
        // side. Other bands cut one side to a fifth by integer division. For example, 30 with
        // speed 500 gives (-500, 100), and -150 gives (100, -500).
        int left = 0;
        int right = 0;
        if (direction >= 10 && direction <= 60) {
            //前进，一档差速
            left = -speed;
            right = speed / 5;
        } else if (direction > 60 && direction < 120) {
            //默认速度前进
            left = -speed;
            right = adjustSpeed(speed);
        } else if (direction >= 120 && direction <= 170) {
            //前进，二档差速
            left = -speed / 5;
            right = speed;
        } else if (direction >= -170 && direction <= -120) {
            //后退，二档差速
            left = speed / 5;
            right = -speed;
        } else if (direction > -120 && direction < -60) {
            //默认速度后退
            left = speed;
            right = -adjustSpeed(speed);
        } else if (direction >= -60 && direction <= -10) {
            //后退，一档差速
            left = speed;
            right = -speed / 5;
        } else {
            // Angles between -10 and 10, and beyond ±170, land here and get the same pair as the
            // -60 to -10 band.
            left = speed;
            right = -speed / 5;
        }
        deviceController.setMotorSpeed(left, right);
    }

    /**
     * 重力传感器前倾
     */
    @Override
    public void onTiltForward() {
        // Each pose handler sends only when entering its pose; forward uses 90 degrees at speed A.
        if (poseState != 0) {
            driveAtAngle(90f, defaultSpeedA);
            poseState = 0;
        }
    }

    //倾斜左
    @Override
    public void onTiltLeft() {
        // Left tilt maps to 30 degrees at speed C, a forward move with the right side slowed.
        if (poseState != 3) {
            driveAtAngle(30f, defaultSpeedC);
            poseState = 3;
        }
    }

    /**
     * 重力传感器倾斜右
     */
    @Override
    public void onTiltRight() {
        // Right tilt stops the motors, as the backward tilt does.
        setStopPose();
    }

    /**
     * The delay is 500 ms, or 100 ms when the controller reports the panel shown. Page 2 is
     * replaced by page 0 and any other page is reselected. The menu is posted to the main thread
     * after the delay, so it opens after that page selection.
     */
    public void showMotorPairMenuDelayed(int index, int currentIndex) {
        long delay = 500;
        if (deviceController.isPanelShown()) {
            delay = 100;
        }
        if (deviceController.getCurrentIndex() == 2) {
            deviceController.selectPage(0);
        } else {
            deviceController.selectPage(deviceController.getCurrentIndex());
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showMotorPairMenu(index, currentIndex);
        }, delay);
    }

    /**
     * Same delay and page handling as showMotorPairMenuDelayed.
     */
    public void showServoMenuDelayed(int index, int currentIndex) {
        long delay = 500;
        if (deviceController.isPanelShown()) {
            delay = 100;
        }
        if (deviceController.getCurrentIndex() == 2) {
            deviceController.selectPage(0);
        } else {
            deviceController.selectPage(deviceController.getCurrentIndex());
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showServoMenu(index, currentIndex);
        }, delay);
    }

    /**
     * Same delay and page handling as showMotorPairMenuDelayed.
     */
    public void showServoPairMenuDelayed(int index, int currentIndex) {
        long delay = 500;
        if (deviceController.isPanelShown()) {
            delay = 100;
        }
        if (deviceController.getCurrentIndex() == 2) {
            deviceController.selectPage(0);
        } else {
            deviceController.selectPage(deviceController.getCurrentIndex());
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showServoPairMenu(index, currentIndex);
        }, delay);
    }

    /**
     * Same delay and page handling as showMotorPairMenuDelayed.
     */
    public void showSpeakerMenuDelayed(int index, int currentIndex) {
        long delay = 500;
        if (deviceController.isPanelShown()) {
            delay = 100;
        }
        if (deviceController.getCurrentIndex() == 2) {
            deviceController.selectPage(0);
        } else {
            deviceController.selectPage(deviceController.getCurrentIndex());
        }
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            showSpeakerMenu(index, currentIndex);
        }, delay);
    }

    @Override
    public void onLandscapeReverse() {
        // Reverse landscape maps to -30 degrees at speed C, a backward move with the right side
        // slowed.
        if (poseState != 6) {
            driveAtAngle(-30f, defaultSpeedC);
            poseState = 6;
        }
    }

    @Override
    public void onLandscape() {
        // Landscape maps to 150 degrees at speed C, a forward move with the left side slowed.
        if (poseState != 2) {
            driveAtAngle(150f, defaultSpeedC);
            poseState = 2;
        }
    }

    //更新项目名字
    @SuppressLint("SetTextI18n")
    public void updateLabels() {
        // Each view is optional in the layout. A set index shows as a letter from 'a', and a
        // negative one as '-'.
        TextView textViewServoName = rootView.findViewById(R.id.textViewServoName);
        if (textViewServoName != null) {
            if (deviceController.getCarConfig().getServoNo() >= 0) {
                textViewServoName.setText("舵机: " + (char) ('a' + deviceController.getCarConfig().getServoNo()));
            } else {
                textViewServoName.setText("舵机: -");
            }
        }
        TextView textViewSpeakerName = rootView.findViewById(R.id.textViewSpeakerName);
        if (textViewSpeakerName != null) {
            if (deviceController.getCarConfig().getSpeakerNo() >= 0) {
                textViewSpeakerName.setText("喇叭: " + (char) ('a' + deviceController.getCarConfig().getSpeakerNo()));
            } else {
                textViewSpeakerName.setText("喇叭: -");
            }
        }

        TextView textViewMotorLName = rootView.findViewById(R.id.textViewMotorLName);
        if (textViewMotorLName != null) {
            if (deviceController.getCarConfig().getLeftMotorNo() >= 0) {
                textViewMotorLName.setText("" + (char) ('a' + deviceController.getCarConfig().getLeftMotorNo()));
            } else {
                textViewMotorLName.setText("-");
            }
        }

        TextView textViewMotorRName = rootView.findViewById(R.id.textViewMotorRName);
        if (textViewMotorRName != null) {
            if (deviceController.getCarConfig().getRightMotorNo() >= 0) {
                textViewMotorRName.setText("" + (char) ('a' + deviceController.getCarConfig().getRightMotorNo()));
            } else {
                textViewMotorRName.setText("-");
            }
        }
    }

    //释放时触发
    @Override
    public void onRelease() {
        // 关闭重力感应
        if (gravitySwitch != null)
            gravitySwitch.setChecked(false);
        // If the switch was checked, setChecked(false) fires onGravitySwitchChanged. That disables
        // gravity through the button path and clears the active panel and readouts, so this call
        // then returns at once. gravityEnabled only becomes true through that switch listener.
        setGravityEnabled(false, false);
    }

    public void onRunStopped() {
    }

    //竖屏
    @Override
    public void onPortrait() {
        // Portrait maps to -90 degrees at speed A, a straight backward move.
        if (poseState != 1) {
            driveAtAngle(-90f, defaultSpeedA);
            poseState = 1;
        }
    }

    //硬件倒置
    @Override
    public void onPortraitReverse() {
        // Reverse portrait maps to -150 degrees at speed C, a backward move with the left side
        // slowed.
        if (poseState != 5) {
            driveAtAngle(-150f, defaultSpeedC);
            poseState = 5;
        }
    }

    /**
     * 获取界面
     *
     * @return 用于实现控制界面
     */
    public final View getView() {
        // 初始化操作，仅执行一次
        if (!initialized) {
            // 绑定控制按钮，需要子类实现
            bindControlButtons(rootView);
            // 为所有通用控制按钮绑定事件
            speakerView = rootView.findViewById(R.id.imageButtonSpeaker);
            // Each shared control is optional; a layout without it simply skips that binding.
            if (speakerView != null)
                speakerView.setOnClickListener(this::onSpeakerButtonClick);
            // Kept in a field so other pages can anchor the servo menu to it through
            // getCameraUpView.
            cameraUpView = rootView.findViewById(R.id.imageButtonCameraUp);
            if (cameraUpView != null)
                cameraUpView.setOnClickListener(this::onCameraUpClick);

            // The camera-down button is bound but not kept in a field.
            View cameraDnView = rootView.findViewById(R.id.imageButtonCameraDn);
            if (cameraDnView != null)
                cameraDnView.setOnClickListener(this::onCameraDownClick);

            swapMotorLayout = rootView.findViewById(R.id.layoutSwapMotor);
            if (swapMotorLayout != null)
                swapMotorLayout.setOnClickListener(this::showSwapMenu);

            // Toggling this switch is the only path that turns gravity control on.
            gravitySwitch = rootView.findViewById(R.id.switchGravity);
            if (gravitySwitch != null)
                gravitySwitch.setOnCheckedChangeListener(this::onGravitySwitchChanged);

            //获取坐标显示控件
            labelX = rootView.findViewById(R.id.textViewX);
            labelY = rootView.findViewById(R.id.textViewY);
            labelZ = rootView.findViewById(R.id.textViewZ);
            // Set last, so later calls return the same view without binding the listeners again.
            initialized = true;
        }
        return rootView;
    }

    public int getDefaultSpeedA() {
        return defaultSpeedA;
    }
}
