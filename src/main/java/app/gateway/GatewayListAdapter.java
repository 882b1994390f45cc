/*
 * Backs a ListView of gateway devices and handles taps and long-presses on its rows. Rows come
 * from the addDevice, addOrUpdateItem and promoteItem calls, and each row is drawn with a signal,
 * pairing and current-connection indicator. Every click and menu action reads the current
 * connection from host.getService3() at the time it runs. That connection's device mode decides
 * which menu appears and how a connect is started. Actions are then passed to the
 * GatewayListController that host.getState() returns. Display names are stored in the sensor
 * preferences, keyed by device address.
 */
package app.gateway;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Build;
import android.text.Html;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitcore.LocalService;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.ConnectionActivity;
import com.daltavex.bitsensorctrlcenter.ConnectionHost;
import com.clj.fastble.data.BleDevice;
import com.nhaarman.listviewanimations.appearance.ViewAnimator;
import com.nhaarman.listviewanimations.appearance.simple.SwingLeftInAnimationAdapter;
import com.nhaarman.listviewanimations.itemmanipulation.DynamicListView;

import app.messaging.BitMessageAddress;
import app.scan.BleScanDialog;
import app.util.AppUtils2;
import app.util.DialogHelper;
import app.device2.DeviceConnector;
import app.device2.DeviceInfo;
import app.device2.Dimensions;
import app.device2.LabeledItem;

import dialogs.AppDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * 已配对的蓝牙列表控制
 */

public class GatewayListAdapter extends BaseAdapter {
	private final ListView listView;
	private final SwingLeftInAnimationAdapter animationAdapter;
	/**
	 * Backing list whose order is the display order. promoteItem keeps newly promoted favorites
	 * directly after the leading run of favorites.
	 */
	private final List<DeviceInfo> items;
	private ConnectionActivity activity;
	private final ConnectionHost host;
	
    
	public GatewayListAdapter(ConnectionHost host, ListView listView) {
		items = new ArrayList<>();

		this.host = host;
		this.activity = host.getActivity();
		this.listView = listView;
		// The animation wrapper is always created so setAnimationsEnabled can reach its animator.
		// It is installed as the list's adapter only for a DynamicListView; any other ListView
		// gets this adapter directly.
		animationAdapter = new SwingLeftInAnimationAdapter(this);
		animationAdapter.setAbsListView(listView);
		if (listView instanceof DynamicListView) {
			listView.setAdapter(animationAdapter);
		} else {
			listView.setAdapter(this);
		}

		listView.setOnItemClickListener(this::onItemClicked);
		listView.setOnItemLongClickListener(this::onItemLongClicked);
	}
	
	/**
	 * key is the device address. Confirming the dialog saves the trimmed text under that key
	 * through saveDisplayName, and dismissing it by any route hides the keyboard.
	 */
	private void showRenameDialog(final String key) {
		final EditText inputServer = new EditText(activity);
		inputServer.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
		inputServer.setImeOptions(EditorInfo.IME_ACTION_DONE);
		inputServer.setMaxLines(1);
		
		inputServer.setTextColor(AppUtils2.getColorSafe(activity, R.color.colorText));

		AppDialog dlg = DialogHelper.buildDialog(activity, inputServer,	activity.getString(R.string.bt_device_display_name),
				(d, w) -> saveDisplayName(inputServer, key, d, w), GatewayListAdapter::doNothing, true)
				.setPositiveText(activity.getString(R.string.save));

		dlg.withDismissListener(d -> hideInput(inputServer, d));
		
		dlg.show();

	}

