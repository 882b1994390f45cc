/*
 * Toggle switch view. It shows the model's label and sets the switch from the model's value
 * without firing its change listener. On a user toggle it writes "1" or "0" to the model and
 * reports "switch:<index>:on" or "switch:<index>:off" to the workspace matcher. The layout may be
 * the switch itself or contain one as viewCtrl, and both shapes are handled. Once visible,
 * clicking the drag area opens the event block menu for this switch's index.
 */
package app.control.button;

import android.text.Html;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import app.ui.BitfontTagHandler;

import com.daltavex.bitblockly.StringMatcher;
import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitmaker.R;
import com.kyleduo.switchbutton.SwitchButton;

/**
 * 滑动开关虚拟组件。
 */
public class SwitchComponent extends ComponentView<SwitchModel> {

    private final CameraController host;
    // HTML是否等待设置
    private boolean firstBind = true;

    public SwitchComponent(CameraController host, SwitchModel model) {
        super(host.getAppContext(), model);
        this.host = host;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.switch_comp);
    }

    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            setInfoText(this.getUniqueName());
            // 点击拖动区域时显示事件块菜单
            View dragView = getDragView();
            if (dragView != null) {
                dragView.setOnClickListener(this::showEditor);
            }

        }
    }

    private void showEditor(View v) {
        // 被点击的视图作为菜单的锚点
        BitBlocklyActivity activity = host.getActivity();
        if (activity == null) {
            return;
        }
        activity.showComponentEventBlocks(v, ComponentFactory.ComponentType.ctrlUIComponentTypeSwitch, getComponent().getIndex());
    }

    @Override
    protected View inflateView() {
        View view = super.inflateView();
        SwitchButton switchButton = view.findViewById(R.id.viewCtrl);
        // Covers a layout whose root is the switch itself rather than a container holding it.
        if (switchButton == null && view instanceof SwitchButton) {
            switchButton = (SwitchButton) view;
        }
        if (switchButton != null) {
            // The listener is attached each time a root is created, including when a cached view
            // is reused.
            switchButton.setOnCheckedChangeListener(this::onSwitchChanged);
        }


        return view;
    }

    /**
     * 滑动开关状态改变时调用
     *
     * @param buttonView 被点击的开关按钮
     * @param isChecked  新的开关值
     */
    private void onSwitchChanged(CompoundButton buttonView, boolean isChecked) {
        if (isChecked) {
            // The model is updated before the matcher check, so its value follows the switch even
            // when no workspace is set.
            this.getComponent().setValueText("1");
        }
        else {
            this.getComponent().setValueText("0");
        }

        StringMatcher matcher = getWorkspace();
        if (matcher == null) {
            return;
        }

        if (isChecked) {
            matcher.matches("switch:" + getComponent().getIndex() + ":on", "" + getComponent().getIndex());
        }
        else {
            matcher.matches("switch:" + getComponent().getIndex() + ":off", "" + getComponent().getIndex());
        }
    }

    @Override
    public void updateView() {
        SwitchModel switchModel = this.getComponent();
        // At first build, rootView is already assigned before updateView runs, so this call does
        // not inflate a second time.
        View root = getView();

        if (root instanceof SwitchButton) {
            // 根视图本身就是开关
            SwitchButton btn = (SwitchButton) root;
            if (firstBind) {
                firstBind = false;
                // Only this branch turns double spaces into "&nbsp; "; the textName branch passes
                // the HTML unchanged.
                btn.setText(Html.fromHtml(
                        "<html><body>" + switchModel.getHtmlText().replaceAll(" {2}", "&nbsp; ") + "</body></html>",
                        null,
                        new BitfontTagHandler(host.getAppContext(), "bitfont")
                ));
            }
            // Any non-zero model value shows as on. Setting the state without an event keeps
            // onSwitchChanged from sending an on or off event for a change the program made.
            btn.setCheckedNoEvent(switchModel.getNumericValue() != 0);
        }
        else {
            if (firstBind) {
                firstBind = false;
                TextView textView = root.findViewById(R.id.textName);
                textView.setText(Html.fromHtml(switchModel.getHtmlText(),
                        null,
                        new BitfontTagHandler(host.getAppContext(), "bitfont")
                ));
            }

            SwitchButton switchButton = root.findViewById(R.id.viewCtrl);
            switchButton.setCheckedNoEvent(switchModel.getNumericValue() != 0);
        }
    }

    @Override
    public int getLayoutId() {
        return R.layout.blockly_item_switch;
    }
}
