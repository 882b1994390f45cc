/*
 * Lists one directory as ListView rows, confined to a root directory given at construction.
 * loadDirectory canonicalizes the requested path, refuses anything outside rootPath, reads the
 * entries into FileItem objects, sorts them folders first and newest first, and prepends a ".."
 * entry below the root. getView labels folders by name and files by a running number. A long press
 * calls showPopupMenu, which records the row in selectedPosition before the popup's details and
 * delete actions read it.
 */
package com.daltavex.bitsensorctrlcenter.chart;

import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;

import app.util.DialogHelper;

import me.kareluo.ui.PopupMenuView;
import menu.PopupMenuItem;

public class FileListAdapter extends BaseAdapter {
	/**
	 * A folder is recognised by iconRes equal to icon_folderblue; path is the parent directory
	 * with a trailing slash, so path + name forms the full path.
	 */
	public static class FileItem {
		public String name;
		public String path;
		public long lastModified;
		public int iconRes;

		/**
		 * Falls back to the plain concatenation if canonicalization throws; for the ".." entry the
		 * canonical form resolves to the parent directory.
		 */
		public String getFullPath() {
			String fullPath = path + name;
			try {
				fullPath = (new File(fullPath)).getCanonicalPath();
			} catch (IOException e) {
			}

			return fullPath;
		}
	}

	/**
	 * Applied in loadDirectory before ".." is inserted, so ".." stays first regardless of its
	 * timestamp.
	 */
	public static class FileTimeComparator implements Comparator<FileItem> {
		@Override
		public int compare(FileItem item, FileItem t1) {
			// Folders first, then newest first (a consistent order, as sort requires).
			boolean folder1 = item.iconRes == R.drawable.icon_folderblue;
			boolean folder2 = t1.iconRes == R.drawable.icon_folderblue;
			if (folder1 != folder2) {
				return folder1 ? -1 : 1;
			}
			return Long.compare(t1.lastModified, item.lastModified);
		}
	}
	
	private final Activity activity;
	private final PopupMenuView popupMenu;
	private final ArrayList<FileItem> items;
	/**
	 * Holds the raw constructor path until the first successful load, then the canonical path with
	 * a trailing slash.
	 */
	private String currentPath;
	/**
	 * Counts the leading folder rows including ".."; getView subtracts it so files are numbered
	 * from 1.
	 */
	private int folderCount = 0;
	/**
	 * The trailing slash makes the startsWith check compare whole directories, e.g. root "/d/s/"
	 * rejects "/d/s2/".
	 */
	private final String rootPath;
	/**
	 * Stays -1 until showPopupMenu stores the long-pressed row.
	 */
	private int selectedPosition = -1;

	public FileListAdapter(Activity activity, String rootPath) {
		this.activity = activity;
		currentPath = rootPath;
		this.rootPath = canonicalDir(rootPath);

		items = new ArrayList<FileItem>();
		
		popupMenu = new PopupMenuView(activity);
		popupMenu.setMenuItems(Arrays.asList(
		        new PopupMenuItem("  详情"),
		        new PopupMenuItem("  删除")));
		popupMenu.setOnMenuClickListener((position, item) -> onPopupItemClick(activity, position, item));
		
		refresh();
	}
	
	/**
	 * On failure the input is kept and only a trailing slash is ensured.
	 */
	private static String canonicalDir(String dir) {
		try {
			dir = new File(dir).getCanonicalPath();
		} catch (IOException e) {
		}
		return dir.endsWith("/") ? dir : dir + "/";
	}

	private void confirmDeleteFile(String filePath) {
        // Only the name after the last slash appears in the confirmation text.
        int index = filePath.lastIndexOf("/");
        String name = filePath.substring(index + 1);
        DialogHelper.showTwoButtonDialog(activity, "选择的文件：\n" + name + "\n"
                + "确定要删除该文件吗?", "删除文件", "删除选定文件", (view) -> deleteFile(filePath, view),
                activity.getString(android.R.string.cancel), null);
    }

	/**
	 * Directories are refused; after a file delete the listing is reloaded whatever delete
	 * returned.
	 */
	private void deleteFile(String filePath, View v) {
			final File f = new File(filePath);
			if (!f.isDirectory()) {
				f.delete();
				refresh();
			} else {
				DialogHelper.showToastTextWithDuration("无法删除目录", 3);
			}
	}
	
