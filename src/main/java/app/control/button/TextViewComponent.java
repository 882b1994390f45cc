/*
 * Text label view. It renders the model's HTML with bitfont tags into either a TextView root or a
 * viewCtrl child, and re-renders on every updateView. The bitfont setup through applyBitfont
 * happens once, on the first bind.
 */
package app.control.button;

import android.text.Html;
import android.view.View;
import android.widget.TextView;

import app.ui.BitfontTagHandler;

import com.daltavex.bitmaker.R;

/**
 * TextView虚拟组件。
 *
 */
public class TextViewComponent extends ComponentView<TextModel> {
    private final CameraController host;

    private boolean firstBind = true;

    public TextViewComponent(CameraController host, TextModel model) {
        super(host.getAppContext(), model);
        this.host = host;
    }

    @Override
    public String getTitle() {
        return getContext().getString(R.string.textview);
    }


    @Override
    public void setVisible(boolean visible) {
        super.setVisible(visible);
        if (visible) {
            this.setInfoText(this.getUniqueName());
        }
    }

    @Override
    public void updateView() {
        View root = getView();
        TextModel textModel = getComponent();

        TextView textView;
        if (root instanceof TextView) {
            // 根视图本身就是TextView
            textView = (TextView) root;
        }
        else {
            textView = root.findViewById(R.id.viewCtrl);

        }
        // A layout with no TextView in either place leaves the view untouched.
        if (textView == null) {
            return;
        }

        String html = textModel.getHtmlText();

        if (firstBind) {
            // 第一次绑定时应用bitfont
            firstBind = false;
            BitfontTagHandler.applyBitfont(textView, html);
        }
        // Each pair of spaces becomes "&nbsp; " so it survives HTML whitespace collapsing; three
        // spaces become "&nbsp;" followed by two spaces.
        textView.setText(Html.fromHtml(
                "<html><body>" + html.replaceAll(" {2}", "&nbsp; ") + "</body></html>",
                null,
                new BitfontTagHandler(host.getAppContext(), "bitfont")
        ));
        // Clearing the movement method means the TextView does no scrolling or link handling of
        // its own.
        textView.setMovementMethod(null);

    }

    @Override
    public int getLayoutId() {
        return R.layout.blockly_item_text;
    }
}
