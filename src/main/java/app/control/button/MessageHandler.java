/*
 * Dispatches numbered messages from a running block program to the UI thread and carries them out
 * on the owning activity: updating or adding on-screen control components, starting sensors,
 * playing or stopping sound and speech, showing web content, toggling HTTP sharing and switching
 * programs. Every message goes through handleMessage, which first resolves the activity, its
 * CameraController and the CustomControlPage, and silently drops the message if any of them is
 * gone. The `what` code picks the action, and arg1, arg2 and obj carry its parameters, whose
 * meaning differs per code. Two dialogs are kept between messages: a reusable web dialog and the
 * program list dialog, and release clears pending work and the list dialog.
 */
package app.control.button;

import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;
import android.util.SparseArray;
import android.view.View;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.SensorRegistry;
import com.daltavex.bitblockly.StringMatcher;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.ui.joystick.Joystick;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ConnectionActivity;
import com.daltavex.bitsensorctrlcenter.FileBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.httpserver.VirtualDeviceBitMAKE;
import com.daltavex.bitsensorctrlcenter.httpserver.VirtualDeviceInfo;

import app.article.ArticleDocument;
import app.util.AppUtils2;
import app.util.AudioHelper;
import app.util.DialogHelper;
import app.util.FileUtils;
import speech.BaiduSpeaker;
import ui.control.ControlPanel;
import ui.control.CustomControlPage;
import app.block.pin.ModuleFactory;
import view.Field2;

import dialogs.AppDialog;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Map;
import java.util.TreeMap;

/**
 * Handler whose behaviour depends on the activity staying reachable through a weak reference;
 * senders must use the argument layout each case expects, since obj is cast without type checks.
 */
public class MessageHandler extends Handler {

    /**
     * Weak so the handler does not keep the activity alive; once it is collected, every incoming
     * message is ignored.
     */
    private final WeakReference<BitBlocklyActivity> activityRef;
    /**
     * Points at the single web dialog reused by code 23; it is replaced when the old one is gone
     * or its web view is null, and cleared when code 23 gets empty text.
     */
    private WeakReference<WebViewDialog> webDialog = null;
    /**
     * Program list dialog built by code 31; set back to null when an entry is picked, on cancel,
     * or by release if it is still showing.
     */
    private AppDialog dialog = null;

    /**
     * The no-argument Handler constructor binds to the Looper of the calling thread, so this must
     * be created on a thread that has one for messages to be handled there.
     */
    public MessageHandler(BitBlocklyActivity activity) {
        super();
        activityRef = new WeakReference<>(activity);
    }

    /**
     * Positive-button callback of the GPS prompt in code 5: it opens the location settings screen,
     * then shows a stopped toast and stops the running program.
     */
    private static void onStopScriptClicked(BitBlocklyActivity activity, View v) {
        // 打开位置服务设置
        ConnectionActivity.openLocationSettings(activity, 0);

        DialogHelper.showToastText("程序已停止");
        activity.stopProgram();
    }

    /**
     * Negative-button callback of the GPS prompt; it only warns and lets the program keep running.
     */
    private static void onLocationDenied(View v) {
        DialogHelper.showToastText("位置服务未开启，相关功能将无法使用");
    }

    /**
     * Posts the chosen list entry under code 31 through the CameraController, the same code whose
     * case below runs next, previous or a named program, then forgets the dialog.
     */
    private void onScriptSelected(CameraController camera, ArrayList<String> list, DialogInterface interf, int index) {
        camera.postMessageObj(31, list.get(index));
        dialog = null;
    }

    /**
     * Cancel callback of the program list; only drops the reference so a later list request builds
     * a fresh dialog.
     */
    private void onScriptCancelled(View v) {
        dialog = null;
    }

    /**
     * Stops the speaker held by the local service; each link in the chain may be null, in which
     * case nothing happens.
     */
    private void stopBackgroundTask(BitBlocklyActivity activity) {

        LocalService localService = activity.getLocalService();
        if (localService != null) {
            BaiduSpeaker speaker = localService.getBackgroundTask();
            if (speaker != null) {
                speaker.stop();
            }
        }
    }

