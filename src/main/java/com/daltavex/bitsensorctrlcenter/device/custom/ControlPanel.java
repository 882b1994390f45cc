/*
 * Drives the car-control screen. A ViewPager holds four control pages (buttons, joystick, draw,
 * custom), and each page calls back into this object to move motors, step the servo or ring the
 * speaker on the device chosen in a persisted CarConfig. Page choice goes through
 * ControlPagerAdapter.selectPage, which stores the index in the sensor preferences so the
 * constructor can restore it. Motor commands either go out at once through setMotorSpeed or pass
 * through a lazily started background thread that ramps the speeds (requestMotorSpeed). Servo
 * limits and page speeds are read again by reloadConfig whenever a port or a setting changes.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.device2.BitFrameDecoder;
import app.ui.ViewAnimator2;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.MainActivity;
import com.daltavex.bitsensorctrlcenter.UIOperation;
import com.daltavex.bitsensorctrlcenter.preferences.PreferenceCarCtrlMotorActivity;
import com.daltavex.bitsensorctrlcenter.preferences.PreferenceCarCtrlServoActivity;
import com.daltavex.bitblockly.AppSettings;

import java.util.ArrayList;

public class ControlPanel implements SharedPreferences.OnSharedPreferenceChangeListener {
    /**
     * Supplies device data, message sending, toasts and the activity; every command to the device
     * goes out through it.
     */
    private UIOperation host;
    private TextView titleText;
    private ViewPager viewPager;
    private ControlPagerAdapter pagerAdapter;
    private CarConfig carConfig;
    private ViewGroup layoutCtrl;
    private ImageView viewRightAction;
    private ButtonControlPanel buttonPage;
    private JoystickPage movePage;
    private DrawPage drawPage;
    /**
     * Compared by identity with the current page, which gives the custom page its own title and
     * its own button behaviour.
     */
    private CustomControlPanel customPage = null;
    /**
     * Created on the first requestMotorSpeed call and reused afterwards.
     */
    private MotorControlThread motorThread = null;

    // 当前设备动态信息相关
    private int maxAngle;
    /**
     * maxAngle and minAngle are the servo limits from AppSettings, refreshed by reloadConfig;
     * increaseServo and decreaseServo clamp to them.
     */
    private int minAngle;

    /**
     * Name of the current page, set through setTitle on each page switch.
     */
    private String title;

    private void setTitle(String titleResId) {
        title = titleResId;

        refreshView();
    }

    /**
     * Called after any change to the title, the address or the ports, so every page also refreshes
     * its labels.
     */
    private void refreshView() {
        // 标题
        SensorControlPanel curPage = pagerAdapter.getCurrentPage();

        // The custom page title stays plain; other pages get the address appended, e.g. a page
        // named Buttons with address 3 shows Buttons(3), or Buttons(-1) when no device is set.
        if (curPage == customPage) {
            titleText.setText(title);
        } else {
            String titleExtraText = title + "(" + carConfig.getDeviceAddr() + ")";
            titleText.setText(titleExtraText);
        }

        ArrayList<SensorControlPanel> pages = pagerAdapter.getPages();
        for (SensorControlPanel page : pages) {
            page.updateLabels();
        }
    }

    /**
     * Adapter over a fixed list of pages that supply their own views. getCurrentPage reads
     * currentIndex, not the ViewPager item, and currentIndex changes only through selectPage.
     */
    private class ControlPagerAdapter extends PagerAdapter {
        private ArrayList<SensorControlPanel> pages = new ArrayList<>();
        private int currentIndex = 0;

        private View getPageView(int position) {
            SensorControlPanel page = pages.get(position);
            return page != null ? page.getView() : null;
        }

        private void selectPage(int index, boolean force) {
            // Skips re-selecting the shown item unless forced. The constructor forces it because
            // the ViewPager starts at item 0, so restoring a saved 0 would otherwise set no title.
            if (viewPager.getCurrentItem() == index && !force) {
                return;
            }

            // An out-of-range index, such as a stored value larger than the page count, changes
            // nothing.
            if (index >= 0 && index < viewPager.getAdapter().getCount()) {
                // The old page is notified before currentIndex moves, so the call reaches the page
                // being left.
                deactivateCurrent();

                currentIndex = index;

                viewPager.setCurrentItem(index, true);

                AppConfig.getSensorPrefsEditor().putInt("viewPagerCtrlIndex", currentIndex).apply();

                SensorControlPanel page = getCurrentPage();
                if (page != null) {
                    // The new page's name becomes the title, and setTitle also refreshes all
                    // labels through refreshView.
                    setTitle(page.getPanelName());
                    page.onRunStopped();
                }
            }
        }

        /**
         * Calls onRunStarted on the current page; used on a page switch and at the end of
         * showPanel's animation.
         */
        private void deactivateCurrent() {
            SensorControlPanel curPage = getCurrentPage();

            if (curPage != null) {
                curPage.onRunStarted();
            }
        }

        void addPage(SensorControlPanel sensorControlPanel) {
            // Null pages are dropped, so page positions follow the order of the successful adds.
            if (sensorControlPanel != null) {
                pages.add(sensorControlPanel);
            }
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // The identity check works because instantiateItem returns the page's view itself as
            // the key.
            return view == o;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; nothing is destroyed here, so a later instantiateItem adds
            // whatever getView returns again.
            container.removeView(getPageView(position));
        }

        ArrayList<SensorControlPanel> getPages() {
            return pages;
        }

        SensorControlPanel getCurrentPage() {
            return pages.get(currentIndex);
        }

        @Override
        public int getCount() {
            return pages.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View view = getPageView(position);

            container.addView(view);
            return view;
        }

        /**
         * Menu ids map to the page order set in the constructor (button 0, move 1, draw 2, custom
         * 3); unknown ids are ignored.
         */
        void selectPageByMenuId(int menuId) {
            switch (menuId) {
                case R.id.menu_item_button_ctrl: {
                    selectPage(0, false);
                }
                break;
                case R.id.menu_item_move_ctrl: {
                    selectPage(1, false);
                }
                break;
                case R.id.menu_item_draw_ctrl: {
                    selectPage(2, false);
                }
                break;
                case R.id.menu_item_custom_ctrl: {
                    selectPage(3, false);
                }
                break;
                default:
                    break;
            }
        }
    }

    @SuppressLint("ClickableViewAccessibility")
    public ControlPanel(MainActivity activity) {
        host = activity.getDeviceManager();

        // true makes the car settings load from and save to the preferences.
        carConfig = new CarConfig(true);

        pagerAdapter = new ControlPagerAdapter();

        layoutCtrl = (ViewGroup) activity.findViewById(R.id.layoutCtrl);
        // The control layout starts hidden.
        layoutCtrl.setVisibility(View.GONE);

        viewRightAction = (ImageView) activity.findViewById(R.id.viewRightAction);
        viewRightAction.setOnClickListener((v) -> onRightActionClick(v));

        activity.findViewById(R.id.imageViewConfig).setOnClickListener(v -> onConfigClick(v));

        buttonPage = new ButtonControlPanel(host, this);
        movePage = new JoystickPage(host, this);
        drawPage = new DrawPage(host, this);
        customPage = new CustomControlPanel(host, this);
        // The add order fixes the page indices used by selectPageByMenuId and by the stored
        // viewPagerCtrlIndex.
        pagerAdapter.addPage(buttonPage);
        pagerAdapter.addPage(movePage);
        pagerAdapter.addPage(drawPage);
        pagerAdapter.addPage(customPage);

        titleText = (TextView) activity.findViewById(R.id.textViewMotorTitle);

        viewPager = (ViewPager) activity.findViewById(R.id.viewPagerCtrl);
        // All pages are added before the adapter is attached, since nothing here calls
        // notifyDataSetChanged.
        viewPager.setAdapter(pagerAdapter);

        View layoutSelCtrlDevice = activity.findViewById(R.id.layoutSelCtrlDevice);
        // The touch hook is installed only in portrait; clicks open the page menu in both
        // orientations.
        if (!host.getActivity().isLandscape()) {
            layoutSelCtrlDevice.setOnTouchListener((v,event)-> onSelectTouch(v, event));
        }
        layoutSelCtrlDevice.setOnClickListener((v) -> showSelectMenu(v));

        // Loads the servo limits and page speeds before the first page is selected.
        reloadConfig();
        // Changed car settings are read again through onSharedPreferenceChanged.
        AppSettings.getInstance().registerListener(this);

        int index = AppConfig.getSensorPrefs().getInt("viewPagerCtrlIndex", 0);

        pagerAdapter.selectPage(index, true);
    }

    /**
     * Raises the servo by 10 from its last reported value, read from the device data keyed by
     * device type, a comma and the address; a missing value counts as 0. With maxAngle 90 and a
     * reading of 85, the result 95 is clamped to 90, a toast shows the limit, and 90 is still
     * sent. Reaching the limit exactly also shows the toast. The checks run in order: device,
     * servo port, then device data.
     */
    private void increaseServo() {
        if (carConfig.getDeviceAddr() >= 0) {
            if (carConfig.getServoNo() >= 0) {
                BitFrameDecoder data = host.getDeviceData(BitSensorMessageCustom.DEVICE_TYPE + "," + carConfig.getDeviceAddr());
                if (data != null) {
                    Integer uValue = data.getIntValue(carConfig.getServoNo());
                    if (uValue == null) {
                        uValue = 0;
                    }

                    int value = uValue + 10;
                    if (value >= maxAngle) {
                        value = maxAngle;

                        host.showErrorToast(String.format(host.getContext().getString(R.string.servo_meet_max_info), value));
                    }

                    host.sendMessage(SensorMessage.getControlMessage(carConfig.getDeviceAddr(), carConfig.getServoNo(), value).setShootSound(true));
                } else {
                    host.showErrorToast("受控设备不存在，请重新获取设备！");
                }
            } else {
                host.showToastRes(R.string.please_set_servo);
            }
        } else {
            host.showErrorToast(host.getContext().getString(R.string.please_set_sensor));
        }
    }

    /**
     * Mirror of increaseServo: subtracts 10 and clamps at minAngle. For example, a reading of 5
     * with minAngle 0 sends 0 and shows the limit toast.
     */
    public void decreaseServo() {
        if (carConfig.getDeviceAddr() >= 0) {
            if (carConfig.getServoNo() >= 0) {
                BitFrameDecoder data = host.getDeviceData(BitSensorMessageCustom.DEVICE_TYPE + "," + carConfig.getDeviceAddr());
                if (data != null) {
                    Integer uValue = data.getIntValue(carConfig.getServoNo());
                    if (uValue == null) {
                        uValue = 0;
                    }

                    int value = uValue - 10;
                    if (value <= minAngle) {
                        value = minAngle;

                        host.showErrorToast("舵机已达到最小角度：" + value + "\u00B0" + "\n可在配置界面修改该值。");
                    }

                    host.sendMessage(SensorMessage.getControlMessage(carConfig.getDeviceAddr(), carConfig.getServoNo(), value).setShootSound(true));
                } else {
                    host.showErrorToast("受控设备不存在，请重新获取设备！");
                }
            } else {
                host.showToastRes(R.string.please_set_servo);
            }
        } else {
            host.showErrorToast(host.getContext().getString(R.string.please_set_sensor));
        }
    }


    /**
     * On the custom page the right action calls customPage.onHide instead of showPanel.
     */
    private void onRightActionClick(View v) {
        SensorControlPanel currentPage = pagerAdapter.getCurrentPage();
        if (currentPage != null && currentPage == customPage) {
            customPage.onHide();

            return;
        }

        showPanel();
    }

    /**
     * On the custom page this calls customPage.onShow. Otherwise car-control mode 0 opens the
     * motor preference screen, mode 1 opens the servo screen, and any other mode does nothing.
     */
    private void onConfigClick(View v) {
        SensorControlPanel currentPage = pagerAdapter.getCurrentPage();
        if (currentPage != null && currentPage == customPage) {
            customPage.onShow();

            return;
        }

        Activity activity = host.getActivity();
        switch (AppSettings.getInstance().getCarCtrlMode()) {
            case 0: {
                activity.startActivity(new Intent(activity, PreferenceCarCtrlMotorActivity.class));
            }
            break;
            case 1: {
                activity.startActivity(new Intent(activity, PreferenceCarCtrlServoActivity.class));
            }
            break;
        }

    }

    /**
     * The activity's handler decides whether the touch is consumed.
     */
    private boolean onSelectTouch(View v, MotionEvent event) {
        return host.getActivity().onCtrlPanelTouch(v, event);
    }

    /**
     * Always reports the click as handled, even for ids that selectPageByMenuId ignores.
     */
    private boolean onMenuItemClick(MenuItem item) {
        pagerAdapter.selectPageByMenuId(item.getItemId());

        return true;
    }

    private void showSelectMenu(View v) {
        PopupMenu popupMenu = new PopupMenu(host.getContext(), v);
        /* 通过代码的方式引入XML定义的Menu */
        popupMenu.getMenuInflater().inflate(R.menu.default_ctrlpanel_menu, popupMenu.getMenu());

        /* 绑定菜单项的点击事件 */
        popupMenu.setOnMenuItemClickListener((item) -> onMenuItemClick(item));
        /* 显示菜单项 */
        popupMenu.show();
    }

    /**
     * Reads the servo limits again and makes every page reload its default speeds; runs at start,
     * after each port change and on preference changes.
     */
    private void reloadConfig() {
        maxAngle = AppSettings.getInstance().getServoMaxAngle();
        minAngle = AppSettings.getInstance().getServoMinAngle();

        for (SensorControlPanel page : pagerAdapter.getPages()) {
            page.loadDefaultSpeeds();
        }
    }

    /**
     * Ramps the motor speeds in the background, so a new target is reached in steps instead of one
     * jump. The caller writes a request with requestSpeed, and the loop polls hasRequest every 10
     * ms. An interrupt during any sleep sends 0 to both motors and ends the thread.
     */
    private class MotorControlThread extends Thread {
        /**
         * Written last in requestSpeed, so a read of true also sees the address, ports and speeds
         * written before it.
         */
        private volatile boolean hasRequest = false;

        private int address;
        private int leftMotorNo;
        private int rightMotorNo;

        /**
         * The last speeds sent; each ramp starts from them.
         */
        private int lastLeft = 0;
        private int lastRight = 0;

        private int targetLeft = 0;
        private int targetRight = 0;
        private int requestLeft = 0;
        private int requestRight = 0;

        private void sendMotorSpeed(int left, int right) {
            host.sendMessage(SensorMessage.getControlMessage(address, leftMotorNo, left).setShootSound(false));
            host.sendMessage(SensorMessage.getControlMessage(address, rightMotorNo, right).setShootSound(false));
        }

        /**
         * A newer call overwrites a request that has not been read yet, so only the latest target
         * is acted on.
         */
        void requestSpeed(int address, int leftMotorNo, int rightMotorNo, int left, int right) {
            this.address = address;
            this.leftMotorNo = leftMotorNo;
            this.rightMotorNo = rightMotorNo;

            this.requestLeft = left;
            this.requestRight = right;
            hasRequest = true;
        }

        @Override
        public void run() {
            int stepCount = 5;

            while (!isInterrupted()) {
                if (hasRequest) {
                    hasRequest = false;

                    targetLeft = requestLeft;
                    targetRight = requestRight;

                    // From standstill, each motor first gets ±1000 in its target's direction for
                    // 100 ms, and a zero target gets 0. lastLeft and lastRight stay 0, so the ramp
                    // below still starts from 0.
                    if (lastLeft == 0 && lastRight == 0) {
                        // 前次为停止状态时，立即加大步幅
                        sendMotorSpeed(Integer.signum(targetLeft) * 1000, Integer.signum(targetRight) * 1000);
                        try {
                            Thread.sleep(100);
                        } catch (InterruptedException e) {
                            sendMotorSpeed(0, 0);
                            return;
                        }
                    }

                    // Integer division. For a change from 0 to 500 the step is 100, giving 100,
                    // 200, 300 and 400, then exactly 500, because the last step jumps to the
                    // target and absorbs any remainder.
                    int dLeft = (targetLeft - lastLeft) / stepCount;
                    int dRight = (targetRight - lastRight) / stepCount;

                    // Ramps only when a step would exceed 20 on either side, that is, a change of
                    // 105 or more; smaller changes are sent at once.
                    if (dLeft < -20 || dLeft > 20 || dRight < -20 || dRight > 20) {
                        for (int i = 0; i < stepCount; i++) {
                            if (i == stepCount - 1) {
                                lastLeft = targetLeft;
                                lastRight = targetRight;
                            } else {
                                lastLeft += dLeft;
                                lastRight += dRight;
                            }

                            sendMotorSpeed(lastLeft, lastRight);
                            try {
                                Thread.sleep(200);
                            } catch (InterruptedException e) {
                                sendMotorSpeed(0, 0);
                                return;
                            }

                            // A new request cuts the ramp short. lastLeft and lastRight keep the
                            // partial values, so the next ramp starts from the speed actually
                            // sent.
                            if (hasRequest) {
                                break;
                            }
                        }
                    } else {
                        lastLeft = targetLeft;
                        lastRight = targetRight;

                        sendMotorSpeed(lastLeft, lastRight);
                    }

                } else {
                    try {
                        Thread.sleep(10);
                    } catch (InterruptedException e) {
                        sendMotorSpeed(0, 0);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Sends both speeds at once without the ramp thread; a missing device or motor port shows a
     * toast and sends nothing.
     */
    void setMotorSpeed(int left, int right) {
        int address = carConfig.getDeviceAddr();
        if (address >= 0) {
            int leftMotorNo = carConfig.getLeftMotorNo();
            int rightMotorNo = carConfig.getRightMotorNo();
            if (leftMotorNo < 0) {
                host.showToastRes(R.string.please_set_left_motor);
                return;
            }
            if (rightMotorNo < 0) {
                host.showToastRes(R.string.please_set_right_motor);
                return;
            }

            host.sendMessage(SensorMessage.getControlMessage(address, leftMotorNo, left).setShootSound(false));
            host.sendMessage(SensorMessage.getControlMessage(address, rightMotorNo, right).setShootSound(false));
        } else {
            host.showToastRes(R.string.please_set_device_to_control);
        }
    }

    /**
     * Makes the same checks as setMotorSpeed but hands the target to the ramp thread, which is
     * started as a daemon thread on first use.
     */
    void requestMotorSpeed(int left, int right) {
        int address = carConfig.getDeviceAddr();
        if (address >= 0) {
            int leftMotorNo = carConfig.getLeftMotorNo();
            int rightMotorNo = carConfig.getRightMotorNo();
            if (leftMotorNo < 0) {
                host.showToastRes(R.string.please_set_left_motor);
                return;
            }
            if (rightMotorNo < 0) {
                host.showToastRes(R.string.please_set_right_motor);
                return;
            }

            if (motorThread == null) {
                motorThread = new MotorControlThread();
                motorThread.setDaemon(true);
                motorThread.start();
            }
            motorThread.requestSpeed(address, leftMotorNo, rightMotorNo, left, right);
        } else {
            host.showToastRes(R.string.please_set_device_to_control);
        }
    }

    /**
     * With servoInvert the up action raises the value, otherwise it lowers it; servoDown does the
     * reverse.
     */
    public void servoUp() {
        if (carConfig.isServoInvert()) {
            increaseServo();
        } else {
            decreaseServo();
        }
    }

    public void servoDown() {
        if (carConfig.isServoInvert()) {
            decreaseServo();
        } else {
            increaseServo();
        }
    }

    /**
     * Sends 1 to the speaker port with the shoot-sound flag set.
     */
    public void ringSpeaker() {
        if (carConfig.getDeviceAddr() >= 0) {
            if (carConfig.getSpeakerNo() >= 0) {
                host.sendMessage(SensorMessage.getControlMessage(carConfig.getDeviceAddr(), carConfig.getSpeakerNo(), 1).setShootSound(true));
            } else {
                host.showErrorToast(host.getContext().getString(R.string.please_set_speaker));
            }
        } else {
            host.showErrorToast(host.getContext().getString(R.string.please_set_sensor));
        }
    }

    /**
     * Choosing a different device clears both motor ports and persists -1, since they were chosen
     * for the old address; the servo and speaker ports are kept. Selecting the same address does
     * nothing.
     */
    public void selectSensor(int address) {
        if (carConfig.getDeviceAddr() != address) {
            carConfig.setLeftMotorNo(-1);
            carConfig.setRightMotorNo(-1);

            carConfig.setDeviceAddr(address);

            refreshView();
        }
    }

    /**
     * Each port setter persists the port, refreshes the labels, then reloads the servo limits and
     * page speeds.
     */
    public void setLeftMotorNo(int sensorPort) {
        carConfig.setLeftMotorNo(sensorPort);
        refreshView();
        reloadConfig();
    }

    public void setRightMotorNo(int sensorPort) {
        carConfig.setRightMotorNo(sensorPort);
        refreshView();
        reloadConfig();
    }

    public void setServoNo(int sensorPort) {
        carConfig.setServoNo(sensorPort);
        refreshView();
        reloadConfig();
    }

    public void setSpeakerNo(int sensorPort) {
        carConfig.setSpeakerNo(sensorPort);
        refreshView();
        reloadConfig();
    }

    /**
     * Runs ViewAnimator2.fadeIn on layoutCtrl over 500 ms. It also hides layoutCarCtrl inside the
     * full-screen layout when that layout is visible and has a child.
     */
    public void hidePanel() {
        ViewAnimator2.fadeIn(layoutCtrl, 0, 500, null);

        ViewGroup customLayout = host.getActivity().getFullScreenLayout();

        if (customLayout.getVisibility() == View.VISIBLE && customLayout.getChildCount() > 0) {
            customLayout.getChildAt(0).findViewById(R.id.layoutCarCtrl).setVisibility(View.GONE);
        }
    }

    /**
     * Out-of-range indices are ignored and leave the panel unchanged.
     */
    public void selectPage(int index) {
        if (index >= 0 && index < pagerAdapter.getCount()) {
            pagerAdapter.selectPage(index, false);

            // 点击控制图标时，隐藏控制面板界面
            hidePanel();
        }
    }

    public CarConfig getCarConfig() {
        return carConfig;
    }

    public ButtonControlPanel getButtonPage() {
        return buttonPage;
    }

    public SensorControlPanel getCurrentPage() {
        return pagerAdapter.getCurrentPage();
    }

    /**
     * Reads the adapter's own index, which changes only through selectPage.
     */
    public int getCurrentIndex() {
        return pagerAdapter.currentIndex;
    }

    ImageView getRightActionView() {
        return viewRightAction;
    }

    /**
     * After the 300 ms ViewAnimator2.fadeOut ends, this notifies the current page through
     * deactivateCurrent and sets layoutCtrl to GONE. It then shows layoutCarCtrl when the
     * full-screen layout is visible and not empty.
     */
    public void showPanel() {
        ViewAnimator2.fadeOut(layoutCtrl, 0, 300, null, new Animation.AnimationListener() {

            @Override
            public void onAnimationEnd(Animation arg0) {
                pagerAdapter.deactivateCurrent();

                layoutCtrl.setVisibility(View.GONE);

                ViewGroup customLayout = host.getActivity().getFullScreenLayout();

                if (customLayout.getVisibility() == View.VISIBLE && customLayout.getChildCount() > 0) {
                    customLayout.getChildAt(0).findViewById(R.id.layoutCarCtrl).setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void onAnimationRepeat(Animation arg0) {

            }

            @Override
            public void onAnimationStart(Animation arg0) {

            }

        });
    }

    /**
     * True only while layoutCtrl is VISIBLE; it is GONE once showPanel's animation ends.
     */
    public boolean isPanelShown() {
        return layoutCtrl.getVisibility() == View.VISIBLE;
    }


    /**
     * Checks only that both motor ports are set, not the device address.
     */
    public boolean isMotorReady() {
        return carConfig.getLeftMotorNo() != -1 && carConfig.getRightMotorNo() != -1;
    }

    /**
     * Registered with AppSettings in the constructor; reloadConfig picks up new servo limits and
     * speeds.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.startsWith("")) {
            reloadConfig();
        }
    }
}
