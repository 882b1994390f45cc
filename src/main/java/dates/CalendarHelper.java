package dates;

import java.util.Calendar;
import java.util.Date;

/** Calendar conversions. */
public class CalendarHelper {
    /** A Calendar in the default time zone set to the given date. */
    public static Calendar toCalendar(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        return calendar;
    }
}
