/*
 * Shows a device's sensor data files in a ViewPager with one page per sensor id. The ids, device
 * directory and title come from saved state or the launching Intent, and each page is a ListView
 * with its own FileListAdapter rooted at deviceDir/<id>/. Tapping a folder navigates into it,
 * tapping a file opens ChartActivity, and menu items reload the visible page or delete files for
 * the current or all sensors. The pager adapter tracks live page adapters and the primary ListView
 * so those actions can refresh them.
 */
package com.daltavex.bitsensorctrlcenter.chart;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.PagerTabStrip;
import androidx.viewpager.widget.ViewPager;

import com.daltavex.bitmaker.R;

import java.io.File;
import java.util.ArrayList;
import java.util.HashSet;

import app.emotion.EmotionParser;
import app.scan.ServiceBoundActivity;
import app.util.AppUtils2;
import app.util.DialogHelper;

public class SensorFileActivity extends ServiceBoundActivity {

	/**
	 * Page order and titles follow this list; the pager adapter replaces null with an empty list.
	 */
	private ArrayList<String> sensorNameIds = null;
	private String deviceDirName = null;
	private String deviceDir = null;

	private ViewPager pager;
	private SensorPagerAdapter pagerAdapter;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_sensor_file);
		setupToolbar(true, 0);

		if (savedInstanceState != null) {
			deviceDirName = savedInstanceState.getString("deviceDirName");
			deviceDir = savedInstanceState.getString("deviceDir");
			sensorNameIds = savedInstanceState
					.getStringArrayList("sensorNameIds");
		} else {
			Intent intent = getIntent();
			if (intent != null) {
				deviceDirName = intent.getStringExtra("deviceDirName");
				deviceDir = intent.getStringExtra("deviceDir");
				sensorNameIds = intent.getStringArrayListExtra("sensorNameIds");
			}
		}
		if (deviceDirName != null) {
			setTitle(deviceDirName);
		}
		// With an empty device dir, sensor directories become "/<id>/".
		if (deviceDir == null) {
			deviceDir = "";
		}

		pager = findViewById(R.id.viewpager);
		// Set ViewPagerAdapter into ViewPager
		pagerAdapter = new SensorPagerAdapter(this);
		pager.setAdapter(pagerAdapter);

		
		PagerTabStrip pagerTabStrip = findViewById(R.id.pagertab);

		pagerTabStrip.setTabIndicatorColorResource(R.color.colorAccent);
		pagerTabStrip.setTextColor(AppUtils2.getColorSafe(this, R.color.colorText));
		// No sensor ids means no pages, so the info text is shown instead.
		if (pagerAdapter.getCount() == 0) {
			TextView tv = findViewById(R.id.textViewInfo);
			tv.setVisibility(View.VISIBLE);
		}

		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chart_file, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		if (id == R.id.refresh) {
			reloadCurrentList();
			DialogHelper.showToastText("重新加载当前目录文件");
		} else if (id == R.id.remove_all_sensor_files) {
			// Both delete actions run only from the query dialog's confirm callback.
			DialogHelper.showQueryDialog(this, "确定要删除 所有 传感器的数据文件吗?", this::removeAllSensorFiles);
		} else if (id == R.id.remove_current_sensor_files) {
			DialogHelper.showQueryDialog(this, "确定要删除 当前 传感器的所有数据文件吗?", this::removeCurrentSensorFiles);
		} else {
			return super.onOptionsItemSelected(item);
		}
		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		outState.putString("deviceDirName", deviceDirName);
		outState.putString("deviceDir", deviceDir);
		outState.putStringArrayList("sensorNameIds", sensorNameIds);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Reports failure if any sensor directory fails, then refreshes every live page adapter rather
	 * than just the visible one.
	 */
	private void removeAllSensorFiles(View v) {
		boolean success = true;
		for (int i = 0; i < pagerAdapter.getCount(); i++) {
			String sensorDir = pagerAdapter.getDeviceSensorDir(i);
			if (!deleteDirectory(sensorDir)) {
				success = false;
			}
		}
		if (success) {
			DialogHelper.showToastText("删除 所有 传感器的数据文件 成功!");
		} else {
			DialogHelper.showTextMessage(this, "部分 传感器的数据文件 删除失败!");
		}
		refreshPages();
	}

	/**
	 * Does nothing when there are no pages.
	 */
	private void removeCurrentSensorFiles(View v) {
		if (pagerAdapter.getCount() == 0) {
			return;
		}
		// The visible page decides which sensor directory is cleared.
		int p = pager.getCurrentItem();
		String sensorDir = pagerAdapter.getDeviceSensorDir(p);
		boolean success = deleteDirectory(sensorDir);
		if (success) {
			DialogHelper.showToastText("删除 当前 传感器的所有数据文件 成功!");
		} else {
			DialogHelper.showTextMessage(this, "删除 当前 传感器的所有数据文件 失败!");
		}
		reloadCurrentList();
	}

	/**
	 * Deletes the files under path and recurses into subfolders, leaving the directory entries
	 * themselves; a missing or unreadable directory counts as success and only an exception
	 * returns false.
	 */
	private boolean deleteDirectory(String path) {
		File dir = new File(path);

		try {
			File[] dirfile = dir.listFiles();
			if (dirfile == null) {
				return true;
			}
			for (File f : dirfile) {
				if (f.isDirectory()) {
					deleteDirectory(f.getAbsolutePath());
				} else {
					f.delete();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}

	/**
	 * adapters holds the FileListAdapter of each currently instantiated page, so refreshAdapters
	 * reaches only pages that exist.
	 */
	private class SensorPagerAdapter extends PagerAdapter {
		private final Activity activity;
		private ListView currentListView = null;
		private final HashSet<FileListAdapter> adapters = new HashSet<>();

		/**
		 * Folders, including "..", load into the same adapter; files open in ChartActivity with
		 * the page's sensor id tag as the title.
		 */
		private void onItemClick(AdapterView<?> parent, View view,
				int position, long id) {
			FileListAdapter adapter = (FileListAdapter) parent.getAdapter();
			FileListAdapter.FileItem item = adapter.getItem(position);
			String path = item.getFullPath();
			if (new File(path).isDirectory()) {
				adapter.loadDirectory(path);
			} else {
				String oldFilePath = item.getFullPath();
				String newFilePath = oldFilePath;
				// A name containing ":" is renamed with "_" first, e.g. "a:b.txt" to "a_b.txt",
				// the list reloads to show it, and the new path is passed on.
				if (item.getFullPath().contains(":")) {
					newFilePath = oldFilePath.replace(":", "_");
					File f = new File(oldFilePath);
					f.renameTo(new File(newFilePath));
					reloadCurrentList();
				}

				Intent intent = new Intent(SensorFileActivity.this,
						ChartActivity.class);
				intent.putExtra("sensorTitle", (String) parent.getTag());
				intent.putExtra("filePath", newFilePath);
				SensorFileActivity.this.startActivity(intent);
			}
		}

		SensorPagerAdapter(Activity activity) {
			this.activity = activity;
			// Guarantees getCount and the other lookups see a list, never null.
			if (sensorNameIds == null) {
				sensorNameIds = new ArrayList<>();
			}
		}

		ListView getCurrentListView() {
			return currentListView;
		}

		/**
		 * Example: deviceDir "/d" and id "s1" give "/d/s1/".
		 */
		String getDeviceSensorDir(int position) {
			String sensorNameId = sensorNameIds.get(position);
			String sensorDir = deviceDir + "/" + sensorNameId + "/";
			return sensorDir;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Dropping the adapter keeps refreshAdapters from reloading pages that are gone.
			ListView listView = (ListView) object;
			FileListAdapter adapter = (FileListAdapter) listView.getAdapter();
			adapters.remove(adapter);
			container.removeView(listView);
		}

		void refreshAdapters() {
			for (FileListAdapter adapter : adapters) {
				adapter.refresh();
			}
		}

		@Override
		public int getCount() {
			return sensorNameIds.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return EmotionParser.parseEmotions(activity, sensorNameIds.get(position), 24.0f);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			ListView pageView = new ListView(activity);
			pageView.setLayoutParams(new ViewGroup.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT));

			FileListAdapter fileAdapter = new FileListAdapter(activity,
					getDeviceSensorDir(position));
			pageView.setAdapter(fileAdapter);
			adapters.add(fileAdapter);

			// The tag carries the sensor id that onItemClick passes as sensorTitle.
			pageView.setTag(sensorNameIds.get(position));

			pageView.setOnItemClickListener(this::onItemClick);

			pageView.setOnItemLongClickListener(new ItemLongClickListener(fileAdapter));

			container.addView(pageView);
			return pageView;
		}

		@Override
		public void setPrimaryItem(ViewGroup container, int position,
				Object object) {
			// Remembers the shown page so reloadCurrentList refreshes only it; null until the
			// pager first sets a primary item.
			currentListView = (ListView) object;
			super.setPrimaryItem(container, position, object);
		}

		private class ItemLongClickListener implements AdapterView.OnItemLongClickListener {
			private final FileListAdapter adapter;

			ItemLongClickListener(FileListAdapter fileAdapter) {
				this.adapter = fileAdapter;
			}

			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view,
										   int position, long id) {
				// The page's own adapter stores the row before showing its popup.
				adapter.showPopupMenu(position, view);
				return true;
			}
		}

	}

	public void refreshPages() {
		pagerAdapter.refreshAdapters();
	}

	/**
	 * Does nothing before the pager has set a primary page.
	 */
	public void reloadCurrentList() {
		ListView listView = pagerAdapter.getCurrentListView();
		if (listView != null) {
			FileListAdapter fileAdapter = (FileListAdapter) listView
					.getAdapter();
			fileAdapter.refresh();
		}
	}
}
