/*
 * Stand-in for the host platform's transaction factory. Rollback is not honoured (see TXHandle).
 */
package kd.bos.db.tx;

/**
 * Opens transaction scopes.
 */
public class TX {

    /** A new transaction scope named by tag; its rollback is a no-op. */
    public static TXHandle requiresNew(String tag) {
        return new TXHandle();
    }
}
