/*
 * Base for panels that inflate a layout at construction but build it only on the first getView
 * call. If the layout has a clear view, that view first asks for edit mode, then asks for
 * confirmation. Confirming removes every sensor item's UI setting, refreshes both lists and marks
 * the program code as modified.
 */
package com.daltavex.bitsensorctrlcenter.bitbasic.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import host.ProgramHost;
import app.util.DialogHelper;

/**
 * 带有清除自定义界面配置按钮的面板,
 * 需要在可编辑状态下才能清除.
 */
abstract class ClearablePanel {
    private final ProgramHost host;
    private boolean initialized = false;
    private View panelView;

    ClearablePanel(LayoutInflater inflater, int layoutid, ProgramHost host) {
        this.host = host;
        // The layout is inflated at construction with no parent, while onCreatePanel is deferred
        // to getView.
        panelView = inflater.inflate(layoutid, null);
    }

    /**
     * 首次获取视图时初始化面板
     */
    protected abstract void onCreatePanel(View panelView);

    private void onConfirmClear(View view) {
        clearItems();
        // Marks the program code as modified, since the UI settings of the items have changed.
        getHost().setCodeModified(true);
    }

    /**
     * Outside edit mode, the click only asks to enter edit mode and clears nothing.
     */
    private void onClearClick(View view) {
        if (!getHost().isEditMode()) {
            getHost().queryEnterEditable(view);
            return;
        }

        DialogHelper.showQueryDialog(getHost().getActivity(), "确定要清除所有传感器的自定义界面配置吗？", this::onConfirmClear);
    }

    // 清除所有传感器项的自定义界面配置
    void clearItems() {
        // Sets every sensor item's UI setting to null, then refreshes both the sensor list and the
        // program list so each shows the change.
        SensorListAdapter itemAdapter = getHost().getSensorPage().getAdapter();
        CodeListAdapter codeListAdapter = getHost().getProgramPage().getAdapter();
        for (int idx = 0; idx < itemAdapter.getCount(); idx++) {
            itemAdapter.getItem(idx).setUiItem(null);
        }
        itemAdapter.notifyDataSetChanged();
        codeListAdapter.notifyDataSetChanged();
    }

    public final ProgramHost getHost() {
        return host;
    }

    /**
     * The first call runs onCreatePanel and wires the clear button; later calls return the same
     * view.
     */
    public final View getView() {
        if (!initialized) {
            onCreatePanel(panelView);
            TextView clearView = panelView.findViewById(R.id.textViewClearUI);
            if (clearView != null) {
                clearView.setOnClickListener(view -> onClearClick(view));
            }
            initialized = true;
        }
        return panelView;
    }
}
