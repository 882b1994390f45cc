/*
 * Drives a two-motor device from four on-screen direction buttons. Pressing one sends a speed pair
 * through the shared controller, and lifting or cancelling that same button sends zero to both
 * sides. One touch listener serves all four buttons and remembers which one went down, so a
 * release from a different button leaves the motors running.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;

public class ButtonControlPanel extends SensorControlPanel {
    /**
     * Id from the last ACTION_DOWN, recorded even for an unknown id; it is 0 until the first
     * press, so a release that arrives before any press is ignored.
     */
    private int pressedButtonId = 0;

    /**
     * A single listener serves all four direction buttons; the view id tells them apart.
     */
    @SuppressLint("ClickableViewAccessibility")
    private View.OnTouchListener touchListener = (view, motionEvent) -> onDirectionTouch(view, motionEvent);

    ButtonControlPanel(UIOperation activity, ControlPanel controller) {
        super(activity, R.layout.ctrlpage_buttons, controller);
    }

    private boolean onDirectionTouch(View view, MotionEvent motionEvent) {
        return handleDirectionTouch(view.getId(), motionEvent);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    protected void bindControlButtons(View panelView) {
        // Runs from SensorControlPanel.getView on its first call, before the shared controls are
        // bound.
        ImageButton btnDown = panelView.findViewById(R.id.imageButtonDown);
        ImageButton btnLeft = panelView.findViewById(R.id.imageButtonLeft);
        ImageButton btnRight = panelView.findViewById(R.id.imageButtonRight);
        ImageButton btnUp = panelView.findViewById(R.id.imageButtonUp);

        btnDown.setOnTouchListener(touchListener);
        btnLeft.setOnTouchListener(touchListener);
        btnRight.setOnTouchListener(touchListener);
        btnUp.setOnTouchListener(touchListener);
    }

    @Override
    public String getPanelName() {
        return "按钮遥控";
    }

    public boolean handleDirectionTouch(int buttonId, MotionEvent event) {
        int left = 0;
        int right = 0;

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                pressedButtonId = buttonId;

                // Up and down use speed A with opposite signs per side. For example, A=400 with a
                // default offset of 20 gives up (-400, 420) and down (400, -420). Left and right
                // use speed C with the same sign on both sides.
                int speed = getDefaultSpeedA();
                int variance = getDefaultSpeedC();
                // An id outside the four buttons leaves both speeds at 0, so a stop is sent.
                switch (pressedButtonId) {
                    case R.id.imageButtonUp:
                        left = -speed;
                        right = adjustSpeed(speed);
                        break;
                    case R.id.imageButtonDown:
                        left = speed;
                        right = -adjustSpeed(speed);
                        break;
                    case R.id.imageButtonLeft:
                        left = variance;
                        right = variance;
                        break;
                    case R.id.imageButtonRight:
                        left = -variance;
                        right = -variance;
                        break;
                }
                break;
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                // Only the button that started the press may stop the motors.
                if (pressedButtonId != buttonId) {
                    return false;
                }
                left = 0;
                right = 0;
                break;
            default:
                // ACTION_MOVE and any other action send nothing.
                return false;
        }

        deviceController.requestMotorSpeed(left, right);
        // Every path returns false, so the event is not consumed and the button's own touch
        // handling still runs.
        return false;
    }
}
