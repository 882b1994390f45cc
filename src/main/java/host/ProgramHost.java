package host;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.view.View;

import com.daltavex.bitsensorctrlcenter.bitbasic.ui.BitBasicActivity;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.ProgramPage;
import com.daltavex.bitsensorctrlcenter.bitbasic.ui.SensorPage;

import app.article.ProgramSerializer;
import app.block.pin.ModuleManager;

/**
 * The screen that edits a BitBasic program (BitBasicActivity); the code editors reach it
 * through this.
 */
public interface ProgramHost {

    Context getContext();

    Activity getActivity();

    int getDeviceLevel();

    /**
     * Called when an if statement editor is opened, so the host can offer the matching
     * else/endif lines.
     */
    void onIfItemCreated();

    BitBasicActivity getBitBasicActivity();

    ModuleManager getSettings();

    Handler getHandler();

    void onSensorSelected(int position);

    void onItemClicked(int position);

    boolean isEditMode();

    /**
     * Offers to enter edit mode, with the offer anchored at the given view.
     */
    void queryEnterEditable(View anchor);

    void showEditModePopup(View anchor, boolean clicked);

    void setCodeModified(boolean modified);

    SensorPage getSensorPage();

    /**
     * The screen's content view, where messages such as snackbars are shown.
     */
    default View getContentView() {
        return getActivity().findViewById(android.R.id.content);
    }

    ProgramPage getProgramPage();

    int getCurrentPage();

    ProgramSerializer getCodeEditor();

    String getFilePath();

    /**
     * The registration id of the device the program is for (0xFFFFFFFF when unregistered).
     */
    long getDeviceUid();
}
