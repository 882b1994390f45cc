package schedule;

import android.app.Activity;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the times named in a voice command, so the command can be scheduled: relative times
 * ("5分钟后", "in 10 seconds") and clock times ("明天下午3点半", "8:30"). Numbers may be
 * digits or Chinese numerals up to 99.
 */
public class ConnectionHandle {
    private static final String NUM = "([0-9]+|[零一二两三四五六七八九十]+)";
    private static final Pattern RELATIVE = Pattern.compile(NUM + "\\s*(秒钟|秒|分钟|分|个小时|小时|个钟头|天)\\s*(以后|之后|后)");
    private static final Pattern RELATIVE_EN = Pattern.compile("in\\s+([0-9]+)\\s*(seconds?|minutes?|hours?|days?)", Pattern.CASE_INSENSITIVE);
    private static final Pattern CLOCK = Pattern.compile("(今天|明天|后天)?\\s*(凌晨|早上|上午|中午|下午|晚上)?\\s*" + NUM
            + "\\s*(点|:|：|时)\\s*(半|" + NUM + "\\s*分?)?");

    private final Activity activity;

    public ConnectionHandle(Activity activity) {
        this.activity = activity;
    }

    public Activity getActivity() {
        return activity;
    }

    public ScheduleEntry[] findSchedules(String text) {
        ArrayList<ScheduleEntry> entries = new ArrayList<>();
        if (text == null) {
            return new ScheduleEntry[0];
        }
        long now = System.currentTimeMillis();

        Matcher m = RELATIVE.matcher(text);
        while (m.find()) {
            int n = parseNumber(m.group(1));
            if (n < 0) continue;
            long unit;
            switch (m.group(2)) {
                case "秒钟":
                case "秒":
                    unit = 1000L;
                    break;
                case "分钟":
                case "分":
                    unit = 60_000L;
                    break;
                case "天":
                    unit = 86_400_000L;
                    break;
                default:
                    unit = 3_600_000L;
                    break;
            }
            entries.add(new ScheduleEntry(m.group(), new java.util.Date(now + n * unit)));
        }

        m = RELATIVE_EN.matcher(text);
        while (m.find()) {
            int n = Integer.parseInt(m.group(1));
            String u = m.group(2).toLowerCase();
            long unit = u.startsWith("second") ? 1000L : u.startsWith("minute") ? 60_000L : u.startsWith("hour") ? 3_600_000L : 86_400_000L;
            entries.add(new ScheduleEntry(m.group(), new java.util.Date(now + n * unit)));
        }

        if (entries.isEmpty()) {
            m = CLOCK.matcher(text);
            while (m.find()) {
                int hour = parseNumber(m.group(3));
                if (hour < 0 || hour > 24) continue;
                int minute = 0;
                if ("半".equals(m.group(5))) {
                    minute = 30;
                } else if (m.group(6) != null) {
                    minute = parseNumber(m.group(6));
                    if (minute < 0 || minute > 59) continue;
                }
                String part = m.group(2);
                if (part != null && hour < 12 && (part.equals("下午") || part.equals("晚上") || (part.equals("中午") && hour < 3))) {
                    hour += 12;
                }
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(now);
                c.set(Calendar.HOUR_OF_DAY, hour % 24);
                c.set(Calendar.MINUTE, minute);
                c.set(Calendar.SECOND, 0);
                c.set(Calendar.MILLISECOND, 0);
                String day = m.group(1);
                if ("明天".equals(day)) {
                    c.add(Calendar.DAY_OF_MONTH, 1);
                } else if ("后天".equals(day)) {
                    c.add(Calendar.DAY_OF_MONTH, 2);
                }
                entries.add(new ScheduleEntry(m.group().trim(), c.getTime()));
            }
        }
        return entries.toArray(new ScheduleEntry[0]);
    }

    /** Digits or Chinese numerals such as 五, 十二, 二十五, 两; -1 when not a number. */
    static int parseNumber(String s) {
        if (s == null || s.isEmpty()) return -1;
        if (Character.isDigit(s.charAt(0))) {
            try {
                return Integer.parseInt(s);
            } catch (NumberFormatException e) {
                return -1;
            }
        }
        String digits = "零一二三四五六七八九";
        int result = 0;
        int current = 0;
        for (char ch : s.toCharArray()) {
            if (ch == '两') ch = '二';
            int d = digits.indexOf(ch);
            if (d >= 0) {
                current = d;
            } else if (ch == '十') {
                result += (current == 0 ? 1 : current) * 10;
                current = 0;
            } else {
                return -1;
            }
        }
        return result + current;
    }
}
