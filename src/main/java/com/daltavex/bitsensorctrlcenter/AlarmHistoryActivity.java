/*
 * Shows the received alarms in a one-page ViewPager kept in step with a TabHost, and lets the user
 * clear that list or toggle looped alarm sound. HistoryPagerAdapter's constructor, run from
 * onCreate, adds the tab and builds the shared SimpleAdapter over BitSensorApplication's alarm
 * data list. The page's ListView and the broadcast receiver both use that adapter. onResume
 * registers the receiver and onPause unregisters it, so the two calls must stay paired.
 */
package com.daltavex.bitsensorctrlcenter;

import android.os.Build;

import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;
import android.content.Context;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import app.scan.ServiceBoundActivity;
import app.util.DialogHelper;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.device.camera_car.AlarmReceiver;

/**
 * 显示警报历史记录
 *
 */
public class AlarmHistoryActivity extends ServiceBoundActivity {

    private ViewPager viewPager;
    private HistoryPagerAdapter historyAdapter;
    private TabHost tabHost;
    /**
     * Initial checkbox state for looped alarm sound, read once from the "alarmLooping" preference
     * (default true); toggling the box writes the preference but does not update this field.
     */
    private boolean looping = true;

    /**
     * Clearing is only offered on the alarm tab (index 0), and confirmClearAlarms asks before
     * emptying the shared list.
     */
    private void onClearClicked(View view) {
        if (tabHost.getCurrentTab() == 0) {
            historyAdapter.confirmClearAlarms();
        }
    }

    /**
     * Tab IDs are the page index as a string (the only tab is added as "0"), so parsing gives the
     * pager item; a non-numeric ID falls into the catch and is only logged.
     */
    private void onTabSelected(Button button, String tabId) {
        try {
            int i = Integer.parseInt(tabId);
            viewPager.setCurrentItem(i);
            if (i == 0) {
                button.setText("清空");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_alarm_history);
        setupToolbar(true, 0);
        setTitle("警报历史记录");

        SharedPreferences preferences = AppConfig.getSensorPrefs();
        this.looping = preferences.getBoolean("alarmLooping", true);

        //设置TabHost
        tabHost = (TabHost) findViewById(R.id.tabhost);
        tabHost.setup();

        viewPager = (ViewPager) findViewById(R.id.viewpager);
        // The constructor adds the tab and creates the adapter field, so it must run before the
        // title loop below looks for tab children and before onResume uses adapter.
        historyAdapter = this.new HistoryPagerAdapter(tabHost);
        viewPager.setAdapter(historyAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {

            @Override
            public void onPageScrollStateChanged(int state) {
            }

            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
            }

            @Override
            public void onPageSelected(int position) {
                tabHost.setCurrentTab(position);
            }
        });

        // 设置Tab 标题文字居中并填满
        for (int i = 0; i < tabHost.getTabWidget().getChildCount(); i++) {
            TextView tv = (TextView) tabHost.getTabWidget().getChildAt(i).findViewById(android.R.id.title);
            tv.setTextSize(16);
            tv.setGravity(Gravity.CENTER);
            tv.getLayoutParams().height = LinearLayout.LayoutParams.MATCH_PARENT;
            tv.getLayoutParams().width = LinearLayout.LayoutParams.MATCH_PARENT;
        }

        Button button = (Button) findViewById(R.id.buttonClear);
        button.setOnClickListener(v -> onClearClicked(v));

        tabHost.setOnTabChangedListener(tabId -> onTabSelected(button, tabId));

        //取消消息提示
        AppConfig.getHostApp().setHasNewAlarm(false);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        // Undoes the registration made in onResume, so alarm broadcasts only reach this screen
        // while it is in the foreground.
        unregisterReceiver(alarmReceiver);
        super.onPause();
    }

    private SimpleAdapter adapter;

