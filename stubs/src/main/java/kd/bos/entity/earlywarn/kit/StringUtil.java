/*
 * Stand-in for the host platform's string check of its early-warning kit.
 */
package kd.bos.entity.earlywarn.kit;

/**
 * Empty check.
 */
public class StringUtil {

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }
}
