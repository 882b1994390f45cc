/*
 * Shows one product's recent projects as swipeable cards and lets the user open, create, rename,
 * copy, delete, share or convert them, browse templates and read a help page. onCreate reads the
 * brand config and product from the arguments, and initViews wires the views and the pager
 * adapter. reloadProjects scans the product folder on a worker thread into loadedProjects, then
 * posts applyLoadedProjects to the main handler, which copies the list into projects, rebuilds the
 * cards and selects one. Delayed UI steps all go through the shared handler, and the destroyed
 * flag makes them return early once the fragment is closing. EventBus RefreshEvent and CloseEvent
 * let other screens reload or close it.
 */
package com.daltavex.bittoy;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.text.TextUtils;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.transition.Fade;
import androidx.transition.Transition;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.ui.ViewPagerIndicator;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ArticlePreviewActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;

import com.bumptech.glide.Glide;

import app.scan.ServiceBoundActivity;

import app.dornevia.web.DownloadHelper;
import app.dornevia.web.Downloader;
import app.dornevia.web.UserSession;
import app.dornevia.web.WebViewChromeClient;

import app.article.ArticleDocument;
import app.ui.CircleCropTransform;
import app.ui.ViewAnimator2;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.DisplayUtils;
import app.util.FileUtils;
import app.util.MediaLink;
import app.web.CookieHelper;

import project.ProjectEntry;

import me.kareluo.ui.PopupMenuView;

import cache.CacheSignature;

