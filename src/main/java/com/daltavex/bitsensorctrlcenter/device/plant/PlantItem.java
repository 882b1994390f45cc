/*
 * Builds and drives one row of the plant panel. It inflates the item layout and keeps the last
 * values shown for plan hours, real hours, exposure minutes, remaining minutes, soil humidity and
 * the humidity threshold, redrawing a widget only when its value changes. Threshold edits and
 * plant taps are packed into an action code and parameter and passed to the owning PlantPanel's
 * listener. A plan-hours choice is stored here, and then the panel recomputes every row through
 * updateTimes. Row 0 takes the hours the other rows leave over, so it shows no humidity block and
 * no plan button.
 */
package com.daltavex.bitsensorctrlcenter.device.plant;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.util.Locale;

import app.util.DialogHelper;

import app.ui.NumberInputDialog;

public class PlantItem {

	private PlantPanel parent = null;
	private View view = null;

	/**
	 * Hours picked in the plan dialog; row 0 has no plan button, so only the panel writes its
	 * remainder here.
	 */
	private int planHours = 0;
	/**
	 * Plan hours scaled by the panel so that all rows fit the global exposure time; may be
	 * fractional.
	 */
	private double realHours = 0;
	private int exposureMinutes = 0;
	private int remainMinutes = 0;

	private int soilHumidity = 0;
	private int humidityThreshold = 0;

	private int position = 0;

	private TextView noText;
	private TextView planHoursText;
	private TextView realHoursText;
	private TextView minutesText;
	private TextView remainText;
	private ProgressBar soilHumidityBar;
	private ProgressBar thresholdBar;
	private TextView soilHumidityText;
	private TextView thresholdText;
	private TextView startPumpText;
	private ImageView planButton;
	private ImageView thresholdButton;
	private ImageView sunImage;
	private ImageView plantImage;

	public PlantItem(PlantPanel parent, int position) {
		this.position = position;
		this.parent = parent;

		LayoutInflater inflater = LayoutInflater.from(parent.getContainer().getContext());
		// Inflated without a parent, because PlantPanel adds the view to its container itself.
		this.view = inflater.inflate(R.layout.item_plant, null);

		if (view != null) {
			noText = (TextView) view.findViewById(R.id.textViewNo);
			planHoursText = (TextView) view.findViewById(R.id.textViewPlanExposeureHours);
			realHoursText = (TextView) view.findViewById(R.id.textViewRealExposureHours);
			minutesText = (TextView) view.findViewById(R.id.textViewExposureMinutes);
			remainText = (TextView) view.findViewById(R.id.textViewRemainExposureMinutes);
			soilHumidityBar = (ProgressBar) view.findViewById(R.id.progressBarSoilHumidity);
			// Both bars span 0..255, the same upper bound the threshold dialog uses.
			soilHumidityBar.setMax(255);
			thresholdBar = (ProgressBar) view.findViewById(R.id.progressBarSoilHumidityThreshold);
			thresholdBar.setMax(255);
			soilHumidityText = (TextView) view.findViewById(R.id.textViewSoilHumidity);
			thresholdText = (TextView) view.findViewById(R.id.textViewSoilHumidityThreshold);
			startPumpText = (TextView) view.findViewById(R.id.textViewStartPumpThreshold);
			planButton = (ImageView) view.findViewById(R.id.buttonSetPlanTime);
			thresholdButton = (ImageView) view.findViewById(R.id.buttonSetSoilHumidityThreshold);
			sunImage = (ImageView) view.findViewById(R.id.imageViewSun);
			plantImage = (ImageView) view.findViewById(R.id.imageViewPlant);
			plantImage.setOnClickListener((v) -> onPlantClick(v));

			View layoutSoilHumidity = view.findViewById(R.id.linearLayoutSoilHumidity);
			View idleText = view.findViewById(R.id.textViewIdle);
			if (position == 0) {
				// 第一色块不显示土壤湿度信息
				layoutSoilHumidity.setVisibility(View.GONE);
				planButton.setVisibility(View.GONE);
			} else {
				// Rows other than 0 hide the idle label and keep the humidity block and plan
				// button.
				idleText.setVisibility(View.GONE);
			}

			if (noText != null)
				noText.setText(String.valueOf(position));
			if (thresholdButton != null)
				thresholdButton.setOnClickListener((v) -> onThresholdClick(v));
			if (planButton != null)
				planButton.setOnClickListener((v) -> onPlanTimeClick(v));
		}
	}

	private void onPlantClick(View v) {
		// Action 5 carries the row index in the low byte, so row 3 sends param 3; the + 0 adds no
		// high byte.
		parent.notifyListener(5, (position & 0xff) + 0 & 0xffff);
	}

