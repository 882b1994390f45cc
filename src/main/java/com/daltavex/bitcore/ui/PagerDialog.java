/*
 * Modal dialog that pages through drawable images in a ViewPager, each page showing the image, its
 * 1-based number and a title, with arrow buttons, a line indicator, a name field, an option
 * checkbox and an OK button. The constructor only stores its arguments and sets window flags;
 * views are looked up and wired in onCreate. Because of that, setInfoText takes effect only if
 * called before the dialog is first shown. setOptionBox, isOptionChecked, getCurrentPage,
 * setCurrentPage, setOkListener and setTitle need the created content view. Results are read back
 * through getEnteredName, isOptionChecked and getCurrentPage.
 */
package com.daltavex.bitcore.ui;

import transformer.PageEffect;
import transformer.PageTransformerFactory;

import android.app.Dialog;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.daltavex.bitcore.AppConfig;
import com.daltavex.reslib.R;
import com.bumptech.glide.Glide;

import java.util.ArrayList;
import java.util.List;

import app.util.AppUtils2;

import cache.CacheSignature;

public class PagerDialog extends Dialog {
    private final PageEffect pageEffect;
    private ImageView leftArrow;
    private ImageView rightArrow;
    private ViewPager pager = null;
    private final int[] imageIds;
    private String infoText = null;
    private final String[] titles;
    private CheckBox optionCheckBox;

