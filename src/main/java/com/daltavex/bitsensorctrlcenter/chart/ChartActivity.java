/*
 * Displays a sensor data file as a zoomable chart, or as plain text when DataLogger.valid is
 * false. onCreate takes the sensor title and file path from saved state or the launching Intent,
 * builds a ChartDataSource and calls refreshChart, which rebuilds the GraphicalView inside
 * layoutMain. The zoom buttons, the refresh menu item and the interval seek bar all act on the
 * chartData and chartView fields that refreshChart replaces. Sharing either sends the data file or
 * takes a screenshot, previews it in a dialog, and lets the user share it or copy it into the
 * picture folder.
 */
package com.daltavex.bitsensorctrlcenter.chart;

import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import app.emotion.EmotionParser;
import app.scan.ServiceBoundActivity;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.FileUtils;
import app.util.ScreenshotUtils;
import dialogs.AppDialog;
import data.ChartDataSource;

import org.achartengine.GraphicalView;

public class ChartActivity extends ServiceBoundActivity {
    
    /**
     * Built in onCreate only when both inputs are present and stays null otherwise.
     */
    private ChartDataSource chartData = null;
	/**
	 * Replaced on every refreshChart call; null in text mode or when the inputs were missing,
	 * which the zoom handlers check for.
	 */
	private GraphicalView chartView = null;
	private TextView intervalText;
	private SeekBar intervalSeekBar;
	/**
	 * Saved in onSaveInstanceState so a recreated activity reloads the same file.
	 */
	private String chartFilePath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);
		setupToolbar(true, 0);

		String sensorTitle = null;
		// A restored instance reads the path under "chartFilePath", while a fresh launch reads the
		// Intent extra "filePath".
		if (savedInstanceState != null) {
			sensorTitle = savedInstanceState.getString("sensorTitle");
			chartFilePath = savedInstanceState.getString("chartFilePath");
		} else {
			Intent in = this.getIntent();
			sensorTitle = in.getStringExtra("sensorTitle");
			chartFilePath = in.getStringExtra("filePath");
		}
		// With either input missing, the message's dismissal finishes the activity; the buttons
		// below are still wired but do nothing while chartView is null.
		if (sensorTitle == null || chartFilePath == null) {
			DialogHelper.showTextMessageDismiss(this, "输入参数不正确！", "无法显示曲线图",
					this::finishActivity);
		} else {
			intervalText = findViewById(R.id.textViewInterval);
			intervalSeekBar = findViewById(R.id.seekBarInterval);
			// Matches seek bar progress 0, since the interval is always progress + 1.
			intervalText.setText("1");

			chartData = new ChartDataSource(sensorTitle, chartFilePath);
			setTitle(EmotionParser.parseEmotions(this, chartData.getTitle(), 32.0f));
			// Starts with show-all off; the Zoom All button later rebuilds the view with it on.
			refreshChart(false);
			DialogHelper.showToastText("数据个数: "+chartData.getDataCount());
		}
		
		Button btnZoomIn = findViewById(R.id.buttonZoomIn);
		Button btnZoomOut = findViewById(R.id.buttonZoomOut);
		Button btnZoomFit = findViewById(R.id.buttonZoomFit);
		Button btnZoomAll = findViewById(R.id.buttonZoomAll);

		btnZoomIn.setOnClickListener(v -> {
			if (chartView != null) {
				chartView.zoomIn();
			}
		});

		btnZoomOut.setOnClickListener(v -> {
			if (chartView != null) {
				chartView.zoomOut();
			}
		});

		btnZoomFit.setOnClickListener(v -> onZoomFitClick(v));
		
		btnZoomAll.setOnClickListener(v -> onZoomAllClick(v));
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.chart_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		// The choices are handled by index in onShareOptionSelected: 0 previews the chart image
		// and 1 shares the raw data file.
		if (id == R.id.share) {
			DialogHelper.createSimpleChoiceDialog(this, "分享数据",
					new String[] { "分享曲线图", "分享曲线数据文件" }, this::onShareOptionSelected,
					getString(android.R.string.cancel), null).show();
		} else if (id == R.id.refresh) {
			// Rebuilds the chart view with show-all off and reports the data count again.
			refreshChart(false);
			DialogHelper.showToastText("数据个数: "+chartData.getDataCount());
		} else {
			return super.onOptionsItemSelected(item);
		}

		return true;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// The title is read from the Intent rather than a field, so it is the value the activity
		// was launched with.
		Intent in = this.getIntent();
		outState.putString("sensorTitle", in.getStringExtra("sensorTitle"));
		outState.putString("chartFilePath", chartFilePath);
		super.onSaveInstanceState(outState);
	}

	/**
	 * Passes zoomAll to chartData before the new view is created, so the rebuilt view reflects it.
	 */
	private void refreshChart(boolean zoomAll) {
		chartData.setShowAll(zoomAll);
		ScrollView scrollViewContent = findViewById(R.id.scrollViewContent);
		// Hidden by default; only the invalid-data branch shows the text area again.
		scrollViewContent.setVisibility(View.GONE);
		LinearLayout layoutMain = findViewById(R.id.layoutMain);
		// Removing the old view first keeps at most one chart in layoutMain.
		if (chartView != null) {
			layoutMain.removeView(chartView);
			chartView = null;
		}
		if (DataLogger.valid) {
			chartView = chartData.createChartView(this);
			layoutMain.addView(chartView);

			// 间隔滑块：每10个数据一档
			int max = chartData.getDataCount() / 10 - 1;
			if (max < 0) {
				max = 0;
			}
			// Example: 45 data points give 45 / 10 - 1 = 3, so progress 0..3 maps to intervals
			// 1..4; fewer than 10 points give -1, clamped to 0, leaving interval 1 only.
			intervalSeekBar.setMax(max);
			// Reapplies the interval from the current progress so a rebuild after refresh or zoom
			// keeps the chosen spacing.
			int p = intervalSeekBar.getProgress();
			chartData.setInterval(p+1);

			chartView.invalidate();

			// Installed anew on each rebuild, so lastValue restarts at 1 until the thumb moves.
			intervalSeekBar
					.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
						private int lastValue = 1;

						@Override
						public void onStopTrackingTouch(SeekBar seekBar) {
							if (chartData != null) {
								// The interval is applied only when the touch ends, so dragging
								// updates the label without redrawing the chart at every step.
								chartData.setInterval(lastValue);
								chartView.invalidate();
							}
						}

						@Override
						public void onStartTrackingTouch(SeekBar seekBar) {
						}

						@Override
						public void onProgressChanged(SeekBar seekBar,
								int progress, boolean fromUser) {
							// Label and lastValue both hold progress + 1.
							intervalText.setText(String
									.valueOf(lastValue = (progress + 1)));
						}
					});
		} else {
			// Invalid data: hide the controls layout and show DataLogger.content as text instead
			// of a chart.
			ViewGroup layoutCtrls = findViewById(R.id.layoutCtrls);
			layoutCtrls.setVisibility(View.GONE);

			scrollViewContent.setVisibility(View.VISIBLE);
			TextView textViewContent = findViewById(R.id.textViewContent);
			textViewContent.setText(DataLogger.content);
		}
	}

	/**
	 * Matches the dismiss callback signature so it can be passed as a method reference.
	 */
	private void finishActivity(DialogInterface dialog) {
		finish();
	}

	public void shareChartData(String filePath) {
		AppUtils2.sharePath(this, "分享曲线数据文件", getTitle() + " 曲线图",
				getTitle() + " 曲线图", filePath);
	}

	private void shareChart(String filePath, View v) {
		AppUtils2.sharePath(this, "分享曲线图", getTitle() + " 曲线图",
				getTitle() + " 曲线图", filePath);
	}

	/**
	 * Static adapter to the click listener signature; the view argument is unused.
	 */
	private static void dismissDialog(AppDialog dialog, View v) {
		dialog.dismiss();
	}

	/**
	 * Copies the temp PNG into AppConfig.pictureDir under a name stamped to the millisecond, so
	 * repeated saves get distinct files, then notifies the media scanner so gallery apps can find
	 * it.
	 */
	private void saveChartImage(String filePath, View v) {
		SimpleDateFormat outputFormat = new SimpleDateFormat(
				"yyyyMMdd_HHmmss_SSS", Locale.CHINA);
		Date date = new Date();
		String fn = "曲线图_" + outputFormat.format(date) + ".png";
		String dstPath = AppConfig.pictureDir + "/" + fn;
		FileUtils.copyFile(filePath, dstPath);
		FileUtils.notifyMediaScanner(this, dstPath);

		DialogHelper.showTextMessage(this, "曲线图已保存在系统相册:\n" + dstPath);
	}
	
	private void onShareOptionSelected(DialogInterface dialog, int which) {
		if (which == 0) {
			showChartPreview();
		} else if (which == 1) {
			shareChartData(chartFilePath);
		}
	}

	/**
	 * Static adapter to the dismiss listener signature; the dialog argument is unused.
	 */
	private static void recycleBitmap(Bitmap bmp, DialogInterface dialog) {
		bmp.recycle();
	}
	
	/**
	 * Screenshots the activity into one fixed temp file that both share and save reuse; if writing
	 * it fails, only an error message is shown.
	 */
	private void showChartPreview() {
		final String filePath = AppConfig.getTmpDir() + "/chart.png";
		final Bitmap bmp = ScreenshotUtils.takeScreenshot(this);
		if (ScreenshotUtils.saveBitmap(bmp, new File(filePath))) {
			LayoutInflater layoutInflater = this.getLayoutInflater();
			View dlgView = layoutInflater.inflate(
					R.layout.dialog_show_image, null);
			dlgView.setBackgroundColor(0xffeeeeee);
			ImageView imageViewContent = dlgView
					.findViewById(R.id.imageViewContent);
			imageViewContent.setImageBitmap(bmp);
			// Caps the image height at 1200 on large screens and 800 otherwise.
			if (AppConfig.isLargeScreen()) {
				imageViewContent.setMaxHeight(1200);
			} else {
				imageViewContent.setMaxHeight(800);
			}

			final AppDialog dlg = DialogHelper
					.buildDialog(this, dlgView, "分享曲线图", null, null,
							false);

			// The bitmap is recycled only from the dismiss listener, once the dialog's ImageView
			// no longer displays it.
			dlg.setPositiveText("关闭")
					.setPositiveClick(view -> dismissDialog(dlg, view))
					.withNeutralText("分享")
					.setNeutralClick(view -> shareChart(filePath, view))
					.setNegativeText("保存图片")
					.setNegativeClick((view) -> saveChartImage(filePath, view))
					.withDismissListener((dialog) -> recycleBitmap(bmp, dialog));
			dlg.show();
		} else {
			DialogHelper.showTextMessage(this, "截屏失败!");
		}
	}

	/**
	 * If the chart was built in show-all mode, Fit rebuilds it without show-all; otherwise it only
	 * resets the current view's zoom.
	 */
	private void onZoomFitClick(View v) {
		if (chartView == null) {
			return;
		}

		if (chartData.isShowAll()) {
			refreshChart(false);
		} else {
			chartView.zoomReset();
		}
	}

	private void onZoomAllClick(View v) {
		refreshChart(true);
	}
}