	private void onThresholdSelected(int progress) {
		// Action 4 packs the threshold above the row index: threshold 200 on row 3 gives (200 <<
		// 8) + 3 = 51203 (0xC803), masked to 16 bits.
		parent.notifyListener(4, (progress << 8) + (position & 0xff) & 0xffff);
	}

	private void onThresholdClick(View v) {
		Context context = v.getContext();
		// The dialog needs an Activity, so a click from any other context does nothing.
		if (context instanceof Activity) {
			// Opens at the current threshold with 255 as the upper bound; the chosen value is only
			// reported to the listener, so this row's display changes only when
			// setHumidityThreshold is called later.
			new NumberInputDialog((Activity) context, "修改停止浇灌阈值", humidityThreshold, 255, 50, 1,
					(f) -> onThresholdSelected(f)).show(true, false, false);
		}
	}

	private void onPlanTimeSelected(DialogInterface dialog, int hours) {
		// Stored first so that updateTimes reads the new value when it sums the rows.
		setPlanHours(hours);
		parent.updateTimes();
	}

	private void onPlanTimeClick(View v) {
		int maxHours = parent.getExposureHours();
		// Choices run from 0 to maxHours, so the chosen index equals the hours; with the default
		// of 8 there are nine entries.
		String[] items = new String[maxHours + 1];
		for (int i = 0; i <= maxHours; i++) {
			items[i] = String.valueOf(i);
		}

		Context context = v.getContext();
		if (context instanceof Activity) {
			DialogHelper.createSimpleChoiceDialog((Activity) context, "设置预设时间(小时)", items,
					(dlg, choice) -> onPlanTimeSelected(dlg, choice), context.getString(android.R.string.cancel), null)
					.show();
		}
	}

	public int getExposureMinutes() {
		return exposureMinutes;
	}

	public View getView() {
		return this.view;
	}

	public int getPlanHours() {
		return planHours;
	}

	public int getPosition() {
		return position;
	}

	public double getRealHours() {
		return realHours;
	}

	public void setExposureMinutes(int exposureMinutes) {
		if (this.exposureMinutes != exposureMinutes
				|| (this.exposureMinutes == 0 && minutesText.getText().equals("--"))) {
			// 值为0但界面仍显示"--"时，也需要刷新一次
			this.exposureMinutes = exposureMinutes;
			if (minutesText != null) {
				minutesText.setText(String.valueOf(this.exposureMinutes));
			}
		}
	}

	public void setPlanHours(int planHours) {
		// 值为0但界面仍显示"--"时，也需要刷新一次
		if (this.planHours != planHours || (this.planHours == 0 && planHoursText.getText().equals("--"))) {
			this.planHours = planHours;
			if (planHoursText != null)
				planHoursText.setText(String.valueOf(this.planHours));
		}
	}

	public void setRealHours(double realHours) {
		// 值为0但界面仍显示"--"时，也需要刷新一次
		if (this.realHours != realHours || (this.realHours == 0 && realHoursText.getText().equals("--"))) {
			this.realHours = realHours;
			if (realHoursText != null)
				realHoursText.setText(String.format(Locale.getDefault(), "%1.1f", this.realHours));
		}
	}

	public void setRemainMinutes(int remainMinutes) {
		// The sun icon is reset only on a change, so a repeated remaining time causes no redraw.
		if (this.remainMinutes != remainMinutes) {
			this.remainMinutes = remainMinutes;
			if (remainText != null)
				remainText.setText(String.valueOf(remainMinutes));
			if (sunImage != null)
				sunImage.setImageResource(R.drawable.sun);
		}
	}

	public void setSoilHumidity(int humidity) {
		if (soilHumidity != humidity) {
			soilHumidity = humidity;
			// The number text is updated only when the bar exists.
			if (soilHumidityBar != null) {
				soilHumidityBar.setProgress(soilHumidity);
				if (soilHumidityText != null) {
					soilHumidityText.setText(String.valueOf(soilHumidity));
				}
			}
		}
	}

	public void setHumidityThreshold(int threshold) {
		if (humidityThreshold != threshold) {
			humidityThreshold = threshold;
			if (thresholdBar != null)
				thresholdBar.setProgress(humidityThreshold);
			if (thresholdText != null)
				thresholdText.setText(String.valueOf(humidityThreshold));
			if (startPumpText != null) {
				// Shows where pumping restarts, 50 below the stop threshold: a threshold of 180
				// gives 130.
				startPumpText.setText(String.format(Locale.getDefault(), "启动浇灌阈值=停止阈值-%d=%d", 50,
						(humidityThreshold - 50)));
			}
		}
	}

	public void clearSunlight() {
		if (sunImage != null) {
			// This reset must come before the blank icon is set, because setRemainMinutes shows
			// the sun icon when the value changes and would undo the blank image if called
			// afterwards.
			setRemainMinutes(0);
			sunImage.setImageResource(R.drawable.sun_blank);
		}
	}
}
