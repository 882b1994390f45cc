/*
 * Base activity that keeps HttpServerService bound for its whole lifetime and gives subclasses
 * shared window and input behaviour. onCreate sets fullscreen or edge-to-edge window flags by
 * orientation, binds the service and records the starting orientation. The connection stores the
 * binder's service for getService2 and calls the onServiceBound hook; onDestroy unbinds. A touch
 * outside a focused text field hides the keyboard, and the toolbar's up button sends a synthetic
 * back key. checkClipboard turns recognised share text into a prompt that opens the link it
 * contains.
 */
package app.scan;

import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Bundle;
import android.os.IBinder;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.daltavex.bitmaker.R;
import com.daltavex.bitsensorctrlcenter.dialog.WebViewDialog;
import com.daltavex.bitsensorctrlcenter.httpserver.HttpServerService;
import com.daltavex.bitsensorctrlcenter.website.WebViewActivity;

import app.dornevia.web.Downloader;

import java.util.List;

import app.util.AppUtils;
import app.util.DialogHelper;
import app.util.AppUtils2;
import app.util.TextUtils2;

public class ServiceBoundActivity extends AppCompatActivity {

    /**
     * Null until onServiceConnected runs and again after onServiceDisconnected, so callers of
     * getService2 must handle null.
     */
    private HttpServerService service = null;


