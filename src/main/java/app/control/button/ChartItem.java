/*
 * Shows a ChartModel's four data series in a line chart with a title, a pause toggle and an expand
 * toggle. inflateView finds the views, sets up the axes and installs a one-shot layout listener
 * that sizes the chart from its first measured width. setPendingLevel only records a new width,
 * which the next updateView applies. updateView always refreshes the title; unless paused, it then
 * swaps in a fresh copy of the model's lines and refits the Y viewport to the model's merged
 * range. inflateView must run before setVisible or updateView, because both use the views it
 * finds.
 */
package app.control.button;

import android.text.Html;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.util.Locale;

import app.util.AppUtils2;
import app.util.DialogHelper;
import app.util.ViewSizeUtils;
import app.ui.BitfontTagHandler;

import lecho.lib.hellocharts.model.Viewport;
import lecho.lib.hellocharts.view.LineChartView;

import lecho.lib.hellocharts.listener.LineChartOnValueSelectListener;

import lecho.lib.hellocharts.model.Axis;
import lecho.lib.hellocharts.model.LineChartData;
import lecho.lib.hellocharts.model.PointValue;

public class ChartItem extends ComponentView<ChartModel> implements PendingLevelListener {
    /**
     * Supplies the application context that each title refresh passes to BitfontTagHandler.
     */
    private final CameraController host;
    /**
     * Width in dp queued by setPendingLevel; -1 means nothing is queued, and updateView resets it
     * to -1 after applying it.
     */
    private int pendingIndex = -1;
    /**
     * While true, updateView still updates size and title but leaves the plotted data and viewport
     * as they are.
     */
    private boolean paused = false;

    private LineChartView chartView;
    /**
     * One LineChartData is reused for the life of the item: inflateView sets its axes once and
     * updateView replaces only its lines.
     */
    private final LineChartData chartData;
    private TextView nameText;
    /**
     * Makes BitfontTagHandler.applyBitfont run on the first updateView only.
     */
    private boolean firstUpdate = true;
    private ImageView pauseButton;
    private ImageView expandButton;

    public ChartItem(CameraController host, ChartModel component) {
        super(host.getAppContext(), component);
        this.host = host;

        chartData = new LineChartData();
    }

    /**
     * Resuming calls updateView at once, so data that arrived while paused shows without waiting
     * for the next refresh.
     */
    private void togglePause(View view) {
        paused = !paused;
        if (paused) {
            pauseButton.setImageResource(R.drawable.ic_play_arrow_white_24dp);
        } else {
            pauseButton.setImageResource(R.drawable.ic_pause_white_24dp);
            updateView();
        }
    }

    private void collapseIfExpanded() {
        // Tag 1 means expanded; the simulated click runs the expand listener's restore branch. The
        // tag is set in inflateView, so this needs inflateView to have run.
        if ((Integer) expandButton.getTag() == 1) {
            expandButton.callOnClick();
        }
    }

    /**
     * targetSize is the chart width, in pixels when px is true and in dp otherwise. Height is 5/9
     * of the width, clamped to 100..180 dp: a 360 dp width gives 200, clamped to 180; a 162 dp
     * width gives 90, raised to 100. fromPreference picks getViewScale() over getScaleX() as the
     * scale.
     */
    private void resizeChart(int targetSize, boolean px, boolean fromPreference) {
        if (px) {
            targetSize = AppUtils2.pxToDp(getContext(), targetSize);
        }

        // 高度为宽度的5/9
        int heightPt = targetSize * 5 / 9;
        // 最小尺寸
        final int MIN_VALUE = 100;
        // 最大尺寸
        final int MAX_VALUE = 180;
        if (heightPt < MIN_VALUE) {
            heightPt = MIN_VALUE;
        } else if (heightPt > MAX_VALUE) {
            heightPt = MAX_VALUE;
        }

        // Only the width is converted back to pixels here; the clamped height is converted
        // separately in the setSizeScaled call.
        int targetPx = AppUtils2.dpToPx(getContext(), targetSize);

        // 调整到用户设置的尺寸
        ChartModel component = getComponent();
        if (fromPreference) {
            ViewSizeUtils.setSizeScaled(chartView, targetPx, AppUtils2.dpToPx(getContext(), heightPt), component.getViewScale(), component.getAnchor());
        } else {
            ViewSizeUtils.setSizeScaled(chartView, targetPx, AppUtils2.dpToPx(getContext(), heightPt), component.getScaleX(), component.getAnchor());
        }
    }

