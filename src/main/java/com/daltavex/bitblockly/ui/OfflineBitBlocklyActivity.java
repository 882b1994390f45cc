/*
 * Hosts a Blockly editor for device programs that run offline. It loads a workspace from a project
 * file or a plain XML file, tracks edits for undo, redo and the unsaved-changes prompt, and on
 * save turns the generated line code into a checked, renumbered program. Edits arrive through
 * Blockly event callbacks and through an input broadcast receiver; both set the modified flag and
 * push workspace XML snapshots into the shared history. Saving shows a timed progress dialog and
 * starts code generation. The generation callback then runs compileCode, which posts saveAndFinish
 * to write the file and return RESULT_OK only when every check passes.
 */
package com.daltavex.bitblockly.ui;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.SparseArray;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.google.blockly.android.codegen.CodeGenerationRequest;
import com.google.blockly.android.control.BlocklyController;
import com.google.blockly.model.BlocklyEvent;
import com.google.blockly.model.BlocklySerializerException;
import com.google.blockly.model.Field;
import com.google.blockly.model.FieldDropdown;
import com.google.blockly.model.Workspace;
import com.google.blockly.utils.StringOutputStream;

import app.article.ArticleDocument;
import app.block.pin.ModuleFactory;
import menu.PopupMenuItem;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.NavHistory;
import app.util.AppUtils2;
import app.util.SnackbarHelper;
import view.Field2;
import app.dornevia.web.Downloader;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Timer;
import java.util.TimerTask;

import tyrantgit.explosionfield.ExplosionField;

public class OfflineBitBlocklyActivity extends BaseActivity {
    /**
     * The generator script is the same for every language; only block definitions and the toolbox
     * switch with the language.
     */
    private static final List<String> generatorsJsPaths = Arrays.asList(
            "bitblockly/offline/generators.js");

    private static List<String> blockDefinitionsJsonPaths;

    public static String toolboxXmlPath;

    static {
        // Runs once when the class is initialized, so every instance uses the paths chosen at that
        // moment.
        if (AppConfig.isEnglish()) {
            blockDefinitionsJsonPaths = Arrays.asList(
                    "bitblockly/en/offline/blocks.json");
            toolboxXmlPath = "bitblockly/en/offline/toolbox.xml";
        } else {
            blockDefinitionsJsonPaths = Arrays.asList(
                    "bitblockly/offline/blocks.json");
            toolboxXmlPath = "bitblockly/offline/toolbox.xml";
        }
    }


    //文件是否有改变
    private boolean fileChanged = false;

    /**
     * Main-looper handler used for the delayed finishInit, delayed recentering, progress ticks
     * posted from the timer thread, and the save posted after compilation.
     */
    private Handler handler;
    /**
     * Configured once in onCreate and reused for every save; showProgress and dismissProgress
     * drive its value and visibility.
     */
    private ProgressDialog progressDialog;

    //程序操作撤销重做历史
    private final NavHistory history = new NavHistory(10);

    /**
     * Reset and refilled by loadFile, and updated with program and workspace XML by saveFile, but
     * only when the target is a project file.
     */
    private ArticleDocument projectManager = null;

    /**
     * Set in onCreate from the "filePath" extra, or AppConfig.tempFilePath when absent; used for
     * both loading and saving.
     */
    private String filePath = "";

    /**
     * Written in front of the compiled code when saving, so the stored program is this prefix
     * followed by the checked lines.
     */
    private String sensorInitStrings = "";

    // Root layout for this activity.
    private View rootLayout;

    /**
     * Set by any Blockly event group or field input and cleared only by reloadFile; back
     * navigation prompts while this or history.hasBack() is true.
     */
    private boolean modified = false;

    /**
     * Non-null only while the progress animation runs; the final tick or dismissProgress cancels
     * and clears it, so a later showProgress can start a new one.
     */
    private Timer progressTimer = null;

    /**
     * Captured in onPrepareOptionsMenu so the unsaved-changes popup can anchor to the save button;
     * falls back to the toolbar while null.
     */
    private View saveMenuView = null;

    /**
     * Marks the editor modified and stores the current workspace XML as a new undo point.
     */
    private void recordWorkspaceChange() {
        modified = true;
        history.push(getWorkspaceXml());
    }