	/**
	 * selectedIndex is a ListView position that still includes header views. The header count is
	 * subtracted to get the index in items.
	 */
	private void handleItemClick(int selectedIndex) {
		host.refresh();
		if (selectedIndex < listView.getHeaderViewsCount()) {
			return; // Try to remove a header
		}

		DeviceInfo info = getItem(selectedIndex - listView.getHeaderViewsCount());

		DeviceConnector connection = null;
		LocalService service = host.getService3();
		if (service != null) {
			connection = service.getConnection();
		}

		GatewayListController state = host.getState();
		// In mode 2, autoPair becomes true when the address is not among the bonded devices. A
		// disabled (unpaired) row asks for confirmation before connecting. All other modes, and a
		// missing service or connection, use the plain connect with no autoPair flag.
		if (connection != null && connection.getDeviceMode() == 2) {
			boolean autoPair = false;
			String address = info.getAddress();
			if(address == null){
				return;
			}
			int pairIndex = state.indexOfBondedDevice(address);
			if (pairIndex < 0) {
				autoPair = true;
			}
			if (info.isEnabled()) {
				state.connect(info, autoPair);
			} else {
				boolean finalAutoPair = autoPair;
				DialogHelper.showQueryDialog(activity, "该蓝牙未配对，确定要自动配对后连接吗？", v -> connectDevice(state, info, finalAutoPair, v));
			}

		} else {
			state.connect(info);
		}
	}

	private static void connectDevice(GatewayListController state, DeviceInfo info, boolean autoPair, View v) {
		state.connect(info, autoPair);
	}

	private void onItemClicked(AdapterView parent, View view, int position, long id) {
		handleItemClick(position);
	}

	private boolean onItemLongClicked(AdapterView parent, View view, int position, long id) {
		if (position < listView.getHeaderViewsCount()) {
			return false; // Try to remove a header
		}

		DeviceInfo info = getItem(position - listView.getHeaderViewsCount());

		return showItemMenu(info, position);
	}

	/**
	 * which is the index in the choices array that showItemMenu built. The two-entry menus can
	 * only produce 0 or 1, and cases 2 to 4 come only from the longer menus.
	 */
	private void onOperationChosen(int position, DeviceInfo info, DeviceConnector connection, LocalService service, DialogInterface dialog, int which)
	{
		switch (which) {
			case 0: {
				handleItemClick(position);
				break;
			}

			case 1: {
				showRenameDialog(info.getAddress());
				break;
			}

			case 2: { // 在线锁定指定蓝牙
				// Names that do not match isBit45Name go straight to the password dialog with this
				// row's name and address. Bit45 names instead pick a target from a BLE scan.
				if (!BluetoothGateway.isBit45Name(info.getDisplayName())) {
					HashMap<String, Object> item = new HashMap<>();
					item.put("name", info.getDisplayName());
					item.put("addr", info.getAddress());
					host.getState().showPasswordDialog(item, true);
				} else {
					DeviceInfo selected = connection.getCurrentDevice();
					// Refuses while the chosen device is the connected one. selected.getAddress()
					// is assumed non-null here.
					if (selected != null && connection.isConnected() && selected.getAddress().equals(info.getAddress())) {
						DialogHelper.showTextMessage(activity, "请断开当前蓝牙连接，才能在线锁定当前蓝牙！");
						return;
					}
					if (Build.VERSION.SDK_INT >= 18) {
						host.refresh();
						
						// The scan result replaces this row as the target, so the password dialog
						// gets the scanned device's name and MAC. Cancelling only clears the
						// host's busy flag.
						new BleScanDialog(activity).show(new BleScanDialog.BleConnectCallback() {
							@Override
							public void onDeviceSelected(final BleDevice device) {
								HashMap<String, Object> item = new HashMap<>();
								item.put("name", device.getName());
								item.put("addr", device.getMac());
								host.getState().showPasswordDialog(item, true);
							}
                            @Override
                            public void onCancelled() {
                                host.setBusy(false);
                            }
						});

					} else {
						DialogHelper.showTextMessage(activity, "系统版本必须为4.3或以上才能支持本功能！");
					}
				}
				break;

			}
			case 3: { // 离线锁定当前选定蓝牙
				host.getState().showPasswordDialogFor(info);
				break;
			}

			case 4: { // 取消蓝牙配对
				// The cast assumes the mode-2 connection is a BluetoothGateway.
				BluetoothGateway btConnection = (BluetoothGateway) service.getConnection();
				if (btConnection != null) {
					if (!btConnection.removePairing(info.getAddress())) {
						DialogHelper.showToastText("取消配对失败");
					}

					DeviceInfo curDevInfo = btConnection.getCurrentDevice();
					// If the unpaired device was the current one, host.onReady() is called so the
					// host can reset its state. This happens even when removePairing reported
					// failure.
					if (curDevInfo != null && curDevInfo.getAddress().equals(info.getAddress())) {
						host.onReady();
					}

				}

				break;
			}
		}
	}
	
