/*
 * Stand-in for the host platform's query result row: values by selected field, names compared
 * without regard to case.
 */
package kd.bos.algo;

/**
 * One row of a DataSet.
 */
public interface Row {

    /** The value as a boolean, or null. */
    Boolean getBoolean(String field);

    /** The value as an integer, or null. */
    Integer getInteger(String field);

    /** The value as text, or null. */
    String getString(String field);
}
