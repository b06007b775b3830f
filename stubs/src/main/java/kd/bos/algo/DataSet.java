/*
 * Stand-in for the host platform's query result set: the rows of a query, read once in order.
 */
package kd.bos.algo;

/**
 * Rows of a query, read in order.
 */
public interface DataSet extends AutoCloseable {

    /** True while rows remain. */
    boolean hasNext();

    /** The next row. */
    Row next();

    /** Releases the result set. */
    @Override
    void close();
}