    /**
     * titles needs at least one entry per image id, because createAdapter indexes it by page
     * position. In landscape the window is made full screen; in portrait the status and navigation
     * bars stay but become translucent.
     */
    public PagerDialog(Context context, int[] imageIds, String[] titles, PageEffect pageEffect) {
        super(context, R.style.pagerDialog);

        final Window window = getWindow();
        if (window != null) {
            int orientation = getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            } else {
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
                window.addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_NAVIGATION);
            }
        }
        this.titles = titles;
        this.imageIds = imageIds;
        this.pageEffect = pageEffect;
    }

    private PagerAdapter createAdapter() {
        List<View> views = new ArrayList<>();
        // Every page view is built up front and kept for the adapter's lifetime.
        for (int i = 0; i < imageIds.length; i++) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_pager, null);
            TextView textViewNo = view.findViewById(R.id.textViewNo);
            textViewNo.setText("" + (i + 1));

            ImageView imageView = view.findViewById(R.id.imageView);

            TextView textViewTitle = view.findViewById(R.id.textViewTitle);
            textViewTitle.setText(titles[i]);

            // Glide folds the signature into its cache key, so a signature taken from the current
            // time makes each load miss entries cached by earlier loads.
            Glide.with(getContext())
                    .load(imageIds[i])
                    .signature(new CacheSignature(System.currentTimeMillis()))
                    .into(imageView);
            views.add(view);
        }

        return new ViewListPagerAdapter(views);
    }

    /**
     * Hides the soft keyboard through AppUtils2 first. It then hides it directly through the
     * InputMethodManager, using the view's application window token, but only when a manager
     * exists and is active.
     */
    private void hideKeyboard(TextView v) {
        AppUtils2.hideKeyboardForView(v);
        InputMethodManager imm =
                (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm == null || !imm.isActive()) {
            return;
        }
        imm.hideSoftInputFromWindow(v.getApplicationWindowToken(), 0);
    }

    private void dismissDialog(View view) {
        dismiss();
    }

    private void onOptionChecked(EditText et, CompoundButton checkBox, boolean isChecked) {
        hideKeyboard(et);
    }

    /**
     * The Done action hides the keyboard and clicks the OK button, which runs whatever listener
     * setOkListener installed. Returning true consumes the action; any other action is left to
     * default handling.
     */
    private boolean onEditorDone(TextView v, int actionId, KeyEvent event) {
        if (actionId == EditorInfo.IME_ACTION_DONE) {
            hideKeyboard(v);
            findViewById(R.id.buttonOK).callOnClick();
            return true;
        }
        return false;
    }

    /**
     * Runs 100 ms after onCreate and calls AppUtils2.hideKeyboardForView on the name field.
     */
    private static void showKeyboard(EditText et) {
        AppUtils2.hideKeyboardForView(et);
    }

    private void scrollLeft(View view) {
        pager.arrowScroll(View.FOCUS_LEFT);
    }

    private void scrollRight(View view) {
        pager.arrowScroll(View.FOCUS_RIGHT);
    }

    /**
     * optionCheckBox is assigned in onCreate, so this needs the dialog to have been created first.
     */
    public void setOptionBox(boolean visible, String text, boolean isChecked) {
        optionCheckBox.setVisibility(visible ? View.VISIBLE : View.GONE);
        optionCheckBox.setText(text);
        optionCheckBox.setChecked(isChecked);
    }

    public String getEnteredName() {
        EditText et = findViewById(R.id.editTextName);
        return et.getText().toString().trim();
    }

    public boolean isOptionChecked() {
        return optionCheckBox.isChecked();
    }

    public int getCurrentPage() {
        return pager.getCurrentItem();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        final Window window = getWindow();
        if (window != null) {
            int orientation = getContext().getResources().getConfiguration().orientation;
            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                window.setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
                window.getDecorView()
                        .setSystemUiVisibility(
                                View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                                        | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
                // The window is made not focusable here and focusable again in show(), after
                // super.show(). This way the hidden-navigation and sticky immersive flags are
                // already applied before the window can take focus.
                window.addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }
        }

        setContentView(R.layout.layout_pager_dialog);

        pager = findViewById(R.id.dialog_viewpager);
        pager.setAdapter(createAdapter());

        pager.setPageTransformer(true, PageTransformerFactory.create(pager, pageEffect));
        // An offscreen limit equal to the page count keeps every page attached, so pages are not
        // destroyed while swiping.
        pager.setOffscreenPageLimit(imageIds.length);
        final int pageMargin = AppUtils2.dpToPx(getContext(), 50.0f);
        pager.setPageMargin(pageMargin);

        ViewPagerIndicator indicator = findViewById(R.id.indicator_line);
        indicator.setSelectable(true);
        indicator.setViewPager(pager);

        // infoText is read only here, so calling setInfoText after the dialog has been created has
        // no visible effect.
        if (infoText != null) {
            TextView textViewInfo = findViewById(R.id.textViewInfo);
            textViewInfo.setText(infoText);
        }

        final EditText editTextName = findViewById(R.id.editTextName);

        final PagerDialog dialog = this;

        findViewById(R.id.imageViewClose).setOnClickListener(view -> dialog.dismissDialog(view));
        optionCheckBox = findViewById(R.id.checkboxOption);
        // Toggling the option hides the keyboard that belongs to the name field.
        optionCheckBox.setOnCheckedChangeListener(
                (checkBox, isChecked) -> dialog.onOptionChecked(editTextName, checkBox, isChecked));
        leftArrow = findViewById(R.id.imageViewLeft);
        leftArrow.setOnClickListener(view -> dialog.scrollLeft(view));
        rightArrow = findViewById(R.id.imageViewRight);
        rightArrow.setOnClickListener(view -> dialog.scrollRight(view));

        pager.addOnPageChangeListener(
                new ViewPager.OnPageChangeListener() {
                    @Override
                    public void onPageScrolled(
                            int position, float positionOffset, int positionOffsetPixels) {
                        // Runs on every scroll callback, so the keyboard is hidden as soon as a
                        // swipe starts.
                        hideKeyboard(editTextName);
                    }

                    @Override
                    public void onPageSelected(int position) {
                        AppConfig.getHostApp().playSlideSound(0.5f);
                        // Arrows are dimmed to alpha 120 at the ends and drawn at 255 otherwise.
                        // With three pages, position 2 gives the left arrow 255 and the right
                        // arrow 120. The slide sound plays on every page change, including ones
                        // made through setCurrentPage.
                        leftArrow.setImageAlpha(position > 0 ? 255 : 120);
                        rightArrow.setImageAlpha(position < imageIds.length - 1 ? 255 : 120);
                    }

                    @Override
                    public void onPageScrollStateChanged(int state) {}
                });

        editTextName.setOnEditorActionListener(
                (v, actionId, event) -> dialog.onEditorDone(v, actionId, event));

        editTextName.postDelayed(() -> showKeyboard(editTextName), 100);
    }

    @Override
    public void setTitle(CharSequence title) {
        TextView textViewTitle = findViewById(R.id.textViewTitle);
        textViewTitle.setText(title);
    }

    @Override
    public void show() {
        // With no images, super.show() is never called, so onCreate does not run and the fields
        // assigned there stay null.
        if (imageIds.length > 0) {
            super.show();
        }
        Window window = getWindow();
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        }
    }

    public void setInfoText(String text) {
        this.infoText = text;
    }

    /**
     * Replaces any click listener on the OK button; onEditorDone reaches this listener through
     * callOnClick.
     */
    public void setOkListener(View.OnClickListener onClickListener) {
        findViewById(R.id.buttonOK).setOnClickListener(onClickListener);
    }

    public void setCurrentPage(int page) {
        pager.setCurrentItem(page);
    }

    /**
     * Adapter over a fixed list of prebuilt views. Each view serves as its own page key, so
     * isViewFromObject compares by identity.
     */
    public static class ViewListPagerAdapter extends PagerAdapter {
        private final List<View> views;

        public ViewListPagerAdapter(List<View> views) {
            this.views = views;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Only detaches the view; it stays in the list and is added again by a later
            // instantiateItem.
            container.removeView(views.get(position));
        }

        @Override
        public int getCount() {
            return views.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            container.addView(views.get(position), 0);
            return views.get(position);
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }
    }
}
