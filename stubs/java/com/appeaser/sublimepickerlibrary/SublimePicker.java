// Stand-in for the SublimePicker library's SublimePicker: a platform DatePicker and TimePicker
// (one shown at a time, swapped by the switcher button when both are active) with Cancel and OK.
// OK reports the date, hour and minute to the SublimeListener; Cancel reports onCancelled.
// Its parts carry the ids datePicker, timePicker, buttonSwitcher, buttonNegative, buttonPositive.
package com.appeaser.sublimepickerlibrary;

import android.content.Context;
import android.view.View;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.LinearLayout;
import android.widget.TimePicker;

import com.appeaser.sublimepickerlibrary.datepicker.SelectedDate;
import com.appeaser.sublimepickerlibrary.helpers.SublimeListener;
import com.appeaser.sublimepickerlibrary.helpers.SublimeOptions;
import com.appeaser.sublimepickerlibrary.recurrencepicker.SublimeRecurrencePicker;
import com.daltavex.bitmaker.R;

import java.util.Calendar;

public class SublimePicker extends LinearLayout {
    private final DatePicker datePicker;
    private final TimePicker timePicker;
    private final Button switcher;
    private final Button negative;
    private final Button positive;

    public SublimePicker(Context context) {
        super(context);
        setOrientation(VERTICAL);
        datePicker = new DatePicker(context);
        datePicker.setId(R.id.datePicker);
        timePicker = new TimePicker(context);
        timePicker.setId(R.id.timePicker);
        switcher = new Button(context);
        switcher.setId(R.id.buttonSwitcher);
        negative = new Button(context);
        negative.setId(R.id.buttonNegative);
        negative.setText(android.R.string.cancel);
        positive = new Button(context);
        positive.setId(R.id.buttonPositive);
        positive.setText(android.R.string.ok);
        LinearLayout buttons = new LinearLayout(context);
        buttons.setBackgroundColor(0xFF1E88E5);
        buttons.addView(switcher, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(negative, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        buttons.addView(positive, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1f));
        addView(datePicker);
        addView(timePicker);
        addView(buttons);
    }

    public void initializePicker(SublimeOptions options, SublimeListener listener) {
        Calendar date = options.getDate();
        datePicker.updateDate(date.get(Calendar.YEAR), date.get(Calendar.MONTH), date.get(Calendar.DAY_OF_MONTH));
        timePicker.setIs24HourView(options.is24Hour());
        timePicker.setHour(options.getHour());
        timePicker.setMinute(options.getMinute());
        show(options.startsWithTime());
        boolean both = options.isDatePickerActive() && options.isTimePickerActive();
        switcher.setVisibility(both ? View.VISIBLE : View.GONE);
        switcher.setOnClickListener(v -> show(timePicker.getVisibility() != View.VISIBLE));
        negative.setOnClickListener(v -> listener.onCancelled());
        positive.setOnClickListener(v -> {
            Calendar picked = Calendar.getInstance();
            picked.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth(),
                    timePicker.getHour(), timePicker.getMinute(), 0);
            listener.onDateTimeRecurrenceSet(this, new SelectedDate(picked), timePicker.getHour(), timePicker.getMinute(),
                    SublimeRecurrencePicker.RecurrenceOption.DOES_NOT_REPEAT, null);
        });
    }

    private void show(boolean time) {
        timePicker.setVisibility(time ? View.VISIBLE : View.GONE);
        datePicker.setVisibility(time ? View.GONE : View.VISIBLE);
        switcher.setText(time ? "Date" : "Time");
    }
}
