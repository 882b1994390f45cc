/*
 * A custom control page with three test buttons. Each opens BitBlocklyActivity with a different
 * control model in the intent extras. The page also swaps the right action icon between close and
 * play as a program run starts and stops. Both run hooks call the base class first, so starting a
 * run turns off gravity control before the icon changes.
 */
package com.daltavex.bitsensorctrlcenter.device.custom;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

import com.daltavex.bitblockly.ui.BitBlocklyActivity;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.UIOperation;

import app.control.button.ButtonModel;
import app.control.button.SwitchModel;
import app.control.button.TextModel;

public class CustomControlPanel extends SensorControlPanel {

    public CustomControlPanel(UIOperation activity, ControlPanel controller) {
        super(activity, R.layout.ctrlpage_custom, controller);
    }

    @Override
    public String getPanelName() {
        return "未命名（自定义界面）";
    }

    @Override
    protected void bindControlButtons(View panelView) {
        // The buttonTest view sends a SwitchModel with index 1, while switchTest sends a
        // ButtonModel with index 2. The model type follows the handler, not the view id.
        Button testBtn = panelView.findViewById(R.id.buttonTest);
        testBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getActivity(), BitBlocklyActivity.class);
                SwitchModel model = new SwitchModel();
                model.setText("开关测试");
                model.setIndex(1);

                Bundle bundle = new Bundle();
                // The model travels as a Serializable under one fixed key. All three handlers use
                // the same key, so renaming it means changing all three.
                bundle.putSerializable("ctrlUIComponentInfo", model);
                intent.putExtras(bundle);

                activity.getActivity().startActivity(intent);
            }
        });
        Button switchTest = panelView.findViewById(R.id.switchTest);
        switchTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getActivity(), BitBlocklyActivity.class);
                ButtonModel model = new ButtonModel();
                model.setText("按钮测试");
                model.setIndex(2);

                Bundle bundle = new Bundle();
                bundle.putSerializable("ctrlUIComponentInfo", model);
                intent.putExtras(bundle);

                activity.getActivity().startActivity(intent);
            }
        });
        Button textTest = panelView.findViewById(R.id.textTest);
        textTest.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity.getActivity(), BitBlocklyActivity.class);
                // No index is set on the text model, unlike the other two.
                TextModel model = new TextModel();
                model.setText("文本测试");

                Bundle bundle = new Bundle();
                bundle.putSerializable("ctrlUIComponentInfo", model);
                intent.putExtras(bundle);

                activity.getActivity().startActivity(intent);
            }
        });
    }

    @Override
    public void onRunStarted() {
        super.onRunStarted();
        // Runs after super.onRunStarted, which has already released gravity control through
        // onRelease.
        deviceController.getRightActionView().setImageResource(R.drawable.ic_close_white_24dp);
    }

    /**
     * 程序停止后，切换图标
     */
    @Override
    public void onRunStopped() {
        super.onRunStopped();
        // Restores the play icon; the base onRunStopped does nothing.
        deviceController.getRightActionView().setImageResource(R.drawable.ic_play_arrow_white_24dp);
    }

    public void onShow() {
    }

    public void onHide() {
    }
}
