/*
 * Abstract base for one device panel in the device list. It inflates the panel and its status bar
 * once and fills the sensor rows through createSensorView. It then keeps the panel current from
 * "DU_<address>" broadcasts that carry a sensor index. It also handles the config dialog (rename,
 * change address, cloud UI sync, program upload), registration with the server, and voice
 * commands. Every view, handler and receiver goes through the static uiOperation, which must be
 * set before any instance is built. Each row adds a Field2 to sensorItems before its view is made,
 * puts its label view in sensorViews and adds its voice commands to asrCmds, all keyed by sensor
 * index. All updates run on one main-looper handler.
 */
package com.daltavex.bitsensorctrlcenter.device;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Build;
import android.os.Debug;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.deviceui.DeviceUI;
import com.daltavex.bitcore.deviceui.SensorUIItem;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitremote.xmpp.msgtask.AlarmTask;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.MainActivity;
import com.daltavex.bitsensorctrlcenter.UIOperation;
import com.daltavex.bitsensorctrlcenter.device.custom.BitSensorMessageCustom;
import com.daltavex.utils.ui.ZoomTextureView;
import com.daltavex.zxing.ScanQRCodeActivity;
import com.cpiz.android.bubbleview.BubbleTextView;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;

import speech2.AsrPanel;
import speech2.AsrResultDispatcher;
import speech2.VoiceController;

import app.article.ArticleDocument;
import app.article.ProgramSerializer;

import app.dornevia.web.Downloader;
import app.dornevia.web.UserSession;

import app.device.DeviceUiDao;

import app.device2.BitFrameDecoder;
import app.device2.DeviceConnector;
import app.device2.DeviceRecord;

import app.emotion.EmotionParser;

import app.ui.InputDialogHelper;
import app.ui.NumberInputDialog;
import app.ui.ViewAnimator2;

import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.SerializableSparseArray;
import app.util.SnackbarHelper;

import app.wifi.WifiScanUtil;

import dialogs.AppDialog;

import view.ChoiceField;
import view.Field2;
import view.Options;
import view.PackedValueField;
import view.PressureField;
import view.ScaledField;
import view.TextField;

import httpclient.HttpCallback;
import menu.PopupMenuItem;

import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * 设备数据视图
 */
@SuppressLint("SimpleDateFormat")
public abstract class DeviceView implements AsrPanel {
    /**
     * Intent action that RawCodeReceiver listens for while the config dialog is showing. The
     * broadcast must carry an int "deviceAddr" equal to this panel's address and a "rawCode"
     * string. Broadcasts for any other address are ignored.
     */
    public static final String CodeBroadcast_ACTION = "CodeBroadcast_ACTION";
    //可识别的设备地址文本
    protected String deviceIdString = "";
    //创客核心组件, 设备界面用来设置状态栏, 连接本地服务发送消息
    public static UIOperation uiOperation;
    //本界面的根视图
    protected View myView = null;
    //状态栏上的时间
    protected TextView textViewReceivedTime = null;
    //状态栏上的设备名称
    protected TextView textViewDeviceName = null;
    //状态栏上的电池电压
    protected TextView textViewBatteryVoltage = null;
    //状态栏上的注册设备按钮
    protected TextView textViewRegisterDevice = null;
    //状态栏上除了展开按钮以外其他功能按钮
    protected ImageView imageViewRefresh = null;
    /**
     * Tool buttons on the status bar that showToolButtons fades in and out. The voice button is
     * only touched when isVoiceCtrlEnabled() is true, and the chart button only when
     * sensorChartCount is above zero. The edit and refresh buttons always follow the expand state.
     */
    protected ImageView imageViewShowChart = null;
    protected ImageView imageViewVoice = null;
    protected ImageView imageViewEdit = null;
    //保存状态栏上的标签对象
    protected SparseArray<TextView> sensorViews = new SparseArray<>();
    //用于将数据匹配到UI上的传感器对象
    protected SerializableSparseArray<Field2> sensorItems = new SerializableSparseArray<>();

    //状态栏
    private ViewGroup layoutNameBar;
    //需要采集标记
    protected View viewNeedCollect;
    //状态栏上的展开扩展按钮
    private ImageView imageViewExpand;
    //主要内容视图
    private ViewGroup viewContent;
    //设备照片视图
    private View photoView = null;
    //支持图表的传感器数量
    protected int sensorChartCount = 0;
    /**
     * Set from sensor frame kind 63 through convertDeviceLevel, or directly by
     * setDefaultDeviceLevel. While it stays negative, checkDeviceLevelReceived keeps asking for a
     * full refresh. createSensorView reads it when building a PM2.5 row, so its value at build
     * time picks the field type.
     */
    private int deviceLevel = -1;     //设备等级, -1为尚未获取
    /**
     * Set true the first time the name bar is tapped. Nothing in this class clears it; callers
     * read it through isExpandedByUser().
     */
    private boolean expandedByUser = false;
    /**
     * Stored flag read back by getNeedCollect(). setNeedCollect also paints viewNeedCollect with
     * the accent colour when true and the dark primary colour when false.
     */
    private boolean needCollect = false;
    /**
     * One receiver instance is reused for every config dialog this panel opens. The dialog's show
     * listener registers it and points it at the dialog. The dismiss listener unregisters it and
     * clears the dialog reference.
     */
    private final RawCodeReceiver codeBroadcastReceiver = new RawCodeReceiver();

    /**
     * Polls for the device level only when a subclass returns true from wantDeviceLevel(). Every 2
     * s, while the level is still negative, it sends a silent refresh-all message. Trace: the
     * count goes 0→15, with one send at each step and another at count 15 without rescheduling. So
     * at most 16 requests go out per instance, and they stop as soon as a kind 63 frame sets the
     * level.
     */
    private void checkDeviceLevelReceived() {
        if (!wantDeviceLevel()) {
            return;
        }
        dataUpdateHandler.postDelayed(() -> {
            // onDestroy clears myView, so a poll still queued after the panel is torn down returns
            // without sending.
            if (myView == null) {
                return;
            }
            if (deviceLevel <0) {
                uiOperation.sendMessage(
                        SensorMessage.getRefreshAllMessage().setShootSound(false));
                if (deviceLevelRefreshCount < 15) {
                    ++deviceLevelRefreshCount;
                    checkDeviceLevelReceived();
                }
            }
        }, 2000);
    }

    /**
     * Hook that defaults to false. A subclass returns true to make getMyView start the
     * device-level polling in checkDeviceLevelReceived.
     */
    public boolean wantDeviceLevel() { return false; }

    /**
     * Never reset, so the 15 retries are a budget for the whole life of this instance, not for
     * each call of getMyView.
     */
    private int deviceLevelRefreshCount = 0;
    /**
     * When non-null, the logo tap opens this URL instead of the article for the device ID, and the
     * help URL check in onDeviceLogoClicked applies.
     */
    private String helpUrl = null;

    public void setHelpUrl(String helpUrl) {
        this.helpUrl = helpUrl;
    }

    public abstract int getDeviceType();

    /**
     * Unregisters the data receiver once and nulls it, so a second onDestroy does not unregister
     * twice. Clearing myView makes isViewReady() false, so data posts already queued on the
     * handler do nothing. It also lets the next getMyView inflate a fresh panel.
     */
    public void onDestroy() {
        if (broadcastReceiverDataUpdate != null) {
            uiOperation.getContext().unregisterReceiver(broadcastReceiverDataUpdate);
            broadcastReceiverDataUpdate = null;
        }
        //摧毁视图
        if (myView != null) {
            myView.setTag(null);
            myView = null;
        }
    }

    protected abstract int getViewResourceId();

    protected abstract void onInitView(View rootView);

    /**
     * Builds the panel lazily and returns the same view on later calls. The common status bar
     * widgets are found and wired first. The subclass fills its own content in onInitView.
     * Device-level polling starts last, after the subclass has had its chance to change
     * wantDeviceLevel's inputs.
     */
    public View getMyView() {
        if (myView != null) {
            return myView;
        }

        myView = LayoutInflater.from(uiOperation.getContext()).inflate(getViewResourceId(), null);
        // The tag lets code holding only the View get back to this DeviceView; onDestroy clears it
        // again.
        myView.setPadding(0, 10, 0, 10);
        myView.setTag(this);

        // The button's tag holds the register mode set by setRegisterMode. The click handler reads
        // it to choose between the first-registration prompt and the ID-conflict prompt.
        textViewRegisterDevice = myView.findViewById(R.id.textViewRegisterDevice);
        textViewRegisterDevice.setOnClickListener(new View.OnClickListener() {
            // Registration by the admin account runs three steps 1 s apart on the main-thread
            // handler. First X1 goes to this address. Then X2 carries the current raw frame,
            // skipped when the data is idle. Finally the server registration runs. Each byte of
            // the X2 payload goes through AppConfig.e before sending.
            private void sendX1Then() {
                uiOperation.sendMessage(SensorMessage.getX1Message(getAddr()).setShootSound(true));
                dataUpdateHandler.postDelayed(()-> sendX2Then(), 1000);
            }

            private void sendX2Then() {
                BitFrameDecoder data = getData();
                if (!data.isIdle()) {
                    byte[] bs = data.getRaw();
                    for (int i = 0; i < bs.length; ++i) {
                        bs[i] = AppConfig.e(bs[i]);
                    }
                    uiOperation.sendMessage(SensorMessage.getX2Message(getAddr(), bs).setShootSound(true));
                }
                dataUpdateHandler.postDelayed(()-> registerNow(), 1000);
            }

            private void registerNow() {
                // Registers under the current device name and address. When the server assigns an
                // ID, the activity refresh is delayed 1 s. This gives the name frame sent by
                // doRegisterDevice time to reach the device first. onFinish does nothing here.
                doRegisterDevice(uiOperation.getService(), dataUpdateHandler, uiOperation.getActivity(),
                        getAddr(), getDeviceName(), new RegisterCallback() {
                            private void refreshUi() {
                                uiOperation.getActivity().requestRefresh();
                            }

                            @Override
                            public void onDeviceIdAssigned(long deviceId) {
                                dataUpdateHandler.postDelayed(()-> refreshUi(), 1000);
                            }

                            @Override
                            public void onFinish() {
                            }
                        });
            }

            @Override
            public void onClick(View v) {
                // The account name compared here case-insensitively skips every confirmation and
                // runs the X1/X2 sequence before registering. All other accounts go through the
                // dialogs below.
                if ("devadmin".compareToIgnoreCase(UserSession.load(getContext()).getUserName()) == 0) {
                    sendX1Then();
                } else {
                    // The tag is null until updateRegisterStatus has run, 500 ms after the panel
                    // is built, so an earlier tap is ignored. A tag that is not an Integer would
                    // throw here.
                    Object tagObj = v.getTag();
                    if (tagObj == null) return;
                    int regState = (Integer) tagObj;
                    Spanned spannedMsg = null;
                    // Mode 1 means unregistered and asks for confirmation to register. Mode 2
                    // means ID conflict and asks to re-register. Mode 3 and any other value return
                    // without a dialog for these accounts.
                    if (regState == 1) {
                        spannedMsg = Html.fromHtml("注册后设备将获得一个唯一的ID, " +
                                "支持自定义界面等高级功能。<br><br>" +
                                "只能对单个模块进行注册，" +
                                "如果网络中有多个比特创客Wi-Fi模块组网相连，" +
                                "<font color=yellow>" +
                                "请务必关闭其他比特创客模块，" +
                                "否则可能会导致多个模块的ID一样，" +
                                "导致设备界面显示不正常！</font>" +
                                "<br><br>" +
                                "确定要注册吗?");
                    }
                    else if (regState == 2) {
                        BitFrameDecoder data = getData();
                        spannedMsg = Html.fromHtml("当前网络中存在多个相同ID的设备，" +
                                "这会影响设备的界面显示。<br><br>" +
                                "<font color=yellow>" +
                                "冲突设备ID: " + (data != null ? data.getFrame().getDeviceId() : 0xffffffffL) +
                                "</font>" +
                                "<br><br>" +
                                "请重新注册当前设备，" +
                                "获取新的设备ID。" +
                                "注册后，当前设备的自定义界面会被清除。" +
                                "<br><br>" +
                                "确定要重新注册当前设备吗?");
                    }
                    else {
                        return;
                    }
                    DialogHelper.showQueryDialog(uiOperation.getActivity(), spannedMsg, (view)->{
                        registerNow();
                    });
                }
            }
        });

        // Marker view coloured by setNeedCollect. It only exists after this method has run, so
        // setNeedCollect must not be called before getMyView.
        viewNeedCollect = myView.findViewById(R.id.viewNeedCollect);

        //内容视图
        viewContent = myView.findViewById(R.id.linearLayoutContent);
        // Content starts INVISIBLE, neither VISIBLE nor GONE. So the first expandView(true) goes
        // ahead, and the first name-bar tap, which tests for GONE, is treated as a collapse.
        viewContent.setVisibility(View.INVISIBLE);
        imageViewExpand = myView.findViewById(R.id.imageViewExpand);
        textViewDeviceName = myView.findViewById(R.id.textViewDeviceName);
        textViewDeviceName.setTextColor(Color.BLACK);

        imageViewVoice = myView.findViewById(R.id.imageViewVoice);
        // The voice button is wired only if the layout has one and the subclass enables voice
        // control. When the platform lacks speech support, a tap only shows the unsupported
        // message.
        if (imageViewVoice != null && isVoiceCtrlEnabled()) {
            if (VoiceController.isSupported()) {
                imageViewVoice.setOnClickListener(v -> {
                    Object o = v.getTag();
                    // A tag of null or 0 means this panel is not the voice target, so a tap
                    // selects it. Any other value means it is the target, so the tap clears the
                    // sensor view's target.
                    if (o == null || ((Integer) o) == 0) {
                        selectForAsr();
                    } else {
                        uiOperation.getSensorView().setTarget(null, null);
                    }
                });
            } else {
                imageViewVoice.setOnClickListener(v -> {
                    uiOperation.showErrorToast(VoiceController.unsupportedMessage());
                });
            }
        }

        // Captured once at build time. The name-bar listener below uses this same decoder for the
        // error dialog, even after newer frames arrive.
        BitFrameDecoder data = getData();
        imageViewEdit = myView.findViewById(R.id.imageViewEdit);
        if (imageViewEdit != null) {
            // A ready device gets the red edit icon, which hints that its program can be edited in
            // the config dialog.
            if (data != null && data.isReady()) {
                imageViewEdit.setImageResource(R.drawable.edit_red);
            }
            imageViewEdit.setOnClickListener(v -> showDeviceConfigDialog());
        }

        //给点击事件, 用于展开ui的收缩状态
        layoutNameBar = myView.findViewById(R.id.layoutNameBar);
        if (layoutNameBar != null) {
            // The title is drawn now. The registration badge waits 500 ms so it does not run in
            // the same pass that builds the view.
            updateDeviceTitle();
            dataUpdateHandler.postDelayed(()-> updateRegisterStatus(), 500);
            layoutNameBar.setOnClickListener(v -> {
                // Tapping the bar toggles the content: it expands only when the content is GONE
                // and collapses otherwise, and always shows the tool buttons with animation.
                expandedByUser = true;
                if (viewContent != null) {
                    expandView(viewContent.getVisibility() == View.GONE, true, true);
                }
                // Once updateReceivedTime has set isUserCodeError, every tap also shows the
                // captured decoder's getName() text under the user-code error title.
                if (isUserCodeError && data!=null) {
                    DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(), data.getName(), "用户代码运行错误消息");
                }
            });
        }

