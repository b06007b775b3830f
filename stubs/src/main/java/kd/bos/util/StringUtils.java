/*
 * Stand-in for the host platform's string checks (general utilities).
 */
package kd.bos.util;

/**
 * Empty checks.
 */
public class StringUtils {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }
}