	/**
	 * Menu handler for mode 0 rows. Option 1 opens the edit dialog with the address plus a fixed
	 * suffix appended.
	 */
	private void onAddChosen(int position, DeviceInfo info, DialogInterface dialog, int which) {

		switch (which) {
			case 0: {
				handleItemClick(position);
				break;
			}
			case 1: {
				HashMap<String, Object> item = new HashMap<>();
				item.put("name", info.getName());
				item.put("addr", info.getAddress()+":9999:9994");
				host.getState().showEditDialog(item, true);
				break;
			}
		}
	}

	
	/**
	 * An empty name after trimming removes the preference key instead of storing "", so the row
	 * falls back to its default name. The list is then redrawn and the host and gateways reloaded
	 * to pick up the change.
	 */
	private void saveDisplayName(final EditText source, final String bleAddr, DialogInterface dialog, int which) {

		SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();

		String displayName = source.getText().toString().trim();
		if (displayName.length() > 0) {
			editor.putString(bleAddr, displayName);
		} else {
			editor.remove(bleAddr);
		}
		editor.apply();

		notifyDataSetChanged();
		host.translate(null);
		host.getState().reloadGateways();
	}

    private static void hideInput(final EditText source, DialogInterface dialog) {
        AppUtils2.hideKeyboardForView(source);
    }

	private static void doNothing(DialogInterface dialogInterface, int i) {
		// do nothing
	}

	/**
	 * Returns true to consume the long press in every case except a device mode outside 0, 1 and
	 * 2. In mode 2, names matching neither isBitBtName nor isBit45Name get no menu. Mode 1 only
	 * shows a toast. Mode 0 shows its own two-entry dialog and returns early.
	 */
	private boolean showItemMenu(final DeviceInfo info, final int position) {
		LocalService service = host.getService3();
		if (service == null) {
			return true;
		}
		final DeviceConnector connection = service.getConnection();
		if (connection == null) {
			return true;
		}
		String[] choices;
		String title;

		if (connection.getDeviceMode() == 2) {
			String devName = info.getDisplayName();
			if (BluetoothGateway.isBitBtName(devName)) {
				title = service.getString(R.string.bt_2_operation);
				
				// The full five-entry menu is shown only for enabled rows outside customize mode.
				// Otherwise only connect and rename are offered.
				if (info.isEnabled() && !activity.customizeMode) {
					choices = new String[]{"☞ " + activity.getString(R.string.connect_now), 
							activity.getString(R.string.modify_display_name),
							"【在线锁定】选定蓝牙", 
							"【离线锁定】当前选定蓝牙",
							"取消蓝牙配对"
							};
				} else {
					choices = new String[]{"☞ " + activity.getString(R.string.connect_now), 
							activity.getString(R.string.modify_display_name)
							};
				}

			} else if (BluetoothGateway.isBit45Name(devName)) {
				title = service.getString(R.string.ble_operation);
				
				if(activity.customizeMode){
					choices = new String[]{"☞ " + activity.getString(R.string.connect_now), 
							activity.getString(R.string.modify_display_name)
							};
					
				}else {
					choices = new String[]{
						"☞ " + activity.getString(R.string.connect_now), 
						activity.getString(R.string.modify_display_name),
						"【在线锁定】信号最强的蓝牙", 
						"【离线锁定】当前选定蓝牙"
						};
				}
				
			} else {
				return true;
			}
		} else if (connection.getDeviceMode() == 1) {
			DialogHelper.showToastText("远程在线设备不可编辑");
			return true;

		} else if (connection.getDeviceMode() == 0) {
			DialogHelper.createSimpleChoiceDialog(
					activity,
					getContext().getString(R.string.please_choose_operation),
					new String[]{"☞ " + activity.getString(R.string.connect_now), "添加到自定义"},
					(dialog, which)->onAddChosen(position, info, dialog, which),
					getContext().getString(android.R.string.cancel), null)
					.show();
			return true;
			
		}
		else{
			return false;
		}

		DialogHelper.createSimpleChoiceDialog(
				activity, 
				title, 
				choices, 
				(dialog, which)->onOperationChosen(position, info, connection, service, dialog, which),
				getContext().getString(android.R.string.cancel), null)
				.show();
		return true;
	}

