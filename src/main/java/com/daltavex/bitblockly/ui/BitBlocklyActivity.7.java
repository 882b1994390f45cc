package com.daltavex.bitblockly.ui;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.text.Html;
import android.util.Log;
import android.util.Size;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.Toolbar;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.JSParser;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.device.DeviceProgrammer;
import com.google.blockly.android.ui.BlockView;
import com.google.blockly.android.ui.BlockViewFactory;
import com.google.blockly.model.BlocklySerializerException;
import com.hjq.toast.ToastUtils;

import speech2.AsrPanel;
import speech2.VoiceController;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Set;

import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.AppUtils2;
import app.util.NavHistory;
import app.util.OrientationDetector;
import app.ui.ViewAnimator2;
import app.article.ArticleDocument;
import app.bluetooth.ConnectionHandle;
import app.control.button.CameraController;
import app.control.button.ComponentView;
import ui.control.ControlPanel;
import popup.PopupMenuItem;

public class BitBlocklyActivity extends BaseActivity
		implements SharedPreferences.OnSharedPreferenceChangeListener, AsrPanel, DeviceProgrammer.ProgramListener {

	private	NavHistory				codeWriter;

	private ViewGroup				loadingLayout;
	private CameraController		blocklyWebHost;
	private ControlPanel			blocklyEditor;
	private ArticleDocument			currentProject;
	private String					currentFilePath;
	private String					toolboxPath;
	private ViewGroup				rootLayout;
	private OrientationDetector 	deviceDataHelper;
	private static String			audioDirPath;

	private boolean			isWorkspaceDirty;
	private boolean			isLoading;
	private	boolean			destroyed			= false;
	private float			scaleX				= 1.0f;
	private float			scaleY				= 1.0f;
	private int				connectionRetries	= 0;
	private CodeGenCallback codeCallback		= null;
	private ImageView		imageViewStop;
	private ImageView		imageViewRun;
	private ImageView		operationButton;
	private ImageView		addButton;
	private ImageView		audioIndicator;
	private ImageView		deviceStatusIcon;
	private View			anchorView;

	private long			lastRunClickTime	= 0;

	private boolean			autoRunRequested;
	private boolean			connectPrompted		= false;
	private Runnable		pauseTask;						// 暂停后延迟执行的任务
	private JSParser		jsParser;
	private View			helpPanel;
	private WebView			webView;
	private long			lastLoadTime;

	private ConnectionHandle	bluetoothConnection;
	private ArrayList<VoiceController.AsrCommand> asrCommands;

	private boolean			isLogExpanded	= false;

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch	(item.getItemId())	{
			case	R.id.action_clear:	// 清空程序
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
		Toolbar toolbar = findViewById(R.id.toolbar);
		anchorView = AppUtils2.findToolbarMenuItem(toolbar, R.id.device_config);
		MenuItem menuItem = menu.findItem(R.id.device_config);
		// This holds the drawable resource id of the connection icon, not a count.
		// refreshOptionsMenuIfChanged compares against it to decide whether the menu needs
		// rebuilding.
		connectionRetries = getConnectionIconRes();
		if (menuItem != null) {
			menuItem.setIcon(connectionRetries);
		}

		// 正在连接时闪烁设备图标
		if (anchorView != null) {
			SparseArray<?> paramItems = BoardManager.getParamItems();
			// The icon blinks only while the connecting icon is shown and at least one parameter
			// item exists. Otherwise any running animation is cancelled and cleared.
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
		// This timestamp is the reference that onResume measures the 450 ms window against.
		lastLoadTime = System.currentTimeMillis();
		// The 550 ms delay is longer than the 450 ms resume window, so a quick resume can still
		// remove the task before it runs.
		if (blocklyWebHost != null)
			blocklyWebHost.getHandler().postDelayed(pauseTask, 550L);
		super.onPause();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
											@NonNull String[] permissions,
											@NonNull int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// One denied permission is enough to show the warning and skip the reload. An empty result
		// array counts as all granted.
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
		// A resume within 450 ms of the last pause counts as a brief interruption. The delayed
		// pause task (posted for 550 ms) is cancelled, and the refresh and host resume are
		// skipped.
		if (System.currentTimeMillis() - lastLoadTime < 450L) {
			if (blocklyWebHost != null)
				blocklyWebHost.getHandler().removeCallbacks(pauseTask);
			Log.i("blkrun", "ignore pause resume: " + getLocalClassName());
			return;
		}
		DialogHelper.refresh();
		stopVoiceRecognizer();
		if (blocklyWebHost != null) {
			blocklyWebHost.resume();
		}
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		bundle.putString("workspaceFilePath", currentFilePath);
		bundle.putString("toolboxXMLPath", toolboxPath);
		// pageStatus: 0 means the panel is not visible, 1 means visible and remotely locked, 2
		// means visible and not locked.
		int	pageStatus = 0;		// 页面不可见
		if (blocklyEditor != null && blocklyEditor.isLayoutVisible())
			pageStatus = blocklyEditor.isRemoteLocked() ? 1 : 2;
		bundle.putInt("pageStatus", pageStatus);
		// Saved as running if either the log is expanded or a connect prompt was shown.
		bundle.putBoolean("isRunning", isLogExpanded || connectPrompted);
		Log.d("bitblockly", "onSaveInstanceState");
		super.onSaveInstanceState(bundle);
	}

	@Override
	public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
		// A null key is ignored, so the equals checks below never see null.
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
		me.kareluo.ui.a_2 popupMenu = new me.kareluo.ui.a_2(this);
		popupMenu.u(1);
		ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
		menuItems.add(new PopupMenuItem(getString(R.string.select_toolbox)).setSelectable(false));
		String[] itemLabels;
		// The "custom" entry is offered only when BoardManager has a toolbox path. The
		// non-selectable header sits at position 0, so labels start at position 1 in the menu.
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
		popupMenu.s(menuItems);
		popupMenu.t((pos, item) -> onLoadedItemClicked(itemLabels, pos, item));
		popupMenu.j(view);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		if (hasFocus && !destroyed) {
			Log.d("focus", "bitblockly has focus");
			(blocklyWebHost == null ? new Handler() : blocklyWebHost.getHandler()).postDelayed(this::onFocusReady, 100L);
		}
	}

	@JavascriptInterface
	public void openInDialog(String url) {
		// JavaScript bridge calls arrive off the UI thread, so the work is posted back. Repeated
		// clicks are dropped.
		if (AppUtils2.isDoubleClick()) return;
		runOnUiThread(() -> showWebviewDialogFor(url));
	}

	@JavascriptInterface
	public void openTaobaoGoods(String url) {
		if (AppUtils2.isDoubleClick()) return;
		blocklyWebHost.getHandler().post(() -> openWithSystemApp(url));
	}

	@JavascriptInterface
	public void openTaobaoShop(String url) {
		if (AppUtils2.isDoubleClick()) return;
		blocklyWebHost.getHandler().post(() -> openWithBrowser(url));
	}

	public float getCanvasScaleX() {
		return scaleX;
	}

	/**
	 * 弹出与控件关联的事件积木列表
	 */
	public void showComponentEventBlocks(View view, ComponentView.Type type, int componentId) {
		if (jsParser == null) return;
		Set<String> eventKeys = jsParser.eventBlockIds.keySet();
		// With no event blocks registered, no menu is shown at all.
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
		me.kareluo.ui.a_2 popupMenu = new me.kareluo.ui.a_2(this);
		popupMenu.u(1);
		ArrayList<PopupMenuItem> menuItems = new ArrayList<>();
		for (String key : eventKeys) {
			BlockView blockView = blockViewFactory.getViewById(jsParser.eventBlockIds.get(key));
			// Block type matching is a substring test against the "|"-joined type list.
			if (blockView == null || !blockTypes.contains(blockView.getBlock().getType())) {
				continue;
			}
			// 键由三段组成，第二段为控件编号
			String[] parts = key.split(":");
			// Only keys with exactly three ":"-separated parts whose trimmed middle part equals
			// the component id are listed. For example, "a: 3 :b" matches id 3. If no key matches,
			// the menu is shown empty.
			if (parts.length != 3 || !String.valueOf(componentId).equals(parts[1].trim())) {
				continue;
			}
			menuItems.add(new PopupMenuItem(key).setViewBinder(itemView -> applyBlockDrawable(blockView, itemView)));
		}
		popupMenu.s(menuItems);
		popupMenu.t((pos, item) -> scrollToSelectedBlock(menuItems, pos, item));
		popupMenu.j(view);
	}

	public float getCanvasScaleY() {
		return scaleY;
	}

	/**
	 * 运行程序，正在运行时重新运行
	 */
	public void runProgram() {
		if (bluetoothConnection == null) {
			bluetoothConnection = new ConnectionHandle(this);
		}
		updateCurrentFileIndex();
		int delay = 10;
		int appMode = AppConfig.getInstance().getAppMode();
		boolean restarted = false;
		// In control mode (app mode 1) an empty workspace may still run. In other modes an empty
		// workspace aborts with a toast.
		boolean controlMode = appMode == 1;
		// jsParser and currentProject must already be set here, because both are dereferenced
		// without a null check.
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
			// If a run is already in progress, it is stopped and the new start waits 1000 ms
			// instead of 10, giving the stop time to take effect. startRun is told this was a
			// restart.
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

	/**
	 * z is passed straight to setRunning. The code callback is cancelled even when nothing is
	 * running, and the loading layout is hidden in every case.
	 */
	public void stopProgramInternal(boolean z) {
		if (codeCallback != null) {
			codeCallback.cancel();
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
		// The control-mode check comes before the double-click guard, so the toast appears on
		// every tap.
		if (AppConfig.getInstance().getAppMode() == 1) {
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
		// Help is detected by the page name in the current URL. With no URL loaded, this returns
		// false.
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
		stopProgram();
		Intent intent = new Intent(getString(R.string.filebrowser_show_action));
		intent.putExtra("rootPath", AppConfig.bitmakeDir);
		intent.putExtra("isSelectFile", true);
		intent.putExtra("confirmMessage",
				"请注意：加载模板会清除当前的用户程序，且无法撤销！！！" + "\n\n确定要加载该模板吗？");
		intent.putExtra("deviceLevel", currentProject.getVersion());
		intent.putExtra("fileExt", ".bitmaker");
		intent.putExtra("titlePrefix", "选择项目模板");
		// The chosen template comes back through request code 102. Any running program is stopped
		// before the browser opens.
		startActivityForResult(intent, 102);
	}

	/**
	 * 清除帮助页面
	 */
	public void clearHelpPage() {
		if (webView == null) return;

		findViewById(R.id.layoutHelp).setVisibility(View.GONE);
		webView.loadUrl("");
		webView.clearHistory();
	}

	/**
	 * 菜单：连接状态图标变化时刷新菜单
	 */
	public void refreshOptionsMenuIfChanged() {
		int newRetries = getConnectionIconRes();
		// The menu is rebuilt only when the icon resource actually changes.
		if (connectionRetries != newRetries) {
			invalidateOptionsMenu(); // -> onPrepareOptionsMenu()
		}
	}

	/**
	 *  加载程序
	 */
	public void loadProject() {
		String workspacePath = null, jsonStr = null;
		if (ProjectBrowserActivity.isProjectFile(currentFilePath)) {
			jsonStr = FileUtils.readTextFile(new File(currentFilePath));
			currentProject = new ArticleDocument(BoardManager.getDeviceLevel());
			// The project name is the file name up to its first dot, so "demo.v2.bitmaker" gives
			// "demo".
			currentProject.reset(new File(currentFilePath).getName().split("\\.", 2)[0]);
			// If the file cannot be read, parsing is skipped and loadWorkspace receives a null
			// path.
			if (jsonStr != null) {
				switch (currentProject.parse(jsonStr)) {
					case ok:
						currentProject.syncSensors();
						workspacePath = currentProject.getBlocks();
						// 刷新面板
						getBlocklyUiController().refreshPanels(true);
						Size newSize = blocklyEditor.getCtrlPanel().getViewSize();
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
							// A stored size with a zero or negative side cannot give a ratio, so
							// the scale is reset instead.
							resetScale();
						}
						break;
					case fail:
						// Parse failure and too-old files both mark loading as pending and return
						// before any workspace is loaded. The dialog callbacks decide what happens
						// next.
						isLoading = true;
						DialogHelper.showMessageWithDismiss(this, R.string.load_file_error, R.string.message,
								this::onDialogDismissed);
						return;
					case tooOld:
						isLoading = true;
						DialogHelper.showTwoButtonDialog(this, getString(R.string.project_new_app_old), getString(R.string.query),
								"下载最新版",
								this::onOpenSoftwareUpdate, getString(R.string.close),
								this::onExitClicked);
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
						this::openUpdatePage, getString(R.string.close), this::onCloseClicked);
				return;
			}
			// 显示设备内代码入口
			final String program = currentProject.getProgram();
			final TextView v = findViewById(R.id.textViewDeviceCodeInside);
			if (v != null) {
				// The device-code entry appears only when the stored program text contains "let".
				if (program != null && program.contains("let")) {
					v.setVisibility(View.VISIBLE);
					v.setOnClickListener(new View.OnClickListener() {
						private long lastClick = 0;
						@Override
						public void onClick(View view) {
							// Clicks within 2000 ms of the previous one are ignored.
							if (System.currentTimeMillis() - lastClick < 2000) return;
							lastClick = System.currentTimeMillis();
							DialogHelper.showYesNoDialog(
									BitBlocklyActivity.this,
									view,
									R.string.program_stop_query,
									isRunning2(),
									new DialogHelper.ChoiceListener() {
										@Override
										public void onConfirm() {
											stopProgram();
											BoardManager.openBitBasicEditor(BitBlocklyActivity.this,
													getWorkspaceFilePath(), 1);
										}
										@Override
										public void onCancel() {
											// Both choices open the editor. Confirm stops the
											// running program first, while cancel reloads the
											// current program instead.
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
				// The loaded workspace is re-serialized so that the stored blocks and the history
				// baseline match what the editor now holds. If serialization fails, both keep
				// their previous values.
				workspacePath = serializeWorkspace();
				currentProject.setBlocks(workspacePath);
				codeWriter.reset(workspacePath);
			} catch (BlocklySerializerException e) {
				e.printStackTrace();
			}
			// Cleared after re-serialization so that loading alone does not count as a user edit.
			currentProject.setModified(false);
		}
		else {	// 非项目文件
			// For non-project files the result of loadWorkspace is not checked, and no project
			// object is rebuilt.
			loadWorkspace(FileUtils.readText(currentFilePath), true);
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
		// When checked, the indicator is always hidden regardless of recorded files.
		if (isChecked) {
			audioIndicator.setVisibility(View.INVISIBLE);
			return;
		}
		FilenameFilter filter = (dir, name) -> name.endsWith(".m4a");
		// list returns null when the path is not a readable directory. That case, like having no
		// .m4a files, hides the indicator.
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

}
