/*
 * Base class for component views. It builds a root view lazily from the model's cached view or
 * from the layout, connects the optional drag area and info text, and turns the end of a drag into
 * a broadcast. getView inflates once, runs the subclass's updateView, and only then looks up
 * viewDrag and textViewInfo. When the model has no size yet, the control's measured size is
 * written back to it after layout. Static helpers choose and load the default workspace XML for
 * the current board type.
 */
package app.control.button;

import android.content.Context;
import android.content.Intent;
import android.graphics.Rect;
import android.util.Size;
import android.view.View;
import android.widget.TextView;

import com.daltavex.bitblockly.BoardManager;
import com.daltavex.bitblockly.StringMatcher;
import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.utils.ui.DraggableView;

import java.io.IOException;

import app.util.AppUtils2;
import app.util.FileUtils;

/**
 * 虚拟组件视图的基类。
 * 子类提供布局，布局中可包含viewDrag（拖动区域）、viewCtrl和textViewInfo视图
 */
public abstract class ComponentView<T extends ComponentModel> {

    /**
     * 接收组件事件的对象
     */
    private StringMatcher workspace = null;

    /**
     * Set once by getView and null before that, so getDragView returns null and setInfoText does
     * nothing until the view exists.
     */
    private View rootView = null;
    // 组件的拖动区域
    private DraggableView dragView = null;
    /**
     * 显示组件名称等信息
     */
    private TextView infoView = null;
    private boolean highlighted = false;

    /**
     * 组件模型
     */
    private final T component;
    private final Context context;
    protected Size size = null;

    public ComponentView(Context context, T component) {
        this.context = context;
        this.component = component;
    }

    /**
     * 根据当前主板类型读取默认的工作区XML
     *
     * @param context 上下文
     * @return 工作区XML
     */
    public static String getDefaultWorkspace(Context context) {
        // Any board type not listed here gets the generic default workspace.
        if (BoardManager.getBoardType() == BoardManager.BoardType.ePianoMini) {
            return loadAssetText(context, "workspace/default_piano_mini.xml");
        }
        if (BoardManager.getBoardType() == BoardManager.BoardType.ePiano) {
            return loadAssetText(context, "workspace/default_piano.xml");
        }
        if (BoardManager.getBoardType() == BoardManager.BoardType.eBalanceCar) {
            return loadAssetText(context, "workspace/default_balance_car.xml");
        }
        return loadAssetText(context, "workspace/default.xml");
    }

    /**
     * 读取assets中的文本文件，读取失败时返回内置的默认工作区XML
     *
     * @param context 上下文
     * @param path    assets中的路径
     * @return 文件内容
     */
    public static String loadAssetText(Context context, String path) {
        try {
            // Only an IOException falls back. The built-in XML holds three non-deletable blocks:
            // createui, start and on_end.
            return FileUtils.readText(context.getAssets().open(path));
        } catch (IOException e) {
            e.printStackTrace();
            return "<xml xmlns=\"http://www.w3.org/1999/xhtml\">\n    <block type=\"createui\" id=\"createui_block\" x=\"0\" y=\"100\" deletable=\"false\" inline=\"false\">\n    </block>\n    <block type=\"start\" id=\"startblock\" x=\"0\" y=\"200\" deletable=\"false\" inline=\"false\">\n    </block>\n    <block type=\"on_end\" id=\"onendblock\" x=\"150\" y=\"0\" deletable=\"false\" inline=\"false\">\n    </block>\n</xml>";
        }
    }

    public String getUniqueName() {
        // A title of "Slider" with index 2 gives "Slider2".
        return getTitle() + component.getIndex();
    }

    public Context getContext() {
        return context;
    }

    public T getComponent() {
        return component;
    }

    public DraggableView getDragView() {
        return dragView;
    }

    public StringMatcher getWorkspace() {
        return workspace;
    }

    public abstract String getTitle();

    /**
     * 获取组件布局的ID，布局中名为viewCtrl的视图用于初始化组件尺寸
     *
     * @return 布局ID
     */
    public abstract int getLayoutId();

    public abstract void updateView();

    public void onShown() {

    }

