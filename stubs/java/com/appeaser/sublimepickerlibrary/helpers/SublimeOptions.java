// Stand-in for the SublimePicker library's SublimeOptions: which pickers SublimePicker offers
// (display option bits), which shows first, and the starting date and time. Picking a date range
// is not offered by this stand-in; the flag is kept for the caller.
package com.appeaser.sublimepickerlibrary.helpers;

import java.util.Calendar;

public class SublimeOptions {
    public static final int ACTIVATE_DATE_PICKER = 0x01;
    public static final int ACTIVATE_TIME_PICKER = 0x02;

    public enum Picker {
        TIME_PICKER
    }

    private int displayOptions = ACTIVATE_DATE_PICKER | ACTIVATE_TIME_PICKER;
    private Picker pickerToShow;
    private Calendar date = Calendar.getInstance();
    private int hour = date.get(Calendar.HOUR_OF_DAY);
    private int minute = date.get(Calendar.MINUTE);
    private boolean is24Hour;
    private boolean canPickDateRange;

    public SublimeOptions setDisplayOptions(int options) {
        displayOptions = options;
        return this;
    }

    public SublimeOptions setPickerToShow(Picker picker) {
        pickerToShow = picker;
        return this;
    }

    public SublimeOptions setDateParams(Calendar date) {
        this.date = (Calendar) date.clone();
        return this;
    }

    public SublimeOptions setTimeParams(int hourOfDay, int minute, boolean is24HourView) {
        this.hour = hourOfDay;
        this.minute = minute;
        this.is24Hour = is24HourView;
        return this;
    }

    public SublimeOptions setCanPickDateRange(boolean canPick) {
        canPickDateRange = canPick;
        return this;
    }

    public boolean isDatePickerActive() {
        return (displayOptions & ACTIVATE_DATE_PICKER) != 0;
    }

    public boolean isTimePickerActive() {
        return (displayOptions & ACTIVATE_TIME_PICKER) != 0;
    }

    /** True when the time picker is to show first (asked for, or the only one active). */
    public boolean startsWithTime() {
        return isTimePickerActive() && (pickerToShow == Picker.TIME_PICKER || !isDatePickerActive());
    }

    public Calendar getDate() {
        return (Calendar) date.clone();
    }

    public int getHour() {
        return hour;
    }

    public int getMinute() {
        return minute;
    }

    public boolean is24Hour() {
        return is24Hour;
    }
}