        imageViewRefresh = myView.findViewById(R.id.imageViewRefresh);
        if (imageViewRefresh != null) {
            imageViewRefresh.setOnClickListener(v -> {
                // Reads the decoder again at click time, so a device that appeared after the panel
                // was built can still be refreshed.
                onRefreshClicked(getData());
            });
        }

        imageViewShowChart = myView.findViewById(R.id.imageViewShowChart);
        if (imageViewShowChart != null) {
            imageViewShowChart.setOnClickListener(v -> {
                BitFrameDecoder data12 = getData();
                // sensorChartCount is only raised while createSensorView builds chartable rows. A
                // panel with no such rows, or with no data, refuses to open the chart.
                if (data12 == null || getSensorChartCount()==0) {
                    uiOperation.showErrorToast("本设备不支持显示图表!");
                    return;
                }
                uiOperation.openChartActivity(this);
            });
        }

        textViewReceivedTime = myView.findViewById(R.id.textViewReceivedTime);
        textViewBatteryVoltage = myView.findViewById(R.id.textViewBatteryVoltage);

        photoView = myView.findViewById(R.id.imageViewPhoto);
        if (photoView != null) {
            // Passing null still sets the photo view's tag to TRUE, so getDevicePhoto will read
            // the view from then on.
            setDevicePhoto((Bitmap) null);
        }
        ImageView deviceLogoView = myView.findViewById(R.id.imageViewDeviceLogo);
        if (deviceLogoView != null) {
            deviceLogoView.setOnClickListener(v -> onDeviceLogoClicked());
        }
        // The subclass builds its content after all status bar fields are set, so it can use them.
        // onReceiveData can run from then on, because isViewReady() depends on myView.
        onInitView(myView);

        checkDeviceLevelReceived();

