/*
 * Date helpers of the insight rule plugins.
 */
package kd.fi.fgptas.business.audit.idi.util;

import java.time.LocalDate;
import java.time.ZoneId;
import java.util.Date;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * 日期工具
 */
public class DateParser {

    /**
     * Returns every day from start to end, both included, as yyyy-MM-dd text in the default time
     * zone; empty when end is before start, null when either is null. For example 2024-01-30 to
     * 2024-02-01 gives {2024-01-30, 2024-01-31, 2024-02-01}.
     */
    public static Set<String> getDateBetweenDays(Date start, Date end) {
        if (start == null || end == null) {
            return null;
        }
        LocalDate day = toLocalDate(start);
        LocalDate last = toLocalDate(end);
        Set<String> days = new LinkedHashSet<>();
        for (; !day.isAfter(last); day = day.plusDays(1)) {
            days.add(day.toString());
        }
        return days;
    }

    private static LocalDate toLocalDate(Date date) {
        return date.toInstant().atZone(ZoneId.systemDefault()).toLocalDate();
    }
}
