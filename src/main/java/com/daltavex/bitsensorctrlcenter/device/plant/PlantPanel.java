/*
 * Holds the ordered rows of one container, rebuilds them when the row count changes, and turns
 * their plan hours into real hours and exposure minutes against a global exposure time. Rows call
 * back into it: a plan change triggers updateTimes, and taps and threshold edits go out through
 * notifyListener to the single listener, if one is set.
 */
package com.daltavex.bitsensorctrlcenter.device.plant;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.daltavex.bitmaker.R;

import java.util.ArrayList;
import java.util.List;

public class PlantPanel {

	public interface ItemActionListener {
		/**
		 * 处理色块操作事件。<br>
		 * action：4-修改停止浇灌阈值，param高字节为阈值，低字节为色块索引；5-点击植物，param为色块索引
		 */
		void onAction(int action, int param);
	}

	private ItemActionListener listener = null;

	private ViewGroup container = null;
	private final List<PlantItem> items = new ArrayList<PlantItem>();
	/**
	 * Global hours shared by all rows; this value also bounds the choices in the plan dialog.
	 */
	private int exposureHours = 8;

	public PlantPanel(ViewGroup container) {
		this.container = container;
	}

	public int getItemCount() {
		return items.size();
	}

	public PlantItem getItem(int index) {
		return (index >= 0 && index < getItemCount()) ? items.get(index) : null;
	}

	public ViewGroup getContainer() {
		return container;
	}

	public int getExposureHours() {
		return exposureHours;
	}

	public void updateTimes() {
		// 汇总除0行外所有色块的预设时间，并与全局预设曝晒时间比较
		if (items.size() == 0)
			return;

		int sum = 0;
		for (int i = 1; i < items.size(); i++) {
			PlantItem item = items.get(i);
			sum += item.getPlanHours();
		}

		int totalTime = sum;
		// Plans that add up to more than the global time are scaled down to fit: with exposure 8
		// and rows planned at 4 and 6, the total is 10, so sum becomes 8 and row 0 gets nothing.
		if (sum > exposureHours) {
			sum = exposureHours;
			// 用户设定预设时间超出全局预设曝晒时间，0行预设时间置0
			items.get(0).setPlanHours(0);
			items.get(0).setRealHours(0);
		} else {
			// 设定0行预设时间为剩余(全局预设曝晒时间-已预设时间)
			items.get(0).setPlanHours(exposureHours - totalTime);
			items.get(0).setRealHours(exposureHours - totalTime);
		}

		double minRealTime = exposureHours;
		// 按比例计算实际曝晒时间，并记录最小值
		for (int i = 1; i < items.size(); i++) {
			PlantItem item = items.get(i);
			int planTime = item.getPlanHours();
			if (totalTime == 0) {
				item.setRealHours(0);
			} else {
				// Continuing that example, plans of 4 and 6 become 8*4/10 = 3.2 and 8*6/10 = 4.8
				// hours.
				double realHours = sum * planTime / Double.valueOf(totalTime);
				item.setRealHours(realHours);
				if (minRealTime > realHours && realHours > 0)
					minRealTime = realHours;
			}
		}

		// 以最小实际曝晒时间的1/10为单位计算各色块的曝晒分钟数
		int baseMinutes = (int) (minRealTime * 60 / 10);
		// This is zero when the smallest real time is under 1/6 hour; then no minutes are
		// rewritten and the send buttons stay as they were.
		if (baseMinutes > 0) {
			for (int i = 0; i < items.size(); i++) {
				PlantItem item = items.get(i);
				double realTime = item.getRealHours();
				int exposureMinutes = (int) (realTime * 60 / baseMinutes);
				item.setExposureMinutes(exposureMinutes);
			}
			Button buttonSend = (Button) container.getRootView().findViewById(R.id.buttonSendTimesToDevice);
			Button buttonCancel = (Button) container.getRootView().findViewById(R.id.buttonCancelSendTimesToDevice);
			if (buttonSend != null) {
				buttonSend.setVisibility(View.VISIBLE);
				buttonCancel.setVisibility(View.VISIBLE);
			}
		}
	}

	public void notifyListener(int action, int param) {
		if (listener != null)
			listener.onAction(action, param);
	}

	public void setItemCount(int count) {
		// Only 2 to 11 rows are accepted; any other count is ignored.
		if (count <= 1 || count > 11)
			return;
		if (count == items.size())
			return;

		// Rebuilds every row from scratch and drops earlier values; a row whose layout failed to
		// inflate is left out of both the list and the container.
		items.clear();
		container.removeAllViews();
		for (int i = 0; i < count; i++) {
			PlantItem item = new PlantItem(this, i);
			View view = item.getView();
			if (view != null) {
				items.add(item);
				container.addView(view);
			}
		}
	}

	public void setListener(ItemActionListener listener) {
		this.listener = listener;
	}

	/**
	 * 更新色块曝晒进度。<br>
	 */
	public void updateSunlight(int sunPosition, int remainTime) {
		for (PlantItem item : items) {
			if (item.getPosition() == sunPosition)
				item.setRemainMinutes(remainTime);
			else
				item.clearSunlight();
		}
	}

	/**
	 * 设定全局曝晒时间。<br>
	 */
	public void setExposureHours(int hours) {
		// Only stores the value; the rows change on the next call to updateTimes.
		this.exposureHours = hours;
	}
}
