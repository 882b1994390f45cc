/*
 * Shows a floating dialog whose title, content view, up to three buttons and context menu all come
 * from a FloatingMenuCallback. onCreate inflates the layout, sets its minimum width and keeps the
 * content container. setCallback stores the callback and calls refresh, which rebuilds the content
 * and buttons from it. Context-menu events go to the callback once one is set. setCallback must
 * come after onCreate, because refresh looks up views in the inflated layout.
 */
package com.daltavex.wificonnector;

import android.app.Activity;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.ContextMenu;
import android.view.Display;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import java.util.Locale;

public class FloatingDialogActivity extends Activity {
    // Supplies the content, title, buttons and context menu of the floating dialog
    public interface FloatingMenuCallback {
        View getContentView();

        CharSequence getTitle();

        int getButtonCount();

        CharSequence getButtonText(int buttonIndex);

        View.OnClickListener getButtonListener(int buttonIndex);

        boolean onMenuItemSelected(MenuItem item);

        void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo);
    }

    /**
     * Button slots in display order. The array length caps getButtonCount, so a fourth button
     * would need another id here and in the layout.
     */
    private static final int buttonIds[] = {
            R.id.button1,
            R.id.button2,
            R.id.button3,
    };

    private ViewGroup contentContainer;

    private View floatingView;
    private FloatingMenuCallback callback;

    /**
     * Clears the container first, so repeated refresh calls replace the content instead of
     * stacking it. The width fills the container and the height follows the content.
     */
    private void showView(View v) {
        contentContainer.removeAllViews();
        contentContainer.addView(v, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

    }

    /**
     * Needs a non-null callback and a finished onCreate, because every lookup below uses the
     * inflated layout.
     */
    public void refresh() {
        showView(callback.getContentView());

        ((TextView) findViewById(R.id.title)).setText(callback.getTitle());

        int buttonCount = callback.getButtonCount();
        // A count of 4 throws "4 exceeds maximum button count: 3!" before any view changes.
        if (buttonCount > buttonIds.length) {
            throw new RuntimeException(String.format(Locale.getDefault(), "%d exceeds maximum button count: %d!", buttonCount, buttonIds.length));
        }

        View buttonsView = findViewById(R.id.buttons_view);
        buttonsView.setVisibility(buttonCount > 0 ? View.VISIBLE : View.GONE);

        // Resets every slot first, so buttons left from an earlier, larger count are hidden and
        // lose their listeners. For example, going from 3 buttons to 1 hides buttons two and
        // three.
        for (int buttonId : buttonIds) {
            Button button = findViewById(buttonId);
            button.setOnClickListener(null);
            button.setVisibility(View.GONE);
        }

        for (int buttonIndex = 0; buttonIndex < buttonCount; buttonIndex++) {
            Button button = findViewById(buttonIds[buttonIndex]);
            button.setText(callback.getButtonText(buttonIndex));
            button.setVisibility(View.VISIBLE);
            button.setOnClickListener(callback.getButtonListener(buttonIndex));
        }

    }

    public void setCallback(FloatingMenuCallback callback) {
        this.callback = callback;
        refresh();
    }


    /**
     * Returns false while no callback is set, which leaves the item unhandled here.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return callback != null && callback.onMenuItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before setContentView below adds content, or the
        // request fails.
        getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);

        floatingView = View.inflate(this, R.layout.floating, null);

        DisplayMetrics dm = new DisplayMetrics();
        Display display = getWindowManager().getDefaultDisplay();
        display.getMetrics(dm);
        // Uses the shorter screen side, so the width is the same in either orientation. For
        // example, 1080x1920 gives a minimum width of 1060 pixels.
        int w = (dm.widthPixels < dm.heightPixels) ? dm.widthPixels : dm.heightPixels;
        floatingView.setMinimumWidth(w - 20);

        setContentView(floatingView);

        contentContainer = floatingView.findViewById(R.id.content);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (callback != null) {
            callback.onCreateContextMenu(menu, v, menuInfo);
        }
    }
}