	/**
	 * Moves the item to just after the run of favorites at the front of the list. For example,
	 * with [F1, F2, A, B, C], promoting C removes it, the loop stops at i = 2 (A), and C is
	 * inserted there to give [F1, F2, C, A, B]. A missing address or an item that is already a
	 * favorite is a no-op.
	 */
	public void promoteItem(final String addr) {
		int index = indexOfItem(addr);
		if (index < 0) {
			return;
		}
		DeviceInfo item = items.get(index);
		if (item.isFavorite()) {
			return;
		}

		items.remove(index);

		item.setFavorite(true);

		int i;
		for (i = 0; i < items.size(); i++) {
			DeviceInfo v = items.get(i);
			if (!v.isFavorite()) {
				break;
			}
		}
		items.add(i, item);

		notifyDataSetChanged();
	}

	/**
	 * name is used only when the address is new. Both new and existing items are marked not
	 * enabled, which getView shows as unpaired with a tinted background.
	 */
	public void addOrUpdateItem(final String name, final String addr) {
		DeviceInfo item;
		int index = indexOfItem(addr);
		if (index < 0) {
			item = new DeviceInfo(name, addr);
			items.add(item);
		} else {
			item = items.get(index);
		}

		item.setEnabled(false);

		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public DeviceInfo getItem(int position) {
		return items.get(position);
	}
	

	@Override
	public long getItemId(int position) {
		return position;
	}


    @SuppressLint({"SetTextI18n", "InflateParams"})
    @Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		View theView;

		if (convertView == null) {
			holder = new ViewHolder();
			theView = LayoutInflater.from(getContext()).inflate(R.layout.item_gateway, null);
			holder.nameView = theView.findViewById(R.id.textViewName);
			holder.addrView = theView.findViewById(R.id.textViewAddr);
			holder.iconView = theView.findViewById(R.id.imageViewNo);

			holder.bestSignalView = theView.findViewById(R.id.textViewBestSignal);

			holder.onlineView = theView.findViewById(R.id.textViewOnline);
			holder.indicatorView = theView.findViewById(R.id.viewCurGatewayIndicator);

			holder.iconView.setImageResource(R.drawable.mod_ev80s);
			
			holder.versionView = theView.findViewById(R.id.textViewVersion);
			
			theView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
			theView = convertView;
		}
		
		LocalService service = host.getService3();
		DeviceConnector connection = null;
		if(service != null){
			connection = service.getConnection();
		}
		
		// mode3 is true when the connection's device mode is 2. Signal and version text is shown
		// only then.
		boolean mode3 = (connection != null && connection.getDeviceMode() == 2);
		
		DeviceInfo info = getItem(position);
		if (info.getAlias().length() > 0) {
			holder.addrView.setText(info.getAddress() + " (" + info.getAlias() + ")");
		} else {
			holder.addrView.setText(info.getAddress());
		}
		holder.nameView.setText(info.getName());

		if (!info.isEnabled()) {
			holder.onlineView.setVisibility(View.VISIBLE);
			holder.onlineView.setText("未配对");

			theView.setBackgroundColor(0x5FC0C0C0);
		} else if (info.isFavorite()) {
			holder.onlineView.setVisibility(View.VISIBLE);
			holder.onlineView.setText(R.string.active_mode);

			theView.setBackground(null);
		} else {
			holder.onlineView.setVisibility(View.GONE);
			theView.setBackground(null);
		}
		
		String devName = info.getDisplayName();

		if (mode3 && BluetoothGateway.isBitBtName(devName)) {
			holder.versionView.setText("2.0");
			holder.bestSignalView.setVisibility(View.GONE);
		} else if (mode3 && BluetoothGateway.isBit45Name(devName)) {

			// The level is bucketed in steps of 10. For example, -45 fails >= -40 but passes >=
			// -50, giving "-45 ★★★✩✩ BLE", and because it is >= -50 the best-signal view is also
			// shown. The value -1000 is tested after the -100 bucket and shows the no-signal text
			// with the online label hidden. Any other value below -100 gets the last pattern.
			int curLevel = info.getLevel();
			
			if (curLevel >= -50) {
				holder.bestSignalView.setVisibility(View.VISIBLE);
			} else {
				holder.bestSignalView.setVisibility(View.GONE);
			}
			
			String valText;
			if (curLevel >= -30) {
				valText = curLevel + " ★★★★★";
			} else if(curLevel >= -40) {
				valText = curLevel + " ★★★★✩";
			} else if(curLevel >= -50) {
				valText = curLevel + " ★★★✩✩";
			} else if(curLevel >= -60) {
				valText = curLevel + " ★★✩✩✩";
			} else if(curLevel >= -70) {
				valText = curLevel + " ★✩✩✩✩";
			} else if(curLevel >= -80) {
				valText = curLevel + " ✩✩✩✩✩";
			} else if(curLevel >= -90) {
				valText = curLevel + " ✩✩✩✧✧";
			} else if(curLevel >= -100) {
				valText = curLevel + " ✩✧✧✧✧";
			} else if (curLevel == -1000) {
				holder.onlineView.setVisibility(View.GONE);
				valText = "无信号";
			} else {
				valText = curLevel + " ✧✧✧✧✧";
			}
			holder.versionView.setText( valText + " BLE");
		} else {
			holder.versionView.setText("");
		}

		holder.indicatorView.setVisibility(View.GONE);

		// The indicator marks the row whose address matches the connection's current device.
		// connState 1 colours it colorText and a full connection colours it colorAccent.
		if (connection != null && (connection.isConnected() || connection.getConnState() == 1)) {
			DeviceInfo itemInfo = connection.getCurrentDevice();
			if (itemInfo != null) {
				int mode = connection.getDeviceMode();
				/******************* 远程连接情况 *****************/
				if (mode != 0 && mode != 2 && mode != 3) {
					String bleAddr = ((LabeledItem) itemInfo).getExtra();
					if (bleAddr != null) {
						BitMessageAddress msgAddr = new BitMessageAddress(bleAddr);

						if (msgAddr.getBody().equals(info.getAddress())) {
							if (connection.getConnState() == 1) {
								holder.indicatorView.setBackgroundColor(
										AppUtils2.getColorSafe(getContext(), R.color.colorText));
							} else {
								holder.indicatorView.setBackgroundColor(
										AppUtils2.getColorSafe(getContext(), R.color.colorAccent));
							}
							holder.indicatorView.setVisibility(View.VISIBLE);
							
							String curName = itemInfo.getName();
							// When the connected device reports a different name than the row, the
							// host is told during view binding. This can therefore repeat each
							// time the row is redrawn.
							if(!curName.equals(info.getName())){
								host.translate(curName);
								
								host.showMessage(curName);
								
							}
						}
					}

					/******************* 蓝牙连接情况 *****************/
				} else if (mode == 2) {
					String addr = itemInfo.getAddress();
					if (addr != null && addr.equals(info.getAddress())) {
						if (connection.getConnState() == 1) {
							holder.indicatorView.setBackgroundColor(AppUtils2.getColorSafe(getContext(), R.color.colorText));
							// While connState is 1 and the row has no signal (-1000), the version
							// text is replaced with a red "connecting" label.
							if(info.getLevel() == -1000){
								holder.versionView.setText(Html.fromHtml("<font color=red>" + getContext().getString(R.string.connecting) + "...</font>"));
							}
						} else {
							holder.indicatorView.setBackgroundColor(AppUtils2.getColorSafe(getContext(), R.color.colorAccent));
						}
						holder.indicatorView.setVisibility(View.VISIBLE);
						
						String curName = itemInfo.getName();
						if(!curName.equals(info.getName())){
							host.translate(curName);
							host.showMessage(curName);
							
						}
					}

					/******************* 离线的本地连接情况 *****************/
				} else {
					String addr = itemInfo.getAddress();
					if (addr != null && addr.equals(info.getAddress())) {
						
						if (connection.getConnState() == 1) {
							holder.indicatorView.setBackgroundColor(
									AppUtils2.getColorSafe(getContext(), R.color.colorText));
						} else {
							holder.indicatorView.setBackgroundColor(
									AppUtils2.getColorSafe(getContext(), R.color.colorAccent));
						}
						holder.indicatorView.setVisibility(View.VISIBLE);
						
						String curName = itemInfo.getName();
						if(!curName.equals(info.getName())){
							host.translate(curName);
							host.showMessage(curName);
						}
					}

				}
			}
		}
		return theView;
	}

