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
import util.DisplayUtils;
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

public class BitBlocklyActivity extends BaseActivity implements SharedPreferences.OnSharedPreferenceChangeListener, AsrPanel, DeviceProgrammer.ProgramListener {
    private final static int BROADCAST_ID_CHANGE_TEXT_VALUE = 1234561;
    private static String deviceModel;

    private OrientationDetector deviceDataHelper;
    private static String audioDirPath;
    private static String recordDirPath;
    private WebViewChromeClient helpChromeClient;
    private WakeLockHolder configStore;
    private ControlPanel blocklyEditor;
    private View helpPanel;
    private NavHistory codeWriter;
    private ImageView imageViewRun;
    private ImageView imageViewStop;
    private ImageView audioIndicator;
    private ImageView operationButton;
    private boolean isFirstLoad;
    private View bottomBar;
    private CameraController blocklyWebHost;
    private ImageView addButton;
    private ImageView deviceStatusIcon;
    private boolean isWorkspaceDirty;
    private boolean isLoading;
    private boolean suppressRefresh;
    private ViewGroup loadingLayout;
    private TextView progressText;
    private ArticleDocument currentProject;

    private VoiceController blockPalette;
    private String currentFilePath;
    private SensorRegistry blockEditorHelper;

    private int currentFileIndex;
    private List<String> blockDefinitionsJsonPaths;
    private List<String> generatorScriptPaths;
    private PopupWindow hackViewPopup;
    private ArrayList<VoiceController.AsrCommand> asrCommands;
    private boolean autoConnectEnabled = true;
    private boolean autoRunRequested;
    public String currentToolboxPath;
    private ArrayList<File> projectFiles;
    private TextView messageText;
    private ViewGroup rootLayout;
    private Timer autoSaveTimer;
    private JSParser jsParser;
    private ArrayList<String> parseOutput;
    private String programName;
    private View editPanel;
    private EditText inputEditText = null;
    private volatile boolean isBusy = false;
    private boolean editMode = false;
    private float viewScaleX = 1.0F;
    private float viewScaleY = 1.0F;
    private ArrayList<String> textItems = new ArrayList<>();

    private LocalService localService = null;
    private ServiceConnection serviceConnection = new LocalServiceConnection(this);