    @Override
    public void setPendingLevel(int newLevel) {
        // Nothing is resized here; the value waits in pendingIndex for the next updateView.
        pendingIndex = newLevel;
    }

    @Override
    protected View inflateView() {
        View view = super.inflateView();

        nameText = view.findViewById(R.id.textViewName);
        chartView = view.findViewById(R.id.viewCtrl);

        // 调整尺寸为图表尺寸
        ViewTreeObserver vto = chartView.getViewTreeObserver();
        // The first global layout is the earliest point where the chart has a real width. Removing
        // the listener keeps later layouts, such as those caused by resizing, from applying the
        // preference size again.
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // getWidth() is in pixels, so px is true; the scale comes from the view-scale
                // preference.
                resizeChart(chartView.getWidth(), true, true);
                // 只执行一次!!
                chartView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
        });

        // 暂停
        pauseButton = view.findViewById(R.id.imageViewPause);
        pauseButton.setOnClickListener(this::togglePause);

        // 切换最大化
        expandButton = view.findViewById(R.id.imageViewExpand);
        // Tag 0 means normal size and 1 means expanded; collapseIfExpanded reads it.
        expandButton.setTag(0);
        expandButton.setOnClickListener(new View.OnClickListener() {
            // These saved values belong to this listener instance and only hold meaningful data
            // after an expand click.
            private int savedLeft;
            private int savedTop;
            private int savedWidth;
            private int savedHeight;

            @Override
            public void onClick(View v) {
                // Casts the card's layout params to FrameLayout.LayoutParams, so the card must sit
                // in a FrameLayout.
                FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
                int tag = (int) v.getTag();
                if (tag == 0) {
                    expandButton.setImageResource(R.drawable.ic_unfold_less_white_24dp);
                    v.setTag(1);

                    // 直接定位到左上角!
                    savedLeft = params.leftMargin;
                    savedTop = params.topMargin;
                    params.leftMargin = 0;
                    params.topMargin = 0;
                    view.setLayoutParams(params);
                    // Brings the expanded card to the front so it draws over the other cards that
                    // share its parent.
                    view.bringToFront();

                    // 保存图表尺寸
                    savedWidth = chartView.getWidth();
                    savedHeight = chartView.getHeight();

                    // 调整图表尺寸为最大化的尺寸
                    LinearLayout.LayoutParams chartParams = (LinearLayout.LayoutParams) chartView.getLayoutParams();
                    chartParams.width = LinearLayout.LayoutParams.MATCH_PARENT;
                    // Expanded, the chart fills the parent's width at a fixed 200 dp height.
                    chartParams.height = AppUtils2.dpToPx(ChartItem.this.getContext(), 200.0F);
                    chartView.setLayoutParams(chartParams);
                } else {
                    expandButton.setImageResource(R.drawable.ic_unfold_more_white_24dp);
                    v.setTag(0);

                    // 恢复位置
                    params.leftMargin = savedLeft;
                    params.topMargin = savedTop;
                    view.setLayoutParams(params);

                    // 恢复图表尺寸
                    LinearLayout.LayoutParams chartParams = (LinearLayout.LayoutParams) chartView.getLayoutParams();
                    chartParams.width = savedWidth;
                    chartParams.height = savedHeight;
                    chartView.setLayoutParams(chartParams);
                }
            }
        });

        // 创建一个X轴：name，使用默认轴样式
        Axis axisX = new Axis();
        // 刻度字体大小
        axisX.setTextSize(9);
        axisX.setHasSeparationLine(true);
        // 显示网格线
        axisX.setHasLines(true);

        // 创建一个Y轴：value，使用默认轴样式
        Axis axisY = new Axis();
        // 刻度字体大小
        axisY.setTextSize(9);
        // 显示网格线
        axisY.setHasLines(true);
        axisY.setHasSeparationLine(true);

        // 设置XY轴
        chartData.setAxisXBottom(axisX);
        chartData.setAxisYLeft(axisY);

        // Zoom is off because updateView sets the viewport itself on every data refresh.
        chartView.setZoomEnabled(false);
        chartView.setLineChartData(chartData);
        // 允许触摸交互
        chartView.setInteractive(true);
        chartView.setOnValueTouchListener(new LineChartOnValueSelectListener() {
            @Override
            public void onValueSelected(int lineIndex, int pointIndex, PointValue point) {
                // Tapping a point shows its Y value to two decimals in a toast; Locale.CHINA only
                // governs the number formatting.
                String txt = String.format(Locale.CHINA, "值： %.2f", point.getY());
                DialogHelper.showToastText(txt);
            }

            @Override
            public void onValueDeselected() {
            }
        });

        return view;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.chart);
    }

    @Override
    public int getLayoutId() {
        return R.layout.blockly_item_chart;
    }

    @Override
    public void setVisible(boolean visible) {
        if (visible) {
            // 先确保缩小了!!
            expandButton.post(this::collapseIfExpanded);
            setInfoText(getUniqueName());
        }
        super.setVisible(visible);
    }

    @Override
    public void updateView() {
        ChartModel myComponent = getComponent();

        // 尺寸为可选项
        if (pendingIndex >= 0) {
            // A queued size is in dp (px false) and uses getScaleX() instead of the view-scale
            // preference.
            resizeChart(pendingIndex, false, false);
            pendingIndex = -1;
        }

        // 标题变更延迟到初始显示时刷新一致性
        String htmlString = myComponent.getHtmlText();
        if (firstUpdate) {
            firstUpdate = false;
            BitfontTagHandler.applyBitfont(nameText, htmlString);
        }
        // With no title text, the label shows a fixed prefix followed by the chart's index.
        if (htmlString.length() == 0) {
            // 如果标题没有被定义，则显示图表序号
            String definitionText = "图表 " + myComponent.getIndex();
            nameText.setText(definitionText);
        } else {
            // 空格用 &nbsp; 代替
            String newText = "<html><body>" + htmlString.replaceAll(" {2}", "&nbsp; ") + "</body></html>";
            nameText.setText(Html.fromHtml(newText, null, new BitfontTagHandler(host.getAppContext(), "bitfont")));
        }

        // 已经暂停的话，不刷新数据
        if (paused) {
            return;
        }

        // 空数据
        if (myComponent.getSeriesSnapshot() == null) {
            return;
        }

        // 用最新数据的副本刷新图表
        chartData.setLines(myComponent.getSeriesSnapshot());
        chartView.setLineChartData(chartData);

        // 保持动态显示各条曲线，即幅度自适应
        ChartModel.Range range = myComponent.getRange();
        // The range is null until some series has received a value.
        if (range != null) {
            Viewport targetViewport = new Viewport(chartView.getMaximumViewport());

            // Pads the range by a tenth of its span on each side. For min 0 and max 50: offset 5,
            // bottom -5, top 55, tolerance 2.5. If both current edges already lie within 2.5 of
            // these, the viewport is left alone, so small changes don't reset it on every update.
            float offset = (range.max - range.min) / 10F;
            if (offset == 0F) {
                offset = 1F;
            }
            float bottom = range.min - offset;
            float top = range.max + offset;
            float error = offset / 2F;
            if (targetViewport.bottom <= bottom + error && targetViewport.bottom >= bottom - error
                && targetViewport.top >= top - error && targetViewport.top <= top + error
            ) {
                return;
            }
            targetViewport.bottom = bottom;
            targetViewport.top = top;
            // Setting both the maximum and the current viewport makes the view show the whole
            // padded range.
            chartView.setMaximumViewport(targetViewport);
            chartView.setCurrentViewport(targetViewport);
        }
    }
}
