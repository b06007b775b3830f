/*
 * Normalises a time of day that a large model extracted from an attachment to HH:mm:ss. The
 * numbers in the text are read as hour, minute and optional second ("9:05" or "9时5分" gives
 * "09:05:00"); a single run of 4 or 6 digits ("0905", "090500") is split in pairs.
 */
package kd.fi.fgptas.business.audit.attachtemplate;

import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 时间格式化
 */
public class TimeParser {

    private static final Pattern NUMBER = Pattern.compile("\\d+");

    /**
     * Throws when the text holds no valid time.
     */
    public static String convertToHHmmss(String value) {
        List<String> numbers = new ArrayList<>(3);
        Matcher matcher = NUMBER.matcher(value);
        while (matcher.find()) {
            numbers.add(matcher.group());
        }
        if (numbers.size() == 1 && (numbers.get(0).length() == 4 || numbers.get(0).length() == 6)) {
            String digits = numbers.remove(0);
            for (int i = 0; i < digits.length(); i += 2) {
                numbers.add(digits.substring(i, i + 2));
            }
        }
        if (numbers.size() < 2 || numbers.size() > 3) {
            throw new IllegalArgumentException("not a time: " + value);
        }
        LocalTime time = LocalTime.of(Integer.parseInt(numbers.get(0)), Integer.parseInt(numbers.get(1)),
                numbers.size() == 3 ? Integer.parseInt(numbers.get(2)) : 0);
        return String.format("%02d:%02d:%02d", time.getHour(), time.getMinute(), time.getSecond());
    }
}
