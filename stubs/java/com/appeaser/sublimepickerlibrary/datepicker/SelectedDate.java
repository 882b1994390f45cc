// Stand-in for the SublimePicker library's SelectedDate: the date the picker returns.
package com.appeaser.sublimepickerlibrary.datepicker;

import java.util.Calendar;

public class SelectedDate {
    private final Calendar startDate;

    public SelectedDate(Calendar date) {
        startDate = date;
    }

    public Calendar getStartDate() {
        return startDate;
    }
}
