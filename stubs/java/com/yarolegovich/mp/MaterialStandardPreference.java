// Stand-in for the MaterialPreferences library's MaterialStandardPreference: a clickable settings
// row with a title and a summary, taken from the mp_title / mp_summary attributes or set in code.
package com.yarolegovich.mp;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.daltavex.bitmaker.R;

import app.store.NamedStore;
import app.store.StoreRegistry;

public class MaterialStandardPreference extends LinearLayout {
    protected final TextView titleView;
    protected final TextView summaryView;
    protected final String key;
    protected final String defaultValue;

    public MaterialStandardPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setClickable(true);
        int pad = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 16, getResources().getDisplayMetrics());
        setPadding(pad, pad, pad, pad);
        LinearLayout texts = new LinearLayout(context);
        texts.setOrientation(VERTICAL);
        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        summaryView = new TextView(context);
        texts.addView(titleView);
        texts.addView(summaryView);
        addView(texts, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MaterialStandardPreference);
        key = a.getString(R.styleable.MaterialStandardPreference_mp_key);
        defaultValue = a.getString(R.styleable.MaterialStandardPreference_mp_default_value);
        setTitle(a.getString(R.styleable.MaterialStandardPreference_mp_title));
        setSummary(a.getString(R.styleable.MaterialStandardPreference_mp_summary));
        a.recycle();
    }

    public void setTitle(CharSequence title) {
        titleView.setText(title);
    }

    public void setSummary(CharSequence summary) {
        summaryView.setText(summary);
        summaryView.setVisibility(summary == null || summary.length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Where rows with a key keep their value: the settings store the app registered (as the
     * library's storage module), else the default shared preferences.
     */
    protected SharedPreferences storage() {
        NamedStore store = StoreRegistry.getInstance().getPrimary();
        return store != null ? getContext().getSharedPreferences(store.getName(), Context.MODE_PRIVATE)
                : PreferenceManager.getDefaultSharedPreferences(getContext());
    }
}