        return myView;
    }

    /**
     * Count of rows that createSensorView marked as chartable; zero hides the chart button and
     * blocks the chart activity.
     */
    public int getSensorChartCount() { return sensorChartCount; }

    /**
     * Keys the field by its getType(). updateSensorView and the alarm decoding look fields up by
     * sensor index, so the two must agree. SparseArray.append replaces an entry whose key already
     * exists.
     */
    public void addSensorItem(Field2 sensorItem) {
        sensorItems.append(sensorItem.getType(), sensorItem);
    }

    /**
     * With a help URL, URLs on the local-device prefix checked below are opened only while the
     * Wi-Fi gateway is on that same prefix. Otherwise a message explains why. Without a help URL,
     * the article for the current device ID opens, or a 3-second toast appears when there is no
     * data.
     */
    protected void onDeviceLogoClicked() {
        if (helpUrl != null) {
            if (helpUrl.startsWith("http://10.10.10")) {
                String ip = WifiScanUtil.getGatewayAddress(uiOperation.getContext());
                if (ip==null || !ip.startsWith("10.10.10")) {
                    DialogHelper.showTextMessage(uiOperation.getActivity(),
                            "无法打开局域网设备相关页面,\n请确保连接到局域网设备的Wi-Fi");
                    return;
                }
                DialogHelper.showToastText("正在打开局域网设备相关页面");
            }
            else {
                DialogHelper.showToastText("正在打开本设备相关页面");
            }
            // The page opens 200 ms after the toast is queued, which lets the toast appear before
            // the browser takes focus.
            dataUpdateHandler.postDelayed(()->{
                Downloader.openWebPage(uiOperation.getContext(), helpUrl);
            }, 200);
        }
        else {
            BitFrameDecoder data = getData();
            if (data != null) {
                long deviceId = data.getFrame().getDeviceId();
                Downloader.openArticle(uiOperation.getContext(), deviceId);
            }
            else {
                DialogHelper.showToastTextWithDuration("没有关联的页面", 3);
            }
        }
    }

    //刷新当前设备的通信消息到界面
    protected boolean onReceiveData(int dataKind) {
        // Returns false when the panel is not built or no decoder exists. It also returns false
        // for an alarm frame with no value. In every other case it returns true after handling the
        // frame, even for a kind with no row.
        if (!isViewReady()) {
            return false;
        }
        // isViewReady() has just seen a non-null decoder, and the branches below use this one
        // without checking it again.
        BitFrameDecoder data = getData();
        // Every accepted frame, whatever its kind, refreshes the status bar time and its
        // highlight.
        updateReceivedTime();

        if (dataKind == -1) {
            //刷新全部数据
            for (int m = 0; m < sensorItems.size(); ++m) {
                // keyAt walks the stored sensor indexes in ascending order, so a full refresh
                // redraws every row that has a field.
                int k = sensorItems.keyAt(m);
                updateSensorView(data, k);
            }
        }
        else if (dataKind == 62) {
            //电池电压
            Integer iv = data.getIntValue(dataKind);
            if (iv == null) {
                iv = 0;
            }
            // Worked example: iv = 0x4172 gives level code (0x4172 >> 14) & 3 = 1, shown yellow by
            // updateBatteryVoltage. The low 14 bits give 0x172 = 370, shown as 3.70. A missing
            // value reads as 0, which shows 0.00 in white.
            int c = (iv >> 14) & 3;          // 高2位: 电量等级
            double f = (iv & 0x3fff)/100.0f;  // 0011 1111 1111 1111
            updateBatteryVoltage(f, c);
        }
        else if (dataKind == 61) {
            // 报警状态: 低8位为各传感器的低警报, 高8位为各传感器的高警报
            Integer iv = data.getIntValue(dataKind);
            if (iv == null) {
                return false;
            }
            int m;
            // Only the low 16 bits are read. Example: av = 0x0201 sets bit 0, a low alarm on
            // sensor 0, and bit 9, a high alarm on sensor 1. That yields two entries joined by
            // "$@$". When av is 0, no alarm is raised at all.
            int av = iv & 0x0000ffff;
            if (av != 0) {
                StringBuilder alarmInfo = new StringBuilder();
                int mask;
                for (m = 0; m < 8; ++m) {
                    mask = (1 << m) & 0xff;
                    if ((av & mask) != 0) {
                        // Each entry uses the field's plain text for the current value. It falls
                        // back to the "value unknown" text when the device sent none, and to
                        // "unknown sensor" when no field exists for that index.
                        Field2 sensorItem = sensorItems.get(m);
                        if (sensorItem!=null) {
                            Integer v = data.getIntValue(m);
                            if (v!=null) {
                                alarmInfo.append(sensorItem.toPlainText(data, v));
                                alarmInfo.append(", 低警报$@$");
                            }
                            else {
                                alarmInfo.append(sensorItem.toPlainText(data, "值未知"));
                                alarmInfo.append(", 低警报$@$");
                            }
                        }
                        else {
                            alarmInfo.append("未知传感器, 低警报$@$");
                        }
                    }
                }
                // Bits 8–15 map to sensors 0–7 again, so the same sensor can report a low and a
                // high alarm in one frame.
                for (m = 8; m < 16; ++m) {
                    mask = (1 << m) & 0xff00;
                    if ((av & mask) != 0) {
                        Field2 sensorItem = sensorItems.get(m - 8);
                        if (sensorItem!=null) {
                            Integer v = data.getIntValue(m - 8);
                            if (v!=null) {
                                alarmInfo.append(sensorItem.toPlainText(data, v));
                                alarmInfo.append(", 高警报$@$");
                            }
                            else {
                                alarmInfo.append(sensorItem.toPlainText(data, "值未知"));
                                alarmInfo.append(", 高警报$@$");
                            }
                        }
                        else {
                            alarmInfo.append("未知传感器, 高警报$@$");
                        }
                    }
                }
                String info = alarmInfo.toString();
                // Strips only the final "$@$" separator. Inner separators stay for the alarm task
                // to split on.
                if (info.endsWith("$@$")) {
                    info = alarmInfo.substring(0, alarmInfo.length()-3);
                }
                // Titles the alarm with the device name and address, for example "温室(5)警报触发". Each
                // call takes a new id from AppConfig.nextId().
                AlarmTask.raiseAlarm(uiOperation.getContext(), getDeviceName() + "(" +
                        (getAddr()) + ")警报触发", info, AppConfig.nextId());
            }
        }
        else if (dataKind == 63) {
            //设备等级
            Integer iv = data.getIntValue(63);
            if (iv != null) {
                // Raw level 4 can become 7, depending on the current task's connector; see
                // convertDeviceLevel. A missing value leaves the previous level unchanged.
                deviceLevel = convertDeviceLevel(iv, uiOperation.getCurrentTask());
            }
        }
        else {
            //更新某个传感器的数据
            updateSensorView(data, dataKind);
        }
        return true;
    }

    /**
     * Does nothing when no label view was registered for this index. Only fields that are
     * TextField instances are written here, so other field types are left as they are.
     */
    protected void updateSensorView(BitFrameDecoder data, int kind) {
        TextView tv = sensorViews.get(kind);
        if (tv == null) {
            return;
        }
        Field2 sensorItem = sensorItems.get(kind);
        if (sensorItem instanceof TextField) {
            Integer iVal = data.getIntValue(kind);
            // Rows from createNormalConfView, createNormalSensorView and createSwitchButtonView
            // keep the value TextView in the label's tag: the value goes there and the label gets
            // the plain title. A pulse row has no tag, so its label shows title and value
            // together.
            if (tv.getTag() != null) {
                ((TextView) tv.getTag()).setText(sensorItem.toSpannedValue(data, iVal,
                        uiOperation.getContext(), tv.getTextSize()));
                tv.setText(sensorItem.toSpanned(uiOperation.getContext(), tv.getTextSize()));
            }
            else {
                tv.setText(sensorItem.toSpannedWithContext(data, iVal,
                        uiOperation.getContext(), tv.getTextSize()));
            }
        }
    }

    /**
     * Default false. While false, the voice button is not wired, showToolButtons leaves it alone
     * and doCommand ignores matches.
     */
    public boolean isVoiceCtrlEnabled() {
        return false;
    }

    /**
     * Looks the decoder up by the full device id string. It returns null until uiOperation knows
     * the device, and most callers here check for that.
     */
    public BitFrameDecoder getData() {
        return uiOperation.getDeviceData(deviceIdString);
    }

    /**
     * When the frame has no label, the subclass default name is used and written back into the
     * frame. Later reads and the config dialog then see the same name.
     */
    public String getDeviceName() {
        String name;
        BitFrameDecoder data = getData();
        if (data != null) {
            name = data.getFrame().getLabel();
            if (name == null || name.length() == 0) {
                name = getDefaultDeviceName();
                data.getFrame().setLabel(name);
            }
        }
        else {
            name = getDefaultDeviceName();
        }
        return name;
    }

    protected abstract String getDefaultDeviceName();

    public String getDeviceIdString() {
        return deviceIdString;
    }

    /**
     * Both the built view and a known device are needed before any frame is drawn.
     */
    public boolean isViewReady() {
        return myView != null && getData() != null;
    }

    /**
     * Coalesces requests: a pending refresh is cancelled before the new one is posted. Example:
     * calls with delays 0 and then 50 leave one refresh 50 ms later, and the 0 is raised to the 10
     * ms minimum.
     */
    public void scheduleRefreshDevice(long delay) {
        if (delay < 10) {
            delay = 10;
        }
        dataUpdateHandler.removeCallbacks(refreshRunnable);
        dataUpdateHandler.postDelayed(refreshRunnable, delay);
    }

    /**
     * Sends a silent refresh to the frame's kind, which is the device address here. It does
     * nothing when the device is unknown at run time.
     */
    private final Runnable refreshRunnable = () -> {
        BitFrameDecoder data = getData();
        if (data != null) {
            uiOperation.sendMessage(SensorMessage.getRefreshMessage(
                    data.getFrame().getKind()).setShootSound(false));
        }
    };

    public Activity getContext() {
        return uiOperation.getActivity();
    }

    public LayoutInflater getLayoutInflater() {
        return uiOperation.getActivity().getLayoutInflater();
    }

    /**
     * Field initialisers run before this body, so dataUpdateHandler and
     * broadcastReceiverDataUpdate already exist when the receiver is registered. The id string is
     * stored first because getAddr() parses it to build the action name.
     */
    public DeviceView(String deviceIdString) {
        this.deviceIdString = deviceIdString;
        //检测到调试器时结束进程
        if (Debug.isDebuggerConnected()) {
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        try {
            // Listens only for "DU_" plus the address, for example "DU_5". An id string without a
            // single comma gives address -1 and the action "DU_-1".
            registerAppReceiver(uiOperation.getContext(), broadcastReceiverDataUpdate,
                    new IntentFilter("DU_" + getAddr()));
        } catch (Exception ex) {
            // A registration failure only shows a message. The object is still built, but no data
            // broadcasts reach it.
            DialogHelper.showTextMessage(uiOperation.getActivity(), "显示设备错误，请点右上角刷新按钮");
        }
        // Called from the constructor, so an override runs before the subclass's own fields are
        // initialised. It receives null because asrCmds has not been assigned yet.
        asrCmds = createAsrCmds(asrCmds);
    }

    /**
     * From API 33 a receiver for non-system broadcasts must declare its export flag.
     * RECEIVER_NOT_EXPORTED limits it to broadcasts from this app. Older versions use the
     * two-argument form.
     */
    private static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /**
     * Expects exactly "<something>,<address>": "usb,12" gives 12. An id string with no comma, more
     * than one comma, or a non-numeric part gives -1.
     */
    public static int getAddrFromDeviceIdString(String deviceId) {
        String[] a = deviceId.split(",");
        if (a.length == 2) {
            try {
                return Integer.parseInt(a[1]);
            } catch (Exception ex) {
            }
        }
        return -1;
    }

    /**
     * Lengths are counted in bytes, not characters. With the UTF-8 default, 16 Chinese characters
     * are 48 bytes and are rejected, while 15 are 45 bytes and pass. A name that is not a valid
     * file name is also rejected.
     */
    public static boolean checkDeviceNameValid(String deviceName) {
        if (deviceName.length() == 0 || deviceName.getBytes().length > 45) {
            DialogHelper.showMessage(uiOperation.getActivity(), R.string.name_empty_len_less_45);
            return false;
        }
        if (!FileUtils.isValidFileName(deviceName)) {
            uiOperation.showMessage(FileUtils.buildInvalidNameInfo(
                    uiOperation.getContext(), uiOperation.getContext().getString(R.string.device_name)));
            return false;
        }
        return true;
    }

    /**
     * Custom titles are kept as typed. Default titles go through Options.formatOption with the
     * sensor index.
     */
    public String getFormatSenorTitle(int index, String title, boolean isDefaultTitle) {
        if (!isDefaultTitle) {
            return title;
        }
        return Options.formatOption(index, title);
    }

    /**
     * Both callbacks run on whatever thread the HttpCallback is called on. onDeviceIdAssigned
     * comes before the name is sent to the device.
     */
    public interface RegisterCallback {
        void onFinish();

        void onDeviceIdAssigned(long deviceId);
    }

    /**
     * Asks the server for a new ID by uploading an empty UI for device id -1 with the current
     * local time. A successful reply must have result true and a "deviceId" string that parses as
     * a long.
     */
    public static void doRegisterDevice(LocalService service, Handler mainThreadHandler,
                                        Activity activity, int deviceAddr, String deviceName,
                                        RegisterCallback callback) {
        DialogHelper.showToastText("正在注册设备, 请稍等");
        Downloader.updateDeviceUi(-1, deviceName, "", (new SimpleDateFormat(
                "yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date())), new HttpCallback() {
            @Override
            public void onFailure(int errCode, String errMsg) {
                DialogHelper.showTextMessage(activity, "网络通信失败! 注册设备必须联网!");
                if (callback != null) {
                    callback.onFinish();
                }
            }

            @Override
            public void onSuccess(String json) {
                Gson gson = new Gson();
                try {
                    HashMap<String, Object> map = gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
                    }.getType());
                    if (map == null) {
                        DialogHelper.showTextMessage(activity, "接收的数据无效, 网络注册设备失败!");
                        return;
                    } else {
                        boolean result;
                        Object obj = map.get("result");
                        result = (obj instanceof Boolean) && ((Boolean) obj);
                        String info = (String) map.get("info");
                        if (result) {
                            String id = (String) map.get("deviceId");
                            long deviceId;
                            try {
                                // A null or non-numeric id makes parseLong throw. The catch shows
                                // the invalid-id message and then falls through to onFinish.
                                deviceId = Long.parseLong(id);
                                if (callback != null) {
                                    callback.onDeviceIdAssigned(deviceId);
                                }
                                // The new ID and the trimmed name are sent to the device through
                                // the service, on the given main-thread handler.
                                service.postSendName(mainThreadHandler, deviceAddr, deviceId, deviceName.trim());
                                if (info == null) {
                                    info = "网络注册设备成功!";
                                }
                                DialogHelper.cancelToast();
                                // A successful assignment returns here, after the callback and the
                                // message and before onFinish. So callers get onFinish only on the
                                // failure paths below and on network failure.
                                DialogHelper.showTextMessage(activity, URLDecoder.decode(info, "UTF-8"));
                                return;
                            } catch (Exception ex) {
                                DialogHelper.showTextMessage(activity, URLDecoder.decode("获取的设备id无效, 网络注册失败!", "UTF-8"));
                            }
                        } else {
                            // A server refusal without info shows the default illegal-operation
                            // text. info is URL-decoded as UTF-8.
                            if (info == null) info = "非法操作!";
                            DialogHelper.showToastText(URLDecoder.decode(info, "UTF-8"));
                        }
                    }
                } catch (Exception ex) {
                    DialogHelper.cancelToast();
                    DialogHelper.showTextMessage(activity, "发生未知异常, 网络注册失败!");
                }
                if (callback != null) {
                    callback.onFinish();
                }
            }
        });
    }

    /**
     * Asks for confirmation, then fetches the cloud UI for the frame's device ID. The decision
     * runs in doSyncDeviceUI once the fetch succeeds.
     */
    private void syncDeviceUI(BitFrameDecoder frameDecoder, TextView textViewUIUpdateTime) {
        long deviceId = frameDecoder.getFrame().getDeviceId();
        DialogHelper.showQueryDialog(uiOperation.getActivity(),
                "同步界面功能将根据本地和云端界面的更新时间, 将新的界面覆盖旧的界面, 确保当前设备的界面是最新的。\n\n确定要同步界面吗?",
                (view) -> {
                    Downloader.fetchDeviceUi(deviceId, new HttpCallback() {
                        @Override
                        public void onFailure(int errCode, String errMsg) {
                            DialogHelper.showTextMessage(uiOperation.getActivity(), "网络通信失败! 同步界面必须联网!");
                        }

                        @Override
                        public void onSuccess(String json) {
                            doSyncDeviceUI(frameDecoder, textViewUIUpdateTime, deviceId, json);
                        }
                    });
                });
    }

    /**
     * Compares the cloud and local update times. If only the cloud copy exists, or it is newer, it
     * offers to overwrite the local UI. If the local copy is strictly newer, it offers to upload.
     * Equal times need nothing. Any exception inside the inner block falls back to the default
     * error text.
     */
    private void doSyncDeviceUI(BitFrameDecoder frameDecoder, TextView textViewUIUpdateTime, long deviceId, String json) {
        Gson gson = new Gson();
        try {
            HashMap<String, Object> map = gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
            }.getType());
            if (map == null) {
                DialogHelper.showTextMessage(uiOperation.getActivity(), "接收的数据无效, 同步界面失败!");
                return;
            }
            boolean result;
            Object obj = map.get("result");
            result = (obj instanceof Boolean) && ((Boolean) obj);
            String info = (String) map.get("info");
            if (result) {
                String id = (String) map.get("deviceId");
                String errInfo = "获取的设备数据是发生未知错误, 同步界面失败!";
                try {
                    // The reply must name the same device ID; a mismatch or a missing id shows the
                    // invalid-data message.
                    if (id != null && deviceId == Long.parseLong(id)) {
                        String remoteTime = URLDecoder.decode((String) map.get("updateTime"), "UTF-8");
                        // Same "yyyy-MM-dd HH:mm:ss" pattern with the CHINA locale that the
                        // uploads and the config dialog use, so the timestamps compare and display
                        // the same way.
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
                        Date remoteDate = sdf.parse(remoteTime);
                        Date localDate = AppConfig.getHostApp().getDAO().getUpdateTime(deviceId);
                        // With a local copy, a remote time that is not after the local time means
                        // no download. Example: local 10:00 and remote 10:00 shows "无需更新界面", while
                        // local 10:05 and remote 10:00 offers to upload.
                        if (localDate != null && (remoteDate == null || !remoteDate.after(localDate))) {
                            if (remoteDate != null && localDate.after(remoteDate)) {
                                DialogHelper.showQueryDialog(uiOperation.getActivity(),
                                        "本地界面较新，确定要覆盖服务器中的界面吗？\n\n本地界面："
                                                + sdf.format(localDate) + "\n远程界面：" + remoteTime,
                                        (view) -> {
                                            if (!uploadLocalDeviceUI(frameDecoder)) {
                                                DialogHelper.showTextMessage(uiOperation.getActivity(), "本地界面无效，上传失败!");
                                            }
                                        });
                                return;
                            }
                            DialogHelper.showTextMessage(uiOperation.getActivity(), "无需更新界面!");
                            return;
                        }
                        // The cloud copy is URL-encoded and escaped. The two replaces turn \&quot;
                        // into a quote and \\\" into \" before parsing. An empty result ends with
                        // "云端界面内容为空".
                        String uiJson = URLDecoder.decode((String) map.get("deviceUI"), "UTF-8").replace("\\&quot;", "\"")
                                .replace("\\\\\"", "\\\"");
                        DeviceUI deviceUI = new DeviceUI();
                        // An empty decoded UI is not loaded. It ends with the "cloud UI is empty"
                        // message.
                        if (uiJson.length() != 0) {
                            String localTime;
                            if (localDate != null) {
                                localTime = sdf.format(localDate);
                            } else {
                                localTime = "无";
                            }
                            // The cloud UI is applied only after a successful loadDeviceUI and the
                            // user's confirmation.
                            if (deviceUI.loadDeviceUI(uiJson)) {
                                DialogHelper.showQueryDialog(uiOperation.getActivity(),
                                        "服务器中的界面较新，确定要覆盖本地界面吗？\n\n本地界面："
                                                + localTime + "\n远程界面：" + remoteTime,
                                        (view) -> {
                                            // Stores the cloud copy under the remote time, so the
                                            // next sync sees equal times and reports that no
                                            // update is needed.
                                            frameDecoder.getFrame().saveDevice(deviceUI, remoteDate);
                                            textViewUIUpdateTime.setText(remoteTime);
                                            DialogHelper.showTextMessage(uiOperation.getActivity(),
                                                    "本地界面更新成功, 将自动刷新界面!");
                                            uiOperation.getActivity().requestRefresh();
                                        });
                            } else {
                                // When the cloud copy cannot be parsed, the only choice offered is
                                // to replace it with the local UI.
                                DialogHelper.showQueryDialog(uiOperation.getActivity(),
                                        "服务器中的界面加载失败，确定要覆盖服务器中的界面吗？\n也可以取消后尝试重新同步数据。\n\n本地界面："
                                                + localTime + "\n远程界面：" + remoteTime,
                                        (view) -> {
                                            if (!uploadLocalDeviceUI(frameDecoder)) {
                                                DialogHelper.showTextMessage(uiOperation.getActivity(), "本地界面无效，上传失败!");
                                            }
                                        });
                            }
                            return;
                        }
                        errInfo = "云端界面内容为空, 无需更新!";
                    } else {
                        errInfo = "获取的设备数据无效, 同步界面失败!";
                    }
                } catch (Exception ex) {
                }
                DialogHelper.showTextMessage(uiOperation.getActivity(), URLDecoder.decode(errInfo, "UTF-8"));
            } else {
                if (info == null) info = "非法操作!";
                DialogHelper.showToastText(URLDecoder.decode(info, "UTF-8"));
            }
        } catch (Exception ex) {
            DialogHelper.showTextMessage(uiOperation.getActivity(), "发生未知异常, 同步界面失败!");
        }
    }

    /**
     * Reloads the frame's UI from storage before reading it. It returns false only when no UI
     * exists; true means the upload started, not that the server accepted it.
     */
    private boolean uploadLocalDeviceUI(BitFrameDecoder frameDecoder) {
        frameDecoder.getFrame().loadDeviceUi();
        DeviceUI deviceUI = frameDecoder.getFrame().getDeviceUi();
        if (deviceUI != null) {
            uploadLocalDeviceUI(uiOperation.getActivity(), deviceUI, true);
            return true;
        }
        return false;
    }

    /**
     * Only level 4 changes. It becomes 7 when a connector exists and its mode is not 2. Example:
     * (4, connector in mode 1) gives 7; (4, null) and (4, mode 2) give 4; (3, anything) gives 3.
     */
    public static int convertDeviceLevel(int deviceLevel, DeviceConnector deviceConnector) {
        if (deviceLevel == 4) {
            if (deviceConnector != null && deviceConnector.getDeviceMode() != 2) {
                deviceLevel = 7;
            }
        }
        return deviceLevel;
    }

    @Override
    public void deselectForAsr() {
        if (imageViewVoice != null) {
            imageViewVoice.setImageResource(R.drawable.voice_mic_white);
            imageViewVoice.setTag(0);
            uiOperation.getActivity().showAsrPanel(false, true);
            updateDeviceTitle();
        }
    }

    /**
     * Refuses when no voice commands were built. Otherwise it marks the button with tag 1,
     * registers this panel as the sensor view's target and shows the ASR panel.
     */
    public void selectForAsr() {
        if (asrCmds.size() == 0) {
            DialogHelper.showToastTextWithDuration("本设备不包含可语音控制的对象", 3);
        } else {
            imageViewVoice.setImageResource(R.drawable.voice_mic_sel);
            imageViewVoice.setTag(1);
            // The target tag is the address padded to three digits, for example 7 → "007".
            String tag = String.format(Locale.getDefault(), "%03d", getAddr());
            uiOperation.getSensorView().setTarget(this, tag);
            uiOperation.getActivity().showAsrPanel(true, true);
            updateDeviceTitle();
        }
    }

    public void sendMessage(SensorMessage message) {
        uiOperation.sendMessage(message);
    }

    /**
     * Parsed again on every call from the id string, so it is -1 for an id string that is not in
     * "<x>,<n>" form.
     */
    public int getAddr() {
        return DeviceView.getAddrFromDeviceIdString(deviceIdString);
    }

    public int getDeviceLevel() {
        return deviceLevel;
    }

    /**
     * Lets a subclass or caller preset the level. Any value of 0 or more stops the polling in
     * checkDeviceLevelReceived.
     */
    public void setDefaultDeviceLevel(int level) {
        deviceLevel = level;
    }

    public boolean getNeedCollect() {
        return needCollect;
    }

    public void setNeedCollect(boolean isNeedCollect) {
        needCollect = isNeedCollect;
        int c = isNeedCollect ? R.color.colorAccent : R.color.colorPrimaryDark;
        viewNeedCollect.setBackgroundResource(c);
    }

    /**
     * Works only on layouts whose photo view is a ZoomTextureView or an ImageView. Either way the
     * tag becomes TRUE, which getDevicePhoto requires.
     */
    public void setDevicePhoto(Bitmap bmp) {
        if (photoView != null) {
            if (photoView instanceof ZoomTextureView) {
                ((ZoomTextureView)photoView).setBitmap(bmp);
            }
            else if (photoView instanceof ImageView) {
                ((ImageView)photoView).setImageBitmap(bmp);
            }
            photoView.setTag(Boolean.TRUE);
        }
    }

    /**
     * Returns a mutable copy, so callers can draw on it without touching the shown image. It
     * returns null when no photo was ever set or there is no photo view.
     */
    public Bitmap getDevicePhoto() {
        if (photoView != null) {
            Boolean f = (Boolean)photoView.getTag();
            if (f != null && f) {
                if (photoView instanceof ZoomTextureView) {
                    Bitmap bmp = ((ZoomTextureView) photoView).getBitmap();
                    if (bmp != null) {
                        return bmp.copy(bmp.getConfig(), true);
                    }
                }
                else  if (photoView instanceof ImageView) {
                    // The ImageView path renders through the drawing cache, copies the bitmap,
                    // then turns the cache off again.
                    photoView.setDrawingCacheEnabled(true);
                    Bitmap bitmap = photoView.getDrawingCache();
                    Bitmap copy = bitmap.copy(bitmap.getConfig(), true);
                    photoView.setDrawingCacheEnabled(false);
                    return copy;
                }
            }
        }
        return null;
    }

    public View getPhotoView() {
        return photoView;
    }

    /**
     * Hook called by expandView after the content is shown (true) or when collapsing starts
     * (false).
     */
    public void onContentVisibleChanged(boolean visible) {}

    /**
     * Uploads a UI to the cloud. With doUpdate it keeps the stored local update time, or uses the
     * current time when none is stored. Without doUpdate it always stamps the current time.
     */
    public static boolean uploadLocalDeviceUI(Activity activity, DeviceUI ui, boolean doUpdate) {
        if (ui != null) {
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA);
            DeviceUiDao dao = AppConfig.getHostApp().getDAO();
            Date oldTime = null;
            if (doUpdate) {
                oldTime = dao.getUpdateTime(ui.getDeviceId());
                if (oldTime == null) {
                    oldTime = new Date();
                }
            }
            else {
                oldTime = new Date();
            }
            Downloader.updateDeviceUi(ui.getDeviceId(), ui.getDeviceName(), ui.toJsonString(),
                    sdf.format(oldTime), new HttpCallback() {
                @Override
                public void onFailure(int errCode, String errMsg) {
                    DialogHelper.showTextMessage(activity, "网络通信失败! 云端界面更新失败!");
                }

                @Override
                public void onSuccess(String json) {
                    Gson gson = new Gson();
                    try {
                        HashMap<String, Object> map = gson.fromJson(json, new TypeToken<HashMap<String, Object>>() {
                        }.getType());
                        if (map == null) {
                            DialogHelper.showTextMessage(activity, "接收的数据无效, 同步界面失败!");
                        } else {
                            boolean result;
                            Object obj = map.get("result");
                            result = (obj instanceof Boolean) && ((Boolean) obj);
                            if (result) {
                                DialogHelper.showTextMessage(activity, "云端界面更新成功!");
                            } else {
                                DialogHelper.showTextMessage(activity, "云端界面更新失败!");
                            }
                        }
                    } catch (Exception ex) {
                        DialogHelper.showTextMessage(activity, "发生未知异常, 同步界面失败!");
                    }
                }
            });
            // Returns true as soon as the request is queued. The server's answer only shows a
            // message, so callers cannot see whether the upload succeeded.
            return true;
        }
        return false;
    }

    /**
     * The voice and chart buttons are touched only when they apply to this device. So a device
     * without charts keeps its chart button in whatever state the layout gave it.
     */
    public void showToolButtons(boolean visible, boolean animation) {
        if (isVoiceCtrlEnabled()) {
            animateShowView(imageViewVoice, visible, animation);
        }
        if (getSensorChartCount() > 0) {
            animateShowView(imageViewShowChart, visible, animation);
        }
        animateShowView(imageViewEdit, visible, animation);
        animateShowView(imageViewRefresh, visible, animation);
    }

    /**
     * The tool-button flag is passed twice, so it also controls the scroll: a call with
     * showToolButtons true scrolls the panel into view.
     */
    public void expandView(boolean doExpand, boolean showToolButtons, boolean animation) {
        expandView(doExpand, showToolButtons, showToolButtons, animation);
    }

    /**
     * Builds the device config dialog: name, address, type, level, ID, the UI tools for registered
     * devices and the program tools for ready devices. Saving validates, then sends the name and
     * address changes in a set order.
     */
    protected void showDeviceConfigDialog() {
        BitFrameDecoder data = getData();
        if (data == null) {
            uiOperation.showErrorToast("设备数据不存在, 无法修改配置!");
            return;
        }
        MainActivity activity = uiOperation.getActivity();
        View dialogView = activity.getLayoutInflater().inflate(R.layout.dialog_device_info, null);

        EditText editText = (EditText) dialogView.findViewById(R.id.editTextDeviceName);
        editText.setText(getDeviceName());

        EditText editAddr = (EditText) dialogView.findViewById(R.id.editTextDeviceAddr);
        editAddr.setText("" + getAddr());

        TextView textViewDeviceTypeValue = (TextView) dialogView.findViewById(R.id.textViewDeviceType);
        textViewDeviceTypeValue.setText(String.valueOf(getDeviceType()));

        TextView levelTextView = (TextView) dialogView.findViewById(R.id.textViewDeviceLevel);
        levelTextView.setText(String.valueOf(getDeviceLevel()));

        AppDialog dialog = DialogHelper.buildDialog(uiOperation.getActivity(), dialogView,
                uiOperation.getContext().getString(R.string.device_config),
                null, null, false);
        ViewGroup layoutUpdateUI = (ViewGroup)dialogView.findViewById(R.id.layoutUpdateUI);
        TextView textViewUIUpdateTime = (TextView)dialogView.findViewById(R.id.textViewUIUpdateTime);
        TextView textViewUIOperation = (TextView)dialogView.findViewById(R.id.textViewUIOperation);

        long deviceId = data.getFrame().getDeviceId();
        TextView textViewDeviceIdValue = (TextView) dialogView.findViewById(R.id.textViewDeviceId);
        // 0xffffffff is the unregistered ID. Such a device shows "unregistered" when ready, or "-"
        // when not, and gets no UI tools.
        if (deviceId == 0xffffffffL) {
            if (data.isReady()) {
                textViewDeviceIdValue.setText(R.string.unregistered);
            }
            else {
                textViewDeviceIdValue.setText("-");
            }
            layoutUpdateUI.setVisibility(View.GONE);
        }
        else {
            textViewDeviceIdValue.setText(String.valueOf(deviceId));
            layoutUpdateUI.setVisibility(View.VISIBLE);
            Date lastUpdateTime = AppConfig.getHostApp().getDAO().getUpdateTime(deviceId);
            if (lastUpdateTime != null) {
                textViewUIUpdateTime.setText(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(lastUpdateTime));
            }
            else {
                textViewUIUpdateTime.setText("--");
            }
            // The operations menu has three fixed positions: 0 syncs with the cloud, 1 shares the
            // UI as a QR code, 2 scans a UI QR code.
            textViewUIOperation.setOnClickListener(view->{
                me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(getContext());
                popupMenu.setOrientation(1);
                ArrayList<PopupMenuItem> list = new ArrayList<>();
                PopupMenuItem a;
                a = new PopupMenuItem("与云端同步界面");
                a.setIcon(AppUtils2.getDrawableSafe(getContext(), R.drawable.cloud_normal));
                list.add(a);
                list.add(new PopupMenuItem("分享本设备界面二维码"));
                list.add(new PopupMenuItem("扫描加载设备界面二维码"));
                popupMenu.setMenuItems(list);
                popupMenu.setOnMenuClickListener((int pos, PopupMenuItem menuItem) -> {
                    switch (pos) {
                        case 0:
                            syncDeviceUI(data, textViewUIUpdateTime);
                            break;
                        case 1:
                            // Encodes the frame's current UI into a token string and passes it to
                            // the activity's share helper. It shows a toast when the device has no
                            // UI.
                            DeviceUI deviceUI = data.getFrame().getDeviceUi();
                            if (deviceUI != null) {
                                String qrcode = ProgramSerializer.encodeUiTokens(deviceUI);
                                activity.getShareHelper().generateQrCodes(null, getDeviceName(),null, qrcode);
                            }
                            else {
                                DialogHelper.showToastTextWithDuration("本设备没有界面信息", 3);
                            }
                            break;
                        case 2:
                            DialogHelper.showToastTextWithLength("扫描并加载界面二维码", 0, 1);
                            // Request code 111, with the device address attached, so the scan
                            // result can be matched to this device. The dialog closes before the
                            // scanner opens.
                            Intent intent = new Intent(activity, ScanQRCodeActivity.class);
                            intent.putExtra("deviceAddr", getAddr());
                            activity.startActivityForResult(intent, 111);
                            dialog.dismiss();
                            break;
                    }
                    return true;
                });
                popupMenu.show(view);
            });
        }

        // Index 240 locks the name field. 241, the video monitoring entry, locks both fields, and
        // save refuses it.
        int t = data.getFrame().getIndex();
        if (t == 240) {
            editText.setEnabled(false);
        }
        else if (t == 241) {
            editAddr.setEnabled(false);
            editText.setEnabled(false);
        }

        dialog.setCanceledOnTouchOutside(false);
        dialog.setNegativeText(getContext().getString(android.R.string.cancel))
                .setNegativeClick(v2 -> {
                    AppUtils2.hideKeyboardForView(editAddr);
                    AppUtils2.hideKeyboardForView(editText);
                    dialog.dismiss();
                })
                .setPositiveText(getContext().getString(R.string.save))
                .setPositiveClick(v2 -> {
                    DeviceRecord deviceRecord = data.getFrame();
                    if (deviceRecord.getIndex() == 241) {
                        DialogHelper.showTextMessage(uiOperation.getActivity(), "视频监控系统不支持配置");
                        dialog.dismiss();
                        return;
                    }

                    // The name is trimmed and newlines are removed before validation, so the
                    // stored and sent name never holds a line break.
                    String deviceLabel = editText.getText().toString().trim().replaceAll("\n", "");
                    if (!checkDeviceNameValid(deviceLabel)) {
                        return;
                    }

                    // A blank or non-numeric address stays 0 and fails the range check below.
                    int addr = 0;
                    try {
                        addr = Integer.parseInt(editAddr.getText().toString());
                    } catch (Exception ex) {

                    }
                    // Addresses 1–250 are allowed except 241. Example: 0, 241 and 251 show this
                    // message and leave the dialog open.
                    if (addr <= 0 || addr > 250 || addr==241) {
                        DialogHelper.showTextMessage(uiOperation.getActivity(), "设备地址必须在1-250之间, 并且不可为241(视频监控专用)");
                    }
                    else if (addr != deviceRecord.getKind() &&
                            uiOperation.hasDeviceAt(addr)) {
                        // Only a changed address is checked against the other known devices;
                        // keeping the current address always passes.
                        DialogHelper.showTextMessage(uiOperation.getActivity(),
                                "新设备地址不可与其他设备地址重复。\n\n如果确定地址没有重复，可以重新获取所有设备，然后重试。");
                    }
                    else {
                        // The name frame goes out first. A following address change waits 1000 ms
                        // after a name frame, or 10 ms when no name was sent.
                        int batchCommDelayms = 1000; //批量通信延时
                        int nextCommDelayTime = 10;
                        long recordId = deviceRecord.getDeviceId();
                        boolean modifyDeviceName = false;
                        // A name frame is sent when the label changed, and always for a registered
                        // device, so its ID travels with every save.
                        if (deviceLabel.compareTo(deviceRecord.getLabel())!=0 || recordId != 0xffffffffL) {
                            //发送设备名称(已注册设备附带设备ID)
                            byte[] bs = deviceLabel.getBytes();
                            // Name frame layout: 0xb7, then up to 45 name bytes. For a registered
                            // device it adds a 0 byte and the ID in big-endian order. Example:
                            // "AB" with ID 0x01020304 gives b7 41 42 00 01 02 03 04; unregistered,
                            // it gives b7 41 42.
                            int n = bs.length;
                            if (n > 45) {
                                n = 45;
                            }
                            if (recordId == 0xffffffffL) {
                                bs = new byte[n + 1];
                            }
                            else {
                                bs = new byte[n+1 + 5];
                                bs[n+1] = 0;
                                bs[n+2] = (byte)(recordId >> 24);
                                bs[n+3] = (byte)(recordId >> 16);
                                bs[n+4] = (byte)(recordId >> 8);
                                bs[n+5] = (byte)recordId;
                            }
                            bs[0] = (byte) 0xb7; //修改名称
                            System.arraycopy(deviceLabel.getBytes(), 0, bs, 1, n);
                            sendMessage(new SensorMessage(deviceRecord.getKind(), bs));
                            batchCommDelayms = 1000;
                            modifyDeviceName = true;
                        }
                        else {
                            batchCommDelayms = 10;
                        }
                        boolean modifyDeviceAddr = false;
                        // The address frame 0xb9 with the new address is sent to the old address.
                        // addr1 and addr2 are copied to locals so the delayed lambda captures
                        // fixed values.
                        if (addr != deviceRecord.getKind()) {
                            //地址改变
                            int addr2 = addr;
                            int addr1 = deviceRecord.getKind();
                            // The toast appears only when a name frame went first, so the address
                            // change is really delayed by a second.
                            if (batchCommDelayms > nextCommDelayTime) {
                                uiOperation.showErrorToast("1秒之后修改地址");
                            }
                            dataUpdateHandler.postDelayed(()->{
                                sendMessage(new SensorMessage(addr1, new byte[]{(byte)0xb9, (byte) addr2})); //修改地址
                            }, batchCommDelayms);
                            modifyDeviceAddr = true;
                        }
                        // Only with a live connection: after an address change the whole list is
                        // refreshed at twice the delay (2000 ms or 20 ms), because the device now
                        // answers at the new address. Otherwise the unchanged address gets a
                        // refresh at once.
                        if (uiOperation.getService().isConnected()) {
                            if (modifyDeviceAddr) {
                                dataUpdateHandler.postDelayed(activity::requestRefresh,
                                        batchCommDelayms << 1);
                            }
                            else {
                                sendMessage(SensorMessage.getRefreshMessage(deviceRecord.getKind()));
                            }
                        }
                        AppUtils2.hideKeyboardForView(editAddr);
                        AppUtils2.hideKeyboardForView(editText);
                        dialog.dismiss();
                    }
                });

        // The scan receiver is registered only while the dialog is showing. The keyboard is hidden
        // on the next loop pass, after the dialog's own focus handling.
        dialog.setOnShowListener(dlg->{
            codeBroadcastReceiver.setDialog(dialog);
            registerAppReceiver(activity, codeBroadcastReceiver,
                    new IntentFilter(CodeBroadcast_ACTION));
            dataUpdateHandler.post(()->{
                AppUtils2.hideKeyboardForView(editAddr);
                AppUtils2.hideKeyboardForView(editText);
            });
        });

        // Unregistering a receiver that was never registered throws IllegalArgumentException; the
        // empty catch absorbs it.
        dialog.setOnDismissListener(dlg->{
            try {
                activity.unregisterReceiver(codeBroadcastReceiver);
                codeBroadcastReceiver.setDialog(null);
            }
            catch (Exception ex){

            }
        });

        View layoutEditCode = dialogView.findViewById(R.id.layoutEditCode);
        BubbleTextView bubbleTextView = (BubbleTextView)dialogView.findViewById(R.id.bbLocalCodeName);
        bubbleTextView.setOnClickListener(null);
        //程序代码
        if (data.isReady()) {
            // Only a ready device can take a program. Otherwise the code section is hidden and the
            // bubble says the program cannot be edited.
            layoutEditCode.setVisibility(View.VISIBLE);
            //用户代码发送按钮
            TextView sendCodeButton = (TextView)dialogView.findViewById(R.id.textViewSendCode);
            sendCodeButton.setOnClickListener(vx -> {
                final me.kareluo.ui.PopupMenuView popup = new me.kareluo.ui.PopupMenuView(activity);
                PopupMenuItem a;
                a = new PopupMenuItem("扫描并发送程序");
                PopupMenuItem b;
                b = new PopupMenuItem("发送程序文件");
                popup.setMenuItems(Arrays.asList(a, b));
                popup.setOrientation(1);
                popup.setOnMenuClickListener((int position, PopupMenuItem menuItem) -> {
                    switch (position) {
                        case 0:
                            DialogHelper.showToastTextWithLength("请扫描程序二维码", 0, 1);
                            Intent intent = new Intent(activity, ScanQRCodeActivity.class);
                            intent.putExtra("deviceAddr", getAddr());
                            // Request code 112 scans a program QR code. Position 1 opens the file
                            // browser under the app's program folder, limited to ".bitmaker"
                            // files, with request code 18. Both carry the device address.
                            activity.startActivityForResult(intent, 112);
                            return true;
                        case 1:
                            intent = new Intent(uiOperation.getContext(), FileBrowserActivity.class);
                            intent.putExtra("rootPath", AppConfig.bitmakeDir);
                            intent.putExtra("isSelectFile", true);
                            intent.putExtra("fileExt", ".bitmaker");
                            intent.putExtra("titlePrefix", "发送比特创造设备程序");
                            intent.putExtra("deviceAddr", getAddr());
                            uiOperation.getActivity().startActivityForResult(intent, 18);
                            return true;
                        default:
                            return false;
                    }
                });
                popup.show(vx);
            });
            bubbleTextView.setVisibility(View.GONE);
        }
        else {
            //没有用户代码
            layoutEditCode.setVisibility(View.GONE);
            bubbleTextView.setVisibility(View.VISIBLE);
            bubbleTextView.setText("本设备程序不可编辑");
        }

        dialog.show();
    }

    /**
     * Delivers a scanned or selected program to this panel. Broadcasts for another address are
     * ignored. A matching one closes the open config dialog first, then hands the code to
     * sendRawCodeToDevice.
     */
    private class RawCodeReceiver extends BroadcastReceiver {
        private AppDialog dlg = null;

        public void setDialog(AppDialog dlg) {
            this.dlg = dlg;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            int deviceAddr = intent.getIntExtra("deviceAddr", -1);
            if (deviceAddr != getAddr()) {
                return;
            }
            try {
                // The dialog may already be gone by now; any exception from dismiss is ignored,
                // and the reference is cleared either way.
                if (dlg != null) {
                    dlg.dismiss();
                }
            }
            catch (Exception ex) {

            }
            dlg = null;
            String rawCode = intent.getStringExtra("rawCode");
            sendRawCodeToDevice(rawCode);
        }
    }

    /**
     * Sends a program only if its text starts with the "#[BitMake" header. Example: "#[BitMake]
     * Demo\na=1 # set\n\n# note\nb=2" becomes the code "a=1\nb=2" named "Demo". Empty input, or a
     * text that is only comments, shows "程序为空"; a wrong header shows "程序内容无效".
     */
    private void sendRawCodeToDevice(String rawCode) {
        StringBuilder code = new StringBuilder();
        String errInfo = "程序为空";
        if (rawCode != null && rawCode.length() > 0) {
            if (rawCode.startsWith("#[BitMake")) {
                String[] lines = rawCode.split("\n");
                for (String line : lines) {
                    if (!line.startsWith("#")) {
                        //去掉行尾注释
                        String codeLine = line.split("#")[0].trim();
                        // A line indented before its "#" does not start with "#", so it is cut at
                        // the "#" and, if only spaces remain, dropped as blank.
                        if (codeLine.length() > 0) {
                            if (code.length() != 0) {
                                code.append("\n");
                            }
                            code.append(codeLine);
                        }
                    }
                }
                if (code.length() > 0) {
                    BitFrameDecoder data = getData();
                    if (data == null) {
                        // API 19 and below get a toast. Newer versions get a snackbar on the
                        // activity's snackbar view; the same split recurs in this method.
                        if (Build.VERSION.SDK_INT <= 19) {
                            DialogHelper.showToastTextWithDuration("发送错误，请重试！", 3);
                        } else {
                            SnackbarHelper.makeLong(uiOperation.getActivity().getSnackbarView(), "发送错误，请重试！").setWarningStyle().show();
                        }
                        return;
                    }
                    // The full raw text, with comments and header, is parsed, not the stripped
                    // code; only a fail result stops the send.
                    ArticleDocument parser = new ArticleDocument(5);
                    switch (parser.parse(rawCode)) {
                        case fail:
                            if (Build.VERSION.SDK_INT <= 19) {
                                DialogHelper.showToastTextWithDuration("代码解析错误，无法发送！", 3);
                            } else {
                                SnackbarHelper.makeLong(uiOperation.getActivity().getSnackbarView(),
                                        "代码解析错误，无法发送！").setWarningStyle().show();
                            }
                            return;
                        default: {
                            long deviceId = data.getFrame().getDeviceId();
                            // Only a registered device stores the UI from the program. A program
                            // without a UI deletes the stored one, so an old layout does not
                            // outlive the new program.
                            if (deviceId != 0xffffffffL) {
                                //保存程序中的界面
                                DeviceUI deviceUI = DeviceUI.createDeviceUIFromJson(parser.getUi());
                                DeviceUiDao dao = AppConfig.getHostApp().getDAO();
                                if (deviceUI != null) {
                                    deviceUI.setDeviceId(deviceId);
                                    dao.saveDeviceUi(deviceUI, new Date());
                                } else {
                                    dao.deleteDeviceUi(deviceId);
                                }
                            } else if (Build.VERSION.SDK_INT <= 19) {
                                DialogHelper.showToastTextWithDuration("设备未注册，无法保存界面，仅保存程序！", 2);
                            } else {
                                SnackbarHelper.makeLong(uiOperation.getActivity().getSnackbarView(),
                                        "设备未注册，无法保存界面，仅保存程序！").setAlertStyle().show();
                            }
                            // The program name is whatever follows the first "]" on the header
                            // line, trimmed. Without such a part, the current device name is used.
                            String[] headerParts = lines[0].split("]");
                            String codeName = headerParts.length > 1 ? headerParts[1].trim() : getDeviceName();
                            DeviceProgrammer uploader = uiOperation.getActivity().getCodeUploader();
                            // The uploader is shared by the activity. Clearing its listeners first
                            // means only this program's listener reacts to the result.
                            uploader.clearListeners();
                            uploader.addListener(new DeviceProgrammer.ProgramListener() {
                                private void refreshAllDevices() {
                                    uiOperation.getService().enqueueSensorMessage(
                                            SensorMessage.getRefreshAllMessage().setShootSound(false));
                                }

                                private void saveCodeToDevice(int addr, BitFrameDecoder frameDecoder, String name) {
                                    uiOperation.sendMessage(BitSensorMessageCustom.getSaveCodePackageMessage(addr));
                                    DialogHelper.showToastTextWithLength("😀 😀 😀\n\n程序已永久保存到设备", 1, 1);
                                    uiOperation.getService().postSendName(dataUpdateHandler,
                                            frameDecoder.getFrame().getKind(), frameDecoder.getFrame().getDeviceId(), name);
                                }

                                @Override
                                public void onSuccess() {
                                    uiOperation.showErrorToast("程序已发送到设备, 等待反馈");
                                }

                                @Override
                                public void onResult(boolean success, int addr, int resultCode) {
                                    // Only a result with a real address and code 242 is acted on.
                                    // Success schedules a silent refresh of all devices after 200
                                    // ms, then the save and name frames after 1000 ms. Failure
                                    // warns and refreshes the activity.
                                    if (addr != -1 && resultCode == 242) {
                                        if (success) {
                                            Handler handler = new Handler(Looper.getMainLooper());
                                            handler.postDelayed(() -> refreshAllDevices(), 200);
                                            handler.postDelayed(() -> saveCodeToDevice(addr, data, codeName), 1000);
                                        } else {
                                            if (Build.VERSION.SDK_INT <= 19) {
                                                DialogHelper.showToastTextWithDuration(
                                                        "保存到设备中失败,请重试!\n检查网络是否正常,代码长度是否过长!", 3);
                                            } else {
                                                SnackbarHelper.makeLong(uiOperation.getActivity().getSnackbarView(),
                                                        "保存到设备中失败,请重试!\n检查网络是否正常,代码长度是否过长!").setWarningStyle().show();
                                            }
                                            uiOperation.getActivity().requestRefresh();
                                        }
                                    }
                                }

                                @Override
                                public void onFailure() {
                                }

                                @Override
                                public boolean isFinished() {
                                    // Reports finished at once; onFailure is empty, so only
                                    // onResult does anything.
                                    return true;
                                }
                            });
                            // Sends the stripped code bytes to the frame's kind, which is the
                            // device address here, with the flag false.
                            uploader.startProgram(code.toString().getBytes(), data.getFrame().getKind(), false);
                            return;
                        }
                    }
                }
            } else {
                errInfo = "程序内容无效";
            }
        }
        // Reached on every path that did not start an upload, including a program that is only
        // comments.
        uiOperation.showMessage(errInfo);
    }

    //后台数据更新处理器
    private final Handler dataUpdateHandler = new Handler(Looper.getMainLooper());
    //后台数据更新接收器
    private BroadcastReceiver broadcastReceiverDataUpdate = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // A missing "sensorNo" defaults to -1, which redraws every row.
            int dataKind = intent.getIntExtra("sensorNo", -1);
            // Posted to the main-looper handler, because the receiver's thread is not assumed and
            // views must be touched on the main thread.
            dataUpdateHandler.post(() -> {
                // Values from -1 upward go to onReceiveData, and any exception there is dropped so
                // one bad frame cannot stop later ones. -2 redraws the title. -3 asks uiOperation
                // to remove this panel. Other negative values are ignored.
                if (dataKind >= -1) {
                    try {
                        onReceiveData(dataKind);
                    } catch (Exception ex) {

                    }
                }
                else if (dataKind == -2) {
                    //更新设备状态栏的设备名称
                    updateDeviceTitle();
                }
                else if (dataKind == -3) {
                    uiOperation.removeDevice(deviceIdString, DeviceView.this);
                }
            });
        }
    };

    /**
     * Name plus type number, for example "温室" and type 3 give "温室3". Renaming the device therefore
     * changes the id.
     */
    public String getUserInterfaceId() {
        return getDeviceName() + getDeviceType();
    }

    /**
     * The third parameter only selects a 400 ms fade. When the view is already in the requested
     * state, it is set directly without animating. Hiding sets GONE only when the fade ends.
     */
    public void animateShowView(View target, boolean show, boolean fromTools) {
        if (target == null) {
            return;
        }
        boolean is_visible = target.getVisibility() == View.VISIBLE;
        if (is_visible == show) {
            fromTools = false;
        }
        if (show) {
            if (fromTools) {
                AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
                anim.setDuration(400);
                target.setVisibility(View.VISIBLE);
                target.startAnimation(anim);
            } else {
                target.setVisibility(View.VISIBLE);
            }
        } else {
            if (fromTools) {
                AlphaAnimation anim = new AlphaAnimation(1.0f, 0.0f);
                anim.setDuration(400);
                anim.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        target.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                target.startAnimation(anim);
            } else {
                target.setVisibility(View.GONE);
            }
        }
    }

    /**
     * 状态栏上显示设备在线/离线状态
     */
    public void onServerConnectionChanged(boolean online) {
        // The whole status bar is dimmed to 30 % when the device is offline. layoutNameBar must
        // exist, so this needs a built panel with a name bar.
        if (online){
            layoutNameBar.setAlpha(1.0f);
        } else {
            layoutNameBar.setAlpha(0.3f);
        }
    }

    /**
     * Does nothing before the content and expand icon exist, or when the content is already in the
     * requested state. Expanding shows the tool buttons first, then fades in the content.
     * Collapsing fades the buttons out and hides the content.
     */
    public void expandView(boolean doExpand, boolean showToolButtons, boolean animation, boolean animateScroll) {
        if (viewContent == null ||  imageViewExpand == null) {
            return;
        }

        if (doExpand) {
            //展开内容
            if (viewContent.getVisibility() == View.VISIBLE) {
                return;
            }
            showToolButtons(true, showToolButtons);
            viewContent.setVisibility(View.VISIBLE);
            if (animation) {
                AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(400);
                // fillAfter keeps the final alpha after the animation. Without it the content
                // would jump back to its earlier look when the animation ends.
                animation1.setFillAfter(true);
                viewContent.startAnimation(animation1);
            } else {
                // Without animation the content still fades in over 40 ms, which resets any alpha
                // left by an earlier fade-out.
                AlphaAnimation animation1 = new AlphaAnimation(0.0f, 1.0f);
                animation1.setDuration(40);
                animation1.setFillAfter(true);
                viewContent.startAnimation(animation1);
            }
            if (animateScroll) {
                // Scrolls only when asked; the name-bar tap passes animation true, which becomes
                // the scroll flag through the three-argument overload.
                autoScrollCurrentView();
            }

            imageViewExpand.setImageResource(R.drawable.ic_unfold_less_black_24dp);
            // Called right after the content is shown, while the fade is still running.
            onContentVisibleChanged(true);
        }
        else {
            //收缩内容
            if (viewContent.getVisibility() == View.GONE) {
                return;
            }
            showToolButtons(false, showToolButtons);
            if (animation) {
                AlphaAnimation animation1 = new AlphaAnimation(0.8f, 0.0f);
                animation1.setDuration(200);
                animation1.setFillAfter(true);
                animation1.setAnimationListener(new Animation.AnimationListener() {
                    @Override
                    public void onAnimationStart(Animation animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animation animation) {
                        // Set GONE only when the fade ends, so the content is still VISIBLE during
                        // those 200 ms and a second collapse request during that time starts
                        // again.
                        viewContent.setVisibility(View.GONE);
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {

                    }
                });
                viewContent.startAnimation(animation1);
            } else {
                viewContent.setVisibility(View.GONE);
            }
            imageViewExpand.setImageResource(R.drawable.ic_unfold_more_black_24dp);
            onContentVisibleChanged(false);
        }
    }

    /**
     * Waits 300 ms for layout after expanding. It then scrolls only when part of the panel is
     * hidden. Example: a 400 px panel with 250 px visible allows up to 220 px. A top 790 px below
     * the scroll view's top asks for 780, so the scroll is capped at 220.
     */
    public void autoScrollCurrentView() {
        dataUpdateHandler.postDelayed(() -> {
            View view = myView;

            Rect rect = new Rect();
            view.getLocalVisibleRect(rect);
            ViewGroup nestedScrollView = uiOperation.getActivity().getScrollView();
            if (rect.height() < view.getHeight()) {
                //滚动模块的上方可见
                int maxScrollY = view.getHeight() - rect.height() + 70;

                view.getGlobalVisibleRect(rect);
                Rect rect2 = new Rect();
                uiOperation.getActivity().getScrollView().getGlobalVisibleRect(rect2);
                int dy = rect.top - rect2.top - 10;
                nestedScrollView.scrollBy(0, dy < maxScrollY ? dy : maxScrollY);
                // Redraws the photo 300 ms after the scroll, so a texture-based photo view shows
                // its content again after moving.
                dataUpdateHandler.postDelayed(() -> {
                    if (photoView != null) {
                        photoView.invalidate();
                    }
                }, 300);
            }
        }, 300);
    }

    /**
     * Runs 500 ms after the view is built, and only for a ready device. A named device (its name
     * frame came) first gets mode 3. Then a registered ID is checked against every other device:
     * another address with the same ID marks both views with mode 2. A device without an ID gets
     * mode 1. Mode 3 survives only for a registered device with no conflict.
     */
    private void updateRegisterStatus() {
        BitFrameDecoder data = getData();
        if (data == null || !data.isReady()) {
            return;
        }
        long deviceId = data.getFrame().getDeviceId();
        int addr = getAddr();
        if (data.getFrame().isNamed()) {
            setRegisterMode(3);
        }
        if (deviceId != 0xffffffffL) {
            //检查是否有其他设备使用相同的设备ID
            Map<String, BitFrameDecoder> devices = uiOperation.getDeviceMap();
            if (devices != null) {
                for (BitFrameDecoder other : devices.values()) {
                    // Compares against every other known device. Each conflict marks both this
                    // panel and the other panel, if it is shown, with mode 2.
                    if (other.getFrame().getKind() != addr && other.getFrame().getDeviceId() == deviceId) {
                        setRegisterMode(2);
                        DeviceView otherView = uiOperation.findDeviceByAddr(other.getFrame().getKind());
                        if (otherView != null) {
                            otherView.setRegisterMode(2);
                        }
                    }
                }
            }
        }
        else {
            //not registered
            setRegisterMode(1);
        }
    }

    // 1 - unregistered
    // 2 - duplicate
    // 3 - re-register
    public void setRegisterMode(int mode) {
        // Mode 1 and mode 2 are shown to everyone. Mode 3 shows "重新注册" only for the account
        // compared here; any other mode, or any other account, hides the button. The mode is
        // stored in the tag either way, so the click handler can read it.
        if (mode == 1) {
            textViewRegisterDevice.setVisibility(View.VISIBLE);
            textViewRegisterDevice.setText(R.string.unregistered);
            textViewRegisterDevice.setTextColor(AppUtils2.getColorSafe(getContext(), R.color.colorText));
        }
        else if (mode == 2) {
            textViewRegisterDevice.setVisibility(View.VISIBLE);
            textViewRegisterDevice.setText(R.string.id_conflict);
            textViewRegisterDevice.setTextColor(AppUtils2.getColorSafe(getContext(), R.color.colorAccent));
        }
        else {
            if ("devadmin".compareToIgnoreCase(UserSession.load(getContext()).getUserName()) == 0) {
                if (mode == 3) {
                    textViewRegisterDevice.setVisibility(View.VISIBLE);
                    textViewRegisterDevice.setText("重新注册");
                    textViewRegisterDevice.setTextColor(AppUtils2.getColorSafe(getContext(), R.color.colorAccent));
                }
                else {
                    textViewRegisterDevice.setVisibility(View.GONE);
                }
            }
            else {
                textViewRegisterDevice.setVisibility(View.GONE);
            }
        }
        textViewRegisterDevice.setTag(mode);
    }

    /**
     * Stamps the time of the latest frame and makes the label blink in the accent colour. From the
     * first frame that reports hasName(), the device name turns red, and isUserCodeError stays
     * true from then on.
     */
    public void updateReceivedTime() {
        if (textViewReceivedTime == null) {
            return;
        }
        String time = "更新：" + receivedTimeFormat.format(new Date());
        textViewReceivedTime.setText(time);

        // Trace: the first frame after an idle gap turns the label accent and schedules the revert
        // in 500 ms. A frame inside that window only sets the received flag, so the revert waits
        // another 500 ms. The label goes back to the normal colour only after 500 ms without a
        // frame.
        if (textViewReceivedTimeIsBlack){
            textViewReceivedTime.setTextColor(AppUtils2.getColorSafe(getContext(), R.color.colorAccent));
            dataUpdateHandler.postDelayed(runnableSetTextViewReceivedTimeBlack, 500);
            textViewReceivedTimeIsReceived = false;
            textViewReceivedTimeIsBlack = false;
        } else {
            textViewReceivedTimeIsReceived = true;
        }

        //每当收到数据包时, 检测用户代码是否有错误.
        if (!isUserCodeError) {
            BitFrameDecoder data = getData();
            // Once true, this check never runs again, so the red name and the error dialog on the
            // name bar last as long as this panel.
            isUserCodeError = data != null && data.hasName();

            //如果用户代码错误, 则状态栏上变红
            if (isUserCodeError) {
                textViewDeviceName.setTextColor(Color.RED);
            }
        }
    }
    /**
     * Hours, minutes and seconds only; the date is not shown on the status bar.
     */
    private final SimpleDateFormat receivedTimeFormat = new SimpleDateFormat("HH:mm:ss", Locale.CHINA);
    private boolean textViewReceivedTimeIsBlack = true;
    private boolean textViewReceivedTimeIsReceived = false;
    /**
     * Reschedules itself while frames keep coming; when the last 500 ms had none, it restores the
     * normal colour and re-arms the blink.
     */
    private final Runnable runnableSetTextViewReceivedTimeBlack = new Runnable() {
        @Override
        public void run() {
            if (textViewReceivedTimeIsReceived) {
                dataUpdateHandler.postDelayed(runnableSetTextViewReceivedTimeBlack, 500);
                textViewReceivedTimeIsReceived = false;
            } else {
                textViewReceivedTime.setTextColor(AppUtils2.getColorSafe(getContext(), R.color.colorText));
                textViewReceivedTimeIsBlack = true;
            }
        }
    };

    /**
     * Read by the name-bar click listener in getMyView to decide whether to show the user-code
     * error dialog.
     */
    private boolean isUserCodeError = false;
    /**
     * Skips when the name view is missing or holds no text. The address is shown darker while this
     * panel is the voice target. Example: address 5 named "灯" gives "005 灯" with 005 in grey.
     */
    private void updateDeviceTitle() {
        if (textViewDeviceName == null || textViewDeviceName.length() == 0) {
            return;
        }
        //被选为语音控制对象时地址颜色加深
        String color;
        Object tagObj = imageViewVoice != null ? imageViewVoice.getTag() : null;
        if (tagObj != null && (Integer) tagObj != 0) {
            color = "#333333";
        } else {
            color = "#666666";
        }
        String[] a = deviceIdString.split(",");
        if (a.length == 2) {
            // Only the form with exactly one comma is parsed. A non-numeric address part makes
            // parseInt throw here.
            String addr = String.format(Locale.getDefault(), "%03d", Integer.parseInt(a[1]));
            textViewDeviceName.setText(Html.fromHtml("<font color=" + color + ">" + addr + "</font> "
                    + getDeviceName()));
        } else {
            textViewDeviceName.setText(Html.fromHtml("<font color=" + color + ">" + getDeviceName() + " - "
                    + deviceIdString + "</font>"));
        }
    }

    /**
     * Shows the view on the first reading. Codes 0–3 map to white, yellow, orange and red; any
     * other code gives white. The voltage is shown with two decimals, for example 3.7 → "3.70".
     */
    public void updateBatteryVoltage(double voltage, int code) {
        if (textViewBatteryVoltage.getVisibility() == View.GONE) {
            textViewBatteryVoltage.setVisibility(View.VISIBLE);
        }
        switch (code) {
            case 0:
                textViewBatteryVoltage.setTextColor(0xffeeeeee); // white
                break;
            case 1:
                textViewBatteryVoltage.setTextColor(0xffd8c900); // yellow
                break;
            case 2:
                textViewBatteryVoltage.setTextColor(0xffff6600); // orange
                break;
            case 3:
                textViewBatteryVoltage.setTextColor(0xffff0000); // red
                break;
            default:
                textViewBatteryVoltage.setTextColor(0xffeeeeee); // white;
        }
        textViewBatteryVoltage.setText(String.format(
                Locale.getDefault(),"%1.2f", voltage));
    }

    /**
     * Returns null when the device is unknown, so callers must check before sending.
     */
    public SensorMessage getRefreshMessage() {
        BitFrameDecoder data = getData();
        return (data != null) ? SensorMessage.getRefreshMessage(data.getFrame().getKind()) : null;
    }

    /**
     * With no data it shows an error instead of sending. The data argument is only tested for
     * null; the message is built from getData() again.
     */
    protected void onRefreshClicked(BitFrameDecoder data) {
        if (data == null) {
            uiOperation.showErrorToast("本设备不支持刷新!");
        } else {
            SensorMessage refreshMessage = getRefreshMessage();
            if (refreshMessage != null) {
                sendMessage(refreshMessage);
            }
        }
    }

    /**
     * The same list that the row builders fill. doCommand indexes into it, so its order matters.
     */
    @Override
    public ArrayList<VoiceController.AsrCommand> getAsrCmds() {
        return asrCmds;
    }

    //语音控制命令
    private ArrayList<VoiceController.AsrCommand> asrCmds = null;
    /**
     * Default keeps an existing list or makes an empty one. A subclass can return a list that
     * already holds its own commands.
     */
    protected ArrayList<VoiceController.AsrCommand> createAsrCmds( ArrayList<VoiceController.AsrCommand> prevList) {
        return prevList != null ? prevList : new ArrayList<>();
    }

    /**
     * Builds one row for sensor index kind. A UI item saved for the device can set the label and
     * row type, and a negative stored type falls back to the type given by the caller. A caller
     * type of 0 makes a settable config row; other values make a read-only row. An unknown type
     * returns null.
     */
    protected View createSensorView(int kind, int subKind, int ui) {
        BitFrameDecoder data = getData();
        // Needs a known device; getData() returning null here would throw.
        DeviceUI deviceUI = data.getFrame().getDeviceUi();
        SensorUIItem sensorUIItem = null;
        boolean defaultName = true;
        String label = "";
        int containerUi = ui;
        if (deviceUI != null) {
            sensorUIItem = deviceUI.findSensorUIItem(kind);
            if (sensorUIItem != null) {
                label = sensorUIItem.getName();
                ui = sensorUIItem.getUi();
                if (ui < 0) {
                    ui = containerUi;
                }
            }
        }
        else {
            ui = containerUi;
        }
        View view = null;
        LayoutInflater inflater = uiOperation.getActivity().getLayoutInflater();
        // An empty saved name counts as a default title. The built-in label is then used,
        // formatted with the index, and the voice name gets a letter prefix.
        defaultName = label.length() == 0;
        switch (ui) {
            case 0: //配置数值视图
                if (defaultName) {
                    label = "配置";
                }
                // In every case the field is added before its view is made, because the view
                // builders read sensorItems.get(kind) for labels and voice commands.
                addSensorItem(new TextField(kind, "配置", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, -32768, 32767,
                        label, defaultName, null);
                break;
            case 1: //开关数字视图
                if (defaultName) {
                    label = "电平输入";
                }
                // The saved UI can rename the two levels with value keys "0" and "1"; otherwise
                // they read 低 and 高.
                String lv = sensorUIItem != null ? sensorUIItem.getVals().get("0") : null;
                if (lv==null) {
                    lv = "低";
                }
                String hv = sensorUIItem != null ? sensorUIItem.getVals().get("1") : null;
                if (hv==null) {
                    hv = "高";
                }
                addSensorItem(new ChoiceField(kind, "电平输入", new String[]{lv,hv})
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0, 1, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 2: //模拟数字视图
                if (defaultName) {
                    label = "模拟量";
                }
                addSensorItem(new TextField(kind, "模拟量", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                // Only cases that raise sensorChartCount can be charted; config-only types such as
                // 0, 1, 3 and 9 leave it unchanged.
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0, 1023,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 3: //数字数字视图
                if (defaultName) {
                    label = "声控";
                }
                addSensorItem(new ChoiceField(kind, "声控", new String[]{"无声","有声"})
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0, 1, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 4: //数字数字视图
                if (defaultName) {
                    label = "人体感应";
                }
                addSensorItem(new ChoiceField(kind, "人体感应", new String[]{"无人","有人"})
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0, 1, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 5: //温度数字视图
                if (defaultName) {
                    label = "温度";
                }
                addSensorItem(new TextField(kind, "温度", "℃")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, -10, 100,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 6: //温度湿度数字视图
                if (defaultName) {
                    // subKind 1 means temperature with range 0–50; any other subKind means
                    // humidity with range 0–99 and the help text.
                    label = (subKind!=1?"湿度":"温度");
                }
                if (subKind==1) {
                    addSensorItem(new TextField(kind, "温度", "℃")
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .show()
                            .setUiType(containerUi));
                }
                else {
                    addSensorItem(new TextField(kind, "湿度", "%")
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .show()
                            .setUiType(containerUi));
                }
                ++sensorChartCount;
                if (containerUi == 0) {
                    if (subKind==1) {
                        view = createNormalConfView(inflater, kind, 0, 50,
                                label, defaultName, null);
                    }
                    else {
                        view = createNormalConfView(inflater, kind, 0, 99,
                                label, defaultName, null);
                    }
                }
                else {
                    if (subKind!=1) {
                        view = createNormalSensorView(inflater, kind, "人体比较适宜的相对湿度为：\n" +
                                        "夏季室温25℃时，相对湿度控制在 40%－50%比较舒适；\n" +
                                        "冬季室温20℃时，相对湿度控制在60%－70%。",
                                "湿度相关知识");
                    }
                    else {
                        view = createNormalSensorView(inflater, kind, null, null);
                    }
                }
                break;
            case 7: //光照度数字视图
                if (defaultName) {
                    label = "光照度";
                }
                addSensorItem(new TextField(kind, "光照度", "lux")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0, 32767,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "晴天\t30000lux 以上\n" +
                                    "晴天室内\t100～1000 lux\n" +
                                    "阴天\t3000～10000 lux\n" +
                                    "阴天室外\t50～500 lux\n" +
                                    "阴天室内\t5～50 lux\n" +
                                    "黄昏室内\t10 lux\n" +
                                    "日出日落\t300 lux\n" +
                                    "黑夜\t0.001～0.02 lux\n" +
                                    "月夜\t0.02～0.3 lux\n" +
                                    "月圆\t0.30～.03 lux\n" +
                                    "星光\t0.0002～0.00002 lux\n" +
                                    "阴暗夜晚\t0.003～0.0007 lux\n" +
                                    "夜间路灯\t0.1 lux\n" +
                                    "生产车间\t10～500 lux\n" +
                                    "办公室\t30～50 lux\n" +
                                    "餐厅\t10～30 lux\n" +
                                    "走廊\t5～10 lux\n" +
                                    "停车场\t1～5 lux\n" +
                                    "距60W台灯60cm桌面\t300 lux\n" +
                                    "室内日光灯\t100 lux\n" +
                                    "电视台演播室\t1000 lux\n" +
                                    "黑白电视机荧光屏\t120 lux\n" +
                                    "彩色电视机荧光屏\t80 lux\n" +
                                    "阅读书刊时所需的照度\t50～60 lux\n",
                            "光照度相关知识");
                }
                break;
            case 8: //RFID标签数字视图
                if (defaultName) {
                    label = "电子标签RFID";
                }
                addSensorItem(new TextField(kind, "电子标签RFID", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, -1,
                            100, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 9: //开关切换视图
                if (defaultName) {
                    label = "电平输出";
                }
                String o = sensorUIItem!=null?sensorUIItem.getVals().get("0"):null;
                if (o == null) {
                    o = "低";
                }
                String c = sensorUIItem!=null?sensorUIItem.getVals().get("1"):null;
                if (c == null) {
                    c = "高";
                }
                addSensorItem(new ChoiceField(kind, "电平输出", new String[]{ o, c })
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                // A switch row always uses the switch layout, whatever the container type, and
                // both voice phrases use the level names chosen above.
                view = createSwitchButtonView(inflater, kind, label, defaultName, o, c);
                break;
            case 10: //脉冲输出视图
                if (defaultName) {
                    label = "脉冲输出";
                }
                addSensorItem(new TextField(kind, "脉冲输出", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createPulseButtonView(inflater, kind, label, defaultName);
                // The select button stores the sensor index in its tag. A tap hands that index and
                // the device address to the channel selector, or shows a toast when the device has
                // gone.
                ImageView imageViewSelect = (ImageView)view.findViewById(R.id.imageViewSelect);
                imageViewSelect.setVisibility(View.VISIBLE);
                imageViewSelect.setTag(kind);
                imageViewSelect.setOnClickListener(v3->{
                    int kind1 = (Integer)v3.getTag();
                    BitFrameDecoder data1 = getData();
                    if (data1 == null) {
                        DialogHelper.showToastTextWithDuration("请刷新数据后重试!", 3);
                        return;
                    }
                    uiOperation.getActivity().getToolPanel().getChannelSelector()
                            .selectPulseChannel(kind1, data1.getFrame().getKind());
                });
                break;
            case 11://端口扩展
                if (defaultName) {
                    label = "端口扩展";
                }
                addSensorItem(new TextField(kind, "端口扩展", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, 0, 255,
                        label, defaultName, null);
                break;
            case 12://舵机
                if (defaultName) {
                    label = "舵机";
                }
                addSensorItem(new TextField(kind, "舵机", "度")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, 0, 180,
                        label, defaultName, (v3)->{
                            BitFrameDecoder data1 = getData();
                            if (data1 == null) {
                                return;
                            }
                            int kind1 = (Integer)v3.getTag();
                            Integer angle = data1.getIntValue(kind1);
                            angle = angle != null ? angle : 0;
                            angle = v3.getId() == R.id.imageViewUp ?  angle + 10 : angle - 10;
                            angle = angle > 180 ? 180 : angle < 0 ? 0 : angle;
                            sendMessage(SensorMessage.getControlMessage(data1.getFrame().getKind(), kind1, (int)angle));
                        });
                ImageView imageViewSelect2 = (ImageView)view.findViewById(R.id.imageViewSelect);
                imageViewSelect2.setVisibility(View.VISIBLE);
                imageViewSelect2.setTag(kind);
                imageViewSelect2.setOnClickListener(v3->{
                    int kind2 = (Integer)v3.getTag();
                    BitFrameDecoder data1 = getData();
                    if (data1 == null) {
                        DialogHelper.showToastTextWithDuration("请刷新数据后重试!", 3);
                        return;
                    }
                    uiOperation.getActivity().getToolPanel().getChannelSelector()
                            .selectServoChannel(kind2, data1.getFrame().getKind());
                });
                break;
            case 13: //马达
                if (defaultName) {
                    label = "马达";
                }
                addSensorItem(new TextField(kind, "马达", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, -1023, 1023,
                        label, defaultName, null);
                imageViewSelect2 = (ImageView)view.findViewById(R.id.imageViewSelect);
                imageViewSelect2.setVisibility(View.VISIBLE);
                imageViewSelect2.setTag(kind);
                imageViewSelect2.setOnClickListener(v3->{
                    int kind3 = (Integer)v3.getTag();
                    BitFrameDecoder data1 = getData();
                    if (data1 == null) {
                        DialogHelper.showToastTextWithDuration("请刷新数据后重试!", 3);
                        return;
                    }
                    uiOperation.getActivity().getToolPanel().getChannelSelector()
                            .selectMotorChannel(kind3, data1.getFrame().getKind());
                });
                break;
            case 14: //多段语音
                if (defaultName) {
                    label = "多段语音";
                }
                addSensorItem(new TextField(kind, "多段语音", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, -32768, 32767,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 15: //虚拟传感器数字视图
                if (defaultName) {
                    label = "虚拟传感器";
                }
                addSensorItem(new TextField(kind, "虚拟传感器", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                view = createNormalSensorView(inflater, kind, null, null);
                break;
            case 16: //二氧化碳
                if (defaultName) {
                    label = "二氧化碳";
                }
                addSensorItem(new TextField(kind, "二氧化碳", "PPM")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            2000, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "二氧化碳：大气中的CO2浓度一般为300ppm。\n" +
                                    "作物的二氧化碳补偿点 80 ~ 150ppm，这时由于二氧化碳的浓度过低，叶片的光合作用基本停止。",
                            "二氧化碳相关知识");
                }
                break;
            case 17: //甲醛
                if (defaultName) {
                    label = "甲醛";
                }
                // Scaled fields convert between raw and unit values with the given factor. The
                // config range here is in display units.
                addSensorItem(new ScaledField(kind, "甲醛", "mg/m³", 1340.4825737265417)
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            3.73, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "甲醛：0.1mg/m³以下为安全值\n",
                            "甲醛相关知识");
                }
                break;
            case 18: //氧气
                if (defaultName) {
                    label = "氧气";
                }
                addSensorItem(new ScaledField(kind, "氧气", "%", 10.0)
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            25, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "氧气：空气中一般占20.95%\n",
                            "氧气相关知识");
                }
                break;
            case 19: //PM2.5
                if (defaultName) {
                    label = "PM2.5";
                }
                // Level 4 at build time uses a field scaled by 10. A level that arrives later does
                // not rebuild the row.
                if (deviceLevel == 4) {
                    addSensorItem(new ScaledField(kind, "PM2.5", "ug/m³", 10.0)
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .show()
                            .setUiType(containerUi));
                }
                else {
                    addSensorItem(new TextField(kind, "PM2.5", "ug/m³")
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .show()
                            .setUiType(containerUi));
                }

                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            500, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "0~35ug/m³: 优\n" +
                                    "35~75ug/m³: 良\n" +
                                    "75~115ug/m³: 轻度污染\n" +
                                    "115~150ug/m³: 中度污染\n" +
                                    "150~250ug/m³: 重度污染\n" +
                                    ">=250ug/m³: 严重污染\n",
                            "PM2.5相关知识");
                }
                break;
            case 20: //紫外光强
                if (defaultName) {
                    label = "紫外光强";
                }
                addSensorItem(new TextField(kind, "紫外光强", "级")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            12, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "0~2: 低\n" +
                                    "3~5: 中等\n" +
                                    "6~7: 高\n" +
                                    "8~10: 非常高\n" +
                                    "11~12: 极高\n",
                            "紫外光强相关知识");
                }
                break;
            case 21: //大气压
                if (defaultName) {
                    label = "大气压";
                }
                addSensorItem(new PressureField(kind, "大气压")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 30,
                            120, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 22: //红外温度
                if (defaultName) {
                    label = "红外温度";
                }
                addSensorItem(new ScaledField(kind, "红外温度", "℃", 10.0)
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, -40,
                            115, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 23: //风向
                if (defaultName) {
                    label = "风向";
                }
                // The raw value is an index into these eight directions, which is why the config
                // range is 0–7.
                addSensorItem(new ChoiceField(kind, "风向", new String[]{ "东南", "正东", "东北", "正北",
                        "西北", "正西", "西南", "正南"})
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,7,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 24: //风速
                if (defaultName) {
                    label = "风速";
                }
                addSensorItem(new ScaledField(kind, "风速", "m/s", 1000.0)
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0, 50,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "  0级(无风):   0.0~0.2m/s,   静烟直上\n"+
                                    "  1级(软风):   0.3~1.5m/s,   烟示风向\n"+
                                    "  2级(轻风):   1.6~3.3m/s,   感觉有风\n"+
                                    "  3级(微风):   3.4~5.4m/s,   旌旗展开\n"+
                                    "  4级(和风):   5.5~7.9m/s,   吹起尘土\n"+
                                    "  5级(劲风):   8.0~10.7m/s, 小树摇摆\n"+
                                    "  6级(强风): 10.8~13.8m/s, 电线有声\n"+
                                    "  7级(疾风): 13.9~17.1m/s, 步行困难\n"+
                                    "  8级(大风): 17.2~20.7m/s, 折毁树枝\n"+
                                    "  9级(烈风): 20.8~24.4m/s, 小损房屋\n"+
                                    "10级(狂风): 24.5~28.4m/s, 拔起树木\n"+
                                    "11级(暴风): 28.5~32.6m/s, 损毁重大\n"+
                                    "12级(飓风): 32.7~36.9m/s, 摧毁极大\n",
                            "风速相关知识");
                }
                break;
            case 25: //降雨量
                if (defaultName) {
                    label = "降雨量";
                }
                addSensorItem(new ScaledField(kind, "降雨量", "mm", 10.0)
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            9999, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 26: //地磁
                if (defaultName) {
                    label = "地磁";
                }
                addSensorItem(new TextField(kind, "地磁", "°")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            359, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind,
                            "角度为与正北的夹角。\n" +
                                    "注意:地磁传感器容易受到周围磁场的干扰, 如在钢筋混凝土的地板上测出的角度可能不准。\n",
                            "地磁传感器相关知识");
                }
                break;
            case 27: //加速度
                String label2;
                // subKind 1, 2 and 3 pick the X, Y and Z axes; any other value picks the
                // magnitude. The built-in name is kept in the field even when a custom label is
                // shown.
                if (subKind == 1) {
                    label2 = "加速度" + "X轴";
                }
                else if (subKind == 2) {
                    label2 = "加速度" + "Y轴";
                }
                else if (subKind == 3) {
                    label2 = "加速度" + "Z轴";
                }
                else {
                    label2 = "加速度" + "幅值";
                }
                if (defaultName) {
                    label = label2;
                }
                addSensorItem(new TextField(kind, label2, "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, -32768, 32767,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 28: //循迹
                if (defaultName) {
                    label = "循迹";
                }
                addSensorItem(new ChoiceField(kind, "循迹", new String[]{"黑-黑", "黑-白", "白-黑", "白-白"})
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            3, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 29: //心率/血氧
                if (subKind == 1) {
                    label2 = "血氧";
                }
                else {
                    label2 = "心率";
                }
                if (defaultName) {
                    label = label2;
                }
                if (subKind == 1) {
                    addSensorItem(new TextField(kind, "血氧", "%")
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .show()
                            .setUiType(containerUi));
                }
                else {
                    addSensorItem(new TextField(kind, "心率", "次/分钟")
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .show()
                            .setUiType(containerUi));
                }
                ++sensorChartCount;
                if (containerUi == 0) {
                    if (subKind == 1) {
                        view = createNormalConfView(inflater, kind, 0, 100,
                                label, defaultName, null);
                    }
                    else {
                        view = createNormalConfView(inflater, kind, 0, 200,
                                label, defaultName, null);
                    }
                }
                else {
                    if (subKind == 1) {
                        view = createNormalSensorView(inflater, kind, null, null);
                    }
                    else {
                        view = createNormalSensorView(inflater, kind, null, null);
                    }
                }
                break;
            case 30: //ph值
                if (defaultName) {
                    label = "PH值";
                }
                addSensorItem(new TextField(kind, "PH值", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            14, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 31: //超声波数字视图
                if (defaultName) {
                    label = "超声波测距";
                }
                addSensorItem(new TextField(kind, "超声波测距", "cm")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            1000, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 32: //指纹识别
                if (defaultName) {
                    label = "指纹识别";
                }
                addSensorItem(new TextField(kind, "指纹识别", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, -32768,
                            32767, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 33: //浊度
                if (defaultName) {
                    label = "浊度";
                }
                addSensorItem(new TextField(kind, "浊度", "%")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            100, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 34: //重量
                if (defaultName) {
                    label = "重量";
                }
                addSensorItem(new TextField(kind, "重量", "g")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0, 32767,
                            label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 35: //数码管
                if (defaultName) {
                    label = "数码管";
                }
                // A packed field for the digit display; the config range is 0–9999, and no chart
                // count is added.
                addSensorItem(new PackedValueField(kind, "数码管")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, 0,
                        9999, label, defaultName, null);
                break;
            case 36: //陀螺仪
                if (defaultName) {
                    label = "陀螺仪";
                }
                addSensorItem(new TextField(kind, "陀螺仪", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, -32768,
                            32767, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 37: //舵机360
                if (defaultName) {
                    label = "舵机360";
                }
                addSensorItem(new TextField(kind, "舵机360", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, -1023, 1023,
                        label, defaultName, null);
                imageViewSelect2 = (ImageView)view.findViewById(R.id.imageViewSelect);
                imageViewSelect2.setVisibility(View.VISIBLE);
                imageViewSelect2.setTag(kind);
                imageViewSelect2.setOnClickListener(v3-> {
                    int kind2 = (Integer) v3.getTag();
                    BitFrameDecoder data1 = getData();
                    if (data1 == null) {
                        DialogHelper.showToastTextWithDuration("请刷新数据后重试!", 3);
                        return;
                    }
                    uiOperation.getActivity().getToolPanel().getChannelSelector()
                            .selectServo360Channel(kind2, data1.getFrame().getKind());
                });
                break;
            case 38: //震动传感
                if (defaultName) {
                    label = "震动传感";
                }
                addSensorItem(new ChoiceField(kind, "震动传感", new String[]{"无", "有"})
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            1, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 39: //角度开关
                if (defaultName) {
                    label = "角度开关";
                }
                addSensorItem(new ChoiceField(kind, "角度开关", new String[]{"向后", "向左", "向右", "向前"})
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .show()
                        .setUiType(containerUi));
                ++sensorChartCount;
                if (containerUi == 0) {
                    view = createNormalConfView(inflater, kind, 0,
                            3, label, defaultName, null);
                }
                else {
                    view = createNormalSensorView(inflater, kind, null, null);
                }
                break;
            case 40: //收音机
                if (subKind == 1) {
                    label2 = "收音机" + "音量";
                }
                else {
                    label2 = "收音机" + "频率";
                }
                if (defaultName) {
                    label = label2;
                }
                if (subKind == 1) {
                    addSensorItem(new TextField(kind, label2, "")
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .setUiType(containerUi));
                    view = createNormalConfView(inflater, kind, 0, 15,
                            label, defaultName, null);
                }
                else {
                    // Frequency uses a field scaled by 100 with range 87–108 MHz; volume uses a
                    // plain field with range 0–15.
                    addSensorItem(new ScaledField(kind, label2, "MHz", 100.0)
                            .setLabel(getFormatSenorTitle(kind, label, defaultName))
                            .setUiType(containerUi));
                    view = createNormalConfView(inflater, kind, 87, 108,
                            label, defaultName, null);
                }
                break;
            case 41: //颜色
                if (defaultName) {
                    label = "颜色";
                }
                addSensorItem(new TextField(kind, "颜色", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalSensorView(inflater, kind, null, null);
                break;
            case 42: //全彩LED
                if (defaultName) {
                    label = "全彩LED";
                }
                addSensorItem(new TextField(kind, "全彩LED", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalSensorView(inflater, kind, null, null);
                break;
            case 43: //5向角度
                if (defaultName) {
                    label = "5向角度";
                }
                addSensorItem(new TextField(kind, "5向角度", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalSensorView(inflater, kind, null, null);
                break;
            case 44: //I2C传感器
                if (defaultName) {
                    label = "I2C传感器";
                }
                addSensorItem(new TextField(kind, "I2C传感器", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, -32768,
                        32767, label, defaultName, null);
                break;
            case 45: //输入扩展
                if (defaultName) {
                    label = "输入扩展";
                }
                addSensorItem(new TextField(kind, "输入扩展", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, 0, 65535,
                        label, defaultName, null);
                break;
            case 46: //LED点阵
                if (defaultName) {
                    label = "LED点阵";
                }
                addSensorItem(new TextField(kind, "LED点阵", "")
                        .setLabel(getFormatSenorTitle(kind, label, defaultName))
                        .setUiType(containerUi));
                view = createNormalConfView(inflater, kind, 0, 65535,
                        label, defaultName, null);
                break;
        }
        // Null when ui matched no case. Callers must handle that before adding the row to a
        // layout.
        return view;
    }

    /**
     * Builds a row whose hidden controls offer a seek bar, or an input dialog, to send a value
     * between min and max. One voice command carries both the range check and the send, and the
     * seek bar, the set-value button and voice all go through it.
     */
    protected View createNormalConfView(LayoutInflater inflater, int index, double min, double max,
                                               String title, boolean isDefaultTitle, View.OnClickListener onClickListener) {
        View view1 = inflater.inflate(R.layout.item_conf, null);
        View layoutValue = view1.findViewById(R.id.layoutValue);
        View layoutCtrls = view1.findViewById(R.id.layoutCtrls);
        layoutCtrls.setVisibility(View.GONE);
        RangeSeekBar seekBar = (RangeSeekBar) view1.findViewById(R.id.seekbarValue);
        seekBar.setIndicatorTextDecimalFormat("0");
        // The value area keeps the seek bar in its tag, so the tap handler can sync the bar to the
        // current device value when the controls open.
        layoutValue.setTag(seekBar);
        layoutValue.setOnClickListener((v3) -> {
            if (layoutCtrls.getVisibility() == View.VISIBLE) {
                ViewAnimator2.hideWithAnimation(layoutCtrls);
            } else {
                ViewAnimator2.showWithAnimation(layoutCtrls, -1);
                RangeSeekBar seekBar1 = (RangeSeekBar) v3.getTag();
                if (seekBar1.getVisibility() == View.VISIBLE) {
                    BitFrameDecoder fd = getData();
                    if (fd == null) {
                        return;
                    }
                    // The seek bar's tag holds the ChannelRange, whose tag is this row's voice
                    // command. The command's source is the {index, min, max} array, whose first
                    // entry gives the sensor index to read.
                    ChannelRange range = (ChannelRange) seekBar1.getTag();
                    Object source = ((VoiceController.AsrCommand) range.tag).getOwner().getSource();
                    if (source == null) {
                        return;
                    }
                    Integer v = fd.getIntValue((int) ((double[]) source)[0]);
                    if (v != null) {
                        seekBar1.setProgress(v);
                    }
                }
            }
        });
        TextView textView1 = (TextView) view1.findViewById(R.id.textViewValue);
        TextView textView2 = (TextView) view1.findViewById(R.id.textViewName);
        textView2.setTag(textView1);
        if (onClickListener != null) {
            ImageView imageViewUp = (ImageView) view1.findViewById(R.id.imageViewUp);
            ImageView imageViewDown = (ImageView) view1.findViewById(R.id.imageViewDn);
            imageViewUp.setVisibility(View.VISIBLE);
            imageViewDown.setVisibility(View.VISIBLE);
            imageViewUp.setTag(index);
            imageViewDown.setTag(index);
            imageViewDown.setOnClickListener(onClickListener);
            imageViewUp.setOnClickListener(onClickListener);
        }

        Field2 sensorItem = sensorItems.get(index);

        // Default titles get a letter from the index. Example: index 2 with title "舵机" gives the
        // voice name "c舵机".
        String asrName = isDefaultTitle ? ((char)('a'+ index)) + title : title;
        VoiceController.AsrCommand cmd1 = new VoiceController.AsrCommand(
                new AsrResultDispatcher(new double[]{index, min, max}, sensorItem, (provider, val, t) -> {
                    BitFrameDecoder data = getData();
                    if (data == null) {
                        return;
                    }
                    if (val == null) {
                        DialogHelper.showToastTextWithDuration("命令必须带参数", 3);
                        return;
                    }
                    int kind = (int) ((double[]) provider)[0];
                    double min2 = ((double[])provider)[1];
                    double max2 = ((double[])provider)[2];
                    // Accepts an Integer or a Double value. Example: a range of 0–180 with a value
                    // of 200 shows the range toast and sends nothing.
                    final double v = val instanceof Integer ? (double)(Integer)val : (double)val;
                    if (v < min2 || v > max2) {
                        DialogHelper.showToastTextWithDuration("输入值必须在: " + min2 + " ~ " + max2 + " 之间", 3);
                    } else {
                        int i;
                        // Scaled fields turn the unit value back into the raw integer through
                        // fromUnit. Other fields truncate the double to an int.
                        if (t instanceof ScaledField) {
                            i = ((ScaledField)t).fromUnit(v);
                        }
                        else {
                            i = (int)v;
                        }
                        uiOperation.sendMessage(SensorMessage.getControlMessage(
                                data.getFrame().getKind(), kind, i
                        ));
                    }
                }), asrName);

        if (isDefaultTitle) {
            // Each homophone of the index letter is added as a spoken prefix. For servos, extra
            // spellings catch common misrecognitions of the title.
            for (String head : VoiceController.homophones(((char)('a'+ index)))) {
                cmd1.addPinyin(head + title);
                if (title.equals("舵机")) {
                    cmd1.addPinyin(head + "多期");
                    cmd1.addPinyin(head + "座机");
                }
            }
        } else {
            if (title.equals("舵机")) {
                cmd1.addPinyin("多期");
                cmd1.addPinyin("座机");
            }
            cmd1.addPinyin(title);
        }
        // Commands are appended in the order the rows are built; a voice match's index refers to
        // this position.
        asrCmds.add(cmd1);

        // When the range carries a converter, the seek bar is hidden and input goes through a unit
        // dialog. Otherwise the bar uses the integer bounds of the range.
        ChannelRange t = new ChannelRange(min, max, cmd1, asrName, sensorItem);
        if (t.hasConverter()) {
            seekBar.setVisibility(View.GONE);
        }
        else {
            seekBar.setTag(t);

            seekBar.setRange(t.getMinInt(), t.getMaxInt());

            seekBar.setOnRangeChangedListener(new OnRangeChangedListener() {
                @Override
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {
                    ChannelRange t = (ChannelRange) view.getTag();
                    // When the user releases the bar, its left thumb's progress is sent through
                    // the same dispatcher as voice, so the same range check applies.
                    int v = (int) (view.getLeftSeekBar().getProgress());
                    ((VoiceController.AsrCommand) t.tag).getOwner().dispatch(v);
                }

                @Override
                public void onRangeChanged(RangeSeekBar view, float leftValue, float rightValue, boolean isFromUser) {

                }

                @Override
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {

                }
            });
        }

        // Opens an input prefilled with the current value, or the minimum when the device sent
        // none. Converted ranges show it in units; plain ranges use an integer dialog with step 1.
        ImageView imageViewSetValue = (ImageView) view1.findViewById(R.id.imageViewSetValue);
        imageViewSetValue.setTag(t);
        imageViewSetValue.setOnClickListener((v3) -> {
            BitFrameDecoder data = getData();
            if (data == null) {
                return;
            }
            ChannelRange range = (ChannelRange) v3.getTag();
            VoiceController.AsrCommand cmd = (VoiceController.AsrCommand) range.tag;
            Object source = cmd.getOwner().getSource();
            if (source == null) {
                return;
            }
            Integer v = data.getIntValue((int) ((double[]) source)[0]);
            if (v == null) {
                v = range.getMinInt();
            }
            if (range.hasConverter()) {
                InputDialogHelper t2 = new InputDialogHelper(uiOperation.getActivity(),
                        EmotionParser.parseEmotions(uiOperation.getContext(), range.label, 32),
                        range.getConverter().toUnit(v),
                        range.getMax(), range.getMin(), (val1)->{
                    cmd.getOwner().dispatch(val1);
                });
                t2.show();
            }
            else {
                NumberInputDialog dlg = new NumberInputDialog(uiOperation.getActivity(),
                        EmotionParser.parseEmotions(uiOperation.getContext(),
                                "设置: " + range.label, 32
                        ), v, range.getMaxInt(), range.getMinInt(), 1, (val1) -> {
                    cmd.getOwner().dispatch(val1);
                });
                dlg.show(true, true, true);
            }
        });

        // Registering the label under the index lets updateSensorView find this row when a frame
        // for that index arrives.
        sensorViews.append(index, textView2);

        return view1;
    }

    /**
     * Builds a read-only row. It is tappable for a help text only when info is given. It also adds
     * a voice question that speaks the current value.
     */
    protected View createNormalSensorView(LayoutInflater inflater, int index, String info, String infotitle) {
        View view1 = inflater.inflate(R.layout.item_sensor, null);
        TextView textView2 = (TextView) view1.findViewById(R.id.textViewName);
        TextView textView1 = (TextView) view1.findViewById(R.id.textViewValue);
        textView2.setTag(textView1);

        if (info != null) {
            View viewInfoIndicator = view1.findViewById(R.id.viewInfoIndicator);
            viewInfoIndicator.setVisibility(View.VISIBLE);
            View layoutValue = view1.findViewById(R.id.layoutValue);
            layoutValue.setOnClickListener((v3) -> {
                DialogHelper.showTextMessageWithTitle(uiOperation.getActivity(), info, infotitle);
            });
        }
        // Requires the field for this index to be added first; getShortLabel() is called on it
        // without a null check.
        Field2 sensorItem = sensorItems.get(index);

        String title = sensorItem.getShortLabel();
        // Drops a one-character prefix followed by ". ". Example: "a. 温度" becomes "温度", which then
        // becomes the question "温度是多少".
        if (title.length() > 2 && title.startsWith(". ", 1)) {
            title = title.substring(3);
        }
        // Titles that already contain a question word are left as they are; the others get "是多少"
        // appended.
        boolean hasQ = title.contains("是否") ||  title.contains("多少") || title.contains("吗");
        if (!hasQ) {
            title += "是多少";
        }
        VoiceController.AsrCommand cmd = new VoiceController.AsrCommand(
                new AsrResultDispatcher(index, sensorItem, (obj1, obj2, t) -> {
                    BitFrameDecoder data = getData();
                    if (data == null) {
                        return;
                    }
                    Integer source = (Integer)obj1;
                    // Answers by speaking the field's plain text for the current value through the
                    // service's background task.
                    uiOperation.getService().getBackgroundTask().speak(t.toPlainText(data, data.getIntValue(source)));
                }), title);
        asrCmds.add(cmd);

        sensorViews.append(index, textView2);

        return view1;
    }

    /**
     * Builds a pulse row: the button and the voice command both send value 1 to the sensor index.
     * Tapping the value area toggles the hidden controls.
     */
    protected View createPulseButtonView(LayoutInflater inflater, int index, String title, boolean isDefaultTitle) {

        View view1 = inflater.inflate(R.layout.item_pulse, null);

        TextView textView1 = (TextView) view1.findViewById(R.id.textViewName);
        textView1.setText(Html.fromHtml("<b>" + getFormatSenorTitle(index, title, isDefaultTitle) + "</b>"));
        sensorViews.append(index, textView1);

        // The same letter-prefixed naming as config rows, plus a second phrase so "脉冲输出" alone
        // also matches.
        String asrName = isDefaultTitle ? ((char)('a'+ index)) + title : title;
        VoiceController.AsrCommand cmd = new VoiceController.AsrCommand(new AsrResultDispatcher(index, null, (obj1, obj2, t) -> {
            BitFrameDecoder data = getData();
            if (data == null) {
                return;
            }
            int kind = (int)obj1;
            uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), kind, 1));
        }), asrName);
        if (isDefaultTitle) {
            for (String head : VoiceController.homophones(((char)('a'+ index)))) {
                cmd.addPinyin(head + title);
                cmd.addPinyin(head + "脉冲输出");
            }
        } else {
            cmd.addPinyin(title);
            cmd.addPinyin("脉冲输出");
        }
        asrCmds.add(cmd);

        Button buttonPulse = (Button) view1.findViewById(R.id.buttonPulse);
        // The button keeps the command in its tag and fires it directly, so a tap and a spoken
        // command send the same frame.
        buttonPulse.setTag(cmd);
        buttonPulse.setOnClickListener((v) -> {
            ((VoiceController.AsrCommand)v.getTag()).getOwner().fire();
        });
        View layoutValue = view1.findViewById(R.id.layoutValue);
        View layoutCtrls = view1.findViewById(R.id.layoutCtrls);
        layoutCtrls.setVisibility(View.GONE);
        layoutValue.setOnClickListener((v4) -> {
            if (layoutCtrls.getVisibility() == View.VISIBLE) {
                ViewAnimator2.hideWithAnimation(layoutCtrls);
            } else {
                ViewAnimator2.showWithAnimation(layoutCtrls, -1);
            }
        });

        return view1;
    }

    /**
     * Builds a switch row with two voice commands: cmd1 sends 1 (open) and cmd2 sends 0 (close).
     * Each also accepts number words and 打开/关闭 phrases.
     */
    protected View createSwitchButtonView(LayoutInflater inflater, int index, String title, boolean isDefaultTitle, String optionClose, String optionOpen) {

        View view1 = inflater.inflate(R.layout.item_switch, null);
        TextView textView1 = (TextView) view1.findViewById(R.id.textViewName);
        TextView textView2 = (TextView) view1.findViewById(R.id.textViewValue);
        textView1.setTag(textView2);
        sensorViews.append(index, textView1);

        //语音控制
        String asrName = isDefaultTitle ? ((char)('a'+ index)) + title : title;
        VoiceController.AsrCommand cmd1 = new VoiceController.AsrCommand(new AsrResultDispatcher(index, null, (obj1, obj2, t) -> {
            BitFrameDecoder data = getData();
            if (data == null) {
                return;
            }
            int kind = (int)obj1;
            uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), kind, 1));
        }), asrName + optionOpen);
        // Open phrases are the title with the open label, the title with "一", and "打开" followed by
        // the prefix or title.
        if (isDefaultTitle) {
            for (String head : VoiceController.homophones(((char)('a'+ index)))) {
                cmd1.addPinyin(head + title + optionOpen);
                cmd1.addPinyin(head + title + "一");
                cmd1.addPinyin("打开" + head);
            }
        } else {
            cmd1.addPinyin(title + optionOpen);
            cmd1.addPinyin(title + "一");
            cmd1.addPinyin("打开" + title);
        }
        asrCmds.add(cmd1);

        VoiceController.AsrCommand cmd2 = new VoiceController.AsrCommand(new AsrResultDispatcher(index, null, (obj1, obj2, t) -> {
            BitFrameDecoder data = getData();
            if (data == null) {
                return;
            }
            int kind = (int)obj1;
            uiOperation.sendMessage(SensorMessage.getControlMessage(data.getFrame().getKind(), kind, 0));
        }), asrName + optionClose);
        if (isDefaultTitle) {
            for (String head : VoiceController.homophones(((char)('a'+ index)))) {
                cmd2.addPinyin(head + title + optionClose);
                // Close phrases add common misrecognitions, and "光" only when the close label is
                // "关".
                if (optionClose.equals("关")) {
                    cmd2.addPinyin(head + title + "光");
                }
                cmd2.addPinyin(head + title + "德");
                cmd2.addPinyin(head + title + "零");
                cmd2.addPinyin("关闭" + head);
            }
        } else {
            cmd2.addPinyin(title + optionClose);
            cmd2.addPinyin(title + "德");
            cmd2.addPinyin(title + "零");
            cmd2.addPinyin("关闭" + title);
        }
        asrCmds.add(cmd2);

        // The value view keeps the commands as {close, open}, so a tap can send the opposite of
        // the shown state.
        textView2.setTag(new VoiceController.AsrCommand[]{cmd2, cmd1});
        textView2.setOnClickListener(v->{
            VoiceController.AsrCommand[] cmds = (VoiceController.AsrCommand[])v.getTag();
            String valueText = ((TextView)v).getText().toString();
            // A value ending in "1" or "1)" counts as on, so the tap sends close (0); any other
            // text sends open (1).
            if (valueText.endsWith("1") || valueText.endsWith("1)")) {
                cmds[0].getOwner().fire();
            }
            else {
                cmds[1].getOwner().fire();
            }
        });

        return view1;
    }

    @Override
    public void doCommand(VoiceController.MatchResult result) {
        if (isVoiceCtrlEnabled()) {
            if (asrCmds.size() == 0) {
                return;
            }
            asrCmds.get(result.index).getOwner().dispatch(result.value);
        }
    }

    @Override
    public void doCommand(int index) {
        // Index-only commands are wrapped in a MatchResult built from just the index.
        doCommand(new VoiceController.MatchResult(index));
    }

    public SerializableSparseArray<Field2> getSensorItems() {
        return sensorItems;
    }

    /**
     * Looks up the content layout again by id, so it also works before viewContent is set. It
     * returns false before the panel is built.
     */
    public boolean isContentViewVisible() {
        if (myView == null) {
            return false;
        }
        return ((ViewGroup) myView.findViewById(R.id.linearLayoutContent)).getVisibility() == View.VISIBLE;
    }

    /**
     * Reads viewContent directly, so it needs a built panel; an INVISIBLE or GONE content counts
     * as collapsed.
     */
    public boolean isExpand() {
        return viewContent.getVisibility() == View.VISIBLE;
    }

    /**
     * True once the user has tapped the name bar, whether that tap expanded or collapsed the
     * content.
     */
    public boolean isExpandedByUser() {
        return expandedByUser;
    }

    /**
     * Always allows the ASR dialog for device panels.
     */
    @Override
    public boolean canShowAsrDialog() {
        return true;
    }
}
