/*
 * Drives a camera car's device panel: it requests photos from the current DeviceConnector, shows
 * each returned bitmap, and sends drive, camera and balance-tuning commands through a
 * CameraCarController. Photo capture runs as a loop on a main-thread handler: takePhoto schedules
 * takePhotoRunnable, which asks the connector for a frame. The bitmap listener installed in
 * onInitView shows that frame and, while looping and not paused, schedules the next request.
 * pauseTakePhoto is the shared brake that visibility, server connection, activity state changes
 * and onDestroy set or clear. Incoming frame values refresh four PID seek bars, and releasing a
 * seek bar sends the chosen value back under the same index. The view fields stay null until
 * onInitView assigns them.
 */
package com.daltavex.bitsensorctrlcenter.device.camera_car;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.view.GestureDetector;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupMenu;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.MainActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceView;
import com.daltavex.utils.ui.ZoomTextureView;

import app.ui.ViewAnimator2;
import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import speech2.AsrResultDispatcher;
import speech2.VoiceController;
import app.util.DialogHelper;
import app.util.WakeLockHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

/**
 * Registers itself with MainActivity as a StateListener in the constructor and removes itself in
 * onDestroy, so onStateChange can pause or resume the photo loop.
 */
public class DeviceViewCameraCar extends DeviceView implements MainActivity.StateListener {

    /**
     * Photo requests and frame display are both posted here, so they run on the main thread and
     * takePhoto can cancel a pending request with removeCallbacks.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * While true, takePhoto and takePhotoRunnable both return without acting, which also ends the
     * loop because the bitmap listener schedules the next request only through takePhoto.
     */
    private volatile boolean pauseTakePhoto = false;//暂停拍照
    /**
     * Chooses looping versus single-shot capture; the delayed setup in onInitView overwrites it,
     * looping for local connections and single-shot for remote ones.
     */
    private volatile boolean takePhotoLooping = true;

    /**
     * Persisted under "useBitmakePanelConf" in the sensor prefs by the menu and read back in
     * onInitView.
     */
    private boolean useBitmakePanelConf = false;//true表示使用平衡车默认的功能按钮， false表示使用之前的遥控器。
    /**
     * Tracks which parent currently holds videoContentView; setVideoFullScreen returns early when
     * asked for the current state, so the view is never added to the same parent twice.
     */
    private boolean videoFullScreen = false;//是否视频全屏
    /**
     * Flipped by each single tap on the photo through showCarCtrlButtons.
     */
    private boolean ctrlButtonVisible = false;//控制按钮是否可见
    /**
     * setAccEnabled returns early when this already matches, so the wake lock is acquired and
     * released only on real changes.
     */
    private boolean accEnabled = false;//重力感应

    /**
     * Normal parent of videoContentView; full screen detaches the view from here and leaving full
     * screen adds it back.
     */
    private ViewGroup linearLayoutVideoContent;//播放窗口
    private ViewGroup videoContentView;//播放内容
    private ViewGroup layoutCarCtrl;//控制按钮
    private SeekBar seekbarBalanceKp;//平衡车Kp
    private SeekBar seekbarBalanceKd;//平衡车Kd
    private SeekBar seekbarSpeedKp;//速度Kp
    private SeekBar seekbarSpeedMove;//移动速度
    private TextView textViewBalanceKp;
    private TextView textViewBalanceKd;
    private TextView textViewSpeedKp;
    private TextView textViewSpeedMove;

    private ViewGroup layoutBalanceParams;//调节平衡车参数

    private TextView textViewAccOnText = null;//重力感应打开
    //第二个接收时间显示, 在全屏播放时候显示.
    private TextView textViewReceivedTime2 = null;
    private TextView textViewStatus = null;

    private ImageButton imageButtonTakePhoto;//拍照按钮

    private ImageView imageViewBatteryLow = null;//低电量

    /**
     * The connector's listener from before this view replaced it; onDestroy hands it back. It
     * stays null until the delayed setup in onInitView runs.
     */
    private DeviceConnector.BitmapListener backupOnPhotoReceivedListener = null;

    /**
     * Turns button, tilt and voice input into device commands; built in the constructor with this
     * view and uiOperation.
     */
    private final CameraCarController commandSender;

