/*
 * Hosts the block editor for a board project: it opens a project file (an ArticleDocument, or bare
 * workspace XML for other files) and loads its blocks into the Blockly controller. It turns the
 * blocks into JavaScript and hands the code to JSParser, which runs it against devices reached
 * through the bound LocalService. Startup runs in a fixed order: onCreate picks the file and may
 * turn the screen first, initActivity builds the controllers, and setupViews wires views,
 * receivers and the service; onStartupComplete, 300 ms later, opens the file and may start it. A
 * run goes runProgram, startRun, then either the stored OnlineJs or a fresh code generation, whose
 * CodeGenCallback saves the project and calls sendProgramCode. Edits come back from the run panel
 * as broadcasts and EventBus PositionMessages that rewrite block fields. Flags such as
 * programRunning, autoRunRequested, isWorkspaceDirty and the canvas scales scaleX/scaleY tie these
 * paths together.
 */
package com.daltavex.bitblockly.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitblockly.SensorRegistry;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitcore.sensormessage.SensorMessage;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.daltavex.bitsensorctrlcenter.utils.ui.DraggableView;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.model.Block;
import com.google.blockly.model.FieldDropdown;
import com.google.blockly.model.FieldInput;
import com.hjq.toast.ToastUtils;

import org.greenrobot.eventbus.EventBus;

import speech2.AsrPanel;
import speech2.VoiceController;

import app.article.ArticleDocument;
import app.dornevia.web.WebViewChromeClient;
import app.util.AppUtils2;
import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util.NavHistory;
import app.util.OrientationDetector;
import app.util.ViewSizeUtils;
import app.util.WakeLockHolder;
import app.control.button.ButtonWidget;
import app.control.button.CameraController;
import app.control.button.ComponentModel;
import app.control.button.ComponentView;
import app.device2.DeviceConnector;
import ui.control.ControlPanel;
import ui.control.SensorInfoPage;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Size;
import android.util.SparseArray;
import android.view.WindowManager;
import android.webkit.WebView;
import com.daltavex.bitblockly.AppSettings;
import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.custom.BitSensorMessageCustom;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.google.blockly.model.BlocklySerializerException;
import app.dornevia.web.UserSession;
import app.device2.BitFrameDecoder;
import menu.PopupMenuItem;
import app.util2.UriPathResolver;
import app.util.FileUtils;
import app.web.CookieHelper;
import java.util.Arrays;
import android.annotation.SuppressLint;
import android.graphics.Point;
import android.net.http.SslError;
import android.os.Build;
import android.util.Log;
import android.webkit.SslErrorHandler;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebViewClient;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.android.ui.BlockViewFactory;
import com.google.blockly.model.FieldNumber;
import com.google.blockly.model.Input;
import schedule.ConnectionHandle;
import schedule.ScheduleEntry;
import app.dornevia.web.Downloader;
import me.kareluo.ui.PopupMenuView;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Collections;
import android.content.res.ColorStateList;
import android.util.Base64;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.animation.AccelerateInterpolator;
import app.ui.ViewAnimator2;
import com.daltavex.bitsensorctrlcenter.ConnectionActivity;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import java.util.Map;
import android.app.Dialog;
import android.text.Spanned;
import android.view.Menu;
import androidx.recyclerview.widget.RecyclerView;
import com.daltavex.bitcore.ai.YOLOv4;
import com.daltavex.bitsensorctrlcenter.dialog.RecyclerDialogFactory;
import com.daltavex.bittoy.ToyProjectsActivity;
import com.foamtrace.photopicker.ImageConfig;
import com.foamtrace.photopicker.PhotoPickerPortraitActivity;
import com.foamtrace.photopicker.SelectModel;
import com.foamtrace.photopicker.intent.PhotoPickerIntent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import app.util.DisplayUtils;
import dialogs.AppDialog;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;
import ui.control.CustomControlPage;
import app.util2.QrCodeHandler;
import sensors.SensorHandler;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.view.MenuItem;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;
import java.io.FilenameFilter;
import java.util.Set;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.os.IBinder;
import android.widget.ImageButton;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import com.daltavex.bitsensorctrlcenter.ArticlePreviewActivity;
import com.daltavex.bitsensorctrlcenter.BitMakeService;
import com.daltavex.bitsensorctrlcenter.BitSensorApplication;
import com.google.blockly.android.ui.VirtualWorkspaceView;
import com.google.blockly.android.ui.fieldview.FieldView;
import com.google.blockly.model.BlocklyEvent;
import com.google.blockly.model.Field;
import com.otaliastudios.cameraview.CameraView;
import com.otaliastudios.cameraview.frame.FrameProcessor;
import java.lang.ref.WeakReference;
import java.util.TimerTask;
import app.util.AudioHelper;
import tyrantgit.explosionfield.ExplosionField;
import location.ItemController;

/**
 * As a SharedPreferences listener it follows the shoot-sound and fast-sampling keys. As AsrPanel
 * it serves the voice controller through doCommand and scheduleTask. As ProgramListener of the
 * DeviceProgrammer made on service connect, it receives the outcome of writing a program into the
 * device through onResult, onSuccess and onFailure.
 */
public class BitBlocklyActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AsrPanel, DeviceProgrammer.ProgramListener {
    /**
     * Tag value carried by the TextView of a block field that asked for a value dialog. The
     * receiver finds that view through the decor view and removes the tag, so each broadcast
     * reaches one field once.
     */
    private final static int BROADCAST_ID_CHANGE_TEXT_VALUE = 1234561;
    /**
     * Directory of the open project's images, set by openProject to the project folder plus
     * "/blkImage". It is static so getDeviceModel and getImagePath can serve other classes and the
     * help web view; it keeps the last opened project until another one is opened.
     */
    private static String deviceModel;

    /**
     * Started in setupViews and stopped and nulled in onDestroy; while it is null,
     * addSensorListener and addShakeListener do nothing.
     */
    private OrientationDetector deviceDataHelper;
    /**
     * Project audio directory (the project folder plus "/blkAudio"), set by openProject and
     * returned by getWorkspaceTitle; the help web view serves audio files from here.
     */
    private static String audioDirPath;
    /**
     * Recordings subfolder of the audio directory, created by openProject; updateAudioIndicator
     * looks for .m4a files here and recordAudio opens it in the file browser.
     */
    private static String recordDirPath;
    private WebViewChromeClient helpChromeClient;
    /**
     * Held while a program runs: setRunning acquires it on the switch to running and releases it
     * on the switch back, and onDestroy releases it once more before dropping it.
     */
    private WakeLockHolder configStore;
    /**
     * Run and control panel, made in initActivity on the same CameraController as the JSParser.
     * Many paths test it for null because broadcasts and intents can arrive before initActivity
     * has run.
     */
    private ControlPanel blocklyEditor;
    private View helpPanel;
    /**
     * Undo and redo history of serialized workspaces, holding 10 entries (see resetState). Loading
     * a project, a template or a blank workspace resets it, and each change recorded by
     * saveWorkspaceSnapshot pushes onto it.
     */
    private NavHistory codeWriter;
    private ImageView imageViewRun;
    private ImageView imageViewStop;
    private ImageView audioIndicator;
    private ImageView operationButton;
    /**
     * True until the first file is open: openProjectFile does not save the file it leaves while
     * this is set, and onStartupComplete clears it after opening the file.
     */
    private boolean isFirstLoad;
    private View bottomBar;
    /**
     * Its Handler carries almost every delayed step of this screen (starts, stops, toasts,
     * retries). Methods that may run before initActivity or after onDestroy test it for null
     * first.
     */
    private CameraController blocklyWebHost;
    private ImageView addButton;
    private ImageView deviceStatusIcon;
    /**
     * Set by every workspace event group, by undo and redo, and by field writes coming from the
     * run panel; cleared by saveWorkspaceToFile. startRun only reuses the stored program code
     * while this is false.
     */
    private boolean isWorkspaceDirty;
    /**
     * Set when a project cannot be loaded (parse failure, or a file made by a newer app), so
     * reloadEditor does nothing while the error dialog decides how the screen ends.
     */
    private boolean isLoading;
    /**
     * True when onCreate found that the file's orientation differs from the screen's and returned
     * before initActivity; onDestroy then only calls super, because none of the other resources
     * were made.
     */
    private boolean suppressRefresh;
    private ViewGroup loadingLayout;
    private TextView progressText;
    /**
     * Document of the open project: name, blocks, program code, canvas size and article. It is a
     * placeholder made in initActivity, replaced by loadProject or openProject, and written to the
     * file by saveWorkspaceToFile.
     */
    private ArticleDocument currentProject;

    /**
     * Voice controller made in initActivity. setupViews adds its popup view to rootLayout, and
     * onDestroy releases it; setSchedulerActive, stopVoiceRecognizer and showVoiceHelp act on it.
     */
    private VoiceController blockPalette;
    /**
     * Absolute path of the open file. It is "" after resetState, is then set by onCreate,
     * openFileAtPath or openProjectFile, and is saved in the instance state under
     * "workspaceFilePath".
     */
    private String currentFilePath;
    private SensorRegistry blockEditorHelper;

    /**
     * Index of currentFilePath in projectFiles, kept by updateCurrentFileIndex and openProjectAt;
     * getCurrentFile and the previous and next program commands read it.
     */
    private int currentFileIndex;
    /**
     * Block definition files for the interface language, set by loadBlockAssetPaths;
     * getBlockDefinitionsJsonPaths appends the board's own files after them.
     */
    private List<String> blockDefinitionsJsonPaths;
    private List<String> generatorScriptPaths;
    private PopupWindow hackViewPopup;
    /**
     * Voice commands of the running program: scheduleTask reads the matched command's text by its
     * index, and hideVoiceHelp clears the list.
     */
    private ArrayList<VoiceController.AsrCommand> asrCommands;
    private boolean autoConnectEnabled = false;
    /**
     * Request to run right after a change, such as a field set through its dialog or sizes adapted
     * to the screen. saveWorkspaceSnapshot starts the program while it is set, and startRun then
     * regenerates the code and clears it.
     */
    private boolean autoRunRequested;
    /**
     * Standard toolbox for the interface language, set by loadBlockAssetPaths. Toolbox choice 1
     * and the expert and app modes fall back to it, and switchToolbox treats a custom toolbox
     * equal to it as no custom toolbox.
     */
    public String currentToolboxPath;
    /**
     * Project files of the open project's folder, sorted by name ignoring case. openProject
     * rebuilds the list and puts a current file that is not yet on disk first.
     */
    private ArrayList<File> projectFiles;
    /**
     * Tip line for program output and status; a tip cut off by an ellipsis is copied and shown in
     * full when tapped.
     */
    private TextView messageText;
    private ViewGroup rootLayout;
    /**
     * Once-a-second timer started in setupViews. It refreshes the connection icon and, after a
     * task change, the task icon, with the work done on the handler thread. onDestroy purges,
     * cancels and nulls it.
     */
    private Timer autoSaveTimer;
    /**
     * Runs the generated JavaScript. It is null from resetState until initActivity, which is why
     * onDestroy and the back key test it.
     */
    private JSParser jsParser;
    /**
     * List handed to JSParser.parseCode together with each run's code.
     */
    private ArrayList<String> parseOutput;
    private String programName;
    private View editPanel;
    private EditText inputEditText = null;
    private volatile boolean isBusy = false;
    private boolean editMode = false;
    private float viewScaleX = 1.0F;
    private float viewScaleY = 1.0F;
    private ArrayList<String> textItems = new ArrayList<>();

    /**
     * Service bound in setupViews. It is null until LocalServiceConnection.onServiceConnected and
     * again after onServiceDisconnected, so the run button, the connection checks and the
     * broadcast handler test it first.
     */
    private LocalService localService = null;
    /**
     * Keeps the activity through a weak reference; onDestroy unbinds it.
     */
    private ServiceConnection serviceConnection = new LocalServiceConnection(this);

