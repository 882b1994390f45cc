/*
 * Drives the car by hand from a joystick view and four direction buttons, all through
 * deviceController. A button press sets fixed left and right motor speeds from the default speeds,
 * and releasing the same button stops the motors. The joystick callbacks store the latest position
 * in joyX and joyY. A worker thread started in onEnd resends that position every 100 ms at
 * getDefaultSpeedA. This continues until onStart sends a zero-speed move and interrupts the
 * worker.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;

import com.daltavex.bitcore.ui.joystick.Joystick;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;

import gesture.GestureListener;

class JoystickPage extends SensorControlPanel implements Runnable {
    /**
     * Thread that resends the joystick position; replaced each time onEnd runs.
     */
    private Thread worker = null;
    private Joystick joystick;
    /**
     * Latest joystick position, written by onScroll and read by the worker loop.
     */
    private float joyX = 0f, joyY = 0f;
    /**
     * Id of the button last pressed. A release stops the motors only when it comes from this same
     * button.
     */
    private int btnFlag = 0;
    @SuppressLint("ClickableViewAccessibility")
    private final View.OnTouchListener onTouchListener = this::onButtonTouch;

    JoystickPage(UIOperation ui, ControlPanel canBus) {
        super(ui, R.layout.ctrlpage_move, canBus);
    }

    private boolean onButtonTouch(View view, MotionEvent motionEvent) {
        int id = view.getId();
        return handleButtonEvent(id, motionEvent);
    }

    private boolean handleButtonEvent(int resourceId, MotionEvent motionEvent) {

        int speedOfLeft = 0;
        int speedOfRight = 0;
        switch (motionEvent.getAction()) {
            case MotionEvent.ACTION_DOWN:
                btnFlag = resourceId;
                // With defaults A and C: Up gives left -A and right adjustSpeed(A). Down gives
                // left A and right -adjustSpeed(A). Left sets both to C, and Right sets both to
                // -C.
                speedOfLeft = getDefaultSpeedA();
                speedOfRight = getDefaultSpeedC();
                // 按下时按方向换算左右电机速度
                switch (btnFlag) {
                    case R.id.imageViewUp:
                        speedOfRight = adjustSpeed(speedOfLeft);
                        speedOfLeft = -speedOfLeft;
                        break;
                    case R.id.imageViewDown:
                        speedOfRight = -adjustSpeed(speedOfLeft);
                        break;
                    case R.id.imageViewLeft:
                        speedOfLeft = speedOfRight;
                        break;
                    case R.id.imageViewRight:
                        speedOfLeft = -speedOfRight;
                        speedOfRight = speedOfLeft;
                        break;
                    // Any other view id sends zero speeds.
                    default:
                        speedOfLeft = 0;
                        speedOfRight = 0;
                        break;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // A release from a button other than btnFlag is ignored, so it cannot stop motion
                // started by another press.
                if (btnFlag != resourceId)
                    return false;
                speedOfLeft = 0;
                speedOfRight = 0;
                break;
            // Other actions, such as moves, send nothing.
            default:
                return false;
        }

        deviceController.requestMotorSpeed(speedOfLeft, speedOfRight);

        // Returns false for every event, leaving the touch unconsumed.
        return false;
    }

    @Override
    protected void bindControlButtons(View controlPanelView) {
        //摇杆
        joystick = controlPanelView.findViewById(R.id.joystickViewCtrl);
        joystick.setJoystickListener(new GestureListener() {
            /**
             * 手指移动摇杆的回调
             */
            @Override
            public void onScroll(float x, float y) {
                joyX = x;
                joyY = y;
            }

            /**
             * 回到中心位置并停止循环发送
             */
            @Override
            public void onStart() {
                // Recenters the stored position to (90, 0) and sends it at speed 0 before stopping
                // the resend loop.
                this.onScroll(90f, 0f);
                moveByRatio(joyX, joyY, 0);
                worker.interrupt();
            }

            /**
             * 启动循环发送摇杆位置的线程
             */
            @Override
            public void onEnd() {
                // Interrupts any earlier loop, so only the new thread resends the position.
                if (worker != null && worker.isAlive()) {
                    worker.interrupt();
                }

                worker = new Thread(JoystickPage.this);
                worker.start();
            }
        });

        //四个简单按钮
        controlPanelView.findViewById(R.id.imageViewUp).setOnTouchListener(onTouchListener);
        controlPanelView.findViewById(R.id.imageViewDown).setOnTouchListener(onTouchListener);
        controlPanelView.findViewById(R.id.imageViewLeft).setOnTouchListener(onTouchListener);
        controlPanelView.findViewById(R.id.imageViewRight).setOnTouchListener(onTouchListener);
    }

    @Override
    public void run() {
        // Reads joyX and joyY afresh on each pass, so the car follows the latest onScroll values
        // about ten times a second.
        while (!Thread.interrupted()) {
            moveByRatio(joyX, joyY, getDefaultSpeedA());
            try {
                Thread.sleep(100);
            } catch (InterruptedException ignored) {
                // An interrupt during the sleep also ends the loop.
                break;
            }
        }
    }

    @Override
    public String getPanelName() {
        return "\u6a21\u62df\u6447\u6746";
    }
}
