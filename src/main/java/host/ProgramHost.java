package host;

import android.app.Activity;
import android.content.Context;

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
}