	/**
	 * Returns the existing item if the address, with any label stripped, is already listed;
	 * otherwise it creates one by mode. Text after the 5-character "  |  " separator becomes the
	 * alias. For example, "AA:BB  |  Kitchen" gives address "AA:BB" and alias "Kitchen". Mode 0
	 * builds Dimensions, mode 1 builds LabeledItem, and modes 2 and 3 build plain DeviceInfo. Any
	 * other mode returns null and adds nothing.
	 */
	public DeviceInfo addDevice(String name, String addr, int mode, int lastRSSI) {
		DeviceInfo info = findItem(addr);
		if (info != null) {
			return info;
		}

		String displayName = null;

		int pos = addr.lastIndexOf("  |  ");
		if(pos >= 0){
			// 带有本地别名的地址，需要拆分
			displayName = addr.substring(pos + 5);
			addr = addr.substring(0, pos);
		}
		
		switch (mode) {
		case 0: {
			info = new Dimensions(name, addr, -1, -1);
			break;
		}

		case 2: {
			info = new DeviceInfo(name, addr);
			break;
		}
		case 3: {
			info = new DeviceInfo(name, addr);
			break;
		}

		case 1: {
			info = new LabeledItem(name, addr, null, null);
			break;
		}

		default:
			return null;
		}

		if(displayName != null){
			info.setAlias(displayName);
		}

		items.add(info);
		// lastRSSI is stored only for new items. An existing match is returned without updating
		// its level.
		info.setLevel(lastRSSI);

		notifyDataSetChanged();

		return info;
	}
	
