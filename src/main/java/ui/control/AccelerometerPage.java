/*
 * Turns device tilt, shakes and on-screen buttons into short string commands sent through
 * host.notifyCallback. A gravity switch controls the sensor mode. When on, the page registers
 * itself with the activity for orientation and shake events, shows live X/Y/Z readings and
 * acquires the wake lock. When off, it detaches, zeroes the readouts, sends the stop command and
 * releases the lock. The getters expose the latest readings only while the mode is on.
 */
package ui.control;

import android.annotation.SuppressLint;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageButton;
import android.widget.TextView;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitmaker.R;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.Locale;

import app.control.button.CameraController;
import app.util.OrientationDetector;
import app.util.WakeLockHolder;

public class AccelerometerPage extends BasePage implements
        OrientationDetector.OrientationListener,
        OrientationDetector.ShakeListener {

    /**
     * These view fields must keep no initializer. BasePage's constructor runs setupViews, which
     * fills them before this class's own initializers execute, and the initialized fields below
     * are reset right after that.
     */
    private SwitchButton gravitySwitch;
    private TextView xText;
    private TextView yText;
    private TextView zText;

    private boolean gravityEnabled = false;
    /**
     * Code of the last orientation command sent (0 f, 1 b, 2 l, 3 r, 4 s, 5 lb, 6 rb, 7 sd). The
     * value -1 means none has been sent yet, so the first callback always sends.
     */
    private int accState = -1;
    private long lastShakeTime = 0;

    AccelerometerPage(CameraController host, ControlPanel listener) {
        super(host, R.layout.bitblock_ctrlpage_buttons, listener);
    }

    private void onGravityToggled(CompoundButton buttonView, boolean isChecked) {
        setGravityEnabled(isChecked, true);
    }

    @SuppressLint("SetTextI18n")
    private void setGravityEnabled(boolean enabled, boolean updateHardware) {
        // The no-change guard turns a repeated call into a no-op and keeps wake lock acquire and
        // release paired. The flag flips before the host check, so with no activity the mode
        // changes but nothing else happens.
        if (gravityEnabled == enabled) return;
        gravityEnabled = enabled;

        if (null == host || null == host.getActivity()) {
            return;
        }

        BitBlocklyActivity activity = host.getActivity();
        if (updateHardware) {
            if (enabled) {
                activity.addSensorListener(this);
                activity.addShakeListener(this);
            } else {
                activity.addSensorListener(null);
                activity.addShakeListener(null);
                xText.setText("X: 0.000");
                yText.setText("Y: 0.000");
                zText.setText("Z: 0.000");
            }
        }

        // The wake lock comes from getRunController and may be null; in that case only the
        // listener and command steps take effect.
        WakeLockHolder wakeLock = activity.getRunController();
        if (enabled) {
            if (wakeLock != null) wakeLock.acquire();
        } else {
            // Turning off sends "s" through onTiltRight unless "s" was already the last command,
            // so a tilt direction is never left as the final command sent.
            onTiltRight();
            if (wakeLock != null) wakeLock.release();
        }

    }

    @Override
    public void onOrientationChanged(float x, float y, float z) {
        // The default locale picks the decimal separator, so 0.5 may show as "0.500" or "0,500",
        // while the reset text is always "0.000".
        xText.setText(String.format(Locale.getDefault(), "X: %02.3f", x));
        yText.setText(String.format(Locale.getDefault(), "Y: %02.3f", y));
        zText.setText(String.format(Locale.getDefault(), "Z: %02.3f", z));
    }

    @Override
    public void onTiltForward() {
        // Each orientation callback sends only when its code differs from accState. For example,
        // three onTiltForward calls in a row send "f" once, and a later onPortrait sends "b" and
        // sets accState to 1.
        if (accState != 0) {
            host.notifyCallback("acc:f", "f");
            accState = 0;
        }
    }

    @Override
    public void onLandscape() {
        if (accState != 2) {
            host.notifyCallback("acc:l", "l");
            accState = 2;
        }
    }

    @Override
    public void onPortrait() {
        if (accState != 1) {
            host.notifyCallback("acc:b", "b");
            accState = 1;
        }
    }

    @Override
    public void onTiltLeft() {
        if (accState != 3) {
            host.notifyCallback("acc:r", "r");
            accState = 3;
        }
    }

    @Override
    public void onTiltRight() {
        if (accState != 4) {
            host.notifyCallback("acc:s", "s");
            accState = 4;
        }
    }

    @Override
    public void onPortraitReverse() {
        if (accState != 5) {
            host.notifyCallback("acc:lb", "lb");
            accState = 5;
        }
    }

    @Override
    public void onLandscapeReverse() {
        if (accState != 6) {
            host.notifyCallback("acc:rb", "rb");
            accState = 6;
        }
    }

    @Override
    public void onTiltBackward() {
        if (accState != 7) {
            host.notifyCallback("acc:sd", "sd");
            accState = 7;
        }
    }

    @Override
    public void onShake() {
        // A shake within 500 ms of the last sent one is dropped without moving the window. Shakes
        // at 1000, 1300 and 1600 ms therefore send only at 1000 and 1600.
        if (System.currentTimeMillis() - lastShakeTime > 500) {
            host.notifyCallback("acc:shake", "shake");
            lastShakeTime = System.currentTimeMillis();
        }
    }

    @Override
    protected void setupViews(ViewGroup container) {
        gravitySwitch = container.findViewById(R.id.switchGravity);
        gravitySwitch.setOnCheckedChangeListener((CompoundButton buttonView, boolean isChecked) -> {
            onGravityToggled(buttonView, isChecked);
        });
        xText = container.findViewById(R.id.textViewX);
        yText = container.findViewById(R.id.textViewY);
        zText = container.findViewById(R.id.textViewZ);

        ImageButton buttonDown = container.findViewById(R.id.imageButtonDown);
        ImageButton buttonLeft = container.findViewById(R.id.imageButtonLeft);
        ImageButton buttonRight = container.findViewById(R.id.imageButtonRight);
        ImageButton buttonUp = container.findViewById(R.id.imageButtonUp);

        ImageButton buttonCameraUp = container.findViewById(R.id.imageButtonCameraUp);
        ImageButton buttonCameraDown = container.findViewById(R.id.imageButtonCameraDn);

        ImageButton buttonSpeaker = container.findViewById(R.id.imageButtonSpeaker);

        // The arrows drive as tilting does: held they send their direction, let go "s" (stop).
        buttonUp.setOnTouchListener((v, e) -> onArrowTouch(e, this::onTiltForward));
        // The arrows reuse the orientation callbacks, so they share accState with tilting: up
        // sends f, down b, left l and right r. Pressing an arrow whose code is already the last
        // one sent emits nothing.
        buttonDown.setOnTouchListener((v, e) -> onArrowTouch(e, this::onPortrait));
        buttonLeft.setOnTouchListener((v, e) -> onArrowTouch(e, this::onLandscape));
        buttonRight.setOnTouchListener((v, e) -> onArrowTouch(e, this::onTiltLeft));
        buttonCameraUp.setOnClickListener(v -> host.notifyCallback("acc:camera_up", "camera_up"));
        buttonCameraDown.setOnClickListener(v -> host.notifyCallback("acc:camera_down", "camera_down"));
        buttonSpeaker.setOnClickListener(v -> host.notifyCallback("acc:speaker", "speaker"));
    }

    /**
     * Masked actions ignore the pointer-index bits. CANCEL is treated like UP, so a gesture taken
     * over by a parent still sends stop. Returning false lets the button's own touch handling run
     * as well.
     */
    private boolean onArrowTouch(MotionEvent e, Runnable pressed) {
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            pressed.run();
        } else if (e.getActionMasked() == MotionEvent.ACTION_UP || e.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            onTiltRight();
        }
        return false;
    }

    public void stopGravity() {
        if (gravitySwitch != null) {
            gravitySwitch.setChecked(false);
        }
        // Called directly so the mode changes even if setChecked does not reach the listener; if
        // it did, this call hits the no-change guard and does nothing.
        setGravityEnabled(false, true);
    }

    public void startGravity() {
        if (gravitySwitch != null) {
            gravitySwitch.setChecked(true);
        }
        setGravityEnabled(true, true);
    }

    /**
     * This getter and the other three return 0 when the mode is off or when host, activity or
     * detector is null, so 0 cannot be told apart from a real zero reading.
     */
    public float getAccelX() {
        if (!gravityEnabled || null == host) {
            return 0.0F;
        }

        BitBlocklyActivity activity = host.getActivity();
        if (null == activity) return 0.0F;

        OrientationDetector orientationDetector = activity.getOrientationDetector();
        if (null == orientationDetector) {
            return 0.0F;
        }

        return orientationDetector.getX();
    }

    public float getAccelY() {
        if (!gravityEnabled || null == host) {
            return 0.0F;
        }

        BitBlocklyActivity activity = host.getActivity();
        if (null == activity) return 0.0F;

        OrientationDetector orientationDetector = activity.getOrientationDetector();
        if (null == orientationDetector) {
            return 0.0F;
        }

        return orientationDetector.getY();
    }

    public float getAccelZ() {
        if (!gravityEnabled || null == host) {
            return 0.0F;
        }

        BitBlocklyActivity activity = host.getActivity();
        if (null == activity) return 0.0F;

        OrientationDetector orientationDetector = activity.getOrientationDetector();
        if (null == orientationDetector) {
            return 0.0F;
        }

        return orientationDetector.getZ();
    }

    /**
     * Returns 180 minus atan2(x, y) in degrees, giving a value from 0 to 360. For example, x=1,
     * y=0 gives 180−90 = 90; x=0, y=1 gives 180; and x=0, y=−1 gives 0.
     */
    public float getTiltAngle() {
        if (!gravityEnabled || null == host) {
            return 0.0F;
        }

        BitBlocklyActivity activity = host.getActivity();
        if (null == activity) return 0.0F;

        OrientationDetector orientationDetector = activity.getOrientationDetector();
        if (null == orientationDetector) {
            return 0.0F;
        }

        // Angle in degrees derived from the X and Y readings
        return (float) (180D - Math.atan2(orientationDetector.getX(), orientationDetector.getY()) * 180D / Math.PI);
    }

    /**
     * Neither hook switches gravity off; only the switch or stopGravity does.
     */
    @Override
    public void onDismiss() {

    }

    @Override
    public void onRelease() {

    }

}
