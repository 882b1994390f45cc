// Stand-in for the MaterialPreferences library's MaterialSwitchPreference: a settings row with a
// switch whose on/off value is kept in shared preferences under mp_key (default mp_default_value).
// A click on the row flips the switch, saves it, then calls the preference click listener.
package com.yarolegovich.mp;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Switch;

public class MaterialSwitchPreference extends MaterialStandardPreference {
    private final Switch toggle;
    private View.OnClickListener clickListener;

    public MaterialSwitchPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        toggle = new Switch(context);
        toggle.setClickable(false);
        toggle.setFocusable(false);
        addView(toggle);
        toggle.setChecked(key != null ? storage().getBoolean(key, Boolean.parseBoolean(defaultValue)) : Boolean.parseBoolean(defaultValue));
        setOnClickListener(v -> {
            toggle.setChecked(!toggle.isChecked());
            if (key != null) storage().edit().putBoolean(key, toggle.isChecked()).apply();
            if (clickListener != null) clickListener.onClick(this);
        });
    }

    public boolean getValue() {
        return toggle.isChecked();
    }

    public void addPreferenceClickListener(View.OnClickListener listener) {
        clickListener = listener;
    }
}
