/*
 * Lists the saved projects of one brand's product as a six-column grid and lets the user open,
 * share, rename, copy, delete or convert them. onCreate decodes the brand config and picks the
 * product from the arguments. onCreateView builds the grid around the shared projects list.
 * onResume calls reloadProjects, which refills that list from the product's ".bitapp" folders and
 * posts onProjectsLoaded to update the title and grid. The inner ProjectAdapter binds each cell
 * and runs the long-press menu, and a successful rename, copy or delete ends in another reload.
 * pendingProjectName and pendingScrollIndex carry a project across a reload so the grid scrolls to
 * it and shakes its cover.
 */
package com.daltavex.bittoy;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProjectBrowserActivity;
import com.bumptech.glide.Glide;

import model.ProjectItem;

import java.io.File;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.MediaLink;

import me.kareluo.ui.PopupMenuView;

import app.ui.CircleCropTransform;
import app.ui.ViewAnimator2;

import org.greenrobot.eventbus.EventBus;

import adapter.ItemAdapter;
import adapter.ItemViewHolder;

import cache.CacheSignature;

import app.scan.ServiceBoundActivity;

import app.article.ArticleDocument;

import menu.PopupMenuItem;

import app.web.CookieHelper;

/**
 * Fragment for one product, chosen by index from a BrandConfig passed as JSON; create it through
 * newInstance so onCreate finds both arguments.
 */
public class AllProjectsFragment extends Fragment {
    private TextView titleText;
    private View progressView;
    private GridView gridView;


    /**
     * Created empty in onCreate and handed to the adapter in initViews; reloadProjects clears and
     * refills this same list in place and then notifies the adapter, instead of assigning a new
     * list.
     */
    private ArrayList<ProjectItem> projects;
    private ProjectAdapter adapter;

    /**
     * Bound to the main looper, so posted load results, scrolling, shaking and delayed file work
     * all run on the UI thread.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Decoded in onCreate; every project path is built from brandConfig.brand.idName and
     * product.idName through Product.getProductPath.
     */
    private BrandConfig brandConfig;
    private Product product;

    /**
     * Folder name of a project to scroll to after the next load; it is set when a project is
     * opened, renamed together with its folder, or copied, and onProjectsLoaded clears it whether
     * or not it was found.
     */
    public String pendingProjectName = null;



    /* ===================== 工厂方法 ===================== */


