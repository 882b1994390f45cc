package schedule;

import java.util.Date;

/**
 * A time found in a spoken command: the words that named it and the moment it stands for.
 */
public class ScheduleEntry {
    public final String name;
    private final Date runDate;

    public ScheduleEntry(String name, Date runDate) {
        this.name = name;
        this.runDate = runDate;
    }

    public Date getRunDate() {
        return runDate;
    }
}