    /**
     * Does nothing when the animation wrapper has no ViewAnimator yet.
     */
    public void setAnimationsEnabled(boolean enable) {
		final ViewAnimator animator = animationAdapter.getViewAnimator();
        if (animator != null) {
			if (enable) {
				animator.enableAnimations();
			} else {
				animator.disableAnimations();
			}
        }
    }

	/**
	 * Drops any "  |  label" suffix before comparing, so labelled and bare addresses match the
	 * same item. Returns the first item with that address, or null if none matches.
	 */
	public DeviceInfo findItem(String peerID) {

		int pos = peerID.lastIndexOf("  |  ");
		if(pos >= 0){
			// delete the label part
			peerID = peerID.substring(0, pos);
		}

		for (DeviceInfo item : items) {
			if (item.getAddress().equals(peerID)) {
				return item;
			}
		}
		return null;
	}
	
	/**
	 * Uses the same label stripping as findItem. Returns -1 when no item matches.
	 */
	public int indexOfItem(String peerID) {
		
		int pos = peerID.lastIndexOf("  |  ");
		if(pos >= 0){
			// delete the label part
			peerID = peerID.substring(0, pos);
		}		

		int i = 0;
		while (i < items.size()) {
			if (items.get(i).getAddress().equals(peerID)) {
				return i;
			}
			++i;
		}
		return -1;
	}

	public Context getContext() {
		return listView.getContext();
	}

	public void clear() {
		items.clear();
		notifyDataSetChanged();
	}
	
	/**
	 * Caches one row's child views in the row's tag so getView can skip findViewById on recycled
	 * rows.
	 */
	private static class ViewHolder {
		private TextView nameView = null;
		private TextView addrView = null;
		private ImageView iconView = null;

		private TextView onlineView = null;
		private View indicatorView = null;

		private TextView versionView = null;
		
		private View bestSignalView = null;
	}

}