    /**
     * 获取组件的根视图，第一次调用时会执行inflate操作并调用updateView()。
     * 如果要修改视图行为，请重写updateView()
     *
     * @return 组件的根视图
     */
    public View getView() {
        // rootView is assigned before updateView runs, so an updateView that calls getView gets
        // this same view back instead of inflating again. dragView and infoView are still null
        // during that first updateView.
        if (rootView == null) {
            rootView = inflateView();
            updateView();

            dragView = rootView.findViewById(R.id.viewDrag);
            if (dragView != null) {
                dragView.setParentView(rootView);
                // The block id is copied only when the view is first built, so later setBlockId
                // calls on the model do not reach the drag view.
                dragView.setBlockId(component.getBlockId());
                bindDragListener();
            }

            infoView = rootView.findViewById(R.id.textViewInfo);

        }
        return rootView;
    }

    public boolean isHighlighted() {
        return highlighted;
    }

    public void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
    }

    public void setInfoText(String text) {
        if (infoView != null) {
            infoView.setText(text);
        }
    }


    /**
     * 设置拖动视图的抬起监听，拖动结束后发出TOGGLE_COMPONENT_MODIFIER广播
     */
    public void bindDragListener() {

        // Needs dragView to be set already. getView calls this only after viewDrag is found.
        dragView.setOnTouchUpListener(this::broadcastToggle);
    }

    /**
     * 是否允许尺寸可调整。根据情况子类自己改写
     *
     * @return 尺寸是否可调
     */
    protected boolean isSizeChangeable() {
        return false;
    }

    /**
     * 广播组件设置对话框切换
     */
    private void broadcastToggle() {
        Intent intent = new Intent("TOGGLE_COMPONENT_MODIFIER");
        intent.putExtra("type", component.getType().ordinal());
        intent.putExtra("no", component.getIndex());
        intent.putExtra("changeSize", isSizeChangeable());

        // 保存组件当前位置（dp）
        component.setPosition(AppUtils2.pxToDp(getContext(), rootView.getX()), AppUtils2.pxToDp(getContext(), rootView.getY()));

        context.sendBroadcast(intent);
    }

    public void setWorkspace(StringMatcher workspace) {
        this.workspace = workspace;
    }

    public void setVisible(boolean visible) {
        // Only the visible case changes anything; passing false leaves the drag and info views as
        // they are.
        if (visible) {
            if (dragView != null) {
                dragView.setVisibility(View.VISIBLE);
            }
            if (infoView != null) {
                infoView.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * 创建组件根视图，有缓存视图时直接使用缓存视图。
     *
     * @return 根视图
     */
    protected View inflateView() {
        // A cached view is returned as it is, skipping both inflation and size measurement.
        if (component.getCachedView() != null) {
            // 使用缓存视图
            return component.getCachedView();
        }
        View view = View.inflate(getContext(), getLayoutId(), null);

        // 缩放初始化
        if (view != null) {
            View viewCtrl = view.findViewById(R.id.viewCtrl);
            if (viewCtrl != null && component.getWidth() == -1 && component.getHeight() == -1) {
                // Posted so it runs after layout, when the control reports its measured size
                // rather than 0.
                viewCtrl.post(() -> fitComponentSize(viewCtrl));
            }
        }
        return view;
    }

    private void fitComponentSize(View viewCtrl) {

        // 当组件大小无法从模型中获取时，使用内置组件控件尺寸
        float w = viewCtrl.getWidth();
        float h = viewCtrl.getHeight();

        // The pixel size is divided by the model's scale and then converted to dp to get the
        // unscaled size. For example, 200 px at scaleX 2 becomes 100 px before conversion.
        float w1 = AppUtils2.pxToDp(viewCtrl.getContext(), w / component.getScaleX());
        float h1 = AppUtils2.pxToDp(viewCtrl.getContext(), h / component.getScaleY());

        // 改变组件的大小
        if (component instanceof ButtonModel) {
            // 如果是按钮，调整按钮的bounds
            float x = component.getX();
            float y = component.getY();

            ButtonModel buttonModel = (ButtonModel) this.component;
            int x1 = (int) x;
            int y1 = (int) y;

            // For a button, width and height stay untouched. The bounds collapse to a zero-size
            // rectangle at the current position, and the position moves by half the measured size.
            // A model at (10,20) with a 100x40 dp control ends at (60,40).
            buttonModel.setBounds(new Rect(x1, y1, x1, y1), false);
            component.setPosition(x + w1 / 2, y + h1 / 2);
        } else {
            component.setWidth(w1);
            component.setHeight(h1);
        }

    }

    public void setSize(Size size) {
        this.size = size;
        if (dragView != null) {
            // size must not be null. The drag bounds change only if the view has already been
            // built.
            dragView.setDragBounds(size.getWidth(), size.getHeight());
        }
    }


}
