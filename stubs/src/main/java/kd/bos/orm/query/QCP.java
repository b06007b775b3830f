/*
 * Stand-in for the host platform's query compare-type constants.
 */
package kd.bos.orm.query;

/**
 * Compare types for QFilter.
 */
public class QCP {

    public static final String equals = "=";

    public static final String less_equals = "<=";
}