import menu.PopupMenuItem;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class ToyProjectsFragment extends Fragment {
    /**
     * Set in onCreate from the JSON argument; package-visible because TemplateFetcher and
     * TemplateResponseHandler read brand.idName from it.
     */
    BrandConfig brandConfig;
    /**
     * Index into brandConfig.products; also passed to switchFragment and AllProjectsFragment, and
     * compared in isCurrentMode.
     */
    private int productIndex;
    /**
     * The entry at productIndex; its idName, demo and helpUrl drive the paths, template menu and
     * help dialog.
     */
    Product product;
    private ImageView productImage;
    private ImageView upImage;
    private TextView modeInfoView;
    private ViewPagerIndicator pagerIndicator;
    private ViewPager projectPager = null;
    private android.widget.ImageView closeHelpImage, shareWebImage;
    private ProjectPagerAdapter pagerAdapter = null;
    /**
     * Only changed on the main thread in applyLoadedProjects. It may hold an entry with a null
     * name (the "more" card), and the adapter also treats a null element as the control demo card.
     */
    private ArrayList<ProjectEntry> projects;

    /**
     * Captured once in onCreate (app mode 1). It chooses the brown card backgrounds and mode
     * label, and makes createProject refuse to create a project.
     */
    private boolean codeMode = false;

    /**
     * Static, so the mode hint is shown only once per process, not once per fragment instance.
     */
    private static boolean hintShown = false;

    private View addButton, progressView;
    private ViewGroup quickStartLayout;
    private ViewGroup helpLayout;
    /**
     * Folder name of the card to select after the next reload; selectInitialProject consumes it
     * and always clears it.
     */
    private String pendingSelectName = null;

    /**
     * Bound to the main looper, so posts from the loader thread and from the JavaScript bridge run
     * on the UI thread; closeFragment clears every callback on it.
     */
    final android.os.Handler handler = new android.os.Handler(android.os.Looper.getMainLooper());

    /**
     * Returned by ProjectBrowserActivity.setupWebView; onActivityResult forwards results to it.
     */
    private WebViewChromeClient webBridge = null;

    private WebView helpWebView;

    /**
     * Reschedules itself with a random delay of 4000 to 8999 ms: (int)(Math.random()*5000) is 0 to
     * 4999, for example 0.5 gives 2500 + 4000 = 6500 ms. The up arrow only blinks when there are
     * at least five cards. It starts in onActivityCreated and is removed in onDestroyView.
     */
    private final Runnable shakeRunnable = new Runnable() {
        @Override
        public void run() {
            ViewAnimator2.shake(productImage, 5);
            if (projects.size() >= 5)
                ViewAnimator2.toggleFade(upImage, 3, 1000);
            handler.postDelayed(shakeRunnable, (int) (Math.random() * 5000) + 4000);
        }
    };
    /**
     * Time of the last onPause; onResume compares against it to skip a reload after a very short
     * pause.
     */
    private long lastPauseTime = 0;
    /**
     * Set by onDestroyView and closeFragment; the loader and the posted UI steps check it and
     * return early, because they can still fire after the views are gone.
     */
    private boolean destroyed = false;

    private void onCloseClick(View v) {
        closeFragment();
    }

    private void onAddClick(ToyProjectsActivity a, View v) {
        createProject(v, a);
    }

    private void openBlockEditor(ToyProjectsActivity a) {
        a.switchFragment(0, productIndex);
    }

    /**
     * The fragment is closed first and the editor switch is posted afterwards. This order matters
     * because closeFragment ends with removeCallbacksAndMessages(null), which would drop a
     * callback posted before it.
     */
    private void closeAndOpenBlockEditor(final ToyProjectsActivity a, View v) {
        // 立刻关闭
        closeFragment();
        // 稍后切换模式
        handler.postDelayed(() -> openBlockEditor(a), 600);
    }

    /**
     * Same as openBlockEditor, but asks the activity for fragment 1.
     */
    private void openCodeEditor(ToyProjectsActivity a) {
        a.switchFragment(1, productIndex);
    }

    private void closeAndOpenCodeEditor(final ToyProjectsActivity a, View v) {
        // 立刻关闭
        closeFragment();
        // 稍后切换模式
        handler.postDelayed(() -> openCodeEditor(a), 600);
    }

    /**
     * Used as a popup-menu callback; it replays the add button's own click listener, so the hint
     * leads into the same path as tapping the button.
     */
    private void clickAddButton(View v) {
        addButton.callOnClick();
    }

    /**
     * Runs 200 ms after an empty reload, so the fragment may already be gone by then.
     */
    private void showAddHint() {
        if (destroyed) return;
        DialogHelper.showPopupMenu(requireActivity(), addButton, getString(R.string.please_add_project), R.drawable.ic_add_white_24dp, false, 3000, this::clickAddButton);
    }

    /**
     * Picks the card to highlight after a reload. With forceSelectFirst it moves to card 0 and
     * unhighlights the current one. With a pending name it selects that folder, or nothing if it
     * is no longer listed. Otherwise it re-highlights the current card, because the rebuilt views
     * come back unselected. With no cards it shows the quick-start panel and, 200 ms later, the
     * add hint.
     */
    private void selectInitialProject(boolean forceSelectFirst) {
        if (destroyed) return;
        if (projects.size() > 0) {
            if (forceSelectFirst) {
                selectPage(0, projectPager.getCurrentItem());
                projectPager.setCurrentItem(0);
            } else if (pendingSelectName != null) {
                selectProjectByName(pendingSelectName);
            } else {
                selectPage(projectPager.getCurrentItem(), projectPager.getCurrentItem());
            }
        } else {
            updateQuickStartVisibility();
            handler.postDelayed(this::showAddHint, 200);
        }
        // Cleared on every path, so a pending name applies to one reload only.
        pendingSelectName = null;
    }

    /**
     * Main-thread half of a reload. The copy is taken under the lock because the loader thread
     * fills loadedProjects. notifyDataSetChanged, together with getItemPosition returning
     * POSITION_NONE, rebuilds every card. The selection waits 200 ms so the pager can create the
     * new pages first; setItemSelected skips positions with no view yet.
     */
    private void applyLoadedProjects(final boolean forceselectfirst) {
        if (destroyed) return;
        synchronized (loadedProjects) {
            projects.clear();
            projects.addAll(loadedProjects);
        }
        pagerAdapter.notifyDataSetChanged();
        pagerIndicator.setViewPager(projectPager);
        // Keeps up to five pages on each side of the current one instantiated, so itemViews still
        // holds them when their highlight changes.
        projectPager.setOffscreenPageLimit(5);

        handler.postDelayed(() -> selectInitialProject(forceselectfirst), 200);
    }

    /**
     * Filled by the loader thread and also used as the lock between that thread and
     * applyLoadedProjects.
     */
    private final ArrayList<ProjectEntry> loadedProjects = new ArrayList<>();

    /**
     * Runs on the worker thread started by reloadProjects. It lists the .bitapp folders in the
     * product folder newest first and skips folders without a project file. For each project it
     * reads the title, cover and a formatted time, and stops after six cards by adding a seventh
     * "more" card. It always ends by posting applyLoadedProjects, even when nothing was found.
     */
    private void loadProjects(final boolean forceselectfirst) {
        if (destroyed) return;
        synchronized (loadedProjects) {
            loadedProjects.clear();
        }

        // 扫描已有项目
        String pp;
        int cc = 0;

        pp = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";
        List<File> pl = new java.util.ArrayList<>();
        File f = new File(pp);
        // listFiles returns null when the folder is missing or unreadable; pl then stays empty and
        // the reload shows no cards.
        File[] files = f.listFiles();
        if (files != null) {
            for (File s : files) {
                if (s.isDirectory() && s.getName().endsWith(".bitapp")) {
                    pl.add(s);
                }
            }
            // The order uses the folder's modification time, while the time shown on each card
            // comes from the project file inside it.
            Collections.sort(pl, new FileTimeComparator());
        }
        for (File s : pl) {
            File sdir = findProjectFile(s);
            // Folders without a project file are skipped and are not counted toward the six-card
            // limit.
            if (sdir == null) continue;
            ProjectEntry c = new ProjectEntry();
            cc++;
            // 只列最新的6件作品, 第7件视为"更多", 其余的放到【作品浏览】中显示
            if (cc == 7) {
                c.name = null;
                // getString needs an attached fragment, and this runs on a worker thread that may
                // outlive the fragment.
                if (destroyed) return;
                c.title = getString(R.string.more);
                c.time = "总数 " + pl.size();
                c.cover = "";
                loadedProjects.add(c);
                break;
            }

            c.name = s.getName();
            c.title = ArticleDocument.readTitle(sdir);

            File cf = new File(s.getAbsolutePath() + "/blkImage");
            // getProjectCover returns a file name inside blkImage. The name is kept only if that
            // file exists; an empty cover later makes the card show the product image.
            String a = ProjectBrowserActivity.getProjectCover(cf.getAbsolutePath());
            cf = new File(cf.getAbsolutePath() + "/" + a);
            if (cf.exists())
                c.cover = a;
            else
                c.cover = "";

            Date fd = new Date(sdir.lastModified()), d = new Date();

            // Projects modified in the last 120000 ms (two minutes) show "just now" plus the time.
            // Older ones show the date, or only the time when the date string equals today's. For
            // example, a project modified three hours ago today shows just the time, and one from
            // yesterday shows just the date.
            if (d.getTime() - fd.getTime() < 1000 * 120) {
                DateFormat df = SimpleDateFormat.getTimeInstance();
                // Fragment 已脱离 Activity 时 getString 会抛出 IllegalStateException
                if (destroyed) return;
                // The fragment can still detach between the destroyed check and getString, so the
                // exception falls back to the bare time.
                try {
                    c.time = getString(R.string.just_now) + " " + df.format(fd);
                } catch (java.lang.IllegalStateException e) {
                    c.time = df.format(fd);
                }
            } else {
                DateFormat df = SimpleDateFormat.getDateInstance();
                String s1 = df.format(d), s2 = df.format(fd);
                if (s1.equals(s2)) {
                    df = SimpleDateFormat.getTimeInstance();
                }
                c.time = df.format(fd);
            }

            synchronized (loadedProjects) {
                loadedProjects.add(c);
            }
        }

        // The list is handed to the main thread because the adapter and views may only be touched
        // there.
        handler.post(() -> applyLoadedProjects(forceselectfirst));
    }

    /**
     * Popup callback that replays the mode label's click, which switches to the other editor.
     */
    private void clickModeInfo(View v) {
        modeInfoView.callOnClick();
    }

    /**
     * Posted 500 ms after creation, so it checks isAdded before using the activity; the icon shows
     * the current mode.
     */
    private void showModeHint() {
        if (!isAdded()) return;
        FragmentActivity activity = requireActivity();
        if (codeMode) {
            DialogHelper.showPopupMenu(activity, modeInfoView, getString(R.string.current_mode), R.drawable.ctrl_white, false, 3000, null);
        } else {
            DialogHelper.showPopupMenu(activity, modeInfoView, getString(R.string.current_mode), R.drawable.ic_bitblock_white, false, 3000, null);
        }
    }

    /**
     * Posted on EventBus to ask for a reload. reload is passed to reloadProjects as forceFirst, so
     * true also jumps to the first card, and the no-argument form means true.
     */
    public static class RefreshEvent {
        public RefreshEvent(boolean reload) {
            this.reload = reload;
        }

        public RefreshEvent() {
            reload = true;
        }

        public boolean reload;
        public boolean silent = false;
    }

    public static class CloseEvent {
    }

    /**
     * Target of openInDialog, which the JavaScript bridge calls; it assumes the host is a
     * ToyProjectsActivity.
     */
    private void showWebDialog(String url) {
        WebViewDialog.showWebviewDialog((ToyProjectsActivity) getActivity(), url, false, brandConfig.brand.idName, product.idName, true);
    }

    private void openTaobaoGoodsPage(String data) {
        AppUtils2.openTaobaoGoods(this, data);
    }

    private void openTaobaoShopPage(String data) {
        AppUtils2.openTaobaoShop(this, data);
    }

    /**
     * Unlike shareWebPage, which falls back to an empty title, this falls back to the
     * share_webpage string when the page has no title.
     */
    private void shareCurrentWebPage() {
        String title = helpWebView.getTitle();
        if (title == null) {
            title = getString(R.string.share_webpage);
        }
        WebViewDialog.shareWebPage(getActivity(), helpWebView.getUrl(), title);
    }

    /**
     * Menu positions are offset by the header. Index 0 is the disabled header, the last index is
     * "new project", and index i maps to demoList[i - 1]. For example, demo "a.bitapp|b.html"
     * builds [header, a, b, new]; index 2 picks "b.html", which opens in a web dialog with "?1"
     * appended, while a .bitapp entry asks to download the template.
     */
    private boolean onTemplateSelected(ArrayList menuList, ToyProjectsActivity a, String[] demoList, int index, PopupMenuItem item) {
        if (index == 0) {
            // Returning false for the header leaves the click unhandled.
            return false;
        } else if (index == menuList.size() - 1) {
            createProject(addButton, a);
        } else {
            String demoItem = demoList[index - 1];
            if (demoItem.endsWith(".bitapp")) {
                downloadTemplate(demoItem);
            } else {
                WebViewDialog.showWebviewDialog(a, Product.getDemoUrl(brandConfig.brand.idName, product.idName, demoItem) + "?1", false, brandConfig.brand.idName, product.idName, false)
                        .setTitle(product.productName + " 项目下载");
            }
        }
        return true;
    }

    /**
     * Starts a new thread for every call; package-visible so TemplateResponseHandler can refresh
     * the list after creating a project.
     */
    final void reloadProjects(final boolean forceFirst) {
        if (destroyed) return;
        // 开始异步加载作品
        new Thread(() -> loadProjects(forceFirst)).start();
    }

    /**
     * The arguments written here are read back in onCreate; the fragment expects to be created
     * this way.
     */
    public static ToyProjectsFragment newInstance(String brandConfigJson, int index) {
        ToyProjectsFragment f = new ToyProjectsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("brandConfigJson", brandConfigJson);
        bundle.putInt("productIndex", index);
        f.setArguments(bundle);
        return f;
    }


    /**
     * In code mode creation is refused: the button shakes, and the popup's click switches editors
     * through clickModeInfo. Otherwise a name dialog opens, and TemplateFetcher downloads a
     * template for the name. pp ends with "/" because TemplateResponseHandler appends the name
     * straight onto it.
     */
    private void createProject(View v, Activity a) {
        if (codeMode) {
            ViewAnimator2.shake(v, 10);
            DialogHelper.showPopupMenu(a, modeInfoView, "请到\n编程模式下创建", R.drawable.ic_code_white_24dp, false, 3000, this::clickModeInfo);
        } else {
            final String pp = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";

            DialogHelper.showInputDialogWithHint(a, a.getString(R.string.dlg_title_input_file_name),
                    "",
                    new TemplateFetcher(this, a, pp));
        }
    }

    /**
     * dir is the project file returned by findProjectFile, not its folder, and the suggested name
     * defaults to that file's base name. The new name is validated, the file becomes newname +
     * ".bitmaker" in the same folder, and the name inside the file is rewritten. If the folder is
     * a .bitapp folder, it is renamed too, and the list reloads with the renamed card selected.
     */
    private void renameProject(final File dir, String name) {
        if (name == null) name = FileUtils.getBaseName(dir.getName());

        DialogHelper.showInputCheckDialogWithTitle(requireActivity(), getString(R.string.rename),
                name, null, false,
                new DialogHelper.CheckInputListener() {
                    @Override
                    public void onCancel() {
                    }

                    @Override
                    public void onConfirm(String newname, boolean checked) {
                        final Activity a = requireActivity();

                        if (newname.length() == 0) {
                            DialogHelper.showMessage(a, R.string.msg_file_name_is_empty);
                            return;
                        }
                        if (!FileUtils.isValidFileName(newname)) {
                            DialogHelper.showTextMessage(a, FileUtils.buildInvalidNameInfo(a, a.getString(R.string.name)));
                            return;
                        }

                        File newf, olddir;
                        // A file with no parent gives an empty prefix, which the next step turns
                        // into "/".
                        olddir = dir.getParentFile();
                        String dp;
                        if (olddir != null) {
                            dp = olddir.getAbsolutePath();
                        } else {
                            dp = "";
                        }
                        if (!dp.endsWith("/")) {
                            dp += "/";
                        }

                        String filename = dp + newname + ".bitmaker";

                        newf = new File(filename);
                        // When the target already exists and is the current file, nothing is
                        // renamed, but the rest still runs, so the name inside the file and the
                        // folder are updated anyway.
                        if (newf.exists()) {
                            // 如果目标文件和当前文件是相同的文件, 那么认为没有变更, 并且成功.
                            if (!dir.getAbsolutePath().equals(newf.getAbsolutePath())) {
                                // 目标文件已经存在, 失败
                                DialogHelper.showMessage(a, R.string.filename_exist_rename_failed);
                                return;
                            } else {
                                DialogHelper.showToast(R.string.filename_not_change);
                            }
                        } else {
                            // 检测到目标文件不存在, 那么执行重命名.
                            boolean r = dir.renameTo(newf);
                            if (!r) {
                                DialogHelper.showMessage(a, R.string.rename_failed);
                                return;
                            } else {
                                DialogHelper.showTextMessage(a, getString(R.string.rename_to_colon) + newname);
                            }
                        }

                        // The time is captured before rewriting so it can be restored; otherwise
                        // writing would make the project show as just modified.
                        long lmd = newf.lastModified();
                        // 直接修改文件里的工程名称
                        String devComment = FileUtils.readTextFile(newf.getAbsolutePath());
                        if (devComment != null) {
                            devComment = ProjectBrowserActivity.replaceDeviceName(devComment, newname);
                            FileUtils.writeText(devComment, filename);
                            newf.setLastModified(lmd);
                        }

                        // 如果目标文件是一个作品目录, 那么需要对作品目录也改名
                        if (olddir != null && dp.endsWith(".bitapp/")) {
                            String basePath = olddir.getParent();
                            newf = new File(basePath + "/" + newname + ".bitapp");
                            int suffix = 0;
                            // Finds a free folder name by adding _0, _1 and so on. For example, if
                            // Car.bitapp exists it tries Car_0.bitapp, then Car_1.bitapp.
                            while (newf.exists()) {
                                newf = new File(basePath + "/" + newname + "_" + suffix + ".bitapp");
                                suffix++;
                            }

                            olddir.renameTo(newf);
                            newf.setLastModified(lmd);

                            // Set before reloading, so selectInitialProject highlights the renamed
                            // card.
                            pendingSelectName = newf.getName();
                        }

                        reloadProjects(false);
                    }
                });
    }

    /**
     * Selects the first card whose folder name equals pp. A null entry matches only an empty pp,
     * and if nothing matches the selection is left unchanged.
     */
    private void selectProjectByName(String pp) {
        for (int i = 0; i < projects.size(); i++) {
            ProjectEntry p = projects.get(i);
            if (((p == null) && (pp.length() == 0)) || ((p != null) && (pp.equals(p.name)))) {
                selectPage(i, projectPager.getCurrentItem());
                projectPager.setCurrentItem(i);
                return;
            }
        }
    }

    /**
     * Does nothing for positions whose page is not currently instantiated, because destroyItem
     * removes them from itemViews.
     */
    private void setItemSelected(int index, boolean selected) {
        View v = pagerAdapter.getItemView(index);
        if (v == null) {
            return;
        }
        TextView title = v.findViewById(R.id.textViewTitle);
        if (selected) {
            title.setTextColor(AppUtils2.getColorSafe(title.getContext(), R.color.colorAccent));
            if (codeMode)
                v.setBackgroundResource(R.drawable.round_rect_active_brown);
            else
                v.setBackgroundResource(R.drawable.round_rect_active);
            ImageView itemImageView = v.findViewById(R.id.imageView);
            ViewAnimator2.shake(itemImageView, 2);
        } else {
            title.setTextColor(AppUtils2.getColorSafe(title.getContext(), R.color.white));
            if (codeMode)
                v.setBackgroundResource(R.drawable.round_rect_inactive_brown);
            else
                v.setBackgroundResource(R.drawable.round_rect_inactive);
        }
    }

    public static class StringPair {
        public StringPair(String f, String s) {
            first = f;
            second = s;
        }

        public String first, second;
    }

    /**
     * Builds the template menu from product.demo, split on "|". Labels drop the extension, and the
     * count passed to substring is the extension's length (".bitapp" 7, ".html" 5, ".php" 4), so
     * "Car.bitapp" becomes "[项目] Car". al and cl are the same list. A disabled header goes first
     * and "new project" last, which gives the index mapping onTemplateSelected relies on.
     */
    private void showDemoMenu(View v) {
        ToyProjectsActivity a = (ToyProjectsActivity) requireActivity();
        PopupMenuView pm = new PopupMenuView(a);
        pm.setOrientation(1);

        ArrayList<PopupMenuItem> al = new ArrayList<>(), cl = al;
        al.add(new PopupMenuItem("-- " + a.getString(R.string.official_templates_download) + " --").setEnabled(false));

        String s = product.demo;
        String[] dl;
        if (s != null && s.length() > 0) {
            dl = product.demo.split("\\|");
            for (String l : dl) {
                if (l.endsWith(".bitapp")) {
                    al.add(new PopupMenuItem("[项目] " + l.substring(0, l.length() - 7)));
                } else if (l.endsWith(".html")) {
                    al.add(new PopupMenuItem("[作品集] " + l.substring(0, l.length() - 5)));
                } else if (l.endsWith(".php")) {
                    al.add(new PopupMenuItem("[作品集] " + l.substring(0, l.length() - 4)));
                } else al.add(new PopupMenuItem(l));
            }

        } else dl = new String[]{};

        al.add(new PopupMenuItem(a.getString(R.string.new_project))
                .setIcon(AppUtils2.getDrawableSafe(a, R.drawable.ic_add_white_24dp)));

        pm.setMenuItems(cl);
        // Copied into a variable that is never reassigned so the lambda can capture it.
        String[] demoList = dl;
        pm.setOnMenuClickListener((index, item) -> onTemplateSelected(cl, a, demoList, index, item));
        pm.show(v);
    }

    /**
     * Replaces the all-projects container with a fade in of 300 ms and a fade out of 200 ms. The
     * transaction goes on the back stack, so Back returns to these cards.
     */
    public void openBrowserFragment() {
        // 打开作品浏览
        Fragment fragment = AllProjectsFragment.newInstance(brandConfig.toJsonString(), productIndex);
        Transition se = new Fade();
        se.setDuration(300);

        Transition ss = new Fade();
        ss.setDuration(200);

        fragment.setEnterTransition(se);
        fragment.setExitTransition(ss);

        requireActivity().getSupportFragmentManager().beginTransaction()
                .replace(R.id.all_prj_fragment_container, fragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Sorts newest first. For example, a modified at 200 and b at 100 returns -1, so a comes
     * first. It compares instead of subtracting, so large time differences cannot overflow the int
     * result.
     */
    public static class FileTimeComparator implements java.util.Comparator<File> {
        public int compare(File a, File b) {
            long aa, bb;
            aa = a.lastModified();
            bb = b.lastModified();
            if (aa < bb) return 1;
            if (aa == bb) return 0;
            return -1;
        }
    }

    /**
     * Builds one card view per entry in projects and records it in itemViews by position, so the
     * fragment can restyle the selected card. One popup menu is shared by all cards. A long press
     * stores the card's position in itemMenuSelIndex, and dismissing the menu resets it to -1.
     */
    public class ProjectPagerAdapter extends PagerAdapter {
        /**
         * Position of the card whose menu is open, or -1 when none is open.
         */
        private int itemMenuSelIndex = -1;
        /**
         * The long-pressed card view; only the convert action uses it, and it is cleared after
         * each menu click.
         */
        private View itemMenuSelCircle = null;
        private final SparseArray<View> itemViews;
        private final PopupMenuView itemMenu;

        /**
         * Needs the activity to be attached. The menu items are added in the same order as the
         * cases in onMenuItemClick (0 share, 1 rename, 2 copy, 3 delete, 4 convert), so reordering
         * them changes which action runs.
         */
        public ProjectPagerAdapter() {
            itemViews = new SparseArray<>();
            ServiceBoundActivity a = (ServiceBoundActivity) requireActivity();
            itemMenu = new PopupMenuView(a);
            itemMenu.setMenuItems(Arrays.asList(
                    new PopupMenuItem(getString(R.string.share)),
                    new PopupMenuItem(getString(R.string.rename)),
                    new PopupMenuItem(getString(R.string.copy)),
                    new PopupMenuItem(R.string.delete),
                    new PopupMenuItem(R.string.convert)));

            itemMenu.setOnMenuClickListener((index, item) -> onMenuItemClick(a, index, item));

            itemMenu.setOnDismissListener(this::onMenuDismiss);

        }

        private boolean onItemLongClick(View v) {
            // The tag is the position set in instantiateItem.
            itemMenuSelIndex = (int) v.getTag();
            showItemMenu(v);
            return true;
        }

        private static void openProject(ToyProjectsActivity a, File pf) {
            BoardManager.openBitBlockly(a, pf.getAbsolutePath());
        }

        /**
         * pp is null only for the "more" card, which opens the projects browser. Otherwise the
         * pager moves to the tapped card, and a folder without a project file is ignored. The
         * folder name is remembered so the next reload highlights it again, and the editor opens
         * 100 ms later.
         */
        private void onItemClick(String pp, int pos, ToyProjectsActivity a, View v) {
            if (pp == null) {
                // 这是"更多"项, 打开作品浏览
                openBrowserFragment();
                return;
            }
            AppConfig.getHostApp().playShowSound(0.5F);
            projectPager.setCurrentItem(pos);
            File df = new File(pp);

            File pf = findProjectFile(df);
            if (pf == null) return;
            // 记录下选择的当前项目
            pendingSelectName = df.getName();
            handler.postDelayed(() -> openProject(a, pf), 100);
        }

        /**
         * copyIntoDirectory returns the new folder's path, or null, in which case nothing else
         * happens. The copy's name inside the file becomes the title plus "_副本", with the file
         * time restored so the card keeps its original time. The spinner is hidden on every path.
         */
        private void duplicateProject(String pp, String dirPrefix, ProjectEntry p) {
            String npp = ProjectBrowserActivity.copyIntoDirectory(new File(pp), dirPrefix);
            if (npp != null) {

                File df = new File(npp);
                pendingSelectName = df.getName();

                File pf = findProjectFile(df);
                if (pf != null) {
                    String juce = FileUtils.readTextFile(pf);
                    if (juce != null) {
                        juce = ProjectBrowserActivity.replaceDeviceName(juce,
                                p.title + "_副本");
                        long lmd = pf.lastModified();
                        // 必须直接修改本地文件
                        FileUtils.writeText(juce, pf.getAbsolutePath());
                        pf.setLastModified(lmd);
                    }
                }

                reloadProjects(false);
            }
            progressView.setVisibility(View.GONE);
        }

        private void deleteProject(String pp) {
            boolean r = FileUtils.deleteRecursively(new File(pp));
            if (r) {
                DialogHelper.showToastWithDuration(R.string.delete_ok, 1);
                reloadProjects(false);
            } else {
                DialogHelper.showToastWithDuration(R.string.delete_failed, 3);
            }
            progressView.setVisibility(View.GONE);
        }

        /**
         * The spinner is shown first, and the delete runs 100 ms later on the main thread, which
         * gives the spinner a chance to appear.
         */
        private void confirmDelete(String pp, View v) {
            progressView.setVisibility(View.VISIBLE);

            handler.postDelayed(() -> deleteProject(pp), 100);
        }

        /**
         * Ignores the click when no card is recorded. pp joins the product folder and the entry's
         * folder name. Share and rename need a project file and show a toast when there is none,
         * copy and delete run through the spinner, and convert runs only while the anchor card is
         * known.
         */
        private boolean onMenuItemClick(ServiceBoundActivity a, int index, PopupMenuItem item) {
            if (itemMenuSelIndex < 0) {
                itemMenuSelCircle = null;
                return true;
            }
            ProjectEntry p = projects.get(itemMenuSelIndex);
            String dirPrefix = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";
            String pp = dirPrefix + p.name;
            switch (index) {
                case 0: {
                    // 分享
                    File pf = findProjectFile(new File(pp));
                    if (pf == null) {
                        DialogHelper.showToast(R.string.project_file_does_not_exist);
                        break;
                    }
                    ProjectBrowserActivity.showFileMenu(a, pf, progressView);
                    break;
                }
                case 1: {
                    // 更名
                    File pf = findProjectFile(new File(pp));
                    if (pf == null) {
                        DialogHelper.showToast(R.string.project_file_does_not_exist);
                        break;
                    }
                    renameProject(pf, p.title);
                    break;
                }
                case 2: {
                    // 复制
                    progressView.setVisibility(View.VISIBLE);
                    handler.postDelayed(() -> duplicateProject(pp, dirPrefix, p), 100);
                    break;
                }
                case 3: {
                    // 删除
                    DialogHelper.showQueryDialogWithTitle(a,
                            Html.fromHtml(getString(R.string.confirm_to_delete) +
                                    "<br><br><font color=yellow>" + p.title + "</font>"),
                            getString(R.string.delete) + "项目",
                            v -> confirmDelete(pp, v)
                    );
                    break;
                }
                case 4: {
                    // 转换为作品
                    if (itemMenuSelCircle != null) {
                        File pf = findProjectFile(new File(pp));
                        ProjectBrowserActivity.convertProject(a, pf, itemMenuSelCircle, progressView);
                    }
                    break;
                }
            }
            itemMenuSelCircle = null;
            return true;
        }

        private void onMenuDismiss() {
            itemMenuSelIndex = -1;
        }

        private void showItemMenu(View anchor) {
            itemMenuSelCircle = anchor;
            itemMenu.show(anchor);
        }

        // Remove/Destroy the views within the reusable page holder here
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Dropping the view from itemViews keeps setItemSelected from styling a page that is
            // no longer in the pager.
            container.removeView((View) object);
            itemViews.remove(position);
        }

        @Override
        public int getCount() {
            return projects.size();
        }

        public View getItemView(int position) {
            return itemViews.get(position);
        }

        // This is where we place a view into the ViewPager
        @SuppressLint("SetTextI18n")
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Builds one of three card kinds. A null entry is the control demo card, whose info
            // text appears when its folder is missing or empty. An entry with a name is a real
            // project showing its cover. An entry without a name is the "more" card, showing a
            // dimmed product image. Every card gets the drag filter and a click handler bound to
            // its path.
            ToyProjectsActivity a = (ToyProjectsActivity) requireActivity();
            LayoutInflater inflater = LayoutInflater.from(a);
            View v;

            v = inflater.inflate(R.layout.item_project, null);
            if (codeMode) {
                v.setBackgroundResource(R.drawable.round_rect_inactive_brown);
            } else {
                v.setBackgroundResource(R.drawable.round_rect_inactive);
            }

            ImageView itemImageView = v.findViewById(R.id.imageView);

            String pp = null;
            ProjectEntry p = projects.get(position);
            // 空项目表示CtrlDemo
            if (p == null) {
                pp = Product.getCtrlDemoProjectPath(brandConfig.brand.idName);
                itemImageView.setImageResource(R.drawable.ctrl_demo);
                ((TextView) v.findViewById(R.id.textViewTitle)).setText(R.string.control_ui);
                ((TextView) v.findViewById(R.id.textViewSubTitle)).setText(R.string.base_demo);
                TextView textViewInfo = v.findViewById(R.id.textViewInfo);
                // 【基础演示】不存在或者为空, 就显示提示
                File f = new File(pp);
                String[] ll = f.list();
                // list returns null for a missing folder, which counts as empty here.
                textViewInfo.setVisibility(ll == null || ll.length == 0 ? View.VISIBLE : View.INVISIBLE);
            } else {
                // 这里填入值， position is index of item holder
                if (p.name != null) {
                    String pp2 = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";
                    pp = pp2 + p.name;

                    // No cover means the product image is shown instead.
                    if (TextUtils.isEmpty(p.cover)) {
                        CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), itemImageView, R.drawable.product_default, R.drawable.product_default, false, 0);
                    } else {
                        String cp = pp + "/blkImage/" + p.cover;
                        File cf = new File(cp);

                        if (p.cover.endsWith(".png")) {
                            // The signature uses the cover file's modification time, so Glide
                            // loads the image again after the cover changes instead of reusing its
                            // cache.
                            Glide.with(a).load(cp).signature(new CacheSignature(cf.lastModified())).into(itemImageView);
                        } else if (p.cover.endsWith(".bitlnk")) {
                            MediaLink cl = MediaLink.read(cf);
                            if (cl != null) {
                                // 如果封面定义是视频，就显示产品图片。
                                // 否则显示链接指向的图片。
                                if (!cl.getType().equals("mp4")) {
                                    Glide.with(a).load(cl.getPath()).signature(new CacheSignature(cf.lastModified())).transform(new CircleCropTransform()).into(itemImageView);
                                } else {
                                    CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), itemImageView, R.drawable.product_default, R.drawable.product_default, false, 0);
                                }
                            } else {
                                CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), itemImageView, R.drawable.product_default, R.drawable.product_default, false, 0);
                            }
                        } else {
                            Glide.with(a).load(cp).signature(new CacheSignature(cf.lastModified())).transform(new CircleCropTransform()).into(itemImageView);
                        }
                    }
                } else {
                    // 空项目，未必是CtrlDemo，有可能是暂时没有项目，因此显示为禁用的项目封面图片
                    CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), itemImageView, R.drawable.product_default, R.drawable.product_default, false, 0);
                    itemImageView.setAlpha(0.4f);
                }
                ((TextView) v.findViewById(R.id.textViewTitle)).setText(p.title);
                ((TextView) v.findViewById(R.id.textViewSubTitle)).setText(p.time);
            }
            // The tag carries the position read back by onItemLongClick.
            v.setTag(position);
            v.setOnLongClickListener(this::onItemLongClick);

            // 按下和松开之间有拖动时，不视为对卡片的点击
            v.setOnTouchListener(new View.OnTouchListener() {
                private float curx = -1, cury = -1;

                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            curx = motionEvent.getX();
                            cury = motionEvent.getY();
                            return false;
                        }
                        case MotionEvent.ACTION_UP: {
                            if (Math.abs(cury - motionEvent.getY()) > 20 ||
                                    Math.abs(curx - motionEvent.getX()) > 20) {
                                // 拖动
                                return true;// 消费掉这个事件
                            }
                            break;
                        }
                        case MotionEvent.ACTION_CANCEL:
                        case MotionEvent.ACTION_OUTSIDE:
                            break;
                    }
                    // 不消费, 继续
                    return false;
                }
            });

            // 拖动后松开的事件已被 OnTouch 消费，这里只收到有效的点击
            String finalPp = pp;
            v.setOnClickListener((view) -> onItemClick(finalPp, position, a, view));

            container.addView(v, 0);
            // Recorded so setItemSelected can find the card by position.
            itemViews.put(position, v);
            return v;
        }

        @Override
        public int getItemPosition(Object object) {
            // Makes the pager treat every page as gone after notifyDataSetChanged, so all cards
            // are rebuilt from the reloaded list.
            return POSITION_NONE;
        }

        @Override
        public boolean isViewFromObject(View v, Object o) {
            return v == o;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are also passed to the web view helper, which set up the help page.
        super.onActivityResult(requestCode, resultCode, data);
        if (webBridge != null)
            webBridge.onActivityResult2(requestCode, resultCode, data);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments brandConfig and product stay null; initViews reads both.
        if (getArguments() != null) {
            brandConfig = BrandConfig.fromJsonString(getArguments().getString("brandConfigJson"));
            productIndex = getArguments().getInt("productIndex");
            product = brandConfig.products.get(productIndex);
        }
        // App mode 1 is code mode. It is read once here, while isCurrentMode reads the live value.
        codeMode = AppConfig.getHostApp().getAppMode() == 1;
        // Created before onCreateView builds the adapter, whose getCount reads projects.
        projects = new ArrayList<>();
    }

    @Override
    public void onCreateContextMenu(android.view.ContextMenu menu, View v, android.view.ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        // Only the help web view is registered for a context menu, and it gets the article
        // preview's items.
        if (v instanceof WebView) {
            ArticlePreviewActivity.populateContextMenu(getActivity(), menu, (WebView) v);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_toy_projects, container, false);

        initViews(v);
        return v;
    }

    /**
     * Loads a sign-in URL built from the saved user name and password plus the product's id, then
     * shows the help layout. This hides the quick-start panel through updateQuickStartVisibility,
     * and the list reloads 200 ms later.
     */
    private void openHelpPage(View v) {
        Context activity = getContext();
        if (activity == null)
            return;

        UserSession ui = UserSession.load(activity);
        helpWebView.loadUrl(Downloader.buildSignInUrlForApp(ui.getUserName(), ui.getPassword(), product.idName, "https://m.learnhub.example/Student/NSDfault.aspx"));
        helpLayout.setVisibility(View.VISIBLE);
        updateQuickStartVisibility();
        handler.postDelayed(this::reloadProjectsSilently, 200);
    }

    private void reloadProjectsSilently() {
        reloadProjects(false);
    }

    private void openDemoDialog(ToyProjectsActivity a, View v) {
        WebViewDialog.showWebviewDialog(a, product.demo, false, brandConfig.brand.idName, product.idName, false);
    }

    /**
     * The label holds the base name set in initViews, so ".bitapp" is added back to get the file
     * to download.
     */
    private void downloadDemoProject(TextView textViewDemo, View v) {
        String s = textViewDemo.getText().toString();
        downloadTemplate(s + ".bitapp");
    }

    private void showDemoWebDialog(ToyProjectsActivity a, String url, View v) {
        WebViewDialog.showWebviewDialog(a, url, false, brandConfig.brand.idName, product.idName, false).setTitle(product.productName + " 项目下载");
    }

    /**
     * Finds the views, then sets listeners and styling that depend on the mode. It configures the
     * demo/template label from product.demo, builds the adapter and page listener, and sets up the
     * help web view with its close and share buttons.
     */
    private void initViews(View v) {
        ToyProjectsActivity a = (ToyProjectsActivity) requireActivity();

        ImageView closeImage = v.findViewById(R.id.imageViewClose);
        quickStartLayout = v.findViewById(R.id.layoutQuickStart);
        progressView = v.findViewById(R.id.progressView);
        addButton = v.findViewById(R.id.textViewAdd);
        modeInfoView = v.findViewById(R.id.textViewModeInfo);
        productImage = v.findViewById(R.id.imageViewProduct);
        upImage = v.findViewById(R.id.imageViewUp);
        ImageView advImage = v.findViewById(R.id.imageViewDiscover);

        CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), productImage, R.drawable.product_default, R.drawable.product_default, false, 0);

        View helpButton = v.findViewById(R.id.textViewHelp);
        helpButton.setOnClickListener((view) -> showHelpDialog(a, view));
        productImage.setOnClickListener(this::onPreviewClick);

        closeImage.setOnClickListener(this::onCloseClick);
        addButton.setOnClickListener(v1 -> onAddClick(a, v1));
        if (codeMode) {
            modeInfoView.setText(R.string.control);
            // The label has no measured height until the first layout, so the icon is sized in a
            // one-shot layout listener. The width keeps the icon's aspect ratio: a 128x128 icon in
            // a 60 px tall label gets 60x60 bounds.
            modeInfoView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Drawable left = AppUtils2.getDrawableSafe(getContext(), R.drawable.ic_appmode_application_128dp);
                            if (left != null) {
                                int h = modeInfoView.getMeasuredHeight();
                                left.setBounds(0, 0,
                                        left.getIntrinsicWidth() * h / left.getIntrinsicHeight(),
                                        h);
                                modeInfoView.setCompoundDrawables(
                                        left,
                                        null,
                                        null,
                                        null
                                );
                            }
                            modeInfoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
            // In code mode the label switches to the block editor.
            modeInfoView.setOnClickListener(v2 -> closeAndOpenBlockEditor(a, v2));
        } else {

            modeInfoView.setText(R.string.create);
            v.findViewById(R.id.viewLineLeft).setBackgroundColor(0xFF22F9E4);
            v.findViewById(R.id.viewLineRight).setBackgroundColor(0xFF22F9E4);
            closeImage.setBackgroundResource(R.drawable.round_rect_active);
            addButton.setBackgroundResource(R.drawable.round_rect_active);
            advImage.setBackgroundResource(R.drawable.round_rect_active);
            helpButton.setBackgroundResource(R.drawable.round_rect_active);
            modeInfoView.setBackgroundResource(R.drawable.round_rect_active);

            modeInfoView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new android.view.ViewTreeObserver.OnGlobalLayoutListener() {
                        @Override
                        public void onGlobalLayout() {
                            Drawable left = AppUtils2.getDrawableSafe(getContext(), R.drawable.ic_bitblock_white);
                            if (left != null) {
                                int h = modeInfoView.getMeasuredHeight();
                                // Same aspect-ratio sizing, but the height is 4/5 of the label: a
                                // 128x128 icon with h = 60 gets 60x48 bounds.
                                left.setBounds(0, 0,
                                        left.getIntrinsicWidth() * h / left.getIntrinsicHeight(),
                                        h * 4 / 5);
                                modeInfoView.setCompoundDrawables(
                                        left,
                                        null,
                                        null,
                                        null
                                );
                            }
                            modeInfoView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        }
                    });
            modeInfoView.setOnClickListener(v3 -> closeAndOpenCodeEditor(a, v3));
        }

        View.OnClickListener onAdvClick = this::openHelpPage;
        advImage.setOnClickListener(onAdvClick);
        v.findViewById(R.id.textViewDiscover).setOnClickListener(onAdvClick);

        TextView textViewDemo = v.findViewById(R.id.textViewDownloadDemo1);

        // A URL opens directly in a dialog, and several "|"-separated entries open the template
        // menu. A single .bitapp entry is downloaded directly, and a single .html or .php entry
        // opens its demo page with "?1" appended. Any other single value leaves the label as it
        // is, and an empty value shows "无模板" with no click action.
        String s = product.demo;
        if (s != null && s.length() > 0) {
            if ((product.demo.startsWith("http:") || product.demo.startsWith("https:"))) {
                textViewDemo.setText("官方作品集");
                textViewDemo.setOnClickListener(v12 -> openDemoDialog(a, v12));
            } else if (product.demo.split("\\|").length > 1) {
                textViewDemo.setText("官方作品集");
                textViewDemo.setOnClickListener(this::showDemoMenu);
            } else if (product.demo.endsWith(".bitapp")) {
                textViewDemo.setText(FileUtils.getBaseName(product.demo));
                textViewDemo.setOnClickListener(v1 -> downloadDemoProject(textViewDemo, v1));
            } else if (product.demo.endsWith(".html") || product.demo.endsWith(".php")) {
                textViewDemo.setText("[作品集]" + FileUtils.getBaseName(product.demo));
                String url = Product.getDemoUrl(brandConfig.brand.idName, product.idName, product.demo);
                url = url + "?1";
                String finalUrl = url;
                textViewDemo.setOnClickListener(v1 -> showDemoWebDialog(a, finalUrl, v1));
            }
        } else {
            textViewDemo.setText("无模板");
            textViewDemo.setOnClickListener(null);
        }

        pagerIndicator = v.findViewById(R.id.indicator_line);
        pagerIndicator.setSelectable(true);
        projectPager = v.findViewById(R.id.viewPagerProjects);
        // Built after onCreate has created projects, since the adapter reads it at once.
        ProjectPagerAdapter pa = pagerAdapter = new ProjectPagerAdapter();
        projectPager.setAdapter(pa);
        int pb = AppUtils2.dpToPx(a, 10.0F);
        projectPager.setPageMargin(pb);

        // The listener is never removed, so the side padding is recomputed on every layout pass.
        projectPager.getViewTreeObserver().addOnGlobalLayoutListener(this::updatePagerPadding);

        // 通过与上一次选中的页位置比较来决定是否播放翻页声音
        projectPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            private int lastPos = 0;

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                if (lastPos != position) {
                    AppConfig.getHostApp().playSlideSound(0.5F);
                }
                selectPage(position, lastPos);

                lastPos = position;
            }

            @Override
            public void onPageScrollStateChanged(int state) {
            }
        });

        helpLayout = v.findViewById(R.id.layoutHelp);
        helpWebView = v.findViewById(R.id.webViewHelp);

        registerForContextMenu(helpWebView);

        // The helper receives this fragment, the shared handler and the activity's root layout.
        webBridge = ProjectBrowserActivity.setupWebView(helpWebView, (ServiceBoundActivity) getActivity(), this, handler, a.getRootLayout());
        closeHelpImage = v.findViewById(R.id.imageViewCloseHelp);
        closeHelpImage.setOnClickListener(this::closeHelp);

        shareWebImage = v.findViewById(R.id.imageViewShareWeb);
        shareWebImage.setOnClickListener(this::shareWebPage);

        // setOnScrollChangeListener on a View exists only from API 23.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            helpWebView.setOnScrollChangeListener(this::onHelpScroll);
        }
    }

    /**
     * Card width is the screen's long side divided by 4, minus 40. The padding centers one card
     * and lets its neighbours show at the edges. For example, a long side of 1920 gives a card of
     * 440, and a pager 1080 wide gets 320 on each side.
     */
    private void updatePagerPadding() {
        Point sz = DisplayUtils.getScreenSize(projectPager.getContext());
        int screenWidth = Math.max(sz.x, sz.y);
        // 卡片宽度取屏幕长边的 1/4 减 40, 左右留白使当前卡片居中
        int itemWidth = screenWidth * 2 / 8 - 40;
        int paddingLR = (projectPager.getMeasuredWidth() - itemWidth) / 2;
        projectPager.setPadding(paddingLR, 0, paddingLR, projectPager.getPaddingBottom());
    }

    /**
     * Returns the first entry whose name passes isProjectFile. It returns null when there is none
     * or df is not a readable folder, and listFiles has no fixed order, so with several project
     * files any one may be returned.
     */
    public static File findProjectFile(File df) {
        File[] fl = df.listFiles((pathname, name) ->
                ProjectBrowserActivity.isProjectFile(name));
        if (fl == null || fl.length == 0) {
            return null;
        }

        return fl[0];
    }

    /**
     * Hides the help page, empties the web view and its history, then lets the quick-start panel
     * return.
     */
    private void closeHelp(View v) {
        helpLayout.setVisibility(View.GONE);
        helpWebView.loadUrl("");
        helpWebView.clearHistory();
        updateQuickStartVisibility();
    }

    private void shareWebPage(View v) {
        String title = helpWebView.getTitle();
        if (title == null) {
            title = "";
        }
        WebViewDialog.shareWebPage(getActivity(), helpWebView.getUrl(), title);
    }

    /**
     * Near the top (scrollY below 5) both buttons always show. Scrolling up by 5 or more shows
     * them, scrolling down by 5 or more hides them, and smaller moves keep their state. For
     * example, scrollY 300 after 290 gives dy = 10, so the buttons hide.
     */
    private void onHelpScroll(View v, int scrollX, int scrollY, int oldScrollX, int oldScrollY) {
        int dy = scrollY - oldScrollY;
        if (scrollY < 5) {
            shareWebImage.setVisibility(View.VISIBLE);
            closeHelpImage.setVisibility(View.VISIBLE);
        } else {
            if (dy <= -5) {
                shareWebImage.setVisibility(View.VISIBLE);
                closeHelpImage.setVisibility(View.VISIBLE);
            } else if (dy >= 5) {
                shareWebImage.setVisibility(View.GONE);
                closeHelpImage.setVisibility(View.GONE);
            }
        }
    }

    private void onPreviewClick(View v) {
        openBrowserFragment();
    }

    private void showHelpDialog(ToyProjectsActivity a, View v) {
        WebViewDialog.showWebviewDialog(a, product.helpUrl, false, brandConfig.brand.idName, product.idName, false);
    }

    /**
     * The panel shows only on the first card (an empty pager also reports 0) and while the help
     * page is closed. Showing restarts the fade from 0 each time. Hiding fades out and sets GONE
     * at the end of the fade, and does nothing if the panel is not visible.
     */
    private void updateQuickStartVisibility() {
        int current = projectPager.getCurrentItem();
        boolean shouldShow = current <= 0 && helpLayout.getVisibility() != View.VISIBLE;

        if (shouldShow) {
            quickStartLayout.animate().cancel();
            quickStartLayout.setAlpha(0f);
            quickStartLayout.setVisibility(View.VISIBLE);
            quickStartLayout.animate().alpha(1f).setDuration(300).setListener(null);
        } else if (quickStartLayout.getVisibility() == View.VISIBLE) {
            quickStartLayout.animate().cancel();
            quickStartLayout.animate().alpha(0f).setDuration(300).setListener(new android.animation.AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(android.animation.Animator animation) {
                    quickStartLayout.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * The old card is unhighlighted only when it is a valid position different from the new one;
     * the new card is always highlighted.
     */
    private void selectPage(int newPos, int oldPos) {
        if (oldPos >= 0 && oldPos < projects.size()) {
            if (newPos != oldPos) setItemSelected(oldPos, false);
        }
        setItemSelected(newPos, true);
        updateQuickStartVisibility();
    }

    /**
     * Asks for confirmation with the file name before downloading; the download opens the file
     * once it completes.
     */
    private void downloadTemplate(String filename) {
        ToyProjectsActivity a = (ToyProjectsActivity) requireActivity();

        DialogHelper.showQueryDialog(a, a.getString(R.string.query_download_official_template) + "\n" + filename, (v) -> doDownloadTemplate(filename, a, v));
    }

    private void doDownloadTemplate(String filename, ToyProjectsActivity a, View v) {
        String url = Product.getDemoUrl(brandConfig.brand.idName, product.idName, filename);
        DownloadHelper dh = new DownloadHelper(a);
        dh.setOpenAfterDownload(true).startDownload(url, filename, true);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Registration is checked first because onDestroyView and closeFragment unregister and the
        // fragment may be registered already.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }
        // The static flag is set before posting, so other instances skip the hint even before it
        // appears.
        if (!hintShown) {
            hintShown = true;
            // 显示提示信息
            handler.postDelayed(this::showModeHint, 500);
        }
        // Starts the idle shake loop 3 s after creation; the mode label shakes at once.
        handler.postDelayed(shakeRunnable, 3000);
        AppConfig.getHostApp().playShowSound(0.5F);
        // 强制启动一次抖动
        ViewAnimator2.shake(modeInfoView, 10);
    }

    @Override
    public void onDestroyView() {
        // Set first so posted steps and a running loader stop touching the views that are being
        // destroyed.
        destroyed = true;
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        handler.removeCallbacks(shakeRunnable);
        super.onDestroyView();
    }

    /**
     * Delivered on the main thread; the event's reload flag decides whether the reload jumps to
     * the first card.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(ToyProjectsFragment.RefreshEvent event) {
        reloadProjects(event.reload);
    }

    @Override
    public void onPause() {
        lastPauseTime = System.currentTimeMillis();
        super.onPause();
    }

    /**
     * A resume within 450 ms of the last pause is ignored. For example, a pause at t followed by a
     * resume at t + 300 ms keeps the current list instead of rescanning the folder.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (System.currentTimeMillis() - lastPauseTime < 450) {
            Log.i("blkrun", "ignore pause resume: ToyProjectsFragment");
            return;
        }
        reloadProjects(false);
    }

    /**
     * The WebView calls JavaScript interface methods on its own background thread, so the work is
     * posted to the main handler; isDoubleClick drops repeated calls.
     */
    @JavascriptInterface
    public void openInDialog(String url) {
        if (AppUtils2.isDoubleClick()) return;
        handler.post(() -> showWebDialog(url));
    }


    @JavascriptInterface
    public void openTaobaoGoods(String data) {
        if (AppUtils2.isDoubleClick()) return;
        handler.post(() -> openTaobaoGoodsPage(data));
    }

    @JavascriptInterface
    public void openTaobaoShop(String data) {
        if (AppUtils2.isDoubleClick()) return;
        handler.post(() -> openTaobaoShopPage(data));
    }

    @JavascriptInterface
    public void shareCurrentPage() {
        handler.post(this::shareCurrentWebPage);
    }

    /**
     * Unlike the other bridge methods, this calls WebViewDialog directly on the bridge thread
     * without posting.
     */
    @JavascriptInterface
    public void sharePage(String url) {
        WebViewDialog.shareUrl(getActivity(), url);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(CloseEvent event) {
        closeFragment();
    }

    /**
     * @return 当前产品序号和应用模式是否与给定值一致
     */
    public boolean isCurrentMode(int mode, int ndx) {
        // Reads the live app mode rather than codeMode, which was captured in onCreate.
        if (productIndex != ndx) return false;
        return AppConfig.getHostApp().getAppMode() ==
                mode;
    }

    /**
     * Marks the fragment destroyed, unregisters from EventBus, detaches and destroys the help web
     * view, and removes the fragment. The final removeCallbacksAndMessages(null) drops every
     * pending step, including the shake loop and any delayed selection, so callers needing a later
     * step post it after this call.
     */
    public void closeFragment() {
        destroyed = true;
        // 清理所有正在的任务
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        if (helpWebView != null) {
            unregisterForContextMenu(helpWebView);
            helpWebView.stopLoading();
            // The web view is removed from its layout before destroy and the field is set to null,
            // so a second close skips this block.
            helpLayout.removeView(helpWebView);
            helpWebView.destroy();
            helpWebView = null;
        }
        AppConfig.getHostApp().playCloseSound(0.5F);

        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();

        handler.removeCallbacksAndMessages(null);
    }

}
