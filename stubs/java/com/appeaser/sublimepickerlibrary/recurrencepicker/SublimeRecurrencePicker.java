// Stand-in for the SublimePicker library's SublimeRecurrencePicker; only its RecurrenceOption type
// is used. This stand-in offers no recurrence, so results always say DOES_NOT_REPEAT.
package com.appeaser.sublimepickerlibrary.recurrencepicker;

public class SublimeRecurrencePicker {
    private SublimeRecurrencePicker() {
    }

    public enum RecurrenceOption {
        DOES_NOT_REPEAT
    }
}
