/*
 * Turns phone orientation events and direction-button touches into drive commands for a camera
 * car, and also sends lens and shutter commands. Each motion goes out one of two ways: when a
 * ControlPanel has been set through setCustomDevice, its button page drives at an angle and speed;
 * otherwise sendMove writes three control messages on channels 0, 1 and 2 of device kind 241. The
 * orientation handlers share lastCommand, a code from 0 to 6 for the last tilt motion sent, so
 * repeated events for the same pose send nothing. onRelease and the constructor set lastCommand to
 * -1 so the next pose always sends. Button touches record pressedKey so that only releasing the
 * button that was pressed stops the car.
 */
package com.daltavex.bitsensorctrlcenter.device.camera_car;

import android.view.MotionEvent;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;
import com.daltavex.bitsensorctrlcenter.device.custom.ControlPanel;
import com.daltavex.bitsensorctrlcenter.device.custom.SensorControlPanel;

import app.util.OrientationDetector.OrientationListener;

/**
 * 摄像头小车的手动控制对象, 根据重力变化或方向按钮发送运动命令
 */
public class CameraCarController implements OrientationListener {
    /**
     * 应用处理摄像头小车界面控件
     */
    private DeviceViewCameraCar view;
    /**
     * 应用处理UI操作对象
     */
    private UIOperation session;
    /**
     * 当前按下的方向按钮资源ID
     */
    private int pressedKey;
    /**
     * 上次发送的运动命令
     */
    private int lastCommand;
    /**
     * 定制设备的控制面板, 非定制设备时该值为NULL
     */
    private ControlPanel customDevice = null;

    /**
     * 构造函数
     * @param view 应用处理摄像头小车界面控件
     * @param session 应用处理UI操作对象
     */
    public CameraCarController(DeviceViewCameraCar view, UIOperation session) {
        // lastCommand starts at -1, which matches none of the codes 0 to 6, so the first
        // orientation event always sends.
        pressedKey = 0;
        lastCommand=-1;
        this.view = view;
        this.session = session;
    }

    /**
     * 重力方向后退: 停止运动
     * @see OrientationListener
     */
    @Override
    public void onTiltBackward() {
        // Tilting backward and tilting right both go through stop and share code 4, so one after
        // the other sends nothing more.
        stop();
    }

    /**
     * 重力方向前进: 向前运动
     * @see OrientationListener
     */
    @Override
    public void onTiltForward() {
        // Code 0 is forward: custom devices drive at 90 degrees with speed A, and the standard
        // path sends equal values 1000 and 1000 on channels 0 and 1.
        if (customDevice != null) {
            SensorControlPanel page = customDevice.getButtonPage();
            if (lastCommand!=0) {
                page.driveAtAngle(90, page.getDefaultSpeedA());
                lastCommand=0;
            }
        } else {
            if (lastCommand!=0) {
                sendMove(1000, 1000, 0);
                lastCommand=0;
            }
        }
    }

    /**
     * 重力方向左倾: 前进转弯运动
     * @see OrientationListener
     */
    @Override
    public void onTiltLeft() {
        // Code 3 is the left tilt: 30 degrees at speed C on the custom path, or 1000 on channel 0
        // and 200 on channel 1 on the standard path.
        if (customDevice != null) {
            SensorControlPanel page = customDevice.getButtonPage();
            if (lastCommand!=3) {
                page.driveAtAngle(30, page.getDefaultSpeedC());
                lastCommand=3;
            }
        } else {
            if (lastCommand!=3) {
                sendMove(1000, 200, 0);
                lastCommand=3;
            }
        }
    }

    /**
     * 停止运动
     */
    public void stop() {
        // Stop is code 4: the custom path drives at 90 degrees with speed 0, and the standard path
        // sends zeros on all three channels. It is public as well, and a repeated call while
        // lastCommand is already 4 sends nothing.
        if (customDevice != null) {
            SensorControlPanel page = customDevice.getButtonPage();
            if (lastCommand!=4) {
                page.driveAtAngle(90, 0);
                lastCommand=4;
            }
        } else {
            if (lastCommand!=4) {
                sendMove(0, 0, 0);
                lastCommand=4;
            }
        }
    }

    /**
     * 重力方向右倾: 停止运动
     * @see OrientationListener
     */
    @Override
    public void onTiltRight() {
        stop();
    }

