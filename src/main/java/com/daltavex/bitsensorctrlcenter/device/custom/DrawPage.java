/*
 * Lets the user sketch a path on a BitPaintView and then replays its command list on a two-motor
 * car. The start button toggles drawing and keeps the running state in its tag: 0 means idle and 1
 * means drawing. Calibrate, clear and stop all check that tag before acting. startDrawing reloads
 * the settings and starts a worker thread that passes each command to executeCommand, posting a
 * highlight of the current step to the main thread. When the commands run out, the worker posts
 * stopDrawing back. Calibration spins the car in place and times one full turn by hand, and every
 * turn is scaled from that time.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;
import com.daltavex.bitsensorctrlcenter.utils.ui.BitPaintView;

import java.util.List;

import app.util.DialogHelper;

import dialogs.AppDialog;

import com.daltavex.bitblockly.AppSettings;

public class DrawPage extends SensorControlPanel implements Runnable {
    private TextView startButton;
    private int calibratedMs; //小车旋转一圈的时间
    private int pivotSpeed; //绘制时步进速度
    private int turnSpeed;  //绘制时转弯的速度
    private int deadband;   //点阵转弯修正值
    private int stepDelay;  //绘线时步进的时间间隔
    private BitPaintView paintView;
    /**
     * The drawing thread. A new one is created on each start, and both stop paths end a replay by
     * interrupting it.
     */
    private Thread worker = null;
    private final Handler uiHandler = new Handler(Looper.getMainLooper()); // 主线程 Handler

    public DrawPage(UIOperation uiBuilder, ControlPanel deviceController) {
        super(uiBuilder, R.layout.ctrlpage_draw, deviceController);
        loadDefaultSpeeds();
    }

    @Override
    public String getPanelName() {
        return "\u753b\u7ebf\u63a7\u5236";
    }

    /**
     * 开始绘制
     */
    private void startDrawing() {
        // Returns early when the panel reports it is not initialized, because paintView and
        // startButton are used below.
        if (!isInitialized()) {
            return;
        }

        // 检查是否有画线指令
        if (paintView.getCmds().size() == 0) {
            DialogHelper.showToastText("\u8bf7\u753b\u8f68\u8ff9");
            return;
        }

        // 初始化一些数据
        loadDefaultSpeeds();

        // 更改按钮状态（开始按钮改为停止按钮）
        startButton.setText("\u505c\u6b62");
        // Tag 1 marks a replay in progress. onStartClick reads it to choose stop, and
        // onCalibrateClick and onClearClick read it to refuse.
        startButton.setTag(1);

        // An earlier worker is interrupted before the new one starts.
        if (worker != null && worker.isAlive()) {
            worker.interrupt();
        }
        worker = new Thread(this);
        // The worker counts its own steps and passes each step's index to the main thread.
        worker.start();
    }

    /**
     * 停止绘图：指令执行完毕时，或通过停止按钮来触发
     */
    public void stopDrawing() {
        // 先停止工作线程
        if (worker != null && worker.isAlive()) {
            // Interrupting wakes the worker from Thread.sleep, which makes run return.
            worker.interrupt();
        }

        // 根据之前记录的状态, 来确定是否需要修改图标
        // 这样可以避免重复提示
        if (!isInitialized() || (int) startButton.getTag() != 1) {
            // Only a running replay (tag 1) gets the motor stop and the toast. Repeated calls from
            // the worker finishing, from onRunStarted or from the button therefore show the
            // message once.
            return;
        }

        // 并且立刻让电机停下来
        deviceController.setMotorSpeed(0, 0);

        // 还原按钮状态
        startButton.setText("\u542f\u52a8");
        // Back to tag 0, so the next click starts drawing again.
        startButton.setTag(0);

        // 提示用户
        DialogHelper.showToastText("\u5df2\u505c\u6b62");
    }

    @Override
    public void run() {
        // Index of the next command to send; it only moves forward.
        int step = 0;
        //循环执行所有命令
        while (true) {
            // 没有被打断, 并且还有指令时, 继续执行
            if (Thread.interrupted())
                break;
            // 提取指令
            List<Byte> cmds = paintView.getCmds();
            // 如果指令已经执行完, 那么就停止
            if (step >= cmds.size()) {
                // The list is read again on each pass, so the bound is its current size. Finishing
                // is reported through uiHandler because stopDrawing changes views.
                uiHandler.post(this::stopDrawing);
                break;
            }
            // 还有指令, 那么就提取它
            final byte cmd = cmds.get(step);
            final int index = step++;
            // 高亮显示, 不能阻塞线程因为要和小车的发送同步, 不能太慢
            uiHandler.post(() -> drawCurrentStep(index));
            // 尝试执行指令, 有可能被中途打断
            try {
                // 这里可能睡眠，中途有可能被中断
                executeCommand(cmd);
            } catch (InterruptedException e) {
                // An interrupt during sleep ends the thread without posting stopDrawing, since the
                // caller that interrupted handles the stop itself.
                return; // 中断线程
            }
        }

    }

    /**
     * 正式开始发送指令给小车
     */
    private void executeCommand(byte cmd) throws InterruptedException {
        int ms;
        // Values 0..45 turn right by cmd*4 degrees, scaled from the time of one full turn. For
        // example, calibratedMs 3600 and cmd 10 give 3600*4*10/360 = 400 ms. Multiplying before
        // dividing keeps short turns from truncating to zero.
        if (cmd >= 0 && cmd <= 45) {
            //右转时间
            ms = calibratedMs * 4 * cmd / 360;

            //右转
            deviceController.setMotorSpeed(turnSpeed, adjustSpeed(turnSpeed));
            Thread.sleep(applyDeadband(ms));
        } else if (cmd > 45 && cmd <= 89) {
            //左转时间
            ms = calibratedMs * 4 * (cmd - 45) / 360;

            //左转
            deviceController.setMotorSpeed(-turnSpeed, -adjustSpeed(turnSpeed));
            // Values 46..89 turn left by (cmd-45)*4 degrees, with both motor speeds negated. For
            // example, cmd 55 with 3600 ms gives 400 ms. Any other value skips the turn.
            Thread.sleep(applyDeadband(ms));
        }

        //直走
        deviceController.setMotorSpeed(-pivotSpeed, adjustSpeed(pivotSpeed));
        // Every command, turn or not, ends with one forward step lasting stepDelay less the
        // deadband. In that step the left motor gets the negated speed.
        Thread.sleep(applyDeadband(stepDelay));
    }

    /**
     * Shortens a duration by the deadband, floored at 0. For example, 400 with deadband 50 gives
     * 350, while 30 gives 0, and Thread.sleep(0) returns at once.
     */
    private int applyDeadband(int x) {
        return (x - deadband) < 0 ? 0 : (x - deadband);
    }

    @Override
    protected void bindControlButtons(View controlPanelView) {
        //初始化一些控件
        paintView = controlPanelView.findViewById(R.id.bitPaintView);
        TextView clearButton = controlPanelView.findViewById(R.id.textViewClear);
        TextView calibrateButton = controlPanelView.findViewById(R.id.textViewCalibrate);
        startButton = controlPanelView.findViewById(R.id.textViewStart);

        //给按钮添加动作事件
        //校准
        calibrateButton.setOnClickListener(this::onCalibrateClick);

        //启动
        startButton.setTag(0);
        // The tag is set to 0 before any click can arrive. The first click then starts drawing,
        // and the (int) unboxing casts elsewhere never meet a null tag.
        startButton.setOnClickListener(this::onStartClick);

        //清除
        clearButton.setOnClickListener(this::onClearClick);
    }

    @Override
    public void onRunStarted() {
        // Stops any replay when a run starts, so the replay does not keep sending motor commands
        // during the run.
        super.onRunStarted();

        //运行开始时，要停止绘制
        stopDrawing();
    }

    /**
     * Called from the constructor and again on every start, so a new calibration or setting takes
     * effect on the next drawing.
     */
    @Override
    public void loadDefaultSpeeds() {
        // 读取配置
        AppSettings settings = AppSettings.getInstance();

        // 校准时间
        calibratedMs = settings.getDriveTime();

        // 枢轴移动速度(绘制时)
        pivotSpeed = settings.getPivotSpeed();

        // 左右转速度（绘制时)
        turnSpeed = settings.getTurnSpeed();

        // 死区时间
        deadband = settings.getDeadband();

        //步进
        stepDelay = settings.getStepDelay();
    }

    /**
     * 校准动作
     */
    private void onCalibrateClick(View view) {
        //如果正在画线，则返回
        if ((int) startButton.getTag() == 1) {
            // Calibration is refused while a replay is running.
            DialogHelper.showToastTextWithDuration("\u505c\u6b62\u540e\u624d\u80fd\u6821\u51c6", 3);
            return;
        }

        //按默认速度，原地旋转
        long startTime = System.currentTimeMillis();
        // Uses the same signed speeds as a left turn in executeCommand, so the timed turn matches
        // the turns it later scales. Elapsed time is measured from just before this call.
        deviceController.setMotorSpeed(-turnSpeed, -adjustSpeed(turnSpeed));

        //提示
        AppDialog dialog = DialogHelper.buildDialog(
                activity.getActivity(),
                null,
                "\u6821\u51c6\u5c0f\u8f66\u8f6c\u5f2f\u65f6\u95f4",
                (d, w) -> {
                    //点击了停止，则计算时间
                    calibratedMs = (int) (System.currentTimeMillis() - startTime);

                    //停止转动
                    deviceController.setMotorSpeed(0, 0);

                    //提示成功
                    DialogHelper.showTextMessage(activity.getActivity(), "\u6821\u51c6\u6210\u529f!\n\n\u5c0f\u8f66\u8f6c\u4e00\u5708\u7684\u65f6\u95f4\u4e3a: " + calibratedMs + " \u6beb\u79d2\u3002");

                    //保存时间
                    AppSettings.getInstance().setDriveTime(calibratedMs);
                },
                DrawPage::onCalibrateCancel, true);
        // The message shows the previous calibration time before the new one is taken.
        dialog.setMessageText("\u7b49\u5f85\u5c0f\u8f66\u539f\u5730\u8f6c\u5b8c\u4e00\u5708\u540e, \u70b9\u505c\u6b62\u5373\u6821\u51c6\u6210\u529f\u3002\n\n\u4e0a\u6b21\u6821\u51c6\u65f6\u95f4\u4e3a: " + calibratedMs + " \u6beb\u79d2\u3002\n");
        dialog.setPositiveText("\u505c\u6b62").setNegativeText("\u53d6\u6d88\u6821\u51c6");
        // Not cancelable, so the dialog closes only through its two buttons.
        dialog.setCancelable(false);
        // Every dismissal stops the motors, whether it comes from the positive or the negative
        // button. The positive callback also stops them and saves the measured time.
        dialog.setOnDismissListener(d -> onCalibrateDismissed(d));
        dialog.show();
    }

    /**
     * Left empty because the dismiss listener stops the motors on this path too.
     */
    private static void onCalibrateCancel(DialogInterface dialog, int which) {
        return;
    }

    private void onCalibrateDismissed(DialogInterface d) {
        deviceController.setMotorSpeed(0, 0);
    }

    /**
     * 启动按钮处理
     */
    private void onStartClick(View view) {
        // The tag decides the action: 0 starts a replay and anything else stops it.
        if ((int) startButton.getTag() == 0) {
            startDrawing();
        } else {
            stopDrawing();
        }
    }

    /**
     * 绘制一格：高亮显示一格，更新真机执行进度。
     */
    private void drawCurrentStep(int index) {
        paintView.setHighlightReady(true);
        paintView.invalidate();
        paintView.redrawTo(index);
        // The given step is highlighted; the caller has already advanced its index. The highlight
        // is cleared 90 ms later.

        // 延迟一点关闭高亮
        uiHandler.postDelayed(this::stopDrawingFrame, 90);
    }

    /**
     * 重置每一帧
     */
    private void stopDrawingFrame() {
        // Runs 90 ms after each highlight, turning the highlight flag off and requesting a
        // repaint.
        paintView.setHighlightReady(false);
        paintView.invalidate();
    }

    /**
     * 清除按钮处理：要弹出确认框
     */
    private void onClearClick(View view) {
        // Clearing is refused while a replay is running.
        if ((int) startButton.getTag() == 1) {
            DialogHelper.showToastTextWithDuration("\u505c\u6b62\u540e\u624d\u80fd\u6e05\u9664", 3);
            return;
        }

        // paintView is reset only after the user confirms in the query dialog.
        DialogHelper.showQueryDialog(activity.getActivity(), "\u786e\u5b9a\u8981\u6e05\u9664\u5417?", v -> {
            paintView.reset();
        });
    }

}