    private void hideKeyboard(IBinder token) {
        if (token != null) {
            InputMethodManager im = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
            if (im != null)
                im.hideSoftInputFromWindow(token, InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * True only when the focus is an EditText and the touch lies outside its rectangle in the
     * window. The comparisons are strict, so a touch exactly on an edge counts as outside. Null or
     * non-EditText focus gives false.
     */
    private boolean isTouchOutsideEditText(View currentFocus, MotionEvent ev) {
        boolean outside = false;
        if (currentFocus instanceof EditText) {
            int[] location = new int[]{0, 0};
            currentFocus.getLocationInWindow(location);
            int left = location[0];
            int top = location[1];
            int right = left + currentFocus.getWidth();
            int bottom = top + currentFocus.getHeight();
            outside = !(ev.getX() > left && ev.getX() < right
                    && ev.getY() > top && ev.getY() < bottom);
        }
        return outside;
    }

    /**
     * Routes a link in one of three ways. Inside WebViewActivity it loads in place, links to the
     * article page open in a web view dialog, and anything else goes to Downloader.openWebPage.
     */
    private void openUrl(String urlString, View action) {
        if (this instanceof WebViewActivity) {
            ((WebViewActivity) this).loadUrl(urlString);
        } else if (urlString.contains("NDetailsArticle.aspx")) {
            WebViewDialog.showWebviewDialog(this, urlString, false, true, null, null, true);
        } else {
            Downloader.openWebPage(this, urlString);
        }
    }

    /**
     * Same routing as openUrl; used for the custom-scheme share links.
     */
    private void openUrlOnAction(String urlString, View action) {
        if (this instanceof WebViewActivity) {
            ((WebViewActivity) this).loadUrl(urlString);
        } else if (urlString.contains("NDetailsArticle.aspx")) {
            WebViewDialog.showWebviewDialog(this, urlString, false, true, null, null, true);
        } else {
            Downloader.openWebPage(this, urlString);
        }
    }

    /**
     * Returns true only when it recognised share text and showed a prompt.
     */
    public boolean checkClipboard() {
        // Recent Android versions only let the focused app read the clipboard, so the read is
        // skipped without focus.
        if (!this.hasWindowFocus()) {
            return false;
        }

        ClipboardManager clipboardManager = AppUtils.getClipboardManager(this);
        String content = AppUtils.getClipboardText(clipboardManager);
        if (content == null) {
            return false;
        }

        // First format: text containing one of the marker strings, with the link between 】 and the
        // " ☞" suffix.
        if (content.contains("比♂特♀创造APP") || content.contains("Bit♂Make♀APP")) {
            String[] urlPostfix = {" ☞"};
            List<String> urlList = TextUtils2.findBetween(content, "】", urlPostfix[0]);
            if (urlList.size() > 0) {
                String url = urlList.get(0);
                // The split confirms the suffix separates the text before any prompt is shown.
                String[] segments = content.split(urlPostfix[0], 2);
                if (segments.length >= 2) {
                    String msg;
                    // Long text is shortened for the prompt: for a 120-character clip, only its
                    // first 90 characters plus " ..." are shown.
                    if (content.length() > 90) {
                        msg = content.substring(0, 90) + " ...";
                    } else {
                        msg = content;
                    }
                    DialogHelper.showQueryDialogWithTitle(
                            this,
                            "要打开链接吗？\n\n" + msg,
                            "检测到比特口令",
                            v -> openUrl(url, v)
                    );
                    // Clearing the clipboard stops the same text from prompting again on the next
                    // check.
                    AppUtils.setClipboardText(clipboardManager, "");
                    return true;
                }
            }
        } else if (content.startsWith("bitapp://") && content.contains("share-host.example")) {
            String url = content.replaceFirst("bitapp://", "https://");
            DialogHelper.showQueryDialogWithTitle(
                    this,
                    "要打开比特链接吗？\n\n" + url,
                    "检测到比特口令",
                    v -> openUrlOnAction(url, v)
            );
            AppUtils.setClipboardText(clipboardManager, "");
            return true;
        }
        return false;
    }

    public HttpServerService getService2() {
        return service;
    }

    private boolean wasLandscape = false;

    protected void onServiceBound() {

    }

    /**
     * Both callbacks arrive asynchronously on the main thread after bindService. Subclasses should
     * use onServiceBound rather than onCreate for work that needs the service.
     */
    private final ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            service = ((HttpServerService.HttpServerBinder) binder).getService();
            onServiceBound();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            service = null;
        }
    };

    /**
     * Sends a down event and then an up event, so the activity handles a full key press just as it
     * would the hardware back key.
     */
    public void sendBackKey() {
        KeyEvent event = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        dispatchKeyEvent(event);
        event = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK);
        dispatchKeyEvent(event);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Only the first down event of a gesture is checked. isTouchOutsideEditText returns false
        // for null focus, so currentFocus is never null when it is used below.
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View currentFocus = getCurrentFocus();
            if (isTouchOutsideEditText(currentFocus, ev)) {
                hideKeyboard(currentFocus.getWindowToken());
                currentFocus.clearFocus();
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Immersive flags hide both system bars until the user swipes them back.
     */
    public void hideSystemUi() {
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_IMMERSIVE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION // hide nav bar
                | View.SYSTEM_UI_FLAG_FULLSCREEN // hide status bar
        );
    }

    public boolean isLandscape() {
        return getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public boolean getWasLandscape() {
        return wasLandscape;
    }

    /**
     * Uses the layout's toolbar as the action bar when one exists; otherwise it configures
     * whatever action bar the theme provides. A titleResId of 0 leaves the title unchanged.
     */
    protected Toolbar setupToolbar(boolean displayBackEnabled, int titleResId) {
        Toolbar toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
        }

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(displayBackEnabled);
            if (titleResId != 0) {
                actionBar.setTitle(titleResId);
            }
        }
        return toolbar;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Window window = getWindow();
        if (isLandscape()) {
            // hide status bar
            window.setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN);

            // lay out behind the system bars, which draw their own backgrounds
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        } else {
            // lay out behind the system bars, with a transparent status bar
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS
                    | WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            window.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                    View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
            );
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        AppUtils2.disablePermanentMenuKey(this);

        // Bind to HttpServerService
        Intent intent = new Intent(this, HttpServerService.class);

        // BIND_AUTO_CREATE creates the service if it is not running. The connection callback
        // arrives later, so service is still null when onCreate returns.
        bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
        // Records the orientation at creation, for getWasLandscape to compare against later
        // orientation.
        wasLandscape = isLandscape();
    }

    @Override
    protected void onDestroy() {
        try {
            // unbindService throws if the binding is not held, so the exception is swallowed to
            // let onDestroy finish.
            unbindService(serviceConnection);
        } catch (Exception ignored) {
        }

        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow acts as a back press instead of parent navigation.
        if (item.getItemId() == android.R.id.home) {
            sendBackKey();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

}