	private boolean onPopupItemClick(Activity ctx, int position, PopupMenuItem item) {
		// Depends on showPopupMenu having stored the row; menu position 0 shows the full path, 1
		// asks to delete, and any other position returns false.
		FileItem fileItem = items.get(selectedPosition);
		switch (position) {
		case 0:
			DialogHelper.showTextMessage(ctx,
					fileItem.iconRes == R.drawable.icon_folderblue ? "文件夹路径:\n"
							+ fileItem.getFullPath() : "文件路径:\n"
							+ fileItem.getFullPath() + "\n\n本文件可导入到Excel中进行处理.");
			break;
		case 1: {
			// Folders, including "..", are not offered for deletion.
			if (fileItem.iconRes == R.drawable.icon_folderblue) {
				DialogHelper.showTextMessage(ctx, "文件夹不可删除");
			} else {
				confirmDeleteFile(fileItem.getFullPath());
			}
			break;
		}
		default:
			return false;
		}
		return true;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public FileItem getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		FileViewHolder viewHolder;
		if (convertView == null) {
			convertView = LayoutInflater.from(activity).inflate(
					R.layout.item_file_bit, null);

			viewHolder = new FileViewHolder();
			viewHolder.titleView = convertView
					.findViewById(R.id.textViewTitle);
			viewHolder.infoView = convertView
					.findViewById(R.id.textViewInfo);
			viewHolder.iconView = convertView
					.findViewById(R.id.imageViewIcon);

			convertView.setTag(viewHolder);
		} else {
			viewHolder = (FileViewHolder) convertView.getTag();
		}

		FileItem item = items.get(position);
		viewHolder.iconView.setImageResource(item.iconRes);
		if (item.iconRes == R.drawable.icon_folderblue) {
			viewHolder.titleView.setText(item.name);
			if (item.name.equals("..")) {
			    // 取当前目录名（path 以 "/" 结尾）
			    int idx1 = item.path.lastIndexOf("/", item.path.length() - 2);
			    int idx2 = item.path.length() - 1;
                String s = item.path.substring(idx1+1, idx2);
                s = "上一层 (当前子传感器: "+s+")";
                viewHolder.infoView.setText(s);
			} else {
			    viewHolder.infoView.setText("文件夹");
			}
			
		} else {
			// Example: ".." plus two folders make folderCount 3, so the row at position 3 is
			// labelled file 1.
			viewHolder.titleView.setText("数据文件 " + (position+1-folderCount));
			viewHolder.infoView.setText(item.name);
		}
		return convertView;
	}

	public void refresh() {
		loadDirectory(currentPath);
	}

	/**
	 * Returns without change if canonicalization fails or the path lies outside rootPath, leaving
	 * the previous listing in place.
	 */
	public void loadDirectory(String path) {
		File currentDir = new File(path);

		try {
			path = currentDir.getCanonicalPath();
		} catch (IOException e) {
			e.printStackTrace();
			return;
		}

		if (!path.endsWith("/")) {
			path += "/";
		}

		if (!path.startsWith(rootPath)) {
			return;
		} else {
			currentPath = path;
		}

		folderCount = 0;
		items.clear();

		// listFiles returns null for a missing or unreadable directory, which leaves the list
		// empty.
		File[] filesList = currentDir.listFiles();
		if (filesList != null) {
			for (File f : filesList) {
				FileItem item = new FileItem();
				item.name = f.getName();
				item.path = f.getParent();
				// getParent is null only for a filesystem root, so "/" is used.
				if (item.path == null) {
					item.path = "/";
				} else if (!item.path.endsWith("/")) {
					item.path += "/";
				}

				item.lastModified = f.lastModified();

				if (f.isDirectory()) {
					item.iconRes = R.drawable.icon_folderblue;
					folderCount += 1;
				} else {
					item.iconRes = R.drawable.chart_doc;
				}
				items.add(item);
			}
		}

		Collections.sort(items, new FileTimeComparator());

		// Below the root, ".." goes to index 0 after sorting; its path is the current directory,
		// so getFullPath resolves it to the parent.
		if (path.compareTo(rootPath) != 0) {
			FileItem item = new FileItem();
			item.name = "..";
			folderCount += 1;
			item.path = path;
			if (!item.path.endsWith("/")) {
				item.path += "/";
			}

			item.lastModified = System.currentTimeMillis();

			item.iconRes = R.drawable.icon_folderblue;
			items.add(0, item);
		}

		notifyDataSetChanged();
	}
	
	public void showPopupMenu(int position, View view) {
        selectedPosition = position;
        popupMenu.show(view);
	}

	private static class FileViewHolder {
		public TextView titleView;
		public TextView infoView;
		public ImageView iconView;
	}
}