    // Reacts to trash-can, sensor connection, component-edit and battery broadcasts,
    // and opens the matching value editor for a tagged block field.
    private BroadcastReceiver actionReceiver = new BroadcastReceiver() {
        // Starts at -1 so the first valid state is always treated as a change.
        int lastConnState = -1;

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action != null) {
                if (action.equals("BITSENSOR_CONN_STATE")) {

                    if (localService == null) {
                        return;
                    }

                    DeviceConnector connection = localService.getConnection();
                    if (connection == null) {
                        return;
                    }

                    // A missing extra yields -1, and any negative state is ignored.
                    int serverConnState = intent.getIntExtra("serverConnState", -1);
                    if (serverConnState < 0) {
                        return;
                    }

                    // The && binds tighter than ||, so this reads as (mode 1 and state 2), or a
                    // changed state, or state 3; states 2 and 3 can therefore be handled again
                    // even when repeated.
                    if (connection.getDeviceMode() == 1 && serverConnState == 2 || lastConnState != serverConnState || serverConnState == 3) {
                        lastConnState = serverConnState;

                        // Only state 2 resets the handler and monitor and asks for a full refresh,
                        // and only when isRunning2() is false.
                        if (serverConnState == 2) {
                            if (!isRunning2()) {
                                localService.getMessageHandler().reset();
                                localService.getMonitor().reset();

                                if (rootLayout != null) {
                                    // The refresh-all request goes out 400 ms after the resets;
                                    // with no root layout it is not sent at all.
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
                    // Integer percentage that truncates, e.g. level 45 of scale 50 gives 45 * 100
                    // / 50 = 90. Both extras are read from getExtras() without a null check.
                    int batteryPct = intent.getExtras().getInt("level") * 100 / intent.getExtras().getInt("scale");
                    if (blocklyEditor != null) {
                        SensorInfoPage sensorInfoPage = blocklyEditor.getRemotePanel();
                        if (sensorInfoPage != null) {
                            sensorInfoPage.updatePhoneBattery(batteryPct);
                        }
                    }
                } else if (action.equals("TRASHCAN_ACTION_STATE_CHANGED")) {
                    int trashState = intent.getIntExtra("state", 0);
                    // State 1 shows the trash tip; any other value, including a missing extra (0),
                    // hides it.
                    if (trashState == 1) {
                        findViewById(R.id.textViewTrashTip).setVisibility(View.VISIBLE);
                    } else {
                        findViewById(R.id.textViewTrashTip).setVisibility(View.GONE);
                    }
                    return;
                } else if (action.equals("TOGGLE_COMPONENT_MODIFIER")) {

                    // While the bottom bar is visible the layout is read-only, so the edit request
                    // only shows a toast.
                    if (isBottomBarVisible()) {
                        ToastUtils.show("只读模式，界面修改无效");
                    } else {

                        messageText.setText("");

                        int page = intent.getIntExtra("type", -1);
                        int idx = intent.getIntExtra("no", -1);
                        boolean needModifySize = intent.getBooleanExtra("changeSize", false);
                        TextView modifyAction = findViewById(R.id.textViewModifyName);
                        TextView sizeInfo = findViewById(R.id.textViewModifyWidth);
                        TextView heightInfo = findViewById(R.id.textViewModifyHeight);
                        TextView xInfo = findViewById(R.id.textViewModifyX);
                        TextView yInfo = findViewById(R.id.textViewModifyY);
                        // A missing page or index (-1) closes the modify views instead of opening
                        // them.
                        if (page == -1 || idx == -1) {
                            hideModifyViews();
                        } else {
                            ComponentView componentView = blocklyEditor.getCtrlPanel().getComponentView(page, idx);
                            ComponentModel component = componentView.getComponent();

                            String title = getString(R.string.edit) + ": " + componentView.getUniqueName();

                            modifyAction.setVisibility(View.VISIBLE);
                            xInfo.setVisibility(View.VISIBLE);
                            yInfo.setVisibility(View.VISIBLE);

                            xInfo.setTag(componentView);
                            yInfo.setTag(componentView);

                            // Bake the pending scale into the position; the scale is reset to 1 below.
                            int left;
                            // A scale of exactly 1 takes a truncating cast; any other scale is
                            // rounded, e.g. x 100 at scale 1.5 gives 150.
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
                            // The scaled position is written back here, before setScaleXY(1, 1)
                            // below; doing it after the reset would read scale 1 and lose the
                            // scaling.
                            component.setPosition(left, top);

                            xInfo.setText("X: " + left);
                            yInfo.setText("Y: " + top);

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

                            if (needModifySize) {
                                sizeInfo.setVisibility(View.VISIBLE);
                                heightInfo.setVisibility(View.VISIBLE);

                                heightInfo.setTag(componentView);
                                sizeInfo.setTag(componentView);

                                // Size absorbs the scale the same way, e.g. width 80 at scale 0.5
                                // gives 40.
                                int w;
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

                                // The centre uses the size just written back, e.g. left 150 and
                                // width 40 give centre x 170.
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
                            // Resetting the scale comes last, once the position and, when shown,
                            // the size have absorbed it.
                            component.setScaleXY(1, 1);
                            modifyAction.setText(title);
                        }
                    }
                    return;
                }
            }

            // check value dialog
            String intentType = intent.getStringExtra("type");

            // A missing type is handled as plain text.
            if (intentType == null) {
                intentType = "text";
            }

            // These types change their value inside the block itself, so only a rerun of the
            // program is needed.
            if (intentType.equals("color") || intentType.equals("dropdown") || intentType.equals("checkbox") || intentType.equals("matrix")) {
                runProgramNow();
                return;
            }

            String blockId = intent.getStringExtra("blockId");

            View decorView = getWindow().getDecorView();
            // The field waiting for a value is the view tagged with
            // BROADCAST_ID_CHANGE_TEXT_VALUE; when none is found, or it is not a TextView, nothing
            // happens.
            View view = decorView.findViewWithTag(BROADCAST_ID_CHANGE_TEXT_VALUE);
            if (view instanceof TextView) {
                TextView tv = (TextView) view;
                // The tag is cleared at once so a later broadcast cannot edit the same field
                // again.
                view.setTag(null);
                // Types not listed below keep -1 and fall to the default case, which only shows
                // the soft keyboard.
                int extraType = -1;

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

                switch (extraType) {
                    // Number, text, rmdata and asr share one input dialog; the type string passed
                    // in sets its kind of input.
                    case 0:
                    case 8:
                    case 2:
                    case 5:
                        new BlocklyInputDialog(BitBlocklyActivity.this, tv.getText().toString(), intentType, new BlocklyInputDialog.TextValueListener() {
                            @Override
                            public void onInput(String value) {
                                setTextValue(tv, value);
                            }
                        }).show2(view);
                        break;

                    case 1:
                        BlocklyInputDialog.showAudioPicker(BitBlocklyActivity.this, new BlocklyInputDialog.TextValueListener() {
                            @Override
                            public void onInput(String value) {
                                applyAudioName(tv, value);
                            }
                        });
                        break;

                    case 9:
                        BlocklyInputDialog.showImagePicker(BitBlocklyActivity.this, new BlocklyInputDialog.TextValueListener() {
                            @Override
                            public void onInput(String value) {
                                applyImageName(tv, value);
                            }
                        });
                        break;

                    case 4:
                        MidiInstrumentDialog instrumentDialog4 = new MidiInstrumentDialog(BitBlocklyActivity.this, 1);
                        instrumentDialog4.showInstrumentDialog(new MidiInstrumentDialog.MidiInstrumentListener() {
                            @Override
                            public void onSelected(String value) {
                                applyPercussionValue(tv, value);
                            }
                        });
                        break;

                    case 6:

                        // Only top-level controls_function blocks are offered, each named by its
                        // NAME input field; with none, the dialog list is empty.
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
                        // The list starts with three fixed entries, followed by one base name per
                        // project file in projectFiles order; the picked text is the entry itself,
                        // not an index.
                        ArrayList<String> programNames = new ArrayList<>();

                        boolean cnLang = AppConfig.isChineseLocale();

                        if (cnLang) {
                            programNames.add("* next *");
                            programNames.add("* last *");
                            programNames.add("* list *");
                        } else {
                            programNames.add("* 下一个 *");
                            programNames.add("* 上一个 *");
                            programNames.add("* 列表 *");
                        }

                        // projectFiles has to be set before this dialog opens.
                        for (File file : projectFiles) {
                            programNames.add(AppUtils2.getBaseName(file.getName()));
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

                        instrumentDialog.showInstrumentDialog(new MidiInstrumentDialog.MidiInstrumentListener() {
                            @Override
                            public void onSelected(String value) {
                                applyInstrumentValue(tv, value);
                            }
                        });
                        break;

                    case 3:
                        // AI 识别结果过滤
                        BlockView blockView = getController().getWorkspaceHelper().getBlockViewFactory().getViewById(blockId);
                        // Each of these returns drops the request silently: no block view, no
                        // block, or a parent that is not set_ai_model_param.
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

                        // The labels on offer come from the model picked in the parent block's
                        // NAME dropdown.
                        String modelName = ((FieldDropdown) parentBlock.getFieldByName("NAME")).getSelectedValue();
                        AIModelManageActivity.ModelInfo modelInfo = AIModelManageActivity.findModel(modelName);

                        // An unknown model name offers to open the model manager instead of the
                        // filter dialog.
                        if (modelInfo == null) {
                            DialogHelper.showTwoButtonDialog(BitBlocklyActivity.this, "选择的模型不正常，请在AI模型管理界面重新下载该模型。", "提示", "管理模型", new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    openAiModelManager(view);
                                }
                            }, getString(android.R.string.cancel), null);
                            return;
                        }

                        // The field's current text is passed as the current selection, and the
                        // returned string replaces it as a whole.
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

                    default:
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.showSoftInput(tv, 0);
                        break;
                }
            }
        }

        // Selecting an instrument always reruns the program, even when the value is unchanged.
        private void applyInstrumentValue(TextView tv, String value) {
            tv.setText(value);
            runProgramNow();
        }

        private void applyImageName(TextView tv, String value) {
            // An absolute path is cut down to its file name, and a ".png" suffix is dropped, e.g.
            // "/a/b/cat.png" gives "cat"; a value without a leading "/" is kept as it is.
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

        // Same as for images with ".wav", e.g. "/a/b/beep.wav" gives "beep".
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

        // The program reruns only when the picked name differs from the field's current text.
        private void applyProgramName(TextView tv, ArrayList<String> programNames, DialogInterface dialog, int which) {
            String text = tv.getText().toString();
            String programName = programNames.get(which);
            if (!text.equals(programName)) {
                tv.setText(programName);
                runProgramNow();
            }
        }

        // The program reruns only when the picked function differs from the current text.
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

        // Input is parsed as a double and truncated, e.g. "12.7" moves to x 12. On unparsable
        // input the method returns early and the label keeps its old text. Y comes from the model
        // unchanged.
        private void applyXValue(ComponentModel component, ComponentView componentView, TextView xInfo, String value) {
            try {
                int x = (int) Double.parseDouble(value);
                int y = (int) component.getY();
                component.setPosition(x, y);
                DraggableView.PositionMessage msg = new DraggableView.PositionMessage(component.getBlockId());
                msg.setX(x);
                // The model keeps dp; the view margins are set in pixels through dpToPx.
                ViewSizeUtils.sizeOrMargin(componentView.getView(), DisplayUtils.dpToPx(BitBlocklyActivity.this, x), DisplayUtils.dpToPx(BitBlocklyActivity.this, y), 1, 1);
                // The message carries only the new X.
                EventBus.getDefault().post(msg);

            } catch (Exception e) {
                return;
            }

            // The label shows the text as typed, not the truncated value.
            xInfo.setText("X: " + value);
        }

        // Refresh-all is sent with the shoot sound turned off.
        private void sendRefreshAll() {
            localService.sendMessage(SensorMessage.getRefreshAllMessage().setShootSound(false));
        }

        private void setTextValue(TextView tv, String value) {
            tv.setText(value);
            runProgramNow();
        }

        // Mirrors applyXValue for Y; X is truncated to a whole number before it is reused.
        private void applyYValue(ComponentModel component, ComponentView componentView, TextView yInfo, String value) {
            try {
                int y = (int) Double.parseDouble(value);
                float x = (int) component.getX();
                component.setPosition(x, y);
                DraggableView.PositionMessage msg = new DraggableView.PositionMessage(component.getBlockId());
                // The message carries only the new Y.
                msg.setY(y);
                ViewSizeUtils.sizeOrMargin(componentView.getView(), DisplayUtils.dpToPx(BitBlocklyActivity.this, x), DisplayUtils.dpToPx(BitBlocklyActivity.this, y), 1, 1);
                EventBus.getDefault().post(msg);
            } catch (Exception e) {
                return;
            }
            yInfo.setText("Y: " + value);
        }

        // The dialog starts from the model's X, which already includes any scale baked in when the
        // editor opened.
        private void showXInput(ComponentModel component, ComponentView componentView, TextView xInfo, View view) {
            new BlocklyInputDialog(BitBlocklyActivity.this, component.getX() + "", "number", new BlocklyInputDialog.TextValueListener() {
                @Override
                public void onInput(String value) {
                    applyXValue(component, componentView, xInfo, value);
                }
            }).show2(view);
        }

        private void showYInput(ComponentModel component, ComponentView componentView, TextView yInfo, View view) {
            new BlocklyInputDialog(BitBlocklyActivity.this, component.getY() + "", "number", new BlocklyInputDialog.TextValueListener() {
                @Override
                public void onInput(String value) {
                    applyYValue(component, componentView, yInfo, value);
                }
            }).show2(view);
        }

        // A non-positive or unparsable height is rejected without any change; the width comes from
        // the model.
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

        // A non-positive or unparsable width is rejected without any change; the height comes from
        // the model.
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
                        // The image is looked up under the device model folder joined with the
                        // button's source.
                        String fileName = BitBlocklyActivity.getDeviceModel() + "/" + source;
                        float aspectRatio = BitmapUtils.getImageAspectRatio(fileName);
                        // A ratio of 0 or less leaves the current width as the suggestion.
                        // Otherwise, e.g. height 60 at ratio 1.5 suggests width 90.
                        if (aspectRatio > 0) {
                            width = (int) (component.getHeight() * aspectRatio);
                            DialogHelper.showToastText("已填充 原始比率 宽度");
                        }
                    }
                }
            }

            BlocklyInputDialog blocklyInputDialog = new BlocklyInputDialog(BitBlocklyActivity.this, width + "", "number", new BlocklyInputDialog.TextValueListener() {
                @Override
                public void onInput(String value) {
                    applyWidthValue(component, componentView, sizeInfo, value);
                }
            });
            blocklyInputDialog.show2(view);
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
                        // A ratio of 0 or less leaves the current height as the suggestion.
                        // Otherwise, e.g. width 90 at ratio 1.5 suggests height 60.
                        if (aspectRatio > 0) {
                            height = (int) (component.getWidth() / aspectRatio);
                            DialogHelper.showToastText("已填充 原始比率 高度");
                        }
                    }
                }
            }

            BlocklyInputDialog blocklyInputDialog = new BlocklyInputDialog(BitBlocklyActivity.this, height + "", "number", new BlocklyInputDialog.TextValueListener() {
                @Override
                public void onInput(String value) {
                    applyHeightValue(component, componentView, heightInfo, value);
                }
            });
            blocklyInputDialog.show2(view);
        }

    };
}