    public static AllProjectsFragment newInstance(String brandConfigJson, int productIndex) {
        // Stores the config JSON and the product index in the arguments bundle, which onCreate
        // reads back, also when the system recreates the fragment.
        AllProjectsFragment fragment = new AllProjectsFragment();
        Bundle args = new Bundle();
        args.putString("brandConfigJson", brandConfigJson);
        args.putInt("productIndex", productIndex);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Looks for the first item whose folder name equals fileName; when none matches, nothing
     * scrolls. On a match the index is kept in pendingScrollIndex, so convert can shake that cell
     * once the smooth scroll binds it.
     */
    private void scrollToProject(String fileName) {
        // 在 projects 列表中找到对应项目
        int newIndex = -1;
        for (int i = 0; i < projects.size(); i++) {
            ProjectItem item = projects.get(i);
            if (item != null && fileName.equals(item.fileName)) {
                newIndex = i;
                break;
            }
        }

        if (newIndex >= 0) {
            // 滚动到该位置，绑定视图时再闪烁提示
            final int finalNewIndex = newIndex;
            pendingScrollIndex = finalNewIndex;
            gridView.smoothScrollToPosition(finalNewIndex);
        }
    }



    /**
     * -1 means no cell is waiting to be highlighted; convert resets it to -1 when it schedules the
     * shake, so each request shakes only once.
     */
    private int pendingScrollIndex = -1;

    // 关闭自己
    private void closeFragment() {
        // Removes this fragment through its parent manager, then posts a
        // ToyProjectsFragment.RefreshEvent with false on the default EventBus for its subscribers.
        FragmentTransaction ft = getParentFragmentManager().beginTransaction();
        ft.remove(this);
        ft.commit();

        EventBus.getDefault().post(new ToyProjectsFragment.RefreshEvent(false));
    }


    /**
     * Builds the grid item for one project folder, or returns null when
     * ToyProjectsFragment.findProjectFile finds no project file there, which makes reloadProjects
     * skip the folder. The title comes from the project file. The cover name comes from the
     * folder's blkImage directory and is kept only if that file exists. The time text comes from
     * the project file's modification time.
     */
    private ProjectItem buildProjectItem(File projectDir) {
        File projFile = ToyProjectsFragment.findProjectFile(projectDir);
        if (projFile == null)   // 工程文件不存在
            return null;

        final String imagePath = projectDir.getAbsolutePath() + "/blkImage";
        String coverName = ProjectBrowserActivity.getProjectCover(imagePath);

        ProjectItem item = new ProjectItem();
        item.fileName = projectDir.getName();

        String title = ArticleDocument.readTitle(projFile);
        item.title = title;


        if (new File(imagePath + "/" + coverName).exists()) {
            item.imageName = coverName;
        } else {
            item.imageName = "";
        }

        final Date fileTime = new Date(projFile.lastModified());
        final Date now = new Date();
        // A difference under 120000 ms picks the "just now" form: a file saved 90000 ms ago shows
        // the just_now string plus its time. A modification time in the future gives a negative
        // difference and lands here too.
        if (now.getTime() - fileTime.getTime() < 2 * 60 * 1000) {
            // 2分钟内
            DateFormat tf = SimpleDateFormat.getTimeInstance();
            try {
                item.timeText = getString(R.string.just_now) + " " + tf.format(fileTime);
            } catch (IllegalStateException e) {
                item.timeText = tf.format(fileTime);
            }

        } else {
            DateFormat df = SimpleDateFormat.getDateInstance();
            // Same day is decided by comparing both dates formatted in the default locale's date
            // style; older files show only their date.
            boolean sameDay = df.format(now).equals(df.format(fileTime));
            if (sameDay) {
                // 同一天，显示“时间”
                df = SimpleDateFormat.getTimeInstance();
            }
            item.timeText = df.format(fileTime);
        }

        return item;
    }



    private void initViews(View view) {
        // The host must be a ToyProjectsActivity, or this cast throws.
        ToyProjectsActivity activity = (ToyProjectsActivity) requireActivity();
        view.findViewById(R.id.imageViewClose).setOnClickListener(v -> onCloseClicked(v));

        progressView = view.findViewById(R.id.progressView);
        gridView = (GridView) view.findViewById(R.id.gridViewProjects);
        // Six columns matches convert, which numbers only positions 0 to 5, the first row.
        gridView.setNumColumns(6);
        adapter = new ProjectAdapter(activity, R.layout.item_project, projects);
        gridView.setAdapter(adapter);
        titleText = (TextView) view.findViewById(R.id.textViewTitle);


        gridView.setOnItemClickListener((p, v, pos, id) -> onItemClick(p, v, pos, id));

        gridView.setOnItemLongClickListener((p, v, pos, id) -> onItemLongClick(p, v, pos, id));

    }

    private void onCloseClicked(View v) {
        closeFragment();
    }

    private void onItemClick(AdapterView<?> p, View v, int pos, long id) {
        adapter.openProjectAt(pos);

    }

    private boolean onItemLongClick(AdapterView<?> p, View v, int pos, long id) {
        // Returning true consumes the long press, so it does not also fire as a normal click.
        adapter.showMenu(pos, v);
        return true;
    }


    /* ===================== Lifecycle ===================== */

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_toy_all_projects, container, false);
        initViews(view);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        AppConfig.getHostApp().playShowSound(0.5f);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            brandConfig = BrandConfig.fromJsonString(getArguments().getString("brandConfigJson"));
            // The index is looked up in brandConfig.products, so it must be within that list's
            // range.
            int productIndex = getArguments().getInt("productIndex");
            product = brandConfig.products.get(productIndex);
        }
        // The list exists before onCreateView runs, because initViews hands it to the adapter.
        projects = new ArrayList<>();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloads each time the fragment resumes, for example after returning from the editor, and
        // scrolls only if pendingProjectName asks for a project.
        reloadProjects(false);
    }

    /**
     * Rebuilds the list synchronously on the calling thread. It lists the product folder, keeps
     * subfolders whose names end in ".bitapp", sorts them with
     * ToyProjectsFragment.FileTimeComparator, and adds an item for each folder that has a project
     * file. If the folder is missing or unreadable, listFiles returns null and the grid becomes
     * empty.
     */
    private void reloadProjects(boolean scrollToTop) {
        projects.clear();

        List<File> dirs = new ArrayList<>();
        String projectsPath = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";
        File[] files = new File(projectsPath).listFiles();
        if (files != null) {
            for (File f : files) {
                if (f.isDirectory() && f.getName().endsWith(".bitapp"))
                    dirs.add(f);
            }
            Collections.sort(dirs, new ToyProjectsFragment.FileTimeComparator());
        }

        for (File dir : dirs) {
            final ProjectItem pi = buildProjectItem(dir);
            if (pi == null)
                continue;

            projects.add(pi);
        }

        // The title and adapter update run in a later main-loop message, after the list is
        // complete.
        handler.post(() -> onProjectsLoaded(scrollToTop));
    }

    private void onProjectsLoaded(boolean scrollToTop) {
        // The title includes the item count, so 12 projects give "所有项目 (12)".
        titleText.setText("所有项目 (" + projects.size() + ")");
        adapter.notifyDataSetChanged();
        // scrollToTop waits 500 ms before scrolling; otherwise a pending project name is looked
        // up, and either way that name is consumed below.
        if (scrollToTop)
            handler.postDelayed(() -> scrollToTop(), 500);
        else if (pendingProjectName != null)
            scrollToProject(pendingProjectName);
        pendingProjectName = null;
    }

    private void scrollToTop() {
        // Keeps an empty grid from being scrolled.
        if (adapter.getCount() > 0) {
            gridView.smoothScrollToPosition(0);
        }
    }


    /**
     * Binds project cells and owns the long-press popup menu. showMenu records the pressed
     * position and view in selectedIndex and selectedView, and onMenuItemClick reads them to pick
     * the project. Dismissing the menu resets selectedIndex to -1.
     */
    private class ProjectAdapter extends ItemAdapter<ProjectItem> {
        private final PopupMenuView popupMenu;
        private int selectedIndex = -1;
        private View selectedView = null;

        public ProjectAdapter(Context context, int res, List<ProjectItem> items) {
            super(context, res, items);

            final ServiceBoundActivity activity = (ServiceBoundActivity) requireActivity();

            popupMenu = new PopupMenuView(activity);
            // The switch in onMenuItemClick handles ids 0 to 4 as share, rename, copy, delete and
            // convert, matching the order of this list.
            List<PopupMenuItem> menuItems = Arrays.asList(
                    new PopupMenuItem(getString(R.string.share)),
                    new PopupMenuItem(getString(R.string.rename)),
                    new PopupMenuItem(getString(R.string.copy)),
                    new PopupMenuItem(R.string.delete),
                    new PopupMenuItem(R.string.convert));
            popupMenu.setMenuItems(menuItems);
            popupMenu.setOnMenuClickListener((id, item) -> onMenuItemClick(activity, id, item));
            popupMenu.setOnDismissListener(() -> onMenuDismissed());
        }


        private static void highlightView(ImageView imageView) {
            // 创建震动动画
            ViewAnimator2.shake(imageView, 2);
        }


        /**
         * Binds one cell. It fixes the cell height at 400 pixels and shows a 1-based number on the
         * first six cells: position 0 shows "1", position 5 shows "6", and position 6 hides the
         * number. It then sets the title and time text and loads the cover.
         */
        @Override
        protected void convert(ItemViewHolder holder, ProjectItem item, int pos) {
            final String projectsPath = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";

            final String projectPath = projectsPath + item.fileName;

            final ToyProjectsActivity activity = (ToyProjectsActivity) requireActivity();
            View view = holder.getConvertView();
            ViewGroup.LayoutParams params = view.getLayoutParams();
            params.height = 400;
            view.setLayoutParams(params);

            final ImageView imageView = (ImageView) holder.getView(R.id.imageView);

            if (pos < 6) {
                holder.setText(R.id.textViewInfo, (pos + 1) + "");
                holder.setVisible(R.id.textViewInfo, true);
            } else {
                holder.setVisible(R.id.textViewInfo, false);
            }

            TextView textViewTitle = (TextView) holder.getView(R.id.textViewTitle);
            textViewTitle.setMaxLines(2);
            holder.setText(R.id.textViewTitle, item.title);

            holder.setText(R.id.textViewSubTitle, item.timeText);

            // With no cover file, the product's remote image is loaded through CookieHelper, with
            // product_default as both fallback drawables.
            if (TextUtils.isEmpty(item.imageName)) {
                CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), imageView, R.drawable.product_default, R.drawable.product_default, false, 0);
            } else {
                final String imageFile = projectPath + "/blkImage/" + item.imageName;
                File img = new File(imageFile);
                // Because the cache signature changes with the file's modification time, a
                // rewritten cover with the same name is loaded again rather than served from
                // Glide's cache.
                if (item.imageName.endsWith(".png")) {
                    Glide.with(activity)
                            .load(imageFile)
                            .signature(new CacheSignature(img.lastModified())) // 使用文件最后修改时间作为签名
                            .into(imageView);
                } else if (item.imageName.endsWith(".bitlnk")) {
                    // 快链缩略图
                    MediaLink link = MediaLink.read(img);
                    // A ".bitlnk" cover is read as a MediaLink. An unreadable link or one of type
                    // "mp4" falls back to the product image, and any other type loads
                    // link.getPath() cropped to a circle.
                    if (link != null) {
                        String linkType = link.getType();
                        if (linkType.equals("mp4")) {
                            CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), imageView, R.drawable.product_default, R.drawable.product_default, false, 0);
                        } else {
                            Glide.with(activity)
                                    .load(link.getPath())
                                    .signature(new CacheSignature(img.lastModified()))  // 使用文件最后修改时间作为签名
                                    .transform(new CircleCropTransform())
                                    .into(imageView);
                        }
                    } else {
                        CookieHelper.reloadView(product.getImgUrl(brandConfig.brand), imageView, R.drawable.product_default, R.drawable.product_default, false, 0);
                    }
                } else {
                    // Cover files with any other extension are also cropped to a circle, unlike
                    // ".png" covers.
                    Glide.with(activity)
                            .load(imageFile)
                            .signature(new CacheSignature(img.lastModified())) // 使用文件最后修改时间作为签名
                            .transform(new CircleCropTransform())
                            .into(imageView);
                }
            }

            // Only the cell at the pending index shakes, 500 ms after binding; clearing the index
            // first stops a rebind of the same cell from shaking it again.
            if (pos == pendingScrollIndex) {
                // 延迟播放提示动画
                pendingScrollIndex = -1;
                handler.postDelayed(() -> highlightView(imageView), 500);
            }
        }


        /**
         * Opens the tapped project after checking that its project file still exists; a missing
         * file shows a toast and changes nothing.
         */
        void openProjectAt(int pos) {
            AppConfig.getHostApp().playShowSound(0.5f);
            final ProjectItem item = projects.get(pos);

            final String projectsPath = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";
            final String projectPath = projectsPath + item.fileName;
            File projectDir = new File(projectPath);
            File file = ToyProjectsFragment.findProjectFile(projectDir);
            if (file == null) {
                DialogHelper.showToastText("项目文件不存在");
                return;
            }



            // 打开项目
            pendingScrollIndex = pos;
            // The position and folder name are recorded so that the reload on return scrolls to
            // this project; scrollToProject then replaces the index with the position where the
            // folder sorts.
            pendingProjectName = projectDir.getName();

            // The editor opens 100 ms later, through the handler.
            handler.postDelayed(() -> openInBlockly(file), 100);
        }







        /**
         * 在内置图形编程中打开项目
         */

        private void openInBlockly(File projFile) {
            // Hands the project file's absolute path to BoardManager.openBitBlockly, along with
            // the host activity.
            BoardManager.openBitBlockly(requireActivity(), projFile.getAbsolutePath());

        }


        /**
         * Shows a rename dialog prefilled with newName, or with the file's base name when newName
         * is null; the menu passes the project's title.
         */
        void showRenameDialog(File project, String newName) {
            final String finalNewName = (newName == null) ? FileUtils.getBaseName(project.getName()) : newName;
            FragmentActivity activity = requireActivity();
            // selectedView is captured now, because onMenuItemClick sets it to null right after
            // this dialog opens, before the user confirms.
            final View anchorView = selectedView;
            DialogHelper.showInputCheckDialogWithTitle(activity, getString(R.string.rename), finalNewName, null, false, new DialogHelper.CheckInputListener() {
                @Override
                public void onConfirm(String newName, boolean finish) {
                    Activity activity = requireActivity();
                    //首先检查新文件名合法性
                    if (newName.length() == 0) {
                        DialogHelper.showMessage(activity, R.string.msg_file_name_is_empty);
                        return;
                    }
                    if (!FileUtils.isValidFileName(newName)) {
                        final String errInfo = FileUtils.buildInvalidNameInfo(activity, activity.getString(R.string.name));
                        DialogHelper.showTextMessage(activity, errInfo);
                        return;
                    }
                    // The new file goes in the project's own directory; the path gets a trailing
                    // "/" so the ".bitapp/" check below can match the folder name.
                    File parent = project.getParentFile();
                    String path = "";
                    if (parent != null)
                        path = parent.getAbsolutePath();
                    if (!path.endsWith("/"))
                        path += "/";

                    // Entering "Car" for a project in ".../X.bitapp" gives
                    // ".../X.bitapp/Car.bitmaker".
                    String newPath = path + newName + ".bitmaker";

                    //在原文件所在目录下改名
                    File newFile = new File(newPath);
                    // An existing file at the new path is accepted only when it is the project
                    // file itself: a toast then says the name is unchanged, and the content and
                    // folder updates still run. Any other existing file stops the rename.
                    if (newFile.exists()) {
                        if (project.getAbsolutePath().equals(newFile.getAbsolutePath())) {
                            DialogHelper.showToast(R.string.filename_not_change);
                        } else {
                            DialogHelper.showMessage(activity, R.string.filename_exist_rename_failed);
                            return;
                        }
                    } else {
                        // On success, the confirmation appears as a popup anchored to the
                        // long-pressed cell, or as a message dialog when no cell was recorded.
                        if (!project.renameTo(newFile)) {
                            DialogHelper.showMessage(activity, R.string.rename_failed);
                            return;
                        }
                        String msg = getString(R.string.rename_to_colon) + " " + newName;
                        if (anchorView != null) {
                            DialogHelper.showPopupMenu(activity, anchorView, msg, R.drawable.box_checked_white, false, 5000, null);
                        } else {
                            DialogHelper.showTextMessage(activity, msg);
                        }
                    }
                    // 写入新内容后恢复原来的文件时间
                    long oldLastModified = newFile.lastModified();

                    String content = FileUtils.readTextFile(newFile.getAbsolutePath());
                    if (content != null) {
                        // replaceDeviceName writes the new name into the project content; when the
                        // file cannot be read as text, this step and the time restore are skipped.
                        content = ProjectBrowserActivity.replaceDeviceName(content, newName);
                        FileUtils.writeText(content, newPath);
                        newFile.setLastModified(oldLastModified);
                    }

                    // Renaming to "Car" when "Car.bitapp" already exists tries "Car_0.bitapp",
                    // then "Car_1.bitapp", and so on, since i starts at 0 and is incremented after
                    // each use.
                    if (parent != null && path.endsWith(".bitapp/")) {
                        // 含有.bitapp扩展名的工程，同时所在目录的名称也要相应改变
                        String parentPath = parent.getParent() + "/";

                        // 得到新的目录名称
                        newFile = new File(parentPath + newName + ".bitapp");

                        // 如果目录存在，自动递增 _n,_n+1
                        int i = 0;
                        while (newFile.exists())
                            newFile = new File(parentPath + newName + "_" + i++ + ".bitapp");

                        // 改目录名称
                        parent.renameTo(newFile);

                        // 设置目录时间
                        newFile.setLastModified(oldLastModified);

                        // The new folder name becomes the scroll target, so the reload below lands
                        // on the renamed project.
                        pendingProjectName = newFile.getName();
                    }
                    // Every confirm that gets this far reloads, including the unchanged-name case.
                    reloadProjects(false);
                }

                @Override
                public void onCancel() {
                }
            });
        }


        /**
         * Copies the project folder into destDir through ProjectBrowserActivity.copyIntoDirectory;
         * a null result skips the reload, and only the progress view is hidden. In the copy's
         * project content, the name becomes the source title plus "_副本", so "Car" becomes
         * "Car_副本". The project file's modification time is restored afterwards.
         */
        private void copyProject(String srcFile, String destDir, ProjectItem item) {
            String destFile = ProjectBrowserActivity.copyIntoDirectory(new File(srcFile), destDir);
            if (destFile != null) {
                File file = new File(destFile);
                pendingProjectName = file.getName();
                File projFile = ToyProjectsFragment.findProjectFile(file);
                if (projFile != null) {
                    String content = FileUtils.readTextFile(projFile);
                    if (content != null) {
                        long oldLastModified = projFile.lastModified();
                        // 使用要复制项目的名称
                        content = ProjectBrowserActivity.replaceDeviceName(content, item.title + "_副本");
                        FileUtils.writeText(content, projFile.getAbsolutePath());
                        projFile.setLastModified(oldLastModified);
                    }
                }
                reloadProjects(false);
            }
            // Hidden after success and failure alike.
            progressView.setVisibility(View.GONE);


        }


        private void deleteProject(String projectPath) {
            // Deletes the whole folder; the list reloads only when deletion succeeds, and the
            // progress view is hidden in both cases.
            final boolean deleted = FileUtils.deleteRecursively(new File(projectPath));
            if (deleted) {
                DialogHelper.showToastWithDuration(R.string.delete_ok, 1);
                reloadProjects(false);
            } else {
                DialogHelper.showToastWithDuration(R.string.delete_failed, 3);
            }
            progressView.setVisibility(View.GONE);
        }

        private void confirmDelete(String projectPath, View view) {
            // The progress view is made visible first and the delete runs in a later handler
            // message, so the view is drawn before the deletion occupies the main thread.
            progressView.setVisibility(View.VISIBLE);
            handler.postDelayed(() -> deleteProject(projectPath), 100);
        }

        private boolean onMenuItemClick(ServiceBoundActivity activity, int id, PopupMenuItem item) {
            // A negative selectedIndex means no project is selected, for example after
            // onMenuDismissed has reset it, so the click does nothing.
            if (selectedIndex < 0) {
                selectedView = null;
                return true;
            }
            final ProjectItem sel = projects.get(selectedIndex);


            final String projectsPath = Product.getProductPath(brandConfig.brand.idName, product.idName) + "/";

            final String projectPath = projectsPath + sel.fileName;

            switch (id) {
                // For sharing, ProjectBrowserActivity.showFileMenu takes the project file; when
                // the file is missing, a toast reports it instead.
                case 0: {
                    final File projFile = ToyProjectsFragment.findProjectFile(new File(projectPath));
                    if (projFile == null)
                        DialogHelper.showToast(R.string.project_file_does_not_exist);
                    else
                        ProjectBrowserActivity.showFileMenu(activity, projFile, progressView);
                }
                break;
                case 1: {
                    final File projFile = ToyProjectsFragment.findProjectFile(new File(projectPath));
                    if (projFile == null)
                        DialogHelper.showToast(R.string.project_file_does_not_exist);
                    else
                        showRenameDialog(projFile, sel.title);
                }
                break;
                // Like delete, the copy runs 100 ms later, behind the visible progress view.
                case 2: {
                    // 复制项目
                    progressView.setVisibility(View.VISIBLE);
                    handler.postDelayed(() -> copyProject(projectPath, projectsPath, sel), 100);
                }
                break;

                case 3:
                    // The question is followed by the project title in yellow; deletion starts
                    // only from the dialog's confirm callback.
                    Spanned delConfirm = Html.fromHtml(getString(R.string.confirm_to_delete) + "<br><br><font color=yellow>" + sel.title + "</font>");
                    DialogHelper.showQueryDialogWithTitle(activity, delConfirm
                            , getString(R.string.delete) + "项目", (view) -> confirmDelete(projectPath, view));
                    break;
                case 4:
                    // Converting needs the anchor view recorded by showMenu and passes it along
                    // with the progress view.
                    if (selectedView != null) {
                        ProjectBrowserActivity.convertProject(activity, ToyProjectsFragment.findProjectFile(new File(projectPath)), selectedView, progressView);
                    }
                    break;
            }
            // Clearing selectedView ends the selection after every click; the click is always
            // reported as handled.
            selectedView = null;
            return true;
        }

        private void onMenuDismissed() {
            selectedIndex = -1;
        }

        /**
         * The position and anchor are stored before the menu shows, because the click handler
         * reads them.
         */
        void showMenu(int pos, View anchor) {
            selectedIndex = pos;
            selectedView = anchor;
            popupMenu.show(anchor);
        }
    }
}