    /**
     * 手机横持逆向: 后退转弯运动
     * @see OrientationListener
     */
    @Override
    public void onLandscapeReverse() {
        // Code 6 mirrors the left tilt in reverse: -30 degrees, or -1000 and -200 on channels 0
        // and 1.
        if (customDevice != null) {
            SensorControlPanel page = customDevice.getButtonPage();
            if (lastCommand!=6) {
                page.driveAtAngle(-30, page.getDefaultSpeedC());
                lastCommand=6;
            }
        } else {
            if (lastCommand!=6) {
                sendMove(-1000, -200, 0);
                lastCommand=6;
            }
        }
    }

    /**
     * 手机横持: 前进转弯运动
     * @see OrientationListener
     */
    @Override
    public void onLandscape() {
        // Code 2 swaps the left tilt's pair: 150 degrees, or 200 and 1000.
        if (customDevice != null) {
            SensorControlPanel page = customDevice.getButtonPage();
            if (lastCommand!=2) {
                page.driveAtAngle(150, page.getDefaultSpeedC());
                lastCommand=2;
            }
        } else {
            if (lastCommand!=2) {
                sendMove(200, 1000, 0);
                lastCommand=2;
            }
        }
    }

    /**
     * 手机加速度传感器释放: 关闭重力控制
     * @see OrientationListener
     */
    @Override
    public void onRelease() {
        // Gravity control is switched off in the view and lastCommand is reset to -1, so after it
        // is re-enabled the first pose is sent even if it equals the one before release.
        view.setAccEnabled(false, false);
        lastCommand=-1;
    }

    /**
     * 手机竖持: 向后直走运动
     * @see OrientationListener
     */
    @Override
    public void onPortrait() {
        // Code 1 backs straight: -90 degrees at speed A, or -1000 on both channels.
        if (customDevice != null) {
            SensorControlPanel page = customDevice.getButtonPage();
            if (lastCommand!=1) {
                page.driveAtAngle(-90, page.getDefaultSpeedA());
                lastCommand=1;
            }
        } else {
            if (lastCommand!=1) {
                sendMove(-1000, -1000, 0);
                lastCommand=1;
            }
        }
    }

    /**
     * 手机竖持逆向: 后退转弯运动
     * @see OrientationListener
     */
    @Override
    public void onPortraitReverse() {
        // Code 5 mirrors landscape in reverse: -150 degrees, or -200 and -1000.
        if (customDevice != null) {
            SensorControlPanel page = customDevice.getButtonPage();
            if (lastCommand!=5) {
                page.driveAtAngle(-150, page.getDefaultSpeedC());
                lastCommand=5;
            }
        } else {
            if (lastCommand!=5) {
                sendMove(-200, -1000, 0);
                lastCommand=5;
            }
        }
    }

    /**
     * 方向键按钮触摸事件监听器实现, 发送按下按钮对应的运动命令
     *
     * @param key        发送事件的控件ID
     * @param motionEvent 运动事件
     * @return 设置事件返回值
     */
    public boolean onDirectionTouch(int key, MotionEvent motionEvent) {
        // A custom device handles the touch entirely and its return value is passed back; the
        // standard path always returns false. Neither path changes lastCommand.
        if (customDevice != null) {
            //如果是定制设备, 用定制设备的事件处理来处理发送按钮运动命令
            return customDevice.getButtonPage().handleDirectionTouch(key, motionEvent);
        } else {
            //标准版按钮运动命令发送
            int action = motionEvent.getAction();
            // Defaults are 1000 and 800 for channels 0 and 1, and each case overrides only what
            // differs. For example, the left button sets channel 0 to -800 and keeps channel 1 at
            // 800, while the right button sends 800 and -800.
            int speedX = 1000, speedY = 800, speedZ = 0;
            if (action == MotionEvent.ACTION_DOWN) {
                //按下时发送按钮对应的运动命令
                pressedKey = key;
                switch (key) {
                    case R.id.imageButtonUp:
                        //向前直走
                        speedY = 1000;
                        break;

                    case R.id.imageButtonDown:
                        //向后直走
                        speedX = -1000;
                        speedY = -1000;
                        break;

                    case R.id.imageButtonLeft:
                        //左转
                        speedX = -800;
                        break;

                    case R.id.imageButtonRight:
                        //右转
                        speedX = 800;
                        speedY = -800;
                        break;

                    // Any other key id sends zeros, so pressing an unknown button acts as a stop.
                    default:
                        //默认停止
                        speedX = 0;
                        speedY = 0;
                        speedZ = 0;
                        break;
                }
            } else {
                //放开或取消时发送原地停止的运动命令
                if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                    // A release from a key other than the one last pressed is ignored, so lifting
                    // a stale touch cannot stop a motion that another button started.
                    if (pressedKey != key) {
                        return false;
                    }
                    //放开拍照
                    takePhotoDelayed(200);

                    // Releasing the pressed button schedules a photo after 200 ms before the stop
                    // is sent.
                    speedX = 0;
                    speedY = 0;
                    speedZ = 0;
                } else {
                    // Moves and other actions send nothing.
                    return false;
                }
            }
            sendMove(speedX, speedY, speedZ);
        }

