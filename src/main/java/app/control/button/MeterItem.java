/*
 * Shows a MeterModel's numeric value on a dashboard gauge. inflateView gives the gauge a default
 * header and a 0..100 range, and sizes it once after its first layout. updateView applies any
 * queued size, applies the title's bitfont style once, updates the range only when the model's
 * differs, and then pushes the current value.
 */
package app.control.button;

import android.view.View;
import android.view.ViewTreeObserver;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.ui.DashboardViewPrimary;

import app.ui.BitfontTagHandler;

import app.util.AppUtils2;
import app.util.ViewSizeUtils;

import view.Field2;

public class MeterItem extends ComponentView<MeterModel> implements PendingLevelListener {
    private DashboardViewPrimary dashboard;
    private int pendingIndex = -1;
    private boolean firstUpdate = true;

    public MeterItem(CameraController host, MeterModel component) {
        super(host.getAppContext(), component);
    }

    /**
     * Only the width is set (height -1), at least 84 dp. The X scale comes from the preference or
     * getScaleX(), and the Y scale is fixed at 1.
     */
    private void resizeDashboard(int targetSize, boolean px, boolean fromPreference) {
        if (px) {
            targetSize = AppUtils2.pxToDp(getContext(), targetSize);
        }

        // 最小需要保存的尺寸(dp)
        final int MIN_JOY_SIZE = 84;
        if (targetSize < MIN_JOY_SIZE) {
            targetSize = MIN_JOY_SIZE;
        }
        int targetPx = AppUtils2.dpToPx(getContext(), targetSize);
        // 调整到用户设置的尺寸
        MeterModel component = getComponent();
        if (fromPreference) {
            ViewSizeUtils.setSizeScaled(dashboard, targetPx, -1, component.getViewScale(), 1F);
        } else {
            ViewSizeUtils.setSizeScaled(dashboard, targetPx, -1, component.getScaleX(), 1F);
        }
    }

    @Override
    public void setPendingLevel(int newLevel) {
        pendingIndex = newLevel;
    }

    @Override
    protected View inflateView() {
        View view = super.inflateView();
        dashboard = view.findViewById(R.id.viewCtrl);

        // 初始化标题
        dashboard.setHeaderText(getContext().getString(R.string.ui_meter));
        // Placeholder range of 0..100 with tick arguments 10 and 10, until updateView applies the
        // model's range.
        dashboard.setRange(0, 100, 10, 10);

        // 调整仪表尺寸为当前页面设置的尺寸
        ViewTreeObserver vto = dashboard.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                resizeDashboard(dashboard.getWidth(), true, true);
                // 只执行一次!!
                dashboard.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.meter);
    }

    @Override
    public int getLayoutId() {
        return R.layout.blockly_item_meter;
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            setInfoText(getUniqueName());
        }
    }

    @Override
    public void updateView() {
        final MeterModel myComponent = getComponent();

        // 尺寸为可选项
        if (pendingIndex >= 0) {
            resizeDashboard(pendingIndex, false, false);
            pendingIndex = -1;
        }

        // 标题变更延迟到初始显示时刷新一致性
        if (firstUpdate) {
            firstUpdate = false;
            // 外观
            BitfontTagHandler.BitfontStyle style = BitfontTagHandler.parseBitfont(dashboard.getContext(), myComponent.getHtmlText());
            if (style != null) {
                if (style.hasColor) {
                    dashboard.setColorPrimary(style.color);
                    dashboard.setColorPrimaryDark(style.color);
                }
                if (style.type >= 0) {
                    dashboard.setFontIndex(style.type);
                }
            }
            // The gauge header takes the title with its tags stripped, since it shows plain text.
            dashboard.setHeaderText(Field2.stripTags(myComponent.getHtmlText()));
        }

        // The range is reset only when it differs, so steady updates don't call setRange again.
        if (dashboard.getMin() != myComponent.getMin() || dashboard.getMax() != myComponent.getMax()) {
            dashboard.setRange(myComponent.getMin(), myComponent.getMax(), 10, 10);
        }
        // The model's numeric value is narrowed to float for the gauge.
        dashboard.setRealTimeValue((float) myComponent.getNumericValue());
    }
}