    /**
     * Shows a toast for photo error broadcasts: type 1 and type 2 each get their own message, and
     * any other type is ignored, including the -1 used when the extra is missing.
     */
    private BroadcastReceiver broadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String ac = intent.getAction();
            // Intents without an action are ignored, so equals is only called on a non-null
            // string.
            if (ac == null) return;
            if (ac.equals("BROADCAST_PHOTO_MESSAGE")) {
                int type = intent.getIntExtra("type", -1);
                switch (type) {
                    case 1: //未拍到照片
                        DialogHelper.showToastTextWithDuration("获取照片失败。\n特别检查摄像头插头是否完全插好。", 3);
                        break;
                    case 2:
                        DialogHelper.showToastTextWithDuration("接收到的照片信息错误", 3);
                        break;
                }
            }
        }
    };

    /**
     * uiOperation is used right after super(deviceId), so it must already be set when the base
     * constructor returns. The state listener and the broadcast receiver registered here are both
     * removed again in onDestroy.
     */
    public DeviceViewCameraCar(String deviceId) {
        super(deviceId);
        commandSender = new CameraCarController(this, uiOperation);
        uiOperation.getActivity().addStateListener(this);
        uiOperation.getActivity().registerReceiver(broadcastReceiver, new IntentFilter("BROADCAST_PHOTO_MESSAGE"));
    }

    /**
     * Sets the looping flag and shows a pause icon while looping or a camera icon in single mode.
     * When the panel is expanded and connected, entering looping mode also requests a photo in 100
     * ms and tells the user, with a longer warning for remote connections. When expanded but not
     * connected, only the flag changes, plus an error toast if the content is visible. When
     * collapsed, only the flag and icon change and nothing is requested.
     */
    private void changeTakePhotoMode(boolean enable) {
        takePhotoLooping = enable;
        if (isExpand()) {
            if (uiOperation.isConnected()) {
                if (takePhotoLooping) {
                    imageButtonTakePhoto.setImageResource(android.R.drawable.ic_media_pause);
                    // takePhoto does nothing while paused, so this starts the loop only if the
                    // content has not been paused.
                    takePhoto(100);
                    if (isContentViewVisible()) {
                        if (uiOperation.getCurrentTask().isRemote())
                            uiOperation.showMessage("已进入远程循环拍照模式!\n\n注意:远程模式循环拍照会加重服务器和网络负担导致拍照不流畅!\n一般情况下尽量少使用该模式!");
                        else
                            uiOperation.showErrorToast("处于循环拍照模式！");
                    }
                } else {
                    imageButtonTakePhoto.setImageResource(android.R.drawable.ic_menu_camera);
                    uiOperation.showErrorToast("处于单次拍照模式！");
                }
            } else {
                if (isContentViewVisible()) {
                    uiOperation.showErrorToast("拍照失败，连上服务器才能拍照！");
                }
            }
        } else {
            if (takePhotoLooping) {
                imageButtonTakePhoto.setImageResource(android.R.drawable.ic_media_pause);
            } else {
                imageButtonTakePhoto.setImageResource(android.R.drawable.ic_menu_camera);
            }
        }
    }

    /**
     * Builds the voice command table only when none is passed in; a non-null list comes back
     * unchanged. Each phrase maps to one controller call, for example "停止" calls stop and "拍照"
     * calls takePhotoDelayed(200). The lambdas ignore their target, args and command parameters.
     */
    @Override
    protected ArrayList<VoiceController.AsrCommand> createAsrCmds(ArrayList<VoiceController.AsrCommand> asrCommands) {
        if (asrCommands == null) {
            asrCommands = new ArrayList<>();
            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.onTiltLeft()), "左转"));
            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.onLandscape()), "右转"));
            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.onTiltForward()), "前进"));
            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.onPortrait()), "后退"));
            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.stop()), "停止"));

            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.zoomOut()), "向上"));
            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.zoomIn()), "向下"));

            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.shoot()), "喇叭"));

            asrCommands.add(new VoiceController.AsrCommand(new AsrResultDispatcher(null, null, (target, args, command) -> commandSender.takePhotoDelayed(200)), "拍照"));
        }
        return asrCommands;
    }

    public boolean isAccEnabled() {
        return accEnabled;
    }

    public boolean isTakePhotoLooping() {
        return takePhotoLooping;
    }

    /**
     * Visible content clears the pause and asks for a photo in 100 ms. Hidden content only sets
     * the pause; a request already posted still runs but returns at once because takePhotoRunnable
     * checks the flag.
     */
    @Override
    public void onContentVisibleChanged(boolean isVisible) {
        if (isVisible) {
            pauseTakePhoto = false;
            takePhoto(100);
        } else {
            pauseTakePhoto = true;
        }
    }

    /**
     * Undoes the setup. It gives the connector back its previous bitmap listener, stops the loop
     * and removes the state listener. It then turns off tilt control, which stops the car and
     * releases the wake lock, leaves full screen and clears the photo. The receiver is nulled
     * after unregistering so a second call skips unregisterReceiver.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        DeviceConnector deviceConnector = uiOperation.getCurrentTask();
        if (deviceConnector != null)
            deviceConnector.setBitmapListener(backupOnPhotoReceivedListener);

        takePhotoLooping = false;
        pauseTakePhoto = true;
        uiOperation.getActivity().removeStateListener(this);
        // Passing true also removes the session callback, which setAccEnabled only does when
        // showMessage is true.
        if (accEnabled)
            setAccEnabled(false, true);
        // Moves the video view back into its inline layout if it was in the full-screen container;
        // otherwise this returns at once.
        setVideoFullScreen(false);
        setDevicePhoto(null);
        if (broadcastReceiver != null) {
            uiOperation.getActivity().unregisterReceiver(broadcastReceiver);
            broadcastReceiver = null;
        }
    }

    /**
     * Looks up the views and wires the gestures, menu, control buttons and PID seek bars. After
     * 500 ms it takes over the connector's bitmap listener and starts or pauses photos to match
     * the current visibility.
     */
    @Override
    @SuppressLint("ClickableViewAccessibility")
    protected void onInitView(@NonNull View contentView) {
        // The saved choice decides whether commands go through the activity's Bitmake panel or
        // through the controller alone, with a null custom device.
        useBitmakePanelConf = AppConfig.getSensorPrefs().getBoolean("useBitmakePanelConf", false);
        if (useBitmakePanelConf)
            commandSender.setCustomDevice(uiOperation.getActivity().getBitmakePanel());
        else
            commandSender.setCustomDevice(null);

        linearLayoutVideoContent = contentView.findViewById(R.id.linearLayoutVideoContent);
        videoContentView = contentView.findViewById(R.id.videoContentView);
        videoContentView.setTag(this);
        videoFullScreen = false;
        layoutCarCtrl = contentView.findViewById(R.id.layoutCarCtrl);
        layoutCarCtrl.setVisibility(View.GONE);
        textViewAccOnText = contentView.findViewById(R.id.textViewAccOnText);
        textViewReceivedTime2 = contentView.findViewById(R.id.textViewReceivedTime2);
        textViewStatus = contentView.findViewById(R.id.textViewStatus);
        imageViewBatteryLow = contentView.findViewById(R.id.imageViewBatteryLow);

        initPIDView(contentView);

        // A single tap toggles the control buttons and a double tap toggles full screen; both
        // return the base listener's result.
        GestureDetector gestureDetector = new GestureDetector(uiOperation.getContext(), new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                showCarCtrlButtons(!ctrlButtonVisible);
                return super.onSingleTapUp(e);
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                setVideoFullScreen(!videoFullScreen);
                return super.onDoubleTap(e);
            }
        });

        // A ZoomTextureView gets the detector through setOnTouchListenerExtra; any other photo
        // view gets it as its plain touch listener.
        View viewPhoto = getPhotoView();
        if (viewPhoto instanceof ZoomTextureView) {
            ((ZoomTextureView) viewPhoto).setOnTouchListenerExtra((v, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        } else {
            viewPhoto.setOnTouchListener((v, motionEvent) -> gestureDetector.onTouchEvent(motionEvent));
        }

        ImageButton imageButtonMenu = contentView.findViewById(R.id.imageButtonMenu);
        // The popup is rebuilt on every click, so its check marks reflect current state: tilt
        // control, looping mode, which controller is in use and whether the PID panel is showing.
        imageButtonMenu.setOnClickListener(v -> {
            PopupMenu popupMenu = new PopupMenu(uiOperation.getContext(), v);
            popupMenu.getMenuInflater().inflate(R.menu.camera_menu, popupMenu.getMenu());
            popupMenu.getMenu().findItem(R.id.menu_item_enable_acc).setChecked(accEnabled);
            popupMenu.getMenu().findItem(R.id.menu_item_video_mode).setChecked(takePhotoLooping);
            popupMenu.getMenu().findItem(R.id.menu_item_ctrl_bitmake).setChecked(useBitmakePanelConf);
            popupMenu.getMenu().findItem(R.id.menu_item_ctrl_old_car).setChecked(!useBitmakePanelConf);

            // PID tuning is offered only with the plain controller and only when getDeviceLevel
            // returns 1.
            boolean enablePID = !useBitmakePanelConf && (getDeviceLevel() == 1);
            MenuItem menuItem = popupMenu.getMenu().findItem(R.id.menu_item_balance_car_config);
            menuItem.setChecked(layoutBalanceParams.getVisibility() == View.VISIBLE);//平衡车参数调节
            menuItem.setEnabled(enablePID);

            popupMenu.setOnMenuItemClickListener(item -> {
                int menuItemId = item.getItemId();
                if (menuItemId == R.id.menu_item_enable_acc) {
                    // The item still holds its old checked state, so negating it gives the new
                    // one.
                    setAccEnabled(!item.isChecked(), true);
                    return true;
                }
                if (menuItemId == R.id.menu_item_video_mode) {
                    changeTakePhotoMode(!takePhotoLooping);
                    return true;
                }

                // Saves the current photo under the frame's index and kind. Without frame data
                // both fall back to 241, the value getDeviceType returns, and any exception from
                // saving is shown in a message dialog.
                if (menuItemId == R.id.menu_item_save_photo) {
                    Bitmap bitmap = getDevicePhoto();
                    if (bitmap != null) {
                        try {
                            BitFrameDecoder frameDecoder = getData();
                            if (frameDecoder != null) {
                                AppConfig.saveBitmapWithIndex(uiOperation.getContext(), bitmap, frameDecoder.getFrame().getIndex(), frameDecoder.getFrame().getKind(), "照片");
                            } else {
                                AppConfig.saveBitmapWithIndex(uiOperation.getContext(), bitmap, 241, 241, "照片");
                            }
                        } catch (Exception e) {
                            DialogHelper.showTextMessage(uiOperation.getActivity(), e.getLocalizedMessage());
                        }
                        bitmap.recycle();
                    } else {
                        uiOperation.showErrorToast("照片不存在, 保存失败");
                    }
                    return true;
                }
                if (menuItemId == R.id.menu_item_browse_photo) {
                    // Opens the file browser activity on the picture directory in view-only mode,
                    // limited to the listed image and video extensions.
                    Intent intent = new Intent(uiOperation.getContext().getString(R.string.filebrowser_show_action));
                    intent.putExtra("rootPath", AppConfig.pictureDir);
                    intent.putExtra("isSelectFile", false);
                    intent.putExtra("fileExt", "*.jpg*.png*.jpeg*.bmp*.gif*.svg*.mp4");
                    intent.putExtra("titlePrefix", "比特照片和视频");
                    intent.putExtra("showAdd", false);
                    getContext().startActivity(intent);
                    return true;
                }
                // Both controller items share this branch, and the choice is saved at once so
                // onInitView restores it. Picking the Bitmake panel also hides the PID panel,
                // which the menu disables in that mode.
                if (menuItemId == R.id.menu_item_ctrl_bitmake || menuItemId == R.id.menu_item_ctrl_old_car) {
                    useBitmakePanelConf = item.getItemId() == R.id.menu_item_ctrl_bitmake;
                    AppConfig.getSensorPrefsEditor().putBoolean("useBitmakePanelConf", useBitmakePanelConf).apply();
                    if (useBitmakePanelConf) {
                        animateShowView(layoutBalanceParams, false, true);
                        commandSender.setCustomDevice(uiOperation.getActivity().getBitmakePanel());
                    } else {
                        commandSender.setCustomDevice(null);
                    }

                    return true;
                }
                // Closing goes through queryHidePIDParams so the user decides whether to save.
                // Opening fades the panel in over 500 ms and scrolls it into view when the fade
                // ends.
                if (menuItemId == R.id.menu_item_balance_car_config) {
                    if (layoutBalanceParams.getVisibility() == View.VISIBLE) {
                        queryHidePIDParams();
                    } else {
                        ViewAnimator2.fadeInWithListener(layoutBalanceParams, View.VISIBLE, 500L, null, new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {

                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                autoScrollCurrentView();
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {

                            }
                        });
                    }
                    return true;
                }
                return false;
            });
            popupMenu.show();
        });

        // The direction buttons use touch listeners, so every touch event, press and release
        // included, reaches the controller. Speaker and camera up and down are single clicks.
        imageButtonTakePhoto = contentView.findViewById(R.id.imageButtonTakePhoto);
        ImageButton imageButtonDown = contentView.findViewById(R.id.imageButtonDown);
        ImageButton imageButtonLeft = contentView.findViewById(R.id.imageButtonLeft);
        ImageButton imageButtonRight = contentView.findViewById(R.id.imageButtonRight);
        ImageButton imageButtonUp = contentView.findViewById(R.id.imageButtonUp);
        ImageButton imageButtonSpeaker = contentView.findViewById(R.id.imageButtonSpeaker);
        ImageButton imageButtonCameraUp = contentView.findViewById(R.id.imageButtonCameraUp);
        ImageButton imageButtonCameraDn = contentView.findViewById(R.id.imageButtonCameraDn);
        imageButtonDown.setOnTouchListener(onCtrlButtonTouchListener);
        imageButtonLeft.setOnTouchListener(onCtrlButtonTouchListener);
        imageButtonRight.setOnTouchListener(onCtrlButtonTouchListener);
        imageButtonUp.setOnTouchListener(onCtrlButtonTouchListener);

        imageButtonSpeaker.setOnClickListener(v -> commandSender.shoot());
        imageButtonCameraDn.setOnClickListener(v -> commandSender.zoomIn());
        imageButtonCameraUp.setOnClickListener(v -> commandSender.zoomOut());
        // In looping mode this button stops the loop. In single mode it clears the pause, asks for
        // one photo in 100 ms and plays the shutter sound, with an extra notice on remote
        // connections.
        imageButtonTakePhoto.setOnClickListener(v -> {
            if (uiOperation.isConnected()) {
                if (isTakePhotoLooping()) {
                    changeTakePhotoMode(false);
                    uiOperation.showErrorToast("已停止循环拍照");
                } else {
                    pauseTakePhoto = false;
                    takePhoto(100);
                    AppConfig.getHostApp().shootSound();
                    if (uiOperation.getCurrentTask().isRemote())
                        uiOperation.showErrorToast("拍照命令已发出,请等待!");
                }
            } else {
                uiOperation.showErrorToast("拍照失败，连上服务器才能拍照！");
            }
        });

        //延时500毫秒后设置照片接收监听并开始拍照
        handler.postDelayed(() -> {
            DeviceConnector deviceConnector = uiOperation.getCurrentTask();
            if (deviceConnector != null) {
                // Local connections start in looping mode and remote ones in single-shot mode.
                changeTakePhotoMode(!deviceConnector.isRemote());

                backupOnPhotoReceivedListener = deviceConnector.getBitmapListener();
                deviceConnector.setBitmapListener(new DeviceConnector.BitmapListener() {

                    // Latest non-null frame; onBitmap writes it and the runnable reads it on the
                    // main thread.
                    private Bitmap bitmap = null;

                    // Shows the stored photo and updates both receive-time labels. Then, while
                    // looping and not paused, it asks for the next photo at once, so a new request
                    // goes out as soon as each frame arrives.
                    private final Runnable runnable = () -> {
                        Bitmap bitmap = this.bitmap;
                        if (bitmap != null) {
                            setDevicePhoto(bitmap);
                            updateReceivedTime();
                        } else
                            setDevicePhoto(null);

                        if (!pauseTakePhoto && takePhotoLooping) {
                            if (this.bitmap != null)
                                takePhoto(0);
                            else
                                takePhoto(1000);//图片为空延时1秒钟再次执行拍照
                        }
                    };

                    // Null frames are dropped. Each non-null frame overwrites the stored one and
                    // posts the runnable, so the display and the next request run on the main
                    // thread whatever thread delivers the frame.
                    @Override
                    public void onBitmap(Bitmap _bitmap, boolean _hasMosaic) {
                        if (_bitmap == null) return;
                        bitmap = _bitmap;
                        handler.post(runnable);
                    }
                });
            }

            // Applies the current visibility just as a visibility change would, starting the loop
            // or leaving it paused.
            onContentVisibleChanged(isContentViewVisible());
        }, 500L);
    }

    /**
     * Copies frame values into the PID controls: what == -1 updates all four, otherwise only the
     * one whose index equals what. Each value is shifted by its minimum to get seek bar progress,
     * e.g. Kp 300 gives progress 250. setProgress sends nothing back, because sending happens only
     * in onStopTrackingTouch. Returns false without frame data, otherwise the base result.
     */
    @Override
    protected boolean onReceiveData(int what) {
        BitFrameDecoder frameDecoder = getData();
        if (frameDecoder == null) return false;

        if (what == -1 || what == 15) {
            Integer kp = frameDecoder.getIntValue(15);
            if (kp != null) {
                seekbarBalanceKp.setProgress(kp - seekbarBalanceKpMIN);
                textViewBalanceKp.setText(String.valueOf(kp));
            }
        }
        if (what == -1 || what == 14) {
            Integer kd = frameDecoder.getIntValue(14);
            if (kd != null) {
                seekbarBalanceKd.setProgress(kd - seekbarBalanceKdMIN);
                textViewBalanceKd.setText(String.valueOf(kd));
            }
        }
        if (what == -1 || what == 13) {
            Integer kp = frameDecoder.getIntValue(13);
            if (kp != null) {
                seekbarSpeedKp.setProgress(kp - seekbarSpeedKpMIN);
                textViewSpeedKp.setText(String.valueOf(kp));
            }
        }
        if (what == -1 || what == 8) {
            Integer kp = frameDecoder.getIntValue(8);
            if (kp != null) {
                seekbarSpeedMove.setProgress(kp - seekbarSpeedMoveMIN);
                textViewSpeedMove.setText(String.valueOf(kp));
            }
        }

        return super.onReceiveData(what);
    }

    /**
     * Takes a single photo only in single mode and requests no photo in looping mode. The base
     * refresh runs only when frame data exists.
     */
    @Override
    protected void onRefreshClicked(@Nullable BitFrameDecoder frameDecoder) {
        if (uiOperation.isConnected()) {
            if (!isTakePhotoLooping()) {
                pauseTakePhoto = false;
                takePhoto(100);
                AppConfig.getHostApp().shootSound();
                if (uiOperation.getCurrentTask().isRemote())
                    uiOperation.showErrorToast("拍照命令已发出,请等待!");
            }
        } else {
            uiOperation.showErrorToast("拍照失败，连上服务器才能拍照！");
        }
        if (frameDecoder != null)
            super.onRefreshClicked(frameDecoder);
    }

    /**
     * Reconnecting resumes photos to match visibility; losing the connection pauses them.
     */
    @Override
    public void onServerConnectionChanged(boolean connected) {
        super.onServerConnectionChanged(connected);
        if (connected) {
            onContentVisibleChanged(isContentViewVisible());
        } else {
            pauseTakePhoto = true;
        }
    }

    /**
     * 当前状态发生变化了
     */
    @Override
    public void onStateChange(int state) {
        // State 1 resumes photos to match visibility and state 2 pauses them; any other state is
        // ignored.
        switch (state) {
            case 1: {
                onContentVisibleChanged(isContentViewVisible());
                break;
            }
            case 2:
                pauseTakePhoto = true;
                break;
        }
    }

    /**
     * Does nothing when the value is unchanged, which keeps each wake lock acquire paired with one
     * release. Only with showMessage true is the controller registered or removed as the
     * activity's session callback and a toast shown. The wake lock, the indicator and the stop on
     * disable happen in both cases.
     */
    public void setAccEnabled(boolean accEnabled, boolean showMessage) {
        if (this.accEnabled == accEnabled) return;
        this.accEnabled = accEnabled;
        if (showMessage) {
            if (this.accEnabled) {
                uiOperation.getActivity().registerSessionCallback(commandSender);
                DialogHelper.showToastTextWithDuration("开启重力感应控制", 1);
            } else {
                uiOperation.getActivity().registerSessionCallback(null);
                DialogHelper.showToastText("关闭重力感应控制");
            }
        }

        WakeLockHolder wakeLockHolder = uiOperation.getActivity().getWakeLockHolder();
        if (this.accEnabled) {
            if (wakeLockHolder != null)
                wakeLockHolder.acquire();
            if (textViewAccOnText != null)//启用重力感应控制图标
                textViewAccOnText.setVisibility(View.VISIBLE);
        } else {
            //禁用重力控制
            commandSender.stop();//先停车
            if (wakeLockHolder != null)
                wakeLockHolder.release();
            if (textViewAccOnText != null)//停用重力感应控制图标
                textViewAccOnText.setVisibility(View.GONE);
        }
    }

    /**
     * Moves videoContentView between its inline layout and the activity's full-screen container,
     * removing it from one before adding it to the other, since an Android view can have only one
     * parent. Entering shows the control buttons unless the Bitmake panel is shown, along with the
     * second time label. Leaving hides the buttons, panel and label and exits full screen. The
     * battery blink is restarted if it is on.
     */
    public void setVideoFullScreen(boolean isFullScreen) {
        if (this.videoFullScreen == isFullScreen) return;
        this.videoFullScreen = isFullScreen;
        ViewGroup parentView = uiOperation.getActivity().getFullScreenContainer();
        MainActivity mainActivity = uiOperation.getActivity();
        if (this.videoFullScreen) {
            mainActivity.enterFullScreen();
            linearLayoutVideoContent.removeView(videoContentView);
            parentView.addView(videoContentView);
            parentView.setBackgroundColor(Color.BLACK);

            //显示控制按钮
            showCarCtrlButtons(!mainActivity.getBitmakePanel().isPanelShown());

            //显示接收第二时间
            textViewReceivedTime2.setVisibility(View.VISIBLE);
        } else {
            parentView.removeView(videoContentView);
            parentView.setBackgroundColor(Color.TRANSPARENT);
            linearLayoutVideoContent.addView(videoContentView);
            textViewReceivedTime2.setVisibility(View.GONE);

            showCarCtrlButtons(false);
            mainActivity.getBitmakePanel().hidePanel();
            mainActivity.exitFullScreen();
        }
        if (batteryLowAnimationOn)
            imageViewBatteryLow.startAnimation(getBatteryLowAnimation());
    }

    /**
     * Passes every touch event on the four direction buttons to the controller with the button's
     * id; its return value decides whether the button consumes the event.
     */
    private final View.OnTouchListener onCtrlButtonTouchListener = new View.OnTouchListener() {
        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            return commandSender.onDirectionTouch(v.getId(), event);
        }
    };

    /**
     * Records visibility so the next single tap toggles it, then animates the control layout.
     */
    public void showCarCtrlButtons(boolean visible) {
        ctrlButtonVisible = visible;
        animateShowView(layoutCarCtrl, visible, true);
    }

    /**
     * Requests a photo by running a null command on the current connector. It checks the pause
     * again because it can run up to the posted delay after being scheduled.
     */
    private final Runnable takePhotoRunnable = () -> {
        if (pauseTakePhoto) return;
        DeviceConnector deviceConnector = uiOperation.getCurrentTask();
        if (deviceConnector != null)
            deviceConnector.runCommand(null);
    };

    public void takePhoto(int delayed) {
        // Each call posts the same runnable. A request still pending is replaced, so calls made
        // before it runs are merged into one.
        if (pauseTakePhoto) return;
        handler.removeCallbacks(takePhotoRunnable);
        handler.postDelayed(takePhotoRunnable, delayed);
    }

    /**
     * Shows the voltage with two decimals, e.g. 7.4 becomes "7.40V", followed by a status note.
     * Only status 3 starts the blinking low-battery icon; statuses 1, 2 and any other value stop
     * it. The default locale decides the decimal separator.
     */
    @Override
    public void updateBatteryVoltage(double voltage, int batteryStatus) {
        super.updateBatteryVoltage(voltage, batteryStatus);
        if (textViewStatus.getVisibility() == View.GONE)
            textViewStatus.setVisibility(View.VISIBLE);
        String s = String.format(Locale.getDefault(), "%1.2fV", voltage);

        switch (batteryStatus) {
            case 1: {
                switchBatteryLowAnimation(false);
                s += " 电压较低请充电";
                break;
            }
            case 2: {
                switchBatteryLowAnimation(false);
                s += " 电压很低请充电";
                break;
            }
            case 3: {
                s += " 电压严重不足";
                switchBatteryLowAnimation(true);
                break;
            }
            default: {
                switchBatteryLowAnimation(false);
                s += " 电压正常";
                break;
            }
        }
        textViewStatus.setText(s);
    }

    /**
     * Tells switchBatteryLowAnimation to skip repeat calls and tells setVideoFullScreen to restart
     * the blink.
     */
    private boolean batteryLowAnimationOn = false;
    private Animation batteryLowAnimation = null;

    /**
     * Builds on first use a 1 s alpha fade from 0.05 to 1 that repeats forever and reverses each
     * round, so the icon pulses.
     */
    @NonNull
    private Animation getBatteryLowAnimation() {
        if (batteryLowAnimation == null) {
            batteryLowAnimation = new AlphaAnimation(0.05F, 1F);
            batteryLowAnimation.setDuration(1000L);
            batteryLowAnimation.setRepeatCount(Animation.INFINITE);
            batteryLowAnimation.setRepeatMode(Animation.REVERSE); // 设置在播放下一轮动画前，将会进行反转
        }
        return batteryLowAnimation;
    }

    /**
     * Switching on shows the icon and starts the pulse. Switching off hides it, clears it and
     * drops the animation, so the next switch-on builds a fresh one.
     */
    private void switchBatteryLowAnimation(boolean open) {
        if (batteryLowAnimationOn == open) return;

        batteryLowAnimationOn = open;

        if (batteryLowAnimationOn) {
            imageViewBatteryLow.setVisibility(View.VISIBLE);
            imageViewBatteryLow.startAnimation(getBatteryLowAnimation());
        } else {
            imageViewBatteryLow.setVisibility(View.GONE);
            imageViewBatteryLow.clearAnimation();
            batteryLowAnimation = null;
        }
    }

    /**
     * Also writes HH:mm:ss to the second time label, which is visible only in full screen.
     */
    @Override
    public void updateReceivedTime() {
        super.updateReceivedTime();
        @SuppressLint({"SimpleDateFormat", "LocalSuppress"})
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
        String s = sdf.format(new Date());
        textViewReceivedTime2.setText(s);
    }

    // 这些常量用于界面SeekBar与相应参数之间的转换。
    private static final int seekbarBalanceKpMIN = 50;
    /**
     * Each seek bar has MAX - MIN steps and shows progress + MIN; for balance Kp the max is 670,
     * so progress 0 reads 50 and 670 reads 720.
     */
    private static final int seekbarBalanceKpMAX = 720;
    private static final int seekbarBalanceKdMIN = 1;
    private static final int seekbarBalanceKdMAX = 20;
    private static final int seekbarSpeedKpMIN = 10;
    private static final int seekbarSpeedKpMAX = 90;
    private static final int seekbarSpeedMoveMIN = 10;
    private static final int seekbarSpeedMoveMAX = 100;

    /**
     * Sets up four seek bars the same way. The label follows progress while dragging, and on
     * release one control message carries the value under index 15, 14, 13 or 8, the same index
     * onReceiveData reads, with the frame kind. Without frame data a release sends nothing.
     */
    private void initPIDView(@NonNull View contentView) {
        seekbarBalanceKp = contentView.findViewById(R.id.seekbarBalanceKp);
        seekbarBalanceKp.setMax(seekbarBalanceKpMAX - seekbarBalanceKpMIN);
        textViewBalanceKp = contentView.findViewById(R.id.textViewBalanceKp);
        seekbarBalanceKd = contentView.findViewById(R.id.seekbarBalanceKd);
        seekbarBalanceKd.setMax(seekbarBalanceKdMAX - seekbarBalanceKdMIN);
        textViewBalanceKd = contentView.findViewById(R.id.textViewBalanceKd);
        seekbarSpeedKp = contentView.findViewById(R.id.seekbarSpeedKp);
        seekbarSpeedKp.setMax(seekbarSpeedKpMAX - seekbarSpeedKpMIN);
        textViewSpeedKp = contentView.findViewById(R.id.textViewSpeedKp);
        seekbarSpeedMove = contentView.findViewById(R.id.seekbarSpeedMove);
        seekbarSpeedMove.setMax(seekbarSpeedMoveMAX - seekbarSpeedMoveMIN);
        textViewSpeedMove = contentView.findViewById(R.id.textViewSpeedMove);

        seekbarBalanceKp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewBalanceKp.setText(String.valueOf(progress + seekbarBalanceKpMIN));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // Because sending happens only on release, a drag produces one message rather than
                // one per step.
                BitFrameDecoder frameDecoder = getData();
                if (frameDecoder == null) return;
                uiOperation.sendMessage(SensorMessage.getControlMessage(frameDecoder.getFrame().getKind(),
                        15, seekBar.getProgress() + seekbarBalanceKpMIN));
            }
        });

        seekbarBalanceKd.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewBalanceKd.setText(String.valueOf(progress + seekbarBalanceKdMIN));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BitFrameDecoder frameDecoder = getData();
                if (frameDecoder == null) return;
                uiOperation.sendMessage(SensorMessage.getControlMessage(frameDecoder.getFrame().getKind(),
                        14, seekBar.getProgress() + seekbarBalanceKdMIN));
            }
        });

        seekbarSpeedKp.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewSpeedKp.setText(String.valueOf(progress + seekbarSpeedKpMIN));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BitFrameDecoder frameDecoder = getData();
                if (frameDecoder == null) return;
                uiOperation.sendMessage(SensorMessage.getControlMessage(frameDecoder.getFrame().getKind(),
                        13, seekBar.getProgress() + seekbarSpeedKpMIN));
            }
        });

        seekbarSpeedMove.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                textViewSpeedMove.setText(String.valueOf(progress + seekbarSpeedMoveMIN));
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                BitFrameDecoder frameDecoder = getData();
                if (frameDecoder == null) return;
                uiOperation.sendMessage(SensorMessage.getControlMessage(frameDecoder.getFrame().getKind(),
                        8, seekBar.getProgress() + seekbarSpeedMoveMIN));
            }
        });

        layoutBalanceParams = contentView.findViewById(R.id.layoutBalanceParams);

        // Closing the panel first asks whether to save the values.
        contentView.findViewById(R.id.viewCloseBalanceParams).setOnClickListener(v -> queryHidePIDParams());

        contentView.findViewById(R.id.viewPIDHelp).setOnClickListener(v -> {
            DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(),
                    Html.fromHtml("<b>直立平衡PD参数调节方法：</b><br>" +
                            "把P值调为300，D值调为1，然后在此基础上，小车的重量越大，P和D值相应调大，" +
                            "并且确保小车运行时晃动最小;<br><br>" +
                            "<b>速度平衡PI参数调节方法：</b><br>" +
                            "把P值调为80，在此基础上微调P值，使得小车保持平衡的同时，速度接近于零.<br><br>" +
                            "<b>移动速度参数调节方法：</b><br>" +
                            "请调整到合适的速度，速度太快小车容易倒.<br><br>" +
                            "<b>注意：</b>如果小车的结构改变，则需要重新调整参数."),
                    "平衡车参数说明");

        });

        // Confirming sends the gyro level adjust message for the current frame kind; without frame
        // data only a failure toast appears.
        contentView.findViewById(R.id.viewPIDAdjustAngle).setOnClickListener(v -> {
            DialogHelper.showQueryDialogWithTitle(uiOperation.getActivity(),
                    "由于结构原因，在平衡车竖直放置的时候，陀螺仪模块可能并不是处于水平状态，这时平衡车可能不稳定，校准方法如下：\n\n" +
                            "手扶平衡车处于竖直状态，点击本对话框的确定按钮，即可自动校准。\n" +
                            "如果前后遥控不灵活，可在小车正常站立的时候再次打开本对话框，再次校准一次。",
                    "陀螺仪水平校准", v1 -> {
                        BitFrameDecoder frameDecoder = getData();
                        if (frameDecoder == null) {
                            DialogHelper.showToastTextWithDuration("校准失败！", 3);
                        } else {
                            uiOperation.sendMessage(BitSensorMessageCameraCar.getAdjustAngleMessage(
                                    frameDecoder.getFrame().getKind()));
                            DialogHelper.showToastTextWithDuration("校准成功！", 1);
                        }
                    });
        });
    }

    /**
     * Asks whether to keep the PID values permanently, and either choice hides the panel. "保存"
     * sends a save-config message for the current frame kind, or reports failure without frame
     * data, while "不保存" only shows a toast.
     */
    private void queryHidePIDParams() {
        DialogHelper.showTwoButtonDialog(uiOperation.getActivity(),
                "确定要永久保存平衡小车的PID参数吗？\n\n" +
                        "如果 不保存 则下次开机，参数恢复到修改之前的值。",
                "保存并关闭",
                "保存", v12 -> {
                    animateShowView(layoutBalanceParams, false, true);
                    BitFrameDecoder frameDecoder = getData();
                    if (frameDecoder == null) {
                        DialogHelper.showToastTextWithDuration("保存失败！", 3);
                    } else {
                        uiOperation.sendMessage(BitSensorMessageCameraCar.getSaveConfigMessage(
                                frameDecoder.getFrame().getKind()));
                        DialogHelper.showToastTextWithDuration("保存成功！", 1);
                    }
                },
                "不保存", v1 -> {
                    animateShowView(layoutBalanceParams, false, true);
                    DialogHelper.showToastText("未保存！");
                });
    }

    @Override
    protected String getDefaultDeviceName() {
        return "视频与控制";
    }

    /**
     * The same value is the fallback index and kind when a photo is saved without frame data.
     */
    @Override
    public int getDeviceType() {
        return 241;
    }

    @Override
    protected int getViewResourceId() {
        return R.layout.device_camera_car;
    }

    @Override
    public boolean isVoiceCtrlEnabled() {
        return true;//支持语音控制
    }
}
