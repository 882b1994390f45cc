// Stand-in for the ScratchJr host activity: a plain screen that takes the project it is given,
// either as the "filePath" extra of the intent that starts it or through an OpenProjectEvent
// posted on the EventBus while it runs, and shows which project file it holds. It runs no
// ScratchJr editor.
package org.scratchjr.android;

import android.app.Activity;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.TextView;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.io.File;

public class ScratchJrActivity extends Activity {
    /** Asks a running ScratchJrActivity to open the project file at filePath. */
    public static class OpenProjectEvent {
        public final String filePath;

        public OpenProjectEvent(String filePath) {
            this.filePath = filePath;
        }
    }

    private TextView projectView;
    private String projectPath;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        projectView = new TextView(this);
        projectView.setGravity(Gravity.CENTER);
        setContentView(projectView);
        openProject(getIntent() != null ? getIntent().getStringExtra("filePath") : null);
        EventBus.getDefault().register(this);
    }

    @Override
    protected void onDestroy() {
        EventBus.getDefault().unregister(this);
        super.onDestroy();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onOpenProject(OpenProjectEvent event) {
        openProject(event.filePath);
    }

    /** The project file this screen holds, or null when it was given none. */
    public String getProjectPath() {
        return projectPath;
    }

    private void openProject(String path) {
        projectPath = path;
        if (path == null) {
            projectView.setText("");
            return;
        }
        File file = new File(path);
        projectView.setText(file.isFile() ? file.getName() : file.getName() + " (missing)");
    }
}
