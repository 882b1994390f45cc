/*
 * Lists one directory of folders and files and lets the user browse, search, rename, delete, copy,
 * move, extract and collect items, then either opens a tapped file or returns its path to the
 * caller. Three path fields hold the shared state: currentPath is the folder on screen, currentDir
 * is the floor the user cannot climb above, and rootDir is where the screen started. Most actions
 * change those fields or the disk and then call reloadList, which re-reads the folder into
 * fileList and folderNames and notifies the inner FileAdapter. Copy and move keep a prefixed path
 * in BitSensorApplication.currentUserPath and switch clipMode and pasteInProgress, so later
 * listings show only folders. Media brought in by pickers, the camera or the video recorder comes
 * back through onActivityResult and is handled after a short Handler delay, so the progress bar is
 * drawn first.
 */
package com.daltavex.bitsensorctrlcenter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.hardware.usb.UsbManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.SparseArray;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.RecyclerView;

import app.audio.PlayDialogHelper;
import app.audio.RecordDialogHelper;
import app.scan.ServiceBoundActivity;
import dates.CalendarHelper;
import dialogs.AppDialog;
import encode.GifComposer;
import encode.VideoComposer;
import export.ExportListener;
import frames.ServiceHelper;
import cache.CacheSignature;
import adapter.ItemAdapter;
import adapter.ItemViewHolder;
import menu.PopupMenuItem;
import property.PropertyListDialog;
import app.util2.UriPathResolver;
import view.Field2;
import sound.SoundEffectHelper;
import app.ui.RoundedCornersTransform;
import app.ui.ViewAnimator2;
import app.util.AppUtils2;
import app.util.BitmapUtils;
import app.util.DialogHelper;
import app.util.FileIntents;
import app.util.FileUtils;
import app.util.MediaLink;
import app.util.SerializableSparseArray;
import app.util.SnackbarHelper;
import app.dornevia.web.Downloader;

import cn.hzw.doodle.DoodleActivity;
import cn.hzw.doodle.DoodleParams;

import co.lujun.androidtagview.TagContainerLayout;
import co.lujun.androidtagview.TagView;

import com.appeaser.sublimepickerlibrary.SublimePicker;
import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListener;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.LinkFileDialog;
import com.daltavex.bitsensorctrlcenter.dialog.RecyclerDialogFactory;
import com.daltavex.bitsensorctrlcenter.dialog.VideoParamsDialog;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.utils.ui.ImagePreviewActivity;
import com.daltavex.bitsensorctrlcenter.website.WebViewActivity;
import com.daltavex.bittoy.Brand;
import com.daltavex.bittoy.ToyProjectsFragment;
import com.bumptech.glide.Glide;
import com.github.mjdev.libaums.UsbMassStorageDevice;
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecordVideoRequestOption;
import com.mingyuechunqiu.recordermanager.data.bean.RecorderOption;

import in.srain.cube.views.GridViewWithHeaderAndFooter;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The inherited helpers isLandscape, hideSystemUi and getWasLandscape drive orientation and
 * system-bar handling in onCreate, onResume and dispatchTouchEvent.
 */
public class FileBrowserActivity extends ServiceBoundActivity {

    /**
     * Used both for a new blank drawing and for editing an image opened from the preview screen. A
     * RESULT_OK reply just triggers refresh so the saved drawing appears.
     */
    public static final int REQUEST_ID_DOODLE = 100;
    /**
     * Despite its name, this is the request code for ImagePreviewActivity. When the preview's edit
     * button returns "photoPath", onActivityResult hands that image to DoodleActivity.
     */
    public static final int REQUEST_ID_CAMERA = 120;

    /**
     * The private codes below are for the system image, audio and video pickers and for camera
     * capture. Each one maps to one branch of onActivityResult.
     */
    private static final int REQUEST_ID_IMG = 121;
    private static final int REQUEST_ID_AUDIO = 122;
    private static final int REQUEST_ID_VIDEO = 123;
    private static final int REQUEST_ID_CAPTURE = 124;

    /**
     * Orders folders for the folder tags. With sortByName it compares names case-insensitively;
     * otherwise the newest-modified folder comes first, e.g. times 300 and 100 sort as 300, 100.
     */
    private static class FileNameComparator implements Comparator<File> {
        private final boolean sortByName;

        FileNameComparator(boolean sortByName) {
            this.sortByName = sortByName;
        }

        @Override
        public int compare(File o1, File o2) {
            // Both names are read up front but only the name branch uses them.
            String n1 = o1.getName();
            String n2 = o2.getName();
            if (sortByName) {
                return n1.compareToIgnoreCase(n2);
            }
            // Explicit comparisons avoid narrowing a long time difference to an int, which could
            // overflow and flip the sign.
            if (o1.lastModified() < o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() == o2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }
    }

    /**
     * Pending paste action shown on the paste bar. enumExtract is set only by tapping a .zip file
     * in openItem; copy and move come from the item menu or from the clipboard marker.
     */
    private enum ClipMode {
        enumNone,
        enumCopy,
        enumMove,
        enumExtract
    }

    private View rootLayout;
    private ViewGroup pasteLayout;
    private TextView pasteTextView;
    private ImageView pasteImageView;
    private TextView pathTextView;
    private ProgressBar progressBar;

    private View emptyView;
    private GridViewWithHeaderAndFooter gridView;
    private FileAdapter adapter;
    private ViewGroup folderHeader;
    /**
     * Folder names in the same order as the tags in folderTagLayout. A tag click uses its position
     * to index this list, so any tag that has no matching name must come after all the names.
     */
    private List<String> folderNames;
    private TagContainerLayout folderTagLayout;

    /**
     * The folder being listed. It changes on every navigation and is the target for new, pasted
     * and imported files.
     */
    private String currentPath; // 当前显示的目录
    /**
     * The navigation floor. enterFolder("..") and goUp stop here, and the breadcrumb path is shown
     * relative to it.
     */
    private String currentDir; // 当前根目录
    /**
     * The starting root that jumpToRoot, the root menu and the back key restore.
     */
    private String rootDir; // 起始根目录
    /**
     * This is the list the adapter was built with. reloadList refills it in place and then
     * notifies the adapter, so it must not be replaced by a new list.
     */
    private final List<File> fileList = new ArrayList<>(); // 保存当前文件列表

    private boolean isSelectFile; // 是否选择文件模式
    private String confirmMessage = null; // 选择文件模式为true时的确认提示
    private boolean showFolder; // 是否显示文件夹
    /**
     * After parseFileExt, this is either one suffix beginning with "." or a run of "*."-prefixed
     * suffixes; null switches filtering to acceptFileByName. An empty string becomes ".", so only
     * names ending in a dot pass.
     */
    private String fileExt = null; // 显示指定扩展名的文件, "*.txt*.bin", ".txt", "", null
    private String titlePrefix = null; // 标题前缀

    private boolean showAdd = false; // 是否显示加号菜单
    private boolean saveAsMode = false; // 是否另存为模式

    /**
     * Set only from the "audioRecordMode" extra. It picks the audio add-menu and plays tapped
     * files in the record player.
     */
    private boolean audioRecordMode = false; // 是否为录音文件模式
    /**
     * While true, both filters drop plain files so the user can only choose a destination folder,
     * and reloadList does not show the empty view.
     */
    private boolean pasteInProgress = false; // 当前是否用于粘贴模式
    /**
     * Set once the user enters a folder through enterFolder. After that, leaving the root needs a
     * second back press confirmed through a snackbar.
     */
    private boolean exitArmed = false; // 可以退出界面

    /**
     * Replaced in onCreate with the current brand's path. reloadList uses it to pick the
     * breadcrumb's root label.
     */
    private String brandPath = AppConfig.bitmakeDir;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Images or folders picked for GIF/MP4 export. addToCollection keeps them ordered by
     * modification time, oldest first.
     */
    private final List<RecyclerDialogFactory.FileItem> collectedFiles = new ArrayList<>(); // 收集的文件
    private ClipMode clipMode = ClipMode.enumNone; // 文件复制模式或移动模式


    // 以下变量用于选择固件文件事件后传递给父类
    private int deviceAddr = -1; // 所选择固件对应的模块地址
    /**
     * The field starts at -1, but a fresh launch without the extra sets 0xFFFFFFFFL in onCreate.
     */
    private long deviceId = -1; // 所选择固件对应的模块EUI
    private int deviceLevel = -1; // 所选择的设备模块等级
    private SerializableSparseArray<Field2> sensorInfo = null; // 所选择的模块的信息列表

    /** USB 授权广播接收器 */
    private final BroadcastReceiver usbReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // A broadcast without an action is ignored before the string comparison.
            if (action == null) return;