        return false;
    }

    /**
     * 镜头调整命令(值0), 并自动拍照
     */
    public void zoomOut() {
        // Channel 5 carries the lens value, 0 here and 1 in zoomIn; in both paths a photo follows
        // after 1000 ms.
        if (customDevice != null) {
            //定制设备由定制设备发送
            customDevice.servoUp();
        } else {
            //标准版由标准模块发送
            session.sendMessage(SensorMessage.getControlMessage(241, 5, 0).setShootSound(false));
        }
        //自动拍一张照
        takePhotoDelayed(1000);
    }

    /**
     * 镜头调整命令(值1), 并自动拍照
     */
    public void zoomIn() {
        // Same as zoomOut with value 1, or servoDown on a custom device.
        if (customDevice != null) {
            //用定制设备发送
            customDevice.servoDown();
        } else {
            //标准版用标准模块发送
            session.sendMessage(SensorMessage.getControlMessage(241, 5, 1).setShootSound(false));
        }
        //自动拍一张照
        takePhotoDelayed(1000);
    }

    /**
     * 无论什么版本, 统一的运动命令发送
     * @param speedX 控制通道0的值
     * @param speedY 控制通道1的值
     * @param speedZ 控制通道2的值
     */
    public void sendMove(int speedX, int speedY, int speedZ) {
        // The three channels always go out as separate messages in the order 0, 1, 2 on device
        // kind 241, each with its shoot-sound flag off.
        session.sendMessage(SensorMessage.getControlMessage(241, 0, speedX).setShootSound(false));
        session.sendMessage(SensorMessage.getControlMessage(241, 1, speedY).setShootSound(false));
        session.sendMessage(SensorMessage.getControlMessage(241, 2, speedZ).setShootSound(false));
    }

    /**
     * 拍照快门命令发送并播放拍照声音
     */
    public void shoot() {
        //拍照快门命令发送
        if (customDevice != null) {
            //定制设备由定制设备发送
            customDevice.ringSpeaker();
        } else {
            //标准版本由标准模块发送
            session.sendMessage(SensorMessage.getControlMessage(241, 3, 1).setShootSound(false));
        }

        //播放拍照的声音
        if (session.isConnected()) {
            //是应用的声音配置允许才播放声音
            if (com.daltavex.bitblockly.AppSettings.getInstance().isShootSoundEnabled()) {
                // The shutter command above is sent before this check either way. Connection only
                // decides between playing the sound, when the app setting allows it, and showing
                // the error toast.
                AppConfig.getHostApp().shootSound();
            }
        } else {
            //未连接时提示
            session.showErrorToast("发送命令失败，设备未连接！");
        }
    }

    /**
     * 延时指定时间后拍照
     * @param delayMillis 延时时间
     */
    public void takePhotoDelayed(int delayMillis) {
        //未连接不能拍照
        if (session.isConnected()) {
            //循环拍照模式下不再单独拍照
            if (!view.isTakePhotoLooping()) {
                //延时指定时间后拍照
                view.takePhoto(delayMillis);
                //播放拍照声音
                if (com.daltavex.bitblockly.AppSettings.getInstance().isShootSoundEnabled()) {
                    // The sound plays right after the photo is scheduled, gated by the same app
                    // setting that shoot uses; in looping mode neither the photo nor the sound
                    // happens.
                    AppConfig.getHostApp().shootSound();
                }
            }
        } else {
            // When disconnected, no photo is scheduled and only this toast appears.
            session.showErrorToast("拍照失败，连上设备才能拍照！");
        }

    }

    /**
     * 设置定制设备, 标准版为NULL
     * @param value 定制设备的控制面板
     */
    public void setCustomDevice(ControlPanel value) {
        // Null selects the standard path for every later call, because each method checks this
        // field when it runs.
        customDevice = value;
    }

    /**
     * 加速度值变化: 不处理
     * @see OrientationListener
     */
    @Override
    public void onOrientationChanged(float x, float y, float z) {
    }

}
