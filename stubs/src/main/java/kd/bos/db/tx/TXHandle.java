/*
 * Stand-in for the host platform's transaction handle. The stand-in store has no transactions:
 * rollback is NOT honoured; markRollback does nothing, and writes made inside the handle stay.
 */
package kd.bos.db.tx;

/**
 * A transaction scope, closed by try-with-resources.
 */
public class TXHandle implements AutoCloseable {

    /** Marks the transaction for rollback: a no-op here (see the file comment). */
    public void markRollback() {
        // rollback is not honoured by the stand-in store
    }

    /** Ends the transaction scope. */
    @Override
    public void close() {
        // nothing to commit: writes went to the store when made
    }
}