            if (action.equals("com.daltavex.USB_FLASH_PERMISSION")) {
                boolean granted = intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false);
                if (granted) { // 用户选择了"允许"
                    UsbMassStorageDevice usbDevice = ProjectBrowserActivity.findUsbDevice(context);
                    if (usbDevice != null) {
                        int requestCode = intent.getIntExtra("requestCode", 0);
                        if (requestCode == 3) {
                            boolean isAddAudio = intent.getBooleanExtra("isAudio", false);
                            String destPath = intent.getStringExtra("destDir");
                            ProjectBrowserActivity.importFromUsb(FileBrowserActivity.this, usbDevice, isAddAudio, destPath);
                        }
                    }
                }
            }
        }
    };

    /**
     * Time of the last exit-confirmation snackbar. onBackPressed exits for real on a second press
     * within 2000 ms of it.
     */
    private long lastBackTime = 0;
    /**
     * Stored in lower case by setSearchFilter and compared against lower-cased names in both
     * filters.
     */
    private String searchText = ""; // 如果不为空则为搜索模式
    /**
     * Set by scrollToFile. convert flashes the title of that row once when it is bound, then
     * resets the value to -1.
     */
    private int pendingScrollIndex = -1; // 等待滚动到看得见的索引位置
    /**
     * Filled only when the listed path ends in "/blkImage". convert marks the matching file with a
     * cover badge.
     */
    private String coverFileName = null; // bitblkImage目录的封面图片名称（如果存在）
    // 刚创建或修改的文件,当此值不为空时将滚动到此文件，并清空此值
    public String lastFileName = null;

    /**
     * Newest first: a file modified later sorts before an older one, and equal times compare as 0.
     */
    private static int compareModifiedDesc(File file1, File file2) {
        if (file1.lastModified() < file2.lastModified()) {
            return 1;
        } else if (file1.lastModified() == file2.lastModified()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * The same newest-first order as compareModifiedDesc, as a reusable Comparator. reloadList
     * sorts the plain files with it.
     */
    public static class ModifiedDescComparator implements Comparator<File> {

        @Override
        public int compare(File o1, File o2) {
            if (o1.lastModified() < o2.lastModified()) {
                return 1;
            } else if (o1.lastModified() == o2.lastModified()) {
                return 0;
            } else {
                return -1;
            }
        }

    }

    /**
     * Oldest first. exportCollection uses it when frames should follow the order they were taken
     * in.
     */
    private static int compareModifiedAsc(File file1, File file2) {
        if (file1.lastModified() > file2.lastModified()) {
            return 1;
        } else if (file1.lastModified() == file2.lastModified()) {
            return 0;
        } else {
            return -1;
        }
    }

    /**
     * Used as a FileFilter only for its side effect: it always returns false, so listFiles yields
     * nothing, while image files are added to imgList. Only direct children are seen; nested
     * folders are not walked.
     */
    private static boolean collectImageFile(ArrayList<File> imgList, File imgFile) {
        if (AppConfig.isImageFile(imgFile.getName())) { // 遇到图像文件，添加
            imgList.add(imgFile);
        }
        return false;
    }

    /**
     * Sorts the frames, names the output from the current time, and hands a listener to the GIF or
     * MP4 encoder that drives a progress dialog. With sortByDate the oldest frame comes first;
     * otherwise the newest does, not name order. Output goes into currentDir, not the folder on
     * screen.
     */
    private void exportCollection(final ArrayList<File> imgList, final ServiceHelper<Bitmap> bmpHelper, final boolean isToGif, float fps, final boolean bgBlack, final boolean sortByDate) {
        if (sortByDate) {
            Collections.sort(imgList, (file1, file2) -> compareModifiedAsc(file1, file2));
        } else {
            Collections.sort(imgList, (file1, file2) -> compareModifiedDesc(file1, file2));
        }

        // The fixed locale keeps the stamp in ASCII digits whatever the device locale is. The
        // pattern gives names such as "<yyyyMMdd_HHmmss>.gif".
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        final String fileName;

        if (isToGif) {
            fileName = df.format(new Date()) + ".gif";
        } else {
            fileName = df.format(new Date()) + ".mp4";
        }
        // onFinish resets currentPath to currentDir so the new file is in the listing the user
        // sees.
        final String outFile = currentDir + "/" + fileName;

        ExportListener<String> exportListener = new ExportListener<String>() {

            // Created in onStart. The other callbacks use pd, so they rely on the encoder calling
            // onStart before them.
            private ProgressDialog pd = null;

            @Override
            public void onStart() {
                pd = new ProgressDialog(FileBrowserActivity.this);
                //设置水平进度条
                pd.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                pd.setCanceledOnTouchOutside(false);
                pd.setProgress(0);
                pd.setMessage("正在合成...");
                //显示进度对话框
                pd.show();
            }

            @Override
            public void onSuccess(String s) {
                pd.dismiss();
                DialogHelper.showTwoButtonDialog(FileBrowserActivity.this, "请到图片根目录下查看：" + fileName, "合成成功",
                        "立即查看", v -> openResult(outFile, v), getString(R.string.close), null);
            }

            private void openResult(String outFile, View v) {
                // 立即查看
                Intent intent = new Intent(FileBrowserActivity.this, ImagePreviewActivity.class);
                intent.putExtra("imgUrl", outFile);
                startActivity(intent);
            }

            // The encoder reports progress as a string of a whole percent. Integer.parseInt throws
            // on anything else, such as "12.5".
            @Override
            public void onProgress(String progss) {
                pd.setMessage("正在合成..." + progss + "%");
                pd.setProgress(Integer.parseInt(progss));
            }

            @Override
            public void onFinish() {
                currentPath = currentDir;
                refresh();
            }

            // On failure the half-written output is deleted. The dialog stays up with the error,
            // can be closed by touching outside, and closes by itself after 10 seconds.
            @Override
            public void onFailure(String message) {
                pd.setProgress(0);
                pd.setMessage(message);
                pd.setCanceledOnTouchOutside(true);

                // 删除未完成的文件并延时关闭进度框
                File gifFile = new File(outFile);
                if (gifFile.exists()) {
                    gifFile.delete();
                }
                handler.postDelayed(() -> dismissProgress(), 10000);
            }

            private void dismissProgress() {
                pd.dismiss();
            }
        };

        // The GIF path takes a background color, black or white by user choice. The MP4 path takes
        // none.
        if (isToGif) {
            if (bgBlack) {
                GifComposer.encodeGif(bmpHelper, fps, Color.BLACK, exportListener, outFile);
            } else {
                GifComposer.encodeGif(bmpHelper, fps, Color.WHITE, exportListener, outFile);
            }
        } else {
            VideoComposer.encodeVideo(bmpHelper, fps, exportListener, outFile);
        }
    }

    /**
     * Available only when the root is the picture folder or a folder ending in "blkImage".
     * Collected folders add their direct image children and collected files are added as they are,
     * so a file may appear twice if its folder was also collected.
     */
    private void onMakeVideoClick(View view) {
        if (!currentDir.equals(AppConfig.pictureDir) && !currentDir.endsWith("blkImage")) {
            DialogHelper.showTextMessage(this, "当前模式下不可制作视频");
            return;
        }

        final ArrayList<File> imgList = new ArrayList<>();

        for (RecyclerDialogFactory.FileItem fileItem : collectedFiles) {
            if (fileItem.file.isDirectory()) {
                fileItem.file.listFiles(file -> collectImageFile(imgList, file));
            } else {
                imgList.add(fileItem.file);
            }
        }

        int totalImage = imgList.size();
        // Between 1 and 600 frames are allowed. For example, 0 or 601 shows the count and stops
        // before any encoder starts.
        if (totalImage == 0 || totalImage > 600) {
            DialogHelper.showTextMessage(this, "总图片数量 " + totalImage + " 张，图片数量必须在1～600之间！");
            imgList.clear();
            return;
        }

        // Supplies frames to the encoders lazily. next skips files that fail to decode and returns
        // null once the list runs out, so a call after hasNext returned true can still give null
        // if every remaining file fails.
        ServiceHelper<Bitmap> bitmapHelper = new ServiceHelper<Bitmap>() {

            private int index = 0;

            @Override
            public void prepare() {
            }

            @Override
            public boolean hasNext() {
                return index < size();
            }

            @Override
            public Bitmap next() {
                while (index < size()) {
                    File imgFile = imgList.get(index++);

                    String imgFullName = imgFile.getAbsolutePath();
                    // Each frame is decoded subsampled toward 500x500 to limit memory over up to
                    // 600 images, then turned upright using its EXIF rotation.
                    Bitmap bmp = BitmapUtils.decodeSampledFile(imgFullName, 500, 500);
                    if (bmp != null) {
                        int degree = BitmapUtils.readExifRotation(imgFullName);
                        bmp = BitmapUtils.rotateBitmap(bmp, degree);
                        return bmp;
                    }
                }
                return null;
            }

            @Override
            public int size() {
                return imgList.size();
            }

            @Override
            public void onFrameDone(Bitmap bmp) {
            }

            @Override
            public void onComplete() {
            }

        };

        final VideoParamsDialog dialog = new VideoParamsDialog(this);
        // The dialog passes back output type, frame rate, background color and ordering, and all
        // four go straight to exportCollection.
        dialog.show(totalImage, (isToGif, fps, bgBlack, sortByDate) ->
                exportCollection(imgList, bitmapHelper, isToGif, fps, bgBlack, sortByDate));
    }

    /**
     * Shows the collected list. Tapping an entry asks before removing it, the negative button asks
     * before clearing everything, and the positive button starts video or GIF export.
     */
    private void onCollectionClick(View view) {
        if (collectedFiles.size() == 0) {
            DialogHelper.showTextMessage(this, "没有收集图片，收集的图片可用于合成视频动画！\n请长按图片文件，在弹出的菜单点击收集。");
            return;
        }

        RecyclerDialogFactory factory = new RecyclerDialogFactory(this);
        AppDialog dialog = factory.createImageDialog("收集的文件",
                "点击文件可以从列表中移除。",
                collectedFiles, (dialog1, which) -> this.confirmRemove(dialog1, which));

        // createImageDialog can return null, in which case nothing is shown.
        if (dialog != null) {
            dialog.setNegativeText(getString(R.string.clear)).setNegativeClick(v -> confirmClear(dialog, v));

            dialog.setPositiveText("合成视频").setPositiveClick(v -> onMakeVideoClick(v));

            dialog.show();
        }
    }

    private void confirmClear(AppDialog appDialog, View v) {
        DialogHelper.showQueryDialog(this, "确定要清除列表吗？", view -> clearCollection(appDialog, view));
    }

    /**
     * The dialog shows collectedFiles directly, so after clearing, its adapter is told to redraw
     * when it is a RecyclerView adapter.
     */
    private void clearCollection(AppDialog appDialog, View v) {
        collectedFiles.clear();
        Object o = appDialog.getAdapter();
        if (o instanceof RecyclerView.Adapter<?>) {
            ((RecyclerView.Adapter<?>) o).notifyDataSetChanged();
        }
    }

    /**
     * which indexes collectedFiles directly because the dialog lists that same list in the same
     * order.
     */
    private void confirmRemove(DialogInterface dialog, int which) {
        DialogHelper.showQueryDialog(this, "确定要从列表中移除该项吗？\n\n" + collectedFiles.get(which).file.getName(), view -> removeCollectedItem(which, dialog, view));
    }

    private void removeCollectedItem(int which, DialogInterface dialog, View view) {
        collectedFiles.remove(which);
        Object o = ((AppDialog) dialog).getAdapter();
        if (o instanceof RecyclerView.Adapter<?>) {
            ((RecyclerView.Adapter<?>) o).notifyDataSetChanged();
        }
    }

    /**
     * Clearing the application-wide marker also hides the paste icon on the next reloadList, not
     * just the bar on this screen.
     */
    private void onCancelPasteClick(View view) {
        BitSensorApplication.currentUserPath = "";
        adapter.setClipMode(ClipMode.enumNone);
    }

    private void onAddFolderClick(View view) {
        createFolder();
    }

    /**
     * The clipboard marker is a two-character prefix plus an absolute path: "C:/x/a.png" means
     * copy "/x/a.png" and "M:" means move. checkTargetDir may reject the current folder as a
     * target; otherwise the adapter enters the matching paste mode.
     */
    private void onPasteClick(View view) {
        if (BitSensorApplication.currentUserPath.startsWith("C:")) { // 复制文件
            String copyFullName = BitSensorApplication.currentUserPath.substring(2);
            if (!ProjectBrowserActivity.checkTargetDir(copyFullName, currentPath)) {
                return;
            }
            adapter.currentFile = new File(copyFullName);
            adapter.setClipMode(ClipMode.enumCopy);
        } else if (BitSensorApplication.currentUserPath.startsWith("M:")) { // 移动文件
            String moveFullName = BitSensorApplication.currentUserPath.substring(2);
            if (!ProjectBrowserActivity.checkTargetDir(moveFullName, currentPath)) {
                return;
            }
            adapter.currentFile = new File(moveFullName);
            adapter.setClipMode(ClipMode.enumMove);
        } else {
            // A marker with neither prefix is discarded so the paste icon does not come back.
            BitSensorApplication.currentUserPath = "";
            DialogHelper.showToastText("剪贴板中的文件信息无效！");
        }
        // The paste icon is hidden in every branch, including a rejected target.
        view.setVisibility(View.GONE);
    }

    /**
     * which follows the order of the size list built in onAddMenuItem: 0 gives 500x500, 1 gives
     * 300x300, 2 gives 100x100, and any other value falls back to 500x500. The drawing is saved
     * into the folder on screen.
     */
    private void onDoodleSizeSelected(DialogInterface dialog, int which) {
        DoodleParams params = new DoodleParams();
        switch (which) {
            case 1:
                params.imageWidth = 300;
                params.imageHeight = 300;
                break;
            case 2:
                params.imageWidth = 100;
                params.imageHeight = 100;
                break;
            default:
                params.imageWidth = 500;
                params.imageHeight = 500;
                break;
        }
        params.mSavePath = currentPath;
        params.mSavePathIsDir = true;
        DoodleActivity.startActivityForResult(this, params, REQUEST_ID_DOODLE);
    }

    /**
     * The chosen path is not used. The link dialog has already written its file into the current
     * folder, so a refresh is enough.
     */
    private void onPhotoDirPicked(String path) {
        refresh();
    }

    /**
     * Positions follow the image branch of showAddMenu: new drawing, album image, camera, album
     * video, record video, website, USB, media link. It always returns true so the popup treats
     * the click as handled.
     */
    private boolean onAddMenuItem(int position, PopupMenuItem menuItem) {
        switch (position) {
            case 0: // 新建图片
                DialogHelper.createSimpleChoiceDialog(this, "选择图片种类", new String[]{
                        "大图片 - 500x500", "中图片 - 300x300", "小图片 - 100x100"}, this::onDoodleSizeSelected, null, null).show();
                break;
            case 1: // 从相册添加图片
                pickImage(this);
                break;
            case 2: // 调用摄像头
                takePhoto(this);
                break;
            case 3: // 从相册添加视频
                pickVideo(this);
                break;
            // The recording is written straight into the current folder under a time-stamped name
            // built by recordVideo.
            case 4: // 录制视频
                String dir = currentPath;
                recordVideo(this, dir);
                break;
            case 5: // 从网站添加图片
                Intent intent = new Intent(FileBrowserActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://m.acme.example/photolib.htm");
                intent.putExtra("imageSavePath", currentPath);
                startActivity(intent);
                break;
            // false selects image import from USB into the current folder.
            case 6: // 从优盘复制
                ProjectBrowserActivity.requestUsbImport(this, false, currentPath);
                break;
            case 7: // 添加媒体链接
                LinkFileDialog dialog = new LinkFileDialog(FileBrowserActivity.this);
                dialog.setListener(path -> onPhotoDirPicked(path));
                dialog.showForFile(currentPath);
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Reloads only when the record dialog reports a change, keeping the scroll position.
     */
    private void onImageDirResult(boolean isModified) {
        if (isModified) {
            reloadList(true);
        }
    }

    /**
     * Positions follow the audio branch of showAddMenu: record, sound effect, audio album,
     * website, USB.
     */
    private boolean onAudioMenuItem(int position, PopupMenuItem menuItem) {
        switch (position) {
            case 0: // 从麦克风录音添加
                RecordDialogHelper.showRecordDialog(this, currentPath, f -> onImageDirResult(f));
                break;
            case 1: // 制作音频效果文件
                SoundEffectHelper helper = new SoundEffectHelper();
                helper.show(this, currentPath, new DialogHelper.InputListener() {
                    @Override
                    public void onCancel() {

                    }

                    @Override
                    public void onInput(String s) {
                        reloadList(true);
                    }
                });
                break;
            case 2: // 从音频库添加
                FileBrowserActivity.pickAudio(this);
                break;
            case 3: // 从网站添加
                Intent intent = new Intent(FileBrowserActivity.this, WebViewActivity.class);
                intent.putExtra("url", "https://m.acme.example/soundlib.htm");
                intent.putExtra("audioSavePath", currentPath);
                startActivity(intent);
                break;
            case 4: // 从优盘复制
                ProjectBrowserActivity.requestUsbImport(this, true, currentPath);
                break;
        }
        return true;
    }

    /**
     * The firmware menu has one item. Other positions do nothing but still count as handled.
     */
    private boolean onFirmwareMenuItem(int position, PopupMenuItem menuItem) {
        if (position == 0) {
            Downloader.openWebPage(this, "https://www.acme.example/upfile/app/doc/index.php?s=/8");
        }
        return true;
    }

    /**
     * Serves the long-press menu of a folder tag, whose order is rename, delete and, in image
     * folders only, collect. The path is joined so a trailing "/" on currentPath does not double.
     */
    private boolean onFileMenuItem(String name, int position, PopupMenuItem menuItem) {
        String fullPath;
        if (currentPath.endsWith("/")) {
            fullPath = currentPath + name;
        } else {
            fullPath = currentPath + "/" + name;
        }
        switch (position) {
            case 0: // 重命名
                DialogHelper.showInputDialogWithHint(this, getString(R.string.rename), name, new DialogHelper.InputListener() {
                    @Override
                    public void onCancel() { // 取消

                    }

                    @Override
                    public void onInput(String newName) { // 确定
                        // The typed name replaces the whole folder name, extension included.
                        if (newName.length() == 0) {
                            DialogHelper.showTextMessage(FileBrowserActivity.this, "文件夹名不可为空！");
                            return;
                        }
                        if (!FileUtils.isValidFileName(newName)) {
                            DialogHelper.showTextMessage(FileBrowserActivity.this, FileUtils.buildInvalidNameInfo(FileBrowserActivity.this, getString(R.string.name)));
                            return;
                        }

                        String newPath;
                        if (currentPath.endsWith("/")) {
                            newPath = currentPath + newName;
                        } else {
                            newPath = currentPath + "/" + newName;
                        }

                        File newFile = new File(newPath);
                        if (newFile.exists()) {
                            DialogHelper.showTextMessage(FileBrowserActivity.this, "该文件夹名已存在，重命名失败！");
                            return;
                        }

                        // The result of renameTo is not checked, so a failed rename just refreshes
                        // to the old listing.
                        new File(fullPath).renameTo(newFile);
                        refresh();
                    }
                });
                break;
            case 1: // 删除
                deleteFileLater(fullPath);
                break;
            case 2: // 收集
                addToCollection(new File(fullPath));
                break;
            default:
                return false;
        }
        return true;
    }

    /**
     * Inserts into collectedFiles in ascending modification order. Collecting a folder first drops
     * files already collected from inside it; collecting a file whose folder is already collected
     * is refused; collecting the same path twice is refused.
     */
    private void addToCollection(File newfile) {
        boolean isDir = newfile.isDirectory();
        String anewfile = newfile.getAbsolutePath();

        int insertIndex = 0;

        Iterator<RecyclerDialogFactory.FileItem> iterator = collectedFiles.iterator();
        while (iterator.hasNext()) {
            RecyclerDialogFactory.FileItem item = iterator.next();
            String oldfile = item.file.getAbsolutePath();

            // A newly collected folder makes its collected child files redundant, so they are
            // removed and not counted toward the insert position.
            if (isDir) { // 文件夹
                if (!item.file.isDirectory()) { // 已存在里面的文件
                    if (anewfile.equals(item.file.getParent())) {
                        iterator.remove();//删除
                        continue;
                    }
                }
            } else { // 文件
                if (item.file.isDirectory()) { // 已存在整个文件夹
                    if (oldfile.equals(newfile.getParent())) {
                        // 不重复收集
                        DialogHelper.showToastText("不重复收集");
                        return;
                    }
                }
            }

            // 按修改时间排序插入
            if (newfile.lastModified() < item.file.lastModified()) {
                break;
            } else if (anewfile.equals(item.file.getAbsolutePath())) {
                // 不重复收集
                DialogHelper.showToastText("不重复收集");
                return;
            }
            insertIndex++;
        }

        collectedFiles.add(insertIndex, new RecyclerDialogFactory.FileItem(newfile));
        DialogHelper.showToastText("已收集");

    }

    // 显示根目录的切换菜单
    private void showRootMenu(final View v) {
        me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(this);

        List<PopupMenuItem> list = new ArrayList<>();
        PopupMenuItem menuItem = new PopupMenuItem(R.string.go_up_level);
        menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_arrow_back_white_24dp));
        list.add(menuItem);

        menuItem = new PopupMenuItem(R.string.current_path);
        menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_link_white_24dp));
        list.add(menuItem);

        menuItem = new PopupMenuItem(R.string.initial_dir);
        menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_home_white_24dp));
        list.add(menuItem);

        menuItem = new PopupMenuItem(R.string.download_path);
        menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_file_download_white_24dp));
        list.add(menuItem);

        menu.setMenuItems(list);
        menu.setOrientation(1);
        menu.setOnMenuClickListener((position1, menuItem1) -> onRootMenuItem(position1, menuItem1));
        menu.show(v);
    }

    /**
     * Skips scrolling when there is nothing to scroll.
     */
    private void scrollToTop() {
        if (adapter.getCount() > 0) {
            gridView.smoothScrollToPosition(0);
        }
    }

    /**
     * 滚动到最后选择的文件
     *
     * @param fileName
     */
    private void scrollToFile(String fileName) {
        // Matches by exact name in fileList. On a hit it records the index so convert flashes that
        // row once it is bound; with no match, nothing changes.
        for (int i = 0; i < fileList.size(); i++) {
            File file = fileList.get(i);
            if (file.getName().equals(fileName)) {
                pendingScrollIndex = i;
                gridView.smoothScrollToPosition(i);
                break;
            }
        }
    }


    /**
     * The branch is picked in this order: a title containing the localized "Image" word, audio
     * record mode, a title containing the firmware word, then save-as mode. So an image title wins
     * even in save-as mode. titlePrefix is never null here because onCreate gives it a default.
     */
    private void showAddMenu(View v) {
        me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(this);
        menu.setOrientation(1);
        List<PopupMenuItem> list = new ArrayList<>();

        if (titlePrefix.contains(getString(R.string.Image))) {
            // 从相册或拍照添加图片
            PopupMenuItem menuItem;

            menuItem = new PopupMenuItem(getString(R.string.new_image));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_add_white_24dp));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.add_from_photo_album));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_photo_library_24));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.add_by_take_photo));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_add_a_photo_24));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.add_from_video_lib));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_video_library_24));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.add_by_record_video));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_add_a_photo_24));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.add_from_website));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_webview_white_24dp));
            list.add(menuItem);

            menuItem = new PopupMenuItem("从优盘添加");
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_usb_24));
            list.add(menuItem);

            menuItem = new PopupMenuItem("添加媒体链接");
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_link_white_24dp));
            list.add(menuItem);

            menu.setMenuItems(list);
            menu.setOnMenuClickListener((position, menuItem1) -> onAddMenuItem(position, menuItem1));
        } else if (audioRecordMode) { // 麦克风录音模式
            PopupMenuItem menuItem;

            menuItem = new PopupMenuItem(getString(R.string.new_record));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_add_white_24dp));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.generate_sound_effect_file));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_queue_music_24));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.add_from_audio_album));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_library_music_24));
            list.add(menuItem);

            menuItem = new PopupMenuItem(getString(R.string.add_from_website));
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_webview_white_24dp));
            list.add(menuItem);

            menuItem = new PopupMenuItem("从优盘添加");
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.ic_baseline_usb_24));
            list.add(menuItem);

            menu.setMenuItems(list);
            menu.setOnMenuClickListener((position, menuItem1) -> onAudioMenuItem(position, menuItem1));
        } else if (titlePrefix.contains(getString(R.string.firmware))) {
            //添加固件
            PopupMenuItem menuItem = new PopupMenuItem("从Acme网站下载固件");
            menuItem.setIcon(AppUtils2.getDrawableSafe(this, R.drawable.dornevia_logo_small));
            list.add(menuItem);
            menu.setMenuItems(list);
            menu.setOnMenuClickListener((position, menuItem1) -> onFirmwareMenuItem(position, menuItem1));
        } else if (saveAsMode) {
            // Save-as asks for a name instead of offering a menu. The result is the typed name
            // plus fileExt, e.g. "data" with ".txt" gives "data.txt". An existing file is refused,
            // and a free name is returned as "filePath" with RESULT_OK, which finishes the screen.
            DialogHelper.showInputDialogWithHint(this, titlePrefix, "", new DialogHelper.InputListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onInput(String name) {
                    if (name.length() == 0) {
                        DialogHelper.showTextMessage(FileBrowserActivity.this, "文件名不可为空！");
                        return;
                    }

                    String fileName = name + fileExt;
                    if (!FileUtils.isValidFileName(fileName)) {
                        DialogHelper.showTextMessage(FileBrowserActivity.this, FileUtils.buildInvalidNameInfo(FileBrowserActivity.this, getString(R.string.name)));
                        return;
                    }

                    String fullName;
                    if (currentPath.endsWith("/")) {
                        fullName = currentPath + fileName;
                    } else {
                        fullName = currentPath + "/" + fileName;
                    }

                    if (new File(fullName).exists()) {
                        DialogHelper.showTextMessage(FileBrowserActivity.this, "该文件已存在，请改名！");
                        return;
                    }
                    Intent intent = new Intent();
                    intent.putExtra("filePath", fullName);
                    FileBrowserActivity.this.setResult(RESULT_OK, intent);
                    FileBrowserActivity.this.finish();
                }
            });
        } else {
            DialogHelper.showToastText("无可创建项");
        }
        menu.show(v);
    }

    /**
     * Binds File rows and owns the per-item state: currentFile is the target of the item menu, of
     * paste and of extraction, and anchorView positions follow-up menus. The constructor wires the
     * paste bar, so pasteTextView must already be found when the adapter is created.
     */
    private class FileAdapter extends ItemAdapter<File> {
        private File currentFile = null;
        private me.kareluo.ui.PopupMenuView itemMenu = null;
        private View anchorView = null;

        FileAdapter(Context context, int resId, List<File> objects) {
            super(context, resId, objects);
            initItemMenu();
            pasteTextView.setOnClickListener(v -> onPasteBarClick(v));
        }

        /**
         * Base order is delete, rename, more, collect. showFileItemMenu may add a fifth "cover"
         * item, which onItemMenuSelected handles as position 4.
         */
        private void initItemMenu() {
            itemMenu = new me.kareluo.ui.PopupMenuView(FileBrowserActivity.this);

            List<PopupMenuItem> menuList = Arrays.asList(
                    new PopupMenuItem(R.string.delete).setIcon(AppUtils2.getDrawableSafe(FileBrowserActivity.this, R.drawable.ic_close_white_24dp)),
                    new PopupMenuItem(R.string.rename),
                    new PopupMenuItem(R.string.more).setIcon(AppUtils2.getDrawableSafe(FileBrowserActivity.this, R.drawable.more_white)),
                    new PopupMenuItem("收集")
            );

            itemMenu.setMenuItems(menuList);
            itemMenu.setOnMenuClickListener((position, menuItem) -> onItemMenuSelected(position, menuItem));
        }

        /**
         * Positions follow initItemMenu, plus 4 for the optional cover item. An unknown position
         * returns false so the popup does not treat it as handled.
         */
        private boolean onItemMenuSelected(int menuPosition, PopupMenuItem menuItem) {
            switch (menuPosition) {
                case 0: // 删除
                    deleteFileLater(currentFile.getAbsolutePath());
                    break;
                case 1: // 重命名
                    String name = currentFile.getName();
                    String ext = "";
                    // The extension is split at the last dot and kept with its dot, so only the
                    // base is edited. "photo.v2.png" gives "photo.v2" and ".png"; a name without a
                    // dot is edited whole with an empty extension.
                    int index = name.lastIndexOf('.');
                    if (index >= 0) {
                        ext = name.substring(index);
                        name = name.substring(0, index);
                    }
                    String finalExt = ext;
                    DialogHelper.showInputDialogWithHint(FileBrowserActivity.this, getString(R.string.rename), name, new DialogHelper.InputListener() {
                        @Override
                        public void onCancel() { // 取消

                        }

                        @Override
                        public void onInput(String newName) { // 确定
                            if (newName.length() == 0) {
                                DialogHelper.showMessage(FileBrowserActivity.this, R.string.msg_file_name_is_empty);
                                return;
                            }

                            if (!FileUtils.isValidFileName(newName)) {
                                DialogHelper.showTextMessage(FileBrowserActivity.this, FileUtils.buildInvalidNameInfo(FileBrowserActivity.this, getString(R.string.name)));
                                return;
                            }

                            File dir = currentFile.getParentFile();
                            if (dir == null) {
                                DialogHelper.showTextMessage(FileBrowserActivity.this, "父目录不存在");
                                return;
                            }

                            String newPath = dir.getAbsolutePath();
                            if (!newPath.endsWith("/")) {
                                newPath += "/";
                            }
                            newPath += newName + finalExt;

                            File newFile = new File(newPath);

                            // 在dir目录下搜索同名文件名(不包括扩展名)的文件
                            String[] names = dir.list((file1, fileName) -> checkNameValid(newName, file1, fileName));

                            if (names != null && names.length > 0) {
                                // Keeping the same name matches the file itself, which is reported
                                // as unchanged rather than as a clash.
                                if (currentFile.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                                    DialogHelper.showToast(R.string.filename_not_change);
                                } else {
                                    DialogHelper.showMessage(FileBrowserActivity.this, R.string.filename_exist_rename_failed);
                                }
                            } else if (currentFile.renameTo(newFile)) {
                                DialogHelper.showToastText(FileBrowserActivity.this.getString(R.string.rename_to_colon) + newName + finalExt);

                                // 滚动到重命名的结果
                                lastFileName = newFile.getName();
                                reloadList(false);
                            } else {
                                DialogHelper.showMessage(FileBrowserActivity.this, R.string.rename_failed);
                            }
                        }

                    });

                    break;
                case 2: // 更多
                    showItemMenu();
                    break;
                case 3: // 收集
                    addToCollection(currentFile);
                    break;
                case 4: // 封面
                    // Marks the file as its folder's cover. The reload then moves the cover badge
                    // onto it.
                    String dir = currentFile.getParent();
                    if (dir != null) {
                        ProjectBrowserActivity.setCover(dir, currentFile);
                        reloadList(false);
                    }
                    break;
                default:
                    return false;
            }
            return true;
        }

        /**
         * Order must match onCopyMoveShareMenu: copy, move, share, change time. The menu opens at
         * the row that opened the first menu.
         */
        private void showItemMenu() {
            me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(FileBrowserActivity.this);

            List<PopupMenuItem> moreMenuList = new ArrayList<>();

            moreMenuList.add(new PopupMenuItem(R.string.copy));
            moreMenuList.add(new PopupMenuItem(R.string.move));

            moreMenuList.add(new PopupMenuItem(R.string.share).setIcon(AppUtils2.getDrawableSafe(FileBrowserActivity.this, R.drawable.ic_share_white_24dp)));

            moreMenuList.add(new PopupMenuItem("修改时间"));

            currentFile.getAbsolutePath();

            menu.setMenuItems(moreMenuList);
            menu.setOnMenuClickListener((position, menuItem) -> onCopyMoveShareMenu(position, menuItem));
            menu.show(anchorView);
        }

        /**
         * Copy and move write the clipboard marker before setClipMode runs. The marker lives on
         * the application, so it outlives this screen and can be pasted through the paste icon
         * later.
         */
        private boolean onCopyMoveShareMenu(int position, PopupMenuItem menuItem) {
            switch (position) {
                case 0: // 拷贝
                    BitSensorApplication.currentUserPath = "C:" + currentFile.getAbsolutePath();
                    setClipMode(ClipMode.enumCopy);
                    break;
                case 1: // 移动
                    BitSensorApplication.currentUserPath = "M:" + currentFile.getAbsolutePath();
                    setClipMode(ClipMode.enumMove);
                    break;
                case 2: // 分享文件
                    if (currentFile.isDirectory()) {
                        DialogHelper.showToastTextWithDuration("文件夹不可分享！", 3);
                    } else {
                        AppUtils2.sharePath(FileBrowserActivity.this, "分享文件", "分享文件", "文件：" +
                                currentFile.getName() + "\n\n", currentFile.getAbsolutePath());
                    }
                    break;
                case 3: // 修改时间
                    showModifyTimeDialog(FileBrowserActivity.this, currentFile);
                    break;
            }
            return true;
        }

        private void onOverwriteConfirmed(String fullName, View v) {
            selectFileLater(fullName);
        }

        /**
         * Shows the progress bar and checks the file still exists before building an open intent.
         * Any startActivity failure, such as no app for the type, becomes a toast; the bar hides
         * after 200 ms.
         */
        private void onOpenConfirmed(String fullName, View v) {
            progressBar.setVisibility(View.VISIBLE);
            if (!new File(fullName).exists()) {
                DialogHelper.showToastWithDuration(R.string.file_not_exist_could_not_open, 3);
                progressBar.setVisibility(View.GONE);
                return;
            }
            Intent intent = FileIntents.createOpenIntent(FileBrowserActivity.this, fullName);
            if (intent != null) {
                try {
                    startActivity(intent);
                } catch (Exception e) {
                    DialogHelper.showToastTextWithDuration("没有APP可打开本文件", 3);
                }
            }
            handler.postDelayed(() -> hideProgress(), 200);
        }

        private void flashTitle(ItemViewHolder holder) {
            View view = holder.getView(R.id.textViewTitle);
            ViewAnimator2.toggleFade(view, 3, 200L);
        }

        /**
         * The same bar confirms copy, move and extract. The 200 ms delay lets the progress bar
         * draw before the file work runs on the main thread.
         */
        private void onPasteBarClick(View view) {
            progressBar.setVisibility(View.VISIBLE);
            // 先显示一个进度然后再做事
            handler.postDelayed(this::finishPaste, 200);
        }

        private void finishPaste() {
            performPaste();
            updateTitle();
            progressBar.setVisibility(View.GONE);
        }


        private void onCopyNameClick(View view) {
            DialogHelper.showTextMessage(FileBrowserActivity.this, currentFile.getAbsolutePath());
        }

        private void onMoveNameClick(View view) {
            DialogHelper.showTextMessage(FileBrowserActivity.this, currentFile.getAbsolutePath());
        }

        /**
         * Filename filter for the rename clash check. It compares only base names, and the
         * directory argument is not used.
         */
        private boolean checkNameValid(String newName, File dir, String name) {
            return FileUtils.getBaseName(name).equals(newName);
        }

        private void onConfirmOpen(String fullName, int position, View v) {
            openOrConfirm(fullName, position);
        }

        /**
         * In save-as mode an existing file is being overwritten, so the user confirms before its
         * path is returned.
         */
        private void openOrConfirm(String fullName, int position) {
            if (saveAsMode) {
                DialogHelper.showQueryDialog(FileBrowserActivity.this, "确定要覆盖该文件吗？", view -> onOverwriteConfirmed(fullName, view));
                return;
            }
            selectFileLater(fullName);
        }

        /**
         * The delay gives the progress bar one frame to show before the screen finishes and
         * returns the path.
         */
        private void selectFileLater(String fullName) {
            progressBar.setVisibility(View.VISIBLE);
            // 先显示一个进度然后再做事
            handler.postDelayed(() -> returnSelectedPath(fullName), 200);

        }

        // 点击文件或文件夹
        void openItem(int position) {
            File file = getItem(position);

            if (file.isDirectory()) {
                lastFileName = null;
                currentPath = file.getAbsolutePath();
                refresh();
            } else {
                lastFileName = file.getName(); // 用于滚动到定位
                String fullName = file.getAbsolutePath();

                if (isSelectFile) { // 选择文件模式
                    if (confirmMessage != null) { // 如果需要提示，先显示提示
                        DialogHelper.showQueryDialog(FileBrowserActivity.this, confirmMessage + "\n\n" + file.getName(), view -> onConfirmOpen(fullName, position, view));
                    } else {
                        openOrConfirm(fullName, position);
                    }
                } else {
                    // 非选择文件模式，点击直接打开
                    if (fullName.endsWith(".html")) {
                        WebViewDialog.showWebviewDialog(FileBrowserActivity.this, "file://" + fullName,
                                false, null, null, false);
                    } else if (AppConfig.isViewableFile(fullName) || AppConfig.isVideoFile(fullName)) {
                        // 图片预览
                        Intent intent = new Intent(FileBrowserActivity.this, ImagePreviewActivity.class);
                        intent.putExtra("imgUrl", fullName);
                        intent.putExtra("clickToClose", true);
                        intent.putExtra("showEditButton", true);
                        // Launched for a result so that an edit request from the preview comes
                        // back as "photoPath" and opens the doodle editor.
                        startActivityForResult(intent, REQUEST_ID_CAMERA);
                    } else if (audioRecordMode) {
                        PlayDialogHelper.showRecordPlayDialog(FileBrowserActivity.this, fullName, true);
                    } else {
                        if (fullName.endsWith(".bitapp")) { // 点击项目压缩包
                            ProjectBrowserActivity.openProjectArchive(new File(fullName), null, FileBrowserActivity.this,
                                    false, new PropertyListDialog.Listener() {
                                        @Override
                                        public void onClose() {
                                        }

                                        @Override
                                        public void onProjectChanged() {
                                            // A changed project can move or replace files, so the
                                            // screen goes back to the starting root.
                                            currentPath = rootDir;
                                            currentDir = currentPath;
                                            FileBrowserActivity.this.refresh();
                                        }

                                    });
                        } else if (fullName.endsWith(".zip")) { // 点击ZIP包,显示解压提示条
                            // A zip is not extracted in place. The extract bar appears and the
                            // refresh lists only folders, so the user walks to a target folder and
                            // presses extract there.
                            currentFile = new File(fullName);
                            ((TextView) FileBrowserActivity.this.findViewById(R.id.textViewCopyFileName)).setText(currentFile.getName());
                            ((TextView) FileBrowserActivity.this.findViewById(R.id.textViewPaste)).setText(R.string.extract);
                            pasteLayout.setVisibility(View.VISIBLE);
                            pasteInProgress = true;
                            clipMode = ClipMode.enumExtract;
                            FileBrowserActivity.this.refresh();
                        } else { // 点击其他文件，显示确认对话框
                            // The default prompt is stored in the field, so it stays set for later
                            // taps in this screen.
                            if (confirmMessage == null) {
                                confirmMessage = "确定要打开该文件吗?";
                            }
                            DialogHelper.showQueryDialog(FileBrowserActivity.this, confirmMessage + "\n\n" + file.getName(), view -> onOpenConfirmed(fullName, view));
                        }
                    }
                }
            }
        }

        // 执行粘贴（复制、移动或解压）
        void performPaste() {
            int index;
            if (clipMode == ClipMode.enumCopy) { // 复制文件
                String fileName = currentFile.getName(); // 源文件名
                String newFullName1 = currentPath + "/" + fileName;
                File newFile = new File(newFullName1);

                // 如果已存在同名文件
                if (newFile.exists()) {
                    // 另存为文件名(basename_副本1.py为例，其中.py为扩展名)
                    index = fileName.lastIndexOf(".");
                    String leftFileName = fileName;
                    String extName = "";
                    if (index >= 0) {
                        if (index >= 0 && index < fileName.length() - 1) {
                            leftFileName = fileName.substring(0, index);
                            extName = fileName.substring(index + 1); // 不含点号
                        }
                    }
                    // 如果一直存在同名文件，则一直循环
                    int count = 1;
                    while (true) {
                        if (extName.length() > 0) {
                            newFullName1 = currentPath + "/" + leftFileName + "_副本" + (count++) + "." + extName;
                        } else {
                            newFullName1 = currentPath + "/" + leftFileName + "_副本" + (count++);
                        }
                        newFile = new File(newFullName1);

                        // 如果同名文件不存在则复制退出
                        if (!newFile.exists()) {
                            if (FileUtils.copyFile(currentFile.getAbsolutePath(), newFullName1, true)) {
                                lastFileName = newFile.getName(); // 用于滚动到定位
                                DialogHelper.showToastTextWithDuration("文件已复制为：" + newFile.getName(), 1);
                            } else {
                                DialogHelper.showToastTextWithDuration("文件复制失败！", 3);
                            }
                            break;
                        }
                    }
                } else {
                    if (FileUtils.copyFile(currentFile.getAbsolutePath(), newFullName1, true)) {
                        lastFileName = fileName; // 用于滚动到定位
                        DialogHelper.showToastTextWithDuration("文件已复制为：" + newFile.getName(), 1);
                    } else {
                        DialogHelper.showToastTextWithDuration("文件复制失败！", 3);
                    }
                }
            } else if (clipMode == ClipMode.enumMove) { // 移动文件
                // 不允许移动到原文件夹
                if (currentPath.equals(currentFile.getParent())) {
                    DialogHelper.showTextMessage(FileBrowserActivity.this, "文件已经处于当前文件夹！");
                    return;
                }
                // 如果成功复制文件，那么删除源文件
                String targetName1 = currentPath + "/" + currentFile.getName();
                if (new File(targetName1).exists()) {
                    targetName1 = FileUtils.createUniqueFile(new File(currentPath), currentFile.getName(), null, null).getAbsolutePath();
                }
                if (FileUtils.copyFile(currentFile.getAbsolutePath(), targetName1, true)) {
                    lastFileName = new File(targetName1).getName(); // 用于滚动到定位
                    DialogHelper.showToastTextWithDuration("文件移动成功：" + lastFileName, 1);
                    currentFile.delete();
                    currentFile = null;
                } else {
                    DialogHelper.showToastTextWithDuration("移动文件失败！", 3);
                }
            } else if (clipMode == ClipMode.enumExtract) { // 解压缩
                // extractArchive returns null on failure. Any other value counts as success.
                String s = ProjectBrowserActivity.extractArchive(currentFile, currentPath, null);
                if (s != null) {
                    DialogHelper.showTextMessage(FileBrowserActivity.this, getString(R.string.alert_extract_ok_goto_project_dir) + "\n当前目录");
                } else {
                    DialogHelper.showMessage(FileBrowserActivity.this, R.string.alert_extract_failed);
                }
            }

            clipMode = ClipMode.enumNone;
            pasteInProgress = false;
            // When a copy or move has set lastFileName, the list scrolls to that file; otherwise
            // it scrolls to the top.
            reloadList(lastFileName == null);
            pasteLayout.setVisibility(View.GONE);
        }

        /**
         * 切换复制、移动或普通模式
         *
         * @param cm
         */
        public void setClipMode(ClipMode cm) {
            switch (cm) {
                case enumNone:
                default:
                    pasteLayout.setVisibility(View.GONE);
                    clipMode = ClipMode.enumNone;
                    pasteInProgress = false;
                    updateTitle();
                    refresh();
                    break;
                case enumCopy:
                    if (currentFile.isDirectory()) {
                        DialogHelper.showToastTextWithDuration("文件夹不可复制", 3);
                        return;
                    }
                    findViewById(R.id.textViewCopyFileName).setOnClickListener(v -> onCopyNameClick(v));
                    ((TextView) findViewById(R.id.textViewCopyFileName)).setText(currentFile.getName());
                    ((TextView) findViewById(R.id.textViewPaste)).setText(android.R.string.paste);
                    pasteLayout.setVisibility(View.VISIBLE);
                    pasteInProgress = true;
                    clipMode = ClipMode.enumCopy;
                    updateTitle();
                    refresh();
                    break;
                case enumMove:
                    if (currentFile.isDirectory()) {
                        DialogHelper.showToastTextWithDuration("文件夹不可移动！", 3);
                        return;
                    }
                    findViewById(R.id.textViewCopyFileName).setOnClickListener(v -> onMoveNameClick(v));
                    ((TextView) findViewById(R.id.textViewCopyFileName)).setText(currentFile.getName());
                    ((TextView) findViewById(R.id.textViewPaste)).setText(android.R.string.paste);
                    pasteLayout.setVisibility(View.VISIBLE);
                    pasteInProgress = true;
                    clipMode = ClipMode.enumMove;
                    updateTitle();
                    refresh();
                    break;
            }
        }

        /**
         * position indexes fileList and the "up" row gets no menu. Collect is enabled only for
         * images, and the cover item is kept only for images or videos inside a folder ending in
         * "blkImage", so index 4 always means cover.
         */
        void showFileItemMenu(int position, View v) {
            File file = fileList.get(position);
            if (file.getName().equals("..")) { // 不显示..项目的菜单
                return;
            }

            currentFile = file;
            String name = currentFile.getName();

            List<PopupMenuItem> menuList = itemMenu.getMenuItems();
            String parent = currentFile.getParent();
            boolean addCover = parent != null && parent.endsWith("blkImage") && (AppConfig.isImageFile(name) || AppConfig.isVideoFile(name));
            menuList.get(3).setEnabled(AppConfig.isImageFile(name));
            if (addCover) {
                if (menuList.size() <= 4) {
                    menuList.add(new PopupMenuItem("封面"));
                }
            } else {
                if (menuList.size() == 5) {
                    menuList.remove(menuList.size() - 1);
                }
            }


            anchorView = v;
            itemMenu.show(v);
        }

        // 按文件名获取图标
        private int iconFor(String name) {
            if (name.endsWith(".apk")) {
                return R.drawable.icon_apk;
            } else if (name.endsWith(".txt")) {
                return R.drawable.icon_text;
            } else if (name.endsWith(".pdf")) {
                return R.drawable.icon_pdf;
            } else if (name.endsWith(".zip")) {
                return R.drawable.icon_archive;
            } else if (AppConfig.isImageFile(name)) {
                return R.drawable.icon_png;
            } else if (AppConfig.isAudioFile(name)) {
                return R.drawable.icon_mp3;
            } else if (AppConfig.isVideoFile(name)) {
                return R.drawable.icon_avi;
            } else if (ProjectBrowserActivity.isBlocklyFile(name)) {
                return R.drawable.icon_bitblock;
            } else if (name.endsWith(".bitapp")) {
                // A ".bitapp" can be a folder or an archive. The lookup uses currentPath, so it is
                // only right for names in the folder on screen.
                File file = new File(currentPath + "/" + name);
                return file.isDirectory() ? R.drawable.icon_folderbitapp : R.drawable.icon_bitapp;
            } else if (name.endsWith("..")) {
                return R.drawable.icon_folder_up;
            }
            return R.drawable.icon_default;
        }

        @Override
        protected void convert(ItemViewHolder holder, File file, int position) {
            String name = file.getName();
            holder.setVisible(R.id.textViewTip, false);
            int iconResId;
            String title;
            String tip;
            String ext;
            int tipColor = Integer.MAX_VALUE;

            if (file.isFile()) {
                title = FileUtils.getBaseName(name);
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss");
                String mtime = sdf.format(new Date(file.lastModified()));
                long fileLong = file.length();
                // Size is shown in KiB with one decimal, e.g. 2048 bytes gives "2.0KB".
                float fileSize = fileLong / 1024.0f;
                tip = String.format(Locale.getDefault(), "%.1fKB, %s", fileSize, mtime);

                if (AppConfig.isViewableFile(name) || AppConfig.isVideoFile(name)) {
                    // This is the same limit as 5*1024*1000 in the add-from-URI methods. For
                    // example, 5,200,000 bytes is tinted red and, for a picture, gets a static
                    // icon instead of a thumbnail.
                    if (fileLong > 5120000) { // 文件超过5M
                        tipColor = AppUtils2.getColorSafe(FileBrowserActivity.this, R.color.colorPrimaryRed);
                    }

                    // A link file points at media elsewhere. Non-mp4 targets load a thumbnail from
                    // the linked path, mp4 targets get the video icon, and an unreadable link is
                    // labelled as damaged with the default icon.
                    if (name.endsWith(".bitlnk")) { // 媒体链接文件
                        MediaLink mediaLink = MediaLink.read(file);
                        if (mediaLink != null) {

                            ext = mediaLink.getType() + " 链接";
                            if (!mediaLink.getType().equals("mp4")) {
                                Glide.with(FileBrowserActivity.this)
                                        .asBitmap()
                                        .load(mediaLink.getPath())
                                        .signature(new CacheSignature(file.lastModified()))
                                        .transform(new RoundedCornersTransform(10))
                                        .into((ImageView) holder.getView(R.id.imageViewIcon));
                            } else {
                                iconResId = R.drawable.icon_avi;
                                holder.setImageResource(R.id.imageViewIcon, iconResId);
                            }
                        } else {
                            ext = "损坏";
                            iconResId = R.drawable.icon_default;
                            holder.setImageResource(R.id.imageViewIcon, iconResId);
                        }
                    } else {
                        ext = FileUtils.getFileExtension(name);
                        if (name.endsWith(".html")) {
                            iconResId = R.drawable.icon_default;
                            holder.setImageResource(R.id.imageViewIcon, iconResId);
                        } else if (fileLong > 5120000) {
                            iconResId = iconFor(name);
                            holder.setImageResource(R.id.imageViewIcon, iconResId);
                        } else {
                            Glide.with(FileBrowserActivity.this)
                                    .load(file.getAbsolutePath())
                                    .signature(new CacheSignature(file.lastModified()))
                                    .transform(new RoundedCornersTransform(10))
                                    .into((ImageView) holder.getView(R.id.imageViewIcon));

                        }
                    }

                    // Only the folder's cover file gets the tip badge; the badge is hidden at the
                    // start of every bind, so reused rows lose a stale one.
                    if (name.equals(FileBrowserActivity.this.coverFileName)) { // 封面文件
                        holder.setVisible(R.id.textViewTip, true);
                        holder.setText(R.id.textViewTip, getString(R.string.cover));
                    }
                } else {
                    ext = FileUtils.getFileExtension(name);
                    if (AppConfig.isAudioFile(name)) {
                        if (fileLong > 5120000) {
                            tipColor = AppUtils2.getColorSafe(FileBrowserActivity.this, R.color.colorPrimaryRed);
                        }
                    } else if (ext.equals("bitapp")) {
                        ext = "项目压缩包";
                    }
                    iconResId = iconFor(name);
                    holder.setImageResource(R.id.imageViewIcon, iconResId);
                }

            } else { // 文件夹
                // The "up" row gets a fixed title and hint instead of a name and size.
                if (name.equals("..")) {
                    holder.setText(R.id.textViewTitle, "..");
                    iconResId = R.drawable.icon_folderblue;
                    title = "..";
                    tip = "[返回上一级]";
                    ext = "";
                } else {
                    iconResId = R.drawable.icon_folderblue;
                    ext = FileUtils.getFileExtension(name);
                    title = FileUtils.getBaseName(name);
                    holder.setText(R.id.textViewTitle, FileUtils.getBaseName(name));
                    tip = "";
                }
                holder.setImageResource(R.id.imageViewIcon, iconResId);
            }

            // UI赋值
            holder.setText(R.id.textViewExt, ext);
            holder.setText(R.id.textViewInfo, tip);
            holder.setTextColor(R.id.textViewInfo, tipColor);
            holder.setText(R.id.textViewTitle, title);

            // 滚动到的文件闪烁标题提示
            if (position == pendingScrollIndex) {
                pendingScrollIndex = -1;
                handler.postDelayed(() -> flashTitle(holder), 500);
            }
        }
    }

    private void closeSearch(View searchLayout, View v) {
        searchLayout.setVisibility(View.GONE);
        setSearchFilter("");
    }

    /**
     * Opens the search bar with empty text. Each edit goes through setSearchFilter, and closing
     * the bar resets the filter to empty.
     */
    private void showSearch() {
        View searchLayout = findViewById(R.id.layoutSearch);
        searchLayout.setVisibility(View.VISIBLE);
        findViewById(R.id.imageViewCloseSearch).setOnClickListener(v -> closeSearch(searchLayout, v));
        EditText editText = (EditText) findViewById(R.id.editTextSearch);
        editText.setText("");
        editText.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                setSearchFilter(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int count,
                                      int after) {
            }
        });
    }

    /**
     * Lower-casing here and in the filters makes search case-insensitive. Unchanged text skips the
     * refresh, so the scroll position is not lost needlessly.
     */
    private void setSearchFilter(String text) {
        String loverCaseText = text.toLowerCase();
        if (!loverCaseText.equals(searchText)) { // 搜索内容变化才刷新
            searchText = loverCaseText;
            refresh();
        }
    }

    /**
     * Joins the tag's name to currentPath and normalizes it with getCanonicalPath, so "/a/b" plus
     * ".." gives "/a". ".." at the floor is refused. In a paste mode the target is checked with
     * checkTargetDir first.
     */
    private void enterFolder(String folderName) {
        String selectPath;

        if (currentPath.endsWith("/")) {
            selectPath = currentPath + folderName;
        } else {
            selectPath = currentPath + "/" + folderName;
        }

        if (folderName.equals("..")) {
            if (currentPath.equals(currentDir)) {
                DialogHelper.showToast(R.string.reach_root_dir);
                return;
            }
        } else if (clipMode != ClipMode.enumNone) { // 目标文件夹是否合法
            // The source file's name and the proposed folder go to checkTargetDir, which can
            // refuse the folder as a paste target.
            if (!ProjectBrowserActivity.checkTargetDir(adapter.currentFile.getName(), selectPath)) {
                return;
            }
        }

        try {
            currentPath = new File(selectPath).getCanonicalPath();
            refresh();
            // 允许退出应用
            exitArmed = true;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Long-press menu for a folder tag. position indexes folderNames, which match the tags because
     * every extra tag comes after them. Collect is offered only in image roots.
     */
    private void showFileMenu(final int position1, final View v) {
        final int position = position1;
        String name = folderNames.get(position);
        if (name.equals("..")) { // 不显示..项目的菜单
            return;
        }

        me.kareluo.ui.PopupMenuView menu = new me.kareluo.ui.PopupMenuView(FileBrowserActivity.this);
        List<PopupMenuItem> list = Arrays.asList(
                new PopupMenuItem(R.string.rename),
                new PopupMenuItem(R.string.delete));

        menu.setMenuItems(list);
        if (currentDir.endsWith("blkImage") || currentDir.equals(AppConfig.pictureDir)) {
            menu.getMenuItems().add(new PopupMenuItem("收集"));
        }
        menu.setOnMenuClickListener((position2, menuItem) -> onFileMenuItem(name, position2, menuItem));
        menu.show(v);
    }

    /**
     * In landscape every touch-down hides the system bars again before the event is passed on.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            // 画面横向显示时按任意键后隐藏状态条
            if (isLandscape()) {
                hideSystemUi();
            }
        }

        return super.dispatchTouchEvent(ev);
    }

    /**
     * Hidden names and search misses are dropped and folders are always kept. Files are kept only
     * outside paste mode and only with a matching suffix. "*.wav*.m4a*.mp3" splits on "*" into "",
     * ".wav", ".m4a", ".mp3", and the empty piece is skipped. Matching is case-sensitive.
     */
    private boolean acceptFileByExt(File dir, String name) {
        if (name.startsWith(".")) {
            return false;
        }

        if (searchText.length() > 0 && !name.toLowerCase().contains(searchText)) {
            return false;
        }

        if ((new File(dir, name).isDirectory())) {
            // 是文件夹就显示
            return true;
        }

        if (!pasteInProgress) { // 粘贴模式下只显示文件夹
            if (!fileExt.startsWith("*.")) {
                return name.endsWith(fileExt);
            }

            String[] exts = fileExt.split("\\*");
            for (String ext : exts) {
                if (ext.length() == 0) continue;
                if (name.endsWith(ext)) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used when fileExt is null. It applies only the search filter, the hidden-name rule and, in
     * paste mode, folders only.
     */
    private boolean acceptFileByName(File dir, String name) {
        if (searchText.length() > 0 && !name.toLowerCase().contains(searchText)) {
            return false;
        }

        if (name.startsWith(".")) {
            return false;
        } else if (pasteInProgress) { // 粘贴模式下只显示文件夹
            File file = (new File(dir, name));
            if (!file.isDirectory()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Lets the empty-view click reuse the add button's click handler.
     */
    private static void clickView(View view, View v) {
        view.callOnClick();
    }

    /**
     * Reloads the folder: splits it into folders (shown as tags) and files (kept newest first in
     * fileList), rebuilds the breadcrumb, notifies the adapter, scrolls, and updates the empty
     * view and the paste icon. With scrollTop the list goes to the top after 500 ms; otherwise it
     * goes to lastFileName when one is set.
     */
    public void reloadList(boolean scrollTop) {
        coverFileName = null;

        // Cover files exist only in image folders, so other folders skip the lookup.
        if (currentPath.endsWith("/blkImage")) {
            coverFileName = ProjectBrowserActivity.getCoverFileName(currentPath);
        }

        boolean isFileExist = false;
        try {
            File rootDirectory = new File(currentPath);
            File[] sub;

            if (fileExt != null) {
                sub = rootDirectory.listFiles((dir, name) -> acceptFileByExt(dir, name));
            } else {
                sub = rootDirectory.listFiles((dir, name) -> acceptFileByName(dir, name));
            }

            fileList.clear();
            // 分开文件夹和文件
            List<File> folders = new ArrayList<>();
            List<File> files = new ArrayList<>();

            if (sub != null) {
                for (File file : sub) {
                    if (file.isDirectory()) {
                        folders.add(file);
                    } else {
                        files.add(file);
                    }
                }
            }

            // Only plain files count, so a folder holding only subfolders still shows the empty
            // view.
            isFileExist = files.size() > 0;

            if (showFolder) { // 显示文件夹导航标签
                folderNames.clear();
                // The external storage root is sorted by name; every other folder puts its newest
                // subfolder first.
                boolean sortByName = this.currentPath.equals(AppConfig.externalRootDir);
                Collections.sort(folders, new FileNameComparator(sortByName));
                for (File file : folders) {
                    String dirName = file.getName();
                    folderNames.add(dirName);
                }
                // The ".." entry goes at index 0 and only below the floor, keeping folderNames
                // aligned with the tags built next.
                if (!currentPath.equals(currentDir)) {
                    folderNames.add(0, "..");
                }

                List<String> tags = new ArrayList<>();
                for (String s : folderNames) {
                    switch (s) {
                        // Known media folder names get fixed labels instead of their raw names;
                        // every other name gets a prefix.
                        case "blkRecord":
                            tags.add("\u260a \u5f55\u97f3\u6587\u4ef6\u5939");
                            break;
                        case "blkAudio":
                            tags.add("\u260a " + FileBrowserActivity.this.getString(R.string.audio_file));
                            break;
                        case "blkImage":
                            tags.add("\u269b \ufe0e" + FileBrowserActivity.this.getString(R.string.image_file));
                            break;
                        case "..":
                            tags.add(FileBrowserActivity.this.getString(R.string.go_up_level));
                            break;
                        default:
                            // ".bitapp" is 7 characters, so "demo.bitapp" becomes "demo" followed
                            // by a project marker.
                            if (s.endsWith(".bitapp")) {
                                s = s.substring(0, s.length() - 7) + "[项目]";
                            }
                            tags.add("\ud83d\udcc2\ufe0e\ufe0e " + s);
                            break;
                    }
                }

                // The create-folder tag is added only when there are no subfolders and the folder
                // is not a project folder. It comes after all names, so name indices stay valid.
                if (folders.size() == 0 && !currentPath.endsWith(".bitapp")) {
                    tags.add(getString(R.string.new_folder_star));
                }

                folderTagLayout.setTags(tags);

                findViewById(R.id.layoutFolderBar).setVisibility(View.VISIBLE);

                if (folderNames.size() == 0) {
                    folderHeader.findViewById(R.id.textViewFolder).setVisibility(View.GONE);
                    folderTagLayout.setVisibility(View.GONE);
                    folderHeader.setVisibility(View.GONE);
                } else {
                    folderHeader.findViewById(R.id.textViewFolder).setVisibility(View.VISIBLE);
                    folderTagLayout.setVisibility(View.VISIBLE);
                    folderHeader.setVisibility(View.VISIBLE);
                }

            } else {
                findViewById(R.id.layoutFolderBar).setVisibility(View.GONE);
                folderHeader.findViewById(R.id.textViewFolder).setVisibility(View.GONE);
                folderTagLayout.setVisibility(View.GONE);
                folderHeader.setVisibility(View.GONE);
            }

            Collections.sort(files, new ModifiedDescComparator());
            fileList.addAll(files);

            // The breadcrumb starts with a grey label for the root type: brand media or program
            // folder, download folder, or initial folder.
            String tip;
            if (currentDir.startsWith(brandPath)) {
                if (currentDir.endsWith("blkAudio")) {
                    tip = "<font color=#C7C7C7>\ud83d\udcc2\ufe0e" + FileBrowserActivity.this.getString(R.string.bitmaker_audio_dir);
                } else if (currentDir.endsWith("blkImage")) {
                    tip = "<font color=#C7C7C7>\ud83d\udcc2\ufe0e" + FileBrowserActivity.this.getString(R.string.bitmaker_image_dir);
                } else if (currentDir.endsWith("blkRecord")) {
                    tip = "<font color=#C7C7C7>\ud83d\udcc2\ufe0e" + "录音文件夹";
                } else {
                    tip = "<font color=#C7C7C7>\ud83d\udcc2\ufe0e" + FileBrowserActivity.this.getString(R.string.bitmaker_program_dir);
                }
            } else if (currentDir.equals(AppConfig.getDownloadDir())) {
                tip = "<font color=#C7C7C7>\ud83d\udcc2\ufe0e" + FileBrowserActivity.this.getString(R.string.download_path);
            } else {
                tip = "<font color=#C7C7C7>\ud83d\udcc2\ufe0e" + FileBrowserActivity.this.getString(R.string.initial_dir);
            }
            // 更新目录路径
            String tip2 = currentPath.substring(currentDir.length());
            if (tip2.endsWith("/blkRecord")) {
                // "/blkRecord" is 10 characters and 9 are cut, so the leading slash stays:
                // "/x/blkRecord" becomes "/x/" plus a record-folder label.
                tip2 = tip2.substring(0, tip2.length() - 9) + "录音文件夹";
            }
            int index = tip2.lastIndexOf("/");
            if (index >= 0) {
                tip += tip2.substring(0, index + 1).replaceAll("/", "</font><font color=#666666> / </font><font color=#C7C7C7>");
                if (index < tip2.length() - 1) {
                    tip2 = "<b>" + tip2.substring(index + 1) + "</b>";
                } else {
                    tip2 = "";
                }
            }
            tip += "</font>" + tip2;
            pathTextView.setText(Html.fromHtml(tip));

            adapter.notifyDataSetChanged();

            if (scrollTop) {
                handler.postDelayed(this::scrollToTop, 500);
            } else if (lastFileName != null) {
                scrollToFile(lastFileName);
            }
            lastFileName = null;

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // In paste mode files are hidden on purpose, so the empty view is not shown then.
        if (!isFileExist && !pasteInProgress) {
            emptyView.setVisibility(View.VISIBLE);
            // With no photos at the picture root, the user is steered toward the date folders or
            // told there are none.
            if (currentPath.equals(AppConfig.pictureDir)) { // 无照片时提示选择拍照日期
                if (folderTagLayout.getVisibility() == View.VISIBLE) {
                    folderTagLayout.postDelayed(this::jumpToTodayPhoto, 500);
                } else {
                    DialogHelper.showToastText("没有照片");
                }
            }
        } else {
            emptyView.setVisibility(View.GONE);
        }

        // The paste icon offers resuming a copy or move from the marker, but only while the paste
        // bar is hidden.
        if (pasteLayout.getVisibility() != View.VISIBLE) {
            if (BitSensorApplication.currentUserPath.startsWith("C:") || BitSensorApplication.currentUserPath.startsWith("M:")) {
                pasteImageView.setVisibility(View.VISIBLE);
            } else {
                pasteImageView.setVisibility(View.GONE);
            }
        } else {
            pasteImageView.setVisibility(View.GONE);
        }
    }

    /**
     * 跳转到当天的拍照日期
     */
    private void jumpToTodayPhoto() {
        SimpleDateFormat sdf = new SimpleDateFormat("/yyyy-MM/dd/", Locale.CHINA);
        String todayDirName = sdf.format(new Date());
        String todayPath = currentDir + todayDirName;
        if (new File(todayPath).exists()) {
            DialogHelper.showYesNoPopup(this, folderTagLayout, "请选择照片的拍照日期。是否转到今日照片？", true, new DialogHelper.ChoiceListener() {
                @Override
                public void onConfirm() {
                    currentPath = todayPath;
                    refresh();
                }

                @Override
                public void onCancel() {

                }
            });
        } else {
            DialogHelper.showPopupMenu(this, folderTagLayout, "请选择照片的拍照日期", 0, false, 5000, null);
        }
    }

    public static void takePhoto(Activity activity) {
        Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        String path = AppConfig.getTmpDir() + "/tmp.jpg";
        Uri uri;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            uri = FileProvider.getUriForFile(
                    activity,
                    activity.getApplicationContext().getPackageName() + ".fileProvider",
                    new File(path));

            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            uri = Uri.fromFile(new File(path));
        }


        // 指定照片保存路径
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        activity.startActivityForResult(intent, REQUEST_ID_CAPTURE);
    }

    /**
     * The three pickers differ only in MIME type and request code. onActivityResult sends each
     * returned URI to the matching add method.
     */
    public static void pickVideo(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("video/*");
        activity.startActivityForResult(intent, REQUEST_ID_VIDEO);
    }

    public static void pickImage(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_ID_IMG);
    }

    public static void pickAudio(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/*");
        activity.startActivityForResult(intent, REQUEST_ID_AUDIO);
    }


    /**
     * Names the clip "视频_<timestamp>.mp4" in the given folder, adding a "/" if needed. Recording
     * uses 44.1 kHz audio, 1,000,000 bit/s video and a 5,000,000-byte size cap. It shares
     * REQUEST_ID_VIDEO, so its result goes through the same onActivityResult branch as a picked
     * video.
     */
    public static void recordVideo(FragmentActivity activity, String path) {
        if (!path.endsWith("/")) {
            path += "/";
        }
        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        path += "视频_" + df.format(new Date()) + ".mp4";
        RecordVideoOption.Builder recordVideoOptionB = new RecordVideoOption.Builder();
        RecorderOption recorderOption = new RecorderOption.Builder().buildDefaultVideoBean(path);
        recorderOption.setOrientationHint(0);
        recorderOption.setAudioSamplingRate(44100); //44.1kHz
        recorderOption.setBitRate(1000000); //视频录制比特率，决定画面质量
        recorderOption.setMaxFileSize(5000000L); //所拍视频的最大值
        recordVideoOptionB.setRecorderOption(recorderOption);
        RecordVideoOption videoOption = new RecordVideoOption(recordVideoOptionB);
        RecordVideoRequestOption.Builder requestOptionB = new RecordVideoRequestOption.Builder();
        requestOptionB.setRecordVideoOption(videoOption);
        RecordVideoRequestOption requestOption = new RecordVideoRequestOption(requestOptionB);
        com.mingyuechunqiu.recordermanager.framework.RecorderManagerFactory.getRecordVideoRequest().startRecordVideo(activity, REQUEST_ID_VIDEO, requestOption);
    }

    /**
     * Resolves the URI to a readable file and picks a free name in the current folder, turning
     * ".jpeg" into "jpg". GIFs and videos are copied as they are and warned about above 5,120,000
     * bytes; other images are recompressed at high quality. lastFileName makes the reload scroll
     * to the new file.
     */
    private void addImageFromUri(Uri uri) {
        String path = UriPathResolver.resolveFile(this, uri, AppConfig.getTmpDir());

        if (path != null) {
            boolean success;
            boolean largeFile = false;
            String dstFileName = currentPath;

            File srcFile = new File(path);

            String srcName = srcFile.getName();

            String ext;
            if (srcName.endsWith(".jpeg")) {
                ext = "jpg"; // jpeg转jpg
            } else {
                ext = null;
            }

            File dstFile = FileUtils.createUniqueFile(new File(dstFileName), srcName, null, ext);
            lastFileName = dstFile.getName();
            String outPutPath = dstFile.getAbsolutePath();

            // When the resolved file already sits at the output path, there is nothing to copy.
            if (outPutPath.equals(path)) {
                success = true;
            } else if (path.endsWith(".gif") || AppConfig.isVideoFile(path)) {
                // Only uncompressed copies can be flagged as large, so a recompressed image never
                // shows the warning.
                largeFile = srcFile.length() > 5 * 1024 * 1000;
                success = FileUtils.copyFile(path, outPutPath); // 不压缩直接复制
            } else {
                success = BitmapUtils.compressFile(path, BitmapUtils.Quality.high, outPutPath);
            }
            if (success) {
                if (largeFile) {
                    DialogHelper.showTextMessage(this, "添加图片成功，文件大小超过5M，项目将无法打包。");
                } else {
                    DialogHelper.showToastTextWithDuration("添加图片成功", 1);
                }
                reloadList(false);
            } else {
                DialogHelper.showToastTextWithDuration("添加图片失败", 3);
            }
        } else {
            DialogHelper.showToastTextWithDuration("添加失败", 3);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Like addImageFromUri but without recompression. A source that is not an audio file leaves
     * success false and shows the unsupported-format toast.
     */
    private void addAudioFromUri(Uri uri) {
        String path = UriPathResolver.resolveFile(this, uri, AppConfig.getTmpDir());
        if (path != null) {

            boolean success = false;
            boolean largeFile = false;

            File srcFile = new File(path);

            // 源文件名
            String name = srcFile.getName();

            File dstFile = FileUtils.createUniqueFile(new File(currentPath), name, null, null);
            lastFileName = dstFile.getName();
            String outPutPath = dstFile.getAbsolutePath();

            if (outPutPath.equals(path)) {
                success = true;
            } else if (AppConfig.isAudioFile(path)) {
                largeFile = srcFile.length() > 5 * 1024 * 1000;
                success = FileUtils.copyFile(path, outPutPath);
            }

            if (success) {
                if (largeFile) {
                    DialogHelper.showTextMessage(this, "添加声音成功，文件大小超过5M，项目将无法打包。");
                } else {
                    DialogHelper.showToastTextWithDuration("添加声音成功", 1);
                }
                reloadList(false);
            } else {
                DialogHelper.showToastTextWithDuration("添加声音失败，可能是格式不支持", 3);
            }
        } else {
            DialogHelper.showToastTextWithDuration("添加失败", 3);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Picks a free ".mp4" name. A source that is not a video stops with a message before anything
     * is copied.
     */
    private void addVideoFromUri(Uri uri) {
        String path = UriPathResolver.resolveFile(this, uri, AppConfig.getTmpDir());
        if (path != null) {
            boolean success;
            boolean largeFile = false;
            File srcFile = new File(path);

            File dstFile = FileUtils.createUniqueFile(new File(currentPath), srcFile.getName(), null, "mp4");
            lastFileName = dstFile.getName();
            String outPutPath = dstFile.getAbsolutePath();

            if (outPutPath.equals(path)) {
                success = true;
            } else if (AppConfig.isVideoFile(path)) {
                largeFile = srcFile.length() > 5 * 1024 * 1000;
                success = FileUtils.copyFile(path, outPutPath);
            } else {
                DialogHelper.showTextMessage(this, "只能添加 mp4 格式的视频");
                progressBar.setVisibility(View.GONE);
                return;
            }

            if (success) {
                if (largeFile) {
                    DialogHelper.showTextMessage(this, "添加视频成功，文件大小超过5M，项目将无法打包。");
                } else {
                    DialogHelper.showToastTextWithDuration("添加视频成功", 1);
                }
                reloadList(false);
            } else {
                DialogHelper.showToastTextWithDuration("添加视频失败", 3);
            }
        } else {
            DialogHelper.showToastTextWithDuration("添加失败", 3);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Asks for a folder name, refuses empty, invalid or existing names, and creates the folder in
     * the current path.
     */
    private void createFolder() {
        DialogHelper.showInputDialogWithHint(this, getString(R.string.dlg_title_input_folder_name), null, new DialogHelper.InputListener() {

            @Override
            public void onCancel() {

            }

            @Override
            public void onInput(String name) {
                if (name.length() == 0) {
                    DialogHelper.showMessage(FileBrowserActivity.this, R.string.msg_folder_name_is_empty);
                    return;
                }

                if (!FileUtils.isValidFileName(name)) {
                    DialogHelper.showTextMessage(FileBrowserActivity.this, FileUtils.buildInvalidNameInfo(FileBrowserActivity.this, getString(R.string.name)));
                    return;
                }

                String newPath;
                if (currentPath.endsWith("/")) {
                    newPath = currentPath + name;
                } else {
                    newPath = currentPath + "/" + name;
                }

                File newFile = new File(newPath);
                if (newFile.exists()) {
                    DialogHelper.showMessage(FileBrowserActivity.this, R.string.msg_folder_already_exist);
                    return;
                }
                newFile.mkdir();
                refresh();
            }
        });
    }

    /**
     * Opens a date-time picker set to the file's current modification time and applies the chosen
     * date, hour and minute as the new time. It is static so ProjectBrowserActivity can use it
     * too; either activity type is reloaded and scrolled to the file.
     */
    public static void showModifyTimeDialog(Activity activity, File file) {
        Calendar calendar = CalendarHelper.toCalendar(new Date(file.lastModified()));
        final SublimePicker sp = new SublimePicker(activity);

        SublimeOptions options = new SublimeOptions();
        options.setCanPickDateRange(false);
        options.setDisplayOptions(3); // 日期和时间选择器
        options.setTimeParams(calendar.get(Calendar.HOUR_OF_DAY),
                calendar.get(Calendar.MINUTE),
                false);
        options.setDateParams(calendar);
        // The time page opens first, since the time is the part usually changed.
        options.setPickerToShow(SublimeOptions.Picker.TIME_PICKER);

        AppDialog dialog = DialogHelper.buildDialog(activity, sp, "修改文件时间", null, null, true);

        dialog.setCanceledOnTouchOutside(false);

        sp.initializePicker(options, new SublimeListener() {
            @Override
            public void onDateTimeRecurrenceSet(SublimePicker sublimePicker,
                                                SelectedDate selectedDate,
                                                int hourOfDay, int minute,
                                                SublimeRecurrencePicker.RecurrenceOption recurrenceOption, String recurrenceRule) {
                Calendar cal = selectedDate.getStartDate();
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay);
                cal.set(Calendar.MINUTE, minute);
                file.setLastModified(cal.getTimeInMillis());
                if (activity instanceof ProjectBrowserActivity) {
                    // 滚动到操作的文件
                    ((ProjectBrowserActivity) activity).lastFileName = file.getName();
                    ((ProjectBrowserActivity) activity).reloadList(false);
                } else if (activity instanceof FileBrowserActivity) {
                    ((FileBrowserActivity) activity).lastFileName = file.getName();
                    ((FileBrowserActivity) activity).reloadList(false);
                }

                dialog.dismiss();
            }

            @Override
            public void onCancelled() {
                dialog.dismiss();
            }
        });

        // 设置选择器背景色
        sp.findViewById(R.id.datePicker).setBackgroundColor(Color.WHITE);
        sp.findViewById(R.id.timePicker).setBackgroundColor(Color.WHITE);

        // 设置选择器的按钮色
        ((Button) sp.findViewById(R.id.buttonSwitcher)).setTextColor(Color.WHITE);
        ((Button) sp.findViewById(R.id.buttonNegative)).setTextColor(Color.WHITE);
        ((Button) sp.findViewById(R.id.buttonPositive)).setTextColor(Color.WHITE);


        dialog.show();
    }

    /**
     * The extra keys match those onCreate reads from the launching intent. sensorInfo is wrapped
     * in a Bundle under the same key, the shape onCreate expects from getBundleExtra.
     */
    private void returnSelectedPath(String path) {
        Intent intent = new Intent();
        intent.putExtra("filePath", path);
        intent.putExtra("deviceAddr", deviceAddr);
        if (sensorInfo != null) {
            Bundle bundle = new Bundle();
            bundle.putSerializable("sensorInfo", sensorInfo);
            intent.putExtra("sensorInfo", bundle);
        }
        intent.putExtra("deviceLevel", deviceLevel);
        intent.putExtra("deviceId", deviceId);
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * The 200 ms delay lets the progress bar draw before a possibly long recursive delete on the
     * main thread.
     */
    private void deleteFileLater(final File file, View v) {
        progressBar.setVisibility(View.VISIBLE);
        // 先显示一个进度然后再删除文件
        handler.postDelayed(() -> deleteFile(file), 200);
    }

    /**
     * Builds an HTML prompt with the last path segment highlighted. Deleting a "blkAudio" or
     * "blkImage" folder gets an extra warning that it is a media folder. The delete runs only
     * after the user confirms.
     */
    private void deleteFileLater(final String path) {
        File file = new File(path);
        String infoType = getString(R.string.file);
        if (file.isDirectory()) {
            infoType = getString(R.string.folder);
        }

        String fileName = path.substring(path.lastIndexOf("/") + 1);
        String prompt;
        if (file.isDirectory() && (fileName.equals("blkAudio") || fileName.equals("blkImage"))) {
            prompt = getString(R.string.confirm_to_delete) + "<br><br>" + fileName
                    + "<br><br>该文件夹为<font color=yellow>创客程序\"媒体文件夹\"</font>，一般不要删除。";
        } else {
            prompt = getString(R.string.confirm_to_delete) + "<br><br><font color=yellow>" + fileName + "</font>";
        }
        DialogHelper.showQueryDialogWithTitle(this, Html.fromHtml(prompt), getString(R.string.delete) + " " + infoType, v -> deleteFileLater(file, v));

    }

    /**
     * Folders are deleted with their contents. Only success reloads, keeping the scroll position.
     */
    private void deleteFile(final File file) {
        if (FileUtils.deleteRecursively(file)) {
            DialogHelper.showToastWithDuration(R.string.delete_ok, 1);
            reloadList(false);
        } else {
            DialogHelper.showToastWithDuration(R.string.delete_failed, 3);
        }
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Doodle saves refresh the list, and a preview's edit request reopens the image in the doodle
     * editor. Camera, video, image and audio results are added after a 100 ms delay so the
     * progress bar shows first. A pick without a data URI returns without showing progress.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        switch (requestCode) {
            case REQUEST_ID_DOODLE: {
                if (resultCode == RESULT_OK) {
                    refresh();
                }
            }
            break;
            case REQUEST_ID_CAMERA: {
                // 从图片预览界面返回
                if (resultCode == RESULT_OK) {
                    String path = intent.getStringExtra("photoPath");
                    if (path != null) {
                        // 编辑图片
                        DoodleParams params = new DoodleParams();
                        params.mImagePath = path;
                        params.mSavePath = path;
                        DoodleActivity.startActivityForResult(this, params, REQUEST_ID_DOODLE);
                    }
                }
            }
            break;
            // The capture result carries no data; the photo is read from the fixed temporary path
            // set in takePhoto.
            case REQUEST_ID_CAPTURE: {
                if (resultCode == RESULT_OK) {
                    progressBar.setVisibility(View.VISIBLE);
                    handler.postDelayed(this::addPhotoFromCamera, 100);
                }
            }
            break;
            case REQUEST_ID_VIDEO: {
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    if (uri == null) {
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    handler.postDelayed(() -> addVideoFromUri(uri), 100);
                }
            }
            break;
            case REQUEST_ID_IMG: {
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    if (uri == null) {
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    handler.postDelayed(() -> addImageFromUri(uri), 100);
                }
            }
            break;
            case REQUEST_ID_AUDIO: {
                if (resultCode == RESULT_OK) {
                    Uri uri = intent.getData();
                    if (uri == null) {
                        return;
                    }

                    progressBar.setVisibility(View.VISIBLE);
                    handler.postDelayed(() -> addAudioFromUri(uri), 100);
                }
            }
            break;
        }
    }

    // 添加照片
    private void addPhotoFromCamera() {
        String inputFilePath = AppConfig.getTmpDir() + "/tmp.jpg";
        boolean success;
        String dstFileName = currentPath;
        if (!dstFileName.endsWith("/")) dstFileName += "/";

        SimpleDateFormat df = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.CHINA);
        lastFileName = "照片_" + df.format(new Date()) + ".jpg";

        dstFileName += lastFileName;

        success = BitmapUtils.compressFile(inputFilePath, BitmapUtils.Quality.high, dstFileName);
        if (success) {
            DialogHelper.showToastTextWithDuration("添加照片成功", 1);
            reloadList(false);
        } else {
            DialogHelper.showToastTextWithDuration("添加照片失败", 3);
        }
        progressBar.setVisibility(View.GONE);
    }

    // 刷新列表并滚动到顶部
    public void refresh() {
        reloadList(true);
    }

    /**
     * A clip mode gives a highlighted "Copy to", "Move to" or "Extract to" title in English or
     * Chinese; with no clip mode the plain prefix is shown.
     */
    private void updateTitle() {
        if (clipMode == ClipMode.enumCopy) {
            setTitle(Html.fromHtml("<font color=#e4ab00><b>" + (AppConfig.isEnglish() ? "Copy to ..." : "复制到 ...") + "</b></font>"));
        } else if (clipMode == ClipMode.enumMove) {
            setTitle(Html.fromHtml("<font color=#e4ab00><b>" + (AppConfig.isEnglish() ? "Move to ..." : "移动到 ...") + "</b></font>"));
        } else if (clipMode == ClipMode.enumExtract) {
            setTitle(Html.fromHtml("<font color=#e4ab00><b>" + (AppConfig.isEnglish() ? "Extract to ..." : "解压到 ...") + "</b></font>"));
        } else {
            setTitle(titlePrefix);
        }
    }

    private void hideProgress() {
        progressBar.setVisibility(View.GONE);
    }

    /**
     * Each static launcher presets the extras onCreate reads: root, filter, title, add button and
     * mode flags. This one browses firmware files without returning a choice.
     */
    public static void openFirmwares(Activity activity) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.putExtra("rootPath", AppConfig.firmwareDir);
        intent.putExtra("isSelectFile", false);
        intent.putExtra("fileExt", ".bitfw");
        intent.putExtra("titlePrefix", activity.getString(R.string.show_firmwares));
        intent.putExtra("showAdd", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.pop_show_left, android.R.anim.fade_out);
    }

    /**
     * Lists recordings of three audio types in record mode, without an add button.
     */
    public static void openAudioRecords(Activity activity) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.putExtra("rootPath", BitBlocklyActivity.getServerAddress());
        intent.putExtra("titlePrefix", "历史录音");
        intent.putExtra("showAdd", false);
        intent.putExtra("fileExt", "*.wav*.m4a*.mp3");
        intent.putExtra("audioRecordMode", true);
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.pop_show_left, android.R.anim.fade_out);
    }

    /**
     * Photos and mp4 clips in the picture folder, with no add menu.
     */
    public static void openPhotos(Activity activity) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.putExtra("rootPath", AppConfig.pictureDir);
        intent.putExtra("titlePrefix", activity.getString(R.string.bitmake_photos));
        intent.putExtra("showAdd", false);
        intent.putExtra("fileExt", "*.jpg*.png*.jpeg*.bmp*.gif*.svg*.mp4");
        activity.startActivity(intent);
        activity.overridePendingTransition(R.anim.pop_show_left, android.R.anim.fade_out);
    }

    // 规范扩展名参数: ".txt" 保持不变, "txt" 补上点号, "*.jpg*.png" 保持原样
    private void parseFileExt() {
        if (fileExt != null) {
            if (!fileExt.startsWith(".")) {
                if (fileExt.startsWith("*.")) {
                    String firstExt = fileExt.split("\\*", 3)[1];
                } else {
                    fileExt = "." + fileExt;
                }
            }
        }
    }

    /**
     * Select mode with a confirmation prompt. The caller receives the path and module values from
     * returnSelectedPath under request code 21.
     */
    public static void startFirmwarePick(Activity activity) {
        Intent intent = new Intent(activity, FileBrowserActivity.class);
        intent.putExtra("rootPath", AppConfig.firmwareDir);
        intent.putExtra("isSelectFile", true);
        intent.putExtra("fileExt", ".bitfw");
        intent.putExtra("titlePrefix", "选择要烧写的固件");
        intent.putExtra("showAdd", true);
        intent.putExtra("confirmMessage", "确定要烧写该文件到主控上吗？");
        activity.startActivityForResult(intent, 21);
        activity.overridePendingTransition(R.anim.pop_show_left, android.R.anim.fade_out);
    }

    /**
     * Calls the base back handling directly, skipping this class's folder-up and confirmation
     * logic.
     */
    private void closeBrowser(View v) {
        super.onBackPressed();
    }

    /**
     * Resets both the folder on screen and the floor, undoing a switch to the download folder.
     */
    private void jumpToRoot(View v) {
        currentPath = currentDir = rootDir;
        refresh();
    }


    private void goToDownloadDir(View v) {
        goToDownloadDir();
        // Refreshes even when the download folder is missing, which just reloads the current
        // folder.
        refresh();
    }

    /**
     * The download folder becomes both the view and the new floor, so "up" stops there. A missing
     * folder shows a snackbar and changes nothing.
     */
    private boolean goToDownloadDir() {
        String downloadDir = AppConfig.getDownloadDir();
        File file = new File(downloadDir);
        if (!file.exists()) { // 检查目录是否存在
            SnackbarHelper.makeLong(rootLayout, getString(R.string.download_dir_not_exist)).setAlertStyle().show();
            return false;
        }

        currentPath = currentDir = downloadDir;
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filebrowser, menu);
        return true;
    }

    /**
     * With no clip pending, home leaves through the base handler and skips folder-up; during a
     * clip it goes through onBackPressed, which closes the paste bar first.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            if (clipMode == ClipMode.enumNone) { // 如果当前没有剪贴
                super.onBackPressed();
            } else {
                this.onBackPressed();
            }
        } else if (id == R.id.refresh) {
            this.refresh();
        } else if (id == R.id.help) {
            ProjectBrowserActivity.showHelp(this);
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * A failed jump to the download folder returns false and skips the refresh. Unknown positions
     * return true without refreshing.
     */
    private boolean onRootMenuItem(int position, PopupMenuItem menuItem) {
        switch (position) {
            case 0: // 上一级
                enterFolder("..");
                break;
            case 1: // 查看当前根目录路径
                DialogHelper.showTextMessage(this, "当前根目录路径：\n\n" + currentDir);
                break;
            case 2: // 跳转到初始目录
                currentPath = currentDir = rootDir;
                break;
            case 3: // 跳转到下载目录
                if (!goToDownloadDir()) {
                    return false;
                }
                break;
            default:
                return true;
        }
        refresh();
        return true;
    }

    // 返回上一级目录，已在根目录时返回false
    private boolean goUp() {
        if (gridView != null && !new File(currentPath).equals(new File(currentDir))) {
            File parentFile = new File(currentPath).getParentFile();
            if (parentFile != null) {
                currentPath = parentFile.getAbsolutePath();
                refresh();
                return true;
            }
        }
        return false;
    }

    /**
     * Back first closes a paste bar, then climbs a folder, then returns from another root to
     * rootDir. At rootDir, once a folder has been entered, the first press shows a close snackbar
     * and a second press within 2000 ms exits; if no folder was ever entered it exits at once.
     */
    @Override
    public void onBackPressed() {
        if (pasteLayout.getVisibility() == View.VISIBLE) { // 如果是粘贴模式
            adapter.setClipMode(ClipMode.enumNone);
            return;
        }

        if (!goUp()) {
            if (!currentDir.equals(rootDir)) {
                currentPath = currentDir = rootDir;
                refresh();
                return;
            }

            if (exitArmed && (System.currentTimeMillis() - lastBackTime > 2000)) {
                SnackbarHelper.makeLong(rootLayout, getString(R.string.query_close))
                        .setAlertStyle().setAction(getString(R.string.close), v -> this.closeBrowser(v)).show();
                lastBackTime = System.currentTimeMillis();
            } else {
                super.onBackPressed();
            }
        }
    }

    /**
     * Reapplies the orientation the screen last had and reloads without scrolling to the top, so
     * files added by other screens appear in place.
     */
    @SuppressLint("SourceLockedOrientationActivity")
    @Override
    protected void onResume() {
        super.onResume();

        if (isLandscape()) {
            hideSystemUi();
        }

        if (getWasLandscape()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        reloadList(false);

    }

    private void onHeaderClick(View v) {
        gridView.smoothScrollToPosition(0);
    }

    /**
     * Both grid callbacks hand the grid position straight to the adapter.
     */
    private void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.openItem(position);
    }

    private boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        adapter.showFileItemMenu(position, view);
        return true;
    }

    /**
     * Sets up views and the adapter, then reads the configuration from saved state or the
     * launching intent, applies defaults, wires the grid and toolbars, adjusts for the host app
     * mode and registers the USB receiver and event bus. The adapter must be built after
     * pasteTextView is found.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_file_browser_view);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        brandPath = Brand.getBrandPath(AppConfig.brandIdName);
        findViewById(R.id.imageViewDiscover).setOnClickListener(v -> showSearch());
        pathTextView = (TextView) findViewById(R.id.textViewPath);
        pasteLayout = (ViewGroup) findViewById(R.id.layoutPaste);
        findViewById(R.id.textViewCancelPaste).setOnClickListener(v -> onCancelPasteClick(v));
        pasteTextView = ((TextView) findViewById(R.id.textViewPaste));

        // 适配器构造时需要用到pasteTextView
        rootLayout = findViewById(R.id.layoutRoot);
        adapter = new FileAdapter(this, R.layout.item_file_bit, fileList);
        folderHeader = (ViewGroup) getLayoutInflater().inflate(R.layout.folder_header, null);
        folderTagLayout = ((TagContainerLayout) folderHeader.findViewById(R.id.tagViewFolders));

        folderNames = new ArrayList<>();
        ImageView addFolderView = (ImageView) findViewById(R.id.imageViewAddFolder);
        addFolderView.setOnClickListener(v -> onAddFolderClick(v));

        folderTagLayout.setOnTagClickListener(new TagView.OnTagClickListener() {
            @Override
            public void onTagClick(int position, String text) {
                // A tag text starting with "*" is treated as the create-folder tag. Any other tag
                // indexes folderNames by position.
                if (text.startsWith("*")) { //创建文件夹
                    addFolderView.callOnClick();
                } else {
                    String folderName = folderNames.get(position);
                    enterFolder(folderName);
                }
            }

            @Override
            public void onTagLongClick(int position, String text) {
                if (!text.startsWith("*")) { //长按弹出重命名和删除菜单
                    TagView tag = folderTagLayout.getTagView(position);
                    showFileMenu(position, tag);
                }
            }

            @Override
            public void onSelectedTagDrag(int position, String text) {
            }

            @Override
            public void onTagCrossClick(int position) {
            }
        });

        // After recreation the screen starts again at rootDir, since currentPath is set from
        // currentDir below. Missing int keys read as 0 here, while a fresh launch defaults them to
        // -1.
        if (savedInstanceState != null) {
            isSelectFile = savedInstanceState.getBoolean("isSelectFile", false);
            confirmMessage = savedInstanceState.getString("confirmMessage");
            currentDir = rootDir = savedInstanceState.getString("rootPath");
            showFolder = savedInstanceState.getBoolean("showFolder", true);
            fileExt = savedInstanceState.getString("fileExt");
            parseFileExt();
            titlePrefix = savedInstanceState.getString("titlePrefix");
            showAdd = savedInstanceState.getBoolean("showAdd", false);

            deviceAddr = savedInstanceState.getInt("deviceAddr");
            deviceLevel = savedInstanceState.getInt("deviceLevel");
            deviceId = savedInstanceState.getLong("deviceId");
            //noinspection unchecked
            sensorInfo = (SerializableSparseArray<Field2>) savedInstanceState.getSerializable("sensorInfo");
            saveAsMode = savedInstanceState.getBoolean("saveAsMode");
            audioRecordMode = savedInstanceState.getBoolean("audioRecordMode");
        } else {// get intent from other activity

            Intent intent = getIntent();
            isSelectFile = intent.getBooleanExtra("isSelectFile", false);
            confirmMessage = intent.getStringExtra("confirmMessage");
            currentDir = rootDir = intent.getStringExtra("rootPath");
            showFolder = intent.getBooleanExtra("showFolder", true);
            fileExt = intent.getStringExtra("fileExt");
            parseFileExt();
            titlePrefix = intent.getStringExtra("titlePrefix");
            showAdd = intent.getBooleanExtra("showAdd", false);

            deviceAddr = intent.getIntExtra("deviceAddr", -1);
            deviceLevel = intent.getIntExtra("deviceLevel", -1);
            // A fresh launch without a module id uses 0xFFFFFFFFL, not the field's -1.
            deviceId = intent.getLongExtra("deviceId", 0xFFFFFFFFL);
            try {
                // The received SparseArray is copied key by key into a SerializableSparseArray so
                // it can go back into saved state and the result. Any failure while reading leaves
                // sensorInfo null.
                Bundle bundle = intent.getBundleExtra("sensorInfo");
                if (bundle != null) {
                    SparseArray<Field2> list = (SparseArray<Field2>) bundle.getSerializable("sensorInfo");
                    if (list != null) {
                        sensorInfo = new SerializableSparseArray<>();
                        for (int i = 0; i < list.size(); i++) {
                            int key = list.keyAt(i);
                            sensorInfo.put(key, list.get(key));
                        }
                    } else {
                        sensorInfo = null;
                    }
                } else {
                    sensorInfo = null;
                }
            } catch (Exception e) {
                sensorInfo = null;
            }
            saveAsMode = intent.getBooleanExtra("saveAsMode", false);
            audioRecordMode = intent.getBooleanExtra("audioRecordMode", false);
        }

        if (titlePrefix == null) {
            titlePrefix = "文件浏览";
        }

        updateTitle();


        ImageView pasteImageView = (ImageView) findViewById(R.id.imageViewPaste);
        this.pasteImageView = pasteImageView;
        pasteImageView.setOnClickListener(v -> onPasteClick(v));

        View addView = findViewById(R.id.imageViewAdd);
        addView.setVisibility(showAdd ? View.VISIBLE : View.GONE);
        addView.setOnClickListener(v -> showAddMenu(v));

        // Without a root extra the app's base folder is used as both floor and starting root.
        if (currentDir == null) {
            currentDir = AppConfig.baseDir;
            rootDir = currentDir;
        }
        currentPath = currentDir;

        progressBar = (ProgressBar) findViewById(R.id.progressBar);

        emptyView = findViewById(R.id.layoutNoFile);
        // Only when browsing with an add button does tapping the empty view open the add menu;
        // otherwise the view stays fully transparent.
        if (!isSelectFile && showAdd) {
            emptyView.setOnClickListener(v -> clickView(addView, v));
        } else {
            emptyView.setAlpha(0.0f);
        }
        gridView = (GridViewWithHeaderAndFooter) findViewById(R.id.filelist);

        // 横屏时显示两列
        boolean isLandscape = isLandscape();
        // Landscape shows two columns. The folder-tag header goes above the file rows.
        gridView.setNumColumns(isLandscape ? 2 : 1);
        gridView.addHeaderView(folderHeader);
        gridView.setAdapter(adapter);

        folderHeader.setOnClickListener((View v) -> onHeaderClick(v));

        gridView.setOnItemClickListener((AdapterView<?> a, View v, int position, long id) -> onItemClick(a, v, position, id));
        gridView.setOnItemLongClickListener((AdapterView<?> a, View v, int position, long id) -> onItemLongClick(a, v, position, id));

        // 绑定首页和下载按钮的工具条
        findViewById(R.id.imageViewHome).setOnClickListener(v -> jumpToRoot(v));
        findViewById(R.id.imageViewShowDownload).setOnClickListener(v -> goToDownloadDir(v));
        View viewShowCollection = findViewById(R.id.viewShowCollection);

        // The collection button is shown only for a picture or image-folder root, decided once
        // from the starting root.
        if (!currentDir.equals(AppConfig.pictureDir) && !currentDir.endsWith("blkImage")) {
            viewShowCollection.setVisibility(View.GONE);
        }
        viewShowCollection.setOnClickListener(v -> onCollectionClick(v));

        findViewById(R.id.layoutChangeRoot).setOnClickListener(v -> showRootMenu(v));


        // When the add button is enabled, host app mode 1 hides it and the folder tags; other
        // modes keep it visible.
        if (showAdd) {
            // 根据当前应用模式决定是否显示添加按钮
            switch (AppConfig.getHostApp().getAppMode()) {
                case 1:
                    addView.setVisibility(View.GONE);
                    showFolder = false;
                    break;
                case 2:
                    addView.setVisibility(View.VISIBLE);
                    break;
                default:
                    addView.setVisibility(View.VISIBLE);
                    break;
            }
        }

        // 注册接收器，USB授权成功后开始复制
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.daltavex.USB_FLASH_PERMISSION");
        // From API 33 the receiver is registered as not exported, so broadcasts from other apps do
        // not reach it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(usbReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(usbReceiver, filter);

        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
    }

    /**
     * Pending delayed tasks are dropped first so none of them touches views after destruction.
     */
    @Override
    protected void onDestroy() {
        handler.removeCallbacksAndMessages(null);

        unregisterReceiver(usbReceiver);
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        super.onDestroy();
    }

    /**
     * A project refresh event posted anywhere reloads this list on the main thread.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToyProjectsFragment.RefreshEvent event) {
        refresh();
    }

    /**
     * The keys and types match those read in onCreate's saved-state branch. sensorInfo is stored
     * directly there, not wrapped in a Bundle as in the result.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        outState.putBoolean("isSelectFile", isSelectFile);
        outState.putBoolean("showFolder", showFolder);
        outState.putBoolean("showAdd", showAdd);
        outState.putBoolean("saveAsMode", saveAsMode);
        outState.putBoolean("audioRecordMode", audioRecordMode);

        outState.putString("confirmMessage", confirmMessage);
        outState.putString("rootPath", rootDir);
        outState.putString("fileExt", fileExt);
        outState.putString("titlePrefix", titlePrefix);

        outState.putInt("deviceAddr", deviceAddr);
        outState.putInt("deviceLevel", deviceLevel);
        outState.putLong("deviceId", deviceId);
        outState.putSerializable("sensorInfo", sensorInfo);

        super.onSaveInstanceState(outState);
    }

}
