/*
 * Normalises a date that a large model extracted from an attachment. The numbers in the text are
 * read as year, month, day and optional hour, minute and second; a leading run of 8 or 14 digits
 * (20240105, 20240105102030) is split into those parts. The date is written with the pattern given
 * as field type, e.g. "2024年1月5日" with "yyyy-MM-dd" gives "2024-01-05".
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 日期格式化
 */
public class DateParser {

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * Returns the date of fieldValue written with the pattern fieldType, or "" when the text holds
     * no valid date.
     */
    public Object parser(String fieldValue, String fieldType) {
        List<Integer> parts = new ArrayList<>(6);
        Matcher matcher = NUMBER.matcher(fieldValue);
        try {
            while (matcher.find()) {
                String number = matcher.group();
                if (parts.isEmpty() && (number.length() == 8 || number.length() == 14)) {
                    parts.add(Integer.parseInt(number.substring(0, 4)));
                    for (int i = 4; i < number.length(); i += 2) {
                        parts.add(Integer.parseInt(number.substring(i, i + 2)));
                    }
                } else {
                    parts.add(Integer.parseInt(number));
                }
            }
            if (parts.size() < 3) {
                return "";
            }
            LocalDateTime dateTime = LocalDateTime.of(parts.get(0), parts.get(1), parts.get(2),
                    part(parts, 3), part(parts, 4), part(parts, 5));
            return dateTime.format(DateTimeFormatter.ofPattern(fieldType));
        } catch (RuntimeException e) {
            return "";
        }
    }

    private static int part(List<Integer> parts, int index) {
        return index < parts.size() ? parts.get(index) : 0;
    }
}