    // Shows the matching input for the field being edited, or toggles the trash tip.
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        // Writes the value from the input dialog into the field's view and records the edit so it
        // can be undone.
        private void applyInputAndRecord(final TextView editText, String text) {
            editText.setText(text);
            recordWorkspaceChange();
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            // Any action other than the input request is treated as the trash-can state change,
            // the only other action in the registered filter.
            if ("BIT_BLOCK_SHOW_INPUT_METHOD".equals(intent.getAction())) {
                String type = intent.getStringExtra("type");
                // A missing type is handled like "text", so it gets the input dialog.
                if (type == null) type = "text";

                // Color and dropdown edits only need to be recorded here; no extra input UI is
                // shown for them.
                if (type.equals("color")) {
                    recordWorkspaceChange();
                } else if (type.equals("dropdown")) {
                    recordWorkspaceChange();
                } else {
                    // The field being edited is found by the tag value 1234561 on its view; if
                    // nothing carries that tag, the broadcast does nothing.
                    View view = OfflineBitBlocklyActivity.this.getWindow().getDecorView().findViewWithTag(1234561);

                    if (view instanceof TextView) {
                        final TextView editText = (TextView) view;
                        // The tag is cleared right away so a later broadcast cannot pick up the
                        // same view again.
                        view.setTag(null);

                        // Number and text fields get the custom dialog, which writes back and
                        // records through applyInputAndRecord only when it returns a value.
                        if (type.equals("number") || type.equals("text")) {
                            BlocklyInputDialog dialog = new BlocklyInputDialog(OfflineBitBlocklyActivity.this, editText.getText().toString(), type, text -> applyInputAndRecord(editText, text));
                            dialog.show(view);
                        } else {
                            // Any other field type falls back to the system soft keyboard on the
                            // tagged view, and no change is recorded here.
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(editText, 0);
                        }
                    }
                }
            } else {
                // State 1 shows the trash tip; any other value, including the default 0, hides it.
                int state = intent.getIntExtra("state", 0);
                if (state == 1)
                    findViewById(R.id.textViewTrashTip).setVisibility(View.VISIBLE);
                else
                    findViewById(R.id.textViewTrashTip).setVisibility(View.GONE);
            }
        }
    };

    /**
     * Holds the static Field.readOnly value from before this screen, so onPause can restore it
     * after onResume forced editing on.
     */
    private boolean originalFieldReadOnly = false;

    @Override
    public void onBackPressed() {
        // An open flyout is closed first and consumes the back press without prompting.
        if (getController().closeFlyouts()) {
            return;
        }
        // Unsaved work shows a popup: its first item is a disabled prompt, and handleExitChoice
        // maps the second item to save and the third to exit.
        if (history.hasBack() || modified) {
            me.kareluo.ui.PopupMenuView popupMenu = new me.kareluo.ui.PopupMenuView(this);
            popupMenu.setOrientation(1);
            List<PopupMenuItem> menuItems = new ArrayList<>();
            menuItems.add(new PopupMenuItem(getString(R.string.project_not_save_query)).setEnabled(false));
            menuItems.add(new PopupMenuItem(getString(R.string.save)));
            menuItems.add(new PopupMenuItem(getString(R.string.exit)));
            popupMenu.setMenuItems(menuItems);
            popupMenu.setOnMenuClickListener((position, item) -> handleExitChoice(position, item));
            if (saveMenuView != null) {
                popupMenu.show(saveMenuView);
            } else {
                popupMenu.show(findViewById(R.id.toolbar));
            }
            return;
        }
        // Only reached when nothing is unsaved, so the activity closes directly.
        super.onBackPressed();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Captured only on a fresh start; after recreation, Field.readOnly may already be false
        // from onResume, so the value comes from the saved bundle instead.
        if (savedInstanceState == null) {
            originalFieldReadOnly = Field.readOnly;
        }

        initContentView(savedInstanceState);
        setupToolbar(true, 0);

        handler = new Handler(Looper.getMainLooper());

        Intent intent = getIntent();
        sensorInitStrings = intent.getStringExtra("sensorInitStrings");
        if (projectManager == null)
            projectManager = new ArticleDocument(BoardManager.getDeviceLevel());

        progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.please_wait);
        progressDialog.setCanceledOnTouchOutside(true);
        // The dialog cannot be cancelled by the user, so only showProgress or dismissProgress
        // closes it.
        progressDialog.setCancelable(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // Every event group marks the workspace modified, but only some event types add an undo
        // snapshot.
        getController().addCallback(new BlocklyController.EventsCallback() {
            @Override
            public void onEventGroup(List<BlocklyEvent> events) {
                modified = true;
                for (BlocklyEvent event : events) {
                    // Only a group holding an event with type id 2 or 8 pushes a snapshot, and at
                    // most one per group because of the break.
                    if (event.getTypeId() == 2 || event.getTypeId() == 8) {
                        history.push(getWorkspaceXml());
                        break;
                    }
                }
            }

            @Override
            public int getTypesBitmask() {
                return 31;
            }
        });

        AppUtils2.disablePermanentMenuKey(this);

        // Sound effects
        getController().setOnBlockSoundEffectListener(new BlocklyController.OnBlockSoundEffectListener() {
            @Override
            public void onBlockConnected() {
                AppConfig.getHostApp().playClickSound();
            }

            @Override
            public void onBlockTrashed(boolean success) {
                // A successful trash plays a sound and an explosion animation on the trash image
                // view; a failure shows a toast.
                if (success) {
                    AppConfig.getHostApp().playTrashSound();
                    View view = findViewById(R.id.imageViewTrashExplode);
                    ExplosionField.attach2Window(OfflineBitBlocklyActivity.this).explode(view);
                } else {
                    DialogHelper.showToastTextWithDuration("回收失败", 3);
                }
            }
        });


        IntentFilter filter = new IntentFilter("BIT_BLOCK_SHOW_INPUT_METHOD");
        filter.addAction("TRASHCAN_ACTION_STATE_CHANGED");
        // From API 33 the receiver must be registered as not exported, so only this app's
        // broadcasts reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(receiver, filter);

        String filePath = intent.getStringExtra("filePath");
        this.filePath = (filePath == null) ? AppConfig.tempFilePath : filePath;

        // Loading is delayed 100 ms and given the saved state, so it runs after onCreate and the
        // workspace setup have finished.
        handler.postDelayed(() -> finishInit(savedInstanceState), 100);
    }

    @SuppressLint("InflateParams")
    @Override
    protected View onCreateContentView(int rootId) {
        return getLayoutInflater().inflate(R.layout.activity_offline_bitblockly, null);
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(receiver);
        dismissProgress();
        super.onDestroy();
    }

    @Override
    protected void onInitBlankWorkspace() {
        // Falls back to the default workspace.
        loadWorkspaceXml(null);
    }

    @Override
    protected void onCreateWorkspace(Bundle savedInstanceState) {
        SparseArray<Field2> params = BoardManager.getParamItems();
        // Both maps are static on FieldDropdown, so they are cleared before refilling to avoid
        // stale names from earlier parameter lists.
        FieldDropdown.displayNameMap.clear();
        FieldDropdown.motorMap.clear();
        for (int index = 0; index < params.size(); index++) {
            Field2 field = params.valueAt(index);
            // Only parameters whose unit index is a valid index into ModuleFactory.typeNames get a
            // display name.
            if (field.getUnitIndex() >= 0 && field.getUnitIndex() < ModuleFactory.typeNames.length) {
                int type = field.getType();
                // The key letter comes from the parameter type: type 2 gives 'c', stored under
                // "$v$c".
                char key = (char) ('a' + type);
                String shortLabel = field.getShortLabel();
                // A label already prefixed with its own key letter and a dot, like "c.Temp" for
                // key 'c' (case-insensitive), loses that prefix and becomes "Temp[c]".
                if (shortLabel.length() >= 2 && shortLabel.startsWith(".", 1) && shortLabel.substring(0, 1).compareToIgnoreCase("" + key) == 0) {
                    shortLabel = shortLabel.substring(2);
                }
                String name = shortLabel + "[" + key + "]";
                FieldDropdown.displayNameMap.put("$v$" + key, name);
                // Parameters with unit index 13 are also listed in motorMap under their type.
                if (field.getUnitIndex() == 13) {
                    FieldDropdown.motorMap.put(field.getType(), name);
                }
            }
        }

        // The name maps are filled before the base class builds the workspace, so dropdowns
        // created during that build can resolve the names.
        super.onCreateWorkspace(savedInstanceState);

        // Root layout for the activity.
        rootLayout = findViewById(R.id.layoutRoot);
    }

    /**
     * The fallback program has a start block and a main-loop block, both marked non-deletable.
     */
    private String getDefaultWorkspaceXml() {
        return "<xml xmlns=\"http://www.w3.org/1999/xhtml\">\n" +
                "    <block type=\"start\" id=\"startblock\" x=\"0\" y=\"10\" deletable=\"false\" inline=\"false\">\n" +
                "    </block>\n" +
                "    <block type=\"controls_main_loop\" id=\"mainloopblock\" x=\"0\" y=\"200\" deletable=\"false\" inline=\"false\">\n" +
                "    </block>\n" +
                "</xml>";
    }

    /**
     * Returns null when serialization fails, after printing the stack trace.
     */
    private String getWorkspaceXml() {
        Workspace workspace = getController().getWorkspace();
        StringOutputStream workspaceOutput = new StringOutputStream();
        try {
            workspace.serializeToXml(workspaceOutput);
            return workspaceOutput.toString();
        } catch (BlocklySerializerException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Used by the too-old-project dialog: it opens the app download page and closes the editor.
     */
    private void openUpdatePage(View view) {
        DialogHelper.showToastText("正在访问软件更新页面");
        Downloader.openWebPage(this, Downloader.getAppDownloadUrl());
        finish();
    }

    private void closeActivity(View view) {
        finish();
    }

    @SuppressWarnings("UnusedReturnValue")
    private boolean loadWorkspaceXml(String workspaceXml) {
        // A null or empty XML string loads the default start and main-loop program instead.
        if (workspaceXml == null || workspaceXml.length() == 0) {
            workspaceXml = getDefaultWorkspaceXml();
        }
        try {
            getController().loadWorkspaceContents(workspaceXml);
            // Recentering is delayed 200 ms so it runs after the new contents are in place.
            handler.postDelayed(this::recenterWorkspaceView, 200);
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            DialogHelper.showToastTextWithDuration("加载程序失败！", 3);
            return false;
        }
    }

    private void recenterWorkspaceView() {
        getController().recenterWorkspace();
    }

    @Override
    public boolean onMenuOpened(int featureId, Menu menu) {
        AppUtils2.showOverflowIcons(menu);
        return super.onMenuOpened(featureId, menu);
    }

    /**
     * 清除程序和数据
     */
    private void clearWorkspace(View v) {
        // The default program is pushed into history as well, so a clear can be undone.
        String workspaceXml = getDefaultWorkspaceXml();
        loadWorkspaceXml(workspaceXml);
        history.push(workspaceXml);
    }

    private boolean handleExitChoice(int position, PopupMenuItem item) {
        // Position 2 is the exit item: it returns RESULT_CANCELED and calls super.onBackPressed()
        // directly, so the unsaved prompt is skipped.
        if (position == 2) {
            setResult(RESULT_CANCELED);
            super.onBackPressed();
            return true;
        }

        // Position 1 is the save item and follows the same path as the toolbar save action.
        if (position == 1) {
            showProgress(true);
            progressDialog.setTitle("正在生成并保存代码...");

            onRunCode();
            return true;
        }
        // Position 0 is the disabled prompt text, so it is not handled.
        return false;
    }

    private void reloadFile(View v) {
        // The edit flag is cleared after reloading because the workspace now matches the file
        // again.
        loadFile();
        modified = false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_clear) {
            // The confirmation dialog appears only when the workspace has blocks; with no blocks
            // the action does nothing.
            if (getController().getWorkspace().hasBlocks())
                DialogHelper.showQueryDialog(this, "确定要清空程序吗？", (v) -> clearWorkspace(v));
            return true;
        } else if (id == R.id.action_save) {
            showProgress(true);
            progressDialog.setTitle("正在生成并保存代码...");

            onRunCode();
            return true;
        } else if (id == R.id.action_load) {
            // Reloading asks for confirmation only when the file exists; otherwise a toast says
            // there is nothing to load.
            if (new File(filePath).exists()) {
                DialogHelper.showQueryDialog(this, "确定要重新加载当前文件吗？", (v) -> reloadFile(v));
            } else {
                DialogHelper.showToastText("没有程序可加载！");
            }
            return true;
        } else if (id == R.id.action_redo) {
            // Redo and undo load the snapshot that history returns; a null return means no further
            // step in that direction.
            String workspaceXml = history.goForward();
            if (workspaceXml != null) {
                loadWorkspaceXml(workspaceXml);
            } else {
                DialogHelper.showToastTextWithDuration("无法重做", 3);
            }
            return true;
        } else if (id == R.id.action_undo) {
            String workspaceXml = history.goBack();
            if (workspaceXml != null) {
                loadWorkspaceXml(workspaceXml);
            } else {
                DialogHelper.showToastTextWithDuration("无法撤销", 3);
            }
            return true;
        } else if (id == R.id.action_limit) {
            if (AppConfig.isEnglish()) {
                DialogHelper.showTextMessage(this, "Device programs can be permanently stored in the device and run without the phone. Due to limited resources, certain syntax restrictions must be observed:" +
                        "\n\n" +
                        "1. if statements cannot be nested\n" +
                        "2. for statements (non-infinite loop) nested up to 4\n" +
                        "3. the loop statement variable in the timer must be different from the loop variable elsewhere, and the execution time in the timer function should be as short as possible\n" +
                        "4. jump statements cannot jump into loops (non-infinite loops)\n" +
                        "5. parentheses cannot be nested\n" +
                        "6. there is a limit to the length of the code, too long may cause abnormal operation");
            } else {
                DialogHelper.showTextMessage(this, "设备程序可永久保存在设备中，脱离手机运行，由于资源有限，必须遵守一定的语法限制：" +
                        "\n\n" +
                        "1. \"如果\"判断语句不可嵌套\n" +
                        "2. for 循环语句（非无限循环）最多嵌套4个\n" +
                        "3. 定时器中的循环语句变量必须跟别处的循环变量不同，定时函数中执行的时间尽量短\n" +
                        "4. 跳转语句不可跳到循环中（非无限循环）\n" +
                        "5. 括号不可嵌套\n" +
                        "6. 代码长度有限制，太长可能导致运行不正常");
            }
            return true;
        } else if (id == android.R.id.home) {
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Runs each time the menu is prepared, after invalidateOptionsMenu in finishInit, so the
        // anchor view is captured once the toolbar items exist.
        saveMenuView = AppUtils2.findToolbarMenuItem((Toolbar) findViewById(R.id.toolbar), R.id.action_save);
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Replaces the value that onCreate skipped on recreation with the one written by
        // onSaveInstanceState.
        originalFieldReadOnly = savedInstanceState.getBoolean("orgFieldReadOnly");
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Make all fields editable.
        Field.readOnly = false;

    }

    @Override
    protected void onPause() {
        // restore readOnly state to original
        Field.readOnly = originalFieldReadOnly;
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the pre-editor readOnly value so recreation does not mistake the forced false for
        // the original state.
        outState.putBoolean("orgFieldReadOnly", originalFieldReadOnly);
    }

    private void finishInit(Bundle savedInstanceState) {
        // Runs on the main looper 100 ms after onCreate, once the base setup is complete.
        initOnce(savedInstanceState);

        // A missing file leaves the workspace as the base class set it up, with no load and no
        // history reset.
        if (new File(filePath).exists()) {
            loadFile();
        }

        // Rebuilding the menu triggers onPrepareOptionsMenu so saveMenuView gets filled in.
        invalidateOptionsMenu();
        reloadToolbox();
    }

    public void loadFile() {
        // Project files hold a document with an embedded workspace; any other file is read as raw
        // workspace XML.
        if (ProjectBrowserActivity.isProjectFile(filePath)) {

            // The project name is the file name up to its first dot, so "demo.bit.json" resets the
            // document to "demo".
            projectManager.reset(new File(filePath).getName().split("\\.", 2)[0]);
            String data = FileUtils.readTextFile(new File(filePath));
            String workspaceXml = null;
            if (data != null) {
                // On ok the embedded workspace XML is used; an unreadable file leaves workspaceXml
                // null, which loads the default program.
                switch (projectManager.parse(data)) {
                    case ok:
                        workspaceXml = projectManager.getOffline();
                        break;
                    case tooOld:  // 版本太旧
                        // A project saved by a newer app version returns early, loading nothing
                        // and leaving history untouched, and offers the update page or closing the
                        // editor.
                        DialogHelper.showConfirmDialog(this, getString(R.string.project_new_app_old), getString(R.string.query), this::openUpdatePage, this::closeActivity);
                        return;
                    // After this toast the switch ends and workspaceXml stays null, so the default
                    // program is loaded.
                    case fail:  //未能解析
                        DialogHelper.showToastWithDuration(R.string.load_file_error, 3);
                }
            }

            loadWorkspaceXml(workspaceXml);
        } else {
            // Plain XML files have no project metadata, so the document is reset with no name.
            projectManager.reset(null);

            String workspaceXml = FileUtils.readTextFile(filePath);
            loadWorkspaceXml(workspaceXml);
        }
        // Whatever was loaded becomes the single history entry, so undo cannot step back past the
        // loaded file.
        history.reset(getWorkspaceXml());
    }

    public boolean saveFile(String program) {
        Workspace workspace = getController().getWorkspace();
        try {
            // Set before writing; a failed write keeps the editor open, so no result is sent.
            fileChanged = true;
            // Project files store both the compiled program and the workspace XML; plain files
            // store only the workspace XML and ignore the program.
            if (ProjectBrowserActivity.isProjectFile(filePath)) {
                String workspaceXml = getWorkspaceXml();
                // A failed serialization is stored as an empty offline workspace rather than
                // aborting the save.
                if (workspaceXml == null) workspaceXml = "";

                projectManager.setProgram(program);
                projectManager.setOffline(workspaceXml);
                projectManager.setUpdateTime(null);
                // A failed write is turned into FileNotFoundException so it reaches the same catch
                // as the other failures and returns false.
                if (!FileUtils.writeText(projectManager.toString(), filePath)) throw new FileNotFoundException(filePath);
            } else {
                workspace.serializeToXml(new FileOutputStream(filePath));
            }
            DialogHelper.showToastText(getString(R.string.toast_workspace_saved));
            return true;
        } catch (BlocklySerializerException | FileNotFoundException e) {
            DialogHelper.showToastText(getString(R.string.toast_workspace_not_saved));
            return false;
        }
    }

    @Override
    protected CodeGenerationRequest.CodeGeneratorCallback getCodeGenerationCallback() {
        return codeGenerationCallback;
    }

    /**
     * Validates the generated line program and, only if every check passes, saves it and, once it
     * is written, closes the activity; any failed check shows a warning and returns with nothing
     * saved.
     */
    private void compileCode(String code) {
        // The input has one statement per line; blank lines are dropped and each line is trimmed
        // before any check.
        String[] lines = code.split("\n");
        ArrayList<String> codes = new ArrayList<>();
        ArrayList<String> timers = new ArrayList<>();

        // Line numbering starts after one slot for each board parameter; each timer found below
        // adds one more slot.
        int codeOffset = BoardManager.getParamItems().size();
        StringBuilder codeBuilder = new StringBuilder();//最终的代码
        Map<String, Integer> labels = new HashMap<>();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (line.length() > 0) {
                // Timer lines are set aside and counted; they are moved to the front of the
                // program later.
                if (line.startsWith("on t=")) {
                    codeOffset++;
                    timers.add(line);
                } else if (line.startsWith("label")) {
                    // A label or function line has its last character dropped to form the key,
                    // which maps to the index of the next ordinary line, so it takes no line of
                    // its own.
                    String label = line.substring(0, line.length() - 1);
                    if (labels.containsKey(label)) {
                        SnackbarHelper.makeShort(rootLayout, "请删除重复的标签！").setGravity(Gravity.CENTER).setWarningStyle().show();
                        return;
                    }
                    labels.put(label, codes.size());
                } else if (line.startsWith("func")) {
                    String label = line.substring(0, line.length() - 1);
                    if (labels.containsKey(label)) {
                        SnackbarHelper.makeShort(rootLayout, "请删除重复的函数！").setGravity(Gravity.CENTER).setWarningStyle().show();
                        return;
                    }
                    labels.put(label, codes.size());
                } else {
                    codes.add(line);
                }
            }
        }

        //检测定时器个数
        if (timers.size() > 2) {
            // More than two timer lines stops the save.
            SnackbarHelper.makeShort(rootLayout, "定时器不能超过2个！").setGravity(Gravity.CENTER).setWarningStyle().show();
            return;
        }

        int labelLineOffset = codeOffset + 1;//跳转代码需要加的偏移量

        //添加定时器的代码
        for (String s : timers) {
            // Timers are inserted one at a time at index 0, so they end up at the front in reverse
            // order of appearance.
            codes.add(0, s);
        }

        //检测标签跳转的合法性
        int ifCount = 0;
        int forCount = 0;
        boolean haveLoop = false;//标记是否有主循环
        Set<String> labelFound = new HashSet<>();
        for (int i = 0; i < codes.size(); i++) {
            String line = codes.get(i);
            if (line.startsWith("goto ")) {
                // The label name is everything after "goto "; it must match a key built from a
                // label or function line.
                String labelName = line.substring(line.indexOf("goto ") + 5);
                Integer pos = labels.get(labelName);
                if (pos == null) {
                    // The warning drops the first six characters of the unresolved name.
                    SnackbarHelper.makeShort(rootLayout, "请删除不存在的标签跳转：\n" + labelName.substring(6)).setGravity(Gravity.CENTER).setWarningStyle().show();
                    return;
                }
                labelFound.add(labelName);
                // Because timers now sit at the front, the offset already counts them, so the line
                // number still points at the labeled line.
                line = "goto " + (pos + labelLineOffset);
                codes.set(i, line);
                // A program counts as having a main loop only if it contains at least one goto.
                haveLoop = true;
            } else if (line.contains("gosub ")) {
                int pos = line.indexOf("gosub ");
                String labelName = line.substring(pos + "gosub ".length());
                Integer p = labels.get(labelName);
                if (p == null) {
                    SnackbarHelper.makeShort(rootLayout, "请删除不存在的函数调用：\n" + labelName.substring(5)).setGravity(Gravity.CENTER).setWarningStyle().show();
                    return;
                }
                labelFound.add(labelName);
                line = line.substring(0, pos) + "gosub " + (p + labelLineOffset);
                codes.set(i, line);
            } else if (line.equals("if")) {
                SnackbarHelper.makeShort(rootLayout, "if 语句的条件不可为空").setGravity(Gravity.CENTER).setWarningStyle().show();
                return;
            } else if (line.startsWith("if ")) {
                if (ifCount != 0) {
                    SnackbarHelper.makeShort(rootLayout, "\"如果\"判断语句不可嵌套，请检查").setGravity(Gravity.CENTER).setWarningStyle().show();
                    return;
                }
                ifCount = 1;
            } else if (line.equals("endif")) {
                ifCount = 0;
            } else if (line.startsWith("for ")) {
                // Each "for " raises the depth and each "next " lowers it; a fifth level of
                // nesting stops the save.
                forCount++;
                if (forCount > 4) {
                    SnackbarHelper.makeShort(rootLayout, "for 循环语句嵌套个数不能超过4").setGravity(Gravity.CENTER).setWarningStyle().show();
                    return;
                }
            } else if (line.startsWith("next ")) {
                forCount--;
            }
            codeBuilder.append(line);
            codeBuilder.append("\n");
        }
        //检测代码段是否有没用的定义
        for (String labelName : labels.keySet()) {
            // A label or function that no jump or call refers to stops the save; func_ names get
            // the function message, and all others get the label message.
            if (!labelFound.contains(labelName)) {
                if (labelName.startsWith("func_")) {
                    SnackbarHelper.makeShort(rootLayout, "该函数未被使用，为确保正常运行，请删除：\n" + labelName.substring(5)).setGravity(Gravity.CENTER).setWarningStyle().show();
                } else {
                    SnackbarHelper.makeShort(rootLayout, "该标签未被使用，为确保正常运行，请删除：\n" + labelName.substring(6)).setGravity(Gravity.CENTER).setWarningStyle().show();
                }
                return;
            }
        }

        if (!haveLoop) {
            SnackbarHelper.makeShort(rootLayout, "代码中必须添加一个主循环！").setGravity(Gravity.CENTER).setWarningStyle().show();
            return;
        }

        // The total counts parameter slots, timers and all lines. With 3 parameters, 1 timer and
        // 10 lines including the timer, it gives 5 + 10 - 1 = 14.
        codeOffset = labelLineOffset + codes.size() - 1;
        if (codeOffset > 100) {
            SnackbarHelper.makeShort(rootLayout, "生成的代码行数为: " + codeOffset + "\n已超过100行，请精简代码！")
                    .setGravity(Gravity.CENTER).setWarningStyle().show();
            return;
        }
        final String compiledCode = codeBuilder.toString();
        // Saving is posted to the main looper, so it runs after the callback's finally block has
        // dismissed the progress dialog.
        handler.post(() -> {
            saveAndFinish(compiledCode);
        });

    }

    private void saveAndFinish(String code) {
        // A failed write keeps the editor open with no result set; on success the result holds
        // fileChanged and a tab index of 2, and the activity finishes.
        if (!saveFile(sensorInitStrings + code)) return;
        Intent data = new Intent();
        data.putExtra("fileChanged", fileChanged);
        data.putExtra("resultTabSelectIndex", 2);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Connects Blockly code generation to compileCode; the base class gets it through
     * getCodeGenerationCallback.
     */
    private final CodeGenerationRequest.CodeGeneratorCallback codeGenerationCallback = new CodeGenerationRequest.CodeGeneratorCallback() {
        // Checks the generated code, then saves it.
        @Override
        public void onFinishCodeGeneration(final String generatedCode) {
            try {
                compileCode(generatedCode);
            } finally {
                // The progress dialog is dismissed even when compileCode returns early on a check
                // or throws.
                dismissProgress();
            }
        }

        @Override
        public void onCodeGenerationBegin() {
        }
    };

    @Override
    protected String getToolboxContentsXmlPath() {
        return toolboxXmlPath;
    }

    @Override
    protected List<String> getGeneratorsJsPaths() {
        return generatorsJsPaths;
    }

    @Override
    protected List<String> getBlockDefinitionsJsonPaths() {
        return blockDefinitionsJsonPaths;
    }

    /**
     * Starting resets the bar to 0 and, if no timer is running, adds 5 every 150 ms from a timer
     * thread, so the bar reaches 100 and closes itself after 20 ticks.
     */
    public void showProgress(boolean start) {
        if (start) {
            progressDialog.show();
            progressDialog.setProgress(0);

            if (progressTimer == null) {
                progressTimer = new Timer();
                progressTimer.schedule(new TimerTask() {

                    @Override
                    public void run() {
                        // Timer tasks run on a background thread, so each tick is posted to the
                        // main looper before touching the dialog.
                        handler.post(this::updateProgressTick);
                    }

                    private void updateProgressTick() {
                        progressDialog.incrementProgressBy(5);
                        if (progressDialog.getProgress() >= 100) {
                            progressDialog.dismiss();
                            if (progressTimer != null) {
                                progressTimer.cancel();
                                progressTimer.purge();
                                progressTimer = null;
                            }
                        }
                    }
                }, 150, 150);
            }
        } else {
            // Stopping closes the dialog once the animation has reached 25 or no timer runs;
            // before that it jumps the bar to 75 and lets the remaining ticks finish it.
            if (progressTimer == null || progressDialog.getProgress() >= 25) {
                progressDialog.setProgress(100);
                progressDialog.dismiss();
            } else {
                progressDialog.setProgress(75);
            }
        }
    }

    /**
     * Cancels any running animation before closing, so no tick can touch the dialog after
     * onDestroy or after code generation ends.
     */
    public void dismissProgress() {
        if (progressTimer != null) {
            progressTimer.cancel();
            progressTimer.purge();
            progressTimer = null;
        }
        progressDialog.setProgress(100);
        progressDialog.dismiss();
    }

    @Override
    protected int getActionBarMenuResId() {
        return R.menu.bitblockly_offline;
    }

}