    /**
     * Only asks the adapter to redraw its bound list; the sensorDevice values are not used here.
     */
    private final BroadcastReceiver alarmReceiver = new AlarmReceiver() {
        @Override
        public void onAlarmInfo(String[] sensorDevice) {
            adapter.notifyDataSetChanged();
        }
    };

    @Override
    protected void onResume() {
        super.onResume();

        //取消通知
        AppConfig.getHostApp().cancelNotification(-1);
        //清除消息提示
        AppConfig.getHostApp().setHasNewAlarm(false);

        IntentFilter filter = new IntentFilter("BROADCAST_ALARM_MESSAGE");
        // From Android 13 (TIRAMISU) a runtime receiver must state whether other apps may send to
        // it; RECEIVER_NOT_EXPORTED limits it to this app's broadcasts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU)
            registerReceiver(alarmReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        else
            registerReceiver(alarmReceiver, filter);

        // Redraws in case the list changed while the receiver was unregistered.
        adapter.notifyDataSetChanged();
    }

    private class HistoryPagerAdapter extends PagerAdapter {

        public HistoryPagerAdapter(TabHost tabHost) {
            TabHost.TabSpec tabSpec = tabHost.newTabSpec("0").setIndicator("实时警报").setContent(android.R.id.tabcontent);
            tabHost.addTab(tabSpec);

            // Bound directly to the application's alarm list, whose entries are maps; their
            // "server", "time" and "info" values fill the three text views of item_alarminfo.
            adapter = new SimpleAdapter(AlarmHistoryActivity.this, BitSensorApplication.getAlarmInfoDataList(), R.layout.item_alarminfo,
                    new String[]{"server", "time", "info"}, new int[]{R.id.textViewAlarmServerInfo, R.id.textViewAlarmReceivedTime, R.id.textViewAlarmInfo});
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        private View createAlarmPage() {
            LayoutInflater inflater = getLayoutInflater();

            View view = inflater.inflate(R.layout.page_alarm_history, null);

            CheckBox cb = (CheckBox) view.findViewById(R.id.checkBoxAlarmLooping);
            cb.setChecked(looping);
            cb.setOnClickListener(v -> onLoopingToggled(cb, v));

            ListView listView = (ListView) view.findViewById(R.id.listViewAlarmInfo);
            listView.setAdapter(adapter);

            return view;
        }

        /**
         * Empties the list in place; the adapter holds the same list object, so a redraw is
         * enough. The view argument is not used.
         */
        private void clearAlarmList(View view) {
            BitSensorApplication.getAlarmInfoDataList().clear();
            adapter.notifyDataSetChanged();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View page = null;
            // Only position 0 builds a page; any other position would return null, and getCount
            // keeps the pager at that one position.
            if (position == 0) {
                page = createAlarmPage();
                container.addView(page);
            }
            return page;
        }

        /**
         * Saves the new state with apply(), which writes asynchronously, then confirms it with a
         * toast.
         */
        private static void onLoopingToggled(CheckBox cb, View view) {
            SharedPreferences.Editor editor = AppConfig.getSensorPrefsEditor();
            editor.putBoolean("alarmLooping", cb.isChecked());
            editor.apply();

            if (cb.isChecked()) {
                DialogHelper.showToastTextWithDuration("已开启循环播放警报声", Toast.LENGTH_LONG);
            } else {
                DialogHelper.showToastText("已关闭循环播放警报声");
            }
        }

        @Override
        public int getCount() {
            // instantiateItem builds only page 0.
            return 1;
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            // instantiateItem returns the page view itself as its key object, so an identity check
            // matches them.
            return view == object;
        }

        public void confirmClearAlarms() {
            // With an empty list nothing happens and no dialog appears; otherwise the list is
            // cleared only after the user confirms.
            if (BitSensorApplication.getAlarmInfoDataList().size() > 0) {
                DialogHelper.showQueryDialog(AlarmHistoryActivity.this, "确定要清空实时警报列表吗?",
                        view -> {
                            clearAlarmList(view);
                        });
            }
        }
    }

}