    // Reacts to trash-can, sensor connection, component-edit and battery broadcasts,
    // and opens the matching value editor for a tagged block field.
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Last server connection state acted on. It is -1 before any state, so the first valid
        // state always passes the change test below.
        int lastConnState = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("BITSENSOR_CONN_STATE")) {

                    // Connection broadcasts that arrive before the service is bound, or while
                    // there is no connection, are dropped.
                    if (localService == null) {
                        return;
                    }

                    DeviceConnector connection = localService.getConnection();
                    if (connection == null) {
                        return;
                    }

                    // A broadcast without the extra reads as -1 and is ignored.
                    int serverConnState = intent.getIntExtra("serverConnState", -1);
                    if (serverConnState < 0) {
                        return;
                    }

                    // && binds tighter than ||, so the state is handled when it is 2 on a device
                    // in mode 1, when it differs from the last one, or when it is 3. A repeated 2
                    // in mode 0 is therefore skipped, while a repeated 2 in mode 1 or a repeated 3
                    // is handled each time.
                    if (connection.getDeviceMode() == 1 && serverConnState == 2 || lastConnState != serverConnState || serverConnState == 3) {
                        lastConnState = serverConnState;

                        // Only state 2 resets the handler and monitor and asks for a full refresh,
                        // and only when isProgramRunning() is false.
                        if (serverConnState == 2) {
                            if (!isProgramRunning()) {
                                localService.getMessageHandler().restart();
                                localService.getMonitor().clearDevices();

                                if (rootLayout != null) {
                                    // The refresh-all goes out 400 ms later on the root layout's
                                    // queue, after the handler restart above; when there is no
                                    // layout yet, nothing is posted.
                                    rootLayout.postDelayed(new Runnable() {
                                        @Override
                                        public void run() {
                                            sendRefreshAll();
                                        }
                                    }, 400);
                                }
                            }
                        }


                    }
                    return;
                } else if (action.equals("android.intent.action.BATTERY_CHANGED")) {
                    // Battery percentage from the standard level and scale extras. Multiplying
                    // before the integer division keeps precision: level 45 and scale 50 give 4500
                    // / 50 = 90.
                    int batteryPct = intent.getExtras().getInt("level") * 100 / intent.getExtras().getInt("scale");
                    if (blocklyEditor != null) {
                        SensorInfoPage sensorInfoPage = blocklyEditor.getRemotePanel();
                        if (sensorInfoPage != null) {
                            sensorInfoPage.updatePhoneBattery(batteryPct);
                        }
                    }
                    return;
                } else if (action.equals("TRASHCAN_ACTION_STATE_CHANGED")) {
                    // State 1 shows the trash tip; any other value, including a missing extra (0),
                    // hides it.
                    int trashState = intent.getIntExtra("state", 0);
                    if (trashState == 1) {
                        findViewById(R.id.textViewTrashTip).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.textViewTrashTip).setVisibility(View.GONE);
                    }
                    return;
                } else if (action.equals("TOGGLE_COMPONENT_MODIFIER")) {

                    // A visible read-only bar means read-only mode, where layout edits on the run
                    // panel are refused with a toast.
                    if (isBottomBarVisible()) {
                        ToastUtils.show("只读模式，界面修改无效");
                    } else {

                        // The tip line is cleared so it does not stand over the editing fields
                        // filled in below.
                        messageText.setText("");

                        // Page and index of the component to edit. Either one being -1, which is
                        // also the value of a missing extra, closes the editing fields instead.
                        int page = intent.getIntExtra("type", -1);
                        int idx = intent.getIntExtra("no", -1);
                        boolean needModifySize = intent.getBooleanExtra("changeSize", false);
                        TextView modifyAction = findViewById(R.id.textViewModifyName);
                        TextView sizeInfo = findViewById(R.id.textViewModifyWidth);
                        TextView heightInfo = findViewById(R.id.textViewModifyHeight);
                        TextView xInfo = findViewById(R.id.textViewModifyX);
                        TextView yInfo = findViewById(R.id.textViewModifyY);
                        if (page == -1 || idx == -1) {
                            hideModifyViews();
                        } else {
                            ComponentView componentView = blocklyEditor.getCtrlPanel().findComponent(page, idx);
                            ComponentModel component = componentView.getComponent();

                            // The title carries the component's unique name; for resizable
                            // components the centre is appended further down.
                            String title = getString(R.string.edit) + ": " + componentView.getUniqueName();

                            modifyAction.setVisibility(View.VISIBLE);
                            xInfo.setVisibility(View.VISIBLE);
                            yInfo.setVisibility(View.VISIBLE);

                            xInfo.setTag(componentView);
                            yInfo.setTag(componentView);

                            // Bake the pending scale into the position; the scale is reset to 1 below.
                            int left;
                            // Worked example: x 100 with a pending scale of 1.5 becomes left 150;
                            // an unscaled x is cut to its integer part.
                            if (component.getScaleX() != 1.0F) {
                                left = Math.round(component.getX() * component.getScaleX());
                            } else {
                                left = (int) component.getX();
                            }
                            int top;
                            if (component.getScaleY() != 1.0F) {
                                top = Math.round(component.getY() * component.getScaleY());
                            } else {
                                top = (int) component.getY();
                            }
                            component.setPosition(left, top);

                            xInfo.setText("X: " + left);
                            yInfo.setText("Y: " + top);

                            // Tapping a coordinate opens a number dialog. applyXValue or
                            // applyYValue then moves the view and writes the value into the block
                            // through a PositionMessage.
                            xInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showXInput(component, componentView, xInfo, view);
                                }
                            });

                            yInfo.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    showYInput(component, componentView, yInfo, view);
                                }
                            });

                            // Width and height are shown and baked only when the changeSize extra
                            // is true; otherwise the two fields are hidden.
                            if (needModifySize) {
                                sizeInfo.setVisibility(View.VISIBLE);
                                heightInfo.setVisibility(View.VISIBLE);

                                heightInfo.setTag(componentView);
                                sizeInfo.setTag(componentView);

                                int w;
                                // The size is baked in the same way, e.g. width 80 at scale 0.5
                                // becomes 40, and is stored back as the component's size.
                                if (component.getScaleX() != 1.0F) {
                                    w = Math.round(component.getWidth() * component.getScaleX());
                                } else {
                                    w = (int) component.getWidth();
                                }
                                int h;
                                if (component.getScaleY() != 1.0F) {
                                    h = Math.round(component.getHeight() * component.getScaleY());
                                } else {
                                    h = (int) component.getHeight();
                                }

                                component.setWidth(w);
                                component.setHeight(h);

                                sizeInfo.setText("W: " + w);
                                heightInfo.setText("H: " + h);

                                // The centre uses the baked position and size: left 150, top 200,
                                // width 40 and height 60 give the centre (170, 230).
                                title += " （中心: " + (left + (int) (component.getWidth() / 2)) + ", " + (top + (int) (component.getHeight() / 2)) + "）";

                                sizeInfo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showWidthInput(component, componentView, sizeInfo, view);
                                    }
                                });

                                heightInfo.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        showHeightInput(component, componentView, heightInfo, view);
                                    }
                                });
                            } else {
                                sizeInfo.setVisibility(View.GONE);
                                heightInfo.setVisibility(View.GONE);
                            }
                            component.setScaleXY(1, 1);
                            modifyAction.setText(title);
                        }
                    }
                    return;
                }
            }

            // check value dialog
            String intentType = intent.getStringExtra("type");

            // Only the input-method action, or an intent with no action, reaches here: a field
            // editor asks for a value. Without a type extra, the field counts as text.
            if (intentType == null) {
                intentType = "text";
            }

            // These field kinds have already edited their value, so the program only has to run
            // again with it.
            if (intentType.equals("color") || intentType.equals("dropdown") || intentType.equals("checkbox") || intentType.equals("matrix")) {
                runProgramNow();
                return;
            }

            String blockId = intent.getStringExtra("blockId");

            View decorView = getWindow().getDecorView();
            // The field that asked is found through its tag; when no view carries the tag, the
            // broadcast does nothing.
            View view = decorView.findViewWithTag(BROADCAST_ID_CHANGE_TEXT_VALUE);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // The tag is removed at once, so a later broadcast cannot open a second editor for
                // the same field.
                view.setTag(null);
                int extraType = -1;

                // Maps the type name to a number for the switch below. An unknown type keeps -1
                // and ends in the default branch, which only shows the soft keyboard.
                switch (intentType) {
                    case "number":
                        extraType = 0;
                        break;

                    case "record":
                        extraType = 1;
                        break;

                    case "rmdata":
                        extraType = 2;
                        break;

                    case "ailabels":
                        extraType = 3;
                        break;


                    case "percussion":
                        extraType = 4;
                        break;

                    case "asr":
                        extraType = 5;
                        break;


                    case "func":
                        extraType = 6;
                        break;

                    case "prog":
                        extraType = 7;
                        break;

                    case "text":
                        extraType = 8;
                        break;

                    case "image":
                        extraType = 9;
                        break;

                    case "instrument":
                        extraType = 10;
                        break;
                }

                // Number, text, remote-data and voice fields share the text input dialog. It
                // starts with the field's current text, and the type is passed along with it.
                switch (extraType) {
                    case 0:
                    case 8:
                    case 2:
                    case 5:
                        new BlocklyInputDialog(BitBlocklyActivity.this, tv.getText().toString(), intentType, new BlocklyInputDialog.OnInputResultListener() {
                            @Override
                            public void onResult(String value) {
                                setTextValue(tv, value);
                            }
                        }).show(view);
                        break;

                    // Audio picker; applyAudioName cuts a picked path down to the sound's name
                    // before the program runs again.
                    case 1:
                        BlocklyInputDialog.showAudioPicker(BitBlocklyActivity.this, new BlocklyInputDialog.OnInputResultListener() {
                            @Override
                            public void onResult(String value) {
                                applyAudioName(tv, value);
                            }
                        });
                        break;

                    // Image picker; applyImageName cuts a picked path down to the image's name
                    // before the program runs again.
                    case 9:
                        BlocklyInputDialog.showImagePicker(BitBlocklyActivity.this, new BlocklyInputDialog.OnInputResultListener() {
                            @Override
                            public void onResult(String value) {
                                applyImageName(tv, value);
                            }
                        });
                        break;

                    case 4:
                        // The argument 1 opens the percussion list; the instrument case further
                        // down passes 0.
                        MidiInstrumentDialog instrumentDialog4 = new MidiInstrumentDialog(BitBlocklyActivity.this, 1);
                        instrumentDialog4.showInstrumentDialog(new BlocklyInputDialog.OnInputResultListener() {
                            @Override
                            public void onResult(String value) {
                                applyPercussionValue(tv, value);
                            }
                        });
                        break;

                    case 6:

                        // Function names come only from top-level controls_function blocks, read
                        // from their NAME field in root-block order.
                        List<Block> topLevelBlocks = getController().getWorkspace().getRootBlocks();
                        getController().getWorkspaceHelper().getBlockViewFactory();

                        ArrayList<String> functionNames = new ArrayList<>();
                        for (Block topBlock : topLevelBlocks) {
                            if (topBlock.getType().equals("controls_function")) {
                                functionNames.add(((FieldInput) topBlock.getFieldByName("NAME")).getText());
                            }
                        }

                        DialogHelper.createListDialog(BitBlocklyActivity.this, "选择函数名", null, functionNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyFunctionName(tv, functionNames, dialog, which);
                            }
                        }, BitBlocklyActivity.this.getString(android.R.string.cancel), null).show();
                        break;

                    case 7:
                        // The list starts with the three navigation entries (next, last, list) in
                        // the interface language, then the base name of each file in projectFiles
                        // order. applyProgramName writes the picked text into the field.
                        ArrayList<String> programNames = new ArrayList<>();

                        boolean english = AppConfig.isEnglish();

                        if (english) {
                            programNames.add("* next *");
                            programNames.add("* last *");
                            programNames.add("* list *");
                        } else {
                            programNames.add("* 下一个 *");
                            programNames.add("* 上一个 *");
                            programNames.add("* 列表 *");
                        }

                        for (File file : projectFiles) {
                            programNames.add(FileUtils.getBaseName(file.getName()));
                        }
                        DialogHelper.createListDialog(BitBlocklyActivity.this, "选择程序名", null, programNames, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                applyProgramName(tv, programNames, dialog, which);
                            }
                        }, getString(android.R.string.cancel), null).show();
                        break;

                    case 10:

                        // 打开一个选择乐器的对话框
                        MidiInstrumentDialog instrumentDialog = new MidiInstrumentDialog(BitBlocklyActivity.this, 0);

                        instrumentDialog.showInstrumentDialog(new BlocklyInputDialog.OnInputResultListener() {
                            @Override
                            public void onResult(String value) {
                                applyInstrumentValue(tv, value);
                            }
                        });
                        break;

                    case 3:
                        // AI 识别结果过滤
                        BlockView blockView = getController().getWorkspaceHelper().getBlockViewFactory().getViewById(blockId);
                        // The label filter only works for a block plugged into a
                        // set_ai_model_param block; a missing view or block, or any other parent,
                        // ends here without a dialog.
                        if (blockView == null) {
                            return;
                        }
                        Block blockMe = blockView.getBlock();
                        if (blockMe == null) {
                            return;
                        }
                        Block parentBlock = blockMe.getParentBlock();
                        if (parentBlock == null || !parentBlock.getType().equals("set_ai_model_param")) {
                            return;
                        }

                        // The model named in the parent's NAME dropdown supplies the labels. A
                        // model whose config cannot be loaded leads to a dialog that can open the
                        // model manager instead.
                        String modelName = ((FieldDropdown) parentBlock.getFieldByName("NAME")).getSelectedValue();
                        AIModelManageActivity.ModelConfig modelInfo = AIModelManageActivity.loadModelConfig(modelName);

                        if (modelInfo == null) {
                            DialogHelper.showTwoButtonDialog(BitBlocklyActivity.this, "选择的模型不正常，请在AI模型管理界面重新下载该模型。", "提示", "管理模型", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAiModelManager(view);
                                }
                            }, getString(android.R.string.cancel), null);
                            return;
                        }

                        // The labels are offered as a multiple choice with the field's current
                        // text passed in as the current choice. The result is written back and the
                        // program runs again; cancelling changes nothing.
                        DialogHelper.showMultiChoiceDialog(BitBlocklyActivity.this,
                                "识别结果过滤",
                                "建议只勾选几个您所关注的识别对象，可提高识别的准确性。如果全不选，则关注所有（不建议）。",
                                tv.getText().toString(), modelInfo.labels, new DialogHelper.InputListener() {
                                    @Override
                                    public void onInput(String value) {
                                        tv.setText(value);
                                        runProgramNow();
                                    }

                                    @Override
                                    public void onCancel() {
                                    }
                                }).show();

                        break;

                    // Types without a dialog of their own edit their text through the soft
                    // keyboard.
                    default:
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(tv, 0);
                        break;
                }
            }
        }

        private void applyInstrumentValue(TextView tv, String value) {
            tv.setText(value);
            runProgramNow();
        }

        // An absolute path is cut to its file name, and a ".png" ending is dropped:
        // "/p/blkImage/cat.png" gives "cat", while "/p/blkImage/cat.jpg" gives "cat.jpg". A value
        // without a leading "/" is kept as picked.
        private void applyImageName(TextView tv, String value) {
            if (value.startsWith("/")) {
                int idx = value.lastIndexOf("/");
                if (value.endsWith(".png")) {
                    value = value.substring(idx + 1, value.length() - 4);
                } else {
                    value = value.substring(idx + 1);
                }
            }

            tv.setText(value);
            runProgramNow();
        }

        // Same as applyImageName for sounds, dropping ".wav": "/p/blkAudio/beep.wav" gives "beep".
        private void applyAudioName(TextView tv, String value) {
            if (value.startsWith("/")) {
                int idx = value.lastIndexOf("/");
                if (value.endsWith(".wav")) {
                    value = value.substring(idx + 1, value.length() - 4);
                } else {
                    value = value.substring(idx + 1);
                }
            }

            tv.setText(value);
            runProgramNow();
        }

        // The program runs again only when the picked name differs from the field's text.
        private void applyProgramName(TextView tv, ArrayList<String> programNames, DialogInterface dialog, int which) {
            String text = tv.getText().toString();
            String programName = programNames.get(which);
            if (!text.equals(programName)) {
                tv.setText(programName);
                runProgramNow();
            }
        }

        private void applyFunctionName(TextView tv, ArrayList<String> functionNames, DialogInterface dialog, int which) {
            String text = tv.getText().toString();
            String functionName = functionNames.get(which);
            if (!text.equals(functionName)) {
                tv.setText(functionName);
                runProgramNow();
            }
        }

        private void applyPercussionValue(TextView tv, String value) {
            tv.setText(value);
            runProgramNow();
        }

        private void openAiModelManager(View view) {
            startActivity(new Intent(BitBlocklyActivity.this, AIModelManageActivity.class));
        }

        // The text is parsed as a double and cut toward zero, so "12.7" gives 12; y is kept. The
        // view's margins are set in pixels converted from dp, and the PositionMessage reaches
        // onEvent(PositionMessage), which writes x into the block's LEFT value. Text that is not a
        // number changes nothing, the label included.
        private void applyXValue(ComponentModel component, ComponentView componentView, TextView xInfo, String value) {
            try {
                int x = (int) Double.parseDouble(value);
                int y = (int) component.getY();
                component.setPosition(x, y);
                DraggableView.PositionMessage msg = new DraggableView.PositionMessage(component.getBlockId());
                msg.setX(x);
                ViewSizeUtils.setMarginScaled(componentView.getView(), DisplayUtils.dpToPx(BitBlocklyActivity.this, x), DisplayUtils.dpToPx(BitBlocklyActivity.this, y), 1, 1);
                EventBus.getDefault().post(msg);

            } catch (Exception e) {
                return;
            }

            // The label shows the text as typed, e.g. "12.7", not the truncated 12.
            xInfo.setText("X: " + value);
        }

        private void sendRefreshAll() {
            localService.enqueueSensorMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
        }

        private void setTextValue(TextView tv, String value) {
            tv.setText(value);
            runProgramNow();
        }

        // Mirror of applyXValue for the vertical position; the block's TOP value receives it.
        private void applyYValue(ComponentModel component, ComponentView componentView, TextView yInfo, String value) {
            try {
                int y = (int) Double.parseDouble(value);
                float x = (int) component.getX();
                component.setPosition(x, y);
                DraggableView.PositionMessage msg = new DraggableView.PositionMessage(component.getBlockId());
                msg.setY(y);
                ViewSizeUtils.setMarginScaled(componentView.getView(), DisplayUtils.dpToPx(BitBlocklyActivity.this, x), DisplayUtils.dpToPx(BitBlocklyActivity.this, y), 1, 1);
                EventBus.getDefault().post(msg);
            } catch (Exception e) {
                return;
            }
            yInfo.setText("Y: " + value);
        }

        private void showXInput(ComponentModel component, ComponentView componentView, TextView xInfo, View view) {
            new BlocklyInputDialog(BitBlocklyActivity.this, component.getX() + "", "number", new BlocklyInputDialog.OnInputResultListener() {
                @Override
                public void onResult(String value) {
                    applyXValue(component, componentView, xInfo, value);
                }
            }).show(view);
        }

        private void showYInput(ComponentModel component, ComponentView componentView, TextView yInfo, View view) {
            new BlocklyInputDialog(BitBlocklyActivity.this, component.getY() + "", "number", new BlocklyInputDialog.OnInputResultListener() {
                @Override
                public void onResult(String value) {
                    applyYValue(component, componentView, yInfo, value);
                }
            }).show(view);
        }

        // A height of zero or below, or text that is not a number, is refused without any change.
        // The width stays as it is, and the block's HEIGHT field is updated through the posted
        // PositionMessage.
        private static void applyHeightValue(ComponentModel component, ComponentView componentView, TextView heightInfo, String value) {
            try {
                int h = (int) Double.parseDouble(value);
                if (h <= 0) {
                    return;
                }
                component.setHeight(h);

                DraggableView.PositionMessage msg = new DraggableView.PositionMessage(component.getBlockId());
                msg.setHeight(h);
                ViewSizeUtils.setSizeDp(componentView.getView(), (int) component.getWidth(), h);
                EventBus.getDefault().post(msg);

            } catch (Exception e) {
                return;
            }
            heightInfo.setText("H: " + value);
        }

        // Mirror of applyHeightValue for the width, written into the block's WIDTH field.
        private static void applyWidthValue(ComponentModel component, ComponentView componentView, TextView sizeInfo, String value) {
            int w;
            try {
                w = (int) Double.parseDouble(value);
                if (w <= 0) {
                    return;
                }
                component.setWidth(w);

                DraggableView.PositionMessage msg = new DraggableView.PositionMessage(component.getBlockId());
                msg.setWidth(w);
                ViewSizeUtils.setSizeDp(componentView.getView(), w, (int) component.getHeight());
                EventBus.getDefault().post(msg);

            } catch (Exception e) {
                return;
            }
            sizeInfo.setText("W: " + value);
        }

        // For an image button, the suggested width keeps the image's original aspect ratio.
        private void showWidthInput(ComponentModel component, ComponentView componentView, TextView sizeInfo, View view) {
            int width = (int) component.getWidth();
            if (componentView instanceof ButtonWidget) {
                ButtonWidget buttonWidget = (ButtonWidget) componentView;
                String source = buttonWidget.getLoadedSource();
                if (source != null) {
                    if (AppConfig.isImageFile(source)) {
                        String fileName = BitBlocklyActivity.getDeviceModel() + "/" + source;
                        float aspectRatio = BitmapUtils.getImageAspectRatio(fileName);
                        if (aspectRatio > 0) {
                            // Example: height 100 with an image of aspect ratio 1.5 suggests width
                            // 150. A ratio of 0 or below, which means it could not be read, keeps
                            // the current width.
                            width = (int) (component.getHeight() * aspectRatio);
                            DialogHelper.showToastText("已填充 原始比率 宽度");
                        }
                    }
                }
            }

            BlocklyInputDialog blocklyInputDialog = new BlocklyInputDialog(BitBlocklyActivity.this, width + "", "number", new BlocklyInputDialog.OnInputResultListener() {
                @Override
                public void onResult(String value) {
                    applyWidthValue(component, componentView, sizeInfo, value);
                }
            });
            blocklyInputDialog.show(view);
        }

        // For an image button, the suggested height keeps the image's original aspect ratio.
        private void showHeightInput(ComponentModel component, ComponentView componentView, TextView heightInfo, View view) {
            int height = (int) component.getHeight();

            if (componentView instanceof ButtonWidget) {
                ButtonWidget buttonWidget = (ButtonWidget) componentView;
                String source = buttonWidget.getLoadedSource();
                if (source != null) {
                    if (AppConfig.isImageFile(source)) {
                        String fileName = BitBlocklyActivity.getDeviceModel() + "/" + source;
                        float aspectRatio = BitmapUtils.getImageAspectRatio(fileName);
                        if (aspectRatio > 0) {
                            // Example: width 150 with an aspect ratio of 1.5 suggests height 100.
                            height = (int) (component.getWidth() / aspectRatio);
                            DialogHelper.showToastText("已填充 原始比率 高度");
                        }
                    }
                }
            }

            BlocklyInputDialog blocklyInputDialog = new BlocklyInputDialog(BitBlocklyActivity.this, height + "", "number", new BlocklyInputDialog.OnInputResultListener() {
                @Override
                public void onResult(String value) {
                    applyHeightValue(component, componentView, heightInfo, value);
                }
            });
            blocklyInputDialog.show(view);
        }

    };

    private static String pendingFilePath;

    /**
     * Set in onDestroy. Posted and timed tasks test it because the handler and the timers may
     * still run them after the screen is gone.
     */
    private boolean destroyed = false;
    /**
     * Toolbox in use, chosen by initActivity (saved state, board config or mode) or by
     * switchToolbox. It is handed to the base class through getToolboxContentsXmlPath and saved in
     * the instance state.
     */
    private String toolboxPath;

    /**
     * Canvas scale: the current canvas size over the size the project was made on, or 1 when they
     * are equal. A project made 1080 wide and shown 720 wide gives scaleX 0.667, and
     * applyBlockSizeFields multiplies position and size constants by it.
     */
    private float scaleX = 1.0F;
    private float scaleY = 1.0F;

    /**
     * Ids of blocks that hold positions or sizes, collected by loadWorkspace while a scale other
     * than 1 applies; onAutoScaleAll rescales them when read-only mode is left.
     */
    private ArrayList<String> pendingItemNames = new ArrayList<>();

    /**
     * A single instance, so onResume can remove exactly the task that onPause posted.
     */
    private Runnable pauseTask = this::doPauseTask;
    /**
     * Made once by getCodeGenerationCallback and kept so stopProgramInternal can cancel its start
     * timeout.
     */
    private CodeGenCallback codeCallback = null;
    /**
     * Time of the last start; checkRunInterval refuses another start within 2000 ms of it.
     */
    private long lastRunClickTime = 0;
    /**
     * Time of the last accepted new intent, first set at the end of setupViews; onNewIntent drops
     * intents that come within 2000 ms of it.
     */
    private long lastSaveTime = 0;
    /**
     * Time of the last "tap twice" hint. checkTouchRate counts a second tap within the interval
     * after it as a confirmation.
     */
    private long lastScanTime = 0;
    
    
    /**
     * Taps counted by checkTouchRate on one view within the interval.
     */
    private int retryCount = 0;

    private View lastTouchedView = null;
    
    /**
     * Whether buttons need a double tap while a program runs. resetState reads it from the
     * preferences, and setButtonsLocked writes it back.
     */
    private boolean buttonsLocked = false;
    private boolean screenLocked = false;

    /**
     * True when the screen was recreated during a run (restored from "isRunning"), which makes
     * onStartupComplete start the program again. openProjectFile clears it when it restarts the
     * same file.
     */
    private boolean connectPrompted = false;
    
    /**
     * Changed only by setRunning, which also acquires or releases the wake lock when the value
     * changes.
     */
    private boolean programRunning = false;
    
    /**
     * The stop-and-leave menu of the back key. Its dismiss listener nulls it, and onDestroy
     * dismisses one that is still open.
     */
    private me.kareluo.ui.PopupMenuView popupMenu = null;
    
    
    /**
     * Made on the first run; scheduleTask asks it for the schedules that match a voice command's
     * text.
     */
    private ConnectionHandle bluetoothConnection = null;
    /**
     * Writes programs into the device. It is made and listened to on service connect and detached
     * in onDestroy; its sending flag marks a program switch in progress.
     */
    private DeviceProgrammer connectedDevice = null;
    /**
     * Holds the drawable id that onPrepareOptionsMenu last put on the connection item;
     * refreshOptionsMenuIfChanged redraws the menu when getConnectionIconRes returns another id.
     */
    private int connectionRetries = 0;
    
    /**
     * Time of the last onPause; an onResume within 450 ms of it is treated as a pause that did not
     * happen.
     */
    private long lastLoadTime = 0;
    
    
    /**
     * Default workspace XML, read in setupViews; onInitBlankWorkspace loads it for a new file.
     */
    private String appVersion = "";
    
    /**
     * The first onInitBlankWorkspace call only turns this off and loads nothing; later calls load
     * the default workspace.
     */
    private boolean autoSaveEnabled = true;
    /**
     * Set by the long-press refresh. hidePanel clears it and stops the program 500 ms after its
     * interface is drawn, so the interface is refreshed without a lasting run.
     */
    private boolean forceRefresh = false;
    
    /**
     * Toolbar view of the device-config item, found in onPrepareOptionsMenu and null until the
     * menu exists. Connection popups anchor to it, and setRunning disables it during starts.
     */
    private View anchorView = null;
    /**
     * Help web view set up by initHelpWebView and destroyed and nulled in onDestroy; showHelp and
     * clearHelpPage test it.
     */
    private WebView webView = null;

    /**
     * 设置积木定义、代码生成器和工具箱的资源路径，按界面语言区分。
     */
    private void loadBlockAssetPaths() {
        // Arrays.asList gives fixed-size lists, so getGeneratorsJsPaths and
        // getBlockDefinitionsJsonPaths copy them before appending the board's own scripts.
        generatorScriptPaths = Arrays.asList(
                "bitblockly/bitmake/generators.js",
                "bitblockly/generators.js"
        );

        // Both languages list the same files in the same order; the English ones sit under "en/".
        if (AppConfig.isEnglish()) {
            blockDefinitionsJsonPaths = Arrays.asList(
                    "bitblockly/en/bitmake/bitmake_blocks.json",
                    "bitblockly/en/bitmake/bitmake_blocks_legacy.json",
                    "bitblockly/en/bitmake/piano_blocks.json",
                    "bitblockly/en/bitmake/piano_blocks_mini.json",
                    "bitblockly/en/level0/logic_blocks.json",
                    "bitblockly/en/level0/loop_blocks.json",
                    "bitblockly/en/level0/math_blocks.json",
                    "bitblockly/en/level0/control_blocks.json",
                    "bitblockly/en/level0/variable_blocks.json",
                    "bitblockly/en/level0/text_blocks.json",
                    "bitblockly/en/level0/audio_blocks.json",
                    "bitblockly/en/level1/list_blocks.json"
            );
            currentToolboxPath = "bitblockly/en/bitmake/bitmake_toolbox.xml";
        } else {
            blockDefinitionsJsonPaths = Arrays.asList(
                    "bitblockly/bitmake/bitmake_blocks.json",
                    "bitblockly/bitmake/bitmake_blocks_legacy.json",
                    "bitblockly/bitmake/piano_blocks.json",
                    "bitblockly/bitmake/piano_blocks_mini.json",
                    "bitblockly/level0/logic_blocks.json",
                    "bitblockly/level0/loop_blocks.json",
                    "bitblockly/level0/math_blocks.json",
                    "bitblockly/level0/control_blocks.json",
                    "bitblockly/level0/variable_blocks.json",
                    "bitblockly/level0/text_blocks.json",
                    "bitblockly/level0/audio_blocks.json",
                    "bitblockly/level1/list_blocks.json"
            );
            currentToolboxPath = "bitblockly/bitmake/bitmake_toolbox.xml";
        }
    }

    /**
     * Callback of BoardManager.pickDevice. A level of 0 or below keeps the stored level, and the
     * no-id value 4294967295 keeps the stored id. The type is always taken, and the run panel is
     * bound to it.
     */
    private void applyLayoutSettings(int productType, int productLevel, long productId) {
        if (productLevel > 0) {
            BoardManager.setDeviceLevel(productLevel);
        }
        // 4294967295L (0xFFFFFFFF) 表示没有设备 ID
        if (productId != 4294967295L) {
            BoardManager.setDeviceUid(productId);
        }
        BoardManager.setDeviceCode(productType);
        getBlocklyUiController().bindDevice(productType);
    }

    /**
     * 打开项目中的图片资源目录
     */
    public static void openImageManager(Context ac, String dirPath){
        // Opens the file browser through an action named in resources, rooted at dirPath. It is
        // set to browse rather than pick, limited to the listed media extensions, and shows an add
        // button.
        Intent intent = new Intent(ac.getString(R.string.filebrowser_show_action));
        intent.putExtra("rootPath", dirPath);
        intent.putExtra("isSelectFile", false);
        intent.putExtra("fileExt", "*.png*.jpg*.bmp*.jpeg*.gif*.svg*.mp4*.3gp*.mov*.bitlnk*.html");
        intent.putExtra("titlePrefix", ac.getString(R.string.image_manage));
        intent.putExtra("showAdd",true);
        ac.startActivity(intent);
    }

    /**
     * Asks BoardManager to pick a device through the service, anchored on the toolbar item. The
     * choice lands in applyLayoutSettings, and the run panel is told that sensor data changed.
     */
    private void startDeviceScan() {
        if (destroyed) {
            return;
        }
        BoardManager.pickDevice(anchorView, localService, (productType, productLevel, productId) -> applyLayoutSettings(productType, productLevel, productId));
        getBlocklyUiController().onSensorDataChanged();
    }

    /**
     * 打开项目文件
     */
    private void openProjectFile(String filePath, boolean reloadEditor) {
        if (blocklyWebHost == null) {
            return;
        }
        // Control mode, or a caller that asks for a reload, opens the file and runs it at once.
        boolean isRemoteMode = AppConfig.getHostApp().getAppMode() == 1 || reloadEditor;
        if (!filePath.equalsIgnoreCase(currentFilePath)) {
            // Switching files while a program runs is refused while the run button is still
            // disabled from a start or stop; setRunning enables it again after 2 s.
            if (isProgramRunning()) {
                // 如果程序正在运行
                if (!operationButton.isEnabled()) {
                    // ui 还未解锁，提示等待
                    DialogHelper.showToastText("操作太快，请稍后重试");
                    return;
                }
            } else if (!isFirstLoad) {
                // 程序未运行，但不是首次加载
                reloadCurrentProgram();
            }
            // With no known device level, the level stored in the file is used; a file without one
            // closes the editor through reloadEditor.
            if (BoardManager.getDeviceLevel() < 0) {
                int deviceLevel = ProjectBrowserActivity.readProjectVersion(filePath);
                if (deviceLevel < 0) {
                    reloadEditor();
                    return;
                }
                BoardManager.setDeviceLevel(deviceLevel);
            }
            showStatusText("正在加载新程序文件...");
            loadingLayout.setVisibility(View.VISIBLE);
            if (!isRemoteMode && blocklyEditor != null) {
                blocklyEditor.hideControlLayout();
            }
            currentFilePath = filePath;
            // A canvas that is not measured yet (width 0 or 1) gets 100 ms before the file is
            // opened; a measured canvas opens it at once.
            long delay = 100;
            if (blocklyEditor != null && blocklyEditor.getCtrlPanel().getCanvasSize().getWidth() > 1) {
                delay = 0;
            }
            boolean finalIsRemoteMode = isRemoteMode;
            blocklyWebHost.getHandler().postDelayed(() -> openFileAtPath(filePath, finalIsRemoteMode), delay);
        } else if (!isProgramRunning() && blocklyWebHost != null && isRemoteMode) {
            // Reopening the same file while idle in remote mode starts it again; the flag that
            // restarts after recreation is cleared first.
            connectPrompted = false;
            blocklyWebHost.getHandler().post(this::reloadIfIdle);
        }
    }

    private static void showQrCancelledToast() {
        DialogHelper.showToastText("您取消了扫描二维码");
    }

    /**
     * 打开项目中的音频资源目录
     */
    public static void openAudioManager(Context appCtx, String dirPath) {
        Intent intent = new Intent(appCtx.getString(R.string.filebrowser_show_action));
        intent.putExtra("rootPath", dirPath);
        intent.putExtra("isSelectFile", false);
        intent.putExtra("fileExt", "*.wav*.mp3*.m4a");
        intent.putExtra("titlePrefix", appCtx.getString(R.string.audio_manage));
        intent.putExtra("audioRecordMode", true);
        intent.putExtra("showAdd",true);
        appCtx.startActivity(intent);
    }

    private static void showQrCancelledToastAlt() {
        DialogHelper.showToastText("您取消了扫描二维码");
    }

    /**
     * 将照片添加到项目图片资源目录下
     */
    private void importImageFile(Uri uri) {
        // The uri is resolved to a file under the picture directory. GIFs and files counted as
        // uncompressible are kept as they are, up to 5*1000*1024 = 5,120,000 bytes. Other files
        // are compressed under a new name: the base name, "$", the user name, "_", the current
        // milliseconds and the extension. The file is then uploaded, and both callbacks end the
        // edit box's waiting state.
        String filePath = UriPathResolver.resolveFile(this, uri, AppConfig.pictureDir);
        String msg = "无效的图片";
        if(filePath != null) {
            boolean isBitImage = true;
            int resultCode = 0;

            File imgFile = new File(filePath);
            String fName = imgFile.getName();
            if(fName.endsWith(".gif") || AppConfig.isUncompressible(fName)) {
                //不能压缩GIF
                if(imgFile.length() > 5*1000*1024) {
                    resultCode = 1;//图片文件太大
                }
            }else {
                UserSession session = UserSession.load(this);
                String dstImg = AppConfig.pictureDir+"/"+ FileUtils.getBaseName(fName);
                dstImg += "$"+session.getUserName()+"_"+System.currentTimeMillis();
                dstImg += "."+FileUtils.getFileExtension(fName);

                isBitImage = BitmapUtils.compressFile(filePath, BitmapUtils.Quality.high, dstImg);
                imgFile = new File(dstImg);
            }
            // A failed compression keeps the message for an invalid image, and an oversize
            // uncompressed file gets the size message; both also hide the loading view.
            if(isBitImage) {
                if(resultCode == 0) {
                    final String url = "https://www.share.example/2/?m=BitAppShare&a=viewfile&name=" + imgFile.getName();
                    ProjectBrowserActivity.uploadFile(this, imgFile, loadingLayout,
                            new CookieHelper.ActionCallback() {
                                @Override
                                public void onSuccess() {
                                    getJsParser().setEditTextWaiting(false);
                                }

                                @Override
                                public void onFailure() {
                                    JSParser jsParser = getJsParser();
                                    jsParser.setVarValueInJS(jsParser.waitingVarName, url, false);
                                    getJsParser().setEditTextWaiting(false);
                                }
                            });
                    return;
                }
                msg = "选择图片大小超过5MB，不可分享";
            }
        }
        // 一些提示信息
        getJsParser().setEditTextWaiting(false);
        DialogHelper.showToastTextWithDuration(msg,3);
        loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Menu of the back key: position 0 is the question row and does nothing. The yes row stops the
     * program and leaves 600 ms later through reloadEditor, which saves first.
     */
    private boolean onRetryClicked(int position, PopupMenuItem item) {
        if (position == 0) {
            return false;
        }
        stopProgram();
        blocklyWebHost.getHandler().postDelayed(this::reloadEditor, 600);
        return true;
    }
    /**
     * The user chose to open the program in the screen's own orientation, so setup goes on as if
     * the orientations matched.
     */
    private void onSaveRetryClick(Bundle savedInstanceState, View view) {
        initActivity(savedInstanceState);
    }

    /**
     * 退出当前 Activity
     */
    private void onExitClick(View view) {
        exitActivity();
    }
    /**
     * Only a BitMaker board is checked for the program it holds, 1 s after the start.
     */
    private void scheduleDeviceCheck() {
        if (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker) {
            blocklyWebHost.getHandler().postDelayed(this::checkDeviceMismatch, 1000);
        }
    }
    /**
     * Confirmation of leaving read-only mode on a scaled project. Each recorded block gets its
     * constants scaled, the scale returns to 1 with the current canvas as the project's, and a
     * rescale starts the program again.
     */
    private void onAutoScaleAll(View view) {
        // 同步所有块尺寸
        for (String blockId : pendingItemNames) {
            applyBlockSizeFields(blockId);
        }
        resetScale();

        // 解除只读锁定
        setReadOnlyMode(false);

        if (isBlockChanged()) {
            runProgram(false);
        }

        //弹出提示气泡
        DialogHelper.showToast(R.string.auto_scale_done);
    }

    /**
     * Clearing the program loads the default workspace in place of all blocks and records it in
     * the undo history, so the clearing can be undone.
     */
    private void onImportClick(View view) {
        String defaultXmlPath = ComponentView.getDefaultWorkspace(this);
        loadWorkspace(defaultXmlPath, true);
        codeWriter.push(defaultXmlPath);
    }
    /**
     * The snapshot runs 100 ms later on the handler, after the current events have been handled.
     */
    private void scheduleRefreshBlocks() {
        blocklyWebHost.getHandler().postDelayed(() ->
                saveWorkspaceSnapshot(), 100);
    }
    private void promptConnectDevice() {
        // Only a running program on a board with parameter items asks for a device.
        SparseArray parameterItems = BoardManager.getParamItems();
        if (!programRunning || parameterItems.size() <= 0) {
            return;
        }
        // In control mode, with a programmer that is not switching programs, the user gets a
        // dialog; otherwise a popup on the toolbar item shows for 2 s.
        if (AppConfig.getHostApp().getAppMode() == 1 && connectedDevice != null && !connectedDevice.getSending()) {
            DialogHelper.showTwoButtonDialog(this, Html.fromHtml(getString(R.string.ctrl_mode_need_to_connect_device_message)),
                    getString(R.string.query), getString(R.string.connect_device), view -> {
                        onConnectClick(view);
                    },
                    getString(R.string.cancel), view -> {
                        onCancelConnectClick(view);
                    });
        } else {
            DialogHelper.showPopupMenuWithIcon(this, anchorView, getString(R.string.click_to_connect_device), null, false, 2000, view -> {
                        onConnectRetry(view);
                    }
            );
        }
    }

    private void checkDeviceMismatch() {
        if (destroyed) {
            return;
        }
        // Devices are keyed "242," plus the device code, e.g. "242,5". A device whose frame label
        // differs from the project name gets the program written again.
        BitFrameDecoder deviceMessage = localService.getMonitor().getDevice("242," + BoardManager.getDeviceCode());
        if (deviceMessage != null && !currentProject.getName().equalsIgnoreCase(deviceMessage.getFrame().getLabel())) {
            saveToDevice();
        }
    }

    private void onRefreshRequest(View view) {
        stopProgram();
        reloadWorkspace();
        autoRunRequested = false;
    }

    private void onConnectClick(View view) {
        stopProgram();
        connectDevice();
    }

    private void showRefreshedToast() {
        stopProgram();
        DialogHelper.showToastText("已刷新界面");
    }

    // 在程序列表中找到当前文件的位置
    private void updateCurrentFileIndex() {
        // Stays 0 when the open file is not in the list.
        currentFileIndex = 0;
        for (int i = 0; i < projectFiles.size(); i++) {
            if (projectFiles.get(i).getAbsolutePath().equals(currentFilePath)) {
                currentFileIndex = i;
                break;
            }
        }
    }

    private void onRetryConnect(View view) {
        checkBeforeConnect();
    }

    private void sendRefreshAllMessage() {
        localService.enqueueSensorMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
    }

    private void onCancelConnectClick(View view) {
        // Declining the control-mode dialog still offers a 2 s popup that leads to the connection
        // checks.
        DialogHelper.showPopupMenuWithIcon(this, anchorView, getString(R.string.click_to_connect_device), null, false, 2000, view2 -> {
                    onRetryConnect(view2);
                }
        );
    }

    private void showSavedToast() {
        sendDeviceName();
        DialogHelper.showToastTextWithLength("\uD83D\uDE00 \uD83D\uDE00 \uD83D\uDE00\n\n程序已永久保存到设备",1,1);
    }

    private void onConnectRetry(View view) {
        checkBeforeConnect();
    }

    /**
     * The write's status is passed on as the package index of the save message; the saved toast,
     * which also sends the project name, follows 200 ms later.
     */
    private void saveCodePackage(int codeIndex, Handler handler) {
        localService.enqueueSensorMessage(BitSensorMessageCustom.getSaveCodePackageMessage(codeIndex).setShootSound(false));
        handler.postDelayed(this::showSavedToast, 200);
    }

    /**
     * Builds the editor for currentFilePath. The project config is loaded first, because
     * BoardManager then answers for the toolbox, level and board type. JSParser and ControlPanel
     * both wrap the CameraController made here, and setupViews runs last. A shortcut to a missing
     * file, or a BitMaker file without a device level, exits instead.
     */
    private void initActivity(final Bundle savedInstanceState) {

        BoardManager.loadProjectConfig(currentFilePath);


        blocklyWebHost = new CameraController(this);
        setupContentView(savedInstanceState);

        if (isLandscape()) {
            // 全屏
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        }

        rootLayout = (ViewGroup) findViewById(R.id.layoutRoot);
        progressText = (TextView) findViewById(R.id.textViewProgress);
        loadingLayout = (ViewGroup) findViewById(R.id.progressView);
        loadingLayout.setVisibility(View.VISIBLE);

        // The toolbar icon follows the app mode: 1 is the app (control) mode, 2 is beginner, and
        // any other value is expert.
        int mode = AppConfig.getHostApp().getAppMode();
        switch (mode) {
            case 1:
                setupToolbar(true, R.drawable.ic_mode_app_white_24dp);
                break;
            case 2:
                setupToolbar(true, R.drawable.ic_mode_beginner_white_24dp);
                break;
            default:
                setupToolbar(true, R.drawable.ic_mode_expert_white_24dp);
                break;
        }
        setTitle("");

        // A saved toolbox survives recreation; otherwise the board's own toolbox is used, and only
        // when there is none does the mode choose.
        String toolboxConfigPath =null;
        if (savedInstanceState != null) {
            toolboxConfigPath = savedInstanceState.getString("toolboxXMLPath");
        } else {
            toolboxConfigPath = BoardManager.getToolboxPath();
        }
        if (toolboxConfigPath != null) {
            toolboxPath = toolboxConfigPath;
        } else {
            switch (mode) {
                case 2:
                    // 新手
                    toolboxPath = AppConfig.isEnglish()
                            ? "bitblockly/en/level0/toolbox.xml"
                            : "bitblockly/level0/toolbox.xml";
                    break;
                case 1:
                    // 软件
                    toolboxPath = currentToolboxPath;
                    break;
                default:
                    // 专家
                    toolboxPath = currentToolboxPath;
                    break;
            }
        }

        AppSettings settings = AppSettings.getInstance();
        if (settings != null) {
            settings.registerListener(this);
        }

        asrCommands = new ArrayList<>();

        blockPalette = new VoiceController(this);

        // The CameraController gets an empty processor list here.
        ArrayList callbackProcessors = new ArrayList<>();

        blocklyWebHost.setProcessors(callbackProcessors);


        // A shortcut whose file was deleted closes the screen with a toast.
        if (getIntent().getBooleanExtra("shortcut", false)) {
            if (!new File(currentFilePath).exists()) {
                ToastUtils.show(AppConfig.isEnglish()
                        ? "The file the shortcut points to does not exist"
                        : "快捷方式指向的文件不存在！");
                exitActivity();
                return;
            }
        }
        if (BoardManager.getDeviceLevel() < 0) {
            int productType = ProjectBrowserActivity.readProjectVersion(currentFilePath);
            if (productType < 0 && (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker)) {
                ToastUtils.show("设备等级不存在！");
                exitActivity();
                return;
            } else {
                BoardManager.setDeviceLevel(productType);
            }
        }
        // Placeholder document with the device level, kept until loadProject or openProject makes
        // the real one.
        if(currentProject == null) {
            currentProject = new ArticleDocument(BoardManager.getDeviceLevel());
        }
        jsParser = new JSParser(blocklyWebHost);
        blocklyEditor = new ControlPanel(blocklyWebHost);
        setupViews(savedInstanceState);
    }

    /**
     * Runs 200 ms after reloadProgram: it stops the program and, when the projectFiles entry at
     * currentFileIndex is not the open file, empties the run panel.
     */
    private void resetWorkspaceIfNotMain() {
        stopProgram();
        if(!(projectFiles.get(currentFileIndex).getAbsolutePath().equals(currentFilePath))) {
            blocklyEditor.getCtrlPanel().removeAllComponents();
            DialogHelper.showToastText("运行的不是主程序，已清空界面");
        }
    }

    /**
     * Position 0 is the disabled title, so position - 1 indexes the labels; position 2 loads
     * toolbox 1.
     */
    private boolean onLoadedItemClicked(String[] names, int position, PopupMenuItem item) {
        int index = position - 1;
        switchToolbox(index);
        DialogHelper.showToastTextWithDuration("已加载" + names[index], 1);
        return true;
    }
    /**
     * Indexes outside projectFiles are ignored; a valid one is opened with reloadEditor true,
     * which runs it after loading.
     */
    private void openProjectAt(int index) {
        if (index < 0 || index >= projectFiles.size()) {
            return;
        }
        currentFileIndex = index;
        openProjectFile(projectFiles.get(index).getAbsolutePath(), true);
    }

    private void copyTemplateMedia(File templateFile, String savePath, View view2) {
        // 复制资源文件
        ProjectBrowserActivity.importProjectFiles(this, templateFile, savePath);
    }

    private void showWebviewDialogFor(String url) {
        WebViewDialog.showWebviewDialog(this, url, false, true, null, null, true);
    }
    /**
     * Shows the loading view, then applies the template on the UI thread.
     */
    private void loadTemplateAsync(File templateFile, String savePath, ArticleDocument template) {
        loadingLayout.setVisibility(View.VISIBLE);
        runOnUiThread(() -> applyTemplate(template, templateFile, savePath));
    }
    /**
     * The undo history restarts from the template, so undo cannot step back into the replaced
     * program. The run request set by rescaling is dropped.
     */
    private void onTemplateLoaded() {
        loadingLayout.setVisibility(View.GONE);
        if (destroyed) {
            return;
        }
        // 复位一次
        try {
            codeWriter.reset(serializeWorkspace());
        } catch (BlocklySerializerException e) {
            e.printStackTrace();
        }
        DialogHelper.showToastTextWithDuration("模板加载成功！", 1);
        autoRunRequested = false;
    }
    private void startAfterLoad() {
        startProgram();
    }
    private void onTemplateLoadRetry(View view) {
        exitActivity();
    }
    /**
     * The file is parsed here only for its orientation. On a mismatch the path is stored and the
     * screen turned, which recreates the activity; EventBus is left first, and nothing else loads.
     * Otherwise the program is stopped without the sensor panel, the run panel is emptied unless
     * reloading, the project is opened and, when reloading, started.
     */
    private void openFileAtPath(String filePath, boolean reloadEditor) {
        String fileContent = FileUtils.readTextFile(filePath);
        if (fileContent != null) {
            ArticleDocument temp = new ArticleDocument();
            temp.parse(fileContent);
            if ((temp.isLandscape() && !isLandscape() ||
                    !temp.isLandscape() && isLandscape())) {
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                // 文件的横竖屏与当前不一致，切换屏幕方向
                currentFilePath = filePath;
                BoardManager.loadProjectConfig(currentFilePath);
                lockOrientation(temp.isLandscape());
                return;
            }
        }
        stopProgramInternal(false);
        if (blocklyWebHost != null && !reloadEditor) {
            blocklyEditor.getCtrlPanel().removeAllComponents();
        }
        currentFilePath = filePath;
        BoardManager.loadProjectConfig(currentFilePath);
        openProject(reloadEditor);
        showStatusText("BIT AI");
        if (reloadEditor) {
            blocklyWebHost.getHandler().post(this::startAfterLoad);
        }
    }
    private void applyTemplate(ArticleDocument template, File templateFile, String savePath) {
        // The template's size constants are fitted to this canvas: a 1080x1920 template on a
        // 720x1280 canvas gives 0.667 on both axes, and a template without a size resets the
        // scale. The project takes the template's canvas size, which later loads compare against.
        Size expectSize = blocklyEditor.getCtrlPanel().getCanvasSize();
        Size templateSize = template.getCanvasSize();
        if(expectSize.equals(templateSize)) {
            scaleX = 1f;
            scaleY = 1f;
        }else if(templateSize.getHeight()>0&&templateSize.getWidth()>0) {
            scaleX = ((float)expectSize.getWidth())/((float)templateSize.getWidth());
            scaleY = ((float)expectSize.getHeight())/((float)templateSize.getHeight());
        }else {
            resetScale();
        }
        currentProject.setCanvasSize(templateSize.getWidth(), templateSize.getHeight());
        if (loadWorkspace(template.getBlocks(), true)) {
            // Copying media is offered only when the template lives in another folder than the
            // project.
            if(!templateFile.getParent().equals(savePath)) {
                DialogHelper.showQueryDialog(this,
                        "要复制模板中相关的图片和声音等媒体文件吗？",
                        view2 -> {
                            copyTemplateMedia(templateFile, savePath, view2);
                        });
            }
            // Falls back to a Handler on the current thread when the host has none.
            Handler handler = blocklyWebHost.getHandler();
            if (handler == null) {
                handler = new Handler();
            }
            handler.postDelayed(this::onTemplateLoaded, 200);
        } else {
            loadingLayout.setVisibility(View.GONE);
            DialogHelper.showQueryDialog(this,
                    Html.fromHtml("模板加载失败！请重新打开程序！"),
                    view2 -> {
                        onTemplateLoadRetry(view2);
                    });
        }
    }
    private void reloadIfIdle() {
        if(!isProgramRunning()) {
            startProgram();
        }
    }

    /**
     * App回退
     */
    private void finishBackPressed(){
        super.onBackPressed();
    }

    private void openWithSystemApp(String url) {
        AppUtils2.openTaobaoShop(this, url);
    }
    private void openWithBrowser(String url) {
        AppUtils2.openTaobaoGoods(this, url);
    }

    /**
     * Only the file name decides; the directory argument of the filter is not read.
     */
    private static boolean isValidProjectPath(final File file, final String filePath) {
        return ProjectBrowserActivity.isProjectFile(filePath);
    }
    // 项目有改动时写回项目文件
    public static void saveProjectIfValid(ArticleDocument currentProject, String currentFilePath) {
        // Non-project files are never written here. The update time is reset with null and the
        // modified flag cleared before writing, and touching the folder makes its timestamp show
        // the change.
        if (ProjectBrowserActivity.isProjectFile(currentFilePath)) {
            if (currentProject != null && currentProject.isModified()) {
                currentProject.setUpdateTime(null);
                currentProject.setModified(false);
                FileUtils.writeText(currentProject.toString(), currentFilePath);
                File dir = new File(currentFilePath).getParentFile();
                if (dir != null) {
                    FileUtils.touchFile(dir);
                }
            }
        }
    }
    /**
     * Orders project files by name ignoring case, so "b.bitmaker" comes after "A.bitmaker".
     */
    private static int compareFileNames(File file1, File file2) {
        return file1.getName().compareToIgnoreCase(file2.getName());
    }


    private static void showRemoteIdSetToast() {
        DialogHelper.showToastText("成功设置 远程控制项目ID");
    }
    private boolean isUseSafeBlocks;

    /**
     * Set when a voice command adds a task or the task dialog removes one; the 1 s timer clears it
     * and refreshes the task icon.
     */
    private volatile boolean hasScheduledTasks = false;

    private void recenterWorkspace2() {
        BlocklyController controller = getController();
        if(controller != null) {
            controller.recenterWorkspace();
        }
    }

    /**
     * Sets the media directories from the file's folder and rebuilds projectFiles. It then loads
     * an existing file in read-only mode, or starts a blank workspace outside read-only mode for a
     * file that is not on disk yet.
     */
    private void openProject(boolean dlgLoadflag) {
        File f0 = new File(currentFilePath);
        String projPath = f0.getParent();
        if (projPath == null)projPath = "";
        File f1 = new File(projPath);
        // 保存项目目录的修改时间
        long the_time = f1.lastModified();
        audioDirPath = projPath + "/blkAudio";
        recordDirPath = audioDirPath + "/blkRecord";
        deviceModel = projPath + "/blkImage";
        // Creating the media folders changes the folder's time, which is put back just after.
        new File(recordDirPath).mkdirs();
        new File(deviceModel).mkdirs();
        // 恢复项目目录的时间
        f1.setLastModified(the_time);

        // Only names that ProjectBrowserActivity counts as project files are listed.
        File[] files = f1.listFiles((File dir, String filename) -> {
            return isValidProjectPath(dir, filename);
        });
        projectFiles.clear();
        if (files != null) {
            Collections.addAll(projectFiles, files);
            Collections.sort(projectFiles, (File f, File g) -> compareFileNames(f, g));
        }
        if (!f0.exists()) {
            // Add page for current file, which will initialize to an empty workspace.
            projectFiles.add(0, f0);
        }

        // Set the index of the current file on the pager.
        updateCurrentFileIndex();
        if (f0.exists()) {
            // Read data from the file.
            loadProject();
            setReadOnlyMode(true);
        } else {
            if (ProjectBrowserActivity.isProjectFile(currentFilePath)) {
                // A new project is named from the file name up to the first dot:
                // "robot.v2.bitmaker" gives "robot".
                currentProject = new ArticleDocument(BoardManager.getDeviceLevel());
                currentProject.reset(new File(currentFilePath).getName().split("\\.", 2)[0]);
            }
            // Create a new empty workspace.
            onInitBlankWorkspace();
            resetScale();
            blocklyEditor.refreshPanels(true);
            setReadOnlyMode(false);
        }
        // 隐藏加载视图
        if (!dlgLoadflag)
            loadingLayout.setVisibility(View.GONE);
    }

    /**
     * Pauses the camera host and stops wake-up listening; shutdownService calls it after a stop.
     */
    private void resetTaskState() {
        if (blocklyWebHost != null) {
            blocklyWebHost.onPause();
        }
        setSchedulerActive(false);
    }

    /**
     * Loads workspace XML into the controller. Control mode with stored program code skips the
     * blocks and reports success. XML without a block of id "startblock" is replaced by the
     * default workspace. While a scale other than 1 applies, a build listener records the ids of
     * layout blocks for rescaling and is removed after the load. Returns false when loading
     * throws; clear recentres the view 500 ms later.
     */
    private boolean loadWorkspace(String xml, boolean clear) {
        if (AppConfig.getHostApp().getAppMode() == 1 && currentProject.getOnlineJs().length() > 0)
            return true;

        if (xml == null || xml.length() == 0 || !xml.contains("id=\"startblock\"")) {
            xml = ComponentView.getDefaultWorkspace(this);
        }
        try {
            boolean autoZoom = scaleX != 1 || scaleY != 1;
            BlocklyController controller = getController();
            if (autoZoom) {
                pendingItemNames.clear();
                controller.setOnBuildBlockListener(new BlockViewFactory.OnBuildBlockListener() {
                    @Override
                    public void onBuildBlock(Block block) {
                        String blockType = block.getType();
                        // 记录需要调整尺寸及位置的积木
                        boolean isOpType = blockType.equals("uicmp_create_n") || blockType.equals("uibtn_create_n")
                                || blockType.equals("uicmp_create") || blockType.equals("uibtn_create")
                                || blockType.equals("uicmp_setwidth") || blockType.equals("uibtn_setval")
                                || blockType.equals("uibtn_setval_n") || blockType.equals("uicmp_html_font");
                        if (isOpType) {
                            pendingItemNames.add(block.getId());
                            Log.d("onBuildBlock", blockType);
                        }
                    }
                });
            }
            controller.loadWorkspaceContents(xml);
            if (autoZoom) {
                controller.setOnBuildBlockListener(null);
            }
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
        if (clear) {
            blocklyWebHost.getHandler().postDelayed(() -> recenterWorkspace2(), 500);
        }
        return true;
    }

    private void openUpdatePage2(View v) {
        DialogHelper.showToastText("正在访问软件更新页面");
        Downloader.openWebPage(this, Downloader.getAppDownloadUrl());
        exitActivity();
    }

    /**
     * Order of the back key: a full-screen video in the help view closes first, then open flyouts
     * when a back-key menu is set. Without a parser the screen finishes. A running program is not
     * left directly: with remote lock and locked buttons a hint says to stop first, otherwise a
     * menu asks. An idle editor saves and leaves through reloadEditor.
     */
    private void handleBackPressed(boolean isToolbar) {
        // notify web view to close full_screen
        if (helpChromeClient != null && helpChromeClient.getCustomView() != null) {
            helpChromeClient.onHideCustomView();
            return;
        }
        boolean isDlgClose = autoConnectEnabled || (popupMenuOrNull() != null && getController().closeFlyouts());
        if (!isDlgClose) {
            if (jsParser == null) {
                // In case it was not yet initialized.
                Log.d("bitblock", "mParser == null ,exit");
                if (EventBus.getDefault().isRegistered(this)) {
                    EventBus.getDefault().unregister(this);
                }
                finish();
            } else if (jsParser.isBusy()) {
                // 已经启动程序或动作
                if (getBlocklyUiController().isRemoteLocked() && buttonsLocked) {
                    if (isToolbar)
                        DialogHelper.showPopupAt(this, findViewById(R.id.toolbar), "停止程序后再退出", null, false, 1000,
                                null, new Point(0, 0));
                    else
                        DialogHelper.showPopupMenu(this, operationButton, "停止程序后再退出", 0, false,
                            1000, null);
                } else {
                    if (popupMenu != null) {
                        popupMenu.dismiss();
                    }
                    popupMenu = new PopupMenuView(this);
                    popupMenu.setOnDismissListener(new PopupWindow.OnDismissListener() {
                        @Override
                        public void onDismiss() {
                            popupMenu = null;
                        }
                    });
                    popupMenu.setOrientation(1);
                    popupMenu.setMenuItems(Arrays.asList(
                            new PopupMenuItem(this.getString(R.string.program_stop_query)),
                            new PopupMenuItem(this.getString(R.string.yes))
                    ));
                    popupMenu.setOnMenuClickListener((position, menuItem) -> onRetryClicked(position, menuItem));

                    if (isToolbar)
                        popupMenu.show(findViewById(R.id.toolbar), new Point(0, 0));
                    else
                        popupMenu.show(operationButton);
                }
            } else
                reloadEditor();
        }
    }

    @SuppressLint({"JavascriptInterface", "SetJavaScriptEnabled"})
    private void initHelpWebView() {
        findViewById(R.id.imageViewCloseHelp).setOnClickListener(v -> this.onHelpOpened(v));
        webView = (WebView) findViewById(R.id.webViewHelp);
        WebSettings webSettings = webView.getSettings();
        // 不保存表单数据
        webSettings.setSaveFormData(false);
        webView.clearFormData();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setGeolocationEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setAllowContentAccess(true);
        webSettings.setAllowFileAccess(true);
        webSettings.setAllowUniversalAccessFromFileURLs(true);
        webSettings.setDomStorageEnabled(true);
        webSettings.setDatabaseEnabled(true);
        webSettings.setLoadsImagesAutomatically(true);
        webSettings.setLoadWithOverviewMode(true);
        webSettings.setAppCacheEnabled(true);
        webSettings.setAllowFileAccessFromFileURLs(true);
        webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        webView.addJavascriptInterface(this, "bitmakerWebView");
        webSettings.setUserAgentString(WebViewDialog.getUserAgentForIPadWechat());

        // On versions with the setting, http content is not loaded inside https pages.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webSettings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        }
        helpChromeClient = new WebViewChromeClient(this, webView, rootLayout);
        webView.setWebChromeClient(helpChromeClient);
        webView.setWebViewClient(new WebViewClient() {
            // Address of the last page that failed with a network error, reused by the error
            // page's refresh.
            private String failingUrl = "";
            private void showLoginInvalid() {
                DialogHelper.showMessage(BitBlocklyActivity.this, R.string.alert_login_info_invalid);
            }

            // evaluateJavascript returns its result JSON-encoded, so a body of {"r":"0"} arrives
            // as a quoted string with escaped quotes. That reply leads to the invalid-login
            // message.
            private void checkLoginResult(WebView view, String html) {
                // 判断返回码
                if (html.equals("\"{\\\"r\\\":\\\"0\\\"}\"")) {
                    view.post(() -> showLoginInvalid());
                }
            }

            // Opens baseDir + path only when the canonical file is baseDir itself or lies inside
            // it. Base "/p/blkImage" with path "/../x.png" resolves to "/p/x.png", which is
            // outside, so FileNotFoundException is thrown; a resolving error also counts as
            // outside.
            private FileInputStream openModuleFile(String baseDir, String path) throws FileNotFoundException {
                File file = new File(baseDir + path);
                boolean inside;
                try {
                    String basePath = new File(baseDir).getCanonicalPath();
                    String filePath = file.getCanonicalPath();
                    String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
                    inside = filePath.equals(basePath) || filePath.startsWith(prefix);
                } catch (IOException e) {
                    inside = false;
                }
                if (!inside) {
                    throw new FileNotFoundException(path);
                }
                return new FileInputStream(file);
            }

            private void showErrorPage(WebView view) {
                view.stopLoading();
                // 加载本地错误页面
                view.loadUrl("file:///android_asset/error.htm");
            }

            private void handleLoadError(WebView view, int errorCode, String failedUrl) {
                // failedUrl 是错误对应的url， errorCode对应错误码
                // 只对网络类错误显示本地错误页面
                if (errorCode == ERROR_IO || errorCode == ERROR_CONNECT || errorCode == ERROR_HOST_LOOKUP || errorCode == ERROR_UNKNOWN) {
                    failingUrl = failedUrl;
                    showErrorPage(view);
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // After each page, a script widens the first iframe to 100% and sets its height to
                // 0.8 of its width when its source names one video site.
                view.loadUrl("javascript:var v=document.getElementsByTagName('iframe');\n" +
                        "if (v && v[0]){v=v[0];var src=v.getAttribute('src');if(src.indexOf('youku')>0){v.setAttribute('width','100%');v.setAttribute('height',v.offsetWidth*0.8);}}\n");

                // 当用户在错误页按刷新按钮时，采用上次加载失败的地址重新加载
                if (url.startsWith("file:///android_asset/error.htm")) {
                    // The error page's refresh either reopens the help page through this activity
                    // or goes back to the failed address, passed as a JSON-quoted string.
                    if (failingUrl.contains("BitAppHelpN.aspx"))
                        view.loadUrl("javascript:setRefreshAction('bitmakerWebView.showBitAppHelp();');");
                    else
                        view.evaluateJavascript("setRefreshHref(" + org.json.JSONObject.quote(failingUrl) + ");",null);
                } else if (url.startsWith("https://m.portal.example/api/SignIn.aspx")) {
                    view.evaluateJavascript("document.body?document.body.innerText:''", html -> checkLoginResult(view, html));
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                handleLoadError(view, errorCode, failingUrl);
            }

            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                // 证书无效时不继续加载
                handler.cancel();
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Three custom host names serve project media: images (with "/__cover__" mapped to
                // the project's cover image), audio from the audio folder, and video from the
                // image folder. A missing file, or one outside its folder, falls through to normal
                // loading.
                Uri uri = request.getUrl();
                String host = uri.getHost();
                if ("bitapppi".equals(host)) {
                    // Load image from module path. 从模块路径加载图片
                    try {
                        String path = uri.getPath();
                        String imagePath = "/__cover__".equals(path)
                                ? "/" + ProjectBrowserActivity.getProjectCover(BitBlocklyActivity.getImagePath())
                                : path;
                        return new WebResourceResponse("image/*", "UTF-8",
                                openModuleFile(BitBlocklyActivity.getImagePath(), imagePath));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if ("bitapppa".equals(host)) {
                    // Load audio from module path. 从模块路径加载音频
                    try {
                        String path = uri.getPath();
                        return new WebResourceResponse("audio/*", "UTF-8",
                                openModuleFile(BitBlocklyActivity.getWorkspaceTitle(), path));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                } else if ("bitapppv".equals(host)) {
                    // Load video from module path. 从模块路径加载视频
                    try {
                        String path = uri.getPath();
                        return new WebResourceResponse("video/*", "UTF-8",
                                openModuleFile(BitBlocklyActivity.getImagePath(), path));
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    }
                }
                return super.shouldInterceptRequest(view, request);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Download pages and .bitapp links go to the downloader instead of the view.
                if (url.contains("//m.maker-site.example/?app=1") || url.contains("m=Bitmaker&a=download") || url.endsWith(".bitapp")) {
                    Downloader.openWebPage(BitBlocklyActivity.this, url);
                    return true;
                }

                // Before Android O the view loads the link itself; from O on, returning false lets
                // the WebView load it.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                    webView.loadUrl(url);
                    return true;
                }
                return false;
            }
        });
    }

    private void openProjectFile(File f0, File tagFile, ArticleDocument prj, View v) {
        loadTemplateAsync(f0, tagFile.getParent(), prj);
    }

    public boolean isDeviceConnected() {
        DeviceConnector connector = (localService == null) ? null : localService.getConnection();
        return connector != null && connector.isConnected();
    }
    public boolean isHelpVisible() {
        return findViewById(R.id.layoutHelp).getVisibility()==View.VISIBLE;
    }

    public boolean isScreenKeepOn() {
        return rootLayout.getKeepScreenOn();
    }

    public void parseCode(String code) {
        jsParser.parseCode(code, parseOutput);
    }

    public boolean isStopPending() {
        return buttonsLocked;
    }

    public void setSchedulerActive(boolean isOn) {
        if (blockPalette != null) {
            // Wake-up listening runs only while the scheduler is active.
            if (isOn) blockPalette.resumeListening(); else blockPalette.startListening(false);
        }
    }

    /**
     * Scales the constants of one layout block by scaleX or scaleY through scaleNumberField. The
     * *_n blocks hold positions in shadow NUM blocks on their LEFT and TOP inputs, while the older
     * create blocks hold them in their own LEFT and TOP fields. Image, QR, camera, shape and
     * dot-screen contents scale WIDTH and HEIGHT. Rescaling marks autoRunRequested, so the program
     * runs with the new sizes.
     */
    public void applyBlockSizeFields(String blockId) {
        BlockViewFactory fc = getController().getWorkspaceHelper().getBlockViewFactory();
        BlockView bv = fc.getViewById(blockId);
        if (bv == null)return;
        Block block = bv.getBlock();
        String blockType = block.getType();
        boolean resizeRequired=false;
        if(blockType.equals("uicmp_create_n") || blockType.equals("uibtn_create_n")) {
            Input input=block.getInputByName("LEFT");
            Block block2=input==null?null:input.getConnectedBlock();
            // Only a constant (shadow) value is scaled; a plugged-in expression stays for the user
            // to adjust.
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, true);
                resizeRequired=true;
            }
            input=block.getInputByName("TOP");
            block2=input==null?null:input.getConnectedBlock();
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, false);
                resizeRequired=true;
            }

            block2=block.getInputByName("TEXT").getConnectedBlock();
            String connblType=block2==null?"":block2.getType();
            if(connblType.equals("uicmp_imgfile")||connblType.equals("uicmp_qrcode")
                    ||connblType.equals("uicmp_camera")||connblType.equals("uicmp_shape_n")||connblType.equals("uicmp_shape")||connblType.equals("uicmp_dotscr")) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("WIDTH");
                scaleNumberField(field, true);
                field = (FieldNumber) block2.getFieldByName("HEIGHT");
                scaleNumberField(field, false);
                resizeRequired=true;
            }
        }else if(blockType.equals("uicmp_create") || blockType.equals("uibtn_create")) {
            FieldNumber fieldNum = (FieldNumber) block.getFieldByName("LEFT");
            scaleNumberField(fieldNum, true);
            fieldNum = (FieldNumber) block.getFieldByName("TOP");
            scaleNumberField(fieldNum, false);

            Block connblock=block.getInputByName("TEXT").getConnectedBlock();
            String connblType=connblock==null?"":connblock.getType();
            if(connblType.equals("uicmp_imgfile")||connblType.equals("uicmp_qrcode")
                    || connblType.equals("uicmp_camera")||connblType.equals("uicmp_shape_n") || connblType.equals("uicmp_shape")||connblType.equals("uicmp_dotscr")) {
                FieldNumber field = (FieldNumber) connblock.getFieldByName("WIDTH");
                scaleNumberField(field, true);
                field = (FieldNumber) connblock.getFieldByName("HEIGHT");
                scaleNumberField(field, false);
            }

            resizeRequired=true;
        }else if(blockType.equals("uicmp_setwidth")){
            Input input = block.getInputByName("WIDTH");
            Block block2=input==null?null:input.getConnectedBlock();
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, true);
                resizeRequired=true;
            }
        }else if(blockType.equals("uibtn_setval")||blockType.equals("uibtn_setval_n")){
            // Set-value blocks scale what they set: a position or size (X/Y or WIDTH/HEIGHT
            // inputs), an image or shape size, or a move step.
            Block block2=block.getInputByName("TEXT").getConnectedBlock();
            String connblType=block2==null?"":block2.getType();
            switch (connblType){
                case "uicmp_btnpos":
                case "uicmp_btnsize": {
                    Input input = block2.getInputByName("X");
                    if(input==null)input = block2.getInputByName("WIDTH");
                    Block valueBlock = input == null ? null : input.getConnectedBlock();
                    if (valueBlock != null && valueBlock.isShadow()) {
                        FieldNumber field = (FieldNumber) valueBlock.getFieldByName("NUM");
                        scaleNumberField(field, true);
                        resizeRequired = true;
                    }
                    input = block2.getInputByName("Y");
                    if(input==null)input = block2.getInputByName("HEIGHT");
                    valueBlock = input == null ? null : input.getConnectedBlock();
                    if (valueBlock != null && valueBlock.isShadow()) {
                        FieldNumber field = (FieldNumber) valueBlock.getFieldByName("NUM");
                        scaleNumberField(field, false);
                        resizeRequired = true;
                    }
                    break;
                }
                case "uicmp_shape":
                case "uicmp_imgfile":
                case "uicmp_shape_n":
                case "uicmp_camera": {
                    FieldNumber field = (FieldNumber) block2.getFieldByName("WIDTH");
                    scaleNumberField(field, true);
                    field = (FieldNumber) block2.getFieldByName("HEIGHT");
                    scaleNumberField(field, false);
                    resizeRequired = true;
                    break;
                }
                case "uicmp_btnmove": {
                    FieldDropdown field1=(FieldDropdown)block2.getFieldByName("AXIS");
                    Input input1 = block2.getInputByName("VALUE");
                    block2 = input1 == null ? null : input1.getConnectedBlock();
                    if (block2 != null && block2.isShadow()) {
                        // AXIS index 0 scales by scaleX, 1 by scaleY and 2 by their mean, so a
                        // step of 10 with scales 0.5 and 1.5 stays 10 for index 2. Other indexes
                        // are left unchanged.
                        int m = field1.getSelectedIndex();
                        if(m>=0 && m<=2) {
                            FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                            if(m==2)
                                scaleNumberFieldAverage(field);
                            else
                                scaleNumberField(field, m == 0);
                            resizeRequired = true;
                        }
                    }
                    break;
                }
            }

        }else if(blockType.equals("uicmp_html_font")){
            // A font size follows the horizontal scale.
            Input input = block.getInputByName("SIZE");
            Block block2=input==null?null:input.getConnectedBlock();
            if (block2 != null && block2.isShadow()) {
                FieldNumber field = (FieldNumber) block2.getFieldByName("NUM");
                scaleNumberField(field, true);
                resizeRequired=true;
            }
        }

        if(resizeRequired)
            autoRunRequested =true;
    }

    public boolean isBlockChanged() {
        return autoRunRequested;
    }

    /**
     * Handles a matched voice command. A fuzzy match is a schedule: the first schedule found for
     * its text gives the run time in milliseconds, which keys the parser's task map, and a past
     * time is refused. Otherwise the command goes to the program as callback "asr:" plus its
     * index, with "name:::value"; command "light*" without a value gives "light:::light". The
     * returned text reports the outcome.
     */
    public String scheduleTask(VoiceController.MatchResult value, boolean bateOnce) {

        if(value==null){
            return "任务未识别";
        }
        boolean isSchedule=value.fuzzy;
        if(isSchedule){
            ScheduleEntry[] schedules=bluetoothConnection.findSchedules(value.text);
            if(schedules.length>0){
                long time=schedules[0].getRunDate().getTime();
                if(time>=System.currentTimeMillis()){
                    jsParser.getScheduleTasks().put(time,value);
                } else {
                    if(bateOnce)
                        blocklyWebHost.postMessageObj(11,"任务添加失败，请添加未来的时间");
                    return "过期任务计划";
                }
                // A confirmation is posted only when bateOnce is set and the time is more than 3 s
                // ahead.
                if(bateOnce && (time-System.currentTimeMillis())>3000) {
                    blocklyWebHost.postMessageObj(11, schedules[0].name + " 的计划添加成功");
                }
                hasScheduledTasks =true;
                return value.value.toString();
            }else {
                if (bateOnce) {
                    blocklyWebHost.postMessageObj(11, "任务添加失败，请告知任务执行时间");
                }
            }
            return "无任务计划时间";
        }else{
            String cmdName=asrCommands.get(value.index).getText();
            // A trailing "*" is dropped from the command name.
            if(cmdName.endsWith("*"))cmdName=cmdName.substring(0,cmdName.length()-1);
            String itemName;
            if(value.value==null)
                itemName=cmdName+":::"+cmdName;
            else
                itemName=cmdName+":::"+value.value;
            blocklyWebHost.notifyCallback("asr:"+value.index,itemName);
        }
        return "任务执行完毕";
    }
    private ImageView toolButton;

    private EditText editText = null;

    /**
     * Stops the parser's speech engine, then shows and starts the voice controller.
     */
    public void stopVoiceOutput() {
        JSParser jsParser = getJsParser();
        if (jsParser != null) {
            jsParser.getSpeak().stopEngine();
        }
        blockPalette.showAndStart();
    }

    public boolean isBottomBarVisible() {
        return bottomBar.getVisibility() == View.VISIBLE;
    }

    public String processVoiceCommand(String text, boolean autoRun) {
        return scheduleTask(blockPalette.matchCommand(text), autoRun);
    }

    /**
     * Leaving read-only mode: an unscaled project leaves at once. A scaled project with recorded
     * layout blocks asks first, because confirming rewrites their constants (onAutoScaleAll). A
     * scaled project without such blocks just takes the current canvas as its own.
     */
    public void exitReadOnlyMode() {
        if (scaleX == 1 && scaleY == 1) { // 已经是原始比例
            setReadOnlyMode(false);
        } else {
            if (pendingItemNames.size() != 0) {
                String s = AppConfig.isEnglish()
                        ? "Do you want to cancel read-only mode?\n\nThis operation will automatically modify the constant value of the size and position in the program according to the size of the current interface, and the variable value needs to be adjusted manually!"
                        : "确定要取消只读模式吗？\n\n该操作将根据当前界面的尺寸自动修改程序中尺寸和位置的常量值，其变量值则需要手动调整！";
                DialogHelper.showQueryDialog(BitBlocklyActivity.this, s, this::onAutoScaleAll);
            } else {
                resetScale();
                setReadOnlyMode(false);
            }
        }
    }

    public boolean isScreenLocked() {
        return screenLocked;
    }

    // 扫描远程控制ID二维码
    public void handleScanResult(String scan) {
        if (scan != null && scan.startsWith("rmid://")) {
            currentProject.setRemoteProjectId(scan.substring(7));
            blocklyEditor.showRemoteControlDialog(this, true);
            blocklyWebHost.getHandler().postDelayed(BitBlocklyActivity::showRemoteIdSetToast, 500);
        } else {
            DialogHelper.showTextMessageDismiss(BitBlocklyActivity.this, "扫描的二维码不包含远程控制项目ID！", getString(R.string.message), new DialogInterface.OnDismissListener() {
                @Override
                public void onDismiss(DialogInterface dialog) {
                    // 显示远程控制二维码
                    blocklyEditor.showRemoteControlDialog(BitBlocklyActivity.this, true);
                }
            });
        }
    }

    /**
     * A running program is stopped on confirmation before the connection menu opens; cancelling
     * only shows a 1 s hint.
     */
    public void checkBeforeConnect() {
        if (jsParser.isBusy()) {
            DialogHelper.showYesNoDialog(BitBlocklyActivity.this, anchorView, R.string.program_stop_query, !getBlocklyUiController().isRemoteLocked() || !buttonsLocked, new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    stopProgram();
                    showConnectionMenu();
                }

                @Override
                public void onCancel() { // 显示提示
                    DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                            anchorView,
                            "停止程序后再配置设备连接", 0,
                            false, 1000, null);
                }
            });
            return;
        }
        if (!autoConnectEnabled) {
            showConnectionMenu();
        }
    }

    /**
     * 按钮未锁定或 intervalMs<=0 时直接返回true; 运行中且界面锁定时, 需要快速点2下才返回true
     */
    public boolean checkTouchRate(View view, long intervalMs) {
        if (!buttonsLocked) {
            return true;
        }
        // 超过上次操作时间,或者不是上次点击的按钮
        if (lastTouchedView != view || System.currentTimeMillis() - lastScanTime > intervalMs) {
            retryCount = 0;
            lastTouchedView = view;
        }
        if (intervalMs <= 0) return true;
        ControlPanel blocklyEditor = getBlocklyUiController();
        // Trace with intervalMs 800: the first tap shows the hint, stamps lastScanTime and returns
        // false. A second tap on the same view 300 ms later keeps the count, reaches 2 and returns
        // true unless the screen is locked. A second tap after 900 ms resets the count and only
        // shows the hint again.
        if (jsParser.isBusy() && blocklyEditor.isRemoteLocked()) {
            if (++retryCount >= 2) {
                retryCount = 0;
                if (System.currentTimeMillis() - lastScanTime > 800) { // over limit
                    DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                            view,
                            "运行中，请快速点2下", R.drawable.ic_outline_touch_app_white_24dp,
                            false, 1000, null);
                    return false;
                } else {
                    if (screenLocked) {
                        DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                                findViewById(R.id.layoutCtrl),
                                "在界面菜单中输入密码解锁", R.drawable.ic_outline_touch_app_white_24dp,
                                false, 3000, null);
                        return false;
                    }
                    return true;
                }
            }
            DialogHelper.showPopupMenu(BitBlocklyActivity.this,
                    view,
                    "运行中，请快速点2下", R.drawable.ic_outline_touch_app_white_24dp,
                    false, 1000, null);
            lastScanTime = System.currentTimeMillis();
            return false;
        }
        return true;
    }

    public boolean checkRunInterval(View view) {
        if (System.currentTimeMillis() - lastRunClickTime < 2000) {
            DialogHelper.showPopupMenuWithIcon(BitBlocklyActivity.this, view, "运行间隔要大于2秒", null, false, 1500, null);
            return false;
        } else {
            lastRunClickTime = System.currentTimeMillis();
            return true;
        }
    }

    /**
     * The current canvas becomes the project's canvas, so the next load finds equal sizes and
     * keeps scale 1.
     */
    public void resetScale() {
        scaleX = scaleY = 1f;
        Size size = blocklyEditor.getCtrlPanel().getCanvasSize();
        currentProject.setCanvasSize(size.getWidth(), size.getHeight());
    }

    /**
     * 关闭所有对话框, 200ms后重新加载
     */
    public void reloadProgram() {
        DialogHelper.dismissAll();
        blocklyWebHost.getHandler().postDelayed(this::resetWorkspaceIfNotMain, 200);
    }

    /**
     * Resumes the voice controller's listening, as setSchedulerActive(true) does.
     */
    public void stopVoiceRecognizer() {
        if (blockPalette != null) {
            blockPalette.resumeListening();
        }
    }

    public void allowScreenOff() {
        rootLayout.setKeepScreenOn(false);
    }

    /**
     * 停止正在运行的程序, 500ms后继续
     */
    public void restartProgram() {
        // After 500 ms the project is saved with the coming orientation and the screen is turned
        // (saveAndToggleOrientation).
        if (jsParser.isBusy()) {
            stopProgram();
        }
        blocklyWebHost.getHandler().postDelayed(this::saveAndToggleOrientation, 500);
    }

    /**
     * Hide the help panel.
     */
    public void hideVoiceHelp() {
        // As the panel hides, the voice target is detached and the program's voice commands are
        // cleared.
        if (helpPanel.getVisibility() == View.VISIBLE) {
            helpPanel.setVisibility(View.GONE);
            if (blockPalette != null) {
                blockPalette.detachTarget();
                blockPalette.setTarget(null, null);
            }
            if (asrCommands != null) {
                asrCommands.clear();
            }
        }
    }

    // 打开上一个程序
    public void runPreviousProgram() {
        // Wraps from the first file to the last: with 3 files and index 0, index 2 opens.
        if (projectFiles.size() <= 1) {
            ToastUtils.show("只有一个程序文件");
            return;
        }
        int index = currentFileIndex;
        if (index <= 0) {
            index = projectFiles.size();
        }
        int newIndex = index - 1;
        // The sending flag marks a program switch: onResult then skips the code-package save, and
        // sendDeviceName passes false as its last argument.
        if (connectedDevice != null) {
            connectedDevice.setSending(true);
        }
        openProjectAt(newIndex);
    }

    // 打开下一个程序
    public void runNextProgram() {
        if (projectFiles.size() <= 1) {
            ToastUtils.show("只有一个程序文件");
            return;
        }
        // Wraps from the last file to the first.
        int newIndex = currentFileIndex >= projectFiles.size() - 1 ? 0 : currentFileIndex + 1;
        if (connectedDevice != null) {
            connectedDevice.setSending(true);
        }
        openProjectAt(newIndex);
    }

    public void runProgramNow() {
        runProgram(true);
    }

    /**
     * 在代码前加上设备地址和启动提示后执行
     */
    public void sendProgramCode(String code) {
        // Empty code does not run: the program is stopped and, when the open file is not the
        // indexed one, the panel is emptied (reloadProgram).
        if (code.trim().length() == 0) {
            reloadProgram();
            return;
        }
        // Code that uses camera operation 7 needs the face model. Without it, the face dialog
        // opens and nothing runs; with it, the detector and recognizer are fetched from the host
        // before the run.
        boolean mod = code.contains("CameraOperation(7)");
        if (mod) {
            if (!FaceManageActivity.isModelReady()) {
                blocklyWebHost.getHandler().post(this::showFaceRegDialog);
                return;
            } else {
                blocklyWebHost.getFaceDetector();
                blocklyWebHost.getFaceRecognizer();
            }
        }
        String name = FileUtils.getBaseName(getCurrentFile().getName());
        // Prefixes the device address variable and a start message carrying the file's base name.
        // For device code 5 the code begins with "var b_deviceAddr = 5;\n", followed by the print
        // line and then the generated code.
        code = "var b_deviceAddr = " + BoardManager.getDeviceCode() + ";\n" + (AppConfig.isEnglish() ? "BitBlockly.Print('" + name + " \ud83c\udfc1 Started');\n" : "BitBlockly.Print('" + name + " \ud83c\udfc1 已启动');\n") + code;
        parseCode(code);
        // The program runs now: the loading view goes (and a refresh-only start ends, see hidePanel).
        hidePanel();
    }

    // 运行程序
    public void runProgram(boolean triggered) {
        // Marks a run request and records a snapshot 100 ms later, which starts the program
        // (saveWorkspaceSnapshot). triggered first stops a running program, so it starts again
        // with the new values.
        autoRunRequested = true;
        if (programRunning) {
            if (triggered) {
                stopProgram();
            }
        }
        scheduleRefreshBlocks();
    }

    /**
     * 打开指定文件名的程序
     */
    public void openProgramByName(String projectName) {
        // After trimming, the name is matched at the end of the path as "/name.bitmaker",
        // searching from the last file; " robot " finds ".../robot.bitmaker". An empty name does
        // nothing.
        projectName = projectName.trim();
        if (projectName.length() == 0) return;
        projectName = "/" + projectName + ".bitmaker";
        for (int i = projectFiles.size() - 1; i >= 0; i--) {
            File nf = projectFiles.get(i);
            if (nf.getAbsolutePath().endsWith(projectName)) { // got it!
                if (connectedDevice != null) {
                    connectedDevice.setSending(true);
                }
                openProjectAt(i);
                return;
            }
        }
        ToastUtils.show(R.string.file_does_not_exist);
    }

    /**
     * Display the help panel. 显示提示文字
     */
    public void showVoiceHelp() {
        // Makes this activity the voice target, with the add-task prompt.
        if (helpPanel.getVisibility() != View.VISIBLE) {
            helpPanel.setVisibility(View.VISIBLE);
            blockPalette.setTarget(this, getString(R.string.voice_add_task));
        }
    }

    /**
     * 保存编辑界面的工程到文件
     */
    public void reloadCurrentProgram() {
        // Saves the workspace into the open file without new code.
        saveWorkspaceToFile(currentFilePath, false, "");
    }

    public void clearVoiceState() {
        blockPalette.stopRecognition();
    }

    /**
     * Leaves the editor. It is refused while loading or while the loading view shows; otherwise it
     * saves the project, detaches from EventBus and runs the default back action on the UI thread.
     */
    public void reloadEditor() {
        if (isLoading) return;
        if (loadingLayout != null) {
            if (loadingLayout.getVisibility() == View.VISIBLE) {
                ToastUtils.show("加载中, 请稍后 Wait");
                return;
            }
            if (isLandscape()) {
                loadingLayout.setVisibility(View.VISIBLE);
            }
        }
        reloadCurrentProgram();

        // Detach bus so we don't receive anymore.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        runOnUiThread(this::finishBackPressed);
    }

    public ArticleDocument getProgramDocument() {
        return currentProject;
    }

    public ArrayList<File> getProgramFiles() {
        return projectFiles;
    }

    public ControlPanel getBlocklyUiController() {
        return blocklyEditor;
    }


    /**
     * 发送工程名称到设备
     */
    public void sendDeviceName() {
        // The device of this board's code supplies its id, where 0xFFFFFFFF means none. The
        // project name then goes out through the service, with the last argument false while a
        // program switch is in progress.
        BitFrameDecoder deviceData = localService.getMonitor().getDevice("242," + BoardManager.getDeviceCode());
        if (deviceData != null) {
            long deviceId = deviceData.getFrame().getDeviceId();
            if (deviceId != 0xFFFFFFFFL) {
                BoardManager.setDeviceUid(deviceId);
            }
            boolean isWifiSending = connectedDevice != null && connectedDevice.getSending();
            localService.postSendNameDelayed(blocklyWebHost.getHandler(), BoardManager.getDeviceCode(), BoardManager.getDeviceUid(), currentProject.getName(), !isWifiSending);
        } else {
            Log.d("sendName", "No deviceData");
        }
    }

    public CameraController getHandlerProvider() {
        return blocklyWebHost;
    }

    /**
     * 设置需要输入焦点的EditText控件.
     */
    public void setEditText(EditText v) {
        editText = v;
    }

    /**
     * 保持屏幕不关闭
     */
    public void keepScreenOn() {
        rootLayout.setKeepScreenOn(true);
    }

    /**
     * 设置运行程序时是否锁定按钮, 并保存到设置中
     *
     * @param zOn 为true执行锁定
     */
    public void setButtonsLocked(boolean zOn) {
        // Only a change is written to the preferences.
        if (buttonsLocked != zOn) {
            buttonsLocked = zOn;
            AppConfig.getSensorPrefsEditor().putBoolean("lockButtonsWhileRunning", zOn).apply();
        }
    }

    @Override
    public boolean canShowAsrDialog() {
        // Stops speech output before the voice dialog, which may always show.
        JSParser jsParser = getJsParser();
        if (jsParser != null) {
            jsParser.getSpeak().stopEngine();
        }
        return true;
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // In landscape, each touch down hides the system bars again.
        if (ev.getAction() == MotionEvent.ACTION_DOWN && isLandscape()) {
            hideSystemUi();
        }
        return super.dispatchTouchEvent(ev);
    }

    @Override
    public void doCommand(VoiceController.MatchResult command) {
        scheduleTask(command, true);
    }

    public File getCurrentFile() {
        return projectFiles.get(currentFileIndex);
    }

    /**
     * Switches the buttons between running and stopped. A run empties the panel and disables the
     * run button and the toolbar item; 2 s later they return with a red tint
     * (enableUndoRedoButtons). A stop re-enables the play button with a green tint after 2 s
     * (enableRunButton). The sensor panel and the wake lock change only when programRunning really
     * changes.
     */
    public void setRunning(boolean runMode, boolean showMiniSensorPanel) {

        if (runMode) {
            getBlocklyUiController().getCtrlPanel().removeAllComponents();

            if (anchorView != null) anchorView.setEnabled(false);

            operationButton.setEnabled(false);
            operationButton.setImageTintList(ColorStateList.valueOf(AppUtils2.getColorSafe(this, R.color.color_dark_light)));
            operationButton.setImageDrawable(AppUtils2.getDrawableSafe(this, R.drawable.ic_stop_white_24dp));

            imageViewRun.setEnabled(false);
            blocklyWebHost.getHandler().postDelayed(this::enableUndoRedoButtons, 2000);
            // The next-program button shows only when there is more than one file.
            if (projectFiles.size() > 1) {
                imageViewRun.setVisibility(View.VISIBLE);
            }
        } else {
            // Landscape hides the button without keeping its space; portrait keeps the space.
            if (isLandscape()) {
                imageViewRun.setVisibility(View.GONE);
            } else {
                imageViewRun.setVisibility(View.INVISIBLE);
            }
            operationButton.setEnabled(false);
            operationButton.setImageTintList(ColorStateList.valueOf(AppUtils2.getColorSafe(this, R.color.color_dark_light)));
            operationButton.setImageDrawable(AppUtils2.getDrawableSafe(this, R.drawable.ic_play_arrow_white_24dp));
            // 等待2秒再恢复
            // The run button is re-enabled 2000 ms after stopping.
            blocklyWebHost.getHandler().postDelayed(this::enableRunButton, 2000);
        }

        if (programRunning != runMode) {
            programRunning = runMode;
            if (runMode) {
                blocklyEditor.onResume();
                configStore.acquire();
            } else {
                blocklyEditor.setSensorPanelVisible(showMiniSensorPanel);
                configStore.release();
            }
        }
    }

    //获取当前连接图标id
    public int getConnectionIconRes() {
        // Without a service the icon shows disconnected. When connected, device mode 0 shows wifi,
        // 1 xmpp, 2 bluetooth and 3 usb, and any other mode shows disconnected. When not
        // connected, connection state 1 shows connecting.
        if (localService == null) {
            return R.drawable.ic_disconnect_white_24dp;
        } else {
            DeviceConnector connector = localService.getConnection();
            int iconId;
            if (isConnected()) {
                iconId = R.drawable.ic_disconnect_white_24dp; // not Connected
                switch (connector.getDeviceMode()) {
                    case 0:
                        iconId = R.drawable.ic_baseline_wifi_24;
                        break;
                    case 1:
                        iconId = R.drawable.ic_baseline_xmpp_24;
                        break;
                    case 2:
                        iconId = R.drawable.ic_baseline_bluetooth_24;
                        break;
                    case 3:
                        iconId = R.drawable.ic_baseline_usb_24;
                        break;
                }
            } else {
                iconId = R.drawable.ic_disconnect_white_24dp; // not Connected
                if (connector.getConnState() == 1) {
                    iconId = R.drawable.ic_connecting_white_24dp; // Connecting
                }
            }
            return iconId;
        }
    }


    public SensorRegistry getBlocklyConfig() {
        return blockEditorHelper;
    }


    public void addSensorListener(OrientationDetector.OrientationListener l) {
        if (deviceDataHelper != null) deviceDataHelper.setOrientationListener(l);
    }

    @Override
    public ArrayList<VoiceController.AsrCommand> getAsrCmds() {
        return asrCommands;
    }

    @Override
    protected List<String> getBlockDefinitionsJsonPaths() {
        // The board's own definition files are appended after the base set; with none, the base
        // list is returned as is.
        ArrayList<String> paths = BoardManager.getBlockScripts();
        if (paths != null && paths.size() > 0) {
            ArrayList<String> files = new ArrayList<>();
            files.addAll(blockDefinitionsJsonPaths);
            files.addAll(paths);
            return files;
        } else {
            return blockDefinitionsJsonPaths;
        }
    }

    @Override
    protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
        if (codeCallback == null) {
            codeCallback = new CodeGenCallback(this);
        }
        return codeCallback;
    }

    @Override
    protected List<String> getGeneratorsJsPaths() {
        ArrayList<String> paths = BoardManager.getGeneratorScripts();
        if (paths != null && paths.size() > 0) {
            ArrayList<String> files = new ArrayList<>();
            files.addAll(generatorScriptPaths);
            files.addAll(paths);
            return files;
        } else {
            return generatorScriptPaths;
        }
    }


    @Override
    protected String getToolboxContentsXmlPath() {
        return toolboxPath;
    }

    public ImageView getRunButton() {
        return operationButton;
    }

    public void addShakeListener(OrientationDetector.ShakeListener l) {
        if (deviceDataHelper != null) deviceDataHelper.setShakeListener(l);
    }

    public boolean isProgramRunning() {
        return programRunning;
    }

    public void setScreenLocked(boolean screenLocked) {
        this.screenLocked = screenLocked;
    }

    public JSParser getJsParser() {
        return jsParser;
    }

    /**
     * Builds the connection menu. When connected, it counts devices that can take a program: ready
     * decoders on a BitMaker board, and not-ready ones whose frame index fits the board (241
     * balance car, 19 mini piano, 17 piano). More than one gives a menu to configure or scan;
     * otherwise the connection screen opens under request code 22.
     */
    public void showConnectionMenu() {
        if (AppUtils2.isDoubleClick()) return;
        ArrayList<PopupMenuItem> menus = new ArrayList<>();
        menus.add(new PopupMenuItem(getString(R.string.config_connection))); // 手动配置连接方式

        if (isConnected()) {
            Map<String, BitFrameDecoder> map = localService.getMonitor().getDevices();
            List<BitFrameDecoder> decs = new ArrayList<>();
            for (BitFrameDecoder dec : map.values()) {
                if (dec.isReady()) {
                    if (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker) {
                        decs.add(dec);
                    }
                } else {
                    int type = dec.getFrame().getIndex();
                    if ((type == 241 && BoardManager.getBoardType() == BoardManager.BoardType.eBalanceCar) ||
                            (type == 19 && BoardManager.getBoardType() == BoardManager.BoardType.ePianoMini) ||
                            (type == 17 && BoardManager.getBoardType() == BoardManager.BoardType.ePiano)) {
                        decs.add(dec);
                    }
                }
            }
            if (decs.size() > 1) {
                menus.add(new PopupMenuItem("发现多个可编程设备..."));
                me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(BitBlocklyActivity.this);
                popupMenu.setOrientation(1);
                popupMenu.setMenuItems(menus);
                // 菜单激活动作
                popupMenu.setOnMenuClickListener((position, item) -> onConnectionMenuSelected(position, item));
                if (anchorView != null) {
                    popupMenu.show(anchorView);
                }
                return;
            }
        }
        Intent intent = new Intent(this, ConnectionActivity.class);
        intent.putExtra("autoClose", true);
        startActivityForResult(intent, 22);
    }

    public ViewGroup getRootView() {
        return rootLayout;
    }


    public void showHelp() {
        if (webView == null) return;
        webView.clearHistory();
        ArticleDocument doc = getProgramDocument();
        String content = doc.getArticleText().trim();
        if (content.length() == 0) {
            if (AppConfig.isEnglish()) {
                content = "<center><i>Click the Edit button in the upper right corner to edit</i></center>";
            } else {
                content = "<center><i>请编辑内容</i></center>";
            }
        }
        String title = "<font color=#AAAAAA><small><b>keywords:</b> " + doc.getKeywords() + "</small></font>";
        // Title and content are sent as Base64 without line breaks, with "=" padding swapped for
        // "{", so "QQ==" is sent as "QQ{{".
        String postData = "title=" + Base64.encodeToString(title.getBytes(), Base64.NO_WRAP).replaceAll("=", "{") + "&content=" + Base64.encodeToString(content.getBytes(), Base64.NO_WRAP).replaceAll("=", "{").replaceAll("\n", "}");
        webView.postUrl("https://help.example/Student/BitAppHelpN.aspx", postData.getBytes());

        final View hlp = findViewById(R.id.layoutHelp);
        if (hlp.getVisibility() != View.VISIBLE) {
            ViewAnimator2.fadeIn(hlp, View.VISIBLE, 500, new AccelerateInterpolator());
        }
    }


    /**
     * 程序保存到设备的结果
     */
    @Override
    public void onResult(boolean result, int status, int requestCode) {
        // Result of writing the program into the device. Status -1 is ignored, and only request
        // code 242 is handled. Success refreshes all sensors after 100 ms and, unless a program
        // switch is in progress, saves the code package 1 s later with the status as its index.
        // Failure refreshes and reports.
        if (status == -1) {
            return;
        }
        if (requestCode == 242) {
            if (result) {
                Handler handler = blocklyWebHost.getHandler();
                boolean scanning = connectedDevice != null && connectedDevice.getSending();
                handler.postDelayed(this::sendRefreshAllMessage, 100);
                if (!scanning)
                    handler.postDelayed(() -> saveCodePackage(status, handler), 1000);
            } else {
                localService.enqueueSensorMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
                DialogHelper.showTextMessage(this, "程序保存到设备中失败,请重试!\n检查网络是否正常,代码长度是否过长!");
            }
        }
    }


    public View getAnchorView() {
        return anchorView;
    }

    public void showMessageOnUi(String msg) {
        runOnUiThread(() -> showHtmlMessage(msg));
    }



    public WakeLockHolder getRunController() {
        return configStore;
    }

    /**
     * Shows a full-screen overlay during an automatic start, dismissed after 2 s. Hiding dismisses
     * it after 500 ms and hides the loading view at once.
     */
    public void showHackOverlay(boolean zShow) {
        if (blocklyWebHost == null) {
            return;
        }
        if (hackViewPopup == null) {
            View layout = getLayoutInflater().inflate(R.layout.layout_hackview, null);
            hackViewPopup = new PopupWindow(layout, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, false);
            hackViewPopup.setClippingEnabled(false);
            hackViewPopup.setAnimationStyle(R.style.fade_anim_style);
        }
        Handler handler = blocklyWebHost.getHandler();
        if (zShow) {
            loadingLayout.setVisibility(View.VISIBLE);
            hackViewPopup.showAtLocation(rootLayout, Gravity.NO_GRAVITY, 0, 0);
            handler.postDelayed(this::dismissPopup, 2000);
        } else {
            handler.postDelayed(this::dismissMenu, 500);
            loadingLayout.setVisibility(View.GONE);
        }
    }

    //获取到本地服务---------------------------
    public LocalService getLocalService() {
        return localService;
    }

    /**
     * 显示当前所有排程计划
     */
    public void showScheduledTasks() {
        // Lists the tasks in the map's key order. Keys and items are filled in the same order, so
        // a dialog position indexes both lists. A task can only be deleted while the program runs;
        // after a stop the dialog reports the tasks as cleared.
        ConcurrentHashMap<Long, VoiceController.MatchResult> tasks = jsParser.getScheduleTasks();
        if (tasks.size() == 0) {
            DialogHelper.showToastText("没有任务计划");
            return;
        }

        ArrayList<Long> keys = new ArrayList<>();
        ArrayList<RecyclerDialogFactory.TextItem> items = new ArrayList<>();

        SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        for (Long time : tasks.keySet()) {
            VoiceController.MatchResult mr = tasks.get(time);
            keys.add(time);
            Spanned s1 = Html.fromHtml(mr.text);
            Spanned s2 = Html.fromHtml("<small><font color=yellow>" + simpleDateFormat.format(new Date(time)) + "</font></small>");
            items.add(new RecyclerDialogFactory.TextItem(s1, s2));
        }

        RecyclerDialogFactory factory = new RecyclerDialogFactory(this);
        AppDialog dlg = factory.createTextDialog("任务计划管理", "点击任务项可以删除任务", items, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, final int which) {
                if (!isProgramRunning()) {
                    DialogHelper.showTextMessageDismiss(BitBlocklyActivity.this, "程序停止了，任务已被清空", getString(R.string.message), new DialogInterface.OnDismissListener() {
                        public void onDismiss(DialogInterface dialog) {
                            dialog.dismiss();
                        }
                    });
                    return;
                }

                final RecyclerDialogFactory.TextItem item = items.get(which);
                DialogHelper.showQueryDialog(BitBlocklyActivity.this, "确定要删除该任务吗？\n\n" + item.content, view -> {
                    if (!isProgramRunning()) {
                        DialogHelper.showTextMessageDismiss(BitBlocklyActivity.this, "程序停止了，任务已被清空", getString(R.string.message), new DialogInterface.OnDismissListener() {
                            public void onDismiss(DialogInterface dialog) {
                                dialog.dismiss();
                            }
                        });
                        return;
                    }

                    //删除排程任务
                    Long key = keys.remove(which);
                    items.remove(which);
                    tasks.remove(key);
                    DialogHelper.showToastText(items.size() + " 项任务计划");

                    Object adapter = ((AppDialog) dialog).getAdapter();
                    if(adapter instanceof RecyclerView.Adapter){
                        ((RecyclerView.Adapter)adapter).notifyDataSetChanged();
                    }

                    hasScheduledTasks = true;
                });
            }
        });

        if (dlg != null) {
            dlg.show();
        }
    }

    public OrientationDetector getOrientationDetector() {
        return deviceDataHelper;
    }

    public void showTipMessage(String msg) {
        Log.d("showTipMessage", msg);

        runOnUiThread(() -> setStatusText(msg));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // Request codes: 121 image pick, 102 template file, 22 connection screen, 106 reloads the
        // project, 10 and 114 QR scans, 101 article editor, 113 text for a waiting edit box.
        switch (requestCode) {
            case 121:
                if (resultCode == RESULT_OK) {
                    Uri uri = data.getData();
                    if (uri != null) {
                        loadingLayout.setVisibility(View.VISIBLE);
                        // The import runs 100 ms later, after the loading view is shown.
                        blocklyWebHost.getHandler().postDelayed(() -> importImageFile(uri), 100);
                    } else {
                        getJsParser().setEditTextWaiting(false);
                        DialogHelper.showToastTextWithDuration("无效的图片",3);
                    }
                } else {
                    //图片取消选择后的提示
                    getJsParser().setEditTextWaiting(false);
                    DialogHelper.showToastTextWithDuration("未选择图片",2);
                }
                break;
            case 102:
                if (resultCode == RESULT_OK && data != null) {
                    String filePath = data.getStringExtra("filePath");
                    if (filePath != null && currentFilePath != null) {
                        // A template must be another file than the open one.
                        if (filePath.equals(currentFilePath)) {
                            DialogHelper.showTextMessage(this, "不可选择自身作为模板文件");
                            return;
                        }

                        final File template = new File(filePath);
                        final File out = new File(currentFilePath);
                        String code = FileUtils.readTextFile(template);
                        if (code == null) {
                            DialogHelper.showMessage(this, R.string.load_file_error);
                            return;
                        }

                        final ArticleDocument loader = new ArticleDocument(-1);

                        switch (loader.parse(code)) {
                            case tooOld:
                                DialogHelper.showQueryDialog(this, getString(R.string.project_new_app_old), view -> openUpdatePage2(view));
                                break;
                            case ok: {
                                String newDir = out.getParent();
                                // A template of the other orientation loads only after
                                // confirmation, since its sizes and positions may not fit.
                                if (loader.isLandscape() != isLandscapeMode()) {
                                    DialogHelper.showQueryDialog(this, Html.fromHtml("模板中的界面方向跟当前程序界面<font color=yellow>方向不一致</font>，加载后界面元素的<font color=yellow>尺寸和位置可能不正常</font>，建议先<font color=yellow>旋转屏幕</font>再重新加载该模板文件。<br><br>确定仍要加载该模板文件吗？"), view -> onTemplateOrientationConfirm(template, out, loader, view));
                                } else {
                                    loadTemplateAsync(template, newDir, loader);
                                }
                                break;
                            }
                            case fail:
                                DialogHelper.showMessage(this, R.string.load_file_error);
                                break;
                        }
                    }
                }
                break;
            case 22:
                if (localService != null) {
                    // Once the connection screen returns, a device is picked 500 ms later.
                    blocklyWebHost.getHandler().postDelayed(() -> {
                        startDeviceScan();
                    }, 500);
                } else {
                    Log.d("null", "AppConfig.BITMAKE_CHANGE_CONNECTION_REQUESTCODE  serviceBinder is null");
                }
                break;
            case 106:
                if (resultCode == RESULT_OK) {
                    loadProject();
                    invalidateOptionsMenu();
                }
                break;
            //二维码扫描结果
            case 10:
                if (resultCode == RESULT_OK) {
                    QrCodeHandler qrCodeHandler = new QrCodeHandler(this, new QrCodeHandler.ResultListener() {
                        @Override
                        public void onFinished() {

                        }

                        @Override
                        public void onSend(int sendWhat, String result) {
                            handleScanResult(result);
                        }

                        @Override
                        public void onFailed() {
                            blocklyEditor.showRemoteControlDialog(BitBlocklyActivity.this, true);
                            blocklyWebHost.getHandler().postDelayed(() -> showScanFailedToast(), 500);
                        }

                        private void showScanFailedToast() {
                            DialogHelper.showToastText("扫描二维码失败");
                        }

                    });

                    qrCodeHandler.setSendToDevice(true);
                    qrCodeHandler.onActivityResult(requestCode, resultCode, data);
                } else {
                    blocklyEditor.showRemoteControlDialog(BitBlocklyActivity.this, true);
                    blocklyWebHost.getHandler().postDelayed(() -> showQrCancelledToast(), 500);
                }
                break;
            case 101:
                if (resultCode == RESULT_OK) {
                    // The article editor may ask to publish; in both cases the panels refresh with
                    // sensor names.
                    if (data != null && data.getBooleanExtra("publish",false)) {
                        final SensorInfoPage mpage = blocklyEditor.getRemotePanel();
                        if (mpage != null) {
                            mpage.publishWork(this);
                        }
                    }
                    refreshPanels(true);
                }else{
                    if(findViewById(R.id.layoutHelp).getVisibility() != View.VISIBLE){
                        showHelp();
                    }
                }
                break;
            //插入文本到等待输入的编辑框
            case 113: {
                if (resultCode == RESULT_OK) {
                    String result = data.getStringExtra("result");
                    if (result != null && editText != null) {
                        // Inserts at the cursor of the edit box set by setEditText. The reference
                        // is dropped afterwards, whatever the result.
                        editText.getText().insert(editText.getSelectionStart(), result);
                    }
                }
                editText = null;
                break;
            }
            case 114: {
                if (resultCode == RESULT_OK && data != null) {
                    // Picking an image instead of scanning starts the photo picker under code 10,
                    // so its result goes through the QR handler.
                    if (data.getBooleanExtra("pickimage", false)) {
                        //改为从相册选择图片
                        ImageConfig config = new ImageConfig();
                        config.minSize = 2048;
                        config.mimeType = new String[]{"image/jpeg", "image/png"};
                        PhotoPickerIntent pickerIntent = new PhotoPickerIntent(this, PhotoPickerPortraitActivity.class);
                        pickerIntent.setSelectModel(SelectModel.SINGLE);
                        pickerIntent.setImageConfig(config);
                        startActivityForResult(pickerIntent, 10);
                    } else {
                        handleScanResult(data.getStringExtra("result"));
                    }
                } else {
                    blocklyEditor.showRemoteControlDialog(this, true);
                    blocklyWebHost.getHandler().postDelayed(() -> showQrCancelledToastAlt(), 500);
                }
                break;
            }

            default:
                break;
        }
    }

    @Override
    public void onBackPressed() {
        handleBackPressed(false);
    }

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        // Chooses the file before building anything: after recreation, the saved state's path;
        // otherwise the intent's data resolved into the temp folder, falling back to the
        // "filePath" extra when that is not a project; otherwise the extra alone.
        super.onCreate(savedInstanceState);

        AppSettings.initialize(this);

        loadBlockAssetPaths();

        resetState();

        String filePath = null;

        if (savedInstanceState != null) {
            connectPrompted = savedInstanceState.getBoolean("isRunning");

            //来自onSaveInstanceState的当前文件路径
            filePath = savedInstanceState.getString("workspaceFilePath");
        } else {
            Intent startIntent = getIntent();
            if (startIntent.getData() != null) {
                filePath = UriPathResolver.resolveFile(this, startIntent.getData(), AppConfig.getTmpDir());
                if (!ProjectBrowserActivity.isProjectFile(filePath)) {
                    filePath = startIntent.getStringExtra("filePath");
                }
            } else {
                filePath = startIntent.getStringExtra("filePath");
            }
        }

        // Without a file the screen closes and a project list opens: the brand's toy projects for
        // another brand, otherwise the project browser.
        if (filePath == null) {
            ToastUtils.show("未指定文件");
            exitActivity();

            if (AppConfig.brandIdName != null && !"BitMake".equals(AppConfig.brandIdName)) {
                Intent intent = new Intent(this, ToyProjectsActivity.class);
                intent.putExtra("brandIdName", AppConfig.brandIdName);
                startActivity(intent);
            } else {
                Intent intent = new Intent(this, ProjectBrowserActivity.class);
                startActivity(intent);
            }
            return;
        }

        currentFilePath = filePath;
        String content = FileUtils.readTextFile(currentFilePath);
        if (content != null) {
            //提取文件以获取界面方向
            ArticleDocument p = new ArticleDocument();
            p.parse(content);
            // A file whose orientation differs from the screen's turns the screen and stops here,
            // because the activity is recreated. On wide low-density displays and televisions,
            // which are not turned, the user chooses to open anyway or to close.
            suppressRefresh = (p.isLandscape() && !isLandscapeMode() || (!p.isLandscape() && isLandscapeMode()));
            if (suppressRefresh) {
                if (!DisplayUtils.hasWideLowDensityDisplay(this) && !DisplayUtils.isTelevision(this)) {
                    //重新设置方向
                    if (EventBus.getDefault().isRegistered(this)) {
                        EventBus.getDefault().unregister(this);
                    }
                    lockOrientation(p.isLandscape());
                } else {
                    String m = p.isLandscape() ? "当前设备只支持 竖屏，要打开的程序是 横屏，是否要以 竖屏 的方式打开程序吗？" : "当前设备只支持 横屏，要打开的程序是 竖屏，是否要以 横屏 的方式打开程序吗？";
                    DialogHelper.showTwoButtonDialog(this, m, "屏幕不可旋转", "继续打开", view -> onSaveRetryClick(savedInstanceState, view), "关闭程序", view -> onExitClick(view));
                }
                return;
            }
        }

        initActivity(savedInstanceState);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateContentView(int i) {
        return getLayoutInflater().inflate(R.layout.activity_bitblockly, null);
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        return super.onCreateDialog(id, args);
    }

    @Override
    protected void onDestroy() {
        // Tears down in order: events, dialogs and popups first. For an instance that was fully
        // set up it then releases the program, timers, voice, sensors, settings listener,
        // receiver, camera host, help view, wake lock, service and device programmer.
        destroyed = true;

        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }

        DialogHelper.resetShowing();

        if (hackViewPopup != null) {
            hackViewPopup.dismiss();
        }

        if (popupMenu != null) {
            popupMenu.dismiss();
        }

        // An instance stopped for an orientation change built none of the resources below.
        if (suppressRefresh) {
            super.onDestroy();
            return;
        }

        if (jsParser != null) {
            if (jsParser.isBusy()) {
                stopProgram();
            }
            jsParser.onDestroy();
        }

        if (autoSaveTimer != null) {
            autoSaveTimer.purge();
            autoSaveTimer.cancel();
            autoSaveTimer = null;
        }

        if (blockPalette != null) {
            blockPalette.release();
            blockPalette = null;
        }

        if (deviceDataHelper != null) {
            deviceDataHelper.stop();
            deviceDataHelper = null;
        }

        AppSettings appSettings = AppSettings.getInstance();
        if (appSettings != null) {
            appSettings.unregisterListener(this);
        }

        if (blocklyEditor != null) {
            CustomControlPage controlPanel = blocklyEditor.getCtrlPanel();
            if (controlPanel != null) {
                controlPanel.stopUpdateTimer();
            }
        }

        // Unregistering throws when the receiver was never registered; the exception is dropped.
        if (actionReceiver != null) {
            try {
                unregisterReceiver(actionReceiver);
            } catch (Exception e) {
            }
            actionReceiver = null;
        }

        if (blocklyWebHost != null) {
            blocklyWebHost.destroy();
        }

        if (webView != null) {
            webView.stopLoading();
            ViewGroup container = (ViewGroup) findViewById(R.id.layoutHelp);
            container.removeView(webView);
            webView.removeAllViews();
            webView.destroy();
            webView = null;
        }

        if (configStore != null) {
            configStore.release();
            configStore = null;
        }


        try {
            unbindService(serviceConnection);
            Log.i("BitBlockly", "BitBlocklyActivity销毁,关闭服务...");
        } catch (Exception e) {

        }

        if (connectedDevice != null) {
            connectedDevice.removeListener(this);
            connectedDevice.unregister();
            connectedDevice = null;
        }

        AppSettings.reset();
        AppSettings.initialize(getApplicationContext()); // the app's settings, which other screens read, stand again

        YOLOv4.release();

        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(final VoiceController.StateEvent event) {
        // Runs on the main thread. The sound sensor (handler 1000) is paused while speech input uses
        // the microphone: a state of 0 resumes it if it was started, any other state pauses it.
        SensorHandler hostHandler = blockEditorHelper.getHandler(1000);
        if (event.state == 0) {
            if (hostHandler != null) {
                SensorHandler info = hostHandler;
                if (info.isActive()) {
                    info.activate();
                }
            }
        } else {
            if (hostHandler != null) {
                hostHandler.deactivate();
            }
        }
    }

    @Override
    protected void onInitBlankWorkspace() {
        // The first call, with autoSaveEnabled still true, only clears the flag. Later calls load
        // the default workspace, add the global variable "n", and make the result the project's
        // blocks and the undo base.
        if (autoSaveEnabled) {
            autoSaveEnabled = false;
        } else {
            loadWorkspace(appVersion, true);
            //增加一个全局变量
            getController().addVariable("n");
            //加载完成后,存储到undo
            try {
                String content = serializeWorkspace();
                currentProject.setBlocks(content);
                codeWriter.reset(content);
            } catch (BlocklySerializerException e) {
                e.printStackTrace();
            }
        }
        updateProjectName();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        AppUtils2.showOverflowIcons(menu);
        return super.onMenuOpened(featureId, menu);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // The file comes from the "filePath" extra; otherwise from the data uri (resolved into the
        // temp folder, with a non-project falling back to the open file); otherwise it is the open
        // file, with the panels refreshed. A missing file is reported, and no path at all closes
        // the screen after 1 s.
        super.onNewIntent(intent);
        //两秒内重复的请求忽略
        if (System.currentTimeMillis() - lastSaveTime < 2000) {
            return;
        }

        lastSaveTime = System.currentTimeMillis();
        if (blocklyEditor == null) {
            Log.i("blkrun", "onNewIntent mBlockly == null");
            return;
        }

        String output = intent.getStringExtra("filePath");
        if (output == null) {
            Uri data = intent.getData();
            if (data != null) {
                output = UriPathResolver.resolveFile(this, data, AppConfig.getTmpDir());
                if (!ProjectBrowserActivity.isProjectFile(output)) {
                    output = currentFilePath;
                }
            } else {
                output = currentFilePath;
                refreshPanels(false);
            }
        }

        if (output == null) {
            ToastUtils.show(R.string.file_does_not_exist);
            if (blocklyWebHost != null) {
                blocklyWebHost.getHandler().postDelayed(() -> {
                    exitActivity();
                }, 1000);
            }

            return;
        }

        //文件有效性检测
        if (!new File(output).exists()) {
            ToastUtils.show(R.string.file_does_not_exist);
            return;
        }

        // A file opened from outside is not a program switch.
        if (connectedDevice != null) {
            connectedDevice.setSending(false);
        }

        openProjectFile(output, intent.getBooleanExtra("shortcut", false));
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch	(item.getItemId())	{
			case	R.id.action_clear:	// 清空程序
				// Clearing is offered only when there are blocks and the editor is not read-only.
				if (getController().getWorkspace().hasBlocks() && !isBottomBarVisible()) {
					DialogHelper.showQueryDialog(this, "确定要清空程序吗？", this::onImportClick);
				}
				break;
			case R.id.action_reload:	// 重新加载
				if (new File(currentFilePath).exists())
					DialogHelper.showQueryDialog(this, "确定要重新加载当前文件吗？", this::onRefreshRequest);
				else
					DialogHelper.showToastText("没有程序可加载！");
				break;
			case	R.id.device_config:	// 设备配置
				checkBeforeConnect();
				break;
			case	android.R.id.home:
				handleBackPressed(true);
				break;
			default:
				return	super.onOptionsItemSelected(item);
		}

		return	true;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Also finds the toolbar item used as anchor. It blinks every 700 ms while connecting on a
		// board with parameters; otherwise any blink stops.
		Toolbar toolbar = findViewById(R.id.toolbar);
		anchorView = AppUtils2.findToolbarMenuItem(toolbar, R.id.device_config);
		MenuItem menuItem = menu.findItem(R.id.device_config);
		connectionRetries = getConnectionIconRes();
		if (menuItem != null) {
			menuItem.setIcon(connectionRetries);
		}

		// 正在连接时闪烁设备图标
		if (anchorView != null) {
			SparseArray<?> paramItems = BoardManager.getParamItems();
			if (connectionRetries == R.drawable.ic_connecting_white_24dp && paramItems.size() > 0) {
				ViewAnimator2.toggleFade(anchorView, -1, 700L);
			}
			else {
				Animation a = anchorView.getAnimation();
				if (a != null)
					a.cancel();
				anchorView.setAnimation(null);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onPause() {
		// The pause work waits 550 ms, so a resume within 450 ms can cancel it: pause, then resume
		// 200 ms later, removes the task and nothing else runs.
		lastLoadTime = System.currentTimeMillis();
		if (blocklyWebHost != null)
			blocklyWebHost.getHandler().postDelayed(pauseTask, 550L);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											@NonNull String[] permissions,
											@NonNull int[] grantResults) {
		// Any denied permission only gets a message. When all are granted the program is stopped
		// (reloadProgram), so it can be run again with them.
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		for (int i=0; i< grantResults.length; i++) {
			if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
				DialogHelper.showTextMessage(this, "您拒绝了一些权限，当前程序有些功能受限。");
				return;
			}
		}
		reloadProgram();
		DialogHelper.showTextMessage(this, "权限已改变，程序已停止，请重新运行程序！");
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (System.currentTimeMillis() - lastLoadTime < 450L) {
			if (blocklyWebHost != null)
				blocklyWebHost.getHandler().removeCallbacks(pauseTask);
			Log.i("blkrun", "ignore pause resume: " + getLocalClassName());
			return;
		}
		DialogHelper.refresh();
		stopVoiceRecognizer();
		if (blocklyWebHost != null) {
			blocklyWebHost.onResume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		// pageStatus 0 means the run panel is hidden, 1 shown and remote-locked, 2 shown and
		// unlocked; onStartupComplete restores it. "isRunning" also keeps a restart that is still
		// pending.
		bundle.putString("workspaceFilePath", currentFilePath);
		bundle.putString("toolboxXMLPath", toolboxPath);
		int	pageStatus = 0;		// 页面不可见
		if (blocklyEditor != null && blocklyEditor.isLayoutVisible())
			pageStatus = blocklyEditor.isRemoteLocked() ? 1 : 2;
		bundle.putInt("pageStatus", pageStatus);
		bundle.putBoolean("isRunning", programRunning || connectPrompted);
		Log.d("bitblockly", "onSaveInstanceState");
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// Only two keys matter: the shoot sound goes to the parser, fast sampling to the camera
		// host.
		if (key == null) return;
		if (key.equals(getString(R.string.pkey_comShootSound))) {
			if (jsParser != null) {
				jsParser.setShootSound(sharedPreferences.getBoolean(key, false));
			}
		} else if (key.equals(getString(R.string.pkey_deviceSensorSampleFast))) {
			if (blocklyWebHost != null)
				blocklyWebHost.setSampleFast(sharedPreferences.getBoolean(key, false));
		}
	}

	/**
	 * 弹出选择工具箱菜单
	 */
	public void onShowSelectToolboxes(final View view) {
		// The fourth entry exists only when the board has its own toolbox; the title row makes
		// each menu position one higher than its toolbox index.
		me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(this);
		popupMenu.setOrientation(1);
		ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
		menuItems.add(new PopupMenuItem(getString(R.string.select_toolbox)).setEnabled(false));
		String[] itemLabels;
		if (BoardManager.getToolboxPath() != null) {
			itemLabels = new String[]{getString(R.string.toolbox_beginner),
					getString(R.string.toolbox_bitmake),
					getString(R.string.toolbox_advance),
					getString(R.string.toolbox_custom)};
		}
		else {
			itemLabels = new String[]{getString(R.string.toolbox_beginner),
					getString(R.string.toolbox_bitmake),
					getString(R.string.toolbox_advance)};
		}
		Drawable lastTemplateIcon = AppUtils2.getDrawableSafe(this, R.drawable.ic_round_right_white_24dp);
		for (String label : itemLabels) {
			menuItems.add(new PopupMenuItem(label).setIcon(lastTemplateIcon));
		}
		popupMenu.setMenuItems(menuItems);
		popupMenu.setOnMenuClickListener((pos, item) -> onLoadedItemClicked(itemLabels, pos, item));
		popupMenu.show(view);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		// Focus work runs 100 ms later on the host's handler, or on a new Handler when there is no
		// host.
		if (hasFocus && !destroyed) {
			Log.d("focus", "bitblockly has focus");
			(blocklyWebHost == null ? new Handler() : blocklyWebHost.getHandler()).postDelayed(this::onFocusReady, 100L);
		}
	}

	@JavascriptInterface
	public void openInDialog(String url) {
		// Called by the help page, off the UI thread; double calls are dropped and the dialog
		// opens on the UI thread.
		if (AppUtils2.isDoubleClick()) return;
		runOnUiThread(() -> showWebviewDialogFor(url));
	}

	@JavascriptInterface
	public void openTaobaoGoods(String url) {
		// Hands the link to AppUtils2 on the host handler; double calls are dropped.
		if (AppUtils2.isDoubleClick()) return;
		blocklyWebHost.getHandler().post(() -> openWithSystemApp(url));
	}

	@JavascriptInterface
	public void openTaobaoShop(String url) {
		if (AppUtils2.isDoubleClick()) return;
		blocklyWebHost.getHandler().post(() -> openWithBrowser(url));
	}

	public float getScaleX() {
		return scaleX;
	}

	/**
	 * 弹出与控件关联的事件积木列表
	 */
	public void showComponentEventBlocks(View view, app.control.button.ComponentFactory.ComponentType type, int componentId) {
		// Menu of event blocks for one run panel component. The component type gives the accepted
		// block types, joined with "|" and matched as text. A key counts when it has three ":"
		// parts with the component id second, e.g. "x:3:y" for id 3. Each row shows a picture of
		// its block.
		if (jsParser == null) return;
		Set<String> eventKeys = jsParser.eventBlockIds.keySet();
		if (eventKeys.size() == 0) return;
		String blockTypes;
		switch (type) {
			case ctrlUIComponentTypeButton:
				blockTypes = "button_event";
				break;
			case ctrlUIComponentTypeJoystick:
			case ctrlUIComponentTypeSeekBar:
				blockTypes = "uicmp_event|uicmp_status_event";
				break;
			case ctrlUIComponentTypeSwitch:
				blockTypes = "switch_event";
				break;
			default:
				return;
		}
		getController().recenterWorkspace();
		BlockViewFactory blockViewFactory = getController().getWorkspaceHelper().getBlockViewFactory();
		me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(this);
		popupMenu.setOrientation(1);
		ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
		for (String key : eventKeys) {
			BlockView blockView = blockViewFactory.getViewById(jsParser.eventBlockIds.get(key));
			if (blockView == null || !blockTypes.contains(blockView.getBlock().getType())) {
				continue;
			}
			// 键由三段组成，第二段为控件编号
			String[] parts = key.split(":");
			if (parts.length != 3 || !String.valueOf(componentId).equals(parts[1].trim())) {
				continue;
			}
			menuItems.add(new PopupMenuItem(key).setViewCallback(itemView -> applyBlockDrawable(blockView, itemView)));
		}
		popupMenu.setMenuItems(menuItems);
		popupMenu.setOnMenuClickListener((pos, item) -> scrollToSelectedBlock(menuItems, pos, item));
		popupMenu.show(view);
	}

	public float getScaleY() {
		return scaleY;
	}

	/**
	 * 运行程序，正在运行时重新运行
	 */
	public void runProgram() {
		// Starts or restarts the program. A running program is stopped first and the start then
		// waits 1000 ms instead of 10; an empty workspace is refused except in control mode. Auto
		// runs show the overlay, the parser gets the device list, and the start time is stamped
		// for checkRunInterval.
		if (bluetoothConnection == null) {
			bluetoothConnection = new ConnectionHandle(this);
		}
		updateCurrentFileIndex();
		int delay = 10;
		int appMode = AppConfig.getHostApp().getAppMode();
		boolean restarted = false;
		boolean controlMode = appMode == 1;
		if (jsParser.isBusy()) {
			stopProgram();
			if (!getController().getWorkspace().hasBlocks() && !controlMode) {
				DialogHelper.showToastText("没有程序，停止运行！");
				return;
			}
			if (autoRunRequested || currentProject.isAutoRun()) {
				showHackOverlay(true);
			}
			setRunning(true, true);
			delay = 1000;
			restarted = true;
		} else {
			if (!getController().getWorkspace().hasBlocks() && !controlMode) {
				DialogHelper.showToastText("没有程序，无法运行！");
				return;
			}
			if (autoRunRequested || currentProject.isAutoRun()) {
				showHackOverlay(true);
			}
			setRunning(true, true);
		}
		jsParser.RefreshDevice(BoardManager.getDeviceList());
		lastRunClickTime = System.currentTimeMillis();
		final boolean restart = restarted;
		blocklyWebHost.getHandler().postDelayed(() -> startRun(restart), delay);
	}

	public void stopProgram() {
		stopProgramInternal(true);
	}

	public String getWorkspaceFilePath() {
		return currentFilePath;
	}

	public void stopProgramInternal(boolean z) {
		// z is passed to setRunning as the sensor panel's visibility. The loading view is hidden
		// in any case, while the "" open event and the shutdown follow only a real stop.
		if (codeCallback != null) {
			codeCallback.cancelTimeout();
		}
		if (jsParser.isBusy()) {
			postOpenEvent("");
			jsParser.cancel();
			setRunning(false, z);
			blocklyWebHost.getHandler().post(this::shutdownService);
		}
		loadingLayout.setVisibility(View.GONE);
	}

	/**
	 * 显示帮助页面
	 */
	@JavascriptInterface
	public void showBitAppHelp() {
		blocklyWebHost.getHandler().post(this::refreshHelp);
	}

	/**
	 * 编辑文章
	 */
	@JavascriptInterface
	public void showEditArticle() {
		// The article cannot be edited in control mode.
		if (AppConfig.getHostApp().getAppMode() == 1) {
			ToastUtils.show("控制模式不可编辑！");
			return;
		}
		if (AppUtils2.isDoubleClick()) return;
		blocklyWebHost.getHandler().post(this::openArticlePreview);
	}

	/**
	 * 显示分享菜单
	 */
	@JavascriptInterface
	public void showShareMenu() {
		blocklyWebHost.getHandler().post(this::attachWebView);
	}

	/**
	 *  当前是否显示帮助页面
	 */
	public boolean isAppHelpPage() {
		String url = webView.getUrl();
		return (url != null && url.contains("BitAppHelpN.aspx"));
	}

	/**
	 * 切换屏幕常亮
	 */
	public void toggleKeepScreenOn() {
		rootLayout.setKeepScreenOn(!rootLayout.getKeepScreenOn());
	}

	/**
	 * 隐藏修改项目界面
	 */
	public void hideModifyViews() {
		TextView w = findViewById(R.id.textViewModifyWidth);
		TextView h = findViewById(R.id.textViewModifyHeight);
		TextView u = findViewById(R.id.textViewModifyX);
		TextView v = findViewById(R.id.textViewModifyY);
		TextView title = findViewById(R.id.textViewModifyName);
		// INVISIBLE keeps the fields' space in the layout.
		title.setVisibility(View.INVISIBLE);
		w.setVisibility(View.INVISIBLE);
		h.setVisibility(View.INVISIBLE);
		u.setVisibility(View.INVISIBLE);
		v.setVisibility(View.INVISIBLE);
	}

	/**
	 * 弹出模板项目窗口
	 */
	public void openTemplateBrowser() {
		// The running program is stopped first. The browser picks a .bitmaker file of the
		// project's version and returns under 102.
		stopProgram();
		Intent intent = new Intent(getString(R.string.filebrowser_show_action));
		intent.putExtra("rootPath", AppConfig.bitmakeDir);
		intent.putExtra("isSelectFile", true);
		intent.putExtra("confirmMessage",
				"请注意：加载模板会清除当前的用户程序，且无法撤销！！！" + "\n\n确定要加载该模板吗？");
		intent.putExtra("deviceLevel", currentProject.getVersion());
		intent.putExtra("fileExt", ".bitmaker");
		intent.putExtra("titlePrefix", "选择项目模板");
		startActivityForResult(intent, 102);
	}

	/**
	 * 清除帮助页面
	 */
	public void clearHelpPage() {
		if (webView == null) return;

		// Blanks the page and its history, so the next showHelp starts clean.
		findViewById(R.id.layoutHelp).setVisibility(View.GONE);
		webView.loadUrl("");
		webView.clearHistory();
	}

	/**
	 * 菜单：连接状态图标变化时刷新菜单
	 */
	public void refreshOptionsMenuIfChanged() {
		int newRetries = getConnectionIconRes();
		if (connectionRetries != newRetries) {
			invalidateOptionsMenu(); // -> onPrepareOptionsMenu()
		}
	}

	/**
	 *  加载程序
	 */
	public void loadProject() {
		// Reads the open file. A project file gets a new document named from the file and is
		// parsed. ok syncs sensors, refreshes panels and sets the scales from the canvas the
		// project was made on (1080 to 720 gives 0.667). fail and tooOld set isLoading and show
		// dialogs that close the screen or open the update page. Other files load as bare XML.
		String workspacePath = null, jsonStr = null;
		if (ProjectBrowserActivity.isProjectFile(currentFilePath)) {
			jsonStr = FileUtils.readTextFile(new File(currentFilePath));
			currentProject = new ArticleDocument(BoardManager.getDeviceLevel());
			currentProject.reset(new File(currentFilePath).getName().split("\\.", 2)[0]);
			// An unreadable file leaves workspacePath null, so loadWorkspace falls back to the
			// default workspace.
			if (jsonStr != null) {
				switch (currentProject.parse(jsonStr)) {
					case ok:
						currentProject.syncSensors();
						workspacePath = currentProject.getBlocks();
						// 刷新面板
						getBlocklyUiController().refreshPanels(true);
						Size newSize = blocklyEditor.getCtrlPanel().getCanvasSize();
						Size oldSize = currentProject.getCanvasSize();
						if (newSize.equals(oldSize)) {
							// 画布不变
							scaleX = scaleY = 1.0f;
						}
						else if (oldSize.getHeight() > 0 && oldSize.getWidth() > 0) {
							// 根据创建时的比例反向缩放
							scaleX = (float) newSize.getWidth() / (float) oldSize.getWidth();
							scaleY = (float) newSize.getHeight() / (float) oldSize.getHeight();
						}
						else {
							resetScale();
						}
						break;
					case fail:
						isLoading = true;
						DialogHelper.showMessageWithDismiss(this, R.string.load_file_error, R.string.message,
								this::onDialogDismissed);
						return;
					case tooOld:
						isLoading = true;
						DialogHelper.showTwoButtonDialog(this, getString(R.string.project_new_app_old), getString(R.string.query),
								"下载最新版",
								this::openUpdatePage2, getString(R.string.close),
								this::onExitClick);
						return;
					default:
				}
			}
			// 加载程序
			if (!loadWorkspace(workspacePath, true)) {
				// 加载程序失败
				DialogHelper.showTwoButtonDialog(this,
						Html.fromHtml("加载程序失败！<br><br><font color=yellow>请重新打开该程序 或 尝试升级安装最新版APP解决！</font>"),
						getString(R.string.query), "下载最新版",
						this::openUpdatePage2, getString(R.string.close), this::onExitClick);
				return;
			}
			// 显示设备内代码入口
			final String program = currentProject.getProgram();
			final TextView v = findViewById(R.id.textViewDeviceCodeInside);
			if (v != null) {
				// Device code that contains "let" counts as present, and the entry opens the
				// device code editor.
				if (program != null && program.contains("let")) {
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new View.OnClickListener() {
						private long lastClick = 0;
						@Override
						public void onClick(View view) {
							// Taps within 2 s of the last one are ignored.
							if (System.currentTimeMillis() - lastClick < 2000) return;
							lastClick = System.currentTimeMillis();
							DialogHelper.showYesNoDialog(
									BitBlocklyActivity.this,
									view,
									R.string.program_stop_query,
									isProgramRunning(),
									new DialogHelper.ChoiceListener() {
										@Override
										public void onConfirm() {
											stopProgram();
											BoardManager.openBitBasicEditor(BitBlocklyActivity.this,
													getWorkspaceFilePath(), 1);
										}
										@Override
										public void onCancel() {
											reloadCurrentProgram();
											BoardManager.openBitBasicEditor(BitBlocklyActivity.this,
													getWorkspaceFilePath(), 1);
										}
									});
						}
					});
				} else {
					v.setVisibility(View.GONE);
				}
			}
			// 保存当前工作区JSON
			try {
				// The loaded blocks become the saved blocks, so an unchanged project compares
				// equal in saveWorkspaceToFile and is not written again.
				workspacePath = serializeWorkspace();
				currentProject.setBlocks(workspacePath);
				codeWriter.reset(workspacePath);
			} catch (BlocklySerializerException e) {
				e.printStackTrace();
			}
			currentProject.setModified(false);
		}
		else {	// 非项目文件
			loadWorkspace(FileUtils.readTextFile(currentFilePath), true);
			try {
				codeWriter.reset(serializeWorkspace());
			} catch (BlocklySerializerException e) {
				e.printStackTrace();
			}
		}
		updateProjectName();
	}

	/**
	 * 更新语音图标
	 */
	public void updateAudioIndicator(boolean isChecked) {
		// Checked hides the icon; otherwise it shows when the recordings folder holds any .m4a
		// file and hides when the folder is missing.
		if (isChecked) {
			audioIndicator.setVisibility(View.INVISIBLE);
			return;
		}
		FilenameFilter filter = (dir, name) -> name.endsWith(".m4a");
		String[] paths = new File(getServerAddress()).list(filter);
		audioIndicator.setVisibility((paths != null && paths.length > 0) ? View.VISIBLE : View.INVISIBLE);
	}

	/**
	 * 显示项目名称
	 */
	public void updateProjectName() {
		TextView projectName = findViewById(R.id.textViewProjectName);
		if (currentProject != null)
			projectName.setText(currentProject.getName());
	}

    private boolean deviceInfoChanged;

    @Override
    public void deselectForAsr() {
    }

    /**
     * Relayed to the app as BitBlocklyMessageEvent(0).
     */
    public static class RefreshEvent {
    }

    protected void setupViews(Bundle savedInstanceState) {
        // Wires views, editor callbacks, the receiver, the service and the timer, then posts
        // onStartupComplete. The EventBus registration happens only once, even when this runs
        // again.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        initHelpWebView();

        bottomBar = findViewById(R.id.layoutReadOnly);
        addButton = findViewById(R.id.imageViewSave);
        addButton.setOnClickListener(new View.OnClickListener() {
            long lastClickMs = 0;

            @Override
            public void onClick(View v) {

                // Saving is refused while programRunning is true.
                if (programRunning) {
                    DialogHelper.showPopupMenuWithIcon(BitBlocklyActivity.this, v, "停止程序后才能保存", null, false, 2000, null);
                    return;
                }
                // Saves at most once every 2 s; a BitMaker board also gets the device program, and
                // the editor returns to read-only mode.
                if (System.currentTimeMillis() - lastClickMs < 2000) {
                    DialogHelper.showPopupMenuWithIcon(BitBlocklyActivity.this, v, "点击间隔要大于2秒", null, false, 1500, null);
                    return;
                }
                lastClickMs = System.currentTimeMillis();

                reloadCurrentProgram();

                if (BoardManager.getBoardType() == BoardManager.BoardType.eBitMaker) {
                    saveToDevice();
                }
                setReadOnlyMode(true);
            }
        });
        TextView view = findViewById(R.id.textViewTabProgram);

        view.setOnLongClickListener(v -> showProjectPopup(v));
        imageViewStop = findViewById(R.id.imageViewTaskInfo);
        imageViewStop.setOnClickListener(v ->
                reloadPage(v)
        );
        audioIndicator = findViewById(R.id.imageViewMessageAlert);
        audioIndicator.setOnClickListener(v -> {
            openFileBrowser(v);
        });
        deviceStatusIcon = findViewById(R.id.imageViewGpsStatus);
        deviceStatusIcon.setOnClickListener(v -> {
            showGpsSignal(v);
        });
        imageViewRun = findViewById(R.id.imageViewStartNext);
        imageViewRun.setOnLongClickListener(v -> showProjectMenu(v));
        imageViewRun.setOnClickListener(v -> onRunThrottled(v));

        operationButton = findViewById(R.id.imageViewStart);
        operationButton.setOnClickListener(v -> {
            onUploadClicked(v);
        });
        operationButton.setOnLongClickListener(v -> confirmRestartOrRefresh(v));

        messageText = findViewById(R.id.textViewTipMessage);
        messageText.setOnClickListener(v -> copyLogOnEllipsis(v));

        ImageButton undoBtn = findViewById(R.id.buttonUndo);
        ImageButton redoBtn = findViewById(R.id.buttonRedo);

        redoBtn.setOnClickListener(v -> onRedoClicked(v));
        undoBtn.setOnClickListener(v -> onUndoClicked(v));


        if (!VirtualWorkspaceView.canZoom(this)) {
            findViewById(R.id.blockly_zoom_buttons).setVisibility(View.GONE);
        }

        helpPanel = findViewById(R.id.fabVoice);
        helpPanel.setOnClickListener(v -> onRefreshClicked(v));

        // The voice popup covers the whole root layout.
        rootLayout.addView(blockPalette.createPopupView(), new CoordinatorLayout.LayoutParams(
                CoordinatorLayout.LayoutParams.MATCH_PARENT, CoordinatorLayout.LayoutParams.MATCH_PARENT));


        appVersion = ComponentView.getDefaultWorkspace(this);
        isFirstLoad = savedInstanceState != null;
        localService = null;
        configStore = new WakeLockHolder(this, "BitBlocklyActivity");
        deviceDataHelper = new OrientationDetector(this);
        deviceDataHelper.start();
        blockEditorHelper = new SensorRegistry(this);
        // Every workspace event group marks the blocks dirty and stops the running program; groups
        // that hold an event of type id 2 or 8 also queue an undo snapshot.
        getController().addCallback(new BlocklyController.EventsCallback() {
            // 工作区发生变化事件
            @Override
            public void onEventGroup(List<BlocklyEvent> events) {
                isWorkspaceDirty = true;
                boolean updateMenus = false;
                for (BlocklyEvent event : events) {
                    if (event.getTypeId() == 2 ||
                            event.getTypeId() == 8) {
                        updateMenus = true;
                        break;
                    }
                }
                stopProgram(); //程序一旦发生变化，立即终止运行
                if (updateMenus)
                    scheduleRefreshBlocks();
            }

            @Override
            public int getTypesBitmask() {
                return 31;
            }
        });

        WeakReference<BitBlocklyActivity> activityRef = new WeakReference<>(this);
        // The sound listener keeps the activity weakly. Trashing with animation explodes the trash
        // icon and plays a sound; otherwise a toast says trashing failed.
        getController().setOnBlockSoundEffectListener(new BlocklyController.OnBlockSoundEffectListener() {
            @Override
            public void onBlockConnected() {
                AppConfig.getHostApp().playClickSound();
            }

            @Override
            public void onBlockTrashed(boolean showAnimation) {
                BitBlocklyActivity activity = activityRef.get();
                if (activity == null) return;
                if (showAnimation) {
                    View view = BitBlocklyActivity.this.findViewById(R.id.imageViewTrashExplode);
                    view.post(() -> explodeView(activity, view));
                } else {
                    DialogHelper.showToastTextWithDuration("回收失败", 3);
                }
            }

            private static void explodeView(BitBlocklyActivity activity, View view) {
                ExplosionField.attach2Window(activity).explode(view);
                AppConfig.getHostApp().playTrashSound();
            }
        });

        IntentFilter filter = new IntentFilter();// 创建IntentFilter对象
        // The input-method action leads to the field value dialogs of the receiver.
        filter.addAction("BIT_BLOCK_SHOW_INPUT_METHOD");
        filter.addAction("TRASHCAN_ACTION_STATE_CHANGED");
        filter.addAction("TOGGLE_COMPONENT_MODIFIER");
        filter.addAction("BITSENSOR_CONN_STATE");//跟硬件连接状态有关
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        // The actions are the app's own broadcasts (and the system's battery one).
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(actionReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(actionReceiver, filter); // 注册Broadcast Receiver

        // The name shown until updateProjectName sets the project's own.
        switch (BoardManager.getBoardType()) {
            case ePianoMini:
                setProgramName("彩虹音乐家");
                break;
            case eBalanceCar:
                setProgramName("平衡车");
                break;
            case ePiano:
                setProgramName("火星乐队");
                break;
            case eBitMaker:
                setProgramName("BIT AI");
                break;
            default:

        }

        autoSaveTimer = new Timer();
        // Starts after 200 ms and repeats every 1000 ms on the timer thread. The work is posted to
        // the handler, and destroyed is tested again when it runs.
        autoSaveTimer.schedule(new TimerTask() {
            public void run() {
                if (destroyed) return;
                blocklyWebHost.getHandler().post(() -> {
                    if (destroyed) return;
                    refreshOptionsMenuIfChanged();
                    if (hasScheduledTasks) {
                        hasScheduledTasks = false;
                        updateScheduleIndicator(false);
                    }
                });
            }
        }, 200, 1000);

        // BIND_AUTO_CREATE starts the service when needed; LocalServiceConnection fills
        // localService once it is bound.
        Intent intent = new Intent(this, BitMakeService.class);
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        lastSaveTime = System.currentTimeMillis();

        // onStartupComplete runs 300 ms later, after these views are set up.
        blocklyWebHost.getHandler().postDelayed(()->onStartupComplete(savedInstanceState), 300);

    }

    public void updateScheduleIndicator(boolean running) {
        // While running, the task icon hides; after a stop it shows when tasks remain.
        if (running) {
            imageViewStop.setVisibility(View.INVISIBLE);
        } else {
            ConcurrentHashMap<Long, VoiceController.MatchResult> tasks = jsParser.getScheduleTasks();
            imageViewStop.setVisibility(tasks.size() > 0 ? View.VISIBLE : View.INVISIBLE);
        }
    }

    public void hidePanel() {
        loadingLayout.setVisibility(View.GONE);
        if (forceRefresh) {
            forceRefresh = false;
            blocklyWebHost.getHandler().postDelayed(() -> showRefreshedToast(), 500);
        }
    }


    @Override
    public boolean isAsrEnabled() {
        return false;
    }

    @Override
    protected int getActionBarMenuResId() {
        return R.menu.bitblockly_online;
    }

    @Override
    public void doCommand(int nCommand) {
        doCommand(new VoiceController.MatchResult(nCommand));
    }

    @Override
    public void onAsrShow() {
    }

    @Override
    public void onAsrHide() {
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ItemController.GpsStatusEvent event) {
        // The alpha tells showGpsSignal the signal level: 0.8 for level 1, 0.95 for level 2, 0.4
        // for none or when disabled.
        switch (event.state) {
            case update:
                switch (event.level) {
                    case 1:
                        deviceStatusIcon.setAlpha(0.8f);
                        deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_not_fixed_24);
                        break;
                    case 2:
                        deviceStatusIcon.setAlpha(0.95f);
                        deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_fixed_24);
                        break;
                    default:
                        deviceStatusIcon.setAlpha(0.4f);
                        deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_off_24);
                        break;
                }
                break;
            case disabled:
                deviceStatusIcon.setVisibility(View.INVISIBLE);
                deviceStatusIcon.setAlpha(0.4f);
                deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_off_24);
                break;
            case enabled:
                deviceStatusIcon.setVisibility(View.VISIBLE);
                deviceStatusIcon.setAlpha(0.4f);
                deviceStatusIcon.setImageResource(R.drawable.ic_baseline_gps_off_24);
                break;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ArticlePreviewActivity.ArticleDraft event) {
        // Article edits from ArticlePreviewActivity go into the project and are saved at once.
        if (currentProject == null) return;
        currentProject.setKeywords(event.keywords);
        currentProject.setName(event.title);
        currentProject.setGroup(event.author);
        currentProject.setArticleText(event.content);

        reloadCurrentProgram();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(DraggableView.PositionMessage event) {
        // Writes a moved or resized run panel component back into its block. The *_n blocks take
        // it through shadow NUM values on LEFT and TOP, and the older create blocks through their
        // own fields; image, QR, camera, shape and dot-screen contents take WIDTH and HEIGHT.
        // Other blocks change nothing, and any write marks the workspace dirty so the next run
        // regenerates the code.
        if (isBottomBarVisible()) {
            //只读模式
            ToastUtils.show("只读模式，界面修改无效");
            return;
        }

        BlocklyController ctrl = getController();
        BlockView cmpView = ctrl.getWorkspaceHelper().getBlockViewFactory().getViewById(event.getBlockId());

        if (cmpView == null) {
            return;
        }

        Block container = cmpView.getBlock();
        String layoutButtonType = container.getType();
        boolean dirty = false;

        if (layoutButtonType.equals("uicmp_create_n") || layoutButtonType.equals("uibtn_create_n")) { //控件
            Input inputRows = container.getInputByName("LEFT");
            if (event.hasX() && inputRows != null) {
                Block shadow = inputRows.getConnectedBlock();
                if (shadow != null && shadow.isShadow()) {
                    Field field = shadow.getFieldByName("NUM");
                    FieldNumber field2 = (FieldNumber) field;
                    if (field2 != null) {
                        double a = event.getX();
                        field2.setValue(a);
                        dirty = true;
                    }
                }
            }

            inputRows = container.getInputByName("TOP");
            if (event.hasY() && inputRows != null) {
                Block shadow = inputRows.getConnectedBlock();
                if (shadow != null && shadow.isShadow()) {
                    Field field = shadow.getFieldByName("NUM");
                    FieldNumber field2 = (FieldNumber) field;
                    if (field2 != null) {
                        double a = event.getY();
                        field2.setValue(a);
                        dirty = true;
                    }
                }
            }

            if (event.hasWidth() || event.hasHeight()) {
                inputRows = container.getInputByName("TEXT");
                String shape = "";
                Block shadow = inputRows.getConnectedBlock();
                if (shadow != null) {
                    shape = shadow.getType();
                }

                if (shape.equals("uicmp_imgfile") || shape.equals("uicmp_qrcode") ||
                        shape.equals("uicmp_camera") || shape.equals("uicmp_shape_n") ||
                        shape.equals("uicmp_shape") || shape.equals("uicmp_dotscr")) {
                    if (event.hasWidth()) {
                        Field field = shadow.getFieldByName("WIDTH");
                        FieldNumber field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getWidth();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                    if (event.hasHeight()) {
                        Field field = shadow.getFieldByName("HEIGHT");
                        FieldNumber field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getHeight();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                }
            }

        } else if (layoutButtonType.equals("uicmp_create") || layoutButtonType.equals("uibtn_create")) { //控件
            Field field = container.getFieldByName("LEFT");
            FieldNumber field2 = (FieldNumber) field;
            if (event.hasX() && field2 != null) {
                double a = event.getX();
                field2.setValue(a);
                dirty = true;
            }

            field = container.getFieldByName("TOP");
            field2 = (FieldNumber) field;
            if (event.hasY() && field2 != null) {
                double a = event.getY();
                field2.setValue(a);
                dirty = true;
            }

            if (event.hasWidth() || event.hasHeight()) {
                Block input2 = container.getInputByName("TEXT").getConnectedBlock();
                String shape = "";
                if (input2 != null) {
                    shape = input2.getType();
                }

                if (shape.equals("uicmp_imgfile") || shape.equals("uicmp_qrcode") ||
                        shape.equals("uicmp_camera") || shape.equals("uicmp_shape_n") ||
                        shape.equals("uicmp_shape") || shape.equals("uicmp_dotscr")) {
                    if (event.hasWidth()) {
                        field = input2.getFieldByName("WIDTH");
                        field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getWidth();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                    if (event.hasHeight()) {
                        field = input2.getFieldByName("HEIGHT");
                        field2 = (FieldNumber) field;
                        if (field2 != null) {
                            double a = event.getHeight();
                            field2.setValue(a);
                            dirty = true;
                        }
                    }
                }
            }
        }

        if (dirty) {
            isWorkspaceDirty = true;
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(FieldView.AlertReadonlyMessageEvent event) {
        AppConfig.getHostApp().playCloseSound(0.3f);
        ViewAnimator2.shake(bottomBar, 5);
        AudioHelper.vibrate(this, 100L);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(RefreshEvent event) {
        EventBus.getDefault().post(new BitSensorApplication.BitBlocklyMessageEvent(0));
    }

    /**
     * 程序加载进度变化
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(BlocklyController.UpdateWaitMessageEvent event) {
        progressText.setText(event.message == null ? getString(R.string.please_wait) : event.message);
    }


    /**
     * Fills the activity from the service on connect and holds it weakly, so the binding does not
     * keep a destroyed activity alive.
     */
    private static class LocalServiceConnection implements ServiceConnection {
        private WeakReference<BitBlocklyActivity> activityRef;

        LocalServiceConnection(BitBlocklyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onServiceConnected(ComponentName componentName, IBinder iBinder) {
            // Order: the service goes to the host and the parser, the camera frame processor is
            // attached 500 ms later, and a device is picked 500 ms after that; the device
            // programmer is made at once.
            BitBlocklyActivity activity = activityRef.get();
            if (activity == null) return;

            CameraController handlerProvider = activity.blocklyWebHost;

            activity.localService = ((LocalService.LocalBinder) iBinder).getService();

            activity.blocklyWebHost.setService(activity.localService);

            JSParser parser = activity.getJsParser();
            if (parser != null) {
                parser.onServiceConnected(activity.localService);
                handlerProvider.setListener(parser.getEventListener());
            }

            handlerProvider.getHandler().postDelayed(() -> attachCamera(handlerProvider, activity), 500);

            activity.connectedDevice = new DeviceProgrammer(activity.localService, activity);
            activity.connectedDevice.addListener(activity);
        }

        @Override
        public void onServiceDisconnected(ComponentName componentName) {
            BitBlocklyActivity activity = activityRef.get();
            if (activity == null) return;
            activity.localService = null;
        }

        private static void attachCamera(CameraController handlerProvider, BitBlocklyActivity activity) {
            if (handlerProvider == null || activity.destroyed) return;
            activity.invalidateOptionsMenu();

            FrameProcessor cameraFrameProcessor = activity.getService2().getCameraFrameProcessor();

            CameraView cameraView = handlerProvider.getCameraView();
            if (cameraView != null) cameraView.addFrameProcessor(cameraFrameProcessor);

            // 异步调度
            handlerProvider.getHandler().postDelayed(() -> onServiceReady(activity, handlerProvider), 500);
        }

        private static void onServiceReady(BitBlocklyActivity activity, CameraController handlerProvider) {
            // The monitor is released only when no device is connected.
            if (!activity.isDeviceConnected()) {
                activity.localService.getMonitor().clearDevices();
            }
            if (handlerProvider == null) return;
            handlerProvider.getHandler().post(() -> syncDevice(activity));
        }

        private static void syncDevice(BitBlocklyActivity activity) {
            BoardManager.pickDevice(activity.anchorView, activity.localService, (code, level, uid) -> applyServiceConfig(activity, code, level, uid));
        }

        /**
         * Only real values change BoardManager: a level above 0, an id other than 0xFFFFFFFF, a
         * code of 0 or more. The run panel is bound to the resulting code in every case.
         */
        private static void applyServiceConfig(BitBlocklyActivity activity, int code, int level, long uid) {
            activity.deviceInfoChanged = false;
            if (level > 0) {
                BoardManager.setDeviceLevel(level);
                activity.deviceInfoChanged = true;
            }
            if (uid != 0xFFFFFFFFL) {
                BoardManager.setDeviceUid(uid);
                activity.deviceInfoChanged = true;
            }
            if (code >= 0) {
                BoardManager.setDeviceCode(code);
                activity.deviceInfoChanged = true;
            }

            activity.getBlocklyUiController().bindDevice(BoardManager.getDeviceCode());

        }
    }

    /**
     * A code generation run that does not finish within 20 seconds shows a dialog to restart the
     * project or close the screen, unless isProgramRunning is already true by then.
     */
    private static class CodeGenCallback implements CodeGenerationRequest.CodeGeneratorCallback {
        private WeakReference<BitBlocklyActivity> activityRef;
        CodeGenCallback(BitBlocklyActivity activity) {
            activityRef = new WeakReference<>(activity);
        }

        @Override
        public void onCodeGenerationBegin() {
            // Marks the parser as preparing and replaces any earlier timeout with a new 20 s
            // timeout.
            BitBlocklyActivity  activity = activityRef.get();
            if (activity == null) return;
            JSParser parser = activity.getJsParser();
            if (parser != null) {
                parser.setPreparing(true);
            }

            cancelTimeout();
            timeoutTimer = new Timer();
            timeoutTimer.schedule(new TimerTask() {
                public void run() {
                    // Runs on the timer thread, so the dialog is posted to the handler.
                    timeoutTimer = null;
                    BitBlocklyActivity activity = activityRef.get();
                    if (activity == null || activity.isProgramRunning()) return;

                    activity.getHandlerProvider().getHandler().post(() -> showTimeoutDialog(activity));
                }

                private void showTimeoutDialog(BitBlocklyActivity activity) {
                    DialogHelper.showTwoButtonDialog(activity,
                            "启动超时，请选择 重启程序 或 关闭界面再手动重新打开！", "运行失败",
                            "重启程序", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // Restarting reopens the current file, which runs it again.
                                    activity.openProjectAt(activity.currentFileIndex);
                                }
                            },
                            "关闭界面", new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    activity.exitActivity();
                                }
                            });
                }
            }, 20000);
        }

        private Timer timeoutTimer = null;

        @Override
        public void onFinishCodeGeneration(String code) {
            // Saves the project with the fresh code as its OnlineJs, then runs that code.
            cancelTimeout();
            BitBlocklyActivity  activity = activityRef.get();
            if (activity == null) return;
            activity.saveWorkspaceToFile(activity.currentFilePath, false, code);

            activity.sendProgramCode(code);
        }

        public void cancelTimeout() {
            // Cancels and drops the pending timeout; an exception from the timer is ignored.
            if (timeoutTimer != null) {
                try {
                    timeoutTimer.cancel();
                    timeoutTimer.purge();
                } catch (Exception e) {
                }
                timeoutTimer = null;
            }
        }
    }

    private void openArticlePreview() {
        // The editor's result comes back under request code 101.
        Intent intent = new Intent(this, ArticlePreviewActivity.class);
        intent.putExtra("articleTitle", currentProject.getName());
        intent.putExtra("author", currentProject.getGroup());
        intent.putExtra("content", currentProject.getArticleText());
        intent.putExtra("keywords", currentProject.getKeywords());
        startActivityForResult(intent, 101);
    }

    private boolean showProjectMenu(View view) {
        me.kareluo.ui.PopupMenuView menuView = new me.kareluo.ui.PopupMenuView(view.getContext());
        menuView.setOrientation(1);
        ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
        // The first entry is a disabled title, so a menu position is one ahead of the file index.
        menuItems.add(new PopupMenuItem(getString(R.string.choose_program)).setEnabled(false));
        for (int index = 0; index < projectFiles.size(); index++) {
            File f = projectFiles.get(index);
            PopupMenuItem item = new PopupMenuItem(FileUtils.getBaseName(f.getName()));
            // 标出当前项目
            if (f.getAbsolutePath().equals(currentFilePath)) {
                item.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_round_selected_white_24dp));
            } else {
                item.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_round_right_gray_24dp));
            }
            menuItems.add(item);
        }
        menuView.setMenuItems(menuItems);
        menuView.setOnMenuClickListener((position, option) -> {
            // Picking the open file does nothing.
            if (position > 0 && !projectFiles.get(position - 1).getAbsolutePath().equals(currentFilePath)) {
                openProjectAt(position - 1);
            }
            return true;
        });
        menuView.show(view);
        return true;
    }

    // Shares the page shown in the help view.
    private void attachWebView() {
        if (webView != null && webView.getUrl() != null) {
            WebViewDialog.shareWebPage(this, webView.getUrl(), webView.getTitle());
        }
    }

    private void setProgramName(String programName) {
        TextView nameView = findViewById(R.id.textViewProjectName);
        if (nameView != null) {
            nameView.setText(programName);
        }
    }

    // Opens the open project's folder in the file browser.
    private void openFileBrowser(View view) {
        Intent intent = new Intent(getString(R.string.filebrowser_show_action));
        intent.putExtra("rootPath", new File(currentFilePath).getParent());
        startActivity(intent);
    }

    private void onDialogDismissed(DialogInterface dialog) {
        exitActivity();
    }

    public void startProgram() {
        if (destroyed) {
            Log.d("bitblock", "destroyed = true");
            return;
        }
        showStatusText(getString(R.string.starting));
        runProgram();
    }

    private void resetState() {
        // Start values for a new instance; buttonsLocked is read from the preferences.
        isFirstLoad = true;
        destroyed = false;
        jsParser = null;
        parseOutput = new ArrayList<String>();
        currentFilePath = "";
        // The undo history keeps the last 10 workspaces.
        codeWriter = new NavHistory(10);
        projectFiles = new ArrayList<File>();
        currentFileIndex = 0;
        isWorkspaceDirty = false;
        autoSaveTimer = null;
        buttonsLocked = AppConfig.getSensorPrefs().getBoolean("lockButtonsWhileRunning", false);
    }

    /** Directory of the open project's images. */
    public static String getDeviceModel() {
        return deviceModel;
    }

    /** Directory of the open project's images (same as getDeviceModel). */
    public static String getImagePath() {
        return deviceModel;
    }

    /** Directory of the open project's audio files. */
    public static String getWorkspaceTitle() {
        return audioDirPath;
    }

    /** Directory of the open project's voice recordings. */
    public static String getServerAddress() {
        return recordDirPath;
    }

    // Runs once a pause has lasted longer than the resume window (see onPause/onResume).
    private void doPauseTask() {
        if (blocklyWebHost != null) {
            blocklyWebHost.onPause();
        }
    }

    private me.kareluo.ui.PopupMenuView popupMenuOrNull() {
        return popupMenu;
    }

    // Scales a positive number field by the horizontal (useScaleX) or vertical canvas scale and
    // rounds it, e.g. 10 at scale 1.5 becomes 15; zero and negative values stay.
    private void scaleNumberField(FieldNumber field, boolean useScaleX) {
        if (field != null) {
            double value = field.getValue();
            if (value > 0) {
                field.setValue(Math.round(value * (useScaleX ? scaleX : scaleY)));
            }
        }
    }

    // Same with the mean of both scales, for sizes that are not tied to one axis.
    private void scaleNumberFieldAverage(FieldNumber field) {
        if (field != null) {
            double value = field.getValue();
            if (value > 0) {
                field.setValue(Math.round(value * (scaleX + scaleY) / 2.0));
            }
        }
    }

    private void enableRunButton() {
        // Enables the run button with a green tint, and the toolbar item.
        operationButton.setEnabled(true);
        operationButton.setImageTintList(ColorStateList.valueOf(AppUtils2.getColorSafe(this, R.color.color_green)));
        if (anchorView != null) anchorView.setEnabled(true);
    }

    private void enableUndoRedoButtons() {
        // Enables the run button with a red tint, the next-program button and the toolbar item.
        operationButton.setEnabled(true);
        operationButton.setImageTintList(ColorStateList.valueOf(AppUtils2.getColorSafe(this, R.color.color_red)));
        imageViewRun.setEnabled(true);
        if (anchorView != null) anchorView.setEnabled(true);
    }

    // Ends the hack overlay shown by showHackOverlay(true).
    private void dismissPopup() {
        if (hackViewPopup != null && hackViewPopup.isShowing()) {
            hackViewPopup.dismiss();
        }
        loadingLayout.setVisibility(View.GONE);
    }

    private void dismissMenu() {
        if (popupMenu != null) {
            popupMenu.dismiss();
        }
        if (hackViewPopup != null && hackViewPopup.isShowing()) {
            hackViewPopup.dismiss();
        }
    }

    // Position 0 configures the connection by hand; the other entry picks one of the devices found.
    private boolean onConnectionMenuSelected(int position, PopupMenuItem item) {
        if (position == 0) {
            Intent intent = new Intent(this, ConnectionActivity.class);
            intent.putExtra("autoClose", true);
            startActivityForResult(intent, 22);
        } else {
            startDeviceScan();
        }
        return true;
    }

    public boolean isConnected() {
        DeviceConnector connector = (localService == null) ? null : localService.getConnection();
        return connector != null && connector.isConnected();
    }

    private void onTemplateOrientationConfirm(File template, File out, ArticleDocument loader, View view) {
        loadTemplateAsync(template, out.getParent(), loader);
    }

    private void refreshPanels(boolean updateSensorNames) {
        if (blocklyEditor != null) {
            blocklyEditor.refreshPanels(updateSensorNames);
        }
    }

    // Tip messages from the running program.
    private void setStatusText(String msg) {
        if (messageText != null) {
            messageText.setText(msg);
        }
    }

    // Status line of the loading view.
    private void showStatusText(String msg) {
        if (progressText != null) {
            progressText.setText(msg);
        }
    }

    // In read-only mode no block can be added, moved or deleted and no field edited; the hint
    // view takes the user back out of it.
    // The read-only bar (bottomBar) stands for the mode: isBottomBarVisible() is read as "read
    // only" by the editor and its run panel. Control mode cannot leave it.
    private void setReadOnlyMode(boolean readOnly) {
        // Field.readOnly is static, so this switches read-only mode for every field.
        Field.readOnly = readOnly;
        getController().setBlockMovable(!readOnly);
        View hintView = findViewById(R.id.textViewToolboxReadOnly);
        if (readOnly) {
            View.OnClickListener leave = v -> {
                if (AppConfig.getHostApp().getAppMode() == 1) {
                    ToastUtils.show("控制模式不可取消只读");
                } else {
                    exitReadOnlyMode();
                }
            };
            bottomBar.setVisibility(View.VISIBLE);
            bottomBar.setOnClickListener(leave);
            if (hintView != null) {
                hintView.setVisibility(View.VISIBLE);
                hintView.setOnClickListener(leave);
            }
            ViewAnimator2.toggleFade(bottomBar, 5, 300L);
        } else {
            Animation a = bottomBar.getAnimation();
            if (a != null) a.cancel();
            bottomBar.setAnimation(null);
            bottomBar.setVisibility(View.GONE);
            if (hintView != null) {
                hintView.setVisibility(View.GONE);
            }
        }
        if (blocklyEditor != null) {
            if (readOnly) {
                blocklyEditor.getCtrlPanel().showReadOnlyLayout();
            } else {
                blocklyEditor.getCtrlPanel().hideReadOnlyLayout();
            }
        }
    }

    // Opens the choice of connection once the running program has been stopped.
    private void connectDevice() {
        showConnectionMenu();
    }

    // Reloads the open file from disk, dropping the unsaved changes in the editor.
    private void reloadWorkspace() {
        loadProject();
        setReadOnlyMode(true);
    }

    /**
     * Records the workspace after a change, so that undo and redo can go back to it. A change
     * that asked for a run (runProgram(boolean): a field value set through its dialog, sizes
     * adapted to the screen) then runs the program with the new blocks.
     */
    private void saveWorkspaceSnapshot() {
        if (destroyed) {
            return;
        }
        try {
            codeWriter.push(serializeWorkspace());
        } catch (BlocklySerializerException e) {
            e.printStackTrace();
        }
        if (autoRunRequested && !isProgramRunning() && getController().getWorkspace().hasBlocks()) {
            runProgram();
        }
    }

    /**
     * Writes the device program of the project into the device, where it stays after a restart.
     * The device answers through onResult with request code 242.
     */
    private void saveToDevice() {
        // Writing needs a connected device, no write in progress, and device code that is not
        // empty once comments are stripped.
        if (connectedDevice == null || !isConnected()) {
            DialogHelper.showToastText(getString(R.string.click_to_connect_device));
            return;
        }
        if (connectedDevice.getWaiting()) {
            DialogHelper.showToastText("正在发送代码，请等待");
            return;
        }
        String code = currentProject.stripComments();
        if (code == null || code.trim().length() == 0) {
            DialogHelper.showToastText("没有设备程序可保存");
            return;
        }
        // A remote device is hard to debug, so writing into it is confirmed first.
        if (localService.getConnection().isRemote()) {
            DialogHelper.showQueryDialog(this, "当前处于远程模式，调试不方便，确定要保存设备程序到远程设备吗？",
                    v -> sendProgramToDevice(code));
        } else {
            sendProgramToDevice(code);
        }
    }

    private void sendProgramToDevice(String code) {
        DialogHelper.showToastText("正在发送代码，请等待");
        // As in the code editor, the numbering without the empty first packet is kept for the
        // "bitai_buddy" main board only.
        boolean isPublic = !"bitai_buddy".equals(BoardManager.getMainBoardId());
        connectedDevice.startProgram(code.getBytes(), BoardManager.getDeviceCode(), isPublic);
    }

    /**
     * Loads another toolbox: 0 beginner, 1 the board's standard toolbox, 2 advanced, 3 the
     * project's own (BoardManager) toolbox.
     */
    private boolean switchToolbox(int index) {
        switch (index) {
            case 0:
                toolboxPath = AppConfig.isEnglish()
                        ? "bitblockly/en/level0/toolbox.xml"
                        : "bitblockly/level0/toolbox.xml";
                break;
            case 2:
                toolboxPath = AppConfig.isEnglish()
                        ? "bitblockly/en/level1/toolbox.xml"
                        : "bitblockly/level1/toolbox.xml";
                break;
            case 3: {
                String customToolbox = BoardManager.getToolboxPath();
                // A custom toolbox equal to the standard one counts as none.
                if (customToolbox == null || customToolbox.equals(currentToolboxPath)) {
                    DialogHelper.showTextMessage(this, "自定义工具箱为空");
                    return false;
                }
                toolboxPath = customToolbox;
                break;
            }
            case 1:
            default:
                toolboxPath = currentToolboxPath;
                break;
        }
        reloadToolbox();
        return true;
    }

    /**
     * Saves the workspace into the project file. code is the program just generated from the
     * blocks (kept as the project's OnlineJS), or "" when there is none. An empty workspace is
     * never saved, and an unchanged project is not written again.
     */
    private void saveWorkspaceToFile(String path, boolean autoSave, String code) {
        // The dirty flag is cleared first, including on the early returns below.
        isWorkspaceDirty = false;
        if (path == null || currentProject == null) return;
        int appMode = AppConfig.getHostApp().getAppMode();
        if (!getController().getWorkspace().hasBlocks()) {
            if (appMode != 1) {
                DialogHelper.showToastText("项目异常为空，保存失败");
            }
            return;
        }
        try {
            String xml = serializeWorkspace();
            if (ProjectBrowserActivity.isProjectFile(path)) {
                // An auto-save stores the coming orientation: saveAndToggleOrientation saves first
                // and turns the screen afterwards.
                currentProject.setLandscape(autoSave ? !isLandscape() : isLandscape());
                if (autoSave) {
                    currentProject.setModified(true);
                }
                if (code.length() > 0) currentProject.setOnlineJs(code);
                // 没有任何改变时不保存
                if (currentProject.isModified() || !xml.equals(currentProject.getBlocks())) {
                    // Changed blocks without new code drop the code generated from the old ones.
                    if (code.length() == 0) currentProject.setOnlineJs("");
                    currentProject.setBlocks(xml);
                    currentProject.setModified(false);
                } else if (code.length() == 0) {
                    return;
                }
                // In control mode only newly generated code is written to the file.
                if (appMode == 1 && code.length() == 0) {
                    DialogHelper.showToastText("控制模式不保存到文件！");
                    return;
                }
                currentProject.setUpdateTime(null);
                FileUtils.writeText(currentProject.toString(), path);
            } else {
                if (appMode == 1) {
                    DialogHelper.showToastText("控制模式不保存到文件！");
                    return;
                }
                FileUtils.writeText(xml, path);
            }
            // The saved toast is only for a manual save without new code.
            if (!autoSave && code.length() == 0) {
                DialogHelper.showToastText(getString(R.string.toast_workspace_saved));
            }
            File dir = new File(path).getParentFile();
            if (dir != null) {
                FileUtils.touchFile(dir);
            }
        } catch (BlocklySerializerException e) {
            DialogHelper.showToastText(getString(R.string.toast_workspace_not_saved));
        }
    }

    // Saves the project with the orientation about to be applied, then turns the screen.
    private void saveAndToggleOrientation() {
        saveWorkspaceToFile(currentFilePath, true, "");
        lockOrientation(!isLandscape());
    }

    // Programs that use face recognition need the face model, which the face manager prepares.
    private void showFaceRegDialog() {
        DialogHelper.showQueryDialog(this, getString(R.string.query_ai_face_reg_not_enable),
                v -> startActivity(new Intent(this, FaceManageActivity.class)));
        // The program is stopped whether or not the face manager is opened.
        stopProgram();
    }

    /**
     * Starts the program: the code stored with the project runs as it is while the blocks are
     * unchanged; otherwise the code is generated again from the blocks (see CodeGenCallback).
     */
    private void startRun(boolean restart) {
        if (destroyed) {
            return;
        }
        showStatusText(getString(restart ? R.string.restarting : R.string.starting));
        // Changed blocks (isWorkspaceDirty is set by every workspace event) need new code.
        if (!autoRunRequested && !isWorkspaceDirty && !currentProject.isAutoRun()) {
            sendProgramCode(currentProject.getOnlineJs());
        } else {
            onRunCode();
        }
        autoRunRequested = false;
        postOpenEvent(FileUtils.getBaseName(getCurrentFile().getName()));
        keepScreenOn();
        updateScheduleIndicator(true);
        // A connected device is checked for the program it holds; otherwise the device has about
        // 4 s to connect before the user is asked to connect one.
        if (isConnected()) {
            scheduleDeviceCheck();
        } else {
            blocklyWebHost.getHandler().postDelayed(() -> {
                if (!destroyed && !isConnected()) {
                    promptConnectDevice();
                }
            }, 4000L);
        }
    }

    // Tells the event blocks of the program which program is open; "" when it stops.
    private void postOpenEvent(String name) {
        if (blocklyWebHost != null) {
            blocklyWebHost.notifyCallback("open", name);
        }
    }

    // Releases what the stopped program held: the camera, the scheduled tasks and the screen.
    private void shutdownService() {
        resetTaskState();
        allowScreenOff();
        updateScheduleIndicator(false);
    }

    private void refreshHelp() {
        showHelp();
    }

    // The window has the focus again: full screen in landscape, and the connection icon updated.
    private void onFocusReady() {
        if (destroyed) {
            return;
        }
        if (isLandscape()) {
            hideSystemUi();
        }
        refreshOptionsMenuIfChanged();
    }

    /**
     * Second part of the start, once the views are set up: opens the project file, runs it at
     * once in control mode, from a shortcut or when it ran before the screen was recreated, and
     * restores the run panel that was shown.
     */
    private void onStartupComplete(Bundle savedInstanceState) {
        if (destroyed) {
            return;
        }
        invalidateOptionsMenu();
        // The toolbox path is only known once initActivity has run, after the workspace was made.
        reloadToolbox();
        boolean autoStart = AppConfig.getHostApp().getAppMode() == 1
                || getIntent().getBooleanExtra("shortcut", false) || connectPrompted;
        openFileAtPath(currentFilePath, autoStart);
        if (savedInstanceState != null) {
            int pageStatus = savedInstanceState.getInt("pageStatus");
            blocklyWebHost.getHandler().postDelayed(() -> {
                if (destroyed || blocklyEditor == null) return;
                // 1: run panel on its UI page, 2: run panel on its first page, 0: not shown.
                if (pageStatus == 1) {
                    blocklyEditor.showControlLayout(true);
                } else if (pageStatus == 2) {
                    blocklyEditor.showControlLayout(false);
                }
            }, 1000L);
        }
        isFirstLoad = false;
    }

    private void showHtmlMessage(String html) {
        DialogHelper.showTextMessage(this, Html.fromHtml(html));
    }

    private void onUndoClicked(View view) {
        // The history returns null at its start for undo and at its end for redo.
        String code = codeWriter.goBack();
        if (code == null) {
            DialogHelper.showToastTextWithDuration("无法撤销", 3);
            return;
        }
        loadHistoryState(code);
    }

    private void onRedoClicked(View view) {
        String code = codeWriter.goForward();
        if (code == null) {
            DialogHelper.showToastTextWithDuration("无法重做", 3);
            return;
        }
        loadHistoryState(code);
    }

    // Loads a workspace from the undo history; a large one after the loading view is drawn.
    private void loadHistoryState(String code) {
        dismissMenu();
        // Workspaces over 15000 characters load on the next handler turn, after the loading view
        // is shown.
        if (code.length() > 15000) {
            loadingLayout.setVisibility(View.VISIBLE);
            blocklyWebHost.getHandler().post(() -> {
                loadWorkspace(code, false);
                loadingLayout.setVisibility(View.GONE);
            });
        } else {
            loadWorkspace(code, false);
        }
        // The blocks now differ from the code that last ran, so the next run generates it again.
        isWorkspaceDirty = true;
    }

    // The voice button: speech output stops and listening starts.
    private void onRefreshClicked(View view) {
        if (!checkTouchRate(view, 800)) {
            return;
        }
        stopVoiceOutput();
    }

    // The "next program" button shown while a program runs.
    private void onRunThrottled(View view) {
        if (checkTouchRate(view, 800) && checkRunInterval(view)) {
            runNextProgram();
        }
    }

    // The run button: stops the running program, or starts it.
    private void onUploadClicked(View view) {
        // Runs can start only once the service is bound.
        if (localService == null) {
            DialogHelper.showToastText("正在初始化，请稍后重试");
            return;
        }
        if (!checkTouchRate(view, 800)) {
            return;
        }
        if (isProgramRunning()) {
            stopProgram();
        } else if (checkRunInterval(view)) {
            blocklyWebHost.getHandler().post(this::startProgram);
        }
    }

    // Long press on the run button: restart the running program, or refresh the interface.
    private boolean confirmRestartOrRefresh(View view) {
        if (isProgramRunning()) {
            DialogHelper.showQueryDialog(this, "是否要重启程序？", v -> {
                DialogHelper.showToast(R.string.restarting);
                runProgram();
            });
        } else {
            DialogHelper.showQueryDialog(this, "是否要刷新界面？", v -> {
                // hidePanel stops the program again once its interface is drawn.
                forceRefresh = true;
                startProgram();
            });
        }
        return true;
    }

    // A tip that does not fit on its line is shown in full and copied to the clipboard.
    private void copyLogOnEllipsis(View view) {
        android.text.Layout layout = messageText.getLayout();
        // Acts only when the last line is cut off with an ellipsis.
        if (layout == null || messageText.getLineCount() == 0
                || layout.getEllipsisCount(messageText.getLineCount() - 1) == 0) {
            return;
        }
        CharSequence text = messageText.getText();
        android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(android.content.ClipData.newPlainText("log", text));
        }
        DialogHelper.showTextMessage(this, text);
    }

    // The alpha of the GPS icon tells the signal level (see onEvent(GpsStatusEvent)).
    private void showGpsSignal(View view) {
        // The alpha values are exactly those set by the GPS event handler, so exact comparison
        // matches them.
        if (deviceStatusIcon.getAlpha() == 0.95f) {
            DialogHelper.showToastText("GPS 信号强");
        } else if (deviceStatusIcon.getAlpha() == 0.8f) {
            DialogHelper.showToastText("GPS 信号弱");
        } else {
            DialogHelper.showToastText("GPS 无信号");
        }
    }

    // The task icon lists the scheduled tasks of the program.
    private void reloadPage(View view) {
        showScheduledTasks();
    }

    // Long press on the program tab opens the program menu.
    private boolean showProjectPopup(View view) {
        blocklyEditor.showProgramMenu(view, true);
        return true;
    }

    @Override
    public void onSuccess() {
        setStatusText("程序已发送，等待设备保存...");
    }

    @Override
    public void onFailure() {
        DialogHelper.showTextMessage(this, "程序数据出错，保存到设备失败！");
    }

    // The listener stays registered for the life of the screen.
    @Override
    public boolean isFinished() {
        return destroyed;
    }

    // Closes the help panel.
    private void onHelpOpened(View view) {
        clearHelpPage();
    }

    // A row of the event block menu shows a picture of its block.
    private static void applyBlockDrawable(BlockView blockView, android.widget.CheckedTextView itemView) {
        itemView.setCompoundDrawablesWithIntrinsicBounds(null,
                BlocklyController.getBlockSimpleDrawable((View) blockView, 600, 150), null, null);
    }

    // Scrolls the workspace to the event block picked in the menu; a menu of one entry closes.
    private boolean scrollToSelectedBlock(ArrayList<PopupMenuItem> items, int position, PopupMenuItem item) {
        boolean closeMenu = items.size() <= 1;
        String blockId = jsParser.eventBlockIds.get(item.getTitle().toString());
        BlockView blockView = getController().getWorkspaceHelper().getBlockViewFactory().getViewById(blockId);
        if (blockView != null) {
            getController().getVirtualWorkspaceView().scrollToBlock(blockView.getBlock());
        }
        return closeMenu;
    }

    // ---- Called by the running program through MessageHandler ----

    private AppDialog alertDialog = null;
    private CharSequence alertText = "";

    /** An alert or error message of the program: shown on the tip line and in an alert dialog. */
    public void showError(String message) {
        // A null message counts as empty.
        alertText = message == null ? "" : message;
        setStatusText(alertText.toString());
        showAlert(true);
    }

    /** Shows the last alert of the program again (true) or closes it (false). */
    public void showAlert(boolean visible) {
        if (!visible) {
            if (alertDialog != null) {
                alertDialog.dismiss();
                alertDialog = null;
            }
            return;
        }
        // An empty alert, or one after destroy, is not shown.
        if (destroyed || alertText.length() == 0) {
            return;
        }
        // The dialog is made once and reused. Its dismiss listener drops it, so the next alert
        // builds a new one.
        if (alertDialog == null) {
            AppDialog dialog = AppDialog.create(this);
            dialog.withTitle(getString(R.string.message)).withPositiveText(getString(android.R.string.ok))
                    .setPositiveClick(v -> showAlert(false));
            dialog.withDismissListener(d -> alertDialog = null);
            alertDialog = dialog;
        }
        alertDialog.withMessage(alertText);
        if (!alertDialog.isShowing()) {
            alertDialog.show();
        }
    }

    /** The program cancelled its alert: the message goes from the tip line too. */
    public void onAlertCancelled() {
        alertText = "";
        setStatusText("");
    }

    /** The program restarts, with the reason shown on the tip line. */
    public void restartProgram(String reason) {
        // A null or empty reason leaves the tip line as it is.
        if (reason != null && reason.length() > 0) {
            setStatusText(reason);
        }
        runProgram();
    }

    // The floating sensor panel, where sensor values can be watched and simulated.
    public void showDebugger() {
        if (blocklyEditor != null) blocklyEditor.setSensorPanelVisible(true);
    }

    public void hideDebugger() {
        if (blocklyEditor != null) blocklyEditor.setSensorPanelVisible(false);
    }

    // The tip line that shows the program's output.
    public void showLogView() {
        messageText.setVisibility(View.VISIBLE);
    }

    public void hideLogView() {
        messageText.setVisibility(View.INVISIBLE);
    }

    public void setMessageAlertVisible(boolean visible) {
        audioIndicator.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void setTaskInfoVisible(boolean visible) {
        imageViewStop.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public void takePhoto() {
        blocklyWebHost.takePhoto();
    }

    // The camera is turned first; the picture is taken once it runs.
    public void takeFrontPhoto() {
        blocklyWebHost.setFacing(com.otaliastudios.cameraview.controls.Facing.FRONT);
        blocklyWebHost.getHandler().postDelayed(this::takePhoto, 1000);
    }

    public void takeBackPhoto() {
        blocklyWebHost.setFacing(com.otaliastudios.cameraview.controls.Facing.BACK);
        blocklyWebHost.getHandler().postDelayed(this::takePhoto, 1000);
    }

    // Opens the project's recordings in the file browser, which records a new one.
    public void recordAudio() {
        openAudioManager(this, getServerAddress());
    }
}
