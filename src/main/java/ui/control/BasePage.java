/*
 * Base for control pages. The constructor inflates the layout through the host's activity and
 * binds its views through setupViews, and the initialized flag in getRoot keeps that binding to a
 * single run. release clears host and listener, so code reading them afterwards sees null.
 */
package ui.control;

import android.view.LayoutInflater;
import android.view.ViewGroup;

import app.control.button.CameraController;

public abstract class BasePage {

    protected CameraController host;
    protected ControlPanel listener;

    private final ViewGroup root;
    private boolean initialized = false;

    public BasePage(CameraController host, int layoutId, ControlPanel listener) {
        this.host = host;
        this.listener = listener;
        LayoutInflater inflater = host.getActivity().getLayoutInflater();
        this.root = (ViewGroup) inflater.inflate(layoutId, null);
        // Subclass setupViews runs inside this constructor, before the subclass's own field
        // initializers.
        getRoot(); // 立即触发绑定
    }

    public final ViewGroup getRoot() {
        if (!initialized) {
            setupViews(root);
            initialized = true;
        }
        return root;
    }

    public void release() {
        host = null;
        listener = null;
    }

    protected abstract void setupViews(ViewGroup container);

    public void onShow() {}

    public void onHide() {}

}