    /**
     * Call when the activity is torn down: pending messages and callbacks of every kind are
     * removed before the list dialog is dismissed.
     */
    public void release() {

        // A null token matches all queued messages and posted runnables of this handler.
        removeCallbacksAndMessages(null);

        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
            dialog = null;
        }
    }

    /**
     * Runs on this handler's Looper thread; the cases read msg.arg1, msg.arg2 and msg.obj in their
     * own way, so callers must fill exactly the fields the chosen code uses.
     */
    @Override
    public void handleMessage(Message msg) {

        // If the activity has been collected, the message is dropped without side effects.
        BitBlocklyActivity activity = activityRef.get();
        if (activity == null) {
            return;
        }

        // The CameraController supplies the control page, the mode switch, the OSD view and the
        // callback matcher used below.
        CameraController handlerProvider = activity.getHandlerProvider();
        if (handlerProvider == null) {
            return;
        }

        // This guard applies to every code, so even codes that never touch the page, such as
        // showing an error or stopping sound, are dropped while no page exists.
        CustomControlPage ccView = handlerProvider.getPhotoHelper();
        if (ccView == null) {
            return;
        }

        switch (msg.what) {
            // obj must be a String; it is handed to the activity as an error text.
            case 0: {
                String prompt = (String) msg.obj;
                activity.showError(prompt);
                break;
            }

            case 1: {
                // Stops the device panel's gravity sensing before releasing all sensors held by
                // the block configuration, undoing what code 5 starts.
                activity.getBlocklyUiController().getDevicePanel().stopGravity();
                activity.getBlocklyConfig().releaseAll();
                break;
            }

            case 2: {
                int cid = msg.arg1;
                // arg1 is the chart id; the lookup uses the chart type's ordinal, and the result
                // is cast to ChartItem, so a non-chart view registered under that pair would
                // throw.
                ComponentView ocview = (ChartItem) ccView.findComponent(ComponentFactory.ComponentType.ctrlUIComponentTypeChart.ordinal(), cid);
                if (ocview != null) {
                    ChartModel m = (ChartModel) ocview.getComponent();
                    m.clearSeries();
                    ocview.setHighlighted(true);
                }
                break;
            }

            // Sets the displayed value of any component: arg1 is its type ordinal, arg2 its id,
            // obj the new text; the view is highlighted only when its value really changed.
            case 3: {
                int ctype = msg.arg1;
                int cid = msg.arg2;
                String strValue = (String) msg.obj;
                ComponentView ocview = ccView.findComponent(ctype, cid);
                if (ocview != null) {
                    ComponentModel m = ocview.getComponent();
                    boolean needUpdate;
                    if (ctype == ComponentFactory.ComponentType.ctrlUIComponentTypeButton.ordinal()) {
                        // For buttons, identical text is skipped only when it carries none of the
                        // listed prefixes or suffixes and is not a video file; tagged values are
                        // reapplied even if equal, so the button reloads its content.
                        if (strValue.equals(m.getHtmlText()) && !strValue.startsWith("z#") && !strValue.startsWith("m#")
                                && !strValue.startsWith("r#") && !strValue.endsWith("#$远程摄像头$") && !strValue.endsWith("#$前置摄像头$")
                                && !strValue.endsWith("#$后置摄像头$") && !AppConfig.isVideoFile(strValue)) {
                            // 文字相同，则不需要刷新
                            break;
                        }
                        // Buttons receive the raw string, tags included, unlike the other types
                        // below.
                        m.setValueText(strValue);
                    } else {
                        if (ctype == ComponentFactory.ComponentType.ctrlUIComponentTypeSwitch.ordinal() ||
                                ctype == ComponentFactory.ComponentType.ctrlUIComponentTypeSeekBar.ordinal()) {
                            // Switches and seek bars are compared against their numeric value
                            // truncated to int, e.g. a value of 37.6 gives "37", so an incoming
                            // "37" counts as no change.
                            needUpdate = !strValue.equals(String.valueOf((int) m.getNumericValue()));
                        } else {
                            needUpdate = !strValue.equals(m.getHtmlText());
                        }
                        if (needUpdate) {
                            // For non-button components, any of these two-letter tag prefixes
                            // means image content, which is shown as a placeholder label instead
                            // of the tag string itself.
                            if (strValue.startsWith("i#") || strValue.startsWith("p#") || strValue.startsWith("z#") ||
                                    strValue.startsWith("m#") || strValue.startsWith("s#") || strValue.startsWith("a#") ||
                                    strValue.startsWith("d#") || strValue.startsWith("r#") || strValue.startsWith("j#") ||
                                    strValue.startsWith("q#") || strValue.startsWith("l#") || strValue.startsWith("x#")) {
                                m.setValueText("[按钮图片]");
                            } else {
                                m.setValueText(strValue);
                            }
                        } else {
                            // 文字和当前一样，则不需要刷新
                            break;
                        }
                    }
                    // Reached only after a new value was applied.
                    ocview.setHighlighted(true);
                }
                break;
            }

            case 4: {
                // New components are created only while a program runs; specs arriving after it
                // stopped are discarded.
                if (!activity.isProgramRunning()) {
                    return;
                }

                // obj must be a JSParser.UiComponentSpec whose type is a ComponentType ordinal.
                JSParser.UiComponentSpec spec = (JSParser.UiComponentSpec) msg.obj;
                try {
                    // An out-of-range type index throws here and is caught below, so a bad spec is
                    // logged and ignored.
                    ComponentFactory.ComponentType ctype = ComponentFactory.ComponentType.values()[spec.type];
                    StringMatcher callback = handlerProvider.getCallback();

                    switch (ctype) {
                        // Unsupported types return at once, so the restart visibility and control
                        // layout below are left untouched.
                        default:
                            return;

                        case ctrlUIComponentTypeTextView: {
                            ComponentView v = ccView.addTextView(spec.id, spec.x, spec.y, spec.label, spec.options);
                            // Each added view gets the callback matcher from the CameraController,
                            // the same one used by all other component kinds below.
                            v.setWorkspace(callback);
                            break;
                        }

                        case ctrlUIComponentTypeButton: {
                            ComponentView v = ccView.addButton(spec.id, spec.x, spec.y, spec.label, spec.options);
                            v.setWorkspace(callback);
                            break;
                        }

                        case ctrlUIComponentTypeSwitch: {
                            ComponentView v = ccView.addSwitch(spec.id, spec.x, spec.y, spec.label, spec.options);
                            v.setWorkspace(callback);
                            break;
                        }

                        case ctrlUIComponentTypeSeekBar: {
                            ComponentView v = ccView.addSeekBar(spec.id, spec.x, spec.y, spec.label, spec.options);
                            v.setWorkspace(callback);
                            break;
                        }

                        case ctrlUIComponentTypeChart: {
                            ComponentView v = ccView.addChart(spec.id, spec.x, spec.y, spec.label, spec.options);
                            v.setWorkspace(callback);
                            break;
                        }

                        case ctrlUIComponentTypeMeter: {
                            ComponentView v = ccView.addMeter(spec.id, spec.x, spec.y, spec.label, spec.options);
                            v.setWorkspace(callback);
                            break;
                        }

                        case ctrlUIComponentTypeJoystick: {
                            ComponentView v = ccView.addJoystick(spec.id, spec.x, spec.y, spec.label, spec.options);
                            v.setWorkspace(callback);
                            break;
                        }
                    }
                    // Runs once for every supported type after the view is added.
                    ccView.updateRestartVisibility(false);

                    ControlPanel blocklyUiController = activity.getBlocklyUiController();
                    // The control layout is shown only when the UI controller exists and is not
                    // remote-locked.
                    if (blocklyUiController != null && !blocklyUiController.isRemoteLocked()) {
                        blocklyUiController.showControlLayout(true);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                break;
            }

            // Starts the sensor given in arg1, using the CameraController's orientation as the
            // start parameter unless a sensor type overrides it.
            case 5: {
                int sensorType = msg.arg1;
                int rotationType = handlerProvider.getOrientation();
                // Type 3 prefers the handler registered under 9 and falls back to the device
                // panel's gravity sensing when none is registered.
                if (sensorType == 3) {
                    sensors.SensorHandler sensorHelper = activity.getBlocklyConfig().getHandler(9);
                    if (sensorHelper != null) {
                        boolean ok = sensorHelper.start(rotationType);
                        if (!ok) {
                            DialogHelper.showToastTextWithDuration("打开传感器失败：\n" + SensorRegistry.sensorName(sensorType), 3);
                        }
                    } else {
                        ControlPanel blocklyUiController = activity.getBlocklyUiController();
                        blocklyUiController.getDevicePanel().startGravity();
                    }

                } else if (sensorType == 1) {
                    // Type 1 always uses the device panel's gravity sensing; unlike type 3 it
                    // never asks the block configuration for a handler.
                    ControlPanel blocklyUiController = activity.getBlocklyUiController();
                    blocklyUiController.getDevicePanel().startGravity();

                } else {
                    // Any other type needs a handler from the block configuration; without one the
                    // user is told the device lacks that sensor.
                    sensors.SensorHandler sensorHelper = activity.getBlocklyConfig().getHandler(sensorType);
                    if (sensorHelper != null) {
                        // Type 1002 replaces the orientation with a fixed start value and, if
                        // location services are off, shows a confirm dialog whose buttons call
                        // onStopScriptClicked or onLocationDenied.
                        if (sensorType == 1002) {
                            rotationType = 1000000;
                            if (!ConnectionActivity.isLocationEnabled(activity)) {
                                String prompt = "必须要打开位置服务才能使用GPS，要打开位置服务设置吗？";
                                DialogHelper.showConfirmDialog(activity, prompt, "位置服务未开启",
                                        v -> onStopScriptClicked(activity, v),
                                        v -> onLocationDenied(v)
                                );
                            }

                        } else if (sensorType == 1003) {
                            // Type 1003 also replaces the orientation with its own fixed start
                            // value.
                            rotationType = 1000;
                        }
                        // A false return is reported with the sensor's name in a toast that lasts
                        // three units of DialogHelper's duration.
                        boolean ok = sensorHelper.start(rotationType);
                        if (!ok) {
                            DialogHelper.showToastTextWithDuration("打开传感器失败：\n" + SensorRegistry.sensorName(sensorType), 3);
                        }
                    } else {
                        DialogHelper.showToastTextWithDuration("本机不支持 " + SensorRegistry.sensorName(sensorType), 3);
                    }
                }
                break;
            }

            // Plays a sound file once while a program runs: arg1 picks the player, arg2 is the
            // volume in percent, obj the file name.
            case 6: {
                if (!activity.isProgramRunning()) {
                    return;
                }

                int type = msg.arg1;
                int volume = msg.arg2;
                // Volume is clamped to 0..100 and later scaled to 0..1, e.g. 150 becomes 100 and
                // plays at 1.0, while 40 plays at 0.4.
                if (volume < 0) {
                    volume = 0;
                } else if (volume > 100) {
                    volume = 100;
                }
                String fname = (String) msg.obj;
                // Absolute paths are used as they are; relative names are placed under the
                // workspace title, and names that are not audio files get ".wav" appended, e.g.
                // "beep" becomes "<title>/beep.wav".
                if (!fname.startsWith("/")) {
                    if (AppConfig.isAudioFile(fname)) {
                        fname = BitBlocklyActivity.getWorkspaceTitle() + "/" + fname;
                    } else {
                        fname = BitBlocklyActivity.getWorkspaceTitle() + "/" + fname + ".wav";
                    }
                }
                // Type 0 goes to playSoundFile with no extra argument; every other type goes to
                // playFile.
                if (type == 0) {
                    AudioHelper.playSoundFile(fname, 1.f * volume / 100, null);
                } else {
                    AudioHelper.playFile(fname, 1.f * volume / 100);
                }
                break;
            }

            case 7: {
                // arg1 1 stops speech, 2 the current sound, 3 both, 4 all sounds; any other value
                // stops speech, the current sound and all sounds.
                int type = msg.arg1;
                switch (type) {
                    case 1:
                        stopBackgroundTask(activity);
                        break;
                    case 2:
                        AudioHelper.stopCurrent();
                        break;
                    case 3:
                        stopBackgroundTask(activity);
                        AudioHelper.stopCurrent();
                        break;
                    case 4:
                        AudioHelper.stopAll();
                        break;
                    default:
                        stopBackgroundTask(activity);
                        AudioHelper.stopCurrent();
                        AudioHelper.stopAll();
                        break;
                }
                break;
            }

            case 8: {
                // obj must be a JSParser.ParamRange naming a component whose model is a
                // RangedModel; range bounds are set before the value so the value is applied
                // against the new range.
                JSParser.ParamRange range = (JSParser.ParamRange) msg.obj;
                ComponentView ocview = ccView.findComponent(range.componentType, range.componentId);
                if (ocview != null) {
                    RangedModel m = (RangedModel) ocview.getComponent();
                    m.setRange(range.min, range.max);
                    m.setValueText(String.valueOf(range.value));
                    ocview.setHighlighted(true);
                }
                break;
            }

            case 10: {
                // Hides the alert; unlike code 28 it does not run the alert-cancelled handling.
                activity.showAlert(false);
                break;
            }

            case 11: {
                // Speaks obj as text through the local service's speaker; nothing happens if the
                // service or speaker is missing.
                LocalService localService = activity.getLocalService();
                if (localService != null) {
                    BaiduSpeaker speaker = localService.getBackgroundTask();
                    if (speaker != null) {
                        speaker.speak((String) msg.obj);
                    }
                }
                break;
            }

            case 12: {
                stopBackgroundTask(activity);
                break;
            }

            case 13: {
                // Only arg1 == 1 shows the debugger; any other value hides it.
                boolean visible = msg.arg1 == 1;
                if (visible) {
                    activity.showDebugger();
                } else {
                    activity.hideDebugger();
                }
                break;
            }

            case 14: {
                // Same rule as code 13, applied to the log view.
                boolean visible = msg.arg1 == 1;
                if (visible) {
                    activity.showLogView();
                } else {
                    activity.hideLogView();
                }
                break;
            }

            // Loops a sound file while a program runs: arg1 is the volume, obj the file name,
            // clamped and resolved exactly as in code 6.
            case 15: {
                if (!activity.isProgramRunning()) {
                    return;
                }

                int volume = msg.arg1;
                if (volume < 0) {
                    volume = 0;
                } else if (volume > 100) {
                    volume = 100;
                }
                String fname = (String) msg.obj;
                if (!fname.startsWith("/")) {
                    if (AppConfig.isAudioFile(fname)) {
                        fname = BitBlocklyActivity.getWorkspaceTitle() + "/" + fname;
                    } else {
                        fname = BitBlocklyActivity.getWorkspaceTitle() + "/" + fname + ".wav";
                    }
                }
                AudioHelper.loopFile(fname, 1.f * volume / 100);
                break;

            }

            // Sends a display command to a button: arg1 is its id, arg2 the command; a missing
            // button or an unknown command is ignored.
            case 16: {
                int cid = msg.arg1;
                int command = msg.arg2;

                ButtonWidget v = (ButtonWidget) ccView.findComponent(ComponentFactory.ComponentType.ctrlUIComponentTypeButton.ordinal(), cid);
                if (v != null) {
                    switch (command) {
                        case 0:    // 禁用
                            v.setTouchEnabled(false);
                            break;

                        case 1:    // 渐渐消失
                            v.fadeOut();
                            break;

                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                            // Commands 2 to 6 map to align modes 0 to 4, e.g. command 4 gives mode
                            // 2.
                            v.getComponent().setAlignMode(command - 2);
                            break;

                        case 7:
                        case 8:
                        case 9:
                        case 10:
                        case 11:
                            // Commands 7 to 11 map to the same align modes 0 to 4, e.g. command 9
                            // also gives mode 2.
                            v.getComponent().setAlignMode(command - 7);
                            break;

                        // Command 12 is accepted and does nothing.
                        case 12:
                            break;

                        case 13:
                            v.scrollLedText();
                            break;

                        // Commands 14 and 16 fill the canvas before setting scale type 0 or 1;
                        // commands 17 and 18 set the same scale types without filling.
                        case 14:
                            v.fillCanvas();
                            v.setImageScaleType(0);
                            break;
                        case 15:
                            v.requestRefresh();
                            break;

                        case 16:
                            v.fillCanvas();
                            v.setImageScaleType(1);
                            break;
                        case 17:
                            v.setImageScaleType(0);
                            break;
                        case 18:
                            v.setImageScaleType(1);
                            break;

                        // Commands 19 to 21 enable dragging, each passing a different mode value
                        // to setDraggable.
                        case 19:
                            v.setDraggable(true, 6, false);
                            break;
                        case 20:
                            v.setDraggable(true, 7, false);
                            break;
                        case 21:
                            v.setDraggable(true, 8, false);
                            break;

                        // Commands 22 and 23 turn off clamping on the X and Y axis respectively.
                        case 22:
                            v.setClampX(false);
                            break;
                        case 23:
                            v.setClampYEnabled(false);
                            break;
                    }
                }
                break;
            }

            // Turns HTTP sharing of the current program on when arg1 == 1 and off otherwise;
            // getService2 is used without a null check, so the service must exist.
            case 17: {
                boolean enable = msg.arg1 == 1;
                HttpServerService httpServerService = activity.getService2();
                // The virtual device info object is filled or cleared in place, so the server
                // presumably reads whatever is set here.
                VirtualDeviceInfo vi = httpServerService.getInfoHandler().getVirtualDeviceInfo();
                if (enable) {
                    httpServerService.startServer();

                    // A TreeMap keeps the published sensors ordered by field type; two fields with
                    // the same type leave only the later one.
                    Map<Integer, String> sensorMap = new TreeMap<>();
                    SparseArray<Field2> paramItems = BoardManager.getParamItems();
                    for (int i = 0; i < paramItems.size(); i++) {
                        Field2 item = paramItems.valueAt(i);
                        int ih = item.getUnitIndex();
                        // Only fields whose unit index is inside ModuleFactory.typeNames are
                        // published.
                        if (ih >= 0 && ih < ModuleFactory.typeNames.length) {
                            int itype = item.getType();
                            String fieldName = item.getShortLabel();
                            // A label such as "c.temp" on a field of type 2 loses its prefix,
                            // because 97 + 2 is 'c', and becomes "temp"; a prefix letter that does
                            // not match the type, compared ignoring case, is kept.
                            if (fieldName.length() >= 2 && fieldName.startsWith(".", 1)) {
                                String ft = String.valueOf((char) (97 + itype));
                                if (fieldName.substring(0, 1).compareToIgnoreCase(ft) == 0) {
                                    fieldName = fieldName.substring(2);
                                }
                            }
                            // Each entry value is the unit index and the label joined by a comma,
                            // e.g. "3,temp".
                            sensorMap.put(itype, ih + "," + fieldName);
                        }
                    }
                    // Name and sensor map are published together with the program's code and UI
                    // strings when that handler exists.
                    vi.name = activity.getProgramDocument().getName();
                    vi.sensors = sensorMap;

                    VirtualDeviceBitMAKE bitmakeCode = httpServerService.getInfoHandler().getVirtualDeviceBitMAKE();
                    if (bitmakeCode != null) {
                        ArticleDocument doc = activity.getProgramDocument();
                        bitmakeCode.setBitmakeCode(doc.getProgram());
                        bitmakeCode.setBitmakeUIString(doc.getUi());
                    }
                } else {
                    // Disabling clears the name and sensors and blanks the code strings before
                    // sharing is turned off.
                    vi.name = null;
                    vi.sensors = null;

                    VirtualDeviceBitMAKE bitmakeCode = httpServerService.getInfoHandler().getVirtualDeviceBitMAKE();
                    if (bitmakeCode != null) {
                        bitmakeCode.setBitmakeCode("");
                        bitmakeCode.setBitmakeUIString("");
                    }
                }
                httpServerService.setShareEnabled(enable);
                break;
            }

            case 18: {
                activity.restartProgram((String) msg.obj);
                break;
            }

            case 19: {
                activity.stopProgram();
                break;
            }

            // Reports a duplicate component id and stops the program: arg1 is the component type,
            // arg2 the id.
            case 20: {
                if (!activity.isProgramRunning()) {
                    return;
                }

                int ctype = msg.arg1;
                int cid = msg.arg2;
                String controlTypeStr;
                // Only types 0, 1, 2, 4 and 5 have a label; any other type leaves the switch
                // without an alert and without stopping the program.
                if (ctype == 0) {
                    controlTypeStr = activity.getString(R.string.textview);
                } else if (ctype == 1) {
                    controlTypeStr = activity.getString(R.string.button);
                } else if (ctype == 2) {
                    controlTypeStr = activity.getString(R.string.switch_comp);
                } else if (ctype == 4) {
                    controlTypeStr = activity.getString(R.string.seekbar);
                } else if (ctype == 5) {
                    controlTypeStr = activity.getString(R.string.chart);
                } else {
                    break;
                }

                // The message reads as the type label, the id, a space and the localized stop
                // notice.
                String alertText = controlTypeStr + cid + " " + activity.getString(R.string.no_duplicate_stop_script);
                DialogHelper.showTextMessage(activity, alertText);

                activity.stopProgram();
                break;
            }

            case 21:
                // arg1 is passed straight to the CameraController as the new mode.
                handlerProvider.switchMode(msg.arg1);
                break;

            case 22: {
                // arg1 and arg2 give the line and character of the OSD cell to select.
                int lineIndex = msg.arg1;
                int charIndex = msg.arg2;
                handlerProvider.getOsdView().setCellSelection(lineIndex, charIndex, true);
                break;
            }

            // Handles text from a program: arg1 1 ignores it, 3 shares it as text, and every other
            // value shows it in the reusable web dialog after turning it into a URL.
            case 23: {
                int itype = msg.arg1;
                String text = (String) msg.obj;
                WebViewDialog dlg;
                // 1: 不处理，3: 分享文字，其它: 在对话框中打开
                if (itype != 1 && itype != 3) {
                    // Stays null unless a video URL below needs a special user agent from
                    // WebViewDialog.
                    String userAgent = null;
                    if (text.length() > 0) {
                        int pos;
                        // A "vu:" id is wrapped, unchanged, as the vid parameter of a fixed player
                        // page.
                        if (text.startsWith("vu:")) {
                            text = "https://m.maker-site.example/bitvplayer.aspx?width=100%&height=100%&vid=" + text + "&autoplay=true";
                        } else if (text.startsWith("www.")) {
                            text = "http://" + text;
                        } else if (text.matches("http(s)?://[\\s\\S]*")) {
                            // The substring start in each rewrite equals the length of the matched
                            // prefix, e.g. 23 for this one, so only the id after it is kept, cut
                            // at "/?" when present or at the end of the text.
                            if (text.startsWith("https://www.ixigua.com/")) {
                                userAgent = WebViewDialog.getUserAgentForIPadWechat();
                                if (!text.startsWith("https://www.ixigua.com/iframe/")) {
                                    pos = text.indexOf("/?");
                                    // URLs that already use the iframe path are kept and only get
                                    // the special user agent.
                                    text = "https://www.ixigua.com/iframe/" + text.substring(23, pos < 0 ? text.length() : pos);
                                }
                            } else if (text.startsWith("https://m.ixigua.com/video/")) {
                                pos = text.indexOf("/?");
                                // 27 is the length of this prefix, and the id is moved into the
                                // same iframe form as above.
                                text = "https://www.ixigua.com/iframe/" + text.substring(27, pos < 0 ? text.length() : pos);
                                userAgent = WebViewDialog.getUserAgentForIPadWechat();
                            } else if (text.startsWith("https://www.toutiao.com/a")) {
                                pos = text.indexOf("/?");
                                text = "https://www.ixigua.com/iframe/" + text.substring(25, pos < 0 ? text.length() : pos);
                                userAgent = WebViewDialog.getUserAgentForIPadWechat();
                            } else if (text.startsWith("https://m.toutiaoimg.cn/i")) {
                                pos = text.indexOf("/?");
                                text = "https://www.ixigua.com/iframe/" + text.substring(25, pos < 0 ? text.length() : pos);
                                userAgent = WebViewDialog.getUserAgentForIPadWechat();
                            } else if (text.startsWith("https://m.toutiaoimg.cn/group/")) {
                                pos = text.indexOf("/?");
                                text = "https://www.ixigua.com/iframe/" + text.substring(30, pos < 0 ? text.length() : pos);
                                userAgent = WebViewDialog.getUserAgentForIPadWechat();
                            } else if (text.startsWith("https://m.bilibili.") ||
                                    text.startsWith("https://www.bilibili.") ||
                                    text.startsWith("https://b23.tv/")) {
                                // These addresses are appended, without encoding, as the url
                                // parameter of a fixed page.
                                text = "https://m.maker-site.example/bilivideo.aspx?url=" + text;
                                userAgent = WebViewDialog.getUserAgentForIPadWechat();
                            } else if (text.startsWith("https://v.youku.com/v_show/id_")) {
                                pos = text.indexOf(".html?");
                                if (pos > 0) {
                                    text = "https://player.youku.com/embed/" + text.substring(30, pos);
                                }
                            } else if (text.startsWith("https://m.youku.com/alipay_video/id_")) {
                                pos = text.indexOf(".html?");
                                if (pos > 0) {
                                    text = "https://player.youku.com/embed/" + text.substring(36, pos);
                                }
                            } else if (text.startsWith("https://api.map.baidu.com/geocoder")) {
                                text = text.replaceAll("[{}]", "");
                            }
                        } else {
                            // Text that is not a URL is first tried as a local page, then falls
                            // back to being shown as text.
                            boolean isSuccess = false;
                            if (text.endsWith(".html")) {
                                // A name ending in ".html" is looked up under the device model
                                // directory and loaded through a file URL only if the file exists.
                                String localFilePath = BitBlocklyActivity.getDeviceModel() + "/" + text;
                                File file = new File(localFilePath);
                                if (file.exists()) {
                                    text = "file://" + localFilePath;
                                    isSuccess = true;
                                }
                            }

                            if (!isSuccess) {
                                // 不是本地网页，则将文字当作html处理，然后在一个对话框中显示
                                String body = text;
                                // Text shown this way is cut to its first 200 characters.
                                if (body.length() > 200) {
                                    body = body.substring(0, 200);
                                }
                                body = body.replaceAll("\n", "<br>")
                                        .replaceAll("<", "{#}");
                                try {
                                    // URLEncoder writes spaces as '+', so the next line turns them
                                    // into %20, e.g. "a b" becomes "a+b" and then "a%20b".
                                    body = URLEncoder.encode(body, "UTF-8");
                                    body = body.replaceAll("\\+", "%20");

                                } catch (UnsupportedEncodingException e) {
                                    // UTF-8 is always supported, so this branch is not expected to
                                    // run; the text would then stay unencoded.
                                    e.printStackTrace();
                                }
                                // The encoded text is appended to the player page's vid parameter
                                // after a fixed text marker.
                                text = "https://m.maker-site.example/bitvplayer.aspx?width=100%&height=100%&vid=vu:t:0:" + body;
                            }
                        }
                    }

                    // An existing dialog is reused only while it is still reachable and its web
                    // view has not been released.
                    dlg = null;
                    if (webDialog != null) {
                        dlg = webDialog.get();
                        if (dlg != null && dlg.getWebView().getWebview() == null) {
                            dlg = null;
                        }
                    }
                    // Non-empty text loads into the reused dialog or opens a new one, whose weak
                    // reference is stored for the next message.
                    if (text.length() > 0) {
                        if (dlg != null) {
                            dlg.loadUrl(text, userAgent, AppConfig.brandIdName, activity.getProgramDocument().getProductIdName());
                        } else {
                            dlg = WebViewDialog.showWebviewDialog(activity, text, false, userAgent, false, AppConfig.brandIdName, activity.getProgramDocument().getProductIdName(), false);
                            webDialog = new WeakReference<>(dlg);
                        }
                    } else {
                        // Empty text closes the current dialog and drops the reference, so the
                        // next non-empty text opens a new one.
                        if (dlg != null) {
                            dlg.dismiss();
                            webDialog.clear();
                            webDialog = null;
                        }
                    }

                } else if (itype == 3) {
                    // Sharing is skipped for empty text; the share sheet uses the localized title
                    // and app name.
                    if (text.length() > 0) {
                        String sharedTitle = activity.getString(R.string.share_to_app);
                        String appName = activity.getString(R.string.app_title);
                        AppUtils2.shareText(activity, sharedTitle, appName, text, null);
                    }
                }
                break;
            }

            case 24: {
                int cid = msg.arg1;
                int constraintIndex = msg.arg2;

                // Sets the motion constraint of the joystick whose id is arg1; arg2 must be a
                // valid MotionConstraint ordinal, as an out-of-range index throws here.
                JoystickItem view = (JoystickItem) ccView.findComponent(ComponentFactory.ComponentType.ctrlUIComponentTypeJoystick.ordinal(), cid);
                if (view != null) {
                    view.setConstraint(Joystick.MotionConstraint.values()[constraintIndex]);
                }
                break;
            }

            case 25: {
                int ctype = msg.arg1;
                int cid = msg.arg2;
                // obj must be a boxed Integer; unboxing a null obj throws.
                int level = (int) msg.obj;

                ComponentView ocview = ccView.findComponent(ctype, cid);
                // Components not implementing PendingLevelListener, or not found, are ignored
                // without highlighting.
                if (ocview instanceof PendingLevelListener) {
                    ((PendingLevelListener) ocview).setPendingLevel(level);
                    ocview.setHighlighted(true);
                }
                break;
            }

            case 26: {
                // arg1 picks the media source: 0, 4 and 5 take photos, 1 opens photos, 2 switches
                // to remote mode, 3 picks audio, 6 records and 7 opens a web page; other values do
                // nothing.
                switch (msg.arg1) {
                    case 1: {
                        // 从本地上传图片
                        FileBrowserActivity.openPhotos(activity);
                        break;
                    }

                    case 2: {
                        // 从远程摄像头上传图片
                        ControlPanel blocklyUiController = activity.getBlocklyUiController();
                        blocklyUiController.enableRemoteMode();
                        break;
                    }

                    case 0: {
                        // 拍摄
                        activity.takePhoto();
                        break;
                    }

                    case 4: {
                        // 前置拍摄
                        activity.takeFrontPhoto();
                        break;
                    }

                    case 5: {
                        // 后置拍摄
                        activity.takeBackPhoto();
                        break;
                    }

                    case 3: {
                        // 选择本地音频
                        FileBrowserActivity.openAudioRecords(activity);
                        break;
                    }

                    case 6: {
                        // 录音
                        activity.recordAudio();
                        break;
                    }

                    case 7: {
                        // 个人图片库
                        WebViewDialog.showWebviewDialog(activity, "https://m.maker-site.example/Student/NmyPhoto.aspx", false, null, false, AppConfig.brandIdName, activity.getProgramDocument().getProductIdName(), false);
                        break;
                    }
                }
                break;
            }

            case 27: {
                // A null obj clears the OSD's active target; otherwise obj must be an OpenCV
                // RotatedRect.
                Object image = msg.obj;
                if (image != null) {
                    org.opencv.core.RotatedRect img = (org.opencv.core.RotatedRect) image;
                    handlerProvider.getOsdView().setActiveTarget(img, true);
                } else {
                    handlerProvider.getOsdView().setActiveTarget(null, true);
                }
                break;
            }

            case 28: {
                // Hides the alert and then lets the activity handle the cancellation, unlike code
                // 10.
                activity.showAlert(false);
                activity.onAlertCancelled();
                break;
            }

            case 29: {
                LocalService localService = activity.getLocalService();
                if (localService != null) {
                    BaiduSpeaker speaker = localService.getBackgroundTask();
                    if (speaker != null) {
                        int speed = msg.arg1;
                        int pit = msg.arg2;
                        String text = (String) msg.obj;
                        // obj is the voice setting text, arg1 the speed and arg2 the pitch; the
                        // fixed 15 goes along unchanged on every call.
                        speaker.setVoiceParams(text, 15, speed, pit);
                    }
                }
                break;
            }

            case 30: {
                int iconId = msg.arg1;
                // The meaning is inverted: arg2 == 0 shows the icon and any other value hides it.
                boolean visible = msg.arg2 == 0;
                if (iconId == R.id.imageViewMessageAlert) {
                    activity.setMessageAlertVisible(visible);
                } else if (iconId == R.id.imageViewTaskInfo) {
                    activity.setTaskInfoVisible(visible);
                } else if (iconId == 0) {
                    activity.setMessageAlertVisible(visible);
                    activity.setTaskInfoVisible(visible);
                }
                break;
            }

            case 31: {
                // obj may be any object; its string form is matched against the navigation
                // entries, and anything else is treated as a program name.
                String name = msg.obj.toString();
                switch (name) {
                    // The Chinese and English entries map to the same actions, so either
                    // language's list works.
                    case "* 下一个 *":
                    case "* next *":
                        activity.runNextProgram();
                        break;

                    case "* 上一个 *":
                    case "* last *":
                        activity.runPreviousProgram();
                        break;

                    case "* 列表 *":
                    case "* list *": {
                        // The list starts with the two navigation entries in the current language,
                        // followed by the base name of each program file, e.g. "car.js" is listed
                        // as "car".
                        ArrayList<String> list = new ArrayList<>();
                        if (AppConfig.isEnglish()) {
                            list.add("* next *");
                            list.add("* last *");
                        } else {
                            list.add("* 下一个 *");
                            list.add("* 上一个 *");
                        }
                        for (File f : activity.getProgramFiles()) {
                            String fname = f.getName();
                            String baseName = FileUtils.getBaseName(fname);
                            list.add(baseName);
                        }
                        // An old list dialog is dismissed before it is replaced, so at most one is
                        // held.
                        if (dialog != null) {
                            dialog.dismiss();
                        }
                        // Picking an entry goes through onScriptSelected, which feeds the entry
                        // back under code 31, so navigation entries and program names land in the
                        // matching branch here.
                        dialog = DialogHelper.createListDialog(activity, "选择要运行的程序", null, list,
                                (dlg, which) -> onScriptSelected(handlerProvider, list, dlg, which),
                                activity.getString(android.R.string.cancel),
                                this::onScriptCancelled);
                        dialog.show();
                        break;
                    }

                    default:
                        // Names that match no navigation entry are opened as programs.
                        activity.openProgramByName(name);
                        break;
                }
                break;
            }

            // Same as code 27, except obj is an ImageArg whose image is a RotatedRect and whose
            // mode is passed along with it as the label.
            case 32: {
                Object image = msg.obj;
                if (image != null) {
                    ImageArg arg = (ImageArg) image;
                    org.opencv.core.RotatedRect img = (org.opencv.core.RotatedRect) arg.image;
                    handlerProvider.getOsdView().setActiveTargetWithLabel(img, true, arg.mode);
                } else {
                    handlerProvider.getOsdView().setActiveTarget(null, true);
                }
                break;
            }
        }
    }

    /**
     * Payload for code 32: image must hold an OpenCV RotatedRect and mode the text passed to the
     * OSD with it.
     */
    public static class ImageArg {
        public Object image;
        public String mode;
    }
}
