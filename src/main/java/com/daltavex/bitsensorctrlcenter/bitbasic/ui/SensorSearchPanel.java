/*
 * Drives a searchable sensor picker. A board supplies catalog entries of the form
 * pin,description,module id, and the SearchView query narrows them through a custom Filter into
 * the list the adapter shows. Tapping an entry reports its parsed fields to the listener given to
 * show, then hides the panel. Category buttons write a ':'-prefixed regular expression into the
 * search box, which the filter matches against each whole entry; plain text is matched as a
 * substring. The listener and both name lists are state shared by the adapter, the filter and the
 * click handlers.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.annotation.SuppressLint;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.daltavex.bitmaker.R;

import app.ui.ViewAnimator2;
import app.block.pin.ModuleFactory;
import board.Board;

import java.util.ArrayList;
import java.util.List;

public class SensorSearchPanel {
    private final ListView listView;
    private final SearchView searchView;
    private final View rootView;
    private final View searchPanel;
    /**
     * Backed by filteredNames, which only the filter's publishResults refills.
     */
    private final ArrayAdapter adapter;
    private SensorSearchListener listener;
    /**
     * Full catalog of the current board; replaced by setDataSource and read by the filter.
     */
    private ArrayList<String> sensorNames = new ArrayList<>();
    private final ArrayList<String> filteredNames = new ArrayList<>();

    public SensorSearchPanel(View rootView) {
        //设置搜索面板
        this.rootView = rootView;
        listView = rootView.findViewById(R.id.listViewSensorSearch);
        searchView = rootView.findViewById(R.id.searchViewSensorSearch);
        adapter = new ArrayAdapter(rootView.getContext(), R.layout.item_file_bit,
                filteredNames) {
            @Override
            public Filter getFilter() {
                // The filter field is initialized before the constructor body runs, so this does
                // not return null when the search box first fires.
                return SensorSearchPanel.this.filter;
            }

            @SuppressLint("SetTextI18n")
            @NonNull
            @Override
            public View getView(int position, View convertView, @NonNull ViewGroup parent) {
                if (convertView == null) {
                    convertView = View.inflate(SensorSearchPanel.this.rootView.getContext(),
                            R.layout.item_sensor_search, null);
                }
                //显示传感器名和描述信息
                final String name = filteredNames.get(position);
                // Entries are split on commas: field 1 is the title and field 2 the module id. The
                // module id also picks the icon, falling back to the generic sensor icon when it
                // has no entry.
                final String[] sensorInfo = name.split(",");
                final String desc = sensorInfo[1];
                final String moduleId = sensorInfo[2];
                Integer iconId = ModuleFactory.iconByCode.get(moduleId);
                if (iconId != null) {
                    final ImageView imageView = convertView.findViewById(R.id.imageViewIcon);
                    imageView.setImageResource(iconId);
                } else {
                    final ImageView imageView = convertView.findViewById(R.id.imageViewIcon);
                    imageView.setImageResource(R.drawable.mod_sensor);
                }
                TextView textView = convertView.findViewById(R.id.textViewInfo);
                // The info line shows the whole raw entry.
                textView.setText(name);
                textView = convertView.findViewById(R.id.textViewTitle);
                textView.setText(desc);
                textView = convertView.findViewById(R.id.textViewModuleID);
                textView.setText(moduleId);
                return convertView;
            }
        };
        listView.setAdapter(adapter);
        listView.setTextFilterEnabled(true);
        searchPanel = rootView.findViewById(R.id.viewSearchSensor);

        rootView.findViewById(R.id.imageViewCloseSearch).setOnClickListener(v -> onCloseClick(v));

        rootView.findViewById(R.id.buttonBasic).setOnClickListener(v -> onBasicClick(v));
        rootView.findViewById(R.id.buttonInput).setOnClickListener(v -> onInputClick(v));
        rootView.findViewById(R.id.buttonOutput).setOnClickListener(v -> onOutputClick(v));
        rootView.findViewById(R.id.buttonAnalog).setOnClickListener(v -> onAnalogClick(v));
        rootView.findViewById(R.id.buttonI2C).setOnClickListener(v -> onI2cClick(v));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Every text change reruns the filter, so applyFilter's setQuery also refreshes
                // the list through this path.
                adapter.getFilter().filter(s);
                return false;
            }
        });

        listView.setOnItemClickListener((parent, view1, position, id) -> onItemClick(parent, view1, position, id));
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                // Clearing focus when the list flings hides the soft keyboard so it does not cover
                // the results.
                if (scrollState == SCROLL_STATE_FLING) {
                    //快速滑动时隐藏键盘
                    searchView.clearFocus();
                }

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
            }
        });
    }

    private void onCloseClick(View view) {
        hide();
    }

    private void onBasicClick(View view) {
        // Preset queries start with ':' to switch the filter to regex mode. The filter upper-cases
        // the query, so the patterns are written in capitals, and each must match the entire
        // entry, hence the .* on both sides.
        applyFilter(":.*,II5.*|.*,IL[3|5].*|.*,IP[1|2].*|.*,OL[2-7].*|.*,OP1.*|.*,TMP2.*");
    }

    private void onInputClick(View view) {
        applyFilter(":.*,I.*|.*IA.*|.*WX5-[1-4].*");
    }

    private void onOutputClick(View view) {
        applyFilter(":.*,O.*|.*,MOT.*|.*,SRV.*|.*,CX6.*");
    }

    private void onAnalogClick(View view) {
        applyFilter(":.*,IA.*|.*,TMP2.*|.*WX5-4.*|.*IP2-L.*");
    }

    private void onI2cClick(View view) {
        applyFilter(":.*,II.*");
    }


    private void onItemClick(AdapterView parent, View view, int position,
                             long id) {
        final String item = filteredNames.get(position);
        final String[] sensorInfo = item.split(",");
        // The first field must parse as an integer pin or this throws NumberFormatException; a
        // missing third field yields an empty module id. Example: "7,Light,IL3" gives pin 7, name
        // "Light" and type "IL3".
        final int intPin = Integer.parseInt(sensorInfo[0]);
        final String desc = sensorInfo[1].trim();
        final String moduleId = (sensorInfo.length >= 3) ? sensorInfo[2].trim() : "";
        // Without a listener the tap does nothing and the panel stays open.
        if (listener != null) {
            listener.onItemPicked(intPin, desc, moduleId, item);
            hide();
        }
    }


    public void show(SensorSearchListener listener) {
        this.listener = listener;

        // A non-empty query from the last use is kept; only an empty one is set again, without
        // submitting it.
        CharSequence text = searchView.getQuery();
        if (text == null || text.length() == 0) {
            searchView.setQuery("", false);
        }
        ViewAnimator2.fadeIn(searchPanel, 0, 300, null);
        // Expanding the SearchView and then clearing its focus shows the search box without
        // raising the keyboard. Focus goes to the list after onShown has run.
        searchView.setIconified(false);
        searchView.clearFocus();
        listView.setSelection(0);

        if (this.listener != null)
            this.listener.onShown();

        listView.requestFocus();
    }

    public SearchView getSearchView() {
        return searchView;
    }

    public void hide() {
        searchView.clearFocus();
        //隐藏搜索视图
        searchPanel.setVisibility(View.GONE);
        if (listener != null)
            listener.onHidden();
    }

    public void hideCloseButton() {
        rootView.findViewById(R.id.imageViewCloseSearch).setVisibility(View.GONE);
    }

    public interface SensorSearchListener {
        void onItemPicked(int pinValue, String name, String type, String info);

        void onShown();

        void onHidden();
    }

    public boolean isShowing() {
        return (searchPanel.getVisibility() == View.VISIBLE);
    }


    public void setDataSource(Board board) {
        //设置数据源
        sensorNames = board.getCatalogEntries();
        // Rerunning the current query makes the visible list reflect the new board at once.
        adapter.getFilter().filter(searchView.getQuery());
    }

    //搜索的过滤器实现
    private final Filter filter = new Filter() {
        @Override
        protected Filter.FilterResults performFiltering(CharSequence filer) {
            final FilterResults filterResults = new FilterResults();
            final List<String> tmpList = new ArrayList<>();

            if (!TextUtils.isEmpty(filer)) {
                // Query and entries are both upper-cased, so matching ignores case. For a ':'
                // query the rest is a full-match regex; for example ":.*,II.*" keeps "3,Temp,II5".
                final String filter = filer.toString().toUpperCase();
                if (filter.startsWith(":")) {
                    final String pattern = filter.substring(1);
                    for (final String name : sensorNames) {
                        if (name.toUpperCase().matches(pattern)) {
                            tmpList.add(name);
                        }
                    }
                } else {
                    for (final String name : sensorNames) {
                        if (name.toUpperCase().contains(filter)) {
                            tmpList.add(name);
                        }
                    }
                }

            }

            filterResults.values = tmpList;//此处的values可以是任意类型
            filterResults.count = tmpList.size();

            return filterResults;
        }

        @Override
        protected void publishResults(CharSequence constraint, Filter.FilterResults results) {
            // Runs on the UI thread. Matches replace the list; with no matches, an empty query
            // restores the full catalog, while a non-empty query leaves the list empty.
            filteredNames.clear();
            if (results.count > 0) {
                filteredNames.addAll((List<String>) results.values);
            } else if (constraint.length() == 0) {
                filteredNames.addAll(sensorNames);
            }
            adapter.notifyDataSetChanged();
        }
    };

    public void applyFilter(String types) {
        // The text change runs the filter through the query listener set in the constructor, and
        // the list then scrolls back to the top.
        searchView.setQuery(types, true);
        listView.smoothScrollToPosition(0);
    }

}
